/*
 * Returns null for a null context; otherwise builds a SearchManagerImp and returns whatever its
 * getInstance gives back.
 */
package com.elnenia.xd.user.logic;

import android.content.Context;

import com.elnenia.xd.user.com.ComFactory;
import com.elnenia.xd.user.com.ComInterface;

public class SearchManagerFactory extends ComFactory{
	public static ComInterface createInterFace(Context con){
		if(con == null) return null;
		return new SearchManagerImp(con).getInstance();
	}
}
