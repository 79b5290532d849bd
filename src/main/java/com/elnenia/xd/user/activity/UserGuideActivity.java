package com.elnenia.xd.user.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.view.MainController;

/**
 * First-run guide, shown once per app version by IndexActivity. The splash is already finished,
 * so its start button goes on as the splash would: to the live-area choice when none is stored,
 * else to MainActivity.
 */
public class UserGuideActivity extends UMengActivity {

	private MainController mMainController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_guide);
		mMainController = new MainController(getApplicationContext(), new Handler());
		findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LiveAreaInfo info = mMainController.getLiveInfo();
				if (info == null) {
					IndexActivity.gotoLoaction(UserGuideActivity.this);
				} else {
					IndexActivity.gotoMainPage(UserGuideActivity.this, info);
				}
				finish();
			}
		});
	}
}
