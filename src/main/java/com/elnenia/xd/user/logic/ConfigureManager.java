package com.elnenia.xd.user.logic;

import com.elnenia.xd.user.com.ComInterface;
import com.elnenia.xd.user.model.Configure;

/**
 * The app configuration (configure/list). getCurConfigure returns the last one received, or null.
 */
public interface ConfigureManager extends ComInterface {
	public boolean requestConfigure(ManagerCallback callBack);

	public Configure getCurConfigure();
}
