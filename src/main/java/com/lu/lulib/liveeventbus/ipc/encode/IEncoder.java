package com.lu.lulib.liveeventbus.ipc.encode;

import android.content.Intent;

/**
 * Puts a value into an Intent.
 */
public interface IEncoder {

    void encode(Intent input, Object value) throws EncodeException;
}
