package com.lu.lulib.liveeventbus.ipc;

/**
 * Kind of value ValueEncoder stores; its ordinal is the "value_type" extra.
 */
public enum DataType {
    STRING,
    INTEGER,
    BOOLEAN,
    LONG,
    FLOAT,
    DOUBLE,
    BUNDLE,
    PARCELABLE,
    SERIALIZABLE,
    JSON
}
