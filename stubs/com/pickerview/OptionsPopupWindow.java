// Stand-in for the pickerview library's options picker: a bottom PopupWindow with two linked wheels and a confirm button.
package com.pickerview;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

public class OptionsPopupWindow extends PopupWindow {

	public interface OnOptionsSelectListener {
		void onOptionsSelect(int options1, int option2, int options3);
	}

	private final NumberPicker mWheel1;
	private final NumberPicker mWheel2;
	private ArrayList<String> mOptions1 = new ArrayList<String>();
	private ArrayList<ArrayList<String>> mOptions2 = new ArrayList<ArrayList<String>>();
	private boolean mLinkage;
	private OnOptionsSelectListener mListener;

	public OptionsPopupWindow(Context context) {
		super(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		LinearLayout bar = new LinearLayout(context);
		bar.setBackgroundColor(Color.LTGRAY);
		Button cancel = new Button(context);
		cancel.setText("取消");
		Button submit = new Button(context);
		submit.setText("确定");
		View space = new View(context);
		bar.addView(cancel);
		bar.addView(space, new LinearLayout.LayoutParams(0, 1, 1f));
		bar.addView(submit);
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout wheels = new LinearLayout(context);
		wheels.setGravity(Gravity.CENTER_HORIZONTAL);
		mWheel1 = new NumberPicker(context);
		mWheel2 = new NumberPicker(context);
		mWheel1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mWheel2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		wheels.addView(mWheel1, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		wheels.addView(mWheel2, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		root.addView(wheels);

		mWheel1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (mLinkage) {
					fillWheel2(newVal, 0);
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null && !mOptions1.isEmpty()) {
					// The third index is always 0, because this stub has only two wheels, whereas
					// the library picker can also show a third.
					mListener.onOptionsSelect(mWheel1.getValue(),
							mOptions2.isEmpty() ? 0 : mWheel2.getValue(), 0);
				}
				dismiss();
			}
		});

		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setPicker(null, null, true);
	}

	/**
	 * The first wheel shows options1Items; with linkage the second shows the list of
	 * options2Items at the first wheel's position. Null lists leave the wheels empty.
	 */
	public void setPicker(ArrayList<String> options1Items, ArrayList<ArrayList<String>> options2Items,
			boolean linkage) {
		mOptions1 = options1Items != null ? options1Items : new ArrayList<String>();
		mOptions2 = options2Items != null ? options2Items : new ArrayList<ArrayList<String>>();
		mLinkage = linkage;
		fill(mWheel1, mOptions1, 0);
		mWheel2.setVisibility(mOptions2.isEmpty() ? View.GONE : View.VISIBLE);
		fillWheel2(0, 0);
	}

	public void setSelectOptions(int option1, int option2) {
		fill(mWheel1, mOptions1, option1);
		fillWheel2(mWheel1.getValue(), option2);
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
		mListener = listener;
	}

	private void fillWheel2(int option1, int option2) {
		int index = mLinkage ? option1 : 0;
		fill(mWheel2, index < mOptions2.size() ? mOptions2.get(index) : new ArrayList<String>(), option2);
	}

	private static void fill(NumberPicker wheel, ArrayList<String> items, int selected) {
		String[] values = items.isEmpty() ? new String[] { "" } : items.toArray(new String[0]);
		wheel.setDisplayedValues(null);
		wheel.setMinValue(0);
		wheel.setMaxValue(values.length - 1);
		wheel.setDisplayedValues(values);
		wheel.setWrapSelectorWheel(false);
		wheel.setValue(Math.max(0, Math.min(selected, values.length - 1)));
	}
}
