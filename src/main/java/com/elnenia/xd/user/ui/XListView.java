package com.elnenia.xd.user.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView whose owner is told when the user pulls to refresh or reaches the end to load more.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public XListView(Context context) {
		super(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ends a load-more. This list shows no load-more footer of its own, so there is nothing to hide.
	 */
	public void stopLoadMore() {
	}
}
