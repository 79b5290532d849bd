package com.elnenia.xd.user.kvstorage;

import com.elnenia.xd.user.com.ComInterface;

/**
 * Key-value storage. put* values are saved by commit().
 */
public interface IKvStorage extends ComInterface {
    public String getString(String key, String defValue);

    public void putString(String key, String value);

    public boolean getBoolean(String key, boolean defValue);

    public void putBoolean(String key, boolean value);

    public boolean commit();
}
