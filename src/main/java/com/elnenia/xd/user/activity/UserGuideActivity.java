package com.elnenia.xd.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.elnenia.xd.user.JiajiaApplication;
import com.elnenia.xd.user.MainActivity;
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
					gotoLoaction();
				} else {
					gotoMainPage(info);
				}
				finish();
			}
		});
	}

	private void gotoLoaction() {
		Intent in = new Intent(this, LocationSearchActivity.class);
		in.putExtra(IndexActivity.STARTING_APP, true);
		startActivity(in);
	}

	private void gotoMainPage(LiveAreaInfo info) {
		Intent intent = new Intent(JiajiaApplication.getInstance(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("liveareainfo", info);
		intent.putExtra(MainActivity.INTENT_FROM, MainActivity.INTENT_FROM_INDEX);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
	}
}
