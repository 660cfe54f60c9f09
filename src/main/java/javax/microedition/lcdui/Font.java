package javax.microedition.lcdui;

import android.graphics.Paint;

/**
 * A MIDP font: the system typeface at a pixel size chosen for the 320x240 screen (12 px for the
 * small size).
 */
public final class Font {
	/**
	 * MIDP size constants; SIZE_MEDIUM is 0 and takes the default.
	 */
	private static final int SIZE_SMALL = 8;
	private static final int SIZE_LARGE = 16;

	/** Measures text; Graphics draws with its size and typeface. */
	final Paint paint = new Paint();

	private Font(int pixels) {
		paint.setAntiAlias(false);
		paint.setTextSize(pixels);
	}

	/**
	 * Face and style are not told apart; the size is SIZE_SMALL, SIZE_MEDIUM (0) or SIZE_LARGE.
	 */
	public static Font getFont(int face, int style, int size) {
		// Pixel sizes: SIZE_SMALL 12, SIZE_LARGE 16, anything else 14.
		return new Font(size == SIZE_SMALL ? 12 : size == SIZE_LARGE ? 16 : 14);
	}

	public int stringWidth(String str) {
		return Math.round(paint.measureText(str));
	}

	/**
	 * The distance between lines: ascent plus descent.
	 */
	public int getHeight() {
		final Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// Android's ascent is negative, so this adds the two: ascent -11, descent 3 gives 14.
		return metrics.descent - metrics.ascent;
	}
}
