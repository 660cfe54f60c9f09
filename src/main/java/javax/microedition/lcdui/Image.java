package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * A MIDP image over a bitmap: decoded from bytes, cut from another image, or mutable and drawn
 * on through getGraphics.
 */
public class Image {
	final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Decodes an image file (PNG); data that does not decode throws IllegalArgumentException.
	 */
	public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
		final Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, imageOffset, imageLength);
		// decodeByteArray gives null for data it can't decode.
		if (bitmap == null)
			throw new IllegalArgumentException("not an image");
		return new Image(bitmap);
	}

	/**
	 * A mutable image, white all over.
	 */
	public static Image createImage(int width, int height) {
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A new bitmap is transparent; mutable images start white instead.
		bitmap.eraseColor(Color.WHITE);
		return new Image(bitmap);
	}

	/**
	 * The region (x, y, width, height) of image, turned by a Sprite transform.
	 */
	public static Image createImage(Image image, int x, int y, int width, int height, int transform) {
		final boolean swapped = transform >= Graphics.TRANS_MIRROR_ROT270;
		// The target starts transparent, so the region's alpha is kept.
		final Image region = new Image(Bitmap.createBitmap(swapped ? height : width, swapped ? width : height,
				Bitmap.Config.ARGB_8888));
		// Anchor 0 is top-left, so the turned region fills the bitmap exactly.
		region.getGraphics().drawRegion(image, x, y, width, height, transform, 0, 0, 0);
		return region;
	}

	public Graphics getGraphics() {
		// Each call gives a fresh Graphics: black, medium font, unclipped.
		return new Graphics(bitmap);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
