/*
 * Serializable search result with a name and a road, both null by default.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class SearchLocationInfo implements Serializable
{
	private static final long serialVersionUID = 5051744392147953892L;
	public String name;
	public String road;
}
