/*
 * Overlays playback controls on a PlayerVideoView and keeps them in step with it. playVideo
 * decides whether to resume, restart or wait for a network prompt, then drives the player and
 * reports the outcome to an optional callback handler as -1, 0 or 1. Player events come in through
 * setProgress, playStatus, updatePausePlay and the loading and error methods, which toggle the
 * overlay layouts. A tap toggles the control bars, which hide themselves 3 seconds after showing,
 * and the slim seek bar shows whenever they are hidden. playId, isNetworkChangeStop and the static
 * NetworkChangeDialog.isContinue flag link playVideo, networkChangeMsg and the dialog's callback.
 */
package com.valrovo.video.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valrovo.video.R;
import com.valrovo.video.data.DBHelper;
import com.valrovo.video.model.VideoModel;
import com.valrovo.video.tcp.RequestHelper;
import com.valrovo.video.ui.LoadRotateView;
import com.valrovo.video.ui.NetworkChangeDialog;
import com.valrovo.video.util.AndroidUtil;
import com.valrovo.video.util.Constants.MyVideoType;
import com.valrovo.video.util.Constants.PlayLocation;
import com.valrovo.video.util.Constants.UserAction;
import com.valrovo.video.util.StringUtils;

public class MediaController extends FrameLayout {
    private Context mContext;
    private View mRoot;
    private PlayerVideoView mPlayer;
    private long mDuration;
    /**
     * True from the moment a drag starts until 300 ms after it ends. While true, setProgress drops
     * player updates so the thumb is not pulled back under the finger.
     */
    private boolean mStartSeek;
    /**
     * Tracks whether the control bars are showing. onTouchEvent uses it to toggle them, and
     * hideLoadingProgress uses it to decide whether to bring back the pause/play button.
     */
    private boolean isShowController = false;
    private ImageButton pausePlayButton;
    private RelativeLayout controllerTop, controllerBottom, mediacontrollerCompletionLayout, errorPlayLayout, mediacontrollerSeekbarLayout;
    private ImageView videoImage, goBack, fullScreen, replay, share;
    private TextView mEndTime, mCurrentTime, mTitle;
    /**
     * mProgress sits in the full control bar and defaultProgress in the slim bar shown while the
     * controls are hidden. Both get the same values and the same listener.
     */
    private SeekBar mProgress, defaultProgress;
    private int playLocation = PlayLocation.list;
    /**
     * Holds the current video id as a string. playVideo compares it with the model's id to choose
     * between resuming and restarting, and it starts empty, so the first play always restarts.
     */
    private String playId = "";
    private static final int showControllerTimeout = 3000;
    private LoadRotateView loadingProgress;
    private static final int HIDE_CONTROLLER = 1;
    private VideoModel videoModel;
    private NetworkChangeDialog networkChangeDialog;
    /**
     * Optional; when set, it receives -1 (nothing started), 0 (resumed the same video) or 1
     * (started a fresh video) from each playVideo call.
     */
    private Handler playCallbackHandler;
    /**
     * Set when networkChangeMsg paused playback itself. The dialog callback then resumes that
     * video instead of replaying it from the start.
     */
    private boolean isNetworkChangeStop;

    /**
     * Layout-inflated path: no player or network dialog is set, so playVideo only reports -1 and
     * network prompts are skipped. mRoot is replaced in initController by the inflate result,
     * which is this view again, because inflating into a root returns that root.
     */
    public MediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mRoot = this;
        initController();
    }

    /**
     * Field initializers such as networkChangeHandler, mHandler and mSeekListener have already run
     * at this point, so the dialog and initController receive non-null objects.
     */
    public MediaController(Context context, PlayerVideoView player) {
        super(context);
        mContext = context;
        mPlayer = player;
        networkChangeDialog = new NetworkChangeDialog(context, networkChangeHandler);
        initController();
    }

    public View getControllerView() {
        return mRoot;
    }

    private void initController() {
        LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflate.inflate(R.layout.mediacontroller, this);
        // getIdentifier returns 0 when no id has that name, and findViewById then returns null,
        // which is why the button and mProgress are null-checked.
        pausePlayButton = (ImageButton) mRoot.findViewById(getResources().getIdentifier("mediacontroller_play_pause", "id", mContext.getPackageName()));
        if (pausePlayButton != null) {
            pausePlayButton.requestFocus();
            pausePlayButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    doPauseResume();
                }
            });
        }

        // Both bars share mSeekListener, so dragging either one seeks the player.
        defaultProgress = (SeekBar) mRoot.findViewById(R.id.mediacontroller_default_seekbar);
        mProgress = (SeekBar) mRoot.findViewById(getResources().getIdentifier("mediacontroller_seekbar", "id", mContext.getPackageName()));
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
                mProgress.setOnSeekBarChangeListener(mSeekListener);
            }
        }

        if (defaultProgress != null) {
            if (defaultProgress instanceof SeekBar) {
                defaultProgress.setOnSeekBarChangeListener(mSeekListener);
            }
        }
        mediacontrollerSeekbarLayout = (RelativeLayout) mRoot.findViewById(R.id.mediacontroller_seekbar_layout);
        mediacontrollerCompletionLayout = (RelativeLayout) mRoot.findViewById(R.id.mediacontroller_completion_layout);
        loadingProgress = (LoadRotateView) mRoot.findViewById(R.id.loading_progress);
        controllerTop = (RelativeLayout) mRoot.findViewById(R.id.controller_top);
        controllerBottom = (RelativeLayout) mRoot.findViewById(R.id.controller_bottom);
        errorPlayLayout = (RelativeLayout) mRoot.findViewById(R.id.error_play_layout);
        videoImage = (ImageView) mRoot.findViewById(R.id.video_image);
        mEndTime = (TextView) mRoot.findViewById(R.id.mediacontroller_time_total);
        mCurrentTime = (TextView) mRoot.findViewById(R.id.mediacontroller_time_current);
        mTitle = (TextView) mRoot.findViewById(R.id.mediacontroller_title);
        fullScreen = (ImageView) mRoot.findViewById(R.id.full_screen);
        goBack = (ImageView) mRoot.findViewById(R.id.go_back);
        replay = (ImageView) mRoot.findViewById(R.id.replay);
        share = (ImageView) mRoot.findViewById(R.id.share);
        // Replays the last model with its stored callback handler, then hides the completion
        // overlay.
        replay.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                playVideo(videoModel);
                mediacontrollerCompletionLayout.setVisibility(View.INVISIBLE);
            }
        });
        // A tap on the error overlay hides it and retries the same model. playVideo shows it again
        // if the network is still down.
        errorPlayLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                errorPlayLayout.setVisibility(View.INVISIBLE);
                playVideo(videoModel);
            }
        });
    }

    /**
     * initData stores the current VideoModel as share's tag, so this listener can read it through
     * getTag.
     */
    public void setShareOnClickListener(OnClickListener shareOnClickListener) {
        share.setOnClickListener(shareOnClickListener);
    }

    public void setFullScreenListener(OnClickListener fullScreenListener) {
        fullScreen.setOnClickListener(fullScreenListener);
    }

    public void setGoBackListener(OnClickListener goBackListener) {
        goBack.setOnClickListener(goBackListener);
    }

    public void setVideoDrawable(Drawable drawable) {
        videoImage.setImageDrawable(drawable);
        videoImage.setVisibility(View.VISIBLE);
    }

    /**
     * Picasso loads the image asynchronously; the cover stays visible until playStatus(0) hides
     * it.
     */
    public void setVideoDrawable(String url) {
        Picasso.with(mContext).load(url).into(videoImage);
        videoImage.setVisibility(View.VISIBLE);
    }

    /**
     * The handler is kept, so later replays and retries through playVideo(VideoModel) also report
     * to it.
     */
    public void playVideo(VideoModel videoModel, Handler playCallbackHandler) {
        this.playCallbackHandler = playCallbackHandler;
        playVideo(videoModel);
    }

    /**
     * Order matters. Any playing video is stopped first. With no network the error overlay shows
     * and nothing is reported. If networkChangeMsg shows its dialog, -1 is sent and nothing
     * starts. Otherwise the same video with a position above 0 resumes and reports 0, and anything
     * else restarts from the URL and reports 1.
     */
    public void playVideo(VideoModel videoModel) {
        this.videoModel = videoModel;
        int callbackId = -1;
        if (mPlayer == null) {
            if (playCallbackHandler != null) {
                playCallbackHandler.sendEmptyMessage(callbackId);
            }
            return;
        }

        if (mPlayer.isPlaying()) {
            mPlayer.stopPlay(true);
        }

        if (!AndroidUtil.isNetworkConnected(mContext)) {
            setErrorPlay();
        } else if (networkChangeMsg(true)) {

            // The dialog is up: report that nothing started and wait for the dialog's callback.
            if (playCallbackHandler != null) {
                playCallbackHandler.sendEmptyMessage(callbackId);
            }
            // A different video was requested, so a confirm in the dialog must replay it rather
            // than resume the paused one.
            if (!playId.equals(videoModel.getVideoId() + "")) {
                isNetworkChangeStop = false;
            }
        } else {
            if (mPlayer.getCurrentPlaybackTime() > 0 && playId.equals(videoModel.getVideoId() + "")) {
                callbackId = 0;
                // The network was already checked above, so the resume skips a second check, which
                // could show the dialog again.
                doResume(false);
            } else {
                callbackId = 1;
                initData(videoModel);
                // The spinner is posted and appears after resetController below has run, so the
                // reset does not hide it.
                showLoadingProgress();
                resetController();
                // VideoSurfaceView turns on auto-play, so loading the URL also starts playback.
                mPlayer.startPlay(videoModel.getVideoUrl());
                isNetworkChangeStop = false;

                savePlayData();
            }
            if (playCallbackHandler != null) {
                playCallbackHandler.sendEmptyMessage(callbackId);
            }
            showPlaySeekBar();
        }
    }

    /**
     * Waits 500 ms, then records the video in the local play list and reports a play action. The
     * handler reads the videoModel field when it fires, so it saves whichever model is current at
     * that moment.
     */
    private void savePlayData() {

        Handler saveDataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                DBHelper.getInstance(mContext).saveUserVideo(videoModel.getVideoId(), videoModel.toJSONObject().toString(), MyVideoType.play);
                RequestHelper.reportUserAction(mContext, videoModel.getVideoId(), UserAction.play, null);
                super.handleMessage(msg);
            }
        };
        saveDataHandler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * The duration text from the model shows until the first setProgress call replaces it with the
     * player's total time.
     */
    private void initData(VideoModel videoModel) {
        mTitle.setText(videoModel.getTitle());
        mEndTime.setText(videoModel.getDuration());
        playId = videoModel.getVideoId() + "";
        share.setTag(videoModel);
    }

    public VideoModel getVideoModel() {
        return videoModel;
    }

    public void showPlaySeekBar() {
        mediacontrollerSeekbarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Posts to the looper of the current thread, so the spinner appears and the pause/play button
     * is force-hidden after the current call finishes.
     */
    public void showLoadingProgress() {
        Handler loadingProgressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                loadingProgress.setVisibility(View.VISIBLE);
                hidePausePlayButton(true);
                super.handleMessage(msg);
            }
        };
        loadingProgressHandler.sendEmptyMessage(0);
    }

    /**
     * The button only returns when the controls are showing; showPausePlayButton also needs no
     * completion overlay.
     */
    public void hideLoadingProgress() {
        loadingProgress.setVisibility(View.INVISIBLE);
        if (isShowController) {
            showPausePlayButton();
        }
    }

    /**
     * Does nothing while the completion overlay shows. Full and commentFull get the back button
     * and top bar, list gets the top bar only, and any other location gets just the bottom bar.
     */
    public void showController() {
        if (mediacontrollerCompletionLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        // The slim bar hides while the full bar is on screen; hideController brings it back.
        mediacontrollerSeekbarLayout.setVisibility(View.INVISIBLE);
        if (playLocation == PlayLocation.full || playLocation == PlayLocation.commentFull) {
            goBack.setVisibility(View.VISIBLE);
            controllerTop.setVisibility(View.VISIBLE);
        }
        if (playLocation == PlayLocation.list) {
            controllerTop.setVisibility(View.VISIBLE);
        }
        controllerBottom.setVisibility(View.VISIBLE);
        // Removing the pending message first restarts the 3-second timer, so repeated shows do not
        // stack hide messages.
        mHandler.removeMessages(HIDE_CONTROLLER);
        mHandler.sendEmptyMessageDelayed(HIDE_CONTROLLER, showControllerTimeout);
        showPausePlayButton();
        isShowController = true;
    }

    /**
     * Stays hidden while the spinner or the completion overlay is up, so the button never covers
     * them.
     */
    public void showPausePlayButton() {
        if (loadingProgress.getVisibility() == View.INVISIBLE && mediacontrollerCompletionLayout.getVisibility() == View.INVISIBLE) {
            pausePlayButton.setVisibility(View.VISIBLE);
        }
    }

    public void hidePausePlayButton() {
        hidePausePlayButton(false);
    }

    /**
     * Unforced, the button hides only while playing, so a paused video keeps its play button
     * visible.
     */
    public void hidePausePlayButton(boolean isForce) {
        if (isForce) {
            pausePlayButton.setVisibility(View.INVISIBLE);
        } else {
            if (mPlayer != null && mPlayer.isPlaying()) {
                pausePlayButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Also clears the error and completion overlays, so a timed hide after showController removes
     * them too.
     */
    public void hideController() {
        mediacontrollerSeekbarLayout.setVisibility(View.VISIBLE);
        controllerTop.setVisibility(View.INVISIBLE);
        goBack.setVisibility(View.GONE);
        controllerBottom.setVisibility(View.INVISIBLE);
        errorPlayLayout.setVisibility(View.INVISIBLE);
        mediacontrollerCompletionLayout.setVisibility(View.INVISIBLE);
        hidePausePlayButton();
        isShowController = false;
    }

    /**
     * Used before a fresh start: hides all overlays and the button, and zeroes both bars' played
     * and buffered marks.
     */
    public void resetController() {
        hideController();
        hidePausePlayButton(true);
        mediacontrollerSeekbarLayout.setVisibility(View.VISIBLE);
        mProgress.setProgress(0);
        mProgress.setSecondaryProgress(0);
        defaultProgress.setProgress(0);
        defaultProgress.setSecondaryProgress(0);
    }

    public void showPlayCompletion() {
        mediacontrollerCompletionLayout.setVisibility(View.VISIBLE);
    }

    public boolean isPlayCompletion() {
        return mediacontrollerCompletionLayout != null && mediacontrollerCompletionLayout.getVisibility() == View.VISIBLE;
    }

    public void setErrorPlay() {
        hideLoadingProgress();
        errorPlayLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Status 0 removes the cover image and the spinner; any other value shows the error overlay.
     */
    public void playStatus(int status) {
        switch (status) {
            case 0:
                videoImage.setVisibility(INVISIBLE);
                hideLoadingProgress();
                break;
            default:
                setErrorPlay();
                break;
        }
    }

    /**
     * Called with current, buffered and total positions in the same unit. The bars' max follows
     * totalTime, so their values stay in that unit.
     */
    public void setProgress(int currentTime, int bufferTime, int totalTime) {
        // During a drag, updates with currentTime above 0 are dropped; an update at 0 still
        // passes.
        if (mStartSeek && currentTime > 0) {
            return;
        }

        if (mProgress != null) {
            mProgress.setMax(totalTime);
            mProgress.setProgress(currentTime);
            mProgress.setSecondaryProgress(bufferTime);
        }
        if (defaultProgress != null) {
            defaultProgress.setMax(totalTime);
            defaultProgress.setProgress(currentTime);
            defaultProgress.setSecondaryProgress(bufferTime);
        }
        mDuration = totalTime;
        if (mEndTime != null) {
            mEndTime.setText(StringUtils.generateTime(totalTime));
        }
        if (mCurrentTime != null) {
            mCurrentTime.setText(StringUtils.generateTime(currentTime));
        }

        // Runs on every update, so the button's icon and the overlay clean-up follow the player's
        // state.
        updatePausePlay();
    }

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            mStartSeek = true;
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // While dragging, only the time label previews the new position; the player seeks on
            // release.
            String time = StringUtils.generateTime(progress);
            if (mCurrentTime != null) {
                mCurrentTime.setText(time);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mPlayer != null) {
                // The bar holds values in the unit setProgress receives; dividing by 1000 gives
                // the value passed to seek, so 65000 becomes 65.0.
                mPlayer.seek(seekBar.getProgress() / 1000f);
            }
            // Keeping mStartSeek set for 300 ms more lets progress updates sent before the seek
            // took effect be dropped, instead of snapping the thumb back.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mStartSeek = false;
                }
            }, 300);
        }
    };

    /**
     * Created with the constructing thread's looper; it only handles the delayed HIDE_CONTROLLER
     * message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HIDE_CONTROLLER:
                hideController();
                break;
            }
        }
    };

    /**
     * A press cancels the pending auto-hide, and the release toggles the bars.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mHandler.removeMessages(HIDE_CONTROLLER);
            break;
        case MotionEvent.ACTION_UP:
            if (isShowController) {
                hideController();
            } else {
                showController();
            }
            break;
        }

        // Consumes every touch, so views underneath never receive them.
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the first down event counts, so a press (down and up) or a held key toggles once.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE)) {
            doPauseResume();
            if (pausePlayButton != null) {
                pausePlayButton.requestFocus();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            // The stop key pauses rather than stops. Both its down and up events are consumed even
            // when nothing is playing.
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
                updatePausePlay();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Needs the button and a player; otherwise it returns without changes.
     */
    public void updatePausePlay() {
        if (mRoot == null || pausePlayButton == null || mPlayer == null) {
            return;
        }

        if (mPlayer != null && mPlayer.isPlaying()) {
            pausePlayButton.setBackgroundResource(R.drawable.mediacontroller_pause);
            // Playing means completion and buffering are over, so those overlays are cleared here.
            if (null != mediacontrollerCompletionLayout && mediacontrollerCompletionLayout.getVisibility() == View.VISIBLE) {
                mediacontrollerCompletionLayout.setVisibility(View.INVISIBLE);
            }
            if (null != loadingProgress && loadingProgress.getVisibility() == View.VISIBLE) {
                loadingProgress.setVisibility(View.INVISIBLE);
            }
        } else {
            pausePlayButton.setBackgroundResource(R.drawable.mediacontroller_play);
        }
    }

    public void doPauseResume() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                doPause();
            } else {
                doResume();
            }
        }
    }

    /**
     * The play button is shown even without a player, subject to the spinner and completion
     * checks.
     */
    public void doPause() {
        if (mPlayer != null) {
            mPlayer.pause();
            if (pausePlayButton != null) {
                pausePlayButton.setBackgroundResource(R.drawable.mediacontroller_play);
            }
        }
        showPausePlayButton();
    }

    public void doResume() {
        doResume(true);
    }

    /**
     * Pass false when the network was already checked, as playVideo and networkChangeMsg do, to
     * avoid showing the dialog twice or looping back into networkChangeMsg.
     */
    public void doResume(boolean isCheckNetWork) {
        if (isCheckNetWork && networkChangeMsg(true)) {
            return;
        }
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.resume();
            // resume may not report playing at once; only when it does are the cover and spinner
            // removed here. Otherwise the player's start event does it later.
            if (mPlayer.isPlaying()) {
                playStatus(0);
            }
        }

        updatePausePlay();
        // Unforced, so the button hides only if playback really resumed.
        hidePausePlayButton();
    }

    public int getPlayLocation() {
        return playLocation;
    }

    /**
     * Full and commentFull hide the full-screen button, and the controller is hidden so
     * showController applies the new layout next time.
     */
    public void setPlayLocation(int playLocation) {
        this.playLocation = playLocation;
        if (playLocation == PlayLocation.commentFull || playLocation == PlayLocation.full) {
            fullScreen.setVisibility(View.INVISIBLE);
        } else {
            fullScreen.setVisibility(View.VISIBLE);
        }
        hideController();
    }

    /**
     * Covers the pause/play button and mProgress; defaultProgress keeps its state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (pausePlayButton != null) {
            pausePlayButton.setEnabled(enabled);
        }

        if (mProgress != null) {
            mProgress.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    public String getPlayId() {
        return playId;
    }

    /**
     * playVideo compares this value with the model's id as a string to choose between resume and
     * restart.
     */
    public void setPlayId(String playId) {
        this.playId = playId;
    }

    public boolean networkChangeMsg() {
        return networkChangeMsg(false);
    }

    /**
     * Returns true only when isPlayCheck is set, nothing is playing and the dialog was shown. If
     * status 1 is reported, the dialog closes and a video paused by this method resumes. If status
     * 0 is reported and the user has not chosen to continue, a playing video is paused and marked,
     * but false is returned.
     */
    public boolean networkChangeMsg(boolean isPlayCheck) {
        boolean dialogShown = false;
        if (AndroidUtil.isNetworkConnected(mContext) && AndroidUtil.getWifiStatus(mContext) == 1) {
            if (networkChangeDialog != null && networkChangeDialog.isShowing()) {
                networkChangeDialog.dismiss();
            }
            if (mPlayer != null && !mPlayer.isPlaying() && isNetworkChangeStop) {
                // The check is skipped because it would call back into this method.
                doResume(false);
                isNetworkChangeStop = false;
                return dialogShown;
            }
        }
        if (AndroidUtil.isNetworkConnected(mContext) && AndroidUtil.getWifiStatus(mContext) == 0 && networkChangeDialog != null && !NetworkChangeDialog.isContinue) {
            // The pause is marked with isNetworkChangeStop, so the dialog's callback resumes this
            // video instead of restarting it.
            if (mPlayer != null && mPlayer.isPlaying()) {
                doPause();
                isNetworkChangeStop = true;
                networkChangeDialog.showDialog();
            } else if (isPlayCheck) {
                // Only reached from playVideo or doResume, which then stop and wait for the
                // dialog's callback.
                networkChangeDialog.showDialog();
                dialogShown = true;
            }
        }
        return dialogShown;
    }

    /**
     * Receives the dialog's result; only what 0 is acted on.
     */
    Handler networkChangeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Resume the video this class paused, or else replay the last model from
                // playVideo's decision path.
                if (isNetworkChangeStop) {
                    doResume();
                    isNetworkChangeStop = false;
                } else {
                    playVideo(videoModel);
                }
            }
            super.handleMessage(msg);
        }
    };
}
