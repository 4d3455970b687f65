/*
 * Shows two paged lists of hot videos, one per tab, that share a single video surface, a comment
 * panel and one media controller. Tab clicks and page swipes both end in switchMenu, which makes
 * one list current and rebinds the shared player to it. Refreshing or scrolling a list calls
 * loadData, which shows cached rows first and then fills the list from an asynchronous network
 * reply. Back, full-screen and comment actions all go through setPlayLocation, which moves
 * playback between the list, the comment panel and full screen and hides or shows the activity's
 * bottom menu.
 */
package com.valrovo.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.video.data.DBHelper;
import com.valrovo.video.model.VideoModel;
import com.valrovo.video.player.MediaController;
import com.valrovo.video.player.PlayerVideoView;
import com.valrovo.video.player.VideoSurfaceView;
import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.util.Constants.PlayLocation;
import com.valrovo.video.util.Constants.VideoType;
import com.valrovo.video.util.Preference;
import com.valrovo.video.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class JokeFragment extends Fragment{
	
	private static final String TAG = JokeFragment.class.getName();
	
	private Context context;
	
	private RelativeLayout rootView;
	
	private TextView todayHot;
	private TextView weekHot;
	private MyViewPager hotViewPager;
	private RelativeLayout loadFailLayout;
	
	/**
	 * Comment panel added on top of the pager; it starts hidden and also hosts comment-mode and
	 * full-screen playback.
	 */
	private CommentView commentView;
	
	/**
	 * The list on the selected page, set only by switchMenu; lifecycle, refresh and fail-layout
	 * logic all act on this list.
	 */
	private VideoListView videoListView;
	/**
	 * One surface, controller and player serve both lists, so only the current list's play
	 * listener may be bound at a time.
	 */
	private VideoSurfaceView videoSurfaceView;
	private MediaController mediaController;
	private PlayerVideoView playerVideoView;
	private List<VideoListView> views = new ArrayList<VideoListView>();
	/**
	 * Request type sent by loadData: 0 on the first page, 1 on the second. switchMenu sets it, so
	 * any load fetches data for the tab selected last.
	 */
	private int hotType;
	
	/**
	 * May stay null when the no-argument constructor is used; setPlayLocation then looks it up in
	 * the activity.
	 */
	private RelativeLayout menuBoottom;

	public JokeFragment(){
		
	}
	public JokeFragment(RelativeLayout menuBoottom){
		this.menuBoottom = menuBoottom;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null container no view is built and every view field stays null, so later
		// callbacks must not assume they exist.
		if(container!=null){
			this.context = getActivity();
			rootView = (RelativeLayout) inflater.inflate(R.layout.joke_fragment_layout, container, false);
			todayHot = (TextView) rootView.findViewById(R.id.todayHot);
			weekHot = (TextView) rootView.findViewById(R.id.weekHot);
			loadFailLayout = (RelativeLayout)rootView.findViewById(R.id.load_fail_layout);
			hotViewPager = (MyViewPager)rootView.findViewById(R.id.hotViewPager);
			videoSurfaceView = new VideoSurfaceView(context);
			mediaController = videoSurfaceView.getMediaController();
			playerVideoView = videoSurfaceView.getPlayerVideoView();
			mediaController.setGoBackListener(videoBackListener);
			mediaController.setShareOnClickListener(shareOnClickListener);
			mediaController.setFullScreenListener(fullScreenListener);
			commentView = new CommentView(context, true);
			commentView.setVideoSurfaceView(videoSurfaceView);
			commentView.setVideoBackListener(videoBackListener);
			commentView.setVisibility(View.GONE);
			rootView.addView(commentView);
			// Tapping the failure screen hides it and retries by pulling the current list to
			// refresh.
			loadFailLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadFailLayout.setVisibility(View.INVISIBLE);
					videoListView.ptrl.autoRefresh();
				}
			});
			// The loop index becomes each list's view id and its list id for caching and
			// timestamps. It has to match the pager position and the tab index used in switchMenu.
			// A recreated view builds its lists anew.
			views.clear();
			for(int i=0;i<2;i++){
				VideoListView v = new VideoListView(context);
				v.setVideoSurfaceView(videoSurfaceView);
				v.setCommentListener(commentListener);
				v.setCanPullDown(true);
				v.setActionListener(actionListener);
				v.setShareOnClickListener(shareOnClickListener);
				v.setId(i);
				v .ptrl.setRefreshSucceedText(getResources().getString(R.string.refresh_succeed_hot_data));
				views.add(v);
			}
			hotViewPager.setAdapter(new MyViewPagerAdapter(views));
			todayHot.setOnClickListener(tabOnClickListener);
			weekHot.setOnClickListener(tabOnClickListener);
			hotViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					switchMenu(position);
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			// The pager is already at position 0, so selecting it fires no page-change event;
			// switchMenu(0) is therefore called directly to set up the first tab.
			hotViewPager.setCurrentItem(0, true);
			switchMenu(0);
			return rootView;
		}
		return null;
	}
	
	/**
	 * Tabs only move the pager; the page-change listener then runs switchMenu, so swipes and taps
	 * end in the same state.
	 */
	View.OnClickListener tabOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.todayHot){
				hotViewPager.setCurrentItem(0, true);
			}else if(v.getId()==R.id.weekHot){
				hotViewPager.setCurrentItem(1, true);
			}
		}
	};
	
	/**
	 * Resets the old list's video before the switch so that the shared surface stops playing
	 * inside a list that is leaving the screen. The new list's play listener is then bound, the
	 * tab styles and hotType are set, and an empty list refreshes at once.
	 */
	private void switchMenu(int id){
		loadFailLayout.setVisibility(View.INVISIBLE);
		if(videoListView!=null){
			videoListView.resetVideoView();
		}
		videoListView = views.get(id);
		videoSurfaceView.setPlayListener(videoListView.getPlayListener());
		if(id==0){
			todayHot.setBackgroundDrawable(null);
			weekHot.setBackgroundResource(R.drawable.hot_tab_right_shape);
			weekHot.setTextColor(Color.parseColor("#ffffffff"));
			todayHot.setTextColor(Color.parseColor("#ee4d39"));
			hotType = 0;
		}else if(id==1){
			weekHot.setBackgroundDrawable(null);
			weekHot.setTextColor(Color.parseColor("#ee4d39"));
			todayHot.setTextColor(Color.parseColor("#ffffffff"));
			todayHot.setBackgroundResource(R.drawable.hot_tab_left_shape);
			hotType = 1;
		}
		if(videoListView.getVideoListBaseAdapter().getCount()<1){
			videoListView.ptrl.autoRefresh();
		}
	}
	
	View.OnClickListener fullScreenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setPlayLocation(PlayLocation.full);
		}
	};
	View.OnClickListener shareOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The share button must carry its VideoModel as the view tag, or the cast yields null.
			VideoModel videoModel = (VideoModel) v.getTag();
			ShareUtil.shareVideo(context, videoModel);
		}
	};
	public VideoListBaseAdapter.CommentListener commentListener = new VideoListBaseAdapter.CommentListener() {
		@Override
		public void onClick(VideoModel videoModel, android.view.View.OnClickListener upListener, android.view.View.OnClickListener downListener) {
			// Hands the video and its vote listeners to the comment panel first, so the panel has
			// content before playback moves there.
			commentView.getCommentListener().onClick(videoModel, upListener, downListener);
			setPlayLocation(PlayLocation.comment);
		}
	};
	View.OnClickListener videoBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Leaving full screen opened from comments returns to the comment panel; any other
			// state returns playback to the list. Either way the screen goes back to portrait.
			if(mediaController.getPlayLocation()==PlayLocation.commentFull){
				setPlayLocation(PlayLocation.comment);
			}else{
				setPlayLocation(PlayLocation.list);
			}
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	};

	/**
	 * Only the list, full and comment locations are handled here; any other value changes nothing.
	 */
	public void setPlayLocation(int playLocation) {
		if (menuBoottom == null) {
			menuBoottom = (RelativeLayout) getActivity().findViewById(R.id.menu_boottom);
		}
		if(playLocation==PlayLocation.list){//小窗口
			videoListView.setVideoListPlay();
			commentView.setVisibility(View.GONE);
			menuBoottom.setVisibility(View.VISIBLE);
		}else if(PlayLocation.full==playLocation){//全屏
			menuBoottom.setVisibility(View.GONE);
			commentView.setFullScreen();
		}else if(PlayLocation.comment==playLocation){ //正常评论
			menuBoottom.setVisibility(View.GONE);
			commentView.setCommentPlay();
		}
	}
	
	/**
	 * In landscape, Back leaves full screen for the screen it came from. In portrait it only
	 * closes the comment panel, and other states are left alone.
	 */
	public void onKeyDown() {
		Configuration configuration = getResources().getConfiguration();
		if(configuration.orientation==Configuration.ORIENTATION_LANDSCAPE){
			if(mediaController.getPlayLocation()==PlayLocation.commentFull){
				setPlayLocation(PlayLocation.comment);
			}else if(mediaController.getPlayLocation()==PlayLocation.full){
				setPlayLocation(PlayLocation.list);
			}
		}else{
			if(mediaController.getPlayLocation()==PlayLocation.comment){
				setPlayLocation(PlayLocation.list);
			}
		}
	}

	private VideoListView.ActionListener actionListener = new VideoListView.ActionListener() {
		@Override
		public void onScrollListener(int id, AbsListView view,int scrollState, VideoListView mVideoListView) {
			// Appends the next page only while the list is not marked last page; the start index
			// is the current row count, so with 20 rows the request asks from index 20.
			if(mVideoListView.getIsLastPage()==0){
				loadData(id, mVideoListView.getVideoListBaseAdapter().getCount(), null, mVideoListView);
			}
		}
		@Override
		public void onRefresh(int id, Handler handler, VideoListView mVideoListView) {
			// A refresh always starts at index 0 and passes the pull-to-refresh handler so the
			// list can end its refresh animation.
			loadData(id, 0, handler, mVideoListView);
		}
	};
	
	public void loadData(final int id, final int startIndex, final Handler handler, final VideoListView mVideoListView){
		if(loadFailLayout.getVisibility()==View.VISIBLE){
			loadFailLayout.setVisibility(View.INVISIBLE);
		}
		// show cached videos while the list is still empty
		if(mVideoListView.getVideoListBaseAdapter().getCount()<1){
			JSONArray jsonArray = DBHelper.getInstance(context).getCacheVideos(VideoType.hotVideo, id);
			if(jsonArray!=null && jsonArray.length()>0){
				mVideoListView.updateData(jsonArray, VideoType.hotVideo, id,false,true);
			}
		}
		// Created on the calling thread, so the reply is handled on that thread's looper.
		Handler dataHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Message refreshFinishMsg = new Message();
				if(msg.what==0 && msg.obj!=null){
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						int isLastPage = json.getInt("is_last_page");
						JSONArray jsonArray = json.getJSONArray("videos");
						// Saving the time here feeds the 15-minute staleness check in
						// onHiddenChanged.
						Preference.saveLastUpdateTime(VideoType.hotVideo, id, System.currentTimeMillis());
						// The last updateData flag is true for a first page (start 0) and false
						// for later pages.
						if(startIndex==0){
							mVideoListView.updateData(jsonArray, VideoType.hotVideo, id, false,true);
						}else{
							mVideoListView.updateData(jsonArray, VideoType.hotVideo, id, false,false);
						}
						mVideoListView.setIsLastPage(isLastPage);
						// arg1 carries the number of videos received; it stays 0 on a failed
						// request or bad JSON, and what echoes the request status.
						refreshFinishMsg.arg1 = jsonArray.length();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				refreshFinishMsg.what = msg.what;
				// Scroll loads pass no handler, so only refreshes get this completion message.
				if(handler!=null){
					handler.sendMessage(refreshFinishMsg);
				}
				// Checks the list currently on screen, not necessarily the one that was loaded,
				// and shows the failure layout while it has no rows.
				if(videoListView.getVideoListBaseAdapter().getCount()<1){
					loadFailLayout.setVisibility(View.VISIBLE);
				}else{
					loadFailLayout.setVisibility(View.INVISIBLE);
				}
				super.handleMessage(msg);
			}
		};
		// Returns at once; the reply arrives later through dataHandler.
		RequestHelper.getHotVideoList(context, hotType, startIndex, dataHandler);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding the fragment stops the list's video; showing it rebinds the shared surface, which
		// another screen may have taken over in the meantime.
		if(hidden){
			if(videoListView!=null){
				videoListView.resetVideoView();
			}
		}else{
			if(videoSurfaceView!=null && videoListView!=null){
				videoSurfaceView.setPlayListener(videoListView.getPlayListener());
			}
			int id = views.indexOf(videoListView);
			// refresh when never loaded, older than 15 minutes, or empty
			if(Preference.getLastUpdateTime(VideoType.hotVideo,id) > 0l){
				// 1000*60*15 is 900000 ms, so a list last updated 16 minutes ago refreshes and one
				// updated 10 minutes ago refreshes only if empty.
				if((System.currentTimeMillis()-Preference.getLastUpdateTime(VideoType.hotVideo, id) > 1000*60*15)
						|| videoListView.getVideoListBaseAdapter().getCount()<1){
                    videoListView.ptrl.autoRefresh();
				}
			}else{
				videoListView.ptrl.autoRefresh();
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// Releases the player before the view hierarchy is torn down.
		if(videoSurfaceView!=null){
			videoSurfaceView.onDestroy();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Window window = ((Activity) context).getWindow();
	    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        // setFlags with value 0 and mask FLAG_FULLSCREEN clears only that flag and leaves the
	        // other window flags unchanged.
	        window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(videoListView!=null){
			videoListView.doResume();
		}
		// Page name for Umeng analytics timing; onPause closes the same page with the same name,
		// so the two must stay paired.
		MobclickAgent.onPageStart("HotFragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(videoListView!=null){
			videoListView.doPause();
		}
		MobclickAgent.onPageEnd("HotFragment");
	}
	
	public void receiveNetWorkMsg() {
		if(mediaController!=null){
			mediaController.networkChangeMsg();
		}
	}

	/**
	 * Keeps every page view in the list, so destroyed pages can be added again unchanged without
	 * being rebuilt.
	 */
	class MyViewPagerAdapter extends PagerAdapter{
		private List<VideoListView> mViews;
		public MyViewPagerAdapter(List<VideoListView> views){
			this.mViews = views;
		}
		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so identity is the correct key match.
			return arg0==arg1;
		}
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView(mViews.get(position));	
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mViews.get(position));
			return mViews.get(position);
		}
	   }
}
