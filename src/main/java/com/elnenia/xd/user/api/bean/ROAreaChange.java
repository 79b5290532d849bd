package com.elnenia.xd.user.api.bean;

import com.zhimadj.net.ROResp;

/**
 * Answer of location/area_change: is_change 1 when the located position lies outside the chosen
 * live area, with desc as the text to show.
 */
public class ROAreaChange extends ROResp {
	public int is_change;
	public String desc;
}
