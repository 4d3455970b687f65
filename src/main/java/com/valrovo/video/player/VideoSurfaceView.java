/*
 * Builds a self-contained player view: an inflated layout holding a TXCloudVideoView, a
 * PlayerVideoView bound to it with a cache config and auto-play, and a MediaController added on
 * top. Player events arrive in onPlayEvent and are passed to the controller and to the
 * PlayListener. getVideoSurfaceView detaches the layout from any earlier parent, so one instance
 * can be moved between containers. A PlayListener must be set before events 2004, 2006, -2301 or
 * -2303 arrive, because those branches call it directly. onDestroy stops playback and releases the
 * video view.
 */
package com.valrovo.video.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.valrovo.video.R;
import com.valrovo.video.util.AndroidUtil;
import com.valrovo.video.util.Constants;

public class VideoSurfaceView implements ITXVodPlayListener{
    private final static String TAG = VideoSurfaceView.class.getName();
    private Context context;
    private RelativeLayout view;
    private TXCloudVideoView videoView;
    private PlayerVideoView playerVideoView;
    private MediaController mediaController;
    private Handler playHandler;
    private PlayListener playListener;

    /**
     * The controller receives the same player instance, so its pause, resume and seek calls act on
     * the player rendering into this layout.
     */
    public VideoSurfaceView(Context context) {
        this.context = context;
        view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.video_surface_view, null, false);
        videoView = view.findViewById(R.id.surface_view);
        playerVideoView = new PlayerVideoView(context);
        playerVideoView.setPlayerView(videoView);
        TXVodPlayConfig config = new TXVodPlayConfig();
        // The player caches media under Constants.cacheDir and keeps at most 25 cached items.
        config.setCacheFolderPath(Constants.cacheDir);
        config.setMaxCacheItems(25);
        playerVideoView.setConfig(config);
        playerVideoView.setAutoPlay(true);
        playerVideoView.setVodListener(this);
        mediaController = new MediaController(context,playerVideoView);
        view.addView(mediaController.getControllerView());
    }

    /**
     * Detaching first lets the caller add the view to a new container; adding a view that still
     * has a parent throws.
     */
    public RelativeLayout getVideoSurfaceView() {
        removeView();
        return view;
    }

    private void removeView() {
        // The parent must be a RelativeLayout or null, otherwise the cast throws.
        RelativeLayout parentView = (RelativeLayout) view.getParent();
        if (parentView != null) {
            parentView.removeView(view);
        }
    }

    public MediaController getMediaController() {
        return mediaController;
    }

    public PlayerVideoView getPlayerVideoView() {
        return playerVideoView;
    }


    /**
     * Each event code is mapped to controller and listener calls. 2005 carries the position,
     * duration and playable amount, passed to setProgress as current, buffered and total. 2007 and
     * 2103 both show the spinner.
     */
    @Override
    public void onPlayEvent(TXVodPlayer txVodPlayer, int event, Bundle bundle) {
        if (event == 2004) {
            // On 2004 the cover and spinner go away, the listener's startPlay runs and the screen
            // is kept on.
            mediaController.playStatus(0);
            playListener.startPlay();
            mediaController.updatePausePlay();
            mediaController.hideLoadingProgress();
            AndroidUtil.setKeepScreenOnOff(context,true);
        } else if (event == 2005) {
            int progress = bundle.getInt("EVT_PLAY_PROGRESS_MS");
            int duration = bundle.getInt("EVT_PLAY_DURATION_MS");
            int playable = bundle.getInt("EVT_PLAYABLE_DURATION_MS");
            mediaController.setProgress(progress, playable, duration);
        } else if (event == -2301 || event == -2303) {
            // The error overlay shows, playHandler gets message 1 if set, the listener hears
            // playError and the screen may turn off.
            mediaController.setErrorPlay();
            if(playHandler != null){
                playHandler.sendEmptyMessage(1);
            }
            playListener.playError();
            mediaController.playStatus(1);
            mediaController.updatePausePlay();
            AndroidUtil.setKeepScreenOnOff(context,false);
        } else if (event == 2006) {
            // The completion overlay is not shown here; the listener's playCompletion decides what
            // follows.
            playListener.playCompletion();
            mediaController.updatePausePlay();
            AndroidUtil.setKeepScreenOnOff(context,false);
        } else if (event == 2007) {
            mediaController.showLoadingProgress();
            mediaController.updatePausePlay();
        } else if (event == 2103) {
            mediaController.showLoadingProgress();
            mediaController.updatePausePlay();
        }
    }

    @Override
    public void onNetStatus(TXVodPlayer txVodPlayer, Bundle bundle) {}

    public void setPlayListener(PlayListener playListener) {
        this.playListener = playListener;
    }

    /**
     * Stops playback and releases the video view. The controller and layout are left as they are.
     */
    public void onDestroy() {
        if (playerVideoView != null) {
            playerVideoView.stopPlay(true);
        }
        if (videoView != null) {
            videoView.onDestroy();
        }
    }

    public interface PlayListener {
        void playError();

        void playCompletion();

        void startPlay();
    }

}
