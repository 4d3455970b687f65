/*
 * Shows one user's home page: a list whose first row is the user's profile and whose later rows
 * are that user's videos, loaded page by page from the server. onCreate reads the user id and
 * starting follow state from the Intent, wires the list, follow, share and back controls, and
 * calls loadData(0). Each response handler appends rows to UserVideoBaseAdapter's JSONArray;
 * getView draws row 0 from the shared userInfo and the rest as videos. The follow button's text
 * and its "true"/"false" tag, isFollow and userInfo's is_follow field together hold the follow
 * state and are kept in step. Footer and spinner visibility also serve as the loading flags for
 * paging.
 */
package com.valrovo.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.valrovo.video.model.VideoModel;
import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.ui.LoadRotateView;
import com.valrovo.video.ui.LoginDialog;
import com.valrovo.video.util.AndroidUtil;
import com.valrovo.video.util.Constants.FollowType;
import com.valrovo.video.util.CropSquareTransformation;
import com.valrovo.video.util.ImageUtil;
import com.valrovo.video.util.Preference;
import com.valrovo.video.util.ShareUtil;

import java.text.SimpleDateFormat;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户主页
 */
public class UserHomeActivity extends Activity {


    private ListView listView;

    private TextView followButton;//关注按钮

    private UserVideoBaseAdapter userVideoBaseAdapter;

    private RelativeLayout loadFailLayout;//加载失败布局

    private RelativeLayout loadingLayout;  //加载中

    private LoadRotateView loadRotateView;

    private View videoListViewFooter;

    private View videoListViewFooterNotMore;

    private List list;

    private int uid;//用户ID

    private String userId;

    private JSONObject userInfo;//用户信息

    private int isFollow;//标记用户是否关注了此用户

    private ImageView share;//分享

    private SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");

    private SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");

    private FinalBitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_home_layout);

        // Preference must be initialised before the follow click reads the login info from it.
        Preference.init(this);

        bitmap = FinalBitmap.create(this);

        listView = (ListView) findViewById(R.id.userVideoListView);

        RelativeLayout followButtonLayout = (RelativeLayout) findViewById(R.id.follow_button_layout);
        followButton = (TextView) findViewById(R.id.follow_button);
        loadFailLayout = (RelativeLayout) findViewById(R.id.load_fail_layout);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        loadRotateView = (LoadRotateView) findViewById(R.id.loading_animation);
        // Both footers are inflated without a parent because ListView.addFooterView attaches them
        // later.
        videoListViewFooter = LayoutInflater.from(this).inflate(R.layout.list_view_footer, null);
        videoListViewFooterNotMore = LayoutInflater.from(this).inflate(R.layout.list_view_footer_not_more, null);

        ImageView back = (ImageView) findViewById(R.id.back);
        share = (ImageView) findViewById(R.id.share);

        // uid falls back to 0 and user_id to null when the extras are absent; both are passed
        // unchanged to the list request.
        uid = getIntent().getIntExtra("uid", 0);
        userId = getIntent().getStringExtra("user_id");
        isFollow = getIntent().getIntExtra("is_follow", 0);

        // Footers are added before setAdapter and then hidden. Their visibility is used as state:
        // the loading footer means a page request is running, and the "not more" footer means the
        // last page has arrived.
        listView.addFooterView(videoListViewFooter);
        listView.addFooterView(videoListViewFooterNotMore);
        videoListViewFooter.setVisibility(View.GONE);
        videoListViewFooterNotMore.setVisibility(View.GONE);

        listView.setFooterDividersEnabled(false);
        userVideoBaseAdapter = new UserVideoBaseAdapter(this);
        listView.setAdapter(userVideoBaseAdapter);
        listView.setOnItemClickListener(onItemClickListener);

        listView.setOnScrollListener(videoOnScrollListener);

        followButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty login string counts as logged out, so a login dialog opens
                // instead of sending a follow request.
                if (Preference.getLoginInfo() == null || Preference.getLoginInfo().equals("")) {   //判断用户是否登录
                    LoginDialog loginDialog = new LoginDialog(UserHomeActivity.this);
                    Handler loginHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                        }
                    };

                    loginDialog.showLogin(loginHandler);


                } else {
                    Handler followHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {  //0:关注    1:取消关注
                            // arg1 carries the follow type that was sent, and what == 1 marks a
                            // failed request. The button is then reset to the state it had before
                            // the click.
                            int followType = msg.arg1;
                            if (msg.what == 1) {  //关注结果返回
                                if (followType == FollowType.follow) {
                                    followButton.setText("关注");
                                    followButton.setTag("false");
                                    Toast.makeText(getApplicationContext(), "关注失败！", Toast.LENGTH_SHORT).show();
                                } else {
                                    followButton.setText("已关注");
                                    followButton.setTag("true");
                                    Toast.makeText(getApplicationContext(), "取消关注失败！", Toast.LENGTH_SHORT).show();
                                }

                                // The cached user info turns back with the button.
                                keepFollowState();
                            }

                            super.handleMessage(msg);
                        }
                    };

                    // Any non-null tag other than "false" means the user is followed, so the click
                    // cancels. A null tag falls through to follow. The button and toast change at
                    // once, before the request returns, and followHandler reverts them if it
                    // fails.
                    if (followButton.getTag() != null && !followButton.getTag().toString().equals("false")) {
                        followButton.setText("关注");
                        followButton.setTag("false");
                        Toast.makeText(getApplicationContext(), "已取消关注！", Toast.LENGTH_SHORT).show();
                        RequestHelper.userFollow(UserHomeActivity.this, uid + "", FollowType.cancel, followHandler);   //发送取消关注请求

                    } else {
                        followButton.setText("已关注");
                        followButton.setTag("true");
                        Toast.makeText(getApplicationContext(), "已关注", Toast.LENGTH_SHORT).show();
                        RequestHelper.userFollow(UserHomeActivity.this, uid + "", FollowType.follow, followHandler);   //发送关注请求
                    }

                    // Writes the new state into userInfo straight away so that a redraw of row 0
                    // during the request does not restore the old state.
                    keepFollowState();

                }

            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share icon's tag is set only when row 0 is drawn with user info, so a click
                // before the first load does nothing.
                if (v.getTag() != null) {
                    JSONObject json = (JSONObject) v.getTag();
                    ShareUtil.shareUser(UserHomeActivity.this, json);
                }
            }
        });

        loadFailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the failure view retries from the start, which is the only way out once
                // it is shown.
                loadData(0);
            }
        });

        loadData(0);
    }

    /** The cached user info keeps the button's follow state, so a redrawn user row shows it. */
    private void keepFollowState() {
        // A JSONException from put is only printed, and the cached state is then left as it was.
        try {
            if (userInfo != null) {
                userInfo.put("is_follow", "true".equals(followButton.getTag()) ? 1 : 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initFollow() {
        // Only 1 counts as followed; 0 or any other value shows the button as not followed.
        if (isFollow == 1) {    //0为取消关注  1为已关注
            followButton.setText("已关注");
            followButton.setTag("true");
        } else {
            followButton.setText("关注");
            followButton.setTag("false");
        }
    }

    /**
     * 滚动监听
     */
    private AbsListView.OnScrollListener videoOnScrollListener = new AbsListView.OnScrollListener() {

        // Holds the count of rows up to the bottom of the screen, updated by onScroll and read
        // when scrolling stops.
        int itemIndex;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The next page is requested only with the last row in view, while no load runs
            // (spinner or loading footer shown) and before the last page ("no more" footer shown).
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && itemIndex >= userVideoBaseAdapter.getCount()
                    && loadingLayout.getVisibility() != View.VISIBLE && videoListViewFooter.getVisibility() != View.VISIBLE
                    && videoListViewFooterNotMore.getVisibility() != View.VISIBLE) {

                // The start index is the adapter count, which includes the user row at position 0.
                // Example: with the user row and 19 videos, firstVisibleItem 14 plus 6 visible
                // rows gives 20 ≥ 20, so loadData(20) runs.
                loadData(userVideoBaseAdapter.getCount());

            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Example: rows 10 to 17 on screen give 10 + 8 = 18.
            itemIndex = firstVisibleItem + visibleItemCount;
        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!AndroidUtil.isNetworkConnected(UserHomeActivity.this)) {
                Toast.makeText(getApplicationContext(), "当前无网络连接，请检查网络！", Toast.LENGTH_SHORT).show();
            } else {
                // Position 0 is the profile row, so only video rows open the player. The view's
                // tag is the row's JSON, set in getView, and it is passed as a string.
                if (position >= 1 && view.getTag() != null) {
                    String videoData = view.getTag().toString();

                    Intent intent = new Intent(UserHomeActivity.this, PlayVideoActiviy.class);
                    intent.putExtra("videoData", videoData);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * 加载数据
     *
     * @param startIndex 开始下标（分页）
     */
    public void loadData(int startIndex) {
        // A retry or paging call first clears any earlier failure view.
        if (loadFailLayout.getVisibility() == View.VISIBLE) {
            loadFailLayout.setVisibility(View.GONE);
        }

        // An empty list shows the full-screen spinner. Otherwise the loading footer is shown under
        // the current rows and the "not more" footer is hidden while the page loads.
        if (userVideoBaseAdapter.getCount() < 1) {   //如果列表无数据则显示全屏加载动画

            loadingLayout.setVisibility(View.VISIBLE);
            loadRotateView.setVisibility(View.VISIBLE);
        } else {

            if (listView.getFooterViewsCount() > 0) {
                videoListViewFooterNotMore.setVisibility(View.GONE);
            }
            videoListViewFooter.setVisibility(View.VISIBLE);
        }
        Handler dataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {          //接受迭代数据，并加入到listView中
                // what == 0 is the success case. Any other value skips parsing and only ends the
                // loading state below.
                if (msg.what == 0) {
                    JSONObject json;
                    try {
                        json = new JSONObject(msg.obj.toString());

                        // is_last_page and videos are required. If either is missing, the
                        // JSONException skips this whole response, and no rows are added.
                        int isLastPage = json.getInt("is_last_page");
                        JSONArray videos = json.getJSONArray("videos");
                        // When user_info is present it replaces the cached userInfo, refreshes the
                        // button, and is added as one row ahead of this response's videos. On the
                        // first load that makes it position 0, the row getView treats as the
                        // profile.
                        if (!json.isNull("user_info")) {
                            JSONObject user = json.getJSONObject("user_info");
                            userInfo = user;
                            // A missing or null is_follow keeps the state the page was opened with.
                            isFollow = userInfo.isNull("is_follow") ? isFollow : userInfo.getInt("is_follow");
                            initFollow();
                            JSONArray array = new JSONArray();
                            array.put(user);
                            userVideoBaseAdapter.addData(array);

                        }
                        userVideoBaseAdapter.addData(videos);
                        userVideoBaseAdapter.notifyDataSetChanged();
                        // A value of 1 shows the "not more" footer, which stops
                        // onScrollStateChanged from asking for further pages.
                        if (isLastPage == 1) {
                            videoListViewFooterNotMore.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // These steps run after every response, successful or not, so the loading
                // indicators never stay on. If the list is still empty, the tappable failure view
                // appears.
                videoListViewFooter.setVisibility(View.GONE);

                loadingLayout.setVisibility(View.INVISIBLE);
                loadRotateView.setVisibility(View.INVISIBLE);
                if (userVideoBaseAdapter.getCount() < 1) {
                    loadFailLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        RequestHelper.getUserVideoList(UserHomeActivity.this, uid, userId, startIndex, dataHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The analytics session pause and resume calls are paired across the two lifecycle
        // callbacks.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    /**
     * Adapts one JSONArray in which index 0 is the user object and later indexes are video
     * objects. Rows are only ever appended through addData, never removed.
     */
    class UserVideoBaseAdapter extends BaseAdapter {

        JSONArray listData;
        Context context;
        LayoutInflater layoutInflater;
        ImageUtil imageUtil;

        public UserVideoBaseAdapter(Context context) {
            listData = new JSONArray();
            this.context = context;
            this.layoutInflater = LayoutInflater.from(context);
            imageUtil = new ImageUtil();
        }

        @Override
        public int getCount() {
            return listData.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the index cannot be read.
            Object object = null;
            try {
                object = listData.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every branch below must set the visibility of both layouts and
            // the tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.user_home_list_item, parent, false);
            }

            LinearLayout userInfoLayout = (LinearLayout) convertView.findViewById(R.id.user_info_layout);
            RelativeLayout videoLayout = (RelativeLayout) convertView.findViewById(R.id.video_layout);
            ImageView userIcon = (ImageView) convertView.findViewById(R.id.userIcon);
            ImageView videoImage = (ImageView) convertView.findViewById(R.id.videoImage);
            TextView itemTitle = (TextView) convertView.findViewById(R.id.item_title);
            TextView nickName = (TextView) convertView.findViewById(R.id.nick_name);
            TextView duration = (TextView) convertView.findViewById(R.id.duration);
            TextView playNum = (TextView) convertView.findViewById(R.id.play_num);
            TextView signature = (TextView) convertView.findViewById(R.id.signature);
            TextView releaseDate = (TextView) convertView.findViewById(R.id.release_date);

            // json stays null if the index cannot be read as an object. It is still stored as the
            // row's tag, and the click listener then ignores that row.
            JSONObject json = null;

            try {
                json = listData.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            VideoModel videoModel = new VideoModel();

            // Row 0 is always the profile. Its user fields come from the shared userInfo, not from
            // listData.
            if (position == 0) {
                videoLayout.setVisibility(View.GONE);
                userInfoLayout.setVisibility(View.VISIBLE);

                try {
                    if (userInfo != null) {
                        String headImg = userInfo.getString("head_img");
                        // The avatar is cropped square and resized to 160x160 pixels. The default
                        // icon is shown with no head image or if loading fails.
                        if (headImg.trim().equals("")) {
                            userIcon.setImageResource(R.drawable.default_user_icon);
                        } else {
                            Picasso.with(context).load(headImg).transform(new CropSquareTransformation()).resize(160,160).error(R.drawable.default_user_icon).into(userIcon);
                        }
                        nickName.setText(userInfo.getString("nick_name"));
                        signature.setText(userInfo.isNull("signature") ? "" : json.getString("signature"));
                        // Reads is_follow again so that the button matches the cached userInfo,
                        // which keepFollowState updates on each click.
                        isFollow = userInfo.isNull("is_follow") ? isFollow : userInfo.getInt("is_follow");
                        initFollow();
                        // The row's JSON becomes the share icon's tag, which the share click hands
                        // to ShareUtil.shareUser.
                        share.setTag(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Sets the button from isFollow again, including when userInfo is still null and
                // the try block above was skipped.
                if (isFollow == 1) {
                    followButton.setText("已关注");
                    followButton.setTag("true");
                } else {
                    followButton.setText("关注");
                    followButton.setTag("false");
                }
            } else {

                // VideoModel supplies the cover URL, title, duration, release text and play count
                // from the row's JSON.
                videoModel.setVideoModel(json);

                bitmap.display(videoImage, videoModel.getImageUrl());
                itemTitle.setText(videoModel.getTitle());
                duration.setText(videoModel.getDuration());
                releaseDate.setText(videoModel.getReleaseDateDesc());
                // Counts above 10000 are shown in units of 万 using integer division. For example,
                // 25600 becomes "2万", while exactly 10000 stays "10000".
                if (videoModel.getPlayNum() > 10000) {
                    playNum.setText(videoModel.getPlayNum() / 10000 + "万");
                } else {

                    playNum.setText(videoModel.getPlayNum() + "");           //设置播放次数
                }

                userInfoLayout.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);


            }

            // The tag lets the click listener pass this row's JSON to the player.
            convertView.setTag(json);

            return convertView;
        }

        /**
         * 将数组数据加入到适配器中
         *
         * @param jarray 需要加入的数据源
         */
        public void addData(JSONArray jarray) {
            // A non-object element stops the copy at that point. Elements before it stay added,
            // and the rest are dropped.
            try {
                for (int i = 0; i < jarray.length(); i++) {
                    listData.put(jarray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 获得适配器中的数据
         *
         * @return 数据源
         */
        public JSONArray getData() {
            // Returns the live array, so changes made through it show in the list after
            // notifyDataSetChanged.
            return listData;
        }

    }
}
