/*
 * Shows hot videos in two pull-to-refresh lists, today and week, held in a pager with two tabs;
 * both lists share one video surface and one comment overlay. A tab click or swipe runs
 * switchMenu, which makes that page the current list, points the shared player at it and refreshes
 * it when it has no rows. The lists ask for rows through actionListener. loadData fills an empty
 * list from the local cache, then requests the server and turns the reply into new rows, a saved
 * update time and a last-page flag. Moves between list, full-screen and comment playback all go
 * through setPlayLocation.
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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.video.VideoListView.ActionListener;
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
public class HotFragment extends Fragment {
	private static final String TAG = HotFragment.class.getName();
	/**
	 * The two page lists in tab order; index 0 is today and 1 is week, and onHiddenChanged maps
	 * the current list back to that index for update-time lookups.
	 */
	private List<VideoListView> views = new ArrayList<VideoListView>();
	/**
	 * Hot kind sent with each request, set by switchMenu to the selected page index; loadData
	 * reads it rather than its own id argument.
	 */
	private int hotType;
	private Context context;
	/**
	 * The list of the page now selected; null until the first switchMenu.
	 */
	private VideoListView videoListView;
	private TextView todayHot, weekHot;
	private RelativeLayout rootView;
	private RelativeLayout menuBoottom;
	private RelativeLayout loadFailLayout;
	private MyViewPager hotViewPager;
	/**
	 * One player surface shared by both lists and the comment view, so only the current list's
	 * play listener is attached to it at a time.
	 */
	private VideoSurfaceView videoSurfaceView;
	private CommentView commentView;
	private MediaController mediaController;
	private PlayerVideoView playerVideoView;
	
	public HotFragment() {
		
	}
	
	/**
	 * menuBoottom is kept from this constructor. After the no-argument one, setPlayLocation looks
	 * it up in the activity.
	 */
	public HotFragment(RelativeLayout menuBoottom) {
		this.menuBoottom = menuBoottom;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container no view is built, the fields stay null, and null is returned.
		if(container != null) {
			context = getActivity();
			rootView = (RelativeLayout) inflater.inflate(R.layout.hot_fragment_layout, container, false);
			todayHot = (TextView) rootView.findViewById(R.id.todayHot);
			weekHot = (TextView) rootView.findViewById(R.id.weekHot);
			loadFailLayout = (RelativeLayout) rootView.findViewById(R.id.load_fail_layout);
			hotViewPager = (MyViewPager) rootView.findViewById(R.id.hotViewPager);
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
			loadFailLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadFailLayout.setVisibility(View.INVISIBLE);
					// Retrying refreshes the list of the page now selected.
					videoListView.ptrl.autoRefresh();
				}
			});
			
			// Two pages: index 0 is today and 1 is week. The id set here is the list id used for
			// cache and update-time keys. A recreated view builds its pages anew.
			views.clear();
			for(int i =0; i < 2; i++) {
				VideoListView v = new VideoListView(context);
				v.setVideoSurfaceView(videoSurfaceView);
				v.setCommentListener(commentListener);
				v.setCanPullDown(true);
				v.setActionListener(actionListener);
				v.setShareOnClickListener(shareOnClickListener);
				v.setId(i);
				v.ptrl.setRefreshSucceedText(getResources().getString(R.string.refresh_succeed_hot_data));
				views.add(v);
			}
			hotViewPager.setAdapter(new MyViewPagerAdapter(views));
			todayHot.setOnClickListener(tabOnClickListener);
			weekHot.setOnClickListener(tabOnClickListener);
			hotViewPager.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageSelected(int arg0) {
					switchMenu(arg0);
				}
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}
				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			// switchMenu(0) is also called directly, so the first tab's state does not depend on
			// the page listener firing here.
			hotViewPager.setCurrentItem(0, true);
			switchMenu(0);
			return rootView;
		}
		return null;
	}
	
	/**
	 * Tab clicks only move the pager; the page listener then runs switchMenu for the new index.
	 */
	View.OnClickListener tabOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.todayHot) {
				hotViewPager.setCurrentItem(0, true);
			}else if(v.getId() == R.id.weekHot){
				hotViewPager.setCurrentItem(1, true);
			}
		}
	};
	
	View.OnClickListener fullScreenListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setPlayLocation(PlayLocation.full);
		}
	};
	
	View.OnClickListener shareOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The video to share is carried in the clicked view's tag.
			VideoModel videoModel = (VideoModel) v.getTag();
			ShareUtil.shareVideo(context, videoModel);
		}
	};
	
	public VideoListBaseAdapter.CommentListener commentListener = new VideoListBaseAdapter.CommentListener() {
		@Override
		public void onClick(VideoModel videoModel,
				View.OnClickListener upListener,
				View.OnClickListener downListener) {
			// The comment view is handed the video and its vote listeners before playback moves to
			// the comment location.
			commentView.getCommentListener().onClick(videoModel, upListener, downListener);
			setPlayLocation(PlayLocation.comment);
		}
	};
	
	View.OnClickListener videoBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Back from comment full screen returns to the comment view; from any other location
			// it returns to the list. Either way the activity is forced back to portrait.
			if(mediaController.getPlayLocation() == PlayLocation.commentFull) {
				setPlayLocation(PlayLocation.comment);
			}else {
				setPlayLocation(PlayLocation.list);
			}
			((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	};

	private ActionListener actionListener = new ActionListener() {
		
		@Override
		public void onScrollListener(int id, AbsListView view, int scrollState, VideoListView videoListView) {
			// An isLastPage of 0 means more rows exist, so the next page starts at the current row
			// count; for example, with 20 rows loaded the request starts at index 20.
			if(videoListView.getIsLastPage() == 0) {
				loadData(id, videoListView.getVideoListBaseAdapter().getCount(), null, videoListView);
			}
		}
		
		@Override
		public void onRefresh(int id, Handler handler, VideoListView videoListView) {
			// A refresh always requests from index 0 and passes the handler that is told when
			// loading finishes.
			loadData(id, 0, handler, videoListView);
		}
	};
	
	private void switchMenu(int id) {
		// The previous list's video is reset before the switch, so the shared surface is not left
		// playing in a page that is no longer shown.
		loadFailLayout.setVisibility(View.INVISIBLE);
		if(videoListView != null) {
			videoListView.resetVideoView();
		}
		videoListView = views.get(id);
		videoSurfaceView.setPlayListener(videoListView.getPlayListener());
		// The selected tab gets a cleared background and text color #ee4d39; the other tab gets
		// white text and its side's tab shape.
		if(id == 0 ) {
			todayHot.setBackgroundDrawable(null);
			weekHot.setBackgroundResource(R.drawable.hot_tab_right_shape);
			weekHot.setTextColor(Color.parseColor("#ffffffff"));
			todayHot.setTextColor(Color.parseColor("#ee4d39"));
			hotType = 0;
		}else if(id == 1) {
			weekHot.setBackgroundDrawable(null);
			weekHot.setTextColor(Color.parseColor("#ee4d39"));
			todayHot.setTextColor(Color.parseColor("#ffffffff"));
			todayHot.setBackgroundResource(R.drawable.hot_tab_left_shape);
			hotType = 1;
		}
		// A page with no rows yet starts a refresh as soon as it is selected.
		if(videoListView.getVideoListBaseAdapter().getCount() < 1) {
			videoListView.ptrl.autoRefresh();
		}
	}
	
	/**
	 * Location 0 shows the list, 1 is full screen and 2 is the comment view. Locations 0 to 2 all
	 * use menuBoottom, which is looked up in the activity when no constructor gave it.
	 */
	public void setPlayLocation(int playLocation) {
		// menuBoottom is needed by every branch below, so it is resolved first.
		if (menuBoottom == null) {
			menuBoottom = (RelativeLayout) getActivity().findViewById(R.id.menu_boottom);
		}
		if(PlayLocation.list == playLocation) {
			videoListView.setVideoListPlay();
			commentView.setVisibility(View.GONE);
			menuBoottom.setVisibility(View.VISIBLE);
		}else if(PlayLocation.full == playLocation) {
			menuBoottom.setVisibility(View.GONE);
			commentView.setFullScreen();
		}else if(PlayLocation.comment == playLocation) {
			menuBoottom.setVisibility(View.GONE);
			commentView.setCommentPlay();
		}
	}
	
	public void onKeyDown() {
		Configuration configuration = getResources().getConfiguration();
		// In landscape, back leaves comment full screen for the comment view and full screen for
		// the list. In portrait it only leaves the comment view for the list. Any other location
		// is left unchanged.
		if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(mediaController.getPlayLocation() == PlayLocation.commentFull) {
				setPlayLocation(PlayLocation.comment);
			}else if(mediaController.getPlayLocation() == PlayLocation.full){
				setPlayLocation(PlayLocation.list);
			}
		}else {
			if(mediaController.getPlayLocation() == PlayLocation.comment) {
				setPlayLocation(PlayLocation.list);
			}
		}
	}
	
	public void loadData(final int id, final int startIndex, final Handler handler, final VideoListView mVideoListView) {
		// A new load hides any earlier failure screen.
		if(loadFailLayout.getVisibility() == View.VISIBLE) {
			loadFailLayout.setVisibility(View.INVISIBLE);
		}
		// An empty list of this id is first filled from its cache. This keeps rows on
		// screen while the network request is pending.
		if(mVideoListView.getVideoListBaseAdapter().getCount() < 1) {
			JSONArray videos = DBHelper.getInstance(context).getCacheVideos(VideoType.hotVideo, id);
			if(videos != null && videos.length() > 0 ) {
				mVideoListView.updateData(videos, VideoType.hotVideo, id, false, true);
			}
		}
		// On what == 0 the reply's JSON is parsed. The rows go to the list, with the final update
		// flag true for a first page (startIndex 0) and false for later pages, and the time is
		// saved for the staleness check in onHiddenChanged. The caller's handler gets a message
		// with the same what and arg1 set to the number of rows received, which stays 0 if parsing
		// fails.
		Handler dataHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Message refreshFinishMsg = new Message();
				if(msg.what == 0 && msg.obj != null) {
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						int isLastPage = json.getInt("is_last_page");
						JSONArray videos = json.getJSONArray("videos");
						Preference.saveLastUpdateTime(VideoType.hotVideo, id, System.currentTimeMillis());
						if(startIndex == 0) {
							mVideoListView.updateData(videos, VideoType.hotVideo, id, false, true);
						}else {
							mVideoListView.updateData(videos, VideoType.hotVideo, id, false, false);
						}
						mVideoListView.setIsLastPage(isLastPage);
						refreshFinishMsg.arg1 = videos.length();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				refreshFinishMsg.what = msg.what;
				if(handler != null) {
					handler.sendMessage(refreshFinishMsg);
				}
				// The failure screen depends on the page now selected being empty, not on the list
				// that made this request.
				if(videoListView.getVideoListBaseAdapter().getCount() < 1 ) {
					loadFailLayout.setVisibility(View.VISIBLE);
				}else {
					loadFailLayout.setVisibility(View.INVISIBLE);
				}
				super.handleMessage(msg);
			}
		};
		
		// The page size and reply come from RequestHelper; dataHandler receives the result on this
		// thread's looper.
		RequestHelper.getHotVideoList(context, hotType, startIndex, dataHandler);
	}
	
	/**
	 * Pages are the VideoListView objects themselves. instantiateItem adds one and returns it as
	 * the key, which is why isViewFromObject can compare by identity.
	 */
	class MyViewPagerAdapter extends PagerAdapter {
		private List<VideoListView> mViews;
		public MyViewPagerAdapter(List<VideoListView> views) {
			mViews = views;
		}
		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mViews.get(position));
			return mViews.get(position);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		int id;
		// When hidden, the current video is reset. When shown, the shared player is pointed back
		// at the current list and the list's freshness is checked.
		if(hidden) {
			if(videoListView != null) {
				videoListView.resetVideoView();
			}
		}else {
			if(videoSurfaceView != null && videoListView != null) {
				videoSurfaceView.setPlayListener(videoListView.getPlayListener());
			}
			id = views.indexOf(videoListView);
			// A saved time of 0 or less means this page never loaded and always refreshes.
			// Otherwise it refreshes when the page is empty or when more than 900000 ms have
			// passed since the last parsed reply.
			if(Preference.getLastUpdateTime(VideoType.hotVideo, id) > 0) {
				// refresh when the cached data is older than 15 minutes
				if(System.currentTimeMillis() - Preference.getLastUpdateTime(VideoType.hotVideo, id) > 1000 * 60 * 15
						|| videoListView.getVideoListBaseAdapter().getCount() < 1) {
					videoListView.ptrl.autoRefresh();
				}
			}else {
				videoListView.ptrl.autoRefresh();
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		if(videoSurfaceView != null) {
			// Releases the shared player surface with the view that created it.
			videoSurfaceView.onDestroy();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Window window = ((Activity)context).getWindow();
		// Landscape hides the status bar. setFlags with value 0 and mask FLAG_FULLSCREEN clears
		// only that flag, so portrait shows the bar again.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause reach only the current list, since it alone is bound to the shared
		// player.
		if(videoListView != null) {
			videoListView.doResume();
		}
		MobclickAgent.onPageStart("HotFragment");
	}
	@Override
	public void onPause() {
		super.onPause();
		if(videoListView != null) {
			videoListView.doPause();
		}
		MobclickAgent.onPageEnd("HotFragment");
	}

	public void receiveNetWorkMsg() {
		// mediaController is null until onCreateView builds it with a container, so earlier calls
		// do nothing.
		if(mediaController != null) {
			mediaController.networkChangeMsg();
		}
	}
}
