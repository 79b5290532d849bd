package com.elnenia.xd.user.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that pins a header for the group at its top. The header view (set by
 * setHeaderView) is filled by the adapter, drawn over the first row and pushed up by the next
 * group. A tap on the header goes to the adapter's onHeadViewClick, not to the row beneath it.
 * The view listens to its own scrolling, so a caller's scroll listener goes in through
 * setOnScrollListener2.
 */
public class ExpandableListViewHeader extends ExpandableListView implements AbsListView.OnScrollListener {

	/**
	 * Implemented by the adapter of an ExpandableListViewHeader.
	 */
	public interface ExpandableHeaderAdapter {
		/** For the row at the top of the list: 0 header hidden, 1 shown, 2 pushed up by the next group. */
		public int getHeaderState(int groupPosition, int childPosition);

		/** Fills the header for the group at the top; alpha runs from 255 down as it is pushed off. */
		public void configureHeader(View header, int groupPosition, int childPosition, int alpha);

		public void onHeadViewClick(int groupPosition, int status);

		public int getHeadViewClickStatus(int groupPosition);
	}

	private static final int PINNED_HEADER_VISIBLE = 1;
	private static final int PINNED_HEADER_PUSHED_UP = 2;
	private static final int MAX_ALPHA = 255;

	private ExpandableHeaderAdapter mAdapter;
	private View mHeaderView;
	private boolean mHeaderViewVisible;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;
	private OnScrollListener mOnScrollListener2;

	private boolean mHeaderTouched;
	private float mDownX;
	private float mDownY;
	private int mTouchSlop;

	public ExpandableListViewHeader(Context context) {
		super(context);
		init(context);
	}

	public ExpandableListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		super.setOnScrollListener(this);
	}

	public void setHeaderView(View view) {
		mHeaderView = view;
		if (view != null && view.getLayoutParams() == null) {
			view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		requestLayout();
	}

	/** A second scroll listener, told of every scroll after the header has been updated. */
	public void setOnScrollListener2(OnScrollListener listener) {
		mOnScrollListener2 = listener;
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		mAdapter = adapter instanceof ExpandableHeaderAdapter ? (ExpandableHeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/** Updates the header for the row at flat position firstVisiblePosition. */
	private void configureHeaderView(int firstVisiblePosition) {
		ExpandableListAdapter listAdapter = getExpandableListAdapter();
		if (mHeaderView == null || mAdapter == null || listAdapter == null || listAdapter.getGroupCount() == 0) {
			mHeaderViewVisible = false;
			return;
		}
		long packed = getExpandableListPosition(firstVisiblePosition);
		int groupPosition = getPackedPositionGroup(packed);
		int childPosition = getPackedPositionChild(packed);
		int state = mAdapter.getHeaderState(groupPosition, childPosition);
		if (state != PINNED_HEADER_VISIBLE && state != PINNED_HEADER_PUSHED_UP) {
			mHeaderViewVisible = false;
			return;
		}
		int y = 0;
		int alpha = MAX_ALPHA;
		if (state == PINNED_HEADER_PUSHED_UP) {
			// The top row is the group's last one; the header sits on its bottom edge, so the next
			// group's row pushes it off.
			View firstView = getChildAt(0);
			int rowBottom = firstView != null ? firstView.getBottom() : mHeaderViewHeight;
			if (rowBottom < mHeaderViewHeight) {
				y = rowBottom - mHeaderViewHeight;
				alpha = MAX_ALPHA * (mHeaderViewHeight + y) / mHeaderViewHeight;
			}
		}
		mAdapter.configureHeader(mHeaderView, groupPosition, childPosition, alpha);
		// The header is not a child of the list, so a new text is measured here.
		if (mHeaderView.isLayoutRequested()) {
			mHeaderView.measure(MeasureSpec.makeMeasureSpec(mHeaderViewWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mHeaderViewHeight, MeasureSpec.EXACTLY));
			mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
		} else if (mHeaderView.getTop() != y) {
			mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
		}
		mHeaderViewVisible = true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mHeaderViewVisible) {
			float x = ev.getX();
			float y = ev.getY();
			boolean inHeader = x >= mHeaderView.getLeft() && x <= mHeaderView.getRight()
					&& y >= mHeaderView.getTop() && y <= mHeaderView.getBottom();
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mHeaderTouched = inHeader;
				mDownX = x;
				mDownY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that starts on the header scrolls the list as usual.
				if (mHeaderTouched && (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)) {
					mHeaderTouched = false;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mHeaderTouched && inHeader) {
					mHeaderTouched = false;
					// The row under the header gets a cancel instead of the tap.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
					onHeaderClick();
					return true;
				}
				mHeaderTouched = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				mHeaderTouched = false;
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void onHeaderClick() {
		int groupPosition = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
		if (mAdapter != null && groupPosition >= 0) {
			mAdapter.onHeadViewClick(groupPosition, mAdapter.getHeadViewClickStatus(groupPosition));
			requestLayout();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener2 != null) {
			mOnScrollListener2.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		configureHeaderView(firstVisibleItem);
		invalidate();
		if (mOnScrollListener2 != null) {
			mOnScrollListener2.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
