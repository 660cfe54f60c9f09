/*
 * Listeners join a static list and are never removed. sendMessage gives the same Message to each
 * of them in the order they were added.
 */
package org.briviro.core;

import android.os.Message;

import java.util.ArrayList;

/**
 * Broadcasts messages to the registered listeners.
 */
public final class MessageManager {

	public interface Listener {
		public void onMessage(Message message);
	}

	private static final ArrayList<Listener> listeners = new ArrayList<Listener>();

	public static void addListener(Listener listener) {
		listeners.add(listener);
	}

	public static Message createMessage(int what, Object data) {
		return Message.obtain(null, what, data);
	}

	public static void sendMessage(Message message) {
		// The loop runs over a copy, so a listener added during delivery does not break it and
		// gets only later messages.
		for (Listener listener : new ArrayList<Listener>(listeners))
			listener.onMessage(message);
	}
}
