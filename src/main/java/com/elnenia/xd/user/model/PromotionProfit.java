package com.elnenia.xd.user.model;

/**
 * Not Serializable. Uses the same color defaults as PromotionGroup.
 */
public class PromotionProfit
{
	public String t_bg = "#f14f51";
	public String t_fg = "#ffffff";
	public String title = "";
	public String content = "";

}
