/*
 * Serializable flat category entry with its goods and three list position indexes, each starting
 * at -1 until assigned.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleGoodClass implements Serializable
{
	public String stc_id = "";
	public String stc_name = "";
	public int listview_group_index = -1;
	public int listview_child_index = -1;

	public int indexClassListView = -1;
	public List<GoodInfo> goods_list = new ArrayList<GoodInfo>();
}
