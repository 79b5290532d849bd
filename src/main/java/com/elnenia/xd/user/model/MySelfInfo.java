package com.elnenia.xd.user.model;

public class MySelfInfo
{
	/**
	 * No default instance, so this is null until assigned.
	 */
	public ProfileInfo mProfileInfo;

}
