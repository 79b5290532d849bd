package com.elnenia.xd.user.exception;

/**
 * The device's location could not be found.
 */
public class LocationFailException extends Exception {
    private static final long serialVersionUID = 1L;

    private int code;

    public LocationFailException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
