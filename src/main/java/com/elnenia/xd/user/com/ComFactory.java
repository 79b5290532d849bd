package com.elnenia.xd.user.com;

/**
 * Base of the factories; each declares its own static createInterface(Context).
 */
public abstract class ComFactory {
}
