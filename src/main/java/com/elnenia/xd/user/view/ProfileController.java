/*
 * Wraps ProfileManager and the key-value storage behind simple methods for login, logout, token
 * refresh, auth codes, profile refresh, feedback and device info upload. Asynchronous operations
 * pass one of the private callback fields, which forward the outcome to the UI handler as a MSG_
 * code, usually carrying the data or exception. Login and token refresh both save the returned
 * token and uid to storage and commit. logout, refreshToken and refreshProfileInfo read that
 * stored token back, so they depend on an earlier successful login. The storage also holds the
 * client id, the test-endpoint flag and the last chosen shop for each region and category pair.
 */
package com.elnenia.xd.user.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.elnenia.xd.user.kvstorage.IKvStorage;
import com.elnenia.xd.user.kvstorage.KvFactory;
import com.elnenia.xd.user.logic.ManagerCallback;
import com.elnenia.xd.user.logic.ProfileManager;
import com.elnenia.xd.user.logic.ProfileManagerFactory;
import com.elnenia.xd.user.model.MySelfInfo;
import com.elnenia.xd.user.model.ProfileInfo;

public class ProfileController extends LogicController {

	public static final int MSG_LOGIN_SUCC = 1;
	public static final int MSG_LOGIN_FAIL = 2;
	public static final int MSG_LOGOUT_SUCC = 3;
	public static final int MSG_LOGOUT_FAIL = 4;
	public static final int MSG_REQUEST_AUTHCODE_SUCC = 5;
	public static final int MSG_REQUEST_AUTHCODE_FAIL = 6;
	public static final int MSG_REFRESH_TOKEN_SUCC = 7;
	public static final int MSG_REFRESH_TOKEN_FAIL = 8;
	public static final int MSG_REQUEST_VOICEAUTHCODE_SUCC = 9;
	public static final int MSG_REQUEST_VOICEAUTHCODE_FAIL = 10;
	public static final int MSG_REFRESH_INFO_SUCC = 11;
	public static final int MSG_REFRESH_INFO_FAIL = 12;
	public static final int MSG_FEEDBACK_SUCC = 13;
	public static final int MSG_FEEDBACK_FAIL = 14;

	private ProfileManager mProfileManager;
	/**
	 * Holds the keys "token", "uid", "clientid" and "BASE_URL_TEST", plus one key per region and
	 * category pair.
	 */
	private IKvStorage mKvStorage;

	public ProfileController(Context context, Handler uiHandler) {
		super(context, uiHandler);
		init();
	}

	private void init() {
		mProfileManager = (ProfileManager) ProfileManagerFactory
				.createInterface(mContext);
		mKvStorage = (IKvStorage) KvFactory.createInterface(mContext);
	}

	public void login(String mobile, String authcode) {
		// Sends the stored client id, or "" if none has been saved.
		mProfileManager.login(mLoginCallback, mobile, authcode, getClientId());
	}

	public void logout() {
		// Logout goes ahead even with no stored token, sending "".
		String token = mKvStorage.getString("token", "");

		mProfileManager.logout(mLogoutCallback, token);
	}

	/**
	 * 是否切换到测试接口
	 */
	public boolean isBaseUrlTest() {
		return mKvStorage.getBoolean("BASE_URL_TEST", false);
	}

	/**
	 * 设置是否切换到测试接口
	 */
	public void setBaseUrlTest(boolean test) {
		mKvStorage.putBoolean("BASE_URL_TEST", test);
		mKvStorage.commit();
	}

	public void refreshToken() {
		String token = mKvStorage.getString("token", "");
		// With no stored token, no request is made and no message is sent.
		if (token != null && token.length() > 0) {
			mProfileManager.refreshToken(mRefreshTokenCallback, token);
		}
	}

	public void requestAuthcode(String mobile) {
		mProfileManager.requestAuthcode(mRequestAuthcodeCallback, mobile);
	}

	public void requestVoiceAuthcode(String mobile) {
		mProfileManager.requestVoiceAuthcode(mRequestVoiceAuthcodeCallback,
				mobile);
	}

	public void refreshProfileInfo() {
		String token = mKvStorage.getString("token", "");
		// Like refreshToken, this does nothing and sends no message when no token is stored.
		if (!TextUtils.isEmpty(token)) {
			mProfileManager.refreshProfileInfo(mRefreshInfoCallback, token);
		}
	}
	
	public void feedback(String content) {
		mProfileManager.feedback(mFeedbackCallback, content);
	}

	/**
	 * 是否已经登录
	 */
	public boolean isLogin() {
		return mProfileManager.isLogIn();
	}

	/**
	 * 获取登录用户ID
	 */
	public String getUserId() {
		return mKvStorage.getString("uid", "");
	}

	/**
	 * 获取登录用户
	 */
	public ProfileInfo getProfileInfo() {
		MySelfInfo mySelfInfo = mProfileManager.getMyselfInfo();
		return mySelfInfo != null ? mySelfInfo.mProfileInfo : null;
	}

	/**
	 * 获取本地保存的ClientId
	 */
	public String getClientId() {
		return mKvStorage.getString("clientid", "");
	}

	/**
	 * 上传手机信息.
	 */
	public boolean uploadDeviceInfo() {
		// The callback ignores both outcomes, so the returned boolean is the only result a caller
		// gets.
		return mProfileManager.uploadDeviceInfo(mUploadDeviceInfoCallback);
	}

	/**
	 * 保存该区域该分类最后一次选择的门店信息
	 * 
	 * @param regionId
	 *            区域ID
	 * @param classifyId
	 *            分类ID
	 * @param shopId
	 *            门店ID
	 */
	public boolean saveLastChooseShopIdForClass(String regionId,
			String classifyId, String shopId) {
		// Key is regionId + "_" + classifyId, so region "10" and category "3" use key "10_3". The
		// value is committed at once and the method always returns true.
		mKvStorage.putString(regionId + "_" + classifyId, shopId);
		mKvStorage.commit();
		return true;
	}

	/**
	 * 根据区域和分类编号,获得对应的最后一次选择的门店信息
	 * 
	 * @param regionId
	 *            区域ID
	 * @param classifyId
	 *            分类ID
	 */
	public String getLastChooseShopIdByClassId(String regionId,
			String classifyId) {
		return mKvStorage.getString(regionId + "_" + classifyId, "");
	}

	public void clearToken() {
		mProfileManager.clearToken();
	}

	/**
	 * The Pair's first value is saved as the token and its second as the uid, and both are
	 * committed before the UI is told, so a handler reading storage sees the new values.
	 */
	private ManagerCallback mLoginCallback = new ManagerCallback() {
		@Override
		public void onSucc(Object data) {
			@SuppressWarnings("unchecked")
			Pair<String, String> userInfo = (Pair<String, String>) data;

			mKvStorage.putString("token", userInfo.first);
			mKvStorage.putString("uid", userInfo.second);

			mKvStorage.commit();

			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler
						.obtainMessage(MSG_LOGIN_SUCC, data));
			}

		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler
						.obtainMessage(MSG_LOGIN_FAIL, e));
			}
		}
	};

	private ManagerCallback mLogoutCallback = new ManagerCallback() {
		@Override
		public void onSucc(Object data) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler
						.obtainMessage(MSG_LOGOUT_SUCC, data));
			}

		}

		@Override
		public void onFail(Exception e) {
			// Unlike most failures here, logout and token refresh failures are sent without the
			// exception.
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_LOGOUT_FAIL));
			}
		}
	};

	/**
	 * Shares the login callback's storage rule, so a refreshed token replaces the saved token and
	 * uid.
	 */
	private ManagerCallback mRefreshTokenCallback = new ManagerCallback() {
		@Override
		public void onSucc(Object data) {
			@SuppressWarnings("unchecked")
			Pair<String, String> userInfo = (Pair<String, String>) data;

			mKvStorage.putString("token", userInfo.first);
			mKvStorage.putString("uid", userInfo.second);

			mKvStorage.commit();

			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(
						MSG_REFRESH_TOKEN_SUCC, data));
			}
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler
						.obtainMessage(MSG_REFRESH_TOKEN_FAIL));
			}
		}
	};

	private ManagerCallback mRequestAuthcodeCallback = new ManagerCallback() {
		@Override
		public void onSucc(Object data) {

			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(
						MSG_REQUEST_AUTHCODE_SUCC, data));
			}
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(
						MSG_REQUEST_AUTHCODE_FAIL, e));
			}
		}
	};

	private ManagerCallback mRequestVoiceAuthcodeCallback = new ManagerCallback() {
		@Override
		public void onSucc(Object data) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(
						MSG_REQUEST_VOICEAUTHCODE_SUCC, data));
			}
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(
						MSG_REQUEST_VOICEAUTHCODE_FAIL, e));
			}
		}
	};

	private ManagerCallback mRefreshInfoCallback = new ManagerCallback() {
		@Override
		public void onSucc(Object data) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(
						MSG_REFRESH_INFO_SUCC, data));
			}
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(
						MSG_REFRESH_INFO_FAIL, e));
			}
		}
	};
	
	private ManagerCallback mFeedbackCallback = new ManagerCallback() {
		@Override
		public void onSucc(Object data) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_FEEDBACK_SUCC, data));
			}
		}

		@Override
		public void onFail(Exception e) {
			if (mUiHandler != null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_FEEDBACK_FAIL, e));
			}
		}
	};

	/**
	 * Both outcomes are discarded; no message is ever sent for device info upload.
	 */
	private ManagerCallback mUploadDeviceInfoCallback = new ManagerCallback() {
		@Override
		public void onSucc(Object data) {

		}

		@Override
		public void onFail(Exception e) {

		}
	};

}
