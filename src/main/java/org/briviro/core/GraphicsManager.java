package org.briviro.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.InputStream;

/**
 * Draws the current renderable on the activity's screen and decodes bitmaps.
 */
public final class GraphicsManager {

	/**
	 * Something that draws itself on the activity's screen.
	 */
	public interface Renderable {
		public void render(Canvas canvas);
	}

	private static Renderable current;

	public static void setCurrent(Renderable renderable) {
		current = renderable;
		// Shown at once, without waiting for the next repaint.
		requestRender();
	}

	public static Renderable getCurrent() {
		return current;
	}

	/**
	 * Asks the activity's view to draw the current renderable again; safe from any thread.
	 */
	public static void requestRender() {
		final BriviroActivity activity = ApplicationManager.getActivity();
		// Before the activity exists, the request is dropped.
		if (activity != null)
			activity.getScreen().postInvalidate();
	}

	/**
	 * Decodes a bitmap from a stream and closes it; a null stream gives null.
	 */
	public static Bitmap createBitmap(InputStream in) throws java.io.IOException {
		if (in == null)
			return null;
		try {
			// decodeStream gives null for data it can't decode; the stream is closed either way.
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}
}
