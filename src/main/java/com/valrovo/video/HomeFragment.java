/*
 * Hosts a swipeable row of category menus, each paired with its own video list, plus one video
 * surface shared by all lists that moves between list, comment and full-screen playback. Menu keys
 * and labels come from a JSON string saved in preferences, or from string resources when none are
 * available. On each page change the adapter hands the shared player to the selected list and
 * loads that list's data. The list is filled from the database cache first, then refreshed from
 * the server through a handler that stores paging state and shows a retry layout when the list
 * stays empty. Back presses, back buttons and full-screen clicks all go through setPlayLocation,
 * and every resume schedules an interstitial ad.
 */
package com.valrovo.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;
import com.valrovo.video.VideoListBaseAdapter.CommentListener;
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
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 频道列表Fragment
 */
public class HomeFragment extends Fragment {
	private static final String TAG = HomeFragment.class.getName();
	private HorizontalScrollMenu hsm_container;
	/**
	 * Static, so parsed keys and labels outlive this instance and are reused by a later
	 * onCreateView unless new preference JSON replaces them; the arrays are read in parallel, so
	 * key i belongs to label i.
	 */
	private static String[] menuKeys, menuValues;
	private VideoSurfaceView videoSurfaceView;
	private MediaController mediaController;
	private PlayerVideoView playerVideoView;
	/**
	 * One list per menu entry, in menu order; onPageChanged looks lists up by page position.
	 */
	private List<VideoListView> views = new ArrayList<VideoListView>();
	private RelativeLayout rootView, loadFailLayout;
	/**
	 * The list on the selected page, null until the first onPageChanged.
	 */
	private VideoListView videoListView;
	private RelativeLayout menuBoottom;
	private Context context;
	private int categoryId;
	private CommentView commentView;
	private InterstitialAD iad;
	/**
	 * Static so the selected tab survives re-creating the fragment and is selected again in
	 * onCreateView.
	 */
	private static int currMenuIndex = 0;

	public HomeFragment() {

	}

	/**
	 * The bottom menu passed here is hidden during comment and full-screen playback; with the
	 * no-argument constructor it is looked up from the activity when first needed.
	 */
	public HomeFragment(RelativeLayout menuBoottom) {
		this.menuBoottom = menuBoottom;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a parent container there is nothing to attach to, so no view is created.
		if (container == null) {
			return null;
		}

		context = getActivity();
		rootView = (RelativeLayout) inflater.inflate(R.layout.home_fragment_layout, container, false);
		loadFailLayout = (RelativeLayout) rootView.findViewById(R.id.load_fail_layout);
		Preference.init(context);
		String menuInfo = Preference.getMenusInfo();
		// Saved menus are a JSON object whose "menu_keys" and "menu_values" hold comma-separated
		// lists; for example "1,2" and "A,B" give keys ["1","2"] and labels ["A","B"]. A parse
		// error leaves any earlier arrays in place.
		if (!menuInfo.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(menuInfo);
				menuKeys = jsonObject.getString("menu_keys").split(",");
				menuValues = jsonObject.getString("menu_values").split(",");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Only the keys are checked, and both arrays are replaced together so keys and labels come
		// from the same source.
		if (menuKeys == null || menuKeys.length < 1) {
			menuKeys = getString(R.string.menu_keys).split(",");
			menuValues = getString(R.string.menu_values).split(",");
		}

		// A single surface, with its controller and player, is given to every list and to the
		// comment view.
		videoSurfaceView = new VideoSurfaceView(context);

		mediaController = videoSurfaceView.getMediaController();
		playerVideoView = videoSurfaceView.getPlayerVideoView();

		mediaController.setGoBackListener(videoBackListener);
		mediaController.setShareOnClickListener(shareOnClickListener);
		mediaController.setFullScreenListener(fullScreenListener);

		// Added hidden on top of the layout; location 0 in setPlayLocation hides it again.
		commentView = new CommentView(context, true);
		commentView.setVideoSurfaceView(videoSurfaceView);
		commentView.setVideoBackListener(videoBackListener);
		commentView.setVisibility(View.GONE);
		rootView.addView(commentView);

		hsm_container = (HorizontalScrollMenu) rootView.findViewById(R.id.hsm_container);
		hsm_container.setSwiped(true);
		hsm_container.setAdapter(new MenuAdapter());

		hsm_container.setSelectItem(currMenuIndex);
		hsm_container.showMenuLine();
		// Retry tap hides the failure layout and triggers the current list's auto refresh.
		loadFailLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFailLayout.setVisibility(View.INVISIBLE);
				videoListView.ptrl.autoRefresh();
			}
		});
		return rootView;

	}

	OnClickListener fullScreenListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			setPlayLocation(PlayLocation.full);
		}
	};

	class MenuAdapter extends MenuBaseAdapter {
		@Override
		public List<String> getMenuItems() {
			return Arrays.asList(menuValues);
		}

		@Override
		public List getContentViews() {
			// Each list's view id is its category key, so every key must parse as an integer, and
			// there must be at least as many keys as labels.
			for (int i = 0; i < menuValues.length; i++) {
				VideoListView lv = new VideoListView(context);
				lv.setVideoSurfaceView(videoSurfaceView);
				lv.setCommentListener(commentListener);
				lv.setShareOnClickListener(shareOnClickListener);
				lv.setActionListener(actionListener);
				lv.setId(Integer.parseInt(menuKeys[i]));
				views.add(lv);
			}
			return views;
		}

		@Override
		public void onPageChanged(int position, boolean visitStatus) {
			// The previous page's video view is reset before the shared surface's play listener is
			// handed to the new list.
			categoryId = Integer.parseInt(menuKeys[position]);
			currMenuIndex = position;
			loadFailLayout.setVisibility(View.INVISIBLE);
			if (videoListView != null) {
				videoListView.resetVideoView();
			}
			videoListView = views.get(position);
			videoSurfaceView.setPlayListener(videoListView.getPlayListener());
			loadHomeData(categoryId, videoListView);
		}
	}

	/**
	 * Location 0 shows the bottom menu, hides the comment view and returns playback to the list; 1
	 * hides the menu and makes the comment view full screen; 2 hides the menu and plays inside the
	 * comment view. Any other value changes nothing visible.
	 */
	public void setPlayLocation(int location) {
		if (menuBoottom == null) {
			menuBoottom = (RelativeLayout) getActivity().findViewById(R.id.menu_boottom);
		}

		if (0 == location) {
			menuBoottom.setVisibility(View.VISIBLE);
			commentView.setVisibility(View.GONE);
			videoListView.setVideoListPlay();

		} else if (1 == location) {
			menuBoottom.setVisibility(View.GONE);
			commentView.setFullScreen();

		} else if (2 == location) {
			menuBoottom.setVisibility(View.GONE);
			commentView.setCommentPlay();
		}
	}

	/**
	 * In landscape, back leaves full screen for where it came from (comment-full to comment, full
	 * to list); in portrait it only leaves comment playback for the list. Other locations are
	 * ignored.
	 */
	public void onKeyDown() {
		Configuration mConfiguration = getResources().getConfiguration();
		int ori = mConfiguration.orientation;
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			if (mediaController.getPlayLocation() == PlayLocation.commentFull) {
				setPlayLocation(PlayLocation.comment);
			} else if (mediaController.getPlayLocation() == PlayLocation.full) {
				setPlayLocation(PlayLocation.list);
			}
		} else {
			if (mediaController.getPlayLocation() == PlayLocation.comment) {
				setPlayLocation(PlayLocation.list);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Window window = ((Activity) context).getWindow();
		window.getAttributes();
		Configuration cf = getResources().getConfiguration();
		int ori = cf.orientation;
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape hides the status bar; portrait clears only that flag, because setFlags(0,
			// mask) sets just the masked bits to zero.
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	OnClickListener shareOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Share buttons carry their VideoModel in the view tag.
			VideoModel videoModel = (VideoModel) v.getTag();
			ShareUtil.shareVideo(context, videoModel);
		}
	};

	public CommentListener commentListener = new CommentListener() {

		@Override
		public void onClick(VideoModel videoModel, OnClickListener upListener, OnClickListener downListener) {
			// The comment view's own listener receives the click first, then playback switches
			// into comment mode.
			commentView.getCommentListener().onClick(videoModel, upListener, downListener);
			setPlayLocation(PlayLocation.comment);

		}
	};

	OnClickListener videoBackListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mediaController.getPlayLocation() == PlayLocation.commentFull) {
				setPlayLocation(PlayLocation.comment);
			} else {
				// After choosing the target location, orientation is forced to portrait.
				setPlayLocation(PlayLocation.list);
			}
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	};

	private ActionListener actionListener = new ActionListener() {

		@Override
		public void onScrollListener(int id, AbsListView view, int scrollState, VideoListView videoListView) {
			// More pages load on scroll only while the list reports it is not on the last page
			// (0), with isFirst false and no handler, so no result message is sent back.
			if (videoListView.getIsLastPage() == 0) {
				loadHomeMoreVideoList(id, false, null, videoListView);
			}

		}

		@Override
		public void onRefresh(int id, Handler handler, VideoListView videoListView) {
			// Pull-to-refresh loads with isFirst true and passes the list's handler so it learns
			// the outcome.
			loadHomeMoreVideoList(id, true, handler, videoListView);

		}

	};

	/**
	 * An empty list is first filled from the home-video database cache. A refresh then runs if there
	 * was never an update, the list is still empty, or the last update is over 300000 ms old.
	 * Example: updated 4 minutes ago with items shown means no refresh.
	 */
	public void loadHomeData(int categoryId, VideoListView videoListView) {
		int itemCount = videoListView.getVideoListBaseAdapter().getCount();
		if (itemCount < 1) {
			JSONArray localVideos = DBHelper.getInstance(context).getCacheVideos(VideoType.homeVideo, categoryId);
			if (localVideos != null && localVideos.length() > 0) {
				videoListView.updateData(localVideos, VideoType.homeVideo, categoryId, true);
				// Recounted so the refresh check below sees the cached items.
				itemCount = videoListView.getVideoListBaseAdapter().getCount();
			}
		}

		long autoRefreshTime = Preference.getLastUpdateTime(VideoType.homeVideo, categoryId);
		if (autoRefreshTime > 0 && itemCount > 0) {
			// Reused as elapsed milliseconds; a stored 1,000,000 with now at 1,400,000 gives
			// 400,000, above 300,000, so a refresh runs.
			autoRefreshTime = System.currentTimeMillis() - autoRefreshTime;
			if (autoRefreshTime > 5 * 60 * 1000) {
				videoListView.ptrl.autoRefresh();
			}
		} else {
			videoListView.ptrl.autoRefresh();
		}

	}

	private void loadHomeMoreVideoList(final int categoryId, final boolean isFirst, final Handler handler, final VideoListView videoListView) {

		if (loadFailLayout.getVisibility() == View.VISIBLE) {
			loadFailLayout.setVisibility(View.INVISIBLE);
		}

		// The no-argument Handler binds to the calling thread's looper, so the views below are
		// updated on that thread.
		Handler dataHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {

				// what echoes the request status; arg1 is the number of videos received and arg2
				// the last-page flag, both left at 0 on failure or a JSON error.
				Message resultMsg = new Message();

				// Status 0 with a body means success; all four fields are read before any save, so
				// a missing one throws and nothing is stored or shown.
				if (msg.what == 0 && msg.obj != null) {
					try {
						JSONObject data = new JSONObject(msg.obj.toString());
						int is_last_page = data.getInt("is_last_page");
						long last_update = data.getLong("last_update");
						int last_index = data.getInt("last_index");

						JSONArray videos = data.getJSONArray("videos");

						Preference.saveLastGetIndex(categoryId, last_index);
						Preference.saveServerLastUpdateTime(categoryId, last_update);
						// Stored under the home video type, the same key loadHomeData reads for its 5-minute
						// check.
						Preference.saveLastUpdateTime(VideoType.homeVideo, categoryId, System.currentTimeMillis());

						videoListView.updateData(videos, VideoType.homeVideo, categoryId, isFirst);
						videoListView.setIsLastPage(is_last_page);

						resultMsg.arg1 = videos.length();
						resultMsg.arg2 = is_last_page;

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				resultMsg.what = msg.what;
				if (handler != null) {
					handler.sendMessage(resultMsg);
				}
				// The failure layout appears whenever the list is still empty afterwards,
				// including after a successful but empty page.
				if (videoListView.getVideoListBaseAdapter().getCount() < 1) {
					loadFailLayout.setVisibility(View.VISIBLE);
				} else {
					loadFailLayout.setVisibility(View.INVISIBLE);
				}
				super.handleMessage(msg);
			}
		};
		// The response, or failure, arrives through dataHandler.
		RequestHelper.getVideoList(context, categoryId, dataHandler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause are forwarded only to the selected list.
		if (videoListView != null) {
			videoListView.doResume();
		}
		showInterstitialAD();

		MobclickAgent.onPageStart("HomeFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		iad = null;
		if (videoListView != null) {
			videoListView.doPause();
		}
		MobclickAgent.onPageEnd("HomeFragment");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Hiding resets the current list's video view; showing points the shared surface's play
		// listener back at the current list.
		if (hidden) {
			if (videoListView != null) {
				videoListView.resetVideoView();
			}
		} else {
			if (videoSurfaceView != null && videoListView != null) {
				videoSurfaceView.setPlayListener(videoListView.getPlayListener());
			}
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onDestroyView() {
		System.out.println("onDestroyView");
		// The shared surface is released with the view.
		if (videoSurfaceView != null) {
			videoSurfaceView.onDestroy();
		}
		super.onDestroyView();
	}

	public void receiveNetWorkMsg() {
		if (mediaController != null) {
			mediaController.networkChangeMsg();
		}
	}

	/**
	 * 加载插屏广告
	 */
	private void showInterstitialAD() {
		// Runs on every resume, creating a new ad each time. show() fires after 5000 ms unless no
		// ad came, the fragment paused, or a later resume made a newer ad.
		iad = new InterstitialAD(getActivity(), "YOUR_APP_ID", "YOUR_POS_ID");
		// Captures this ad so later callbacks can compare it with iad and tell whether they still
		// belong to the newest ad.
		final InterstitialAD ad = iad;
		iad.setADListener(new AbstractInterstitialADListener() {

			@Override
			public void onNoAD(AdError error) {
				// Cleared only if iad still holds this ad, so a no-ad result for an older request
				// cannot cancel a newer one.
				if (iad == ad) {
					iad = null;
				}
			}

			@Override
			public void onADReceive() {

			}
		});
		iad.loadAD();
		new Handler() {
			public void handleMessage(Message msg) {
				if (iad == ad) {
					iad.show();
				}
				super.handleMessage(msg);
			}
		}.sendEmptyMessageDelayed(0, 1000 * 5);
	}

}
