/*
 * Holds a result object plus an isEnd flag that defaults to true.
 */
package com.elnenia.xd.user.logic;

public class SearchObjResult {
	public boolean isEnd = true;
	public Object object = null;
}
