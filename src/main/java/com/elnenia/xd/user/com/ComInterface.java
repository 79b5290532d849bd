package com.elnenia.xd.user.com;

/**
 * A component made by a ComFactory.
 */
public interface ComInterface {
    public void release();

    public ComInterface getInstance();
}
