package com.elnenia.xd.user.model;

import java.io.Serializable;

/**
 * Serializable holder with no initializers: strings stay null and is_voice stays 0 until set.
 */
public class AuthCode implements Serializable
{
	public String phone;
	public String captcha_tip;
	public int is_voice;
}
