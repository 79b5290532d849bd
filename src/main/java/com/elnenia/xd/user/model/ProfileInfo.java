/*
 * Serializable user profile parsed by Gson, with a nested red pack and nested voucher counts that
 * both start null.
 */
package com.elnenia.xd.user.model;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;

public class ProfileInfo implements Serializable
{

	private static final long serialVersionUID = -3812448904659361538L;

	public String uid;
	public String mobile;
	public String realname;
	public String avatar;

	public static class RedPack implements Serializable
	{
		public int enable = 0;// 0 关闭显示 1显示 默认为0
		public String tip = "";
		public String url = "";
	}

	public RedPack red_pack;

	public static class VoucherInfo implements Serializable
	{
		public String count;
		public String unread;
	}
	

	public boolean isHasUnreadVoucher()
	{
		// Lexicographic string comparison with "0": "3" and "10" count as unread, while "0" does
		// not, and a null or empty value fails first.
		return voucher != null && !TextUtils.isEmpty(voucher.unread) && voucher.unread.compareTo("0") > 0;
	}

	/**
	 * Sets unread to "0" so that isHasUnreadVoucher returns false afterward; does nothing when
	 * voucher is null.
	 */
	public void clearUnreadVoucher()
	{
		if (voucher != null)
		{
			voucher.unread = "0";
		}
	}

	public VoucherInfo voucher;

	public static ProfileInfo fromJson(String response)
	{
		Gson gson = new Gson();
		return gson.fromJson(response, ProfileInfo.class);
	}
}
