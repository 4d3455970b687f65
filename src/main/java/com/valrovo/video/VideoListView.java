/*
 * Hosts a pull-to-refresh list of videos that share one external VideoSurfaceView player, and
 * keeps playback, paging footers and a database cache in step with the list. The host first calls
 * setVideoSurfaceView, which builds the adapter and attaches the footers and the scroll listener;
 * most other methods rely on the adapter or controller it sets. Pulling down and scrolling near
 * the bottom are handed to an ActionListener together with the id, and the listener feeds rows
 * back through updateData. Playback stops when the playing row leaves the screen or a refresh
 * starts, and doPause/doResume use isCurrPlay to remember whether to resume.
 */
package com.valrovo.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrovo.video.data.DBHelper;
import com.valrovo.video.player.MediaController;
import com.valrovo.video.player.PlayerVideoView;
import com.valrovo.video.player.VideoSurfaceView;
import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.ui.PullToRefreshLayout;
import com.valrovo.video.ui.PullableListView;
import com.valrovo.video.util.Constants.PlayLocation;
import com.valrovo.video.util.Constants.UserAction;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint({ "NewApi" })
public class VideoListView extends RelativeLayout{
    
    private Context context;
    private MediaController mediaController;
    private VideoSurfaceView videoSurfaceView;
    private PlayerVideoView playerVideoView;
    private PullableListView listView;
    private VideoListBaseAdapter adapter;
    public PullToRefreshLayout ptrl;
    private View videoListViewFooter;
    private View videoListViewFooterNotMore;
	private ActionListener actionListener;
	// Set through setId and passed to each ActionListener callback.
	private int id;
	// 1 marks the last page; setIsLastPage then shows the not-more footer.
	private int isLastPage = 0;
    // Whether the player was running when doPause last ran; doResume restarts playback only when
    // this is true, and resetVideoView clears it.
    private boolean isCurrPlay = false;
    
    
    public VideoListView(Context context) {
        super(context);
        init(context);
    }
    
    public VideoListView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }
    
    public VideoListView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init(context);
    }
    
    public VideoListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }
    
    // Shared by all four constructors. The two footers are inflated without a parent and hidden,
    // and are added to the list later in setVideoSurfaceView.
    private void init(Context context){
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.video_list_layout, this, true);
        listView = (PullableListView)findViewById(R.id.video_listView);
        ptrl = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
        this.videoListViewFooter =  LayoutInflater.from(context).inflate(R.layout.list_view_footer, null);
        this.videoListViewFooterNotMore =  LayoutInflater.from(context).inflate(R.layout.list_view_footer_not_more, null);
        this.videoListViewFooter.setVisibility(View.GONE);
        this.videoListViewFooterNotMore.setVisibility(View.GONE);
        ptrl.setOnRefreshListener(onRefreshListener);
    }
    
    /**
     * 提示语
     * @param text
     */
    public void setNotMoreText(String text){
    	 TextView notMoreText = (TextView)videoListViewFooterNotMore.findViewById(R.id.not_more_text);
    	 notMoreText.setText(text);
    }
    
    /**
     * false 则不能下拉刷新
     * @param isPullDown
     */
    public void setCanPullDown(boolean isPullDown){
    	listView.canPullDown = isPullDown;
    }
    
    // Must run before the list is used: it takes the controller and player from the surface view,
    // adds the loading footer above the not-more footer, and creates the adapter that updateData,
    // the listener setters and the scroll listener rely on.
    public void setVideoSurfaceView(VideoSurfaceView videoSurfaceView){
    	this.videoSurfaceView = videoSurfaceView;
    	this.mediaController = videoSurfaceView.getMediaController();
    	this.playerVideoView = videoSurfaceView.getPlayerVideoView();
    	listView.addFooterView(videoListViewFooter);
    	listView.addFooterView(videoListViewFooterNotMore);
    	adapter = new VideoListBaseAdapter(context, videoSurfaceView);
    	listView.setAdapter(adapter);
    	listView.setOnScrollListener(videoOnScrollListener);
    }
    
    /**
     * 获取默认播放监听器
     * @return
     */
    public VideoSurfaceView.PlayListener getPlayListener(){
    	return playListener;
    }
    
    /**
     * 设置监听器，用于下拉刷新和上拉自动请求
     * @param listener
     */
    public void setActionListener(ActionListener listener){
        this.actionListener = listener;
    }
    
    /**
     * 唯一标示，以防一个页面中有多个VideoListView
     * @param id
     */
	@Override
	public void setId(int id) {
		// Kept in this field and passed to each ActionListener callback, so one listener can tell
		// several lists apart.
		this.id = id;
	}
	
	/**
     * 恢复视频列表播放
     */
    public void setVideoListPlay(){
    	
    	// Returns the shared player to the list. A landscape screen is forced back to portrait,
    	// which requires the context to be an Activity.
    	mediaController.setPlayLocation(PlayLocation.list);
    	Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息  
        int ori = mConfiguration.orientation; //获取屏幕方向  
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {  
        	((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // A running video gets playStatus(0); a paused one shows the pause/play button.
        if(playerVideoView.isPlaying()){
        	mediaController.playStatus(0);
        }else{
        	mediaController.showPausePlayButton();
        }
        
    	adapter.addLastVideoLayout();
    	adapter.hideUserIconLayout();
    	// Reinstalls this list's playListener on the shared surface view.
    	videoSurfaceView.setPlayListener(getPlayListener());
    	
    	// If nothing has played yet, or the controller's play id differs from the adapter's video
    	// id (compared as strings, so 42 becomes "42"), playback is paused and the row is reset.
    	if(playerVideoView.getCurrentPlaybackTime() == 0 || !(mediaController.getPlayId().equals(adapter.getPlayVideoId()+""))){
			mediaController.doPause();
    		adapter.resetLastVideoView();
    	}
    }
    
	/**
	 * 显示没有更多的提示
	 */
    public void setNotMoreData(){
        videoListViewFooterNotMore.setVisibility(View.VISIBLE);
    }
    
    /**
	 *	评论按钮监听器
	 * @param listener
	 */
    public void setCommentListener(VideoListBaseAdapter.CommentListener listener){
    	adapter.setCommentListener(listener);
    }
    
    /**
     * 分享按钮监听器
     * @param listener
     */
    public void setShareOnClickListener(OnClickListener listener){
    	adapter.setShareOnClickListener(listener);
    }
    
    public VideoListBaseAdapter getVideoListBaseAdapter(){
    	return adapter;
    }
    
    /**
     * 数据源：不需要缓存数据
     * @param array
     */
    public void updateData(JSONArray array, boolean isFirst, boolean isNew) {
    	adapter.addData(array, isFirst, isNew);
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * 数据源：需要缓存数据
     * @param array
     */
    public void updateData(JSONArray array,int videoType, int id, boolean isFirst, boolean isNew) {
    	adapter.addData(array, isFirst, isNew);
    	adapter.notifyDataSetChanged();
    	
    	// Unlike the two-argument form, this also writes the top of the list to the cache under
    	// videoType and id.
    	saveVideosToCache(videoType, id);
    }
    
    /**
     * 数据源
     * @param array
     */
    public void updateData(JSONArray array, int videoType, int id, boolean isFirst) {
		// Passes isNew as false.
		this.updateData(array, videoType, id, isFirst, false);
    }
    
    /**
     * 缓存视频数据 （可见前面50条）
     * @param cacheType
     * @param cacheId
     */
    public void saveVideosToCache(int cacheType,int cacheId){
    	
    	// Nothing is cached once the first visible row is past 50, or when the list view is
    	// absent.
    	if(listView == null || listView.getFirstVisiblePosition() > 50){
    		return;
    	}
    	
    	JSONArray jdata = adapter.getData();
    	JSONArray videosCache = new JSONArray();
    	for(int i = 0; i < jdata.length(); i++){
    		
    		try {
				videosCache.put(jdata.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}//缓存50条数据
    		
    		// The check follows the put, so with 80 rows, indices 0 through 50 are copied before
    		// the loop stops; a shorter array is copied whole. An item that fails to read is
    		// skipped and the loop goes on.
    		if(i >= 50){
    			break;
    		}
    	}
    	// The copy is stored as one JSON string keyed by cache type and id.
    	DBHelper.getInstance(context).saveCacheVideos(cacheType, cacheId, videosCache.toString());
    }
    
	/**
     * 重设视频播放状态
     */
    public void resetVideoView(){
        
        // The null checks let this run before setVideoSurfaceView has created the controller and
        // adapter.
        if(mediaController != null){
            mediaController.doPause();
        }
        if(adapter != null){
            adapter.resetLastVideoView();
        }
        isCurrPlay = false;
    }
    
    /**
     * 暂停播放
     */
    public void doPause(){
    	if(mediaController != null){
    		// Records the playing state before pausing, so doResume knows whether to restart.
    		isCurrPlay = playerVideoView.isPlaying();
    		if(isCurrPlay) mediaController.doPause();
    	}
    }
    
    /**
     * 恢复播放
     */
    public void doResume(){
    	if(mediaController != null){
    		if(isCurrPlay){
    			mediaController.doResume();
    		}else if(playerVideoView != null){
    			// A video that was not playing at doPause but has a position above 0 is reset
    			// rather than resumed.
    			if(playerVideoView.getCurrentPlaybackTime() > 0)
    				resetVideoView();
    		}
    	}
    }
	
	private VideoSurfaceView.PlayListener playListener = new VideoSurfaceView.PlayListener(){
		@Override
		public void startPlay() {
			adapter.hideUserIconLayout();
		}
		@Override
		public void playCompletion() {
			// On completion the controller shows its end state. If it holds a video model, a
			// play-complete action is reported with that video id.
			mediaController.showPlayCompletion();
			
        	if(mediaController.getVideoModel() != null){
        		RequestHelper.reportUserAction(context, mediaController.getVideoModel().getVideoId(), UserAction.playComplete, null);
        	}
		}
		@Override
		public void playError() {
		}
	};
	
	
	/**
     * 下拉刷新监听
     */
    private PullToRefreshLayout.OnRefreshListener onRefreshListener = new PullToRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
			
			// The loading footer is shown only when the adapter holds more than one row, and the
			// not-more footer is hidden.
			if(adapter.getCount() > 1){
				videoListViewFooterNotMore.setVisibility(View.GONE);
				videoListViewFooter.setVisibility(View.VISIBLE);
			}
	    	resetVideoView();
	    	
	    	// The ActionListener reports its result through this Handler, which is built on the
	    	// thread running onRefresh. A what of 0 finishes the refresh with state 0 and arg1;
	    	// any other what finishes it with state 1 and 0. Both hide the loading footer.
	    	Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == 0){
						pullToRefreshLayout.refreshFinish(0, msg.arg1);
					}else{
						pullToRefreshLayout.refreshFinish(1, 0);
					}
					videoListViewFooter.setVisibility(View.GONE);
				}
			};
			
			// The call is unguarded, so actionListener must be set before the user can pull.
			actionListener.onRefresh(id, handler, VideoListView.this);
		}
	};
	
	private AbsListView.OnScrollListener videoOnScrollListener = new AbsListView.OnScrollListener() {

		int firstPosition;
		
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        	// On any scroll state change, the playing row is checked against the visible range; if
        	// it has scrolled off, playback stops and its row is reset.
        	if((adapter.getPlayPosition() < listView.getFirstVisiblePosition() ||
					adapter.getPlayPosition() > listView.getLastVisiblePosition())){
				resetVideoView();
			}
        	
        	// Asks for more rows once scrolling stops near the end. With 20 rows and first visible
        	// position 16, 16 + 4 >= 20 triggers onScrollListener.
        	if (scrollState == SCROLL_STATE_IDLE && firstPosition +4 >= adapter.getCount()) {
        		actionListener.onScrollListener(id, view, scrollState, VideoListView.this);
            } 
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	// Keeps the latest first visible position for the idle check above.
        	this.firstPosition = firstVisibleItem;
        }
    };
    
    public int getIsLastPage() {
		return isLastPage;
	}

	public void setIsLastPage(int isLastPage) {
		this.isLastPage = isLastPage;
		
		// Shows the not-more footer only for a non-empty list; setting 0 leaves the footer as it
		// is.
		if(this.isLastPage == 1 && adapter!= null && adapter.getCount() > 0){
			setNotMoreData();
		}
	}

    
    // Implemented by the host to load data. Both calls carry the list's id and the list itself, so
    // results can be fed back through updateData.
    public interface ActionListener{
    	
    	/**
    	 * 刷新
    	 * @param id
    	 * @param handler
    	 * @param videoListView
    	 */
    	void onRefresh(int id, Handler handler, VideoListView videoListView);
    	
    	/**
    	 * 滚动监听
    	 * @param id
    	 * @param view
    	 * @param scrollState
    	 * @param videoListView
    	 */
    	void onScrollListener(int id, AbsListView view, int scrollState, VideoListView videoListView);
    }
}
