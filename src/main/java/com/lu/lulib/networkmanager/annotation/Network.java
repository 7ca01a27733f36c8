package com.lu.lulib.networkmanager.annotation;

import com.lu.lulib.networkmanager.type.NetType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an observer method (void, one NetType parameter) that NetworkManager calls on network
 * changes; netType filters which changes it hears.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Network {

    NetType netType() default NetType.AUTO;
}
