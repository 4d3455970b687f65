/*
 * Shows the feed of users the viewer follows, or a grid of recommended users to follow when the
 * server says the viewer follows no one. Each load asks RequestHelper for the follow list, and the
 * reply's user_type picks the layout: either a strip of followed-user icons above their videos in
 * the VideoListView, or the recommendation grid whose picks are sent with myFollowButton. A single
 * VideoSurfaceView is shared by the list and the comment view, and setPlayLocation moves playback
 * between list, full-screen and comment positions, hiding the host's bottom menu outside list
 * mode. Loads are throttled by a last-update time kept in Preference, and a result code of 1 from
 * FollowListActivity starts a pull-to-refresh.
 */
package com.valrovo.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.valrovo.video.model.VideoModel;
import com.valrovo.video.player.MediaController;
import com.valrovo.video.player.PlayerVideoView;
import com.valrovo.video.player.VideoSurfaceView;
import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.ui.LoadRotateView;
import com.valrovo.video.ui.LoginDialog;
import com.valrovo.video.util.Constants.FollowType;
import com.valrovo.video.util.Constants.PlayLocation;
import com.valrovo.video.util.Constants.VideoType;
import com.valrovo.video.util.CropSquareTransformation;
import com.valrovo.video.util.ImageUtil;
import com.valrovo.video.util.Preference;
import com.valrovo.video.util.ShareUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost every field is assigned in onCreateView, and the listener fields below use them, so those
 * listeners only work once the view exists.
 */
public class FollowFragment extends Fragment {
	private static final String TAG = FollowFragment.class.getName();
	private Context context;
	private RelativeLayout rootView;
	private RelativeLayout loadingLayout;
	private LoadRotateView loadRotateView;
	private RelativeLayout loadFailLayout;
	private VideoListView videoListView;
	private VideoSurfaceView videoSurfaceView;
	private PlayerVideoView playerVideoView;
	private MediaController mediaController;
	private VideoListBaseAdapter adapter;
	private int categoryId;
	private CommentView commentView;
	private RelativeLayout menuBoottom;
	private LinearLayout userIconViews;
	private ImageUtil imageUtil;
	/**
	 * The inflater and container are kept so the data handler can inflate user icon views later,
	 * after onCreateView has returned.
	 */
	private LayoutInflater inflater;
	private ViewGroup container;
	private ImageView followButton;
	private GridView followGridView;
	private GridViewBaseAdapter gridViewBaseAdapter;
	private RelativeLayout notFollowLayout;
	private RelativeLayout userFollowLayout;
	private RelativeLayout findFollowLayout;
	/**
	 * Its tag holds the grid adapter's map of selected uids, and its click handler reads that tag.
	 */
	private Button myFollowButton;
	
	/**
	 * The host's bottom menu may be passed in here; with the no-argument constructor it stays null
	 * until setPlayLocation looks it up by id in the activity.
	 */
	public FollowFragment(RelativeLayout menuBoottom) {
		this.menuBoottom = menuBoottom;
	}
	
	public FollowFragment(){
		
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container the fragment builds no view, and the fields stay null; the
		// later lifecycle methods null-check videoListView and videoSurfaceView for this reason.
		if (container == null) {
			return null;
		}
		context = getActivity();
		this.container = container;
		this.inflater = inflater;
		rootView = (RelativeLayout) inflater.inflate(
				R.layout.follow_fragment_layout, container, false);
		loadingLayout = (RelativeLayout)rootView.findViewById(R.id.loading_layout);
		loadRotateView = (LoadRotateView)rootView.findViewById(R.id.loading_animation);
		loadFailLayout = (RelativeLayout)rootView.findViewById(R.id.load_fail_layout);
		videoListView = (VideoListView)rootView.findViewById(R.id.videoListView);
		userIconViews = (LinearLayout)rootView.findViewById(R.id.user_icon_views);
		ImageView moreFollow = (ImageView)rootView.findViewById(R.id.more_follow);
		followButton = (ImageView)rootView.findViewById(R.id.follow_button);
		followGridView = (GridView)rootView.findViewById(R.id.follow_gridView);
		myFollowButton = (Button)rootView.findViewById(R.id.my_follow_button);
		findFollowLayout = (RelativeLayout)rootView.findViewById(R.id.find_follow_layout);
		notFollowLayout = (RelativeLayout)rootView.findViewById(R.id.not_follow_layout);
		userFollowLayout = (RelativeLayout)rootView.findViewById(R.id.user_follow_layout);
		// The same player surface is given to both the video list and the comment view, so
		// playback moves between them; its controller's back, share and full-screen buttons route
		// to this fragment's listeners.
		videoSurfaceView = new VideoSurfaceView(context);
		mediaController = videoSurfaceView.getMediaController();
		playerVideoView = videoSurfaceView.getPlayerVideoView();
		mediaController.setGoBackListener(videoBackListener);
		mediaController.setShareOnClickListener(shareOnClickListener);
		mediaController.setFullScreenListener(fullScreenListener);
		// The comment view is added hidden on top of the root layout and is shown only through
		// setPlayLocation.
		commentView = new CommentView(context,false);
		commentView.setVideoSurfaceView(videoSurfaceView);
		commentView.setVideoBackListener(videoBackListener);
		commentView.setVisibility(View.GONE);
		rootView.addView(commentView);
		
		videoListView.setVideoSurfaceView(videoSurfaceView);
		videoListView.setCommentListener(commentListener);
		videoListView.setCanPullDown(true);
		videoListView.setActionListener(actionListener);
		videoListView.setShareOnClickListener(shareOnClickListener);//分享
		videoListView.ptrl.setRefreshSucceedText(getResources().getString(R.string.refresh_succeed_follow_data));
		// Play events from the surface go to the list's play listener; onHiddenChanged binds this
		// again when the fragment comes back into view.
		videoSurfaceView.setPlayListener(videoListView.getPlayListener());
		adapter = videoListView
				.getVideoListBaseAdapter();
		imageUtil = new ImageUtil();
		moreFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The "more" button opens the list with userType 1, while followOnClickListener
				// uses userType 2; both use request code 0, and the result is handled in
				// onActivityResult.
				Intent intent = new Intent(context, FollowListActivity.class);
				intent.putExtra("userType",1);
				startActivityForResult(intent, 0);
			}
		});
		followButton.setOnClickListener(followOnClickListener);
		findFollowLayout.setOnClickListener(followOnClickListener);
		myFollowButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The map keys are the selected uids, joined with a trailing comma, e.g. keys 5
				// and 9 give "5,9," in HashMap iteration order.
				Map followIdMap = (Map)v.getTag();
				Iterator iter = followIdMap.keySet().iterator();
				String followUids = "";
				while (iter.hasNext()) {
					followUids += iter.next().toString() + ",";
				}
				
				// A what of 0 means the follow request succeeded: the list is refreshed and the
				// view switches to the followed-users layout.
				Handler followHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						if(msg.what == 0){
							videoListView.ptrl.autoRefresh();
							showFollowLayout(1);
							Toast.makeText(context.getApplicationContext(), "关注成功！", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(context.getApplicationContext(), "关注失败！", Toast.LENGTH_SHORT).show();
						}
						super.handleMessage(msg);
					}
				};
				RequestHelper.userFollow(context, followUids, FollowType.follow, followHandler);
			}
			
		});
		// Tapping the failure layout retries the full load, and the retry goes through initData's
		// time check.
		loadFailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initData();
			}
		});
		

		initData();
		
		
		return rootView;
	}

	/**
	 * Type 0 shows the recommendation layout and hides the list and follow button; any other value
	 * shows the followed-user strip and the list. INVISIBLE keeps each view's space in the layout.
	 */
	private void showFollowLayout(int type){
		if(type == 0){
			notFollowLayout.setVisibility(View.VISIBLE);
			userFollowLayout.setVisibility(View.INVISIBLE);
			followButton.setVisibility(View.INVISIBLE);
			videoListView.setVisibility(View.INVISIBLE);
		}else{
			notFollowLayout.setVisibility(View.INVISIBLE);
			userFollowLayout.setVisibility(View.VISIBLE);
			followButton.setVisibility(View.VISIBLE);
			videoListView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 加载数据
	 */
	private void initData() {
		// A reload is skipped only if content is already shown and the last update was under
		// 300000 ms (5 minutes) ago, e.g. with icons present and an update 120 s ago it returns
		// early; with nothing shown it always loads.
		if ((userIconViews != null && userIconViews.getChildCount() > 0 ) || (gridViewBaseAdapter != null && gridViewBaseAdapter.getCount() > 0)) {
			if (Preference.getLastUpdateTime(VideoType.followVideo, 0) > 0 && System.currentTimeMillis() - Preference.getLastUpdateTime(VideoType.followVideo, 0) < 300000) {
				return;
			}
		}
		loadingLayout.setVisibility(View.VISIBLE);
		loadRotateView.setVisibility(View.VISIBLE);
		loadFailLayout.setVisibility(View.INVISIBLE);
		// Passing a null handler means no pull-to-refresh is waiting for a finish message.
		loadFollowUserInfoList(null);
		// The time is saved when the request is sent, and saved again in the handler when a
		// followed-users reply is parsed.
		Preference.saveLastUpdateTime(VideoType.followVideo, 0, System.currentTimeMillis());
	}

	/**
	 * 设置播放窗口位置
	 * 
	 * @param playLocation
	 */
	public void setPlayLocation(int playLocation) {
		// When the bottom menu was not passed to the constructor, it is looked up lazily here,
		// which needs the fragment to be attached to its activity.
		if (menuBoottom == null) {
			menuBoottom = (RelativeLayout) getActivity().findViewById(R.id.menu_boottom);
		}
		// List mode gives playback back to the list and shows the menu, while full and comment
		// modes hide the menu and hand the player to the comment view; any other value, such as
		// commentFull, changes nothing here.
		if (playLocation == PlayLocation.list) {
			videoListView.setVideoListPlay();
			commentView.setVisibility(View.GONE);
			menuBoottom.setVisibility(View.VISIBLE);
		} else if (PlayLocation.full == playLocation) {
			menuBoottom.setVisibility(View.GONE);
			commentView.setFullScreen();
		} else if (PlayLocation.comment == playLocation) {
			menuBoottom.setVisibility(View.GONE);
			commentView.setCommentPlay();
		}
	}

	/**
	 * Steps back one play position: in landscape, commentFull goes to comment and full goes to
	 * list; in portrait, only comment goes to list. Unlike videoBackListener, it leaves the
	 * orientation as it is.
	 */
	public void onKeyDown() {
		Configuration configuration = getResources().getConfiguration();
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (mediaController.getPlayLocation() == PlayLocation.commentFull) {
				setPlayLocation(PlayLocation.comment);
			} else if (mediaController.getPlayLocation() == PlayLocation.full) {
				setPlayLocation(PlayLocation.list);
			}
		} else if (mediaController.getPlayLocation() == PlayLocation.comment) {
			setPlayLocation(PlayLocation.list);
		}
	}

	View.OnClickListener followOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, FollowListActivity.class);
			intent.putExtra("userType",2);
			startActivityForResult(intent, 0);
		}
	};
	
	View.OnClickListener userHomeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, UserHomeActivity.class);
			// The tag is the user's JSON, set when the icon was built; if uid or user_id is
			// missing, the error is logged and the activity still starts without that extra.
			JSONObject json = (JSONObject)v.getTag();
			try {
				intent.putExtra("uid", json.getInt("uid"));
				intent.putExtra("user_id", json.getString("user_id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent.putExtra("is_follow", 1);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	};

	View.OnClickListener fullScreenListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setPlayLocation(PlayLocation.full);
		}
	};

	View.OnClickListener shareOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The clicked view's tag must hold the VideoModel to share.
			VideoModel videoModel = (VideoModel) v.getTag();
			ShareUtil.shareVideo(context, videoModel);
		}
	};
	/**
	 * The video and its vote listeners go to the comment view first, so its content is ready
	 * before the player moves into comment position.
	 */
	public VideoListBaseAdapter.CommentListener commentListener = new VideoListBaseAdapter.CommentListener() {
		@Override
		public void onClick(VideoModel videoModel, final View.OnClickListener upListener,
				final View.OnClickListener downListener) {
			commentView.getCommentListener().onClick(videoModel, upListener,downListener);
			setPlayLocation(PlayLocation.comment);
		}
	};


	/**
	 * Leaving the player returns to comment mode from commentFull and to the list otherwise, then
	 * forces portrait orientation.
	 */
	View.OnClickListener videoBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mediaController.getPlayLocation() == PlayLocation.commentFull) {
				setPlayLocation(PlayLocation.comment);
			} else {
				setPlayLocation(PlayLocation.list);
			}
			((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	};
	/**
	 * A scroll loads the next page only while the list reports isLastPage as 0; a pull-to-refresh
	 * reloads the whole follow list and passes the refresh handler so the list can finish its
	 * animation.
	 */
	private VideoListView.ActionListener actionListener = new VideoListView.ActionListener() {
		@Override
		public void onScrollListener(int categoryId,AbsListView view, int scrollState,
				VideoListView videoListView) {
			if (videoListView.getIsLastPage() == 0) {
				loadMoreVideoList(categoryId,null, videoListView);
			}
		}

		@Override
		public void onRefresh(int id,Handler handler, VideoListView videoListView) {
			loadFollowUserInfoList(handler);
		}
	};

	/**
	 * The start index is the adapter's current count, so a list holding 20 videos asks for items
	 * from index 20; the reply's videos are added to the list and its is_last_page flag is stored.
	 */
	private void loadMoreVideoList(final int id,Handler handler, final VideoListView videoListView) {
		Handler dataHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The finish message carries the request status in what and the number of videos
				// received in arg1, which stays 0 on a failure or a parse error.
				Message refreshFinishMsg = new Message();
				if (msg.what == 0 && msg.obj != null) {
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						int isLastPage = json.getInt("is_last_page");
						JSONArray videos = json.getJSONArray("videos");
						videoListView.updateData(videos,VideoType.followVideo,id,false);
						videoListView.setIsLastPage(isLastPage);
						refreshFinishMsg.arg1 = videos.length();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				refreshFinishMsg.what = msg.what;
				// The only caller passes null here, so this message is sent only when a handler is
				// given.
				if (handler != null) {
					handler.sendMessage(refreshFinishMsg);
				}
				super.handleMessage(msg);
			}
		};
		int startIndex = videoListView.getVideoListBaseAdapter().getCount();
		RequestHelper.getMyFollowUserList(context,startIndex, dataHandler);
	}
	
	/**
	 * Always requests from index 0, so every call rebuilds the page from the first item.
	 */
	private void loadFollowUserInfoList(Handler handler) {
		Handler dataHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Message refreshFinishMsg = new Message();
				if (msg.what == 0 && msg.obj != null) {
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						JSONArray users = json.getJSONArray("users");
						JSONArray videos = json.getJSONArray("videos");
						int userType = json.getInt("user_type");
						// For user_type 0, the icon strip is cleared before it is rebuilt, so a
						// refresh does not duplicate icons; each icon is tagged with its user JSON
						// for userHomeListener.
						if(userType == 0){
							showFollowLayout(1);
							userIconViews.removeAllViews();
							for (int i = 0; i < users.length(); i++) {
								JSONObject jsonUser = users.getJSONObject(i);
								String headImg = jsonUser.getString("head_img");
								jsonUser.getString("nick_name");
								RelativeLayout userIconView = (RelativeLayout)inflater.inflate(R.layout.user_icon_view, container,false);
								userIconView.setTag(jsonUser);
								ImageView userIcon = (ImageView)userIconView.findViewById(R.id.user_icon);
								// Avatars are cropped square and scaled to 120x120, falling back
								// to the default icon with no head image or on load errors.
								if (headImg.trim().equals("")) {
									userIcon.setImageResource(R.drawable.default_user_icon);
								} else {
									Picasso.with(context).load(headImg).transform(new CropSquareTransformation()).resize(120, 120).error(R.drawable.default_user_icon).into(userIcon);
								}
								userIconViews.addView(userIconView);
								userIconView.setOnClickListener(userHomeListener);
							}
							// The update time is stored in this success path, so initData's
							// throttle counts from the last good reply.
							videoListView.updateData(videos, VideoType.followVideo, 0, false,true);
							refreshFinishMsg.arg1 = videos.length();
							Preference.saveLastUpdateTime(VideoType.followVideo, 0, System.currentTimeMillis());
						}else{
							// Any other user_type builds a new grid adapter, which also drops the
							// selections held by the previous adapter's map.
							showFollowLayout(0);
							gridViewBaseAdapter = new GridViewBaseAdapter(context, users);
							followGridView.setAdapter(gridViewBaseAdapter);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				refreshFinishMsg.what = msg.what;
				if (handler != null) {
					handler.sendMessage(refreshFinishMsg);
				}
				// The failure layout appears only when neither the strip nor the grid has content,
				// so a failed refresh keeps earlier content on screen; the loading views are
				// hidden in every case.
				if ((userIconViews == null || userIconViews.getChildCount() < 1) && (gridViewBaseAdapter == null || gridViewBaseAdapter.getCount() < 1)) {
					loadFailLayout.setVisibility(View.VISIBLE);
				}
				loadingLayout.setVisibility(View.INVISIBLE);
				loadRotateView.setVisibility(View.INVISIBLE);
				super.handleMessage(msg);
			}
		};
		RequestHelper.getMyFollowUserList(context,0, dataHandler);
	}

	/**
	 * Landscape adds the full-screen window flag, and portrait clears only that bit through
	 * setFlags(0, mask).
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Window window = ((Activity)context).getWindow();
		window.getAttributes();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1 from FollowListActivity starts a pull-to-refresh, so the changed
		// follow set is fetched again.
		if (resultCode == 1) {
			videoListView.ptrl.autoRefresh();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding resets the list's video view; showing binds the shared surface's play listener to
		// this list again, then reloads through initData's throttle.
		if(hidden){
			if(videoListView != null){
				videoListView.resetVideoView();
			}
		}else{
			if (videoSurfaceView != null && videoListView != null) {
				videoSurfaceView.setPlayListener(videoListView.getPlayListener());
			}
			initData();
		}
	}
	

	@Override
	public void onDestroyView() {
		// The player surface is released before the view hierarchy is destroyed.
		if (videoSurfaceView != null) {
			videoSurfaceView.onDestroy();
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (videoListView != null) {
			videoListView.doResume();
		}
		// Page tracking starts here and ends in onPause, so each start has a matching end.
		MobclickAgent.onPageStart("FollowFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (videoListView != null) {
			videoListView.doPause();
		}
		MobclickAgent.onPageEnd("FollowFragment");
	}

	/**
	 * Passes a network change on to the player controller; it does nothing before onCreateView has
	 * built the controller.
	 */
	public void receiveNetWorkMsg() {
		if (mediaController != null) {
			mediaController.networkChangeMsg();
		}
	}
	/**
	 * Binds the recommended users' JSON array to grid cells, keeping the uids the viewer has
	 * picked in followIdMap, with each key and value being the int uid.
	 */
	class GridViewBaseAdapter extends BaseAdapter{
		private Context context;
		private LayoutInflater layoutInflater;
		private JSONArray data;
		private Map followIdMap = new HashMap();
		
		public GridViewBaseAdapter(Context context, JSONArray values) {
			this.context = context;
			layoutInflater = LayoutInflater.from(context);
			this.data = values;
		}
		
		@Override
		public int getCount() {
			return data.length();
		}

		@Override
		public Object getItem(int position) {
			// A position outside the array logs the JSONException and returns null.
			Object o = null;
			try {
				o = data.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused, so every view state below is reset for each position.
			if(convertView == null){
				convertView = layoutInflater.inflate(R.layout.rec_follow_item_layout, parent,false);
			}
			final ImageView userIcon = (ImageView)convertView.findViewById(R.id.user_icon);
			final TextView nickName = (TextView)convertView.findViewById(R.id.nick_name);
			TextView followNumView = (TextView)convertView.findViewById(R.id.follow_num);
			final RelativeLayout followButtonLayout = (RelativeLayout)convertView.findViewById(R.id.follow_button_layout);
			final ImageView followButton = (ImageView)convertView.findViewById(R.id.follow_button);
			try {
				JSONObject json = data.getJSONObject(position);
				String headImg = json.getString("head_img");
				String nickNameStr = json.getString("nick_name");
				int followNum = json.getInt("follow_num");
				long uid = json.getLong("uid");
				if (headImg.trim().equals("")) {
					userIcon.setImageResource(R.drawable.default_user_icon);
				} else {
					Picasso.with(context).load(headImg).transform(new CropSquareTransformation()).resize(120, 120).error(R.drawable.default_user_icon).into(userIcon);
				}
				nickName.setText(nickNameStr);
				// The uid is stored on the nickname view as a Long and parsed back with
				// Integer.parseInt in the click handler, so uids must fit in an int.
				nickName.setTag(uid);
				followNumView.setText(followNum + "人关注");
				userIcon.setTag(json);
				userIcon.setOnClickListener(userHomeListener);
				// A recycled cell shows this user's own selection from followIdMap.
				boolean selected = followIdMap.containsKey((int) uid);
				followButtonLayout.setBackgroundResource(selected ? R.drawable.follow_button_checked_shape : R.drawable.follow_button_check_shape);
				followButton.setImageResource(selected ? R.drawable.selected : R.drawable.red_follow);
				// The string "true" or "false" on the layout records the cell's selection for the
				// click handler.
				followButtonLayout.setTag(String.valueOf(selected));
			} catch (Exception e) {
			}
			// A new listener is set on each bind so it refers to this cell's current views.
			followButtonLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The viewer counts as logged in only if the stored login info is neither null
					// nor empty.
					if(Preference.getLoginInfo() != null && !Preference.getLoginInfo().equals("")){
						int uid = Integer.parseInt(nickName.getTag().toString());
						// A missing tag or "false" selects the user; otherwise the user is
						// deselected and removed from the map.
						if(followButtonLayout.getTag() == null || followButtonLayout.getTag().toString().equals("false")){
							followButtonLayout.setBackgroundResource(R.drawable.follow_button_checked_shape);
							followButton.setImageResource(R.drawable.selected);
							followButtonLayout.setTag("true");
							followIdMap.put(uid, uid);
						}else{
							followButtonLayout.setBackgroundResource(R.drawable.follow_button_check_shape);
							followButton.setImageResource(R.drawable.red_follow);
							followButtonLayout.setTag("false");
							followIdMap.remove(uid);
						}
						// The submit button is enabled only while at least one user is selected,
						// and it receives the map as its tag for its click handler.
						if(followIdMap.size() > 0){
							myFollowButton.setBackgroundResource(R.drawable.rectangle_red_bg_shape);
							myFollowButton.setEnabled(true);
						}else{
							myFollowButton.setBackgroundResource(R.drawable.rectangle_gray_bg_shape);
							myFollowButton.setEnabled(false);
						}
						myFollowButton.setTag(followIdMap);
					}else{
						// Without a login a dialog is shown, and a what of 0 from it reloads
						// through initData instead of applying the tap.
						LoginDialog loginDialog = new LoginDialog(context);
						Handler loginHandler = new Handler(){
							@Override
							public void handleMessage(Message msg) {
								if(msg.what == 0){
									initData();
								}
								super.handleMessage(msg);
							}
						};
						loginDialog.showLogin(loginHandler);
					}
				}
			});
			return convertView;
		}
		
	}
}
