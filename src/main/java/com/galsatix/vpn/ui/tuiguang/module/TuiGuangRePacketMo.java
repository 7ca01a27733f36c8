/*
 * A class with no fields or methods, so it carries no data.
 */
package com.galsatix.vpn.ui.tuiguang.module;

public class TuiGuangRePacketMo {
}
