/*
 * Runs the personal tab. It shows either WeChat and QQ login buttons or the user's avatar,
 * nickname and signature, taken from the login-info JSON in Preference, above a fixed list of six
 * entries. A login click shows a spinner and passes the button's tag and a main-thread Handler to
 * LoginUtil; any message on that Handler runs setLoginLayout again, which redraws from Preference
 * and hides the spinner. A list click opens a screen or action chosen by row position. Analytics
 * page start and end are reported on resume and pause.
 */
package com.valrovo.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.valrovo.video.ui.FeedbackActivity;
import com.valrovo.video.ui.LoadRotateView;
import com.valrovo.video.ui.SetActivity;
import com.valrovo.video.util.CropSquareTransformation;
import com.valrovo.video.util.LoginUtil;
import com.valrovo.video.util.Preference;
import com.valrovo.video.util.ShareUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends Fragment {
    private Context context;
    private View rootView;
    private ListView listView;
    private RelativeLayout loginLayout, loginInfoLayout, loginLoadingLayout;
    private static final String TAG = MyFragment.class.getName();

    /**
     * This array and itemNames are parallel arrays that getData pairs by index. Their order sets
     * the row positions 0 to 5 that onItemClickListener switches on.
     */
    private static int[] itemIcons = new int[]{
            R.drawable.ic_history,
            R.drawable.ic_like,
            R.drawable.ic_share,
            R.drawable.ic_comment,
            R.drawable.ic_feedback,
            R.drawable.ic_setting
    };
    private static String[] itemNames = new String[]{
            "观看历史",
            "喜好视频",
            "分享给好友",
            "给个好评",
            "意见反馈",
            "设置"
    };

    private LoadRotateView loadRotateView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no parent container no view is built, and the list, the listeners and the login
        // layout are never set up.
        if (container == null) {
            return null;
        }

        context = getActivity();
        rootView = inflater.inflate(R.layout.my_fragment_layout, container, false);

        listView = (ListView) rootView.findViewById(R.id.personalCenterListView);
        ImageView wechatLogin = (ImageView) rootView.findViewById(R.id.wechat_login);
        ImageView qqLogin = (ImageView) rootView.findViewById(R.id.qq_login);
        loginLayout = (RelativeLayout) rootView.findViewById(R.id.login_layout);
        loginInfoLayout = (RelativeLayout) rootView.findViewById(R.id.login_info_layout);
        loginLoadingLayout = (RelativeLayout) rootView.findViewById(R.id.login_loading_layout);
        loadRotateView = (LoadRotateView) rootView.findViewById(R.id.loading_animation);

        // The keys "item_icon" and "item_title" must match the from array below, which binds them
        // to the icon and title views of each row.
        List<Map<String, Object>> item = getData();
        SimpleAdapter adapter = new SimpleAdapter(context,
                item,//数据源
                R.layout.personal_list_item,
                new String[]{"item_icon", "item_title"},
                new int[]{R.id.item_icon, R.id.item_title});

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        wechatLogin.setOnClickListener(loginClickListener);
        qqLogin.setOnClickListener(loginClickListener);

        // Sets the first state from the stored login info; this also hides the spinner.
        setLoginLayout();
        return rootView;
    }


    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The Handler is bound to the main looper, so setLoginLayout changes views on the UI
            // thread whichever thread LoginUtil posts from. The message content is ignored: any
            // message triggers a redraw.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    setLoginLayout();
                    super.handleMessage(msg);
                }
            };

            loadRotateView.setVisibility(View.VISIBLE);
            loginLoadingLayout.setVisibility(View.VISIBLE);

            // Both buttons share this listener and differ only by their tag, which LoginUtil
            // receives as the login type. A button with no tag would throw NullPointerException
            // here.
            String tag = view.getTag().toString();
            LoginUtil loginUtil = new LoginUtil(context, handler);
            loginUtil.wechatQQLogin(tag);
        }
    };

    private void setLoginLayout() {
        ImageView userIconView = (ImageView) rootView.findViewById(R.id.user_icon);
        TextView nickNameView = (TextView) rootView.findViewById(R.id.nick_name);
        TextView signatureView = (TextView) rootView.findViewById(R.id.signature);
        String loginInfo = Preference.getLoginInfo();

        // Null or empty login info means no user is logged in, so the login buttons are shown
        // instead.
        if (loginInfo != null && !loginInfo.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(loginInfo);
                String headImgUrl;
                // isNull is true for a missing key and for a JSON null, so getString is only
                // called when a value is present. Missing fields fall back to an empty avatar URL,
                // an empty nickname or the default signature.
                if (jsonObject.isNull("head_img")) {
                    headImgUrl = "";
                } else {
                    headImgUrl = jsonObject.getString("head_img");
                }

                String nickNameStr;
                if (jsonObject.isNull("nick_name")) {
                    nickNameStr = "";
                } else {
                    nickNameStr = jsonObject.getString("nick_name");
                }

                String signatureStr;
                if (jsonObject.isNull("signature")) {
                    signatureStr = getResources().getString(R.string.default_signature);
                } else {
                    signatureStr = jsonObject.getString("signature");
                }

                nickNameView.setText(nickNameStr);
                signatureView.setText(signatureStr);
                // The avatar is cropped square and scaled to 160x160. With no head image, or if
                // loading fails, the default user icon is shown.
                if (headImgUrl.trim().equals("")) {
                    userIconView.setImageResource(R.drawable.default_user_icon);
                } else {
                    Picasso.with(context).load(headImgUrl).transform(new CropSquareTransformation()).resize(160, 160).error(R.drawable.default_user_icon).into(userIconView);
                }

                loginInfoLayout.setVisibility(View.VISIBLE);
                loginLayout.setVisibility(View.INVISIBLE);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else {
            loginInfoLayout.setVisibility(View.INVISIBLE);
            loginLayout.setVisibility(View.VISIBLE);
        }

        // These lines run in every branch, so the spinner shown by a login click always ends when
        // the layout is redrawn.
        loadRotateView.setVisibility(View.INVISIBLE);
        loginLoadingLayout.setVisibility(View.GONE);
    }


    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < itemIcons.length; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("item_icon", itemIcons[i]);
            item.put("item_title", itemNames[i]);
            items.add(item);
        }
        return items;
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent;
            // The positions follow the order of itemNames. Rows 0 and 1 open the same activity and
            // differ only by title and by videoType, 1 or 2.
            switch (position) {
                case 0:
                    intent = new Intent(context, MyVideoActiviy.class);
                    intent.putExtra("title", "我的观看历史");
                    intent.putExtra("videoType", 1);
                    startActivity(intent);
                    break;
                case 1:
                    intent = new Intent(context, MyVideoActiviy.class);
                    intent.putExtra("title", "我的喜好视频");
                    intent.putExtra("videoType", 2);
                    startActivity(intent);
                    break;
                case 2:
                    ShareUtil.shareApp(context);
                    break;
                case 3:
                    // If no app can handle the market URI, startActivity throws
                    // ActivityNotFoundException, which is caught here. The "comment" event is
                    // logged either way.
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName()));
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    MobclickAgent.onEvent(context, "comment");
                    break;
                case 4:
                    intent = new Intent(context, FeedbackActivity.class);
                    startActivity(intent);
                    break;
                case 5:
                    intent = new Intent(context, SetActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The page name "MyFragment" must match the one in onPause for the analytics start and end
        // to pair.
        MobclickAgent.onPageStart("MyFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MyFragment");
    }
}
