/*
 * Home topic card with title, content, their color strings, an image, a jump target and an extra
 * data map.
 */
package com.elnenia.xd.user.model;

import java.util.HashMap;

public class Topic
{
	public String title = "";
	public String title_color = "";
	public String content = "";
	public String content_color = "";
	public String image = "";
	public String jump = "";
	public HashMap<String, String> extra_data = new HashMap<String, String>();
}
