package com.lu.lulib.liveeventbus.ipc.encode;

/**
 * Thrown when a value cannot be put into an Intent.
 */
public class EncodeException extends Exception {

    public EncodeException(Throwable cause) {
        super(cause);
    }
}
