/*
 * Opens the Umeng share panel for a video, a user profile or the app itself. Each public method
 * builds a UMWeb card with a URL, title, thumbnail and description, logs a MobclickAgent event,
 * and passes the card to share. share offers WeChat, WeChat Moments, QQ and Qzone and shows a
 * toast for the outcome. Video and user links are built from the stored share prefix, while the
 * app card comes entirely from JSON saved in Preference.
 */
package com.valrovo.video.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.valrovo.video.model.VideoModel;
import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.util.Constants.UserAction;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtil {

    /**
     * 分享视频
     * @param context
     * @param videoModel
     */
    public static void shareVideo(Context context, VideoModel videoModel) {

        StringBuilder sb = new StringBuilder();

        // m= u/v      (头像user/视频H5)
        // uid= uid
        // user_id= userId
        // video_id （如果是视频，需要有这个id）

        sb.append(Preference.getShareUrlPrefix());
        // Added directly after the prefix, whose default ends in an m= parameter, so this letter
        // becomes its value: v for a video page, u for a user.
        sb.append("v");
        sb.append("&uid=").append(videoModel.getUid());
        sb.append("&user_id=").append(videoModel.getUserId());
        // E.g. uid 7, user_id abc and video id 42 give the prefix followed by
        // v&uid=7&user_id=abc&video_id=42.
        sb.append("&video_id=").append(videoModel.getVideoId());

        UMWeb web = new UMWeb(sb.toString());
        web.setTitle(videoModel.getTitle());//标题
        web.setThumb(new UMImage(context.getApplicationContext(), videoModel.getImageUrl()));  //缩略图
        web.setDescription(videoModel.getTitle());//描述
        // Logged before the panel opens, so it counts every attempt whatever the outcome.
        MobclickAgent.onEvent(context, "share");
        share(context, web, videoModel.getVideoId());
    }

    /**
     * 分享用户
     * @param context
     * @param json
     */
    public static void shareUser(Context context, JSONObject json) {

        int uid = 0;
        String userId = "";
        String nickName = "";
        String signature = "";
        String headImg = "";

        try {
            // A missing or null field falls back to 0 or "" instead of throwing; a wrongly typed
            // field throws, leaving it and the fields after it at their defaults, and the share
            // still goes ahead.
            uid = json.isNull("uid") ? 0 : json.getInt("uid");
            userId = json.isNull("user_id") ? "" : json.getString("user_id");
            nickName = json.isNull("nick_name") ? "" : json.getString("nick_name");
            signature = json.isNull("signature") ? "" : json.getString("signature");
            headImg = json.isNull("head_img") ? "" : json.getString("head_img");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(Preference.getShareUrlPrefix());
        sb.append("u");
        sb.append("&uid=").append(uid);
        sb.append("&user_id=").append(userId);

        UMWeb web = new UMWeb(sb.toString());
        web.setTitle("推荐 【"+nickName+"】");//标题
        web.setThumb(new UMImage(context.getApplicationContext(), headImg));  //缩略图
        web.setDescription(signature);//描述
        MobclickAgent.onEvent(context, "shareUser");
        // Passing id 0 means a successful user share triggers only the toast.
        share(context, web, 0);
    }

    /**
     * 分享app
     * @param context
     */
    public static void shareApp(Context context) {

        String shareInfoString = Preference.getShareInfo();
        String title = "";
        String text = "";
        String img_url = "";
        String url = "";

        try {
            // The stored share info defaults to "". That makes this constructor throw, and with
            // nothing to share no share is opened.
            JSONObject jsonObject = new JSONObject(shareInfoString);
            title = jsonObject.isNull("title") ? "" : jsonObject.getString("title");
            text = jsonObject.isNull("text") ? "" : jsonObject.getString("text");
            img_url = jsonObject.isNull("img_url") ? "" : jsonObject.getString("img_url");
            url = jsonObject.isNull("url") ? "" : jsonObject.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike shareUser, a parse failure here cancels the share altogether.
            return;
        }

        UMWeb web = new UMWeb(url);
        web.setTitle(title);//标题
        web.setThumb(new UMImage(context.getApplicationContext(), img_url));  //缩略图
        web.setDescription(text);//描述
        MobclickAgent.onEvent(context, "shareApp");
        share(context, web, 0);
    }

    private static void share(final Context context, UMWeb web, final int id) {

        // context must be an Activity; the cast is outside the try below, so any other Context
        // throws ClassCastException here.
        ShareAction shareAction = new ShareAction((Activity) context);

        shareAction.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);

        shareAction.setCallback(new UMShareListener() {

            @Override
            public void onStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                Toast.makeText(context, " 分享成功", Toast.LENGTH_SHORT).show();

                // Only shareVideo passes a real id, so only video shares reach
                // RequestHelper.reportUserAction with the share action.
                if (id > 0) {
                    RequestHelper.reportUserAction(context, id, UserAction.share, null);
                }

            }
            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                Toast.makeText(context, " 分享失败", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Toast.makeText(context, " 分享取消", Toast.LENGTH_SHORT).show();
            }
        });

        shareAction.withMedia(web);
        try {
            // Errors while opening are printed and swallowed, leaving the user with no panel and
            // no toast.
            shareAction.open();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
