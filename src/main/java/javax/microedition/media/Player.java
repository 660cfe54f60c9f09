/*
 * Each step runs the steps it needs first: start calls prefetch, prefetch calls realize, and
 * realize creates the MediaPlayer only once. The loop setting is kept in a field, so it can be set
 * before the MediaPlayer exists and is applied when it is made.
 */
package javax.microedition.media;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MIDP player over an Android MediaPlayer that reads the media from memory. Stopping pauses,
 * so a later start goes on from there.
 */
public final class Player {
	private final byte[] data;
	private MediaPlayer mediaPlayer;
	private boolean prefetched;
	private boolean looping;

	Player(byte[] data) {
		this.data = data;
	}

	public void realize() throws MediaException {
		if (mediaPlayer != null)
			return;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource(new MediaDataSource() {
			@Override
			public int readAt(long position, byte[] buffer, int offset, int size) {
				// Returning -1 tells the MediaPlayer the end of the data is reached.
				if (position >= data.length)
					return -1;
				// This clamps the read to the bytes left: with 10 bytes, position 8 and size 4, it
				// copies 2.
				final int count = (int) Math.min(size, data.length - position);
				System.arraycopy(data, (int) position, buffer, offset, count);
				return count;
			}

			@Override
			public long getSize() {
				return data.length;
			}

			@Override
			public void close() {
			}
		});
		// This applies a loop count set before realize.
		mediaPlayer.setLooping(looping);
	}

	public void prefetch() throws MediaException {
		realize();
		if (prefetched)
			return;
		try {
			mediaPlayer.prepare();
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		// The flag is set only after prepare succeeds, so a failed prepare is tried again on the
		// next prefetch or start.
		prefetched = true;
	}

	/**
	 * -1 plays without end; any other count plays once.
	 */
	public void setLoopCount(int count) {
		looping = count == -1;
		if (mediaPlayer != null)
			mediaPlayer.setLooping(looping);
	}

	public void start() throws MediaException {
		prefetch();
		mediaPlayer.start();
	}

	public void stop() throws MediaException {
		// A stop before realize, or while nothing is playing, does nothing.
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.pause();
	}
}
