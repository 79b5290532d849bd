/*
 * Base activity that the app's screens extend. onCreate takes the shared config and stat service
 * from the application, builds key-value storage and a ProfileController, and registers a receiver
 * that sends login and logout broadcasts to two overridable hooks. Each onResume/onPause pair
 * records one page-stay record. The resume side stamps the arrival time and the delay since the
 * previous page was left. The pause side stamps the leave time, stores it as the "from" page for
 * the next activity, queues the JSON to statService and reports to MobclickAgent. Navigation
 * overrides add slide transitions, and handleFilter turns a server code 900 into a logout and a
 * login prompt.
 */
package com.elnenia.xd.user.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.elnenia.xd.user.JiajiaApplication;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.view.ProfileController;
import com.zhimadj.utils.Jackson;
import com.zhimadj.utils.LogUtils;
import com.zhimadj.utils.ShareConfig;
import com.zhimadj.utils.stat.StatService;
import com.zhimadj.utils.stat.bean.StatPage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UMengActivity extends FragmentActivity{
	
	public String className;	
	private LoginReceiver _receiver;
	
	protected	ProfileController _profileController;
	public JiajiaApplication	myApp;
	public		ShareConfig config;
	public		StatService statService;
	public		IKvStorage kvStorage;
	
	/**
	 * Millisecond timestamps: the previous page's leave time read from config, this page's leave
	 * time, and this page's arrival time.
	 */
	private		long tj_from_page_leave_time_ms;
	private		long tj_leave_time_ms;
	private		long tj_access_time_ms;
	public		StatPage statPage;
	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Reads config and kvStorage, so it depends on onCreate having run.
	 */
	private void stat_page_start() {
		tj_access_time_ms = System.currentTimeMillis();
		tj_from_page_leave_time_ms = config.getLong("LEAVE_TIME_FROM_PAGE"); //毫秒
		
		statPage = new StatPage();
		statPage.session = config.getString("SESSION");
		statPage.type = "USER_PAGE_STAY";
		statPage.from = config.getString("FROM_PAGE");
		statPage.page = getClass().getSimpleName();
		statPage.access_time = sdf.format(new Date());

		// A stored 0 gives "0". Otherwise the seconds since the previous page paused are used. For
		// example, a leave at 10 000 ms and an arrival at 12 500 ms give 2, because the division
		// truncates.
		if (tj_from_page_leave_time_ms == 0) {
			statPage.switch_elapse = "0";
		} else {
			long switch_elapse = (tj_access_time_ms - tj_from_page_leave_time_ms)/1000;
			statPage.switch_elapse = Long.toString(switch_elapse);
		}
		statPage.token = kvStorage.getString("token", "");
		statPage.user_id = kvStorage.getString("uid", "");
		
		LogUtils.d("stat_page_start()--->" + className);
		MobclickAgent.onPageStart(className);
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Uses the statPage built in the last stat_page_start. The stay is whole seconds, so 65 999 ms
	 * gives 65. The leave time and page name it saves become the next page's from and
	 * switch_elapse.
	 */
	private void stat_page_end() {
		tj_leave_time_ms = System.currentTimeMillis();
		config.setValue("LEAVE_TIME_FROM_PAGE", tj_leave_time_ms);
		config.setValue("FROM_PAGE", statPage.page);
		
		statPage.leave_time = sdf.format(new Date());
		
		long stay_elapse = (tj_leave_time_ms-tj_access_time_ms)/1000;
		statPage.stay_elapse = Long.toString(stay_elapse);
		
		String json = Jackson.toJson(statPage);
		LogUtils.d("stat_page_end()--->" + className);
		statService.add(json);
		
		MobclickAgent.onPageEnd(className);
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		className = getClass().getSimpleName();
		LogUtils.d(className + ".onCreate()");
		
		// config and statService must be set here, before onResume starts the page stats that use
		// them.
		myApp = (JiajiaApplication) getApplication();
		config = myApp.config;
		statService = myApp.statService;
		kvStorage = (IKvStorage) KvFactory.createInterface(this);
		
		_profileController = new ProfileController(getApplicationContext(), new Handler());
		_receiver = new LoginReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("user_login_action");
		intentFilter.addAction("user_logout_action");
		// This registration is paired with the unregisterReceiver in onDestroy.
		registerReceiver(_receiver, intentFilter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LogUtils.d(className + ".onStart()");
	}
	
	@Override
	protected void onResume() {
		LogUtils.d(className + ".onResume()");
		super.onResume();
		// Called after super.onResume. onPause records before calling super.
		stat_page_start();
	}
	
	@Override
	protected void onPause() {
		LogUtils.d(className + ".onPause()");
		stat_page_end();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		LogUtils.d(className + ".onStop()");
		super.onStop();
	}
	
	/**
	 * Android's overridePendingTransition must follow startActivity or finish directly, so each
	 * navigation override calls it right after.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		animEnter();
	}
	
	/**
	 * Same as startActivity, but lets the caller skip the slide.
	 */
	public void startActivity(Intent intent, boolean anim) {
		super.startActivity(intent);
		if (anim)
			animEnter();
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		animEnter();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		animExit();
	}
	
	protected void onBackPressed(boolean anim) {
		super.onBackPressed();
		if (anim)
			animExit();
	}
	
	@Override
	protected void onDestroy() {
		LogUtils.d(className + ".onDestroy()");
		unregisterReceiver(_receiver);
		super.onDestroy();
	}
	
	protected void animExit() {
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	protected void animEnter() {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	protected void finish(boolean anim) {
		finish();
		if (anim)
			animExit();
	}
	
	/**
	 * Returns true when it handled the error, so the caller can stop its own error handling.
	 */
	protected boolean handleFilter(Object exception) {
		if (exception != null && exception instanceof ServerException) {
			ServerException serviceException = (ServerException) exception;
			// 900: token is no longer valid
			if (serviceException.getCode() == 900) {
				// Clears the token and broadcasts a logout, so every registered activity runs
				// onUserLogout. It then shows the server's message and opens LoginActivity with a
				// title extra.
				_profileController.clearToken();
				getApplicationContext().sendBroadcast(
						new Intent("user_logout_action"));
				Toast.makeText(getApplicationContext(), serviceException.getMsg(),
					Toast.LENGTH_SHORT).show();
				
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("title", "为方便查看订单，请验证手机");
				startActivity(intent);
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Empty hooks. Subclasses override them to react to the login and logout broadcasts.
	 */
	protected void onUserLogin() {
	}
	
	protected void onUserLogout() {
	}
	
	/**
	 * Registered in onCreate. It maps the two action strings to the hooks and ignores any other
	 * action.
	 */
	public class LoginReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("user_login_action".equals(action)) {
				onUserLogin();
			} else if ("user_logout_action".equals(action)) {
				onUserLogout();
			}
		}
	}
}
