/*
 * Final class with a single private static flag, initialized, starting false.
 */
package com.dorderio.midp;

public final class APIBridge {
	private static boolean initialized = false;

}
