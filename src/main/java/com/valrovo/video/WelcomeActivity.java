/*
 * Runs the launch screen: it starts the background service, registers the user, checks for updates
 * and configures sharing and analytics, then shows a splash ad or goes straight to MainActivity.
 * The ad listener, onResume and onPause share canJump, so MainActivity opens only while this
 * screen is in the foreground; the back key is swallowed meanwhile.
 */
package com.valrovo.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.PlatformConfig;
import com.you.D;
import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.util.AndroidUtil;
import com.valrovo.video.util.CheckVersionUtil;
import com.valrovo.video.util.Preference;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WelcomeActivity extends Activity {

	/**
	 * Formats today as digits, so the result can be parsed as an int and compared with a fixed
	 * cutoff.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
	private static final String TAG = WelcomeActivity.class.getName();

	/**
	 * Filled in by onADTick with the seconds left.
	 */
	private String skipText = "%s 跳过";
	private TextView skipView;
	private RelativeLayout adsParent;
	
	/**
	 * Set by onResume and cleared by onPause. next() opens MainActivity only when this is already
	 * true and otherwise sets it, so a dismissal during a pause is acted on at the next resume.
	 */
	public boolean canJump = false;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.welcome_layout);
		
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);	//友盟统计场景：普通
		skipView = (TextView) findViewById(R.id.skip_view);
        adsParent = (RelativeLayout) findViewById(R.id.adsRl);
		Preference.init(this);
		AndroidUtil.initManifest(this);	//初始化manifest信息
		startService(new Intent(this, VideoService.class));
		RequestHelper.userReg(this);	//用户注册
		new CheckVersionUtil().check(this);	//检测版本升级信息
		
		PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		
		AndroidUtil.setKeepScreenOnOff(this, true);
		
		// yyyyMMdd is zero-padded, so integer order matches date order. After the cutoff the ad is
		// shown; otherwise MainActivity opens at once.
		if(Integer.parseInt(DATE_FORMAT.format(new Date())) > 20181031){
			showGDTAd();
		}else{
			finishAd();
		}
		
		//初始化sdk
		D.init(this, "YOUR_SDK_APP_KEY", "lf");
	}
	
	private void showGDTAd(){
		skipView.setVisibility(View.VISIBLE);
        new SplashAD(this, adsParent, skipView, "YOUR_GDT_APP_ID",
                "YOUR_GDT_SPLASH_POS_ID", new SplashADListener() {

                    @Override
                    public void onADDismissed() {
                        next();
                    }

                    @Override
                    public void onNoAD(AdError arg0) {
                        // With no ad to show, MainActivity opens at once.
                        finishAd();
                    }

                    @Override
                    public void onADPresent() {

                    }

                    @Override
                    public void onADClicked() {

                    }

                    @Override
                    public void onADTick(long arg0) {
                        // arg0 is the remaining time in milliseconds, rounded to whole seconds, so
                        // 4600 becomes 5.
                        skipView.setText(String.format(skipText,
                                Math.round(arg0 / 1000f)));
                    }

                    @Override
                    public void onADExposure() {

                    }
                }, 0);

		
	}
	
	private void next(){
		if(canJump){
			finishAd();
		}else{
			canJump = true;
		}
	}
	
	private void finishAd() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Acts on a dismissal that arrived while the activity was paused.
		if(canJump){
			next();
		}
		
		this.canJump = true;
		
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		canJump = false;
		MobclickAgent.onPause(this);
	}
	
	@Override
	//屏蔽返回键（keycode为4）
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key, so the splash cannot be closed before it moves on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
