/*
 * Plays level 0 of a new game through GameDriver, checking each step by the game's fields and by
 * pixels of the shown frame. The steps depend on each other: the player's position after each walk
 * sets up the next meeting, from the monster to the right, then leftward to the pickup, the NPC
 * and the trap. The finally block stops the driver even on failure, so the game thread is gone
 * before the printed lines are checked for errors.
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
 * A new game played through level 0 by keys: the loading screen, the opening prompt, the HUD,
 * walking, jumping, a monster beaten, the pickup, the NPC's talk, the pause menu, the trap and
 * game over.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
	/**
	 * RGB values that driver.pixel returns with the alpha already masked off.
	 */
	private static final int LOADING = 4540040;
	private static final int HEALTH = 0xFF0000;
	private static final int MONSTER = 0xE02020;
	private static final int MENU = 5527126;
	private static final int GAME_OVER_CURSOR = 30968;
	/**
	 * The player's posY when standing; y grows downward, so a jump makes it smaller.
	 */
	private static final int GROUND = 144;

	@Test
	public void newGameInLevel0() {
		final GameDriver driver = new GameDriver();
		try {
			driver.toTitle();
			driver.press(KeyEvent.KEYCODE_5, "the title menu", () -> game().titleDone);
			driver.press(KeyEvent.KEYCODE_5, "the loading screen", () -> game().appState == 15);
			driver.untilPixel("the loading screen", 5, 5, LOADING);
			driver.until("level 0", () -> game().appState == 9 && game().gameState == 5);
			assertEquals(0, GameCanvas.sceneId);
			assertEquals("Tutorial prompt: press 5", game().dialogText);
			driver.pressUntil(KeyEvent.KEYCODE_5, "play", () -> game().gameState == 0);
			final Actor player = game().player;
			assertTrue("the pet", game().playerCharacter.overlay.visible);
			// The player starts at x 352.
			assertEquals(352, player.posX);
			// Two points on the full health bar; after damage only the right-hand point changes,
			// so the bar shrinks from its right end.
			assertEquals(HEALTH, driver.pixel(60, 12));
			assertEquals(HEALTH, driver.pixel(130, 12));

			driver.press(KeyEvent.KEYCODE_DPAD_RIGHT, "walking right", () -> player.posX >= 394);
			// Holding up until posY is below 124 (GROUND - 20) proves the player has left the
			// ground.
			driver.press(KeyEvent.KEYCODE_DPAD_UP, "a jump", () -> player.posY < GROUND - 20);
			driver.until("the landing", () -> player.posY == GROUND && player.actionId == 0);

			final Monster monster = (Monster) game().actors[0];
			// The monster's screen x is its world x minus the camera's x; its colour is read 16
			// pixels above the ground.
			final int x = monster.posX - game().cameraX;
			assertEquals(MONSTER, driver.pixel(x, GROUND - 16));
			// A value under its maximum shows the first hit landed.
			driver.press(KeyEvent.KEYCODE_5, "a hit", () -> monster.properties[0].value < monster.properties[0].max);
			// Further hits need fresh presses, so the key is pressed repeatedly until the monster
			// dies.
			driver.pressUntil(KeyEvent.KEYCODE_5, "the monster to die", () -> !monster.alive);
			driver.until("the monster to vanish", () -> driver.pixel(x, GROUND - 16) != MONSTER);
			// Only the first actor is beaten; the second must still be alive.
			assertTrue(game().actors[1].alive);

			// The magic before the pickup, so the potion's gain can be seen.
			final int magic = player.properties[1].value;
			driver.press(KeyEvent.KEYCODE_DPAD_LEFT, "the pickup", () -> !game().pickups[0].alive);
			driver.until("the potion's magic", () -> player.properties[1].value > magic);
			driver.press(KeyEvent.KEYCODE_DPAD_LEFT, "the NPC", () -> game().npcs[0].interactionReady);
			driver.press(KeyEvent.KEYCODE_5, "the NPC's talk", () -> game().gameState == 3);
			assertEquals("NPC line", game().dialogText);
			driver.pressUntil(KeyEvent.KEYCODE_5, "the end of the talk", () -> game().gameState == 0);

			// Soft left opens the pause menu (gameState 7); soft right closes it back to play.
			driver.press(KeyEvent.KEYCODE_SOFT_LEFT, "the pause menu", () -> game().gameState == 7);
			driver.untilPixel("the pause menu", 100, 100, MENU);
			driver.press(KeyEvent.KEYCODE_SOFT_RIGHT, "play again", () -> game().gameState == 0);
			driver.until("the game drawn again", () -> driver.pixel(100, 100) != MENU);

			final int health = player.properties[0].value;
			driver.press(KeyEvent.KEYCODE_DPAD_LEFT, "the trap", () -> player.properties[0].value < health);
			driver.until("the health bar to shrink", () -> driver.pixel(130, 12) != HEALTH);
			assertEquals(HEALTH, driver.pixel(60, 12));
			// Each trap hit knocks the player back; the loop waits for recovery, then walks left
			// into the trap again until health reaches zero and gameState becomes 2.
			while (game().gameState != 2) {
				driver.until("the player back on its feet", () -> game().gameState == 2
						|| player.hitState == 0 && player.actionId == 0);
				if (game().gameState != 2)
					driver.press(KeyEvent.KEYCODE_DPAD_LEFT, "the trap", () -> player.hitState != 0 || player.actionId == 14);
			}
			assertEquals(0, player.properties[0].value);
			driver.untilPixel("the game over menu", 100, 110, GAME_OVER_CURSOR);
			assertNotEquals(HEALTH, driver.pixel(60, 12));
		} finally {
			// Stopping ends the game loop and restores System.out, so errors are read only once
			// the game has printed its last line.
			driver.stop();
		}
		driver.assertNoErrors();
	}
}
