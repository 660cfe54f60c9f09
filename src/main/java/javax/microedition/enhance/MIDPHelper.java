package javax.microedition.enhance;

import java.io.IOException;
import java.io.InputStream;

import org.briviro.core.ApplicationManager;

/**
 * Opens the resources packaged with the MIDlet.
 */
public final class MIDPHelper {

	/**
	 * The packaged resource at path (e.g. "/res/music.mid"), or null when there is none, as
	 * Class.getResourceAsStream gives in MIDP.
	 */
	public static InputStream getResourceAsStream(String path) {
		// A missing resource throws IOException here and becomes null, so callers check for null.
		try {
			return ApplicationManager.openResource(path);
		} catch (IOException e) {
			return null;
		}
	}
}
