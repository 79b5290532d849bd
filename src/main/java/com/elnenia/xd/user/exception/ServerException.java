package com.elnenia.xd.user.exception;

/**
 * A failure answered by the server: its code and its msg (also the exception's message).
 */
public class ServerException extends Exception {
    private static final long serialVersionUID = 1L;

    private int code;
    private String msg;

    public ServerException(int code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }

    public ServerException(String msg) {
        this(-1, msg);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
