/*
 * Drives the game from launch through the title logo and menu, into the help pages and the about
 * page and back, then picks exit and checks that the activity finishes. Each step presses a key
 * and waits on a game field or on a pixel's colour. The driver is stopped in all cases, and errors
 * are checked only after the walk-through succeeds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.game;

import android.view.KeyEvent;

import org.briviro.core.MidpTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The title: its logo, then its menu; the help pages and the about page open and close; "exit"
 * ends the activity.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleMenuTest {
	private static final int LOGO = 0xE0C040;
	private static final int MENU_FRAME = 0x406080;
	private static final int PAGE = 4274261;

	@Test
	public void logoMenuHelpAboutAndExit() {
		final GameDriver driver = new GameDriver();
		try {
			driver.toTitle();
			driver.untilPixel("the title logo", 220, 33, LOGO);
			// The menu frame colour is absent at this point, so the logo shows before the menu
			// does.
			assertNotEquals(MENU_FRAME, driver.pixel(100, 50));

			driver.press(KeyEvent.KEYCODE_5, "the title menu", () -> game().titleDone);
			driver.untilPixel("the menu frame", 72, 15, MENU_FRAME);
			// Down is pressed repeatedly until the cursor reaches item 3.
			driver.pressUntil(KeyEvent.KEYCODE_DPAD_DOWN, "help item", () -> game().cursor == 3);
			driver.press(KeyEvent.KEYCODE_DPAD_CENTER, "help page", () -> game().appState == 6);
			driver.untilPixel("the help page", 5, 100, PAGE);
			driver.press(KeyEvent.KEYCODE_DPAD_RIGHT, "help page 2", () -> game().tabIndex == 1);
			driver.press(KeyEvent.KEYCODE_SOFT_RIGHT, "title", () -> game().appState == 3);

			driver.pressUntil(KeyEvent.KEYCODE_DPAD_DOWN, "about item", () -> game().cursor == 4);
			driver.press(KeyEvent.KEYCODE_DPAD_CENTER, "about page", () -> game().appState == 7);
			driver.untilPixel("the about page", 5, 100, PAGE);
			driver.press(KeyEvent.KEYCODE_SOFT_RIGHT, "title", () -> game().appState == 3);
			driver.untilPixel("the menu frame", 72, 15, MENU_FRAME);
			// Returning from the about page keeps the cursor on item 4, so the next downs start
			// from there.
			assertEquals(4, game().cursor);

			driver.pressUntil(KeyEvent.KEYCODE_DPAD_DOWN, "exit item", () -> game().cursor == 5);
			driver.press(KeyEvent.KEYCODE_DPAD_CENTER, "the activity to finish", () -> driver.activity.isFinishing());
			assertTrue(driver.activity.isFinishing());
		} finally {
			driver.stop();
		}
		// This runs only if the body completed without a failed assertion or wait.
		driver.assertNoErrors();
	}
}
