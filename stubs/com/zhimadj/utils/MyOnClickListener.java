// Replacement of the maker's library class com.zhimadj.utils.MyOnClickListener: a click listener whose subclasses implement myOnClick.
package com.zhimadj.utils;

import android.view.View;

public abstract class MyOnClickListener implements View.OnClickListener
{
	@Override
	public void onClick(View view)
	{
		myOnClick(view);
	}

	protected abstract void myOnClick(View view);
}
