package com.elnenia.xd.user.model;

import java.util.HashMap;

/**
 * Not Serializable. extra_data starts as an empty map, not null.
 */
public class HomeClass
{
	public String name = "";
	public String image = "";
	public String jump = "";
	public HashMap<String, String> extra_data = new HashMap<String, String>();
}
