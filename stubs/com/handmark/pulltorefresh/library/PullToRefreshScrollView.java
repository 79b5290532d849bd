// Stand-in for the Android-PullToRefresh library's scroll view: a ScrollView inside PullToRefreshBase that reports its scrolling.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public interface OnScrollChangeListener {
		void onScrollChange(int l, int t, int oldl, int oldt);
	}

	private OnScrollChangeListener mOnScrollChangeListener;

	public PullToRefreshScrollView(Context context) {
		this(context, null);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		ScrollView scrollView = new ScrollView(context, attrs) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				if (mOnScrollChangeListener != null) {
					mOnScrollChangeListener.onScrollChange(l, t, oldl, oldt);
				}
			}
		};
		// The inner ScrollView is left with no id here, whereas the library gives it its own
		// scrollview resource id.
		scrollView.setId(NO_ID);
		return scrollView;
	}

	public void setOnScrollChangeListener(OnScrollChangeListener listener) {
		mOnScrollChangeListener = listener;
	}
}
