package com.elnenia.xd.user.view.product;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * The "fly to cart" effect: a view drops along a parabola from one window position to another,
 * drawn in a layer over the activity's window, and is removed when it lands.
 */
public class AddCartAnim {

	private static final long DURATION = 500;

	private Activity activity;

	public AddCartAnim(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Moves view from startLocation to endLocation, both in window coordinates (as given by
	 * getLocationInWindow). X moves at a steady speed and Y accelerates.
	 */
	public void setAnim(View view, int[] startLocation, int[] endLocation) {
		final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		final FrameLayout animLayer = new FrameLayout(activity);
		decorView.addView(animLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = startLocation[0];
		lp.topMargin = startLocation[1];
		animLayer.addView(view, lp);

		TranslateAnimation moveX = new TranslateAnimation(0, endLocation[0] - startLocation[0], 0, 0);
		moveX.setInterpolator(new LinearInterpolator());
		TranslateAnimation moveY = new TranslateAnimation(0, 0, 0, endLocation[1] - startLocation[1]);
		moveY.setInterpolator(new AccelerateInterpolator());

		AnimationSet set = new AnimationSet(false);
		set.addAnimation(moveX);
		set.addAnimation(moveY);
		set.setDuration(DURATION);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removed on the next loop pass, not while the layer is being drawn.
				decorView.post(new Runnable() {
					@Override
					public void run() {
						decorView.removeView(animLayer);
					}
				});
			}
		});
		view.startAnimation(set);
	}
}
