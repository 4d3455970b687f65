/*
 * Plays one video passed as a JSON "videoData" extra. A VideoSurfaceView supplies the media
 * controller and player view; the controller gets back, share and full-screen listeners, and a
 * CommentView becomes the content and receives the parsed model. Pause and resume are forwarded to
 * the controller, and connectivity broadcasts, received on the application context, are handed to
 * it too. Back presses step out of landscape or comment-full mode before finishing.
 */
package com.valrovo.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.valrovo.video.model.VideoModel;
import com.valrovo.video.player.MediaController;
import com.valrovo.video.player.PlayerVideoView;
import com.valrovo.video.player.VideoSurfaceView;
import com.valrovo.video.util.Constants.PlayLocation;
import com.valrovo.video.util.Preference;
import com.valrovo.video.util.ShareUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayVideoActiviy extends Activity{
	private static int currMenuIndex = 0;
	
	
	private VideoSurfaceView videoSurfaceView;
	private MediaController mediaController;
	private PlayerVideoView playerVideoView;
	private CommentView commentView;
	private VideoListView videoListView;
	private VideoListBaseAdapter adapter;
	private MyReceiver myReceiver;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Preference.init(this);
		
		videoSurfaceView = new VideoSurfaceView(this);
		mediaController = videoSurfaceView.getMediaController();
		playerVideoView = videoSurfaceView.getPlayerVideoView();
		mediaController.setGoBackListener(videoBackListener);
		mediaController.setShareOnClickListener(shareOnClickListener);
		mediaController.setFullScreenListener(fullScreenListener);
		
		commentView = new CommentView(this,false);
		commentView.setVideoSurfaceView(videoSurfaceView);
		commentView.setVideoBackListener(videoBackListener);
		
		String videoData = getIntent().getStringExtra("videoData");
		VideoModel videoModel = new VideoModel();
		// A string that fails to parse is only logged, and the screen continues with the unfilled
		// model.
		try {
			videoModel.setVideoModel(new JSONObject(videoData));
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		mediaController.resetController();
		mediaController.setVideoDrawable(videoModel.getImageUrl());
		
		setContentView(commentView);
		
		myReceiver = new MyReceiver();
		// Registered on the application context, so it is unregistered through the same context in
		// onDestroy.
		registerPlayReceiver();
		
		// Hands the parsed model to the comment view through its own listener, with null for the
		// other two arguments.
		commentView.getCommentListener().onClick(videoModel, null, null);
	}
	
	/**
	 * Maps a location constant to a display mode; values other than list, full and comment change
	 * nothing.
	 */
	public void setPlayLocation(int playLocation){
		if(playLocation==PlayLocation.list){
			videoListView.setVideoListPlay();
			commentView.setVisibility(View.GONE);
		}else if(PlayLocation.full==playLocation){
			commentView.setFullScreen();
		}else if(PlayLocation.comment==playLocation){
			commentView.setCommentPlay();
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按键监听，如果点击返回键
        boolean isBack = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
            int ori = mConfiguration.orientation; //获取屏幕方向

            // In landscape, back returns to comment playback instead of leaving; in portrait it
            // pauses and finishes. Either way the key is consumed.
            if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            	commentView.setCommentPlay();
            }else{

    			if(mediaController!=null){
    				mediaController.doPause();
    			}
            	
            	finish();
            }
            isBack = true;
        }else{
            isBack = super.onKeyDown(keyCode, event);
        }
        return isBack;
    } 
    
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
       
        //根据屏幕方向切换Activity全屏显示
        Window myWindow = this.getWindow(); 
        WindowManager.LayoutParams params = myWindow.getAttributes(); 
         
        // Landscape adds the full-screen flag; portrait clears it with setFlags(0, mask). Other
        // orientations leave the window as it is.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	myWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	myWindow.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released before the connectivity receiver is unregistered.
        if(videoSurfaceView!=null){
        	videoSurfaceView.onDestroy();
        }
        unregisterPlayReceiver();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Playback follows the activity lifecycle, with the analytics agent's resume and pause
		// calls paired alongside.
		if(mediaController!=null){
			mediaController.doResume();
		}
		
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		if(mediaController!=null){
			mediaController.doPause();
		}
		
		MobclickAgent.onPause(this);
	}

	
	/*****
	 * 全屏播放按钮监听
	 */
	View.OnClickListener fullScreenListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			commentView.setFullScreen();
		}
	}; 
	
	View.OnClickListener shareOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The cast requires the controller to tag its share view with a VideoModel.
			VideoModel videoModel=(VideoModel)v.getTag();
			ShareUtil.shareVideo(PlayVideoActiviy.this, videoModel);
		}
	};
	
	View.OnClickListener videoBackListener =  new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Back from comment-full returns to comment mode; from any other location the screen
			// closes.
			if(mediaController.getPlayLocation()==PlayLocation.commentFull){
				setPlayLocation(PlayLocation.comment);
			}else{
				finish();
			}
		}
	}; 
	

	
	class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Null intents and broadcasts arriving while the activity is finishing are ignored.
			if (null == intent || PlayVideoActiviy.this.isFinishing())
				return;
			String action = intent.getAction();
			if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
				mediaController.networkChangeMsg();
			}
		}
	}

	private void registerPlayReceiver() {
		// Registration errors are only logged, leaving the screen without network-change messages.
		try {
			IntentFilter intentFilter = new IntentFilter(
					"android.net.conn.CONNECTIVITY_CHANGE");
			this.getApplicationContext().registerReceiver(myReceiver,
					intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterPlayReceiver() {
		if (null != myReceiver) {
			this.getApplicationContext().unregisterReceiver(myReceiver);
		}
	}
}
