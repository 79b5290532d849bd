// Replacement of the maker's library class com.zhimadj.utils.stat.bean.StatPage: one page-stay statistics record.
package com.zhimadj.utils.stat.bean;

public class StatPage
{
	public String session;
	public String type;
	public String from;
	public String page;
	public String access_time;
	public String switch_elapse;
	public String token;
	public String user_id;
	public String leave_time;
	public String stay_elapse;
}
