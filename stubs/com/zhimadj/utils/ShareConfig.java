// Replacement of the maker's library class com.zhimadj.utils.ShareConfig: a named SharedPreferences file.
package com.zhimadj.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ShareConfig
{
	private final SharedPreferences prefs;

	public ShareConfig(Context context, String name)
	{
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** 0 when the key is missing. */
	public long getLong(String key)
	{
		return prefs.getLong(key, 0L);
	}

	/** "" when the key is missing. */
	public String getString(String key)
	{
		return prefs.getString(key, "");
	}

	/** defValue when the key is missing or holds an empty string. */
	public String getString(String key, String defValue)
	{
		String value = prefs.getString(key, null);
		return TextUtils.isEmpty(value) ? defValue : value;
	}

	public void setValue(String key, String value)
	{
		prefs.edit().putString(key, value).apply();
	}

	public void setValue(String key, long value)
	{
		prefs.edit().putLong(key, value).apply();
	}

	public boolean isExist(String key)
	{
		return prefs.contains(key);
	}

	public void remove(String key)
	{
		prefs.edit().remove(key).apply();
	}
}
