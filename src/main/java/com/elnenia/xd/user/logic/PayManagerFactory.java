/*
 * Builds a payment manager for the given context and returns the instance it reports, or null
 * without a context.
 */
package com.elnenia.xd.user.logic;

import android.content.Context;

import com.elnenia.xd.user.com.ComFactory;
import com.elnenia.xd.user.com.ComInterface;

public class PayManagerFactory extends ComFactory
{
	public static ComInterface createInterface(Context context)
	{
		return context != null ? new PayManagerImp(context).getInstance() : null;
	}
}
