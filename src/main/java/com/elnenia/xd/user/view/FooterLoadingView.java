package com.elnenia.xd.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.view.View;

import com.elnenia.xd.user.R;

/**
 * Footer of a paged list (layout view_footer_loading). The owner shows mLoadingLayout while a
 * page loads, mReloadView after a page failed (the whole footer is clickable to retry), and
 * neither when idle or at the end of the list.
 */
public class FooterLoadingView extends LinearLayout {

	public View mReloadView;
	public View mLoadingLayout;

	public FooterLoadingView(Context context) {
		super(context);
	}

	public FooterLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mReloadView = findViewById(R.id.footer_reload);
		mLoadingLayout = findViewById(R.id.footer_loading_layout);
	}
}
