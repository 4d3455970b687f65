/*
 * Factory methods for view animations; each call returns a new animation object. Six of them
 * return 500 ms translations that slide a view by its own full width or height, either out from
 * its place or back into it. One returns an endless linear spin around the view's centre. Every
 * offset is a fraction of the view's own size, so 1.0 means one full width or height.
 */
package com.valrovo.video.util;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {
	private static final String TAG = AnimationUtil.class.getSimpleName();
	
	public static TranslateAnimation moveToViewRight(){
		// From its own place to one width to the right.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		return animation;
	}
	
	public static TranslateAnimation moveToViewLeft(){
		// From one width to the right back to its place.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		return animation;
	}
	
	public static TranslateAnimation moveToViewTopBottom(){
		// From one height above back down into place.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		return animation;
	}
	
	public static TranslateAnimation moveToViewBottomTop(){
		// From its place up by one height.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
		animation.setDuration(500);
		return animation;
	}
	
	
	public static TranslateAnimation moveToViewBottom(){
		// From its place down by one height.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		animation.setDuration(500);
		return animation;
	}
	
	public static TranslateAnimation moveToViewLocation(){
		// From one height below back up into place.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		return animation;
	}
	
	/**
     * 绕自身中心无限循环旋转的动画
     */
    public static RotateAnimation rotate()
    {
        // Pivots of 0.5 on both axes put the turn at the view's centre.
        RotateAnimation animation = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,
                0.5F);
        
        animation.setDuration(380); // 设置动画持续时间
        // -1 is Animation.INFINITE, so it keeps turning, one full turn each 380 ms, until cleared.
        animation.setRepeatCount(-1); // 设置重复次数
        animation.setFillAfter(true);
        // Linear timing keeps the speed constant, so repeated turns join without slowing at each
        // boundary.
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

}
