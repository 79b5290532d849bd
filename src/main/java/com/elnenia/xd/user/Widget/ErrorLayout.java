/*
 * Shows an error state built from an inflated layout with an image, a message and a clickable text
 * button. Callers can set each one's content, the button's click handler, and whether the image
 * and message are shown. Every constructor calls init, so the three child views are found before
 * any setter runs.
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

public class ErrorLayout extends RelativeLayout {

	private ImageView mErrorImg = null;
	private TextView mErrorMsg = null;
	private TextView mErrorBtn = null;
		
	public ErrorLayout(Context context) {
		super(context);
		init();
	}

	public ErrorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public ErrorLayout(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}

	
	
	private void init(){
		LayoutInflater mLayoutInflater=(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this with attachToRoot true adds the inflated children to this layout and
		// returns this layout itself, so the lookups below search its own children.
		ViewGroup layoutView=(ViewGroup) mLayoutInflater.inflate(R.layout.error_layout,this,true);
		mErrorImg= (ImageView) layoutView.findViewById(R.id.error_image);
		mErrorMsg= (TextView) layoutView.findViewById(R.id.error_message);
		mErrorBtn = (TextView) layoutView.findViewById(R.id.error_btn);
	}
	
	
	public void setErrorMsg(String _value){
		mErrorMsg.setText(_value);
	}
	
	public void setErrorImg(int _valueRes){
		mErrorImg.setImageResource(_valueRes);
	}
	
	public void setFixActionLisener(View.OnClickListener _value){
		mErrorBtn.setOnClickListener(_value);
	}
	
	public void setFixActionTitle(String _value){
		mErrorBtn.setText(_value);
	}
	
	/**
	 * INVISIBLE hides the image and message but keeps their space; the button is left as it is in
	 * both cases.
	 */
	public void setNetError(boolean _value){
		if(_value){
			mErrorMsg.setVisibility(View.VISIBLE);
			mErrorImg.setVisibility(View.VISIBLE);
		}else{
			mErrorMsg.setVisibility(View.INVISIBLE);
			mErrorImg.setVisibility(View.INVISIBLE);
		}
	}
}
