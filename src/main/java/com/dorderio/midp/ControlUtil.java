package com.dorderio.midp;

public final class ControlUtil {
	/**
	 * Package-private constructor, so only classes in com.dorderio.midp can create one.
	 */
	ControlUtil() {
	}
}
