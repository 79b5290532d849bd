/*
 * Home navigation entry with name, image, jump target and a string map of extra data.
 */
package com.elnenia.xd.user.model;

import java.util.HashMap;

public class HomeClass
{
	public String name = "";
	public String image = "";
	public String jump = "";
	public HashMap<String, String> extra_data = new HashMap<String, String>();
}
