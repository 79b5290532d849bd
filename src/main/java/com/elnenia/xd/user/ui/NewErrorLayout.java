/*
 * Inflates new_error_layout into this RelativeLayout and exposes its image, message and button
 * views as public fields, so callers can set the error picture, text and button handling directly.
 * Each constructor calls init after the superclass constructor, so the fields are filled once
 * construction returns.
 */
package com.elnenia.xd.user.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.xd.user.R;

public class NewErrorLayout extends RelativeLayout
{
    
    public TextView   mErrorBtn;
    public ImageView  mErrorImg;
    public TextView   mErrorMsg;

    public NewErrorLayout(Context context)
    {
        super(context);
        init();
    }

    public NewErrorLayout(Context context, AttributeSet atts, int defStyle)
    {
        super(context, atts, defStyle);
        init();
    }

    public NewErrorLayout(Context context, AttributeSet atts)
    {
        super(context, atts);
        init();
    }
    private void init()
    {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this as root and attachToRoot true, the inflated children are added to this layout
        // and the returned view is this layout itself, so the lookups below search its own
        // subtree.
        ViewGroup parent = (ViewGroup)inflater.inflate(R.layout.new_error_layout, this, true);
        mErrorImg = (ImageView)parent.findViewById(R.id.new_error_image);
        mErrorMsg = (TextView)parent.findViewById(R.id.new_error_message);
        mErrorBtn = (TextView)parent.findViewById(R.id.new_error_btn);
    }
}
