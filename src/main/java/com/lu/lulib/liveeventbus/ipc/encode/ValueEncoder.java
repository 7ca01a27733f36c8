/*
 * Packs one value into an Intent as two extras: an int tag under "value_type", which is the
 * DataType ordinal, and the value under "value", using the most specific putExtra overload that
 * fits. Types that Intent has no overload for are turned into a JSON string with Gson and tagged
 * JSON. A reader must map the tag back with the same DataType order, since only the ordinal is
 * stored.
 */
package com.lu.lulib.liveeventbus.ipc.encode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.lu.lulib.liveeventbus.ipc.DataType;

import java.io.Serializable;

public class ValueEncoder implements IEncoder {
    private Gson gson;

    public ValueEncoder() {
        this.gson = new Gson();
    }

    @Override
    public void encode(final Intent input, final Object value) throws EncodeException {
        // The order of tests matters. String and the boxed numbers are also Serializable, and
        // Bundle is also Parcelable, so the narrower checks must run first or those values would
        // be tagged SERIALIZABLE or PARCELABLE.
        if (value instanceof String) {
            input.putExtra("value_type", DataType.STRING.ordinal());
            input.putExtra("value", (String) value);
        } else if (value instanceof Integer) {
            input.putExtra("value_type", DataType.INTEGER.ordinal());
            input.putExtra("value", (int) value);
        } else if (value instanceof Boolean) {
            input.putExtra("value_type", DataType.BOOLEAN.ordinal());
            input.putExtra("value", (boolean) value);
        } else if (value instanceof Long) {
            input.putExtra("value_type", DataType.LONG.ordinal());
            input.putExtra("value", (long) value);
        } else if (value instanceof Float) {
            input.putExtra("value_type", DataType.FLOAT.ordinal());
            input.putExtra("value", (float) value);
        } else if (value instanceof Double) {
            input.putExtra("value_type", DataType.DOUBLE.ordinal());
            input.putExtra("value", (double) value);
        } else if (value instanceof Bundle) {
            input.putExtra("value_type", DataType.BUNDLE.ordinal());
            input.putExtra("value", (Bundle) value);
        } else if (value instanceof Parcelable) {
            input.putExtra("value_type", DataType.PARCELABLE.ordinal());
            input.putExtra("value", (Parcelable) value);
        } else if (value instanceof Serializable) {
            input.putExtra("value_type", DataType.SERIALIZABLE.ordinal());
            input.putExtra("value", (Serializable) value);
        } else {
            try {
                // A null value fails every instanceof test and lands here. Gson turns it into
                // "null", then value.getClass() throws NullPointerException, and the catch rewraps
                // it as EncodeException.
                String json = this.gson.toJson(value);
                input.putExtra("value_type", DataType.JSON.ordinal());
                input.putExtra("value", json);
                // The binary class name is stored so Class.forName can rebuild the JSON into that type.
                input.putExtra("class_name", value.getClass().getName());
            } catch (Exception e) {
                throw new EncodeException(e);
            }
        }
    }
}
