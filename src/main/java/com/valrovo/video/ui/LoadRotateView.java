package com.valrovo.video.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valrovo.video.R;
import com.valrovo.video.util.AnimationUtil;

/**
 * The loading spinner: shows R.drawable.reg_load (unless the layout gives a src) and turns it
 * with AnimationUtil.rotate() for as long as the view is attached and VISIBLE. Callers only
 * switch its visibility.
 */
public class LoadRotateView extends ImageView {

    public LoadRotateView(Context context) {
        this(context, null);
    }

    public LoadRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() == null) {
            setImageResource(R.drawable.reg_load);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            startRotate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRotate();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            // Before it is attached, onAttachedToWindow starts it.
            if (getWindowToken() != null) {
                startRotate();
            }
        } else {
            stopRotate();
        }
    }

    private void startRotate() {
        if (getAnimation() == null) {
            startAnimation(AnimationUtil.rotate());
        }
    }

    private void stopRotate() {
        clearAnimation();
    }
}
