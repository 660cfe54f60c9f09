/*
 * Final class with only a package-private constructor, so only this package can create one.
 */
package com.dorderio.midp;

public final class SNSUtil {

	SNSUtil() {
	}
}
