/*
 * A RelativeLayout row for the personal-center list that exposes its text, sub-text, icon, arrow,
 * tip dot and right text views as public fields for callers to set.
 */
package com.elnenia.xd.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.xd.user.R;

/**
 * 个人中心列表项
 */
public class SettingItemView extends RelativeLayout {

    public TextView tvText;
    public TextView tvSubText;
    public ImageView imageIcon;
    public ImageView imageArrow;
    public ImageView imageTip;
    public TextView rightText;

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The children exist only once inflation finishes, so these fields stay null until then; a
        // layout missing one of these ids leaves that field null.
        super.onFinishInflate();
        tvText = (TextView) findViewById(R.id.item_text);
        imageIcon = (ImageView) findViewById(R.id.item_icon);
        imageArrow = (ImageView) findViewById(R.id.item_arrow);
        tvSubText = (TextView) findViewById(R.id.item_sub_text);
        rightText = (TextView) findViewById(R.id.item_right_arrow_text);
        imageTip = (ImageView) findViewById(R.id.item_point_tip);
    }

}
