/*
 * Serializable holder pairing a phone number with a captcha tip and an is_voice flag.
 */
package com.elnenia.xd.user.model;

import java.io.Serializable;

public class AuthCode implements Serializable
{
	public String phone;
	public String captcha_tip;
	public int is_voice;
}
