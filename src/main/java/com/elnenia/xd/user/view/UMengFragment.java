/*
 * A Fragment base class that, on attach, takes the application's shared config, stat service and
 * key-value storage and registers a receiver for login and logout broadcasts, which it unregisters
 * in onDestroy. stat_page_start and stat_page_end build one page-stay record per visit. They pass
 * state between pages through config: end stores this page's leave time and name, and the next
 * page's start reads them back to compute switch time. stat_page_end only reports a record that
 * stat_page_start created. handleFilter turns server error code 900 into a logout broadcast and a
 * trip to LoginActivity.
 */
package com.elnenia.xd.user.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.elnenia.xd.user.JiajiaApplication;
import com.elnenia.xd.user.R;
import com.elnenia.xd.user.activity.LoginActivity;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.zhimadj.utils.Jackson;
import com.zhimadj.utils.LogUtils;
import com.zhimadj.utils.ShareConfig;
import com.zhimadj.utils.stat.StatService;
import com.zhimadj.utils.stat.bean.StatPage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UMengFragment extends Fragment {

	
	protected ProfileController _profileController;
    public String className;
	public JiajiaApplication myApp;// 全局变量
	public IKvStorage kvStorage;
	public StatService statService;
	public ShareConfig config;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public Activity mActivity;
	public StatPage statPage;
	/**
	 * Set when stat_page_start runs before onAttach has supplied config, so onResume can retry
	 * once config exists.
	 */
	private boolean   isNeedStatPageStart = false;
	private long      tj_access_time_ms;
	/**
	 * switch_elapse is whole seconds from the previous page's stored leave time to now, e.g. left
	 * at 10000 ms and entered at 13500 ms gives (13500-10000)/1000 = "3". A stored leave time of 0
	 * gives "0".
	 */
	public void stat_page_start(){
		if(config!=null){
			isNeedStatPageStart = false;
			tj_access_time_ms   = System.currentTimeMillis();
			tj_from_page_leave_time_ms  = config.getLong("LEAVE_TIME_FROM_PAGE");
			statPage            = new StatPage();
			statPage.session    = config.getString("SESSION");
			statPage.type       = "USER_PAGE_STAY";
			statPage.from       = config.getString("FROM_PAGE");
			statPage.page       = this.getClass().getSimpleName();
			statPage.access_time= sdf.format(new Date());
			if(tj_from_page_leave_time_ms==0 ){
				statPage.switch_elapse = "0";
			}else {
		  	    statPage.switch_elapse = Long.toString((tj_access_time_ms-tj_from_page_leave_time_ms)/1000);	
			}
			// Token and uid fall back to empty strings when storage has none.
			statPage.token      = kvStorage.getString("token", "");
			statPage.user_id    = kvStorage.getString("uid", "");
			LogUtils.d("stat_page_start()--->"+className);
			MobclickAgent.onPageStart(className);
		}else{
			isNeedStatPageStart = true;
		}
	}
	
	private long tj_leave_time_ms;
	private long tj_from_page_leave_time_ms;
	/**
	 * Does nothing unless config exists and stat_page_start has built statPage. The two values
	 * written to config here become the next page's FROM_PAGE and switch-time base. For
	 * stay_elapse, entered at 1000 ms and left at 62900 ms gives "61", because integer division
	 * truncates.
	 */
	public void stat_page_end(){
		if(config!=null&& statPage!=null){
			tj_leave_time_ms = System.currentTimeMillis();
			config.setValue("LEAVE_TIME_FROM_PAGE", tj_leave_time_ms);
			config.setValue("FROM_PAGE", statPage.page);
			statPage.leave_time = sdf.format(new Date());
			statPage.stay_elapse= Long.toString((tj_leave_time_ms-tj_access_time_ms)/1000);//当前系统时间-进入页面的系统时间=停留时间s
		    String s = Jackson.toJson(statPage);
		    LogUtils.d("stat_page_end()--->"+className+"--->"+s);
		    statService.add(s);
		    MobclickAgent.onPageEnd(className);
		}
	}
	
	/** 强类型转换*/
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept in a field because later steps use it after this callback: the logout broadcast,
		// the transitions and unregistering in onDestroy.
		mActivity   = getActivity();
		className   = this.getClass().getSimpleName();
LogUtils.d(className+".onAttach()");
		myApp       = (JiajiaApplication) mActivity.getApplication();
		config      = myApp.config;
		statService = myApp.statService;
		kvStorage = (IKvStorage) KvFactory.createInterface(activity);
		
        // Registered on the attaching activity; onDestroy unregisters through mActivity, so the
        // two must stay the same activity.
        _receiver = new LoginBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LoginBroadcastReceiver.ACTION_USER_LOGIN);
        filter.addAction(LoginBroadcastReceiver.ACTION_USER_LOGOUT);
        activity.registerReceiver(_receiver, filter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LogUtils.d(className+".onResume()");
		if (isNeedStatPageStart) {
			stat_page_start();
		}
	}
	
	@Override
	public void onPause() {
LogUtils.d(className+".onPause()");
		super.onPause();
	}
	
	/** 页左进右出效果*/
	@Override
    public void startActivity(Intent intent) {
    	super.startActivity(intent);
    	// Runs after the launch call so the slide-in and slide-out animation replaces the default
    	// transition.
    	mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
    	super.startActivityForResult(intent, requestCode);
    	mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    
    
    /**
     * 用户登录/注销广播接收
     */
    private LoginBroadcastReceiver _receiver ;
	public class LoginBroadcastReceiver extends BroadcastReceiver{
    	public final static String ACTION_USER_LOGIN = "user_login_action";
        public final static String ACTION_USER_LOGOUT = "user_logout_action";

    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USER_LOGIN.equals(action)) {
                onUserLogin();
            }else if (ACTION_USER_LOGOUT.equals(action)) {
                onUserLogout();
            }
        }
    }
    /** 用户登录消息处理,由子类实现*/
    protected void onUserLogin() {}
    
    /** 用户注销消息处理,由子类实现*/
    protected void onUserLogout() {}
    
    @Override
    public void onDestroy() {
        mActivity.unregisterReceiver(_receiver);
LogUtils.d(className+".onDestroy()");    	
        super.onDestroy();
       
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
LogUtils.d(className+".onCreate()");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
LogUtils.d(className+".onCreateView()");
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	@Override
	public void onStop() {
LogUtils.d(className+".onStop()");
		super.onStop();
	}
	@Override
	public void onStart() {
		super.onStart();
LogUtils.d(className+".onStart()");
	}
	@Override
	public void onDetach() {
LogUtils.d(className+".onDetach()");
		super.onDetach();
	}
	
	/**
	 * Returns true only for a ServerException with code 900, after logging the user out and
	 * opening login. Null, non-exception results and other codes return false with no side
	 * effects.
	 */
	public boolean handleFilter(Object result){
		boolean isBack = false;
		if(result!=null){
		    if(result instanceof ServerException){
			   ServerException e = (ServerException)result;
			   if(e.getCode() == 900){
					// The controller is created on first need and reused on later calls.
					if(_profileController == null) {
		       			_profileController = new ProfileController(mActivity,new Handler());
			       	}
			       	_profileController.clearToken();
			       	// Every fragment with a registered receiver, this one included, gets
			       	// onUserLogout from this broadcast.
			       	mActivity.sendBroadcast(new Intent(LoginBroadcastReceiver.ACTION_USER_LOGOUT));
			       	Toast.makeText(mActivity, e.getMsg(), Toast.LENGTH_SHORT).show();
			    	Intent intent = new Intent(mActivity,LoginActivity.class);
			    	intent.putExtra("title", "为方便查看订单，请验证手机");
			    	// Goes through the overridden startActivity, so the slide transition applies.
			    	startActivity(intent);
			    	isBack = true;
			   }
		   }
		}
		return isBack;
	}
}
