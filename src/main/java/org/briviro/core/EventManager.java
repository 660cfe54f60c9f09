package org.briviro.core;

import android.view.KeyEvent;

/**
 * Hands the activity's key events to the current listener.
 */
public final class EventManager {

	public interface Listener {
		/**
		 * @return true if the event was used.
		 */
		public boolean onKeyEvent(KeyEvent event);
	}

	private static Listener listener;

	public static void setListener(Listener l) {
		listener = l;
	}

	public static boolean dispatch(KeyEvent event) {
		// False with no listener, so keys fall back to the activity.
		return listener != null && listener.onKeyEvent(event);
	}
}
