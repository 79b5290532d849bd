// Stand-in for the Android-PullToRefresh library's base view: a refreshable view between a header and a footer that show while refreshing.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permits(Mode direction) {
			return this == direction || this == BOTH;
		}

		/** The layout attribute ptrMode, as its enum value or its name. */
		static Mode fromAttribute(int value, String name) {
			switch (value) {
			case 0: return DISABLED;
			case 1: return PULL_FROM_START;
			case 2: return PULL_FROM_END;
			case 3: return BOTH;
			}
			if ("both".equals(name)) return BOTH;
			if ("pullFromEnd".equals(name) || "pullUpFromBottom".equals(name)) return PULL_FROM_END;
			if ("disabled".equals(name)) return DISABLED;
			return PULL_FROM_START;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final TextView mHeader;
	private final TextView mFooter;
	private Mode mMode = Mode.PULL_FROM_START;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private boolean mRefreshing;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private float mDownY;
	private boolean mPulled;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// the padding belongs to the inner view, which gets the same attributes
		setPadding(0, 0, 0, 0);
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if ("ptrMode".equals(attrs.getAttributeName(i))) {
					setMode(Mode.fromAttribute(attrs.getAttributeIntValue(i, -1), attrs.getAttributeValue(i)));
				}
			}
		}
		mHeader = createIndicator(context, "正在刷新...");
		mRefreshableView = createRefreshableView(context, attrs);
		mFooter = createIndicator(context, "正在加载...");
		super.addView(mHeader, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		super.addView(mFooter, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	private static TextView createIndicator(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(Color.DKGRAY);
		view.setGravity(Gravity.CENTER);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		view.setPadding(0, pad, 0, pad);
		view.setVisibility(GONE);
		return view;
	}

	/** Children declared inside this view's XML tag go into a refreshable view that holds children. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mRefreshableView instanceof ViewGroup && !(mRefreshableView instanceof AdapterView)) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	/** BOTH starts out pulling from the start. */
	public void setMode(Mode mode) {
		mMode = mode;
		updateCurrentMode(mode == Mode.BOTH ? Mode.PULL_FROM_START : mode);
	}

	public Mode getMode() {
		return mMode;
	}

	/** The direction that the next setRefreshing refreshes from: the last pull, or as set here. */
	public void updateCurrentMode(Mode mode) {
		mCurrentMode = mode;
	}

	public Mode getCurrentMode() {
		return mCurrentMode;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public void setRefreshing() {
		setRefreshing(true);
	}

	/**
	 * Starts a refresh from the current direction and tells the listener, as a pull would.
	 * showIndicator false refreshes without showing the header or footer.
	 */
	public void setRefreshing(boolean showIndicator) {
		if (!mRefreshing) {
			startRefresh(showIndicator);
		}
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
	}

	/**
	 * What a finished pull gesture does: from PULL_FROM_START or PULL_FROM_END, when the mode
	 * allows that direction and no refresh is running. Returns whether a refresh started.
	 */
	public boolean pull(Mode direction) {
		if (mRefreshing || !mMode.permits(direction) || direction == Mode.BOTH) {
			return false;
		}
		mCurrentMode = direction;
		startRefresh(true);
		return true;
	}

	private void startRefresh(boolean showIndicator) {
		mRefreshing = true;
		if (showIndicator) {
			(mCurrentMode == Mode.PULL_FROM_END ? mFooter : mHeader).setVisibility(VISIBLE);
		}
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (mCurrentMode == Mode.PULL_FROM_END) {
				mOnRefreshListener2.onPullUpToRefresh(this);
			} else {
				mOnRefreshListener2.onPullDownToRefresh(this);
			}
		}
	}

	/** A drag of a fifth of the height past the top or bottom edge of the content is a pull. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mDownY;
			if (!mPulled && Math.abs(dy) > getHeight() / 5f) {
				if (dy > 0 && !mRefreshableView.canScrollVertically(-1)) {
					mPulled = pull(Mode.PULL_FROM_START);
				} else if (dy < 0 && !mRefreshableView.canScrollVertically(1)) {
					mPulled = pull(Mode.PULL_FROM_END);
				}
			}
			break;
		}
		return super.dispatchTouchEvent(event);
	}
}
