/*
 * Shows one video with its praise and comment counts above a single ListView that holds the video
 * row, recommended videos and paged comments. It plays the video either in a 200dp slot in
 * portrait or over the whole view in landscape. Opening a video goes through
 * commentListener.onClick: it stores the model, resets the adapter to the video row, switches to
 * comment play, starts or resumes playback, and calls loadData. loadData chains into
 * loadMoreCommentList for the first comment page, and scrolling or posting a comment loads further
 * pages through the same method. setVideoSurfaceView must run before any play method, since they
 * all use the surface, controller and player it caches.
 */
package com.valrovo.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valrovo.video.model.VideoModel;
import com.valrovo.video.player.MediaController;
import com.valrovo.video.player.PlayerVideoView;
import com.valrovo.video.player.VideoSurfaceView;
import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.ui.CommentBaseAdapter;
import com.valrovo.video.ui.CommentEditDialog;
import com.valrovo.video.ui.LoadRotateView;
import com.valrovo.video.ui.LoginDialog;
import com.valrovo.video.util.AndroidUtil;
import com.valrovo.video.util.AnimationUtil;
import com.valrovo.video.util.Constants.PlayLocation;
import com.valrovo.video.util.Constants.UserAction;
import com.valrovo.video.util.Preference;
import com.valrovo.video.util.ShareUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentView  extends RelativeLayout{
	
	private Context context;
	
	private RelativeLayout videoSurface;
	
	private ListView commentListview;
	
	private View commentListViewFooter;
	
	private CommentBaseAdapter commentAdapter;
	
	private RelativeLayout videoLayout;
	
	private ImageView playVideoImage;
	
	private RelativeLayout commentLayout;
	
	private RelativeLayout notCommentLayout;
	
	private RelativeLayout loadFailLayout;
	
	private RelativeLayout loadingLayout;
	
	private LoadRotateView loadRotateView;
	
	private RelativeLayout commentEdit;
	
	private ImageView videoImage;
	
	private ImageView commentBack;
	
	/**
	 * When true, the list is scrolled to the start of the comments after the first comment page
	 * has arrived.
	 */
	private boolean isCatComment;
	
	/**
	 * Video id used by the scroll listener to page comments; set together with videoId when a
	 * video is opened.
	 */
	private int commentVideoId;
	
	private LinearLayout commentPraiseLayout;
	
	private LinearLayout commentCommentLayout;
	
	private LinearLayout commentShareLayout;
	
	private VideoSurfaceView videoSurfaceView;
	
	private MediaController mediaController;
	
	private PlayerVideoView playerVideoView;
	
	private TextView praiseNum;
	
	private TextView commentNum;
	
	private ImageView praiseIcon;
	
	private ImageView commentIcon;
	
	private VideoModel mVideoModel;
	
	/**
	 * Number of recommended videos in the last successful recommendation response.
	 */
	private int videoCount = 0;
	
	/**
	 * List position where the comments start, computed when the list is first shown; the comment
	 * button and scrollCommentListView both jump here.
	 */
	private int selectionIndex = 0;
	
	/**
	 * Current video's id; it opens the comment dialog and is compared with the controller's play
	 * id to decide whether to resume or start playback.
	 */
	private int videoId;
	
	View.OnClickListener commentEditOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Without stored login info a login dialog opens instead; otherwise the comment dialog
			// reports its result to sendCommentHandler.
			if(Preference.getLoginInfo() == null || Preference.getLoginInfo().equals("")){
				LoginDialog loginDialog = new LoginDialog(context);
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
					}
				};
				loginDialog.showLogin(handler);
			}else{
				CommentEditDialog ced = new CommentEditDialog(context , videoId ,sendCommentHandler);
				ced.showEditDialog();
			}
		}
	};
	
	View.OnClickListener praiseOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is set in commentListener.onClick, so a tap before any video is opened has
			// no id to parse.
			final int videoId = Integer.parseInt(praiseIcon.getTag(R.string.video_id).toString());
			// Each video can be praised only once, and a tap while a praise is under way is
			// ignored. The count is raised before the request and restored from the model on
			// failure.
			if(!Preference.isVideoUp(videoId) && !"true".equals(praiseIcon.getTag(R.string.is_checked))){
				praiseIcon.setImageResource(R.drawable.praise_clicked);
				praiseIcon.setTag(R.string.is_checked, "true");
				
				// The model's count is not changed, so with upNum 10 the text shows 11 and falls
				// back to 10 on failure.
				praiseNum.setText((mVideoModel.getUpNum()+1)+"");
				RequestHelper.reportUserAction(context, videoId,UserAction.videoUp, new Handler(){

					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						
						// A what of 0 means the report succeeded; saving it makes isVideoUp true,
						// so later taps on this video are ignored even after it is reopened.
						if(msg.what == 0){
							Preference.saveVideoUp(videoId);
							praiseIcon.setTag(R.string.is_checked, "true");
						}else{
							praiseIcon.setImageResource(R.drawable.praise_click);
							praiseIcon.setTag(R.string.is_checked, "false");
							praiseNum.setText(mVideoModel.getUpNum()+"");
						}

					}});

			}
		}
	};
	
	View.OnClickListener commentOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
				// Toggles between the top and the comments: with selectionIndex 5, a first visible
				// row of 8 jumps to 5, a first visible row of 3 or 5 jumps to 0, and a first
				// visible row of 0 or 1 jumps to 5.
				if(commentListview.getFirstVisiblePosition() > 1){
					if(commentListview.getFirstVisiblePosition() > selectionIndex)
						commentListview.setSelection(selectionIndex);
					else
						commentListview.setSelection(0);
				}else{
					commentListview.setSelection(selectionIndex);
				}
		}
	};
	
	private VideoSurfaceView.PlayListener playListener = new VideoSurfaceView.PlayListener(){
		@Override
		public void startPlay() {

		}

		@Override
		public void playCompletion() {
			// The completion report is sent with no response handler, so its outcome is not
			// checked.
			mediaController.showPlayCompletion();
			if(mediaController.getVideoModel() != null){
				RequestHelper.reportUserAction(context, mediaController.getVideoModel().getVideoId(), UserAction.playComplete, null);
			}
		}

		@Override
		public void playError() {

		}
	};
	
	public RelativeLayout getCommentLayout(){
		return commentLayout;
	}
	
	/**
	 * Hides the comment pane and back button, then keeps whichever of the two play locations
	 * matches where playback came from. In portrait it also requests landscape. The video cover
	 * ends hidden in both orientations, and the surface container is stretched to fill this view.
	 */
	public void setFullScreen(){
		commentLayout.setVisibility(View.GONE);
		this.setVisibility(View.VISIBLE);
		
		commentBack.setVisibility(View.INVISIBLE);
		
		videoSurfaceView.setPlayListener(playListener);
		if(mediaController.getPlayLocation() == PlayLocation.comment){
			mediaController.setPlayLocation(PlayLocation.commentFull);
		}else{
			mediaController.setPlayLocation(PlayLocation.full);
		}
		
		Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息 
		int ori = mConfiguration.orientation; //获取屏幕方向 
		if(ori == Configuration.ORIENTATION_PORTRAIT){  
			this.showVideoLayout();
			((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} 
		this.hideVideoLayout();
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		videoSurface.setLayoutParams(layoutParams);
		
		// Android's addView throws if the surface view still has a parent, so the caller must have
		// detached it first.
		videoSurface.addView(videoSurfaceView.getVideoSurfaceView());
	}
	
	/**
	 * Reverse of setFullScreen: shows the comment pane and back button, sets the comment play
	 * location, and requests portrait when in landscape. The surface container is then sized to
	 * the full width and 200dp converted to pixels.
	 */
	public void setCommentPlay(){
		this.setVisibility(View.VISIBLE);
		commentLayout.setVisibility(View.VISIBLE);
		
		commentBack.setVisibility(View.VISIBLE);
		
		videoSurfaceView.setPlayListener(playListener);
		mediaController.setPlayLocation(PlayLocation.comment);
		
		Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息 
		int ori = mConfiguration.orientation; //获取屏幕方向 
		if(ori == Configuration.ORIENTATION_LANDSCAPE){
			this.showVideoLayout();
			((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.hideVideoLayout();
		} 
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				AndroidUtil.dip2px(context, 200));
		videoSurface.setLayoutParams(layoutParams);
		videoSurface.addView(videoSurfaceView.getVideoSurfaceView());
	}
	
	public void setShareOnClickListener(View.OnClickListener shareOnClickListener){
		commentAdapter.setShareOnClickListener(shareOnClickListener);
	}
	
	/**
	 * Caches the controller and player taken from the surface so that clickPlay and the listeners
	 * can reach them directly.
	 */
	public void setVideoSurfaceView(VideoSurfaceView surfaceView){
		videoSurfaceView = surfaceView;
		mediaController = surfaceView.getMediaController();
		playerVideoView = surfaceView.getPlayerVideoView();
	}
	
	public VideoListBaseAdapter.CommentListener getCommentListener(){
		return commentListener;
	}
	
	public VideoListBaseAdapter.CommentListener commentListener = new VideoListBaseAdapter.CommentListener() {
		@Override
		public void onClick(VideoModel videoModel,View.OnClickListener upListener, View.OnClickListener downListener) {
			// The list is hidden here and made visible again by the first comment page response in
			// loadMoreCommentList.
			mVideoModel = videoModel;
			videoId = videoModel.getVideoId();
			loadFailLayout.setVisibility(View.INVISIBLE);
			commentListview.setVisibility(View.INVISIBLE);
			Picasso.with(context).load(videoModel.getImageUrl()).into(videoImage);
			commentListViewFooter.setVisibility(View.GONE);
			// Clearing before adding the video as type 0 keeps the video row first, ahead of the
			// recommendations and comments added later.
			commentAdapter.clearData();
			commentAdapter.notifyDataSetChanged();
			// Both listeners are null when a recommended video row is tapped.
			commentAdapter.setUpOnClickListener(upListener);
			commentAdapter.setDownOnClickListener(downListener);
			commentAdapter.addData(new JSONArray().put(videoModel.toJSONObject()), 0);
			commentShareLayout.setTag(videoModel);
			commentVideoId = videoModel.getVideoId();
			praiseNum.setText(videoModel.getUpNum()+"");
			commentNum.setText(videoModel.getCommentNum()+"");
			setCommentPlay();
			clickPlay();
			loadData(videoModel);
			
			// The praise icon state comes from the model's flag, not from the locally saved praise
			// record.
			if(mVideoModel.getIsPraise() == 1){
				praiseIcon.setImageResource(R.drawable.praise_clicked);
				praiseIcon.setTag(R.string.is_checked, "true");
			}else{
				praiseIcon.setImageResource(R.drawable.praise_click);
				praiseIcon.setTag(R.string.is_checked, "false");
			}
			
			// Read back by praiseOnClickListener to find which video to praise.
			praiseIcon.setTag(R.string.video_id, videoModel.getVideoId());
		}
	};
	
	/**
	 * 点击视频播放或暂停
	 */
	private void clickPlay(){
		// Any result of -1 or more hides the cover image once playback has been requested.
		Handler playCallbackHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
            	if(msg.what > -1){
            		hideVideoLayout();
            	}
            	super.handleMessage(msg);
            }
        };
		
		// Play ids are strings, so the int id is compared in text form.
		if(mediaController.getPlayId().equals(videoId+"")){
    		
			// For the current video, a paused player with a position past zero and a playing
			// player both hide the cover; a player that is neither playing nor past zero is left
			// as it is.
			if(!playerVideoView.isPlaying() && playerVideoView.getCurrentPlaybackTime() > 0){
	    		mediaController.showPausePlayButton();
				mediaController.playStatus(0);

				hideVideoLayout();
	    	}else if(playerVideoView.isPlaying()){
	    		hideVideoLayout();
	    		mediaController.playStatus(0);
	    	}
    	}else{
    		// A different video is started from the stored model, and the cover is hidden through
    		// the callback.
    		mediaController.playVideo(mVideoModel , playCallbackHandler);
    	}
	}
	
	private void hideVideoLayout(){
		videoLayout.setVisibility(View.INVISIBLE);
	}
	
	private void showVideoLayout(){
		videoLayout.setVisibility(View.VISIBLE);
	}
	
	public void setVideoBackListener(View.OnClickListener onClickListener){
		commentBack.setOnClickListener(onClickListener);
	}
	
	public CommentView(Context context , boolean isCatComment) {
        super(context);
        this.context = context;
        this.isCatComment = isCatComment;
        // Inflating with attachToRoot true places the layout inside this view, so findViewById
        // below searches it.
        LayoutInflater.from(context).inflate(R.layout.comment_layout, this, true);
        videoSurface = (RelativeLayout) findViewById(R.id.video_surface);
        commentListview = (ListView) findViewById(R.id.comment_listview);
        // The footer has no parent; it is attached to the list below and its visibility marks a
        // page load in progress.
        commentListViewFooter = LayoutInflater.from(context).inflate(R.layout.list_view_footer, null);
        videoLayout = (RelativeLayout) findViewById(R.id.video_layout);
        playVideoImage = (ImageView) findViewById(R.id.play_video_image);
        commentLayout = (RelativeLayout) findViewById(R.id.comment_layout);
        commentPraiseLayout = (LinearLayout) findViewById(R.id.comment_praise_layout);
        commentCommentLayout = (LinearLayout) findViewById(R.id.comment_comment_layout);
        commentShareLayout = (LinearLayout) findViewById(R.id.comment_share_layout);
        notCommentLayout = (RelativeLayout) findViewById(R.id.not_comment_layout);
        loadFailLayout = (RelativeLayout) findViewById(R.id.load_fail_layout);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        loadRotateView = (LoadRotateView) findViewById(R.id.loading_animation);
        commentEdit = (RelativeLayout) findViewById(R.id.comment_edit);
        videoImage = (ImageView) findViewById(R.id.video_image);
        commentBack = (ImageView) findViewById(R.id.comment_back);
        praiseIcon = (ImageView) findViewById(R.id.praise_icon);
        praiseNum = (TextView) findViewById(R.id.praise_num);
        commentIcon = (ImageView) findViewById(R.id.comment_icon);
        commentNum = (TextView) findViewById(R.id.comment_num);
        
        // The footer is added before setAdapter, which older Android releases require.
        commentListview.addFooterView(commentListViewFooter);
		commentAdapter = new CommentBaseAdapter(context);
		commentListview.setAdapter(commentAdapter);
		
		commentListview.setOnScrollListener(commentOnScrollListener);
		commentListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows with data_type 1 are recommended videos; tapping one reopens this view
				// for that video. A row without the key leaves the type at 0 and is ignored.
				JSONObject json = (JSONObject) commentAdapter.getItem(position);
				int dataType = 0;
				try {
					dataType = json.getInt("data_type");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(dataType == 1){
					commentListener.onClick(commentAdapter.getVideoModel(position) , null , null);
				}
			}
		});
		
		commentAdapter.setCommentEditOnClickListener(commentEditOnClickListener);
		
		commentEdit.setOnClickListener(commentEditOnClickListener);
		commentCommentLayout.setOnClickListener(commentOnClickListener);
		commentPraiseLayout.setOnClickListener(praiseOnClickListener);
		
		commentShareLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoModel videoModel = (VideoModel) v.getTag();
				ShareUtil.shareVideo( context , videoModel);
			}
		});
		
		loadFailLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retries with the last opened video.
				loadData(mVideoModel);
			}
		});
		
		
		playVideoImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickPlay();
			}
		});
	
    }
	
	/**
	 * 加载推荐视频数据
	 */
	private void loadData(VideoModel videoModel){
		// Fetches recommendations for the video, adds them as type 1 rows and then asks for the
		// first comment page from index 0. A parse failure still goes on to the comments; a null
		// body or non-zero result shows the failure view instead.
		loadFailLayout.setVisibility(View.INVISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		loadRotateView.setVisibility(View.VISIBLE);
		
		final VideoModel vm = videoModel;
		Handler dataHandler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	            if(msg.what == 0){
	            	if(msg.obj!=null){
	            		try {
							JSONObject data = new JSONObject(msg.obj.toString());
							JSONArray videos = data.getJSONArray("videos");
							commentAdapter.addData(videos, 1);
							videoCount = videos.length();
						} catch (JSONException e) {
							e.printStackTrace();
						}
	            		loadMoreCommentList(vm.getVideoId() , 0 , null , false) ;
	            	}else{
	            		setLoadFail();
	            	}
	            }else{
	            	setLoadFail();
	            }
	            super.handleMessage(msg);
	        }
	    };
	    RequestHelper.getRecommendVideoList(context, videoModel.getVideoId(), Preference.getUid(), Preference.getLoginUserId(), dataHandler);
	}
	
	private void scrollCommentListView(){
		// The 500ms delay lets the list lay out its new rows before the selection is set.
		final Handler handler = new Handler();
		   final Runnable r = new Runnable() {

		        @Override
		        public void run() {
		            if(commentAdapter != null){
		            	commentListview.setSelection(selectionIndex);
		            }
		        }
		   };
		   handler.postDelayed(r, 500);
	}
	
	/**
	 * Loads one comment page starting at startIndex. With isRefresh the adapter's comments are
	 * replaced rather than appended, and a non-null handler receives the response's what value
	 * once the page has been handled.
	 */
	private void loadMoreCommentList(int videoId , int startIndex , Handler handler , boolean isRefresh){
		Handler dataHandler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	            if(msg.what == 0 && msg.obj != null){
	            	JSONObject data;
					try {
						data = new JSONObject(msg.obj.toString());
						// getInt throws when the key is missing, which skips the rest of the
						// parsing.
						data.getInt("is_last_page");
						long serverTime = data.getLong("server_time");
						JSONArray commentArray = data.getJSONArray("comments");
						if(commentArray.length() > 0){
							commentAdapter.setServerTime(serverTime);
							if(isRefresh){
								commentAdapter.refreshCommentData(commentArray, 2);
							}else{
								commentAdapter.addData(commentArray, 2);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
	            
	            // With more than two rows but no comments, a not_comment placeholder row is
	            // appended as type 2.
	            if(commentAdapter.getCount() > 2 && commentAdapter.getCommentCount() < 1){
	            	JSONArray notCommentArray = new JSONArray();
	            	JSONObject json = new JSONObject();
	            	try {
						json.put("not_comment", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            	notCommentArray.put(json);
	            	commentAdapter.addData(notCommentArray , 2);
	            }
	            
	            if(handler != null){
	            	handler.sendEmptyMessage(msg.what);
	            }
	            
	            // Hiding the footer ends the load-in-progress state that gates the scroll
	            // listener.
	            if(commentListview.getFooterViewsCount() > 0){
	            	commentListViewFooter.setVisibility(View.GONE);
	            }
	            
	            // The list is still invisible only on the first page after opening a video; later
	            // pages skip this block.
	            if(commentListview.getVisibility() == View.INVISIBLE){
	            	if(loadingLayout.getVisibility() == View.VISIBLE){
	            		loadingLayout.setVisibility(View.INVISIBLE);
	            		loadRotateView.setVisibility(View.INVISIBLE);
	            	}
	            	// Fewer than two rows means only the video row is present, so nothing else
	            	// loaded.
	            	if(commentAdapter.getCount() < 2){
	            		setLoadFail();
	            	}else{
	            		commentListview.setVisibility(View.VISIBLE);
	            		if(commentAdapter.getCommentCount() > 1){
	            			// For example, 10 rows with 4 comments give 6 other rows and a
	            			// selectionIndex of 5; with one comment or none, selectionIndex
	            			// becomes the row count.
	            			int nonCommentCount = commentAdapter.getCount() - commentAdapter.getCommentCount();
	            			selectionIndex = nonCommentCount > 1 ? nonCommentCount-1 : nonCommentCount;
	            		}else{
	            			selectionIndex = commentAdapter.getCount();
	            		}
	            		
	            		if(isCatComment)
	            			scrollCommentListView();
	            	}
	            }
	            
	            super.handleMessage(msg);
	        }
	    };
	   // The footer shows only when comments are already listed, so the first page after opening a
	   // video loads under the spinner instead.
	   if(commentAdapter.getCommentCount() > 0)
		   commentListViewFooter.setVisibility(View.VISIBLE);
       RequestHelper.getCommentList(context, videoId, startIndex, dataHandler);
	}
	
	/**
	 * Replaces the spinner with the failure view, which retries loadData when tapped.
	 */
	private void setLoadFail(){
		loadingLayout.setVisibility(View.INVISIBLE);
		loadRotateView.setVisibility(View.INVISIBLE);
		loadFailLayout.setVisibility(View.VISIBLE);
	}
	
	Handler sendCommentHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				// The count is parsed from the shown text, so it must always hold a plain integer,
				// as set in commentListener.onClick.
				int num = Integer.parseInt(commentNum.getText().toString());
				commentNum.setText((num+1)+"");
				// Reloads from index 0 in refresh mode so the new comment replaces the old first
				// page instead of being appended after it.
				loadMoreCommentList(mVideoModel.getVideoId() , 0 , null , true);
			}
			super.handleMessage(msg);
		}
	};
	
	private AbsListView.OnScrollListener commentOnScrollListener = new AbsListView.OnScrollListener(){
	    // Number of rows up to and including the last visible one; the footer row is counted too.
	    int itemIndex;
		@Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
            	// The next page is asked for only with the last row in view, and not while the
            	// footer shows that a page is loading.
            	if(itemIndex >= commentAdapter.getCount() && commentListViewFooter.getVisibility() != View.VISIBLE){
            		// The start index is the number of comments already held, so the next page
            		// follows the last one shown.
            		loadMoreCommentList(commentVideoId ,  commentAdapter.getCommentCount() , null , false) ;
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, a first visible row of 12 and 8 visible rows give 20, which with 20
            // adapter rows triggers the next page.
            itemIndex = firstVisibleItem + visibleItemCount;
        }
    };
	
	@Override
	public void setVisibility(int visibility){
		// Going GONE sets a slide-to-the-right animation and restores the cover, so the cover
		// shows when the view is next made visible.
		if(View.GONE == visibility){
			this.setAnimation(AnimationUtil.moveToViewRight());
			this.showVideoLayout();
		}
		super.setVisibility(visibility);
	}
	
	
}
