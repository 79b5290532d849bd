/*
 * Shows and hides a loading indicator by inflating new_loading_layout into this LinearLayout and
 * keeping its progress bar. startLoading makes both the layout and the bar visible, while
 * stopLoading hides only the whole layout and leaves the bar's own visibility as it was.
 */
package com.elnenia.xd.user.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elnenia.xd.user.R;

public class NewLoadingLayout extends LinearLayout
{

    private ProgressBar mLoadingProgressView = null;

    public NewLoadingLayout(Context context)
    {
        super(context);
        init();
    }

    public NewLoadingLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public NewLoadingLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 初始化子view
     */
    private void init()
    {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup parent = (ViewGroup)inflater.inflate(R.layout.new_loading_layout, this, true);

        mLoadingProgressView = (ProgressBar)parent.findViewById(R.id.new_progress_loading);
    }

    /**
     * 开始加载，显示加载动画
     */
    public void startLoading()
    {
        setVisibility(View.VISIBLE);
        // The bar only needs resetting if something else hid it, since stopLoading never touches
        // it.
        if (mLoadingProgressView.getVisibility() != View.VISIBLE)
        {
            mLoadingProgressView.setVisibility(View.VISIBLE);
            
        }
    }

    /**
     * 停止加载
     */
    public void stopLoading()
    {
        
        // GONE rather than INVISIBLE, so the layout takes no room in its parent until startLoading
        // is called again.
        setVisibility(View.GONE);
    }
}
