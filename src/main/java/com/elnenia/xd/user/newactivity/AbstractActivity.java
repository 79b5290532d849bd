/*
 * Base screen for the app's activities: onCreate builds a shared frame with head, body and bottom
 * containers and a progress bar, then calls the subclass hooks in a fixed order: initialize,
 * loadHead, loadBody, loadData. Subclasses set their display flags inside initialize, because
 * onCreate reads them right after to choose the theme and full-screen mode. The lifecycle
 * callbacks log each step and pair the Umeng session calls in onResume and onPause. Clicks pass a
 * 500 ms check before they reach setOnClickListener.
 */
package com.elnenia.xd.user.newactivity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elnenia.xd.user.JiajiaApplication;
import com.elnenia.xd.user.R;
import com.zhimadj.utils.LogUtils;
import com.zhimadj.utils.MyOnClickListener;
import com.zhimadj.utils.SysUtils;
import com.zhimadj.utils.ToastBox;

public abstract class AbstractActivity extends Activity implements View.OnClickListener{

	protected String className;
	protected boolean canfresh = true;
	protected boolean isExit = false;
	public boolean isRoot = false;
	/**
	 * Set true in onStart and false in onStop.
	 */
	protected boolean isActive;
	public JiajiaApplication myApp;



	protected boolean isShowTitleBar = false;
	protected boolean isFullScreen = false;

	protected boolean isTitleBack = false;
	protected boolean isTitleRight = false;

	protected View view;
	protected LayoutInflater inflater;
	protected ProgressBar progress;

	protected LinearLayout head;
	protected LinearLayout body;

	protected LinearLayout bottom;

	public ImageView backImage;
	public TextView captionText;
	public View spliter;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		className = this.getClass().getSimpleName();
		LogUtils.d(className + ".onCreate()");
		myApp = (JiajiaApplication)this.getApplicationContext();
		// Runs before setTheme and super.onCreate so that the flags a subclass sets here decide
		// the theme; setting them in loadHead or later does not change it.
		initialize();
		if (!isShowTitleBar) {
			this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
			if (isFullScreen) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN); // 使用代码实现全屏显示
			}
		}
		// The theme and window flags are set before super.onCreate and setContentView so that they
		// apply when the window is built.
		super.onCreate(savedInstanceState);
		view = View.inflate(this, R.layout.activity, null);
		
		head = (LinearLayout)view.findViewById(R.id.head);
		body = (LinearLayout)view.findViewById(R.id.body);
		bottom = (LinearLayout)view.findViewById(R.id.bottom);
		progress = (ProgressBar)view.findViewById(R.id.progress);
        setContentView(view);
        
		// Assigned before the load hooks because loadTitleSimple inflates with it.
		inflater = LayoutInflater.from(this);
		try {
			loadHead();
			loadBody();
			loadData();
		} catch (Exception e) {
			// A failing hook is only printed, and the screen stays up with whatever the earlier
			// hooks built.
			e.printStackTrace();
		}
	}


	@Override
	protected void onStart() {
		LogUtils.d(className+".onStart()");
		super.onStart();
		isActive = true;
	}

	@Override
	protected void onResume() {
		LogUtils.d(className+".onResume()");
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		LogUtils.d(className+".onPause()");
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		LogUtils.d(className+".onStop()");
		super.onStop();
		isActive = false;
	}

	@Override
	protected void onDestroy() {
		LogUtils.d(className+".onDestroy()");
		super.onDestroy();
	}
	
	protected abstract void initialize();
	protected abstract void loadHead();
	protected abstract void loadBody();
	protected abstract void loadData();
	protected abstract void setOnClickListener(View v);

	@Override
	public void onClick(View v) {
		// Forwards to the subclass only when SysUtils.isClick(500) returns true; otherwise the
		// click is dropped.
		if(SysUtils.isClick(500))
			setOnClickListener(v);
	}
	
	public void ToastErrorRequest(){
		ToastBox.showBottom(this, "请求失败，请稍后再试...");
	}
	public void DialogErrorNet(){
		ToastBox.showBottom(this, "网络连接失败，请稍后再试...");
	}

	/**
	 * Call from loadHead or later, because it needs head and inflater from onCreate. It adds the
	 * simple title bar to head, then finds its views through the activity, which works because
	 * head is already in the content view. The back button is made visible and wired to finish()
	 * only when isTitleBack is true.
	 */
	protected void loadTitleSimple(String caption) {
		LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout title_simple = (LinearLayout) inflater.inflate(R.layout.activity_title_simple, null);
		head.addView(title_simple, titleLayoutParams);
		backImage = (ImageView) findViewById(R.id.title_simple_back);
		captionText = (TextView) findViewById(R.id.title_simple_caption);
		spliter = findViewById(R.id.title_simple_spliter);
		captionText.setText(caption);
		if (isTitleBack) {
			backImage.setVisibility(View.VISIBLE);
			backImage.setOnClickListener(new MyOnClickListener() {
				@Override
				public void myOnClick(View v) {
					finish();
				}
			});
		}
	}


}
