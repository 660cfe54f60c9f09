package javax.microedition.media;

/**
 * A player could not do what was asked of it.
 */
public class MediaException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Player passes the IOException's text as the reason.
	 */
	public MediaException(String reason) {
		super(reason);
	}
}
