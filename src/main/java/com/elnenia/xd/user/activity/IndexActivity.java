/*
 * Splash screen: onCreate starts a new session id, shows a disk-cached startup picture whose time
 * window covers now (otherwise the bundled image), and starts push, analytics and profile work.
 * onResume schedules MSG_START_MAIN after 2 seconds and onPause cancels it. When the message
 * fires, the handler opens the user guide if the stored guide version differs from the app
 * version; otherwise it opens location search or the main page, depending on whether a live area
 * is saved, and then finishes. Startup-list messages from the controllers load a current picture
 * into the view.
 */
package com.elnenia.xd.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.elnenia.xd.user.JiajiaApplication;
import com.elnenia.xd.user.MainActivity;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.model.LiveAreaInfo;
import com.elnenia.xd.user.model.PicInfo;
import com.elnenia.xd.user.util.Utils;
import com.elnenia.xd.user.view.IndexController;
import com.elnenia.xd.user.view.MainController;
import com.elnenia.xd.user.view.ProfileController;
import com.zhimadj.utils.ImageCache;
import com.zhimadj.utils.LogUtils;
import com.zhimadj.utils.StrUtils;

import java.io.File;
import java.util.List;

public class IndexActivity extends UMengActivity {

	private IndexController mIndexController;
	private ProfileController mProfileController;
	private ImageView mStartupView;
	private static final int MSG_START_MAIN = 101;
	private MainController mMainController;
	public static final String STARTING_APP = "STARTING_APP";

	/**
	 * Handles the delayed route message and the startup-list replies posted by the controllers
	 * that onCreate builds with this handler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_MAIN: {
				String version = Utils.getVersionName(JiajiaApplication.getInstance());
				String guideVersion = mIndexController.getUserGuideVersion();
				// Any version change, first install included, shows the guide once and stores the
				// version, so later launches skip it.
				if (!version.equals(guideVersion)) {
					mIndexController.setUserGuideVersion(version);
					gotoGuidePage();
				} else {
					LiveAreaInfo info = mMainController.getLiveInfo();
					if (info == null) {
						// With no saved live area the user picks a location first; the
						// STARTING_APP extra marks that this came from launch.
						gotoLoaction(IndexActivity.this);
					} else {
						gotoMainPage(IndexActivity.this, info);
					}
				}
				finish();
			}
				break;
			case IndexController.MSG_GET_STARTUP_LIST_SUCC:{
				List<PicInfo> pics = (List<PicInfo>) msg.obj;
				if(pics != null){
					// Times are compared in seconds; a picture counts when start_date <= now <
					// end_date.
					long curTime = System.currentTimeMillis() / 1000L;
					for(PicInfo pic: pics){
						if(curTime < pic.end_date && curTime >= pic.start_date){
							ImageCache.loadImage(pic.image, mStartupView, R.drawable.index);
							// The first picture in list order whose window covers now is loaded,
							// while onCreate prefers the latest start_date.
							return;
						}
					}
				}
				break;
			}
			}
		}
	};

	private void gotoGuidePage() {
		Intent intent = new Intent(JiajiaApplication.getInstance(), UserGuideActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
	}

	static void gotoLoaction(Activity a) {
		Intent in = new Intent(a, LocationSearchActivity.class);
		in.putExtra(STARTING_APP, true);
		a.startActivity(in);
	}

	static void gotoMainPage(Activity a, LiveAreaInfo info) {
		Intent intent = new Intent(JiajiaApplication.getInstance(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("liveareainfo", info);
		intent.putExtra(MainActivity.INTENT_FROM, MainActivity.INTENT_FROM_INDEX);
		a.startActivity(intent);
		a.overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config.setValue("SESSION", StrUtils.guid());// 给SESSION赋值，每次进入应用会变化。
		mProfileController = new ProfileController(this.getApplicationContext(), mHandler);
		mIndexController = new IndexController(this.getApplicationContext(), mHandler);
		mMainController = new MainController(getApplicationContext(), mHandler);
		setContentView(R.layout.activity_index);
		mStartupView = (ImageView) findViewById(R.id.startup_pic);
		List<PicInfo> pics = mIndexController.getAllStartupPics();
		PicInfo go = null;
		// Among current pictures the latest start_date wins; for example, with windows starting at
		// 100 and 200 that both cover now, the one starting at 200 is picked, and on a tie the
		// earlier list entry is kept.
		if(pics != null){
			long curTime = System.currentTimeMillis() / 1000L;
			for(PicInfo pic: pics){
				if(curTime < pic.end_date && curTime >= pic.start_date){
					if(go == null){
						go = pic;
					}else{
						if(pic.start_date > go.start_date){
							go = pic;
						}
					}
				}
			}
		}
		if(go == null){
			mStartupView.setBackgroundResource(R.drawable.index);
		}else{
			// Only a picture already in the image loader's disk cache is shown here, decoded
			// synchronously; otherwise the bundled image is used.
			DiskCache cache = ImageLoader.getInstance().getDiskCache();
			File f = cache.get(go.image);
			if(f != null){
				if(f.exists()){
					Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
					mStartupView.setImageBitmap(bm);
				}else{
					mStartupView.setBackgroundResource(R.drawable.index);
					
				}
			}else{
				mStartupView.setBackgroundResource(R.drawable.index);
			}
		}
		PushManager.getInstance().initialize(this.getApplicationContext());
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this.getApplicationContext());
		mProfileController.uploadDeviceInfo();
		mProfileController.refreshToken();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.d("deviceId = " + Utils.getDeviceInfo(this));
		LogUtils.d("channel = " + getChannel());
		mHandler.sendEmptyMessageDelayed(MSG_START_MAIN, 2000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Back, or leaving the splash, drops the pending route; onResume starts the 2 seconds again.
		mHandler.removeMessages(MSG_START_MAIN);
	}
	
	public int getChannel() {
		int res = 0;
		try {
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			// The channel is read as an int from manifest meta-data; when the package lookup fails
			// the result stays 0.
			res = appInfo.metaData.getInt("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return res;
	}

}
