/*
 * Wraps an inflated progress bar and message into a loading panel whose whole visibility is
 * switched by startLoading and stopLoading, with setLoadingText changing the message. Every
 * constructor inflates the layout before any method can use the child views.
 */
package com.elnenia.xd.user.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.xd.user.R;

public class LoadingLayout extends RelativeLayout {
    private ProgressBar mLoadingProgressView = null;
    private TextView mLoadingTextView = null;
    public LoadingLayout(Context context) {
        super(context);
        init();
    }
    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }
    public LoadingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        LayoutInflater layoutinflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layoutView = (ViewGroup) layoutinflater.inflate(R.layout.loading_layout, this, true);
        mLoadingProgressView = (ProgressBar) layoutView.findViewById(R.id.progress_loading);
        mLoadingTextView =(TextView) layoutView.findViewById(R.id.loading_msg);
    }

    public void setLoadingText(String _text){
        mLoadingTextView.setText(_text);
    }

    /**
     * Shows the panel and also the spinner in case it was hidden; the message text is left
     * unchanged.
     */
    public void startLoading() {
        this.setVisibility(View.VISIBLE);
        if(mLoadingProgressView.getVisibility()!=View.VISIBLE){
            mLoadingProgressView.setVisibility(View.VISIBLE);
        }
    }
    public void stopLoading() {
        // GONE removes the panel from layout so it takes no space; the spinner's own visibility is
        // not touched, so the next startLoading shows it as before.
        this.setVisibility(View.GONE);
    }
}
