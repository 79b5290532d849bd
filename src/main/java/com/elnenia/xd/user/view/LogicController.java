package com.elnenia.xd.user.view;

import android.content.Context;
import android.os.Handler;

/**
 * Base of the controllers: the context they work in and the handler they report to (may be null).
 */
public class LogicController {
    protected Context mContext;
    protected Handler mUiHandler;

    public LogicController(Context context, Handler uiHandler) {
        mContext = context;
        mUiHandler = uiHandler;
    }
}
