/*
 * Wrapper holding one ProfileInfo reference, null until assigned.
 */
package com.elnenia.xd.user.model;

public class MySelfInfo
{
	public ProfileInfo mProfileInfo;

}
