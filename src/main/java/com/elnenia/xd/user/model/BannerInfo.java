/*
 * Plain banner entry whose fields start as empty strings or zero, so a new instance has no null
 * fields.
 */
package com.elnenia.xd.user.model;

public class BannerInfo
{
	public String title = "";
	public int jump_form = 0;
	public String image = "";
	public String extra_data = "";
	public int need_login = 0;
}
