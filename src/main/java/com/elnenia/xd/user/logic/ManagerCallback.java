package com.elnenia.xd.user.logic;

/**
 * A manager's answer to its caller. It may be called off the UI thread.
 */
public interface ManagerCallback<T> {
    public void onSucc(T data);

    public void onFail(Exception e);
}
