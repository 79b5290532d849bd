/*
 * Returns null for a null context; otherwise it builds a ShopManagerImp and returns the shared
 * instance, which may be an earlier object.
 */
package com.elnenia.xd.user.logic;

import android.content.Context;

import com.elnenia.xd.user.com.ComFactory;
import com.elnenia.xd.user.com.ComInterface;

public class ShopManagerFactory extends ComFactory {
	public static ComInterface createInterface(Context inContext) {

		ComInterface result = null;
		if (inContext != null) {
			ShopManagerImp localImp = new ShopManagerImp(inContext);
			result = localImp.getInstance();

		}
		return result;

	}
}
