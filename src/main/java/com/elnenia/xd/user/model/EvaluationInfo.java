/*
 * Serializable score and comment, starting at score 0 and an empty comment.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class EvaluationInfo implements Serializable
{
	public int service_score = 0;
	public String comment = "";
}
