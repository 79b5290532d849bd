// Replacement of the maker's library class com.zhimadj.utils.StrUtils: string helpers (a random unique id).
package com.zhimadj.utils;

import java.util.UUID;

public class StrUtils
{
	public static String guid()
	{
		return UUID.randomUUID().toString();
	}
}
