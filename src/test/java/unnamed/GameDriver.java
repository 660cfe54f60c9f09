package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;

import com.dorderio.ccsyzycmztjcscnadmmy.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.briviro.core.GraphicsManager;
import org.briviro.plugin.billing.PaymentManagerStandIn;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app as a user does: starts AppActivity, confirms the trial prompt with the billing
 * stand-in set paid, presses keys on the activity, waits for game states and reads the frames the
 * game shows. It keeps what the game prints, to check for error lines.
 */
final class GameDriver {
	private static final long TIMEOUT = 20000;

	final ActivityController<AppActivity> controller;
	final AppActivity activity;
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/** Game loops that other tests left running. */
	private final Set<Thread> earlierLoops = gameLoops();

	GameDriver() {
		// Every printed byte still reaches the console and is also kept for errorLines;
		// synchronized because the game thread and the test thread both print.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public synchronized void write(int b) {
				stdout.write(b);
				printed.write(b);
			}
		}, true));
		// The host has no MIDI player: every media source is taken as playable, a minute long (a
		// looped one of no length would never let the main looper go idle).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Paid only while the prompt is confirmed; set unpaid again so later activities in other
		// tests start unpaid.
		PaymentManagerStandIn.setPaid(true);
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
		// A later start in the same test finds the activation stored and shows no prompt.
		final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// No prompt shows when the activation is already stored.
		if (prompt != null && prompt.isShowing())
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		PaymentManagerStandIn.setPaid(false);
	}

	static GameCanvas game() {
		return GameCanvas.instance;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits, running the main thread's tasks, until the condition holds.
	 */
	void until(String what, BooleanSupplier condition) {
		// The timeout is wall time, 20 seconds, not the looper's clock.
		final long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + state());
			idle();
			// The short sleep lets the game thread advance between runs of the main looper.
			sleep(20);
		}
	}

	static String state() {
		final GameCanvas game = game();
		return game == null ? " (no game)" : " (appState " + game.appState + ", gameState " + game.gameState + ")";
	}

	void down(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	void up(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/**
	 * Holds the key until the game has done what it is expected to do, then releases it.
	 */
	void press(int keyCode, String what, BooleanSupplier done) {
		down(keyCode);
		until(what, done);
		up(keyCode);
	}

	/**
	 * Presses the key again and again, for a few frames each time, until the condition holds.
	 */
	void pressUntil(int keyCode, String what, BooleanSupplier done) {
		final long end = System.currentTimeMillis() + TIMEOUT;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + state());
			// CanvasTest shows a repeated key is not pressed again, so the key is released between
			// rounds to make each round a new press.
			down(keyCode);
			sleep(120);
			up(keyCode);
			idle();
			sleep(120);
		}
	}

	/**
	 * The screen as the activity shows it, at the game's size of 320x240.
	 */
	Bitmap frame() {
		final Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		GraphicsManager.getCurrent().render(new Canvas(frame));
		return frame;
	}

	/**
	 * The colour (RGB) at a point of the screen.
	 */
	int pixel(int x, int y) {
		// Alpha is masked off, so results compare with plain 0xRRGGBB constants.
		return frame().getPixel(x, y) & 0xffffff;
	}

	/**
	 * Waits until the point shows the colour.
	 */
	void untilPixel(String what, int x, int y, int rgb) {
		until(what + " at " + x + "," + y, () -> pixel(x, y) == rgb);
	}

	/**
	 * The music prompt comes first; music off, then the title.
	 */
	void toTitle() {
		until("music prompt", () -> game() != null && game().appState == 2);
		// The right soft key chooses music off.
		press(KeyEvent.KEYCODE_SOFT_RIGHT, "title", () -> game().appState == 3);
	}

	/**
	 * From the music prompt: New game, then level 0's opening prompt closed: play (gameState 0).
	 */
	void newGame() {
		toTitle();
		press(KeyEvent.KEYCODE_5, "the title menu", () -> game().titleDone);
		press(KeyEvent.KEYCODE_5, "the loading screen", () -> game().appState == 15);
		until("level 0", () -> game().appState == 9 && game().gameState == 5);
		// The opening prompt may need several presses before play starts.
		pressUntil(KeyEvent.KEYCODE_5, "play", () -> game().gameState == 0);
	}

	/**
	 * Holds left or right until the player stands within a few pixels of x, back in play.
	 */
	void walkTo(int x) {
		final Actor player = game().player;
		final int key = player.posX < x ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
		// The key is picked by the side the player stands on; it stops within 8 pixels rather than
		// at x itself.
		press(key, "the player at x " + x, () -> Math.abs(player.posX - x) <= 8);
		// Waits for the player to stand idle, so the next step starts from rest.
		until("play", () -> game().gameState == 0 && player.actionId == 0);
	}

	/**
	 * Destroys the activity, which ends the game loop, and waits until its thread is gone.
	 */
	void stop() {
		controller.pause().stop().destroy();
		// Loops left by other tests are ignored, so only this driver's loop must end.
		until("the game thread to end", () -> gameLoops().stream().noneMatch(t -> !earlierLoops.contains(t)));
		idle();
		// stdout is restored last, so the loop's final prints are still kept.
		System.setOut(stdout);
	}

	/**
	 * The live threads that run a game loop.
	 */
	private static Set<Thread> gameLoops() {
		final Set<Thread> loops = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : thread.getValue())
				if (e.getClassName().equals(GameCanvas.class.getName()) && e.getMethodName().equals("run"))
					loops.add(thread.getKey());
		return loops;
	}

	/**
	 * The lines the game printed that tell of an error or exception.
	 */
	List<String> errorLines() {
		final List<String> lines = new ArrayList<String>();
		for (String line : printed.toString().split("\n"))
			if (line.toLowerCase().contains("error") || line.contains("Exception"))
				lines.add(line);
		return lines;
	}

	void assertNoErrors() {
		assertEquals("lines the game printed", new ArrayList<String>(), errorLines());
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Wrapped so the callers and lambdas need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
