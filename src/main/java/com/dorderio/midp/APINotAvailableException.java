/*
 * Checked exception whose toString gives a fixed message saying APIBridge is unavailable and
 * suggesting a standard MIDP API instead.
 */
package com.dorderio.midp;

public class APINotAvailableException extends Exception {
	private static final long serialVersionUID = 1L;
	@Override
	public String toString() {
		return "APIBridge is not available on this device. Try a standard midp api instead.";
	}
}
