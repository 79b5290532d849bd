/*
 * Builds an order manager for the given context and returns the instance it reports, or null when
 * the context is null.
 */
package com.elnenia.xd.user.logic;

import android.content.Context;

import com.elnenia.xd.user.com.ComFactory;
import com.elnenia.xd.user.com.ComInterface;

public class OrderManagerFactory extends ComFactory
{
	public static ComInterface createInterFace(Context context)
	{
		return context != null ? new OrderManagerImp(context).getInstance()
						: null;
	}
}
