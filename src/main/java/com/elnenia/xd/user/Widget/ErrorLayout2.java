/*
 * Compound view that inflates el_layout2 into itself and shows an error image, a message and a
 * clickable fix action. Each constructor calls initViews, so the three child references are set
 * before any setter can run. The setters pass their values straight to those children.
 */
package com.elnenia.xd.user.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.xd.user.R;

public class ErrorLayout2 extends RelativeLayout {

    private ImageView errorImageView;
    private TextView errorMsgView;
    private TextView fixActionView;

    public ErrorLayout2(Context context) {
        super(context);
        this.initViews();
    }

    public ErrorLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    public ErrorLayout2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's children are added to this RelativeLayout and
        // inflate returns this view, so the lookups below search this layout's own children.
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.el_layout2, this, true);
        this.errorImageView = (ImageView) container.findViewById(R.id.errorImageView);
        this.errorMsgView = (TextView) container.findViewById(R.id.errorMsgView);
        this.fixActionView = (TextView) container.findViewById(R.id.fixActionView);
    }

    /**
     * The setters assume that el_layout2 defines all three ids; a missing id would leave its field
     * null, and the setter that uses it would then throw.
     */
    public void setErrorMsg(String msg) {
        this.errorMsgView.setText(msg);
    }

    public void setErrorImg(int resId) {
        this.errorImageView.setImageResource(resId);
    }

    public void setFixActionLisener(View.OnClickListener l) {
        this.fixActionView.setOnClickListener(l);
    }

    public void setFixActionTitle(String title) {
        this.fixActionView.setText(title);
    }

}
