package com.dorromex;

/**
 * Thrown when a record store can't be read or written; the other record store exceptions extend
 * it, so one catch covers every RecordStore failure.
 */
public class SaveStoreException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * With no message, getMessage returns null.
	 */
	public SaveStoreException() {
	}

	public SaveStoreException(String message) {
		super(message);
	}
}
