package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;

import org.briviro.core.EventManager;
import org.briviro.core.GraphicsManager;

/**
 * A MIDP canvas: it paints a 320x240 offscreen frame that the activity's view shows scaled to
 * fit, and gets the activity's keys as MIDP key codes.
 */
public abstract class Canvas implements GraphicsManager.Renderable, EventManager.Listener {
	/**
	 * Fixed size: getWidth and getHeight report 320x240 whatever the screen is.
	 */
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;

	/**
	 * The frame; painting and showing it both hold its lock, so a frame is shown only whole.
	 */
	private final Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	private final Graphics graphics = new Graphics(frame);
	private final Paint scalePaint = new Paint();
	private final Rect target = new Rect();
	/**
	 * Guarded by the frame lock; repaint sets it and serviceRepaints clears it.
	 */
	private boolean repaintPending;

	/**
	 * The frame is scaled pixel for pixel, without filtering or smoothed edges.
	 */
	protected Canvas() {
		scalePaint.setAntiAlias(false);
		scalePaint.setFilterBitmap(false);
	}

	protected abstract void paint(Graphics g);

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void hideNotify() {
	}

	public int getWidth() {
		return WIDTH;
	}

	public int getHeight() {
		return HEIGHT;
	}

	public final void repaint() {
		// Only marks the frame; nothing is painted until serviceRepaints.
		synchronized (frame) {
			repaintPending = true;
		}
	}

	/**
	 * Paints the frame when a repaint is pending, then asks the activity to show it.
	 */
	public final void serviceRepaints() {
		// paint runs on the calling thread under the lock, so render never shows a half-painted
		// frame.
		synchronized (frame) {
			if (!repaintPending)
				return;
			repaintPending = false;
			paint(graphics);
		}
		// Outside the lock: the view redraws later on the UI thread and takes the lock itself.
		GraphicsManager.requestRender();
	}

	/**
	 * Draws the frame as large as fits, centred, with black around it.
	 */
	@Override
	public void render(android.graphics.Canvas canvas) {
		// E.g. an 800x480 view: scale min(2.5, 2.0) = 2.0, so a 640x480 frame at left 80, top 0.
		final float scale = Math.min(canvas.getWidth() / (float) WIDTH, canvas.getHeight() / (float) HEIGHT);
		final int width = Math.round(WIDTH * scale);
		final int height = Math.round(HEIGHT * scale);
		final int left = (canvas.getWidth() - width) / 2;
		final int top = (canvas.getHeight() - height) / 2;
		target.set(left, top, left + width, top + height);
		// Fills the bars beside the scaled frame.
		canvas.drawColor(Color.BLACK);
		synchronized (frame) {
			canvas.drawBitmap(frame, null, target, scalePaint);
		}
	}

	/**
	 * Presses on the first down event (not on repeats) and releases on up; only keys that have a
	 * MIDP code are used.
	 */
	@Override
	public boolean onKeyEvent(KeyEvent event) {
		final int keyCode = toMidpKeyCode(event.getKeyCode());
		// Unmapped keys, such as back or menu, go on to the activity's default handling.
		if (keyCode == 0)
			return false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// A held key repeats ACTION_DOWN with a rising count; only the first is a press.
			if (event.getRepeatCount() == 0)
				keyPressed(keyCode);
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			keyReleased(keyCode);
		}
		// Mapped keys are used up, so the activity does not also act on them.
		return true;
	}

	/**
	 * The MIDP code of an Android key: the game keys as negative codes, the keypad as its
	 * characters; 0 for any other key.
	 */
	private static int toMidpKeyCode(int keyCode) {
		// Relies on KEYCODE_0 to KEYCODE_9 being consecutive: KEYCODE_5 gives '5'.
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
			return '0' + keyCode - KeyEvent.KEYCODE_0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return -5;
		case KeyEvent.KEYCODE_SOFT_LEFT:
			return -6;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			return -7;
		case KeyEvent.KEYCODE_STAR:
			return '*';
		case KeyEvent.KEYCODE_POUND:
			return '#';
		default:
			return 0;
		}
	}
}
