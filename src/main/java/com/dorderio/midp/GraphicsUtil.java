/*
 * Final class with a package-private constructor and int constants VERTICAL 0 and HORIZONTAL 1.
 */
package com.dorderio.midp;

public final class GraphicsUtil {
	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;

	GraphicsUtil() {
	}
}
