/*
 * A ViewPager whose paging can be switched off: with mSwiped false it never intercepts touches, so
 * children still receive them, and its own onTouchEvent consumes events without moving pages.
 */
package com.valrovo.video;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {
 
    private boolean mSwiped = true;

    public MyViewPager(Context context) {
        this(context, null);
    }
    
    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public void setSwiped(boolean swiped) {
        mSwiped = swiped;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mSwiped && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSwiped ? super.onTouchEvent(ev) : true;
    }
    
}
