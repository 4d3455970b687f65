package com.valrovo.video.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrovo.video.R;
import com.valrovo.video.util.AnimationUtil;

/**
 * Pull-to-refresh around one PullableListView, the only child its layouts give it. The head
 * (R.layout.refresh_head) is inflated here and added as the first child, shifted up by its own
 * height so it stays hidden. A pull down while the list is at its top drags head and list down
 * (half the finger's distance, less the further it goes); let go past the head's height, the head
 * stays showing "refreshing" and the listener runs. refreshFinish shows the result, then hides the
 * head after a second.
 */
public class PullToRefreshLayout extends FrameLayout {

    private static final int SUCCEED = 0;

    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int DONE = 3;

    private static final long HIDE_DELAY = 1000;

    private int state = INIT;
    private OnRefreshListener mListener;
    private String refreshSucceedText;

    private View headView;
    private View pullView;
    private View refreshingView;
    private TextView stateTextView;
    private PullableListView pullableView;

    /** How far head and list are pulled down, in pixels. */
    private float pullDownY = 0;
    /** The head's height: pulled further than this, a release refreshes. */
    private float refreshDist = 0;
    private float lastY;
    /** True while this layout, not the list, is taking the moves of the current touch. */
    private boolean isPulling = false;

    private Handler handler = new Handler();

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headView = LayoutInflater.from(context).inflate(R.layout.refresh_head, this, false);
        addView(headView, 0);
        pullView = headView.findViewById(R.id.pull_icon);
        refreshingView = headView.findViewById(R.id.pull_refresh);
        stateTextView = (TextView) headView.findViewById(R.id.state_tv);
        changeState(INIT);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pullableView = (PullableListView) getChildAt(1);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the default succeed text; a count placeholder in it (%d or %1$d) gets the count
     * refreshFinish is given.
     */
    public void setRefreshSucceedText(String text) {
        refreshSucceedText = text;
    }

    /**
     * Shows the head refreshing and calls the listener, as a pull past the head would. Does nothing
     * while a refresh is already running.
     */
    public void autoRefresh() {
        if (state == REFRESHING) {
            return;
        }
        handler.removeCallbacks(hideHead);
        pullDownY = refreshDist;
        applyOffset();
        changeState(REFRESHING);
        if (mListener != null) {
            mListener.onRefresh(this);
        }
    }

    /**
     * Ends a refresh: result SUCCEED (0) shows the succeed text with count, 1 (failed) the fail text;
     * the head hides a second later.
     */
    public void refreshFinish(int result, int count) {
        String text;
        if (result == SUCCEED) {
            text = getSucceedText(count);
        } else {
            text = getResources().getString(R.string.refresh_fail);
        }
        changeState(DONE);
        stateTextView.setText(text);
        handler.removeCallbacks(hideHead);
        handler.postDelayed(hideHead, HIDE_DELAY);
    }

    /**
     * The set text, else refresh_succeed_data; a count placeholder in it is filled in, and with no
     * count to show plain refresh_succeed is used instead.
     */
    private String getSucceedText(int count) {
        String text = refreshSucceedText;
        if (text == null) {
            text = getResources().getString(R.string.refresh_succeed_data);
        }
        if (!text.contains("%")) {
            return text;
        }
        if (count > 0) {
            return String.format(text, count);
        }
        return getResources().getString(R.string.refresh_succeed);
    }

    private Runnable hideHead = new Runnable() {
        @Override
        public void run() {
            pullDownY = 0;
            applyOffset();
            changeState(INIT);
        }
    };

    private void changeState(int to) {
        state = to;
        switch (state) {
            case INIT:
                refreshingView.clearAnimation();
                refreshingView.setVisibility(View.GONE);
                pullView.setRotation(0);
                pullView.setVisibility(View.VISIBLE);
                stateTextView.setText(R.string.pull_to_refresh);
                break;
            case RELEASE_TO_REFRESH:
                // The arrow turns round to point up.
                pullView.setRotation(180);
                stateTextView.setText(R.string.release_to_refresh);
                break;
            case REFRESHING:
                pullView.setVisibility(View.GONE);
                refreshingView.setVisibility(View.VISIBLE);
                refreshingView.startAnimation(AnimationUtil.rotate());
                stateTextView.setText(R.string.refreshing);
                break;
            case DONE:
                refreshingView.clearAnimation();
                refreshingView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Head and list are moved by translation: the head sits pullDownY - refreshDist from the top,
     * so it is out of sight at 0, the list pullDownY below its place.
     */
    private void applyOffset() {
        headView.setTranslationY(pullDownY - refreshDist);
        if (pullableView != null) {
            pullableView.setTranslationY(pullDownY);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float headHeight = headView.getMeasuredHeight();
        if (headHeight != refreshDist) {
            refreshDist = headHeight;
            // An autoRefresh before the first layout did not know the head's height yet.
            if (state == REFRESHING || state == DONE) {
                pullDownY = refreshDist;
            }
            applyOffset();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                isPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                lastY = ev.getY();
                if (state != INIT && state != RELEASE_TO_REFRESH) {
                    break;
                }
                if (isPulling || (dy > 0 && pullableView.canPull())) {
                    if (!isPulling) {
                        isPulling = true;
                        // The list lets go of this touch: no scroll, press or click from it.
                        cancelForList(ev);
                    }
                    // The resistance grows from 2 to 4 as the pull nears the layout's height.
                    float ratio = 2 + 2 * pullDownY / Math.max(getMeasuredHeight(), 1);
                    pullDownY += dy / ratio;
                    if (pullDownY < 0) {
                        pullDownY = 0;
                    }
                    if (pullDownY > getMeasuredHeight()) {
                        pullDownY = getMeasuredHeight();
                    }
                    applyOffset();
                    if (state == INIT && pullDownY >= refreshDist && refreshDist > 0) {
                        changeState(RELEASE_TO_REFRESH);
                    } else if (state == RELEASE_TO_REFRESH && pullDownY < refreshDist) {
                        changeState(INIT);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isPulling) {
                    isPulling = false;
                    if (state == RELEASE_TO_REFRESH) {
                        pullDownY = refreshDist;
                        applyOffset();
                        changeState(REFRESHING);
                        if (mListener != null) {
                            mListener.onRefresh(this);
                        }
                    } else {
                        pullDownY = 0;
                        applyOffset();
                    }
                    return true;
                }
                break;
        }
        // Taken even when the list does not want it, so that the moves of this touch come here.
        super.dispatchTouchEvent(ev);
        return true;
    }

    private void cancelForList(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }
}
