/*
 * Serializable holder of two two-dimensional string arrays; both stay null until assigned or
 * parsed.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class Configure implements Serializable
{

	private static final long serialVersionUID = -37555400456375675L;

	// 商品评分类别
	public String[][] evaluate_goods;
	// 派送评分类别
	public String[][] evaluate_delivery;

}
