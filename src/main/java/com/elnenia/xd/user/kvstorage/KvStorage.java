package com.elnenia.xd.user.kvstorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnenia.xd.user.com.ComInterface;

/**
 * IKvStorage on one SharedPreferences file that every instance shares. Each instance gathers its
 * own put* calls and writes them on commit().
 */
public class KvStorage implements IKvStorage {
    private static final String PREFS_NAME = "kv_storage";

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor = null;

    public KvStorage(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    @Override
    public synchronized void putString(String key, String value) {
        editor().putString(key, value);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    @Override
    public synchronized void putBoolean(String key, boolean value) {
        editor().putBoolean(key, value);
    }

    @Override
    public synchronized boolean commit() {
        if (mEditor == null) {
            return true;
        }
        boolean result = mEditor.commit();
        mEditor = null;
        return result;
    }

    private SharedPreferences.Editor editor() {
        if (mEditor == null) {
            mEditor = mPrefs.edit();
        }
        return mEditor;
    }

    @Override
    public void release() {
    }

    @Override
    public ComInterface getInstance() {
        return this;
    }
}
