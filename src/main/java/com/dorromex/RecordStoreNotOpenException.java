package com.dorromex;

/**
 * Thrown when a closed record store is used.
 */
public class RecordStoreNotOpenException extends SaveStoreException {
	/**
	 * Only the implicit no-argument constructor exists, so it carries no message.
	 */
	private static final long serialVersionUID = 1L;
}
