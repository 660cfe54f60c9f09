/*
 * Each name maps to a file directly under the activity's files directory, looked up again on every
 * call.
 */
package org.briviro.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Named files in the application's private storage.
 */
public final class StorageManager {

	private static File file(String name) {
		return new File(ApplicationManager.getActivity().getFilesDir(), name);
	}

	public static boolean exists(String name) {
		return file(name).exists();
	}

	public static InputStream openInputStream(String name) throws IOException {
		// A missing file throws FileNotFoundException, which is an IOException, so callers may
		// check exists first.
		return new FileInputStream(file(name));
	}

	public static OutputStream openOutputStream(String name) throws IOException {
		// FileOutputStream truncates an existing file, so writing replaces its old contents.
		return new FileOutputStream(file(name));
	}
}
