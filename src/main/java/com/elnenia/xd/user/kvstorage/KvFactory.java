package com.elnenia.xd.user.kvstorage;

import android.content.Context;

import com.elnenia.xd.user.com.ComFactory;
import com.elnenia.xd.user.com.ComInterface;

public class KvFactory extends ComFactory {
    public static ComInterface createInterface(Context context) {
        return context != null ? new KvStorage(context).getInstance() : null;
    }
}
