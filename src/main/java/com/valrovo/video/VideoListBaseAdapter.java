/*
 * Binds a JSON array of video records to list rows and lets one shared video surface play inside
 * whichever row was tapped. addData fills or extends the array, and getView turns each record into
 * a VideoModel, fills a recycled row's views, and wires the praise, comment, share, user and
 * keyword clicks. clickPlay and the helper methods move the single surface between rows. The
 * previous row's surface container is emptied before the tapped row is recorded, and the surface
 * is attached only when the media controller reports back. The last-played row's layouts, video id
 * and position stay in fields that outside code can read or reset.
 */
package com.valrovo.video;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.valrovo.video.data.DBHelper;
import com.valrovo.video.model.VideoModel;
import com.valrovo.video.player.MediaController;
import com.valrovo.video.player.PlayerVideoView;
import com.valrovo.video.player.VideoSurfaceView;
import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.util.Constants.MyVideoType;
import com.valrovo.video.util.Constants.UserAction;
import com.valrovo.video.util.CropSquareTransformation;
import com.valrovo.video.util.ImageUtil;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频列表适配器基类
 */
public class VideoListBaseAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Backing list of video records, read by position in both getView and clickPlay; it starts
     * empty, so getCount is 0 until addData runs.
     */
    private JSONArray data = new JSONArray();
    private CommentListener commentListener;
    // 用户分享的监听回调
    private View.OnClickListener shareOnClickListener;
    /**
     * A tag equal to this value is skipped when getView picks keyword chips.
     */
    private String currKeyword = "";
    private MediaController mediaController;
    private ImageUtil imageUtil;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    /**
     * This field and the two below it refer to the row that last started playback.
     * resetLastVideoView, hideUserIconLayout, showUserIconLayout and addLastVideoLayout act on
     * them and do nothing while they are null.
     */
    private RelativeLayout lastVideoLayout;
    private RelativeLayout lastUserIconLayout;
    private VideoSurfaceView videoSurfaceView;
    private ImageView lastVideoImage;
    /**
     * Id and list position of the video last chosen in clickPlay; the setters at the end let
     * outside code overwrite both.
     */
    private int playVideoId;
    private int playPosition;

    private PlayerVideoView playerVideoView;

    /**
     * Keeps the surface wrapper because its inner view is the single surface that clickPlay and
     * addLastVideoLayout attach to rows, and takes the media controller from it.
     */
    public VideoListBaseAdapter(Context context, VideoSurfaceView videoSurfaceView) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        playerVideoView = videoSurfaceView.getPlayerVideoView();
        mediaController = videoSurfaceView.getMediaController();
        imageUtil = new ImageUtil();
        this.videoSurfaceView = videoSurfaceView;
    }

    public void setCommentListener(CommentListener commentListener) {
        this.commentListener = commentListener;
    }

    public void setShareOnClickListener(View.OnClickListener shareOnClickListener) {
        this.shareOnClickListener = shareOnClickListener;
    }

    /**
     * With isNew the old records are dropped first. isFirst puts the incoming records in front of
     * the existing ones, and otherwise they are appended. With data [A,B] and jarray [C], isFirst
     * gives [C,A,B] and append gives [A,B,C]; isNew plus isFirst gives just [C].
     */
    public void addData(JSONArray jarray, boolean isFirst, boolean isNew) {
        try {
            if (isNew) {
                // A new array is assigned rather than the old one emptied, so an array returned
                // earlier by getData still holds the old records.
                this.data = new JSONArray();
            }
            if (isFirst) {
                JSONArray merged = new JSONArray();
                int i;
                for (i = 0; i < jarray.length(); i++) {
                    merged.put(jarray.getJSONObject(i));
                }

                for (i = 0; i < data.length(); i++) {
                    merged.put(data.getJSONObject(i));
                }
                this.data = merged;
            } else {
                for (int i = 0; i < jarray.length(); i++) {
                    this.data.put(jarray.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            // On an entry that is not an object, the prepend branch leaves data unchanged because
            // merged is never assigned, while the append branch keeps the entries added before the
            // failure.
            e.printStackTrace();
        }
    }

    public JSONArray getData() {
        return this.data;
    }

    @Override
    public int getCount() {
        return this.data.length();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position makes JSONArray.get throw, and the placeholder set here is
        // returned instead of null.
        Object obj = "";
        try {
            obj = this.data.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id shifts when addData prepends records.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Child views are looked up only when a row is first inflated; a recycled row reuses the
        // ViewHolder stored as its tag.
        if (convertView == null) {
            final ViewHolder viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.video_list_item, parent, false);
            viewHolder.videoSurface = (RelativeLayout) convertView.findViewById(R.id.video_surface);
            viewHolder.videoLayout = (RelativeLayout) convertView.findViewById(R.id.video_layout);
            viewHolder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.title_layout);
            viewHolder.userIconLayout = (RelativeLayout) convertView.findViewById(R.id.user_icon_layout);
            viewHolder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.praise_layout);
            viewHolder.commentLayout = (LinearLayout) convertView.findViewById(R.id.comment_layout);
            viewHolder.shareLayout = (LinearLayout) convertView.findViewById(R.id.share_layout);
            viewHolder.keywordLayout1 = (LinearLayout) convertView.findViewById(R.id.keyword_layout1);
            viewHolder.keywordLayout2 = (LinearLayout) convertView.findViewById(R.id.keyword_layout2);
            viewHolder.playVideoImage = (ImageView) convertView.findViewById(R.id.play_video_image);
            viewHolder.videoImage = (ImageView) convertView.findViewById(R.id.video_image);
            viewHolder.userIcon = (ImageView) convertView.findViewById(R.id.user_icon);
            viewHolder.praiseIcon = (ImageView) convertView.findViewById(R.id.praise_icon);
            viewHolder.commentIcon = (ImageView) convertView.findViewById(R.id.comment_icon);
            viewHolder.shareIcon = (ImageView) convertView.findViewById(R.id.share_icon);
            viewHolder.nickName = (TextView) convertView.findViewById(R.id.nick_name);
            viewHolder.videoTitle = (TextView) convertView.findViewById(R.id.video_title);
            viewHolder.videoDuration = (TextView) convertView.findViewById(R.id.video_duration);
            viewHolder.playNum = (TextView) convertView.findViewById(R.id.play_num);
            viewHolder.praiseNum = (TextView) convertView.findViewById(R.id.praise_num);
            viewHolder.commentNum = (TextView) convertView.findViewById(R.id.comment_num);
            viewHolder.keyword1 = (TextView) convertView.findViewById(R.id.keyword1);
            viewHolder.keyword2 = (TextView) convertView.findViewById(R.id.keyword2);
            convertView.setTag(viewHolder);
        }
        final ViewHolder viewHolder = (ViewHolder)convertView.getTag();
        // The play button carries its row position as a string tag, rewritten on every rebind.
        viewHolder.playVideoImage.setTag(position+"");

        JSONObject json = null;
        try {
            json = this.data.getJSONObject(position);
            // The raw record is kept on the comment count view as its tag.
            viewHolder.commentNum.setTag(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final VideoModel videoModel = new VideoModel();
        videoModel.setVideoModel(json);

        final int videoId = videoModel.getVideoId();
        viewHolder.videoTitle.setText(videoModel.getTitle());
        viewHolder.videoDuration.setText(videoModel.getDuration());
        // Counts above 10000 are shown in units of 万 by integer division, so 25300 shows as "2万";
        // exactly 10000 is still shown as "10000".
        if (videoModel.getPlayNum() > 10000) {
            viewHolder.playNum.setText((videoModel.getPlayNum() / 10000) + "万");
        } else {
            viewHolder.playNum.setText(videoModel.getPlayNum() + "");
        }
        viewHolder.nickName.setText(videoModel.getNickName());
        Picasso.with(context)
                .load(videoModel.getImageUrl())
                .into(viewHolder.videoImage);
        viewHolder.praiseNum.setText(videoModel.getUpNum()+"");
        // The same VideoModel instance becomes the tag of nickName and userIcon.
        // userVideoOnClickListener reads it back, and the praise handler compares nickName's tag
        // by identity to learn whether the row has been rebound to another video.
        viewHolder.nickName.setTag(videoModel);
        viewHolder.userIcon.setTag(videoModel);
        viewHolder.commentNum.setText(videoModel.getCommentNum() + "");
        viewHolder.shareLayout.setTag(videoModel);
        if (videoModel.getIsPraise() == 1) {
            viewHolder.praiseIcon.setImageResource(R.drawable.praise_clicked);
            viewHolder.praiseIcon.setTag("true");
        } else {
            viewHolder.praiseIcon.setImageResource(R.drawable.praise_click);
            viewHolder.praiseIcon.setTag("false");
        }

        // A recycled row may still carry the previous video's keyword, so the first chip's tag is
        // cleared and both chips are hidden before filling.
        viewHolder.keyword1.setTag(null);
        viewHolder.keywordLayout1.setVisibility(View.GONE);
        viewHolder.keywordLayout2.setVisibility(View.GONE);
        String tags = videoModel.getTags();
        int nickNameLength = videoModel.getNickName().length();
        // Tags are split on commas and walked in order. The first tag not equal to currKeyword
        // fills chip one. A later tag fills chip two only if chip one's length plus the nickname
        // length is under 12, and then the loop stops. With tags "a,bb" and a 5-letter nickname,
        // 1+5=6 shows both chips. With an 11-letter nickname, 1+11=12 leaves only chip one.
        if (tags != null && tags.length() > 0) {
            String[] keywords = tags.split(",");
            for (int i=0; i<keywords.length; i++) {
                String keyword = keywords[i];
                if (!currKeyword.equals(keyword)) {
                    String keyword1;
                    if (viewHolder.keyword1.getTag() == null) {
                      keyword1 = "";
                    } else {
                        keyword1 = viewHolder.keyword1.getTag().toString();
                    }
                    if (keyword1.equals("")) {
                        viewHolder.keyword1.setText(keyword);
                        viewHolder.keyword1.setTag(keyword);
                        viewHolder.keywordLayout1.setVisibility(View.VISIBLE);
                        viewHolder.keywordLayout1.setTag(keyword);
                    } else if (keyword1.length() + nickNameLength < 12) {
                        viewHolder.keyword2.setText(keyword);
                        viewHolder.keywordLayout2.setVisibility(View.VISIBLE);
                        viewHolder.keywordLayout2.setTag(keyword);
                        break;
                    }
                }
            }
        }

        // The avatar is cropped square and scaled to 80 by 80, with a default icon shown if
        // loading fails.
        Picasso.with(context).load(videoModel.getUserIcon()).transform(new CropSquareTransformation())
                .resize(80, 80)
                .error(R.drawable.default_user_icon)
                .into(viewHolder.userIcon);

        // videoJson is the live object held in data, so changes put into it show on the next bind
        // of this position; videoData is its text at bind time.
        final String videoData = json.toString();
        final JSONObject videoJson = json;
        viewHolder.playVideoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickPlay(viewHolder, position, false);
            }
        });

        // Acts only while the icon's tag is not "true", so a second tap on an already praised row
        // does nothing and there is no path to withdraw a praise.
        final View.OnClickListener praiseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewHolder.praiseIcon.getTag() == null || !viewHolder.praiseIcon.getTag().toString().equals("true")) {
                    // Optimistic update: the count and icon change before the server answers. The
                    // handler below undoes both when what is non-zero and the row still shows this
                    // video.
                    viewHolder.praiseNum.setText((Integer.parseInt(viewHolder.praiseNum.getText().toString()) + 1) + "");
                    viewHolder.praiseIcon.setImageResource(R.drawable.praise_clicked);
                    viewHolder.praiseIcon.setTag("true");
                    RequestHelper.reportUserAction(context,
                            videoId,
                            UserAction.videoUp,
                            new Handler(){
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    if (msg.what == 0) {
                                        // Only a successful report is stored locally, using the
                                        // JSON captured when the row was bound. The row's data
                                        // takes the praise, so the row is drawn praised again.
                                        try {
                                            videoJson.put("is_praise", 1);
                                            // The new count is one more than the count in the
                                            // bound model, not the number currently displayed.
                                            videoJson.put("up_num", videoModel.getUpNum() + 1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        DBHelper.getInstance(context).saveUserVideo(videoModel.getVideoId(), videoData, MyVideoType.nice);
                                    } else if (viewHolder.nickName.getTag() == videoModel) {
                                        viewHolder.praiseIcon.setImageResource(R.drawable.praise_click);
                                        viewHolder.praiseIcon.setTag("false");
                                        // The shown number is decremented, undoing the +1 made on
                                        // the tap.
                                        viewHolder.praiseNum.setText((Integer.parseInt(viewHolder.praiseNum.getText().toString()) - 1) + "");
                                    }
                                }
                            });
                }
            }
        };

        // Prepares the row through clickPlay in comment mode, which records it but starts no
        // playback. Then it passes the model and this row's praise listener to commentListener,
        // with null for the share listener. setCommentListener must have been called before a
        // comment tap.
        final View.OnClickListener commentOnClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                clickPlay(viewHolder, position, true);
                commentListener.onClick(videoModel, praiseClickListener, null);
            }
        };

        viewHolder.praiseLayout.setOnClickListener(praiseClickListener);
        viewHolder.commentLayout.setOnClickListener(commentOnClickListener);
        viewHolder.shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the share view, whose tag is this row's VideoModel;
                // setShareOnClickListener must have been called before a share tap.
                shareOnClickListener.onClick(v);
            }
        });
        // These two shared listeners hold no per-row state and read everything from the tapped
        // view's tag set above.
        viewHolder.userIcon.setOnClickListener(userVideoOnClickListener);
        viewHolder.nickName.setOnClickListener(userVideoOnClickListener);
        viewHolder.keywordLayout1.setOnClickListener(keywordOnClickListener);
        viewHolder.keywordLayout2.setOnClickListener(keywordOnClickListener);
        return convertView;
    }

    /**
     * 在列表页播放视频
     * @param isComment 是否是评论按钮触发的播放
     */
    private void clickPlay(final ViewHolder viewHolder, final int position, boolean isComment) {
        // The shared surface view can have only one parent, so it is first removed from the
        // previously played row before another row can take it.
        this.resetLastVideoView();
        JSONObject json = null;
        try {
            json = this.data.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // In comment mode this row's surface container is emptied. The record's is_praise is
        // brought into line with the icon tag, so the model passed on reflects a praise shown
        // optimistically even before the server answered.
        if (isComment) {
            viewHolder.videoSurface.removeAllViews();
            try {
                if (viewHolder.praiseIcon.getTag() != null && viewHolder.praiseIcon.getTag().toString().equals("true")) {
                    json.put("is_praise", 1);
                } else {
                    json.remove("is_praise");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final VideoModel videoModel = new VideoModel();
        videoModel.setVideoModel(json);

        // The tapped row becomes the last row used by the public helper methods, even in comment
        // mode where nothing plays.
        lastVideoLayout = viewHolder.videoSurface;
        lastUserIconLayout = viewHolder.userIconLayout;
        lastVideoImage = viewHolder.videoImage;
        // The row's current thumbnail drawable is passed to the controller.
        mediaController.setVideoDrawable(lastVideoImage.getDrawable());
        playVideoId = videoModel.getVideoId();
        playPosition = position;

        // A what of zero or more attaches the shared surface to this row and hides its user icon
        // area; a negative value leaves the row as it was.
        final Handler playCallbackHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what > -1) {
                    viewHolder.videoSurface.addView(videoSurfaceView.getVideoSurfaceView());
                    hideUserIconLayout();
                }
                super.handleMessage(msg);
            }
        };
        // Comment mode stops here without starting playback, so the handler above never runs for
        // it.
        if (!isComment) {
            mediaController.playVideo(videoModel, playCallbackHandler);
        }

        MobclickAgent.onEvent(context, "click_play");
    }

    public RelativeLayout getLastVideoLayout() {
        return lastVideoLayout;
    }

    public void resetLastVideoView() {
        // Only a container that actually holds the surface is reset; the user icon area is shown
        // again before the surface is removed.
        if (lastVideoLayout!=null && lastVideoLayout.getChildCount()>0) {
            showUserIconLayout();
            lastVideoLayout.removeAllViews();
        }
    }

    public void hideUserIconLayout() {
        if (lastUserIconLayout != null) {
            lastUserIconLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void showUserIconLayout() {
        if (lastUserIconLayout != null) {
            lastUserIconLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-attaches the shared surface to the last played row. Adding a view that still has another
     * parent throws, so the surface must already be detached.
     */
    public void addLastVideoLayout() {
        if (lastVideoLayout != null) {
            lastVideoLayout.addView(videoSurfaceView.getVideoSurfaceView());
        }
    }

    /**
     * Child views of one row, looked up once at inflation and reused across rebinds.
     */
    static class ViewHolder {
        RelativeLayout videoSurface;
        RelativeLayout videoLayout;
        RelativeLayout titleLayout;
        RelativeLayout userIconLayout;
        LinearLayout praiseLayout;
        LinearLayout commentLayout;
        LinearLayout shareLayout;
        LinearLayout keywordLayout1;
        LinearLayout keywordLayout2;
        ImageView videoImage;
        ImageView playVideoImage;
        ImageView userIcon;
        ImageView praiseIcon;
        ImageView commentIcon;
        ImageView shareIcon;
        TextView nickName;
        TextView videoTitle;
        TextView videoDuration;
        TextView playNum;
        TextView praiseNum;
        TextView commentNum;
        TextView keyword1;
        TextView keyword2;
    }

    /**
     * This adapter always passes null as the third argument.
     */
    public interface CommentListener {
        public void onClick(VideoModel videoModel, View.OnClickListener praiseOnClickListener, View.OnClickListener shareOnClickListener);
    }

    private View.OnClickListener userVideoOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the VideoModel set on userIcon and nickName in getView.
            VideoModel videoModel = (VideoModel)v.getTag();
            Intent intent = new Intent(context, UserHomeActivity.class);
            intent.putExtra("is_follow", videoModel.getIsFollow());
            intent.putExtra("uid", videoModel.getUid());
            intent.putExtra("user_id", videoModel.getUserId());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    };

    private View.OnClickListener keywordOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the keyword text that getView set on whichever chip layout was made
            // visible.
            String keyword = v.getTag().toString();
            Intent intent = new Intent(context, TagVideoListActivity.class);
            intent.putExtra("keyword", keyword);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    };

    /**
     * Position last set by clickPlay or by setPlayPosition; it stays 0 until either runs.
     */
    public int getPlayPosition() {
        return playPosition;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    public int getPlayVideoId() {
        return playVideoId;
    }

    public void setPlayVideoId(int playVideoId) {
        this.playVideoId = playVideoId;
    }
}
