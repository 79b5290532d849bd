package com.elnenia.xd.user.model;

import java.io.Serializable;

/**
 * Serializable, as the GoodInfo that holds it is saved with the carts. Uses the same color
 * defaults as PromotionGroup.
 */
public class PromotionProfit implements Serializable
{
	public String t_bg = "#f14f51";
	public String t_fg = "#ffffff";
	public String title = "";
	public String content = "";

}
