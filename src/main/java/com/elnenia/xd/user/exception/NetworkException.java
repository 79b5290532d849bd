package com.elnenia.xd.user.exception;

/**
 * The request did not get a usable answer from the server (no connection, timeout, bad status).
 */
public class NetworkException extends Exception {
    private static final long serialVersionUID = 1L;

    private int code;

    public NetworkException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
