package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates media players.
 */
public final class Manager {

	/**
	 * A player of the whole stream, read here into memory; Android finds the content type from
	 * the data itself, so type is not used.
	 */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		int count;
		// Reads until read returns -1; the Player then holds the whole media in memory.
		while ((count = stream.read(buffer)) != -1)
			data.write(buffer, 0, count);
		return new Player(data.toByteArray());
	}
}
