package com.elnenia.xd.user.model;

/**
 * Not Serializable, unlike most models here. Fields default to empty strings and 0 rather than
 * null.
 */
public class BannerInfo
{
	public String title = "";
	public int jump_form = 0;
	public String image = "";
	public String extra_data = "";
	public int need_login = 0;
}
