package com.galsatix.vpn.bean;

/**
 * The envelope of every API answer: code 1 means success, anything else a failure told in msg.
 */
public class BaseMo<T> {
    public static final int SUCCESS = 1;

    private int code;
    private String msg;
    private T data;

    public boolean getCode() {
        return code == SUCCESS;
    }

    public boolean getCode_2() {
        return code == SUCCESS;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "BaseMo{code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}
