package com.dorderio.ccsyzycmztjcscnadmmy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;


import org.briviro.core.MidpTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user does, on Robolectric as the Android host: runs AppActivity, then takes
 * the steps given in the system property "steps", separated by spaces: "shot" writes the screen
 * to target/frames/NN.png, "wait" lets half a second pass, and any other word is a key
 * (KeyEvent.KEYCODE_ without its prefix, e.g. DPAD_CENTER) pressed and released on the focused
 * window. Run with: mvn -q test -Dtest=Start -Dsteps="shot ..."
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class Start {
	private int shots;

	@Test
	public void run() throws IOException, InterruptedException {
		final Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// With no "steps" property a single screenshot is taken.
		for (String step : System.getProperty("steps", "shot").trim().split("\\s+")) {
			// Each step first lets the previous one take effect, so a shot shows the result of the
			// key before it.
			idle();
			if (step.equals("shot"))
				shot(activity);
			else if (step.equals("wait"))
				for (int i = 0; i < 10; i++)
					idle();
			else
				press(activity, KeyEvent.keyCodeFromString("KEYCODE_" + step));
		}
		idle();
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
		if (activity.isFinishing())
			System.out.println("the activity has finished");
	}

	/**
	 * Lets 50 ms pass, in real time for the game's thread and on the main thread's clock.
	 */
	private static void idle() throws InterruptedException {
		// Robolectric's paused looper runs main thread tasks only on idle(); the real sleep lets
		// the game thread run, and SystemClock.sleep moves the main thread's clock by the same
		// amount.
		Thread.sleep(50);
		SystemClock.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog dialog() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * Holds the key down for 150 ms, as a finger does, so the game's next frames see it.
	 */
	private static void press(Activity activity, int keyCode) throws InterruptedException {
		// While a dialog shows, keys go to its window, as the dialog holds the focus on a device.
		final View window = (dialog() != null ? dialog().getWindow() : activity.getWindow()).getDecorView();
		// The top window gets the focus that a device gives it, so keys reach it and leave touch mode.
		if (!window.hasWindowFocus()) {
			window.getViewRootImpl().windowFocusChanged(true);
			idle();
		}
		window.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// Three idles of 50 ms make the 150 ms hold.
		for (int i = 0; i < 3; i++)
			idle();
		window.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	/**
	 * Draws the activity's window and, over it, a dialog's window where it stands on the screen.
	 */
	private void shot(Activity activity) throws IOException {
		final View screen = activity.getWindow().getDecorView();
		// At mdpi one dp is one pixel, so the qualifiers give a 480x320 frame.
		final Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(frame);
		screen.draw(canvas);
		if (dialog() != null) {
			final View window = dialog().getWindow().getDecorView();
			// The dialog is drawn centred: a 300x200 dialog on 480x320 is moved by (90, 60).
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		// Files are numbered 01, 02, ... in the order of the shots of this run.
		final File file = new File("target/frames", String.format("%02d.png", ++shots));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("frame " + file);
	}
}
