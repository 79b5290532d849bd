/*
 * Serializable promotion block with a type code, hex color strings, texts, a jump target, extra
 * data and the goods it applies to.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PromotionGroup implements Serializable
{
	public int group_type = 0;// 1 5
								// 促销，2赠品，3优惠券，4代金券，5抵扣金，6名品券，7新人券，8满减，9运费减免,10 可领取优惠券
	public String t_bg = "#f14f51";
	public String t_fg = "#ffffff";
	public String title = "";
	public String content = "";
	public String sub_txt = "";
	public String jump = "";
	public HashMap<String, String> extra_data = new HashMap<String, String>();
	public List<GoodInfo> goods_list = new ArrayList<GoodInfo>();
}
