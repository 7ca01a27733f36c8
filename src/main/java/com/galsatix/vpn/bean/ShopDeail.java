/*
 * A class with no fields or methods, so it carries no data.
 */
package com.galsatix.vpn.bean;

public class ShopDeail {
}
