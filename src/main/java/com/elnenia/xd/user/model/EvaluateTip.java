/*
 * Serializable pair of tip strings, in_detail and in_evaluate, defaulting to empty.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class EvaluateTip implements Serializable
{
	public String in_detail = "";
	public String in_evaluate = "";
}
