/*
 * Declares the account and profile operations: requesting SMS or voice auth codes, logging in with
 * a mobile number and auth code, refreshing the token and profile, logging out, and sending
 * feedback, device info and voucher page requests. It also covers the startup pictures
 * (requesting, reading and saving them) and local login state.
 */
package com.elnenia.xd.user.logic;

import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.model.MySelfInfo;
import com.elnenia.xd.user.model.PicInfo;

import java.util.ArrayList;
import java.util.List;

public interface ProfileManager extends ComInterface {

	public boolean requestAuthcode(ManagerCallback callBack, String mobile);
	public boolean requestVoiceAuthcode(ManagerCallback callBack, String mobile);

	public boolean login(ManagerCallback callBack, String mobile,
			String authcode, String cid);

	public boolean refreshToken(ManagerCallback callBack, String token);

	public boolean refreshProfileInfo(ManagerCallback callBack, String token);

	/**
	 * These three take no callback, so they answer directly from whatever state the implementation
	 * holds.
	 */
	public MySelfInfo getMyselfInfo();

	public boolean isLogIn();

	public void clearToken();

	public boolean requestStartupPics(ManagerCallback callBack);

	public List<PicInfo> getStartupPics(ManagerCallback callBack);

	public boolean saveStartupPics(ManagerCallback callBack,
			ArrayList<PicInfo> startupInfo);

	public boolean logout(ManagerCallback callBack, String token);
	
	public boolean feedback(ManagerCallback callBack, String content);

	public boolean uploadDeviceInfo(ManagerCallback callback);
	
	public boolean getVouchersList(ManagerCallback callBack, int page);
}
