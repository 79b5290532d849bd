package com.elnenia.xd.user.model;

import java.io.Serializable;

/**
 * Used by both Order and OrderDetail. Text defaults to empty strings.
 */
public class EvaluateTip implements Serializable
{
	public String in_detail = "";
	public String in_evaluate = "";
}
