/*
 * Shows a rotating image with an optional message as a loading indicator, and inflates its
 * children into itself. All three constructors run the same setup, which loads the rotation
 * animation once and attaches it to the image. Callers switch the indicator on and off with
 * startLoading and stopLoading. These change this layout's visibility and start or cancel the
 * shared animation through the image's message queue, while the text helpers only touch the
 * message view.
 */
package com.elnenia.xd.user.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.xd.user.R;

public class LoadingLayout2 extends RelativeLayout {
	private ImageView mLoadingProgressView = null;
	private TextView mLoadingTextView = null;
	private Animation mLoadingAnimation;

	public LoadingLayout2(Context context) {
		super(context);
		init();
	}

	public LoadingLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadingLayout2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup loadingLayout = (ViewGroup) inflater.inflate(R.layout.loading_layout2, this, true);
		mLoadingProgressView = (ImageView) loadingLayout.findViewById(R.id.loading_image);
		mLoadingTextView = (TextView) loadingLayout.findViewById(R.id.loading_msg);
		mLoadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_rotate);
		// A linear interpolator keeps the rotation speed constant, so the spin neither eases in
		// nor slows down at the end of a cycle.
		mLoadingAnimation.setInterpolator(new LinearInterpolator());
		mLoadingProgressView.setAnimation(mLoadingAnimation);
	}

	public void setLoadingText(String text) {
		mLoadingTextView.setText(text);
	}

	public void setLoadingTextVisable(int visibility) {
		mLoadingTextView.setVisibility(visibility);
	}

	public void startLoading() {
		setVisibility(VISIBLE);
		if (mLoadingProgressView.getVisibility() != VISIBLE) {
			mLoadingProgressView.setVisibility(VISIBLE);
		}
		// The start is posted to the image view's message queue rather than run directly, so it
		// happens after the current pass that applied the visibility change.
		mLoadingProgressView.post(new Runnable() {
			@Override
			public void run() {
				mLoadingAnimation.start();
			}
		});
	}

	public void stopLoading() {
		setVisibility(GONE);
		// Cancelling is also posted, so it follows any start that is still queued from an earlier
		// startLoading.
		mLoadingProgressView.post(new Runnable() {
			@Override
			public void run() {
				mLoadingAnimation.cancel();
			}
		});
	}
}
