/*
 * Class with no fields or methods.
 */
package com.elnenia.xd.user.util;

public class LogUtil
{
}
