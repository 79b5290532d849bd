/*
 * Manages the signed-in user's account using a key-value store, a serialized profile file and an
 * HTTP scheduler. Each network operation builds a task with a fresh private ITaskCallback, records
 * that callback against the caller's ManagerCallback in a map for that operation, and queues the
 * task. When the task reports back, the inner callback removes its entry and forwards success or
 * failure to the caller. Login and profile refresh also persist the returned profile and rebuild
 * the cached MySelfInfo, while clearToken wipes the stored token, uid and profile. Startup
 * pictures skip the network helpers and go straight to the database.
 */
package com.elnenia.xd.user.logic;

import android.content.Context;
import android.text.TextUtils;

import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.db.DBOperatorImpl;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.kvstorage.KvStorage;
import com.elnenia.xd.user.model.MySelfInfo;
import com.elnenia.xd.user.model.PicInfo;
import com.elnenia.xd.user.model.ProfileInfo;
import com.elnenia.xd.user.net.HttpDecor;
import com.elnenia.xd.user.net.HttpScheduler;
import com.elnenia.xd.user.task.FeedBackTask;
import com.elnenia.xd.user.task.GetStartupPicTask;
import com.elnenia.xd.user.task.GetVouchersListTask;
import com.elnenia.xd.user.task.ITask;
import com.elnenia.xd.user.task.ITaskCallback;
import com.elnenia.xd.user.task.LoginTask;
import com.elnenia.xd.user.task.LogoutTask;
import com.elnenia.xd.user.task.RefreshProfileInfoTask;
import com.elnenia.xd.user.task.RefreshTokenTask;
import com.elnenia.xd.user.task.RequestAuthcodeTask;
import com.elnenia.xd.user.task.UploadDeviceInfoTask;
import com.elnenia.xd.user.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileManagerImp implements ProfileManager{
	private final static String TAG = ProfileManagerImp.class.getSimpleName();
	private static ProfileManagerImp mInstance = null;//ProfileManager自身的单例实现
	private Context mContext = null;
	/**
	 * Shared by every object of this class: the constructor runs init only while it is 0 and then
	 * increments it, and release sets it back to 0.
	 */
	private static volatile int mRef = 0;
	private KvStorage mKvStorage;
	private MySelfInfo mMyselfInfo;
	/**
	 * An object built while mInstance is null becomes the shared instance, and one built while
	 * mRef is 0 runs init. Both start empty and release resets both, so the first construction
	 * after either point does both, and later constructions only increment mRef.
	 */
	ProfileManagerImp(Context con){
		mContext = con;
		synchronized (this) {
            if (mInstance == null) {
                mInstance = this;
            }
		}
		if(mRef == 0) {
			init();
		}
		mRef ++;
	}
	
	private void init(){
		// Storage must exist before initMySelfInfo runs, because that method reads the uid from
		// it.
		mKvStorage = (KvStorage) KvFactory.createInterface(mContext);
		initMySelfInfo();
	}
	
	/**
	 * Rebuilds the cached MySelfInfo from the serialized profile file; login success and profile
	 * refresh call it again after rewriting that file.
	 */
	private void initMySelfInfo(){
		Object objProfileInfo = Utils.getOjbFromFile(mContext, "profile_info");
		ProfileInfo profileInfo = null;
		if(objProfileInfo != null){
			profileInfo = (ProfileInfo) objProfileInfo;
			// The uid held in key-value storage replaces whatever uid was serialized with the
			// profile; when the key is missing, the uid becomes an empty string.
			String uid = mKvStorage.getString("uid", "");
			profileInfo.uid = uid;
		}
		
		// A new MySelfInfo is created on every call, so objects returned earlier by getMyselfInfo
		// keep the old data; its profile stays null when no profile object could be read from the
		// file.
		mMyselfInfo = new MySelfInfo();
		mMyselfInfo.mProfileInfo = profileInfo;
	}
	
	

	@Override
	public void release() {
		mInstance = null;
		mRef = 0;
	}

	@Override
	public ComInterface getInstance() {
		return mInstance;
	}
	
	/**
	 * Each request kind has its own map from the per-call inner callback to the caller's
	 * ManagerCallback, so overlapping requests keep separate entries. ConcurrentHashMap rejects
	 * null values, so put throws NullPointerException when statusCallBack is null.
	 */
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mRequestAuthcodeCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
	@Override
	public boolean requestAuthcode(ManagerCallback statusCallBack,
			String phoneNumber) {
		RequestAuthcodeCallback requestAuthcodeCallback = new RequestAuthcodeCallback();
		RequestAuthcodeTask task = new RequestAuthcodeTask(requestAuthcodeCallback, mContext, phoneNumber, 0);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mRequestAuthcodeCallbackMap.put(requestAuthcodeCallback, statusCallBack);
		boolean isSucc = httpScheduler.asyncConnect(task);
		// The caller's callback is registered before the task is queued, so a quick reply finds it.
		// On false it is dropped again, and the return value is the caller's only signal.
		if(!isSucc){
			mRequestAuthcodeCallbackMap.remove(requestAuthcodeCallback);
		}
		return isSucc;
	}
	
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mRequestVoiceAuthcodeCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
	@Override
	public boolean requestVoiceAuthcode(ManagerCallback statusCallBack,
			String phoneNumber) {
		RequestVoiceAuthcodeCallback requestVoiceAuthcodeCallback = new RequestVoiceAuthcodeCallback();
		// Same as requestAuthcode, except that it passes 1 instead of 0 as the task's last
		// argument and uses its own callback map.
		RequestAuthcodeTask task = new RequestAuthcodeTask(requestVoiceAuthcodeCallback, mContext, phoneNumber, 1);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mRequestVoiceAuthcodeCallbackMap.put(requestVoiceAuthcodeCallback, statusCallBack);
		boolean isSucc = httpScheduler.asyncConnect(task);
		if(!isSucc){
			mRequestVoiceAuthcodeCallbackMap.remove(requestVoiceAuthcodeCallback);
		}
		return isSucc;
	}
	
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mLoginCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
	@Override
	public boolean login(ManagerCallback statusCallBack, String phone,
			String auth, String pushIdentify) {
		LoginCallback loginCallback = new LoginCallback();
		LoginTask task = new LoginTask(loginCallback, mContext, phone, auth, pushIdentify);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mLoginCallbackMap.put(loginCallback, statusCallBack);
		boolean isSucc = httpScheduler.asyncConnect(task);
		if(!isSucc){
			mLoginCallbackMap.remove(loginCallback);
		}
		return isSucc;
	}

	@Override
	public boolean isLogIn() {
		// Login state depends only on a non-empty stored uid, not on the token; clearToken empties
		// the uid, and a profile refresh that returns a non-empty uid sets it.
		return !TextUtils.isEmpty(mKvStorage.getString("uid", ""));
	}

	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mLogoutCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
	@Override
	public boolean logout(ManagerCallback statusCallBack, String token) {
		// The local token, uid and profile are wiped before the request is queued, so the user
		// counts as logged out whether or not the request is queued or succeeds. The token to send
		// must come from the argument, since storage no longer holds it.
		clearToken();
		LogoutCallback taskCallBack = new LogoutCallback();
		LogoutTask task = new LogoutTask(taskCallBack, mContext, token);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mLogoutCallbackMap.put(taskCallBack, statusCallBack);
		boolean isSucc = httpScheduler.asyncConnect(task);
		if(!isSucc){
			mLogoutCallbackMap.remove(taskCallBack);
		}
		return isSucc;
	}
	
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mRefreshTokenCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
	@Override
	public boolean refreshToken(ManagerCallback statusCallBack, String token) {
		RefreshTokenCallback refreshTokenCallback = new RefreshTokenCallback();
		RefreshTokenTask task = new RefreshTokenTask(refreshTokenCallback, mContext, token);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mRefreshTokenCallbackMap.put(refreshTokenCallback, statusCallBack);
		boolean isSucc = httpScheduler.asyncConnect(task);
		if(!isSucc){
			mRefreshTokenCallbackMap.remove(refreshTokenCallback);
		}
		return isSucc;
	}
	
	@Override
	public MySelfInfo getMyselfInfo() {
		// Returns null after clearToken until a login that returns profile data, or a profile
		// refresh, rebuilds it.
		return mMyselfInfo;
	}
	
	@Override
	public boolean refreshProfileInfo(ManagerCallback statusCallBack,
			String token) {
		RefreshProfileCallback profileCallback = new RefreshProfileCallback();
		RefreshProfileInfoTask task = new RefreshProfileInfoTask(profileCallback, mContext, token);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mRefreshProFileInfoCallbackMap.put(profileCallback, statusCallBack);
		boolean isSucc = httpScheduler.asyncConnect(task);
		if(!isSucc){
			mRefreshProFileInfoCallbackMap.remove(profileCallback);
		}
		return isSucc;
	}
	
	
	@Override
	public boolean feedback(ManagerCallback statusCallBack, String feedback) {
		FeedBackCallback taskCallBack = new FeedBackCallback();
		FeedBackTask task = new FeedBackTask(taskCallBack, mContext, feedback);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mFeedbackCallbackMap.put(taskCallBack, statusCallBack);
		boolean isSucc = httpScheduler.asyncConnect(task);
		if(!isSucc){
			mFeedbackCallbackMap.remove(taskCallBack);
		}
		return isSucc;
	}
	
	@Override
	public boolean uploadDeviceInfo(ManagerCallback statusCallBack) {
		UploadDeviceInfoCallback uploadDeviceInfoCallback = new UploadDeviceInfoCallback();
		UploadDeviceInfoTask task = new UploadDeviceInfoTask(uploadDeviceInfoCallback, mContext);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mUploadDeviceInfoCallbackMap.put(uploadDeviceInfoCallback, statusCallBack);
		boolean isSucc = httpScheduler.asyncConnect(task);
		if(!isSucc){
			mUploadDeviceInfoCallbackMap.remove(uploadDeviceInfoCallback);
		}
		return isSucc;
	}
	
	
	@Override
	public boolean getVouchersList(ManagerCallback statusCallBack, int page) {
		VouchersListCallback vouchersListCallback = new VouchersListCallback();
        // Unlike the other tasks here, this constructor takes the context before the callback.
        GetVouchersListTask getVouchersListTask = new GetVouchersListTask(mContext, vouchersListCallback, page);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mVoucharsListCallbackMap.put(vouchersListCallback, statusCallBack);
		boolean isSucc = httpScheduler.asyncConnect(getVouchersListTask);
		if(!isSucc){
			mVoucharsListCallbackMap.remove(vouchersListCallback);
		}
		return isSucc;
	}
	@Override
	public void clearToken() {
		// Blanking uid makes isLogIn return false, and nulling mMyselfInfo makes getMyselfInfo
		// return null until the profile is rebuilt.
		mKvStorage.putString("token", "");
		mKvStorage.putString("uid", "");
		mKvStorage.commit();
		Utils.saveOjbToFile(mContext, "profile_info", null);
		mMyselfInfo = null;
	}
	private class LoginCallback implements ITaskCallback {
		@Override
		public void onCallBack(ITask task, int kResult, Object object) {
			// As in every inner callback here, the entry is removed before dispatch, so each
			// mapping lasts only as long as its request. A result code other than 1 or 2 removes
			// the entry without notifying the caller.
			ManagerCallback statusCallBack = mLoginCallbackMap.remove(this);
			switch (kResult) {
				case 1:
					// On success the result is an array. Element 1, when present, is the profile
					// to write to file and reload, and element 0 is what the caller receives.
					Object[] savedObjs = (Object[])object;
					if(savedObjs[1] != null){
						Utils.saveOjbToFile(mContext, "profile_info", savedObjs[1]);
						initMySelfInfo();
					}
					if(statusCallBack != null) statusCallBack.onSucc(savedObjs[0]);
					break;
				case 2:
					if(statusCallBack != null) statusCallBack.onFail((Exception)object);
					break;
			}
		}
	}
	
	private class LogoutCallback implements ITaskCallback {
		@Override
		public void onCallBack(ITask task, int kResult, Object object) {
			ManagerCallback statusCallBack = mLogoutCallbackMap.remove(this);
			switch (kResult) {
				case 1:
					if(statusCallBack != null) statusCallBack.onSucc(object);
					break;
				case 2:
					if(statusCallBack != null) statusCallBack.onFail((Exception)object);
					break;
			}
		}
	}
	
	private class RefreshTokenCallback implements ITaskCallback {
		@Override
		public void onCallBack(ITask task, int kResult, Object object) {
			ManagerCallback statusCallBack = mRefreshTokenCallbackMap.remove(this);
			switch (kResult) {
				case 1:
					if(statusCallBack != null) statusCallBack.onSucc(object);
					break;
				case 2:
					if(statusCallBack != null) statusCallBack.onFail((Exception)object);
					break;
			}
		}
	}
	private class RequestVoiceAuthcodeCallback implements ITaskCallback {
		@Override
		public void onCallBack(ITask task, int kResult, Object object) {
			ManagerCallback statusCallBack = mRequestVoiceAuthcodeCallbackMap.remove(this);
			switch (kResult) {
				case 1:

					if(statusCallBack != null) statusCallBack.onSucc(object);
					break;
				case 2:
					if(statusCallBack != null) statusCallBack.onFail((Exception)object);
					break;
			}
		}
	}
	
	private class RequestAuthcodeCallback implements ITaskCallback {
		@Override
		public void onCallBack(ITask task, int kResult, Object object) {
			ManagerCallback statusCallBack = mRequestAuthcodeCallbackMap.remove(this);
			switch (kResult) {
				case 1:
					if(statusCallBack != null) statusCallBack.onSucc(object);
					break;
				case 2:
					if(statusCallBack != null) statusCallBack.onFail((Exception)object);
					break;
			}
		}
	}
	
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mRefreshProFileInfoCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
	private class RefreshProfileCallback implements ITaskCallback {
		@Override
		public void onCallBack(ITask task, int kResult, Object object) {
			ManagerCallback statusCallBack = mRefreshProFileInfoCallbackMap.remove(this);
			switch (kResult) {
				case 1:
					ProfileInfo profileInfo = (ProfileInfo)object;
					// An empty uid in the response leaves the stored uid in place. initMySelfInfo
					// below then copies the stored uid into the profile, so a response with an
					// empty uid while storage holds "u1" ends up with uid "u1".
					if(!TextUtils.isEmpty(profileInfo.uid)){
						mKvStorage.putString("uid", profileInfo.uid);
						mKvStorage.commit();
					}
					Utils.saveOjbToFile(mContext, "profile_info", profileInfo);
					initMySelfInfo();
					if(statusCallBack != null) statusCallBack.onSucc(object);
					break;
				case 2:
					if(statusCallBack != null) statusCallBack.onFail((Exception)object);
					break;
			}
		}
	}
	
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mFeedbackCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
	private class FeedBackCallback implements ITaskCallback {
		@Override
		public void onCallBack(ITask task, int kResult, Object object) {
			ManagerCallback statusCallBack = mFeedbackCallbackMap.remove(this);
			switch (kResult) {
				case 1:
					if(statusCallBack != null) statusCallBack.onSucc(object);
					break;
				case 2:
					// Feedback failures reach the caller as a new ServerException built from the
					// original exception's message, whatever exception type the task reported.
					if(statusCallBack != null) statusCallBack.onFail(new ServerException(((Exception)object).getMessage()));
					break;
			}
		}
	}
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mUploadDeviceInfoCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
	private class UploadDeviceInfoCallback implements ITaskCallback {
		@Override
		public void onCallBack(ITask task, int kResult, Object object) {
			ManagerCallback statusCallBack = mUploadDeviceInfoCallbackMap.remove(this);
			switch (kResult) {
				case 1:
					if(statusCallBack != null) statusCallBack.onSucc(object);
					break;
				case 2:
					if(statusCallBack != null) statusCallBack.onFail((Exception)object);
					break;
			}
		}
	}
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mVoucharsListCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
	private class VouchersListCallback implements ITaskCallback {
		@Override
		public void onCallBack(ITask task, int kResult, Object object) {
			ManagerCallback statusCallBack = mVoucharsListCallbackMap.remove(this);
			switch (kResult) {
				case 1:
					if(statusCallBack != null) statusCallBack.onSucc(object);
					break;
				case 2:
					if(statusCallBack != null) statusCallBack.onFail((Exception)object);
					break;
			}
		}
	}
	
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mStartupPicsCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
	private class PicListCallback implements ITaskCallback {
		@Override
		public void onCallBack(ITask task, int kResult, Object object) {
			ManagerCallback statusCallBack = mStartupPicsCallbackMap.remove(this);
			switch (kResult) {
				case 1:
					if(statusCallBack != null) statusCallBack.onSucc(object);
					break;
				case 2:
					if(statusCallBack != null) statusCallBack.onFail((Exception)object);
					break;
			}
		}
	}
	
	/**
	 * Only fetches the picture list for the caller; storing it is a separate step through
	 * saveStartupPics.
	 */
	@Override
	public boolean requestStartupPics(ManagerCallback statusCallBack) {
		PicListCallback picListCallback = new PicListCallback();
		GetStartupPicTask getStartupPicTask = new GetStartupPicTask(mContext, picListCallback);
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		mStartupPicsCallbackMap.put(picListCallback, statusCallBack);
		boolean isSucc = httpScheduler.asyncConnect(getStartupPicTask);
		if(!isSucc){
			mStartupPicsCallbackMap.remove(picListCallback);
		}
		return isSucc;
	}

	@Override
	public boolean saveStartupPics(final ManagerCallback statusCallBack, final ArrayList<PicInfo> infos) {
		// The clear and the insert run in that order on a new background thread, and onSucc(null)
		// is called on that same thread after both finish, not on the caller's thread.
		new Thread(new Runnable() {
			public void run() {
				DBOperatorImpl.getInstance().clearStartupPics();
				DBOperatorImpl.getInstance().addStartupPics(infos);
				if(statusCallBack != null) statusCallBack.onSucc(null);
			}
		}).start();
		// true only means the thread was started; the caller learns that the save has finished
		// through onSucc.
		return true;
	}

	@Override
	public List<PicInfo> getStartupPics(ManagerCallback statusCallBack) {
		// Reads the database on the calling thread and returns the list directly; statusCallBack
		// is never called.
		return DBOperatorImpl.getInstance().getAllStartupPics();
	}
}
