/*
 * GoodInfo subtype; because equals checks getClass, it never equals a plain GoodInfo.
 */
package com.elnenia.xd.user.model;

public class SugGoodInfo extends GoodInfo
{

	private static final long serialVersionUID = -567063663035161856L;

}
