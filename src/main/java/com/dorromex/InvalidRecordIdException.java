package com.dorromex;

/**
 * Thrown when a record id is not in the store.
 */
public class InvalidRecordIdException extends SaveStoreException {
	private static final long serialVersionUID = 1L;

	/**
	 * With no message, getMessage returns null.
	 */
	public InvalidRecordIdException() {
	}

	public InvalidRecordIdException(String message) {
		super(message);
	}
}
