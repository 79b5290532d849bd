// Replacement of the maker's library class com.zhimadj.net.ROResp: the JSON reply envelope's code and msg.
package com.zhimadj.net;

public class ROResp
{
	public int code;
	public String msg;
}
