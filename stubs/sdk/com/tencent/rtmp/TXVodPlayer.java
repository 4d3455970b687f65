package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Stand-in for the Tencent player SDK's on-demand player: a renderer stand-in that plays a
 * simulated clip of CLIP_MS on the main looper, drawing nothing.
 *
 * startPlay(url) sends 2004 (begin), then 2005 (progress) every 500 ms while playing, with the int
 * bundle keys EVT_PLAY_PROGRESS_MS, EVT_PLAY_DURATION_MS and EVT_PLAYABLE_DURATION_MS, and 2006
 * (end) once the clip is over. An empty url sends -2301 instead. pause stops the clock, resume
 * starts it again (from the start once the clip has ended), seek moves it, stopPlay cancels
 * everything pending and rewinds.
 */
public class TXVodPlayer {

    private static final int CLIP_MS = 5000;
    private static final int TICK_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ITXVodPlayListener listener;
    private boolean loaded;
    private boolean playing;
    private int positionMs;

    private final Runnable begin = new Runnable() {
        @Override
        public void run() {
            listener.onPlayEvent(TXVodPlayer.this, 2004, new Bundle());
            if (playing) {
                handler.postDelayed(tick, TICK_MS);
            }
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            positionMs = Math.min(positionMs + TICK_MS, CLIP_MS);
            Bundle progress = new Bundle();
            progress.putInt("EVT_PLAY_PROGRESS_MS", positionMs);
            progress.putInt("EVT_PLAY_DURATION_MS", CLIP_MS);
            progress.putInt("EVT_PLAYABLE_DURATION_MS", CLIP_MS);
            listener.onPlayEvent(TXVodPlayer.this, 2005, progress);
            if (positionMs < CLIP_MS) {
                handler.postDelayed(tick, TICK_MS);
            } else {
                playing = false;
                listener.onPlayEvent(TXVodPlayer.this, 2006, new Bundle());
            }
        }
    };

    public TXVodPlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
    }

    public void setConfig(TXVodPlayConfig config) {
    }

    /** Playback always starts at once here; the app always sets true. */
    public void setAutoPlay(boolean autoPlay) {
    }

    public void setVodListener(ITXVodPlayListener listener) {
        this.listener = listener;
    }

    /** Returns 0 when the clip starts, -1 for an empty url (which also sends -2301). */
    public int startPlay(String url) {
        stopPlay(true);
        if (TextUtils.isEmpty(url)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPlayEvent(TXVodPlayer.this, -2301, new Bundle());
                }
            });
            return -1;
        }
        loaded = true;
        playing = true;
        handler.post(begin);
        return 0;
    }

    public void pause() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    public void resume() {
        if (!loaded || playing) {
            return;
        }
        if (positionMs >= CLIP_MS) {
            positionMs = 0;
        }
        playing = true;
        handler.postDelayed(tick, TICK_MS);
    }

    /** @param seconds position in seconds */
    public void seek(float seconds) {
        positionMs = Math.max(0, Math.min((int) (seconds * 1000), CLIP_MS));
    }

    public int stopPlay(boolean clearLastFrame) {
        handler.removeCallbacksAndMessages(null);
        loaded = false;
        playing = false;
        positionMs = 0;
        return 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** @return the position in seconds */
    public float getCurrentPlaybackTime() {
        return positionMs / 1000f;
    }
}
