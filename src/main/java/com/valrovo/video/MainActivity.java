/*
 * Runs the main screen: a bottom menu whose tabs each show one fragment in R.id.content, created
 * only when first needed, added once under a tag equal to the tab number, and afterwards switched
 * by hiding and showing. onCreate sets up preferences, starts user registration and a version
 * check, selects tab 1 and registers a connectivity receiver on the application context, which
 * onDestroy unregisters. The receiver shows toasts about the network state and passes every
 * connectivity change to the home and follow fragments if they exist. Back goes to the current
 * tab's fragment while the bottom menu is GONE; otherwise a second press within 2000 ms finishes
 * the activity.
 */
package com.valrovo.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.liteav.basic.log.TXCLog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.you.Config;
import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.ui.NetworkChangeDialog;
import com.valrovo.video.util.AndroidUtil;
import com.valrovo.video.util.CheckVersionUtil;
import com.valrovo.video.util.Preference;

public class MainActivity extends FragmentActivity {
    private MyReceiver myReceiver;
    private MyFragment myFragment;
    private HomeFragment homeFragment;
    private HotFragment hotFragment;
    private FollowFragment followFragment;

    private FragmentManager fragmentManager;
    /**
     * Time of the last Back press that showed the exit toast. It starts at 0, so the first press
     * always shows the toast.
     */
    private long mExitTime;
    /**
     * Starts at 1 to match the tab selected in onCreate. menuOnClick overwrites it from the
     * clicked view's tag, and onKeyDown reads it to choose which fragment receives Back.
     */
    private int currTabIndex = 1;

    /**
     * Passed to the home and follow fragments. onKeyDown checks its visibility to decide whether
     * Back belongs to a fragment or to the exit logic.
     */
    private RelativeLayout menuBoottom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        // Runs before any tab is built, since MyFragment reads the stored login info from
        // Preference when it creates its view.
        Preference.init(this);

        menuBoottom = (RelativeLayout) findViewById(R.id.menu_boottom);
        fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction();
        // After a recreation the restored tabs are taken up again instead of being added twice.
        homeFragment = (HomeFragment) fragmentManager.findFragmentByTag("1");
        followFragment = (FollowFragment) fragmentManager.findFragmentByTag("3");
        myFragment = (MyFragment) fragmentManager.findFragmentByTag("4");

        RequestHelper.userReg(this);
        CheckVersionUtil checkVersionUtil = new CheckVersionUtil();
        checkVersionUtil.checkVersion(this);

        TXCLog.setLevel(4);

        // Runs after the tagged fragments are looked up, so a restored home fragment is shown
        // rather than a second one being added.
        setTabSelection(1);
        NetworkChangeDialog.isContinue = false;

        myReceiver = new MyReceiver();
        // The receiver is registered on the application context, so unregisterPlayReceiver must
        // also use the application context.
        registerPlayReceiver();

        AndroidUtil.setKeepScreenOnOff(this,false);
    }

    public void menuOnClick(View view) {
        // The tag must be an integer string. Otherwise parseInt throws NumberFormatException, and
        // a view with no tag throws NullPointerException.
        currTabIndex = Integer.parseInt(view.getTag().toString());
        switch (currTabIndex) {
            case 1:
                setTabSelection(1);
                break;
            case 2:
                setTabSelection(2);
                break;
            case 3:
                setTabSelection(3);
                break;
            case 4:
                setTabSelection(4);
                break;
            default:
                break;
        }
    }

    /**
     * 根据传入的index参数来设置选中的tab页。
     */
    private void setTabSelection(int index) {
        // Each call uses a new transaction. It resets all highlights and hides every visible tab
        // before showing the chosen one, so only one tab stays visible. Example: going from 1 to 3
        // hides home, adds follow under tag "3" the first time, then shows it.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        clearSelection();
        hideFragments(fragmentTransaction);
        switch (index) {
            case 1:
                // The tag "1" given here is the one onCreate searches for, which links a restored
                // fragment back to this field.
                if (homeFragment == null) {
                    homeFragment = new HomeFragment(menuBoottom);
                    fragmentTransaction.add(R.id.content, homeFragment, "1");
                }
                ((ImageView) findViewById(R.id.tabHome)).setImageResource(R.drawable.teb_bar_home_pressed_icon);
                ((TextView) findViewById(R.id.tabHomeText)).setTextColor(Color.parseColor("#ee4d39"));
                fragmentTransaction.show(homeFragment);
                break;
            case 3:
                if (followFragment == null) {
                    followFragment = new FollowFragment(menuBoottom);
                    fragmentTransaction.add(R.id.content, followFragment, "3");
                }
                ((ImageView) findViewById(R.id.tabFollow)).setImageResource(R.drawable.teb_bar_follow_pressed_icon);
                ((TextView) findViewById(R.id.tabFollowText)).setTextColor(Color.parseColor("#ee4d39"));
                fragmentTransaction.show(followFragment);
                break;
            case 4:
                if (myFragment == null) {
                    myFragment = new MyFragment();
                    fragmentTransaction.add(R.id.content, myFragment, "4");
                }
                ((ImageView) findViewById(R.id.tabPersonal)).setImageResource(R.drawable.teb_bar_user_pressed_icon);
                ((TextView) findViewById(R.id.tabPersonalText)).setTextColor(Color.parseColor("#ee4d39"));
                fragmentTransaction.show(myFragment);
                break;
        }
        // commit schedules the add, hide and show operations to run on the main thread; they do
        // not run at once.
        fragmentTransaction.commit();
    }

    /**
     * Paints all three tabs grey so that setTabSelection only needs to paint the chosen tab red.
     */
    private void clearSelection() {
        ((ImageView) findViewById(R.id.tabHome)).setImageResource(R.drawable.teb_bar_home_nor_icon);
        ((ImageView) findViewById(R.id.tabFollow)).setImageResource(R.drawable.teb_bar_follow_nor_icon);
        ((ImageView) findViewById(R.id.tabPersonal)).setImageResource(R.drawable.teb_bar_user_nor_icon);
        ((TextView) findViewById(R.id.tabHomeText)).setTextColor(Color.parseColor("#5e5e5e"));
        ((TextView) findViewById(R.id.tabFollowText)).setTextColor(Color.parseColor("#5e5e5e"));
        ((TextView) findViewById(R.id.tabPersonalText)).setTextColor(Color.parseColor("#5e5e5e"));
    }

    private void hideFragments(FragmentTransaction fragmentTransaction) {
        // Fragments not yet created are skipped, and so are fragments already hidden, so no hide
        // is queued for them.
        if (homeFragment != null && !homeFragment.isHidden()) {
            fragmentTransaction.hide(homeFragment);
        }
        if (followFragment != null && !followFragment.isHidden()) {
            fragmentTransaction.hide(followFragment);
        }
        if (myFragment != null && !myFragment.isHidden()) {
            fragmentTransaction.hide(myFragment);
        }
    }

    @Override
    public void onDestroy() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        // The receiver is removed before the activity is torn down, so it stops calling into the
        // fragments.
        unregisterPlayReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Only Back is handled here. Any other key goes to the default handling, and its result is
        // returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the menu is GONE, Back is handed to the current tab's fragment and the
            // activity stays open. Tab 4 has no branch, so Back does nothing there.
            if (menuBoottom.getVisibility() == View.GONE) {
                if (currTabIndex == 1) {
                    homeFragment.onKeyDown();
                } else if (currTabIndex == 2) {
                    hotFragment.onKeyDown();
                } else if (currTabIndex == 3) {
                    followFragment.onKeyDown();
                }
            } else {
                // Example: with mExitTime 0, a press at 10000 gives 10000 > 2000, so the toast
                // shows and 10000 is stored. A press at 11500 gives 1500 and finishes the
                // activity. A press at 12500 would show the toast again.
                if ((System.currentTimeMillis() - mExitTime > 2000)) {
                    Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                    mExitTime = System.currentTimeMillis();
                } else {
                    Config.open(this, 4);
                    finish();
                }
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is paired with MobclickAgent.onPause in onPause, so the analytics session follows
        // the activity's foreground time.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to UMShareAPI so that share or login flows it started from this
        // activity receive their outcome.
        UMShareAPI.get( this ).onActivityResult(requestCode, resultCode, data);
    }

    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored once the activity is finishing, so no toast or fragment call
            // happens during teardown.
            if (intent == null || MainActivity.this.isFinishing())
                return;
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // The two checks are independent. With no connection only the first toast shows;
                // with a connection and getWifiStatus returning 0 only the second one shows. Both
                // fragments are notified in every case.
                if(!AndroidUtil.isNetworkConnected(context)){
                    Toast.makeText(getApplicationContext(),getResources().getText(R.string.network_disconnection_msg), Toast.LENGTH_SHORT).show();
                }
                if(AndroidUtil.isNetworkConnected(context) && AndroidUtil.getWifiStatus(context) == 0){
                    Toast.makeText(getApplicationContext(),getResources().getText(R.string.mobile_network_msg), Toast.LENGTH_SHORT).show();
                }

                if(homeFragment != null){
                    homeFragment.receiveNetWorkMsg();
                }
                if(followFragment != null){
                    followFragment.receiveNetWorkMsg();
                }
            }
        }
    }

    private void registerPlayReceiver() {
        try {
            // The filter string is the same action as ConnectivityManager.CONNECTIVITY_ACTION,
            // which onReceive compares against.
            getApplicationContext().registerReceiver(myReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterPlayReceiver() {
        // myReceiver is set in onCreate just before it is registered.
        if (myReceiver != null) {
            getApplicationContext().unregisterReceiver(myReceiver);
        }
    }
}
