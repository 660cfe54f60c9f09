package org.briviro.core;

import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the running activity and opens what the application ships: its meta-data and its
 * packaged resources.
 */
public final class ApplicationManager {

	/**
	 * Set in onCreate; getActivity returns null before that.
	 */
	private static BriviroActivity activity;

	static void setActivity(BriviroActivity a) {
		activity = a;
	}

	public static BriviroActivity getActivity() {
		return activity;
	}

	/**
	 * The application's meta-data from the manifest, never null.
	 */
	public static Bundle getMetaData() {
		try {
			// metaData is null when the manifest has no meta-data entries.
			final Bundle metaData = activity.getPackageManager().getApplicationInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData != null ? metaData : new Bundle();
		} catch (PackageManager.NameNotFoundException e) {
			return new Bundle();
		}
	}

	/**
	 * Opens a packaged resource (an asset); a leading separator is allowed, as MIDP paths have
	 * one. A missing resource throws an IOException.
	 */
	public static InputStream openResource(String path) throws IOException {
		// "/res/a.png" and "res/a.png" open the same asset.
		return activity.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
	}
}
