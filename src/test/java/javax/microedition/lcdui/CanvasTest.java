/*
 * Tests the MIDP Canvas and Graphics on Android. frame() has a TestCanvas paint a test's drawing
 * over black, forces the paint, renders the result into a 320x240 bitmap, and the tests read
 * single pixels. Each shape is checked on its first and last pixels and on the pixels just outside
 * it, so an offset of one pixel fails. The key test feeds Android key events to the canvas and
 * compares the MIDP codes it records.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.briviro.core.MidpTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest {
	/**
	 * Full alpha is included because Bitmap.getPixel returns ARGB, while the drawing calls set
	 * colours as RGB only.
	 */
	private static final int BLACK = 0xff000000, WHITE = 0xffffffff, RED = 0xffff0000, GREEN = 0xff00ff00,
			BLUE = 0xff0000ff;

	/** Paints what a test gives it on black, and records the keys it gets. */
	private static final class TestCanvas extends Canvas {
		private final Consumer<Graphics> drawing;
		final List<Integer> pressed = new ArrayList<Integer>();
		final List<Integer> released = new ArrayList<Integer>();

		TestCanvas(Consumer<Graphics> drawing) {
			this.drawing = drawing;
		}

		@Override
		protected void paint(Graphics g) {
			// A black background means any pixel the drawing leaves alone reads as BLACK.
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			drawing.accept(g);
		}

		@Override
		protected void keyPressed(int keyCode) {
			pressed.add(keyCode);
		}

		@Override
		protected void keyReleased(int keyCode) {
			released.add(keyCode);
		}
	}

	/** Paints a canvas and reads its frame back through render, at the frame's own size. */
	private static Bitmap frame(Consumer<Graphics> drawing) {
		final TestCanvas canvas = new TestCanvas(drawing);
		// repaint() only asks for a paint; serviceRepaints() makes it happen before the frame is
		// read.
		canvas.repaint();
		canvas.serviceRepaints();
		// 320x240 is the game's screen size, so frame pixels match screen coordinates one to one.
		final Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		canvas.render(new android.graphics.Canvas(screen));
		return screen;
	}

	/**
	 * xy holds x,y pairs; the message names the point that failed.
	 */
	private static void assertPixels(Bitmap screen, int color, int... xy) {
		for (int i = 0; i < xy.length; i += 2)
			assertEquals("(" + xy[i] + ", " + xy[i + 1] + ")", color, screen.getPixel(xy[i], xy[i + 1]));
	}

	@Test
	public void anchorsPlaceImagesByTheirCentreAndCorner() {
		final Image image = Image.createImage(10, 6);
		final Graphics ig = image.getGraphics();
		ig.setColor(0x0000ff);
		ig.fillRect(0, 0, 10, 6);
		final Bitmap screen = frame(g -> {
			// Traced: the 10x6 image centred at (100, 50) covers x 95..104 and y 47..52; anchored
			// bottom right at (200, 150) it covers x 190..199 and y 144..149.
			g.drawImage(image, 100, 50, 1 | 2); // HCENTER | VCENTER
			g.drawImage(image, 200, 150, 32 | 8); // BOTTOM | RIGHT
		});
		assertPixels(screen, BLUE, 95, 47, 104, 52, 190, 144, 199, 149);
		assertPixels(screen, BLACK, 94, 47, 95, 46, 105, 52, 189, 144, 200, 149, 199, 150);
	}

	@Test
	public void clipLimitsDrawingAndANewClipReplacesIt() {
		final Bitmap screen = frame(g -> {
			// The red fill is clipped to x and y 10..29.
			g.setClip(10, 10, 20, 20);
			g.setColor(0xff0000);
			g.fillRect(0, 0, 320, 240);
			// The new clip replaces the old one: had it been intersected with 10..29, the green
			// square at 50..59 would be empty.
			g.setClip(50, 50, 10, 10);
			// The three-argument form takes red, green and blue 0..255, giving the same green as
			// RGB 0x00ff00.
			g.setColor(0, 255, 0);
			g.fillRect(0, 0, 320, 240);
		});
		assertPixels(screen, RED, 10, 10, 29, 29);
		assertPixels(screen, GREEN, 50, 50, 59, 59);
		assertPixels(screen, BLACK, 9, 10, 30, 29, 60, 59);
	}

	@Test
	public void transformsMoveTheRegionsPixelsAsSpriteSays() {
		// A 3x2 region at (1, 1) of a white image; the region's top left pixel is red.
		final Image image = Image.createImage(5, 4);
		final Graphics ig = image.getGraphics();
		ig.setColor(0xff0000);
		ig.fillRect(1, 1, 1, 1);
		final Bitmap screen = frame(g -> {
			// Traced: the mirror sends the region's pixel (0, 0) to (2, 0), so red lands at (102,
			// 100).
			g.drawRegion(image, 1, 1, 3, 2, 2, 100, 100, 20); // TRANS_MIRROR, TOP | LEFT
			// The quarter turn makes the 3x2 region 2 wide and 3 tall, covering x 150..151 and y
			// 100..102.
			g.drawRegion(image, 1, 1, 3, 2, 5, 150, 100, 20); // TRANS_ROT90
		});
		// Mirrored, still 3x2: red at the top right.
		assertPixels(screen, RED, 102, 100);
		// Only the 3x2 region is drawn, not the whole 5x4 image, so x 103 and row 102 stay black
		// for the mirrored copy.
		assertPixels(screen, WHITE, 100, 100, 100, 101);
		assertPixels(screen, BLACK, 103, 100, 100, 102);
		// Turned a quarter clockwise, now 2x3: red at the top right again.
		assertPixels(screen, RED, 151, 100);
		assertPixels(screen, WHITE, 150, 100, 151, 102);
		assertPixels(screen, BLACK, 152, 100, 150, 103);
	}

	@Test
	public void androidKeysReachTheCanvasAsMidpCodes() {
		final TestCanvas canvas = new TestCanvas(g -> {
		});
		// Each mapped key, pressed or released, is reported as handled by returning true.
		assertTrue(canvas.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
		assertTrue(canvas.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT)));
		assertTrue(canvas.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5)));
		// The last argument is a repeat count of 1: an auto-repeat, which is still reported
		// handled.
		assertTrue(canvas.onKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5, 1)));
		assertTrue(canvas.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5)));
		assertTrue(canvas.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR)));
		// False leaves the key to whatever handles unconsumed events after the canvas.
		assertFalse(canvas.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// The repeated 5 is not pressed again; the unmapped A reaches nothing.
		assertEquals(List.of(-3, 53, 42), canvas.pressed);
		// STAR is never released, so only two releases are recorded.
		assertEquals(List.of(-3, 53), canvas.released);
	}
}
