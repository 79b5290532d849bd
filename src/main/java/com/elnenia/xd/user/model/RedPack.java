/*
 * Serializable red packet amounts plus share texts; it is a separate type from the nested
 * ProfileInfo.RedPack.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class RedPack implements Serializable
{
	public int amount = 0;
	public int remain = 0;
	public String share_img_url = "";
	public String share_title = "";
	public String share_content = "";
	public String share_target_url = "";
}
