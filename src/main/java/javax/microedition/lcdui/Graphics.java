package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * MIDP drawing on a bitmap (a canvas's frame or a mutable image): colour, clip, font, shapes,
 * text, images and image regions, with MIDP anchors and transforms.
 */
public class Graphics {
	/**
	 * MIDP anchor bits; an anchor without them is treated as LEFT and TOP.
	 */
	private static final int HCENTER = 1;
	private static final int VCENTER = 2;
	private static final int RIGHT = 8;
	private static final int BOTTOM = 32;
	private static final int BASELINE = 64;

	/** The Sprite transforms from this one on turn the region a quarter, swapping its sides. */
	static final int TRANS_MIRROR_ROT270 = 4;

	/**
	 * Per Sprite transform, numbered as in MIDP, the map from region coordinates (u, v) to drawn
	 * ones: factors of u, v, w and h giving x, then the same giving y.
	 */
	private static final int[][] TRANSFORMS = {
			{ 1, 0, 0, 0, 0, 1, 0, 0 }, // none
			{ 1, 0, 0, 0, 0, -1, 0, 1 }, // mirror, rotate 180
			{ -1, 0, 1, 0, 0, 1, 0, 0 }, // mirror
			{ -1, 0, 1, 0, 0, -1, 0, 1 }, // rotate 180
			{ 0, 1, 0, 0, 1, 0, 0, 0 }, // mirror, rotate 270
			{ 0, -1, 0, 1, 1, 0, 0, 0 }, // rotate 90
			{ 0, 1, 0, 0, -1, 0, 1, 0 }, // rotate 270
			{ 0, -1, 0, 1, -1, 0, 1, 0 }, // mirror, rotate 90
	};

	private final android.graphics.Canvas canvas;
	/** Every paint draws whole pixels: no anti-aliasing, no filtering. */
	private final Paint fill = new Paint();
	private final Paint stroke = new Paint();
	private final Paint text = new Paint();
	private final Paint image = new Paint();
	private final Matrix matrix = new Matrix();
	private final float[] values = new float[9];
	private final Rect source = new Rect();
	private final Rect region = new Rect();
	private final RectF oval = new RectF();
	private Font font;
	/** The save count to restore before a new clip, so a clip replaces the last one. */
	private int clipSave;

	Graphics(Bitmap bitmap) {
		canvas = new android.graphics.Canvas(bitmap);
		// The base save that each setClip restores to, so clips never nest.
		clipSave = canvas.save();
		fill.setAntiAlias(false);
		stroke.setAntiAlias(false);
		text.setAntiAlias(false);
		image.setAntiAlias(false);
		image.setFilterBitmap(false);
		stroke.setStyle(Paint.Style.STROKE);
		// One pixel wide with square caps, so a line's end pixels are covered.
		stroke.setStrokeWidth(1);
		stroke.setStrokeCap(Paint.Cap.SQUARE);
		// Starts black in the medium font.
		setColor(0);
		setFont(Font.getFont(0, 0, 0));
	}

	public void setColor(int rgb) {
		// Alpha is always forced opaque: 0x00ff0000 draws opaque red.
		final int color = 0xff000000 | rgb;
		fill.setColor(color);
		stroke.setColor(color);
		text.setColor(color);
	}

	public void setColor(int red, int green, int blue) {
		// E.g. (255, 128, 0) gives 0xff8000.
		setColor(red << 16 | green << 8 | blue);
	}

	public void setFont(Font font) {
		this.font = font;
		// Only size and typeface are copied; the text paint keeps its own colour.
		text.setTextSize(font.paint.getTextSize());
		text.setTypeface(font.paint.getTypeface());
	}

	/**
	 * Replaces the clip; an empty or negative size leaves nothing drawable.
	 */
	public void setClip(int x, int y, int width, int height) {
		// Drops the last clip before setting the new one, so clips replace rather than intersect.
		canvas.restoreToCount(clipSave);
		clipSave = canvas.save();
		canvas.clipRect(x, y, x + Math.max(0, width), y + Math.max(0, height));
	}

	/**
	 * Strokes and lines cover whole pixels: a line includes both end points, and a rectangle's
	 * outline covers width + 1 by height + 1 pixels.
	 */
	public void drawLine(int x1, int y1, int x2, int y2) {
		// Half-pixel offsets put the stroke on pixel centres: (0,0) to (3,0) covers 4 pixels.
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, stroke);
	}

	public void drawRect(int x, int y, int width, int height) {
		canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, stroke);
	}

	public void fillRect(int x, int y, int width, int height) {
		// Fills are not offset: exactly width by height pixels.
		canvas.drawRect(x, y, x + width, y + height, fill);
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		oval.set(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f);
		// The sweep is the arc's size; the direction is handled by clockwiseStart.
		canvas.drawArc(oval, clockwiseStart(startAngle, arcAngle), Math.abs(arcAngle), false, stroke);
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		oval.set(x, y, x + width, y + height);
		// useCenter true fills a pie slice back to the centre.
		canvas.drawArc(oval, clockwiseStart(startAngle, arcAngle), Math.abs(arcAngle), true, fill);
	}

	/**
	 * MIDP turns arcs counter-clockwise from three o'clock and Android clockwise; the same arc
	 * swept clockwise starts where the MIDP arc ends when that arc is counter-clockwise.
	 */
	private static float clockwiseStart(int startAngle, int arcAngle) {
		// E.g. start 0, arc 90 (three to twelve o'clock) gives -90 swept 90 clockwise; start 0,
		// arc -90 gives 0.
		return arcAngle >= 0 ? -(startAngle + arcAngle) : -startAngle;
	}

	/**
	 * Vertical anchors: TOP puts the font's ascent at y, BOTTOM its descent, BASELINE the baseline.
	 */
	public void drawString(String str, int x, int y, int anchor) {
		// Metrics come from the font's paint, which has the text paint's size.
		final Paint.FontMetricsInt metrics = font.paint.getFontMetricsInt();
		float left = x;
		if ((anchor & HCENTER) != 0)
			left -= text.measureText(str) / 2;
		else if ((anchor & RIGHT) != 0)
			left -= text.measureText(str);
		int baseline = y;
		if ((anchor & BOTTOM) != 0)
			baseline -= metrics.descent;
		else if ((anchor & BASELINE) == 0)
			baseline -= metrics.ascent;
		canvas.drawText(str, left, baseline, text);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		final Bitmap bitmap = img.bitmap;
		canvas.drawBitmap(bitmap, anchorX(x, bitmap.getWidth(), anchor), anchorY(y, bitmap.getHeight(), anchor),
				image);
	}

	/**
	 * Draws the region (xSrc, ySrc, width, height) of src turned by a Sprite transform, anchored by
	 * the turned region's box.
	 */
	public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform, int xDest,
			int yDest, int anchor) {
		// Transforms 4 to 7 turn the region, so its drawn box is height by width.
		final boolean swapped = transform >= TRANS_MIRROR_ROT270;
		final int drawnWidth = swapped ? height : width;
		final int drawnHeight = swapped ? width : height;
		final int[] t = TRANSFORMS[transform];
		values[0] = t[0];
		values[1] = t[1];
		// E.g. rotate 90 (5) of a 10x20 region at 0,0: x = 20 - v, y = u, filling a 20x10 box.
		values[2] = t[2] * width + t[3] * height + anchorX(xDest, drawnWidth, anchor);
		values[3] = t[4];
		values[4] = t[5];
		values[5] = t[6] * width + t[7] * height + anchorY(yDest, drawnHeight, anchor);
		values[6] = 0;
		values[7] = 0;
		values[8] = 1;
		matrix.setValues(values);
		source.set(xSrc, ySrc, xSrc + width, ySrc + height);
		// Drawn at the origin of the turned space; the matrix moves it into place.
		region.set(0, 0, width, height);
		// save and restore keep the matrix out of later draws and leave clipSave valid.
		canvas.save();
		canvas.concat(matrix);
		canvas.drawBitmap(src.bitmap, source, region, image);
		canvas.restore();
	}

	/**
	 * Draws ARGB pixels; without processAlpha they are drawn opaque.
	 */
	@SuppressWarnings("deprecation")
	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
			boolean processAlpha) {
		// scanlength is the step between rows in rgbData.
		canvas.drawBitmap(rgbData, offset, scanlength, x, y, width, height, processAlpha, image);
	}

	private static int anchorX(int x, int width, int anchor) {
		if ((anchor & HCENTER) != 0)
			return x - width / 2;
		if ((anchor & RIGHT) != 0)
			return x - width;
		return x;
	}

	private static int anchorY(int y, int height, int anchor) {
		if ((anchor & VCENTER) != 0)
			return y - height / 2;
		if ((anchor & BOTTOM) != 0)
			return y - height;
		return y;
	}
}
