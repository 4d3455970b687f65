/*
 * Shows the videos found for a keyword passed in the intent extra "keyword", loading them page by
 * page through RequestHelper.searchVideoList and passing each response to a VideoListView.
 * onCreate builds one VideoSurfaceView and shares it between the list view and a CommentView
 * overlay. The MediaController of that surface view reports the current play location.
 * setPlayLocation, the back listeners and onKeyDown read that location to move playback between
 * list, comment and full screen. The listeners use fields that onCreate assigns, so they only work
 * after onCreate has run.
 */
package com.valrovo.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.video.model.VideoModel;
import com.valrovo.video.player.MediaController;
import com.valrovo.video.player.PlayerVideoView;
import com.valrovo.video.player.VideoSurfaceView;
import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.ui.LoadRotateView;
import com.valrovo.video.util.Constants.PlayLocation;
import com.valrovo.video.util.ShareUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagVideoListActivity extends Activity {
	
	
	// 全屏
	View.OnClickListener fullScreenListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Full screen always goes through commentView.setFullScreen, whether playback started
			// in the list or in the comment view.
			setPlayLocation(PlayLocation.full);
		}
	};
	
	
	//分享视频
	View.OnClickListener shareOnClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The clicked view must carry a VideoModel as its tag, or the cast throws
			// ClassCastException.
			VideoModel videoModel=(VideoModel)v.getTag();
			ShareUtil.shareVideo(TagVideoListActivity.this, videoModel);
		}
	};
	
	private RelativeLayout rootView;
	private PlayerVideoView playerVideoView;
	private VideoSurfaceView videoSurfaceView;
	private VideoListView videoListView;
	
	
	
	
	// 返回按钮事件
	View.OnClickListener backOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Only the list, full and comment values cause a change; any other value, such as commentFull,
	 * does nothing here. Only the list case hides the comment overlay again.
	 */
	public void setPlayLocation(int playLocation) {
		if (playLocation == PlayLocation.list) {
			videoListView.setVideoListPlay();
			commentView.setVisibility(View.GONE);
		} else if (PlayLocation.full == playLocation) {
			commentView.setFullScreen();
		} else if (PlayLocation.comment == playLocation) {
			commentView.setCommentPlay();
		}
	}

	public VideoListBaseAdapter.CommentListener commentListener = new VideoListBaseAdapter.CommentListener() {

		@Override
		public void onClick(VideoModel videoModel,
				View.OnClickListener loadingFailClickListener,
				View.OnClickListener nowifiClickListener) {
			// The comment view is given the video first, so it already holds it when playback is
			// switched into comment play.
			commentView.getCommentListener().onClick(videoModel,
					loadingFailClickListener, nowifiClickListener);
			setPlayLocation(PlayLocation.comment);

		}
	};

	private RelativeLayout loadingLayout;
	private LoadRotateView loadRotateView;

	private String tagKeyword;

	private RelativeLayout loadFailLayout;

	private MediaController mediaController;

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// rootView is kept as a RelativeLayout so that commentView can be added to it later and
		// drawn over the inflated content.
		rootView = (RelativeLayout) LayoutInflater.from(TagVideoListActivity.this).inflate(R.layout.tag_video_layout, null);
		setContentView(rootView);
		tagKeyword=getIntent().getStringExtra("keyword");
		loadFailLayout=(RelativeLayout) findViewById(R.id.load_fail_layout);
		loadingLayout=(RelativeLayout) findViewById(R.id.loading_layout);
		loadRotateView=(LoadRotateView) findViewById(R.id.loading_animation);
		TextView keyword=(TextView) findViewById(R.id.keyword);
		ImageView back=(ImageView) findViewById(R.id.back);
		RelativeLayout videoListLayout=(RelativeLayout) findViewById(R.id.videoListLayout);
		
		// The surface view is created before the comment and list views because both are handed
		// this same instance.
		videoSurfaceView = new VideoSurfaceView(TagVideoListActivity.this);
		mediaController = videoSurfaceView.getMediaController();
		playerVideoView = videoSurfaceView.getPlayerVideoView();
		mediaController.setGoBackListener(videoBackListener);
		mediaController.setShareOnClickListener(shareOnClickListener);
		mediaController.setFullScreenListener(fullScreenListener);
		commentView = new CommentView(TagVideoListActivity.this, true);
		commentView.setVideoSurfaceView(videoSurfaceView);
		commentView.setVideoBackListener(videoBackListener);
		// The overlay stays hidden until a comment is opened or full screen is requested.
		commentView.setVisibility(View.GONE);
		videoListView = new VideoListView(TagVideoListActivity.this);
		videoListView.setVideoSurfaceView(videoSurfaceView);
		videoListView.setCommentListener(commentListener);
		// Pull-down refresh is turned off; the onRefresh callback below is empty anyway.
		videoListView.setCanPullDown(false);
		videoListView.setActionListener(actionListener);
		videoListView.setShareOnClickListener(shareOnClickListener);
		videoListView.ptrl.setRefreshSucceedText(getResources().getString(R.string.refresh_succeed_hot_data));
		// Playback events from the surface view are reported to the list view.
		videoSurfaceView.setPlayListener(videoListView.getPlayListener());
		// Retrying starts again from index 0, so the first-page branch of loadData runs.
		loadFailLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				loadingLayout.setVisibility(View.VISIBLE);
				loadRotateView.setVisibility(View.VISIBLE);
				loadFailLayout.setVisibility(View.INVISIBLE);
				loadData(0);
			}
		});
		// commentView is added last, so it lies above every view already in rootView.
		rootView.addView(commentView);
		videoListLayout.addView(videoListView);
		keyword.setText(tagKeyword);
		loadingLayout.setVisibility(View.VISIBLE);
		loadRotateView.setVisibility(View.VISIBLE);
		back.setOnClickListener(backOnClickListener);
		keyword.setOnClickListener(backOnClickListener);
		loadData(0);
		MobclickAgent.onEvent(TagVideoListActivity.this, "click_search");
	}

	// 返回按钮事件
	View.OnClickListener videoBackListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Only commentFull returns to the comment view; every other location returns to the
			// list. Portrait is forced in both cases.
			if (mediaController.getPlayLocation() == PlayLocation.commentFull) {
				setPlayLocation(PlayLocation.comment);
			} else {
				setPlayLocation(PlayLocation.list);
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	};
	private CommentView commentView;

	private VideoListView.ActionListener actionListener = new VideoListView.ActionListener() {

		@Override
		public void onScrollListener(int id, AbsListView view,
				int scrollState, VideoListView localView) {
			// The next page is loaded only while the last-page flag is 0; loadData sets this flag
			// from the server's is_last_page. The offset is the current item count, so with 20
			// items loaded the request uses startIndex 20.
			if (localView.getIsLastPage() == 0) {// 加载下一页
				loadData(localView.getVideoListBaseAdapter().getCount());
			}
		}

		@Override
		public void onRefresh(int id, Handler handler,
				VideoListView localView) {

		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Configuration mConfiguration = this.getResources()
				.getConfiguration(); // 获取设置的配置信息
		// In landscape, back moves from commentFull to comment and from full to list. In portrait,
		// it moves from comment to list. Every other case falls through to the default key
		// handling.
		int ori = mConfiguration.orientation;

		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			if (mediaController.getPlayLocation() == PlayLocation.commentFull) {
				setPlayLocation(PlayLocation.comment);
				return true;
			} else if (mediaController.getPlayLocation() == PlayLocation.full) {
				setPlayLocation(PlayLocation.list);
				return true;
			}

		} else {
			if (mediaController.getPlayLocation() == PlayLocation.comment) {
				setPlayLocation(PlayLocation.list);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	@SuppressLint("HandlerLeak")
	public void loadData(final int startIndex){
		// 隐藏加载失败页
		if (loadFailLayout.getVisibility() == View.VISIBLE) {
			loadFailLayout.setVisibility(View.INVISIBLE);
		}
		// A new Handler is made for each request and captures its startIndex. A response is parsed
		// only when what is 0 and obj is not null.
		final Handler dataHandler = new Handler() {

			public void handleMessage(Message msg) {
				Message refreshFinishMsg = new Message();
				if (msg.what == 0 && msg.obj != null) {

					try {
						JSONObject json=new JSONObject(msg.obj.toString());
						System.out.println("json="+json);
						int isLastPage=json.getInt("is_last_page");
						JSONArray videos=json.getJSONArray("videos");
						// The first page and later pages differ only in the last flag passed to
						// updateData.
						if (startIndex == 0) {
							videoListView.updateData(videos, false,true);
						} else {
							videoListView.updateData(videos, false,false);
						}
						videoListView.setIsLastPage(isLastPage);
						refreshFinishMsg.arg1 = videos.length();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				refreshFinishMsg.what = msg.what;
				// The spinner is hidden after every response, including failures and JSON errors.
				// The failure layout is shown only when the adapter is empty, so a failed later
				// page leaves the items already loaded on screen.
				loadingLayout.setVisibility(View.INVISIBLE);
				loadRotateView.setVisibility(View.INVISIBLE);
				if (videoListView.getVideoListBaseAdapter().getCount() < 1) {
					loadFailLayout.setVisibility(View.VISIBLE);
				}else {
					loadFailLayout.setVisibility(View.INVISIBLE);
				}
				super.handleMessage(msg);
			}
		};
		// The result comes back through dataHandler, which updates the views.
		RequestHelper.searchVideoList(this, tagKeyword, startIndex,dataHandler);
	}
	
	@Override
	public void onDestroy() {
		// The surface view is released before the activity is torn down.
		if (videoSurfaceView!=null) {
			videoSurfaceView.onDestroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Window myWindow = this.getWindow();
		WindowManager.LayoutParams params = myWindow.getAttributes();
		// Landscape adds the fullscreen flag. Portrait clears it, because setFlags(0,
		// FLAG_FULLSCREEN) writes 0 into just that bit.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			myWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			myWindow.setFlags(0,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause are passed on to the list view. The analytics page start and end calls
		// are paired by the same page name.
		if (videoListView != null) {
			videoListView.doResume();
		}
		MobclickAgent.onPageStart("TagVideoListActivity");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (videoListView != null) {
			videoListView.doPause();
		}
		MobclickAgent.onPageEnd("TagVideoListActivity");
	}
	
	/**
	 * 网络状态变化接收
	 */
	public void receiveNetWorkMsg() {
		// A call made before onCreate has assigned mediaController is ignored.
		if (mediaController!=null) {
			mediaController.networkChangeMsg();
		}
	}
}
