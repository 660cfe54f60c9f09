package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.game;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.media.Player;

import org.briviro.core.MidpTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The jobs of level 0's town, each reached by keys from a new start: music, the level-up reward
 * and the skill page, pet feeding and quests, the weapon master's blade screen, the game master's
 * slot game and the world map, and from the map the areas that play opens. Rules are checked where
 * they apply: an upgrade with too few points changes nothing.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TownTest {
	private static final int CENTER = KeyEvent.KEYCODE_5, UP = KeyEvent.KEYCODE_DPAD_UP,
			DOWN = KeyEvent.KEYCODE_DPAD_DOWN, LEFT = KeyEvent.KEYCODE_DPAD_LEFT,
			RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, MENU = KeyEvent.KEYCODE_SOFT_LEFT,
			BACK = KeyEvent.KEYCODE_SOFT_RIGHT;
	private static final int RED = 0xFF0000, YELLOW = 0xFFF000, NOTICE = 0x604830, MAP = 0x70A050, DOT = 0x00E5F3;
	/** What each area shows at the bottom left: its ground, or in scene 3 the water. */
	private static final int GROUND_1 = 0xB08850, GROUND_2 = 0x508CB0, WATER = 0x3060A0, GROUND_5 = 0x50B08C;

	/**
	 * getDeclaredField finds only fields declared by the object's own class, not inherited ones.
	 */
	private static Object field(Object owner, String name) throws Exception {
		final Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Whether the colour is somewhere in the rectangle of the screen. */
	private static boolean shows(GameDriver driver, int rgb, int left, int top, int right, int bottom) {
		final Bitmap frame = driver.frame();
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++)
				if ((frame.getPixel(x, y) & 0xffffff) == rgb)
					return true;
		return false;
	}

	/** Holds the key for half a second, as a player holds it to spend points. */
	private static void hold(GameDriver driver, int key) {
		// Held rather than pressed, so a hold that should change nothing is tested over repeated
		// input.
		driver.down(key);
		GameDriver.sleep(500);
		driver.up(key);
	}

	@Test
	public void musicPlaysLoopedWhenOnAndStopsWhenOff() throws Exception {
		final GameDriver driver = new GameDriver();
		try {
			// game() is null until the game is created, so it is checked first.
			driver.until("the music prompt", () -> game() != null && game().appState == 2);
			// Soft left at the music prompt turns music on and goes to the title.
			driver.press(MENU, "music on and the title", () -> game().appState == 3);
			final Player player = ResourceLoader.musicPlayer;
			final MediaPlayer music = (MediaPlayer) field(player, "mediaPlayer");
			try (InputStream midi = driver.activity.getAssets().open("res/music.mid")) {
				// The player must hold the asset's exact bytes.
				assertArrayEquals(midi.readAllBytes(), (byte[]) field(player, "data"));
			}
			assertTrue(game().musicOn && music.isPlaying() && music.isLooping());

			driver.press(CENTER, "the title menu", () -> game().titleDone);
			driver.pressUntil(DOWN, "settings", () -> game().cursor == 2);
			driver.press(CENTER, "the settings page", () -> game().appState == 5);
			driver.press(DOWN, "music off", () -> !game().musicOn);
			assertFalse(music.isPlaying());
			driver.press(UP, "music on", () -> game().musicOn);
			assertTrue(music.isPlaying());

			// Hidden, the game stops the music and keeps the choice; a key plays it again.
			driver.controller.pause();
			assertFalse(music.isPlaying());
			assertTrue(game().musicOn);
			driver.controller.resume();
			// A key after resume plays the music again.
			driver.press(CENTER, "the settings page again", () -> game().appState == 5);
			assertTrue(music.isPlaying());
		} finally {
			driver.stop();
		}
		driver.assertNoErrors();
	}

	@Test
	public void levelUpRewardAndSkillPage() {
		final GameDriver driver = new GameDriver();
		try {
			driver.newGame();
			final Actor player = game().player;
			assertEquals("no skill points on a new game", 0, PlayerCharacter.skillPoints);
			driver.press(MENU, "the pause menu", () -> game().gameState == 7);
			driver.press(RIGHT, "the skill page", () -> game().tabIndex == 4);
			driver.press(CENTER, "choosing a skill", () -> game().skillSelecting);
			// With no points, holding center leaves the skill at level 1 and draws the points in
			// red.
			hold(driver, CENTER);
			driver.untilPixel("the points in red", 101, 144, RED);
			assertEquals(1, PlayerCharacter.skillLevels[0][0]);
			driver.press(BACK, "the skill page", () -> !game().skillSelecting);
			driver.press(BACK, "play", () -> game().gameState == 0);

			// Experience just short of level 2; the monster's five gems (5 each) bring it there.
			player.properties[5].value = 190;
			driver.walkTo(400);
			final Monster monster = (Monster) game().actors[0];
			driver.pressUntil(CENTER, "the monster to die", () -> !monster.alive);
			driver.until("the level-up notice", () -> game().gameState == 23);
			driver.untilPixel("the notice", 5, 130, NOTICE);
			assertEquals(2, player.properties[7].value);
			assertEquals(2, PlayerCharacter.skillPoints);
			// Level 2 raises the maximum of property 0 to 220; property 20 gets 5 points.
			assertEquals(220, player.properties[0].max);
			assertEquals(5, player.properties[20].value);
			driver.until("play", () -> game().gameState == 0);

			driver.press(MENU, "the pause menu", () -> game().gameState == 7);
			driver.press(RIGHT, "the skill page", () -> game().tabIndex == 4);
			driver.press(CENTER, "choosing a skill", () -> game().skillSelecting);
			// One press spends one point: skill level 2, points 2 to 1, now drawn in yellow.
			driver.press(CENTER, "an upgrade", () -> PlayerCharacter.skillLevels[0][0] == 2);
			assertEquals(1, PlayerCharacter.skillPoints);
			driver.untilPixel("the points in yellow", 101, 144, YELLOW);
			// The next skill needs level 3: nothing changes and its need shows in red.
			driver.press(UP, "the skill needing level 3", () -> game().optionColumn == 1);
			assertEquals(3, PlayerCharacter.skillRequiredLevels[game().optionRow][game().optionColumn]);
			driver.until("the need in red", () -> shows(driver, RED, 119, 154, 240, 170));
			hold(driver, CENTER);
			assertEquals(0, PlayerCharacter.skillLevels[0][1]);
			assertEquals(1, PlayerCharacter.skillPoints);
		} finally {
			driver.stop();
		}
		driver.assertNoErrors();
	}

	@Test
	public void petFeedingAndQuests() {
		final GameDriver driver = new GameDriver();
		try {
			driver.newGame();
			driver.press(MENU, "the pause menu", () -> game().gameState == 7);
			driver.press(LEFT, "the quest page", () -> game().tabIndex == 1);
			driver.until("the first quest shown", () -> game().questLines[0][0].length() > 0);
			assertEquals("the second quest is not reached", 0, game().questLines[1][0].length());
			// With one quest shown, holding down leaves the cursor at 0.
			hold(driver, DOWN);
			assertEquals(0, game().cursor);

			driver.press(LEFT, "the pet page", () -> game().tabIndex == 2);
			final Actor player = game().player;
			assertEquals(0, player.petFood);
			// With no food, holding center gives no progress and the pet stays at level 1.
			hold(driver, CENTER);
			assertEquals(0, WeaponScreen.petProgress[0]);
			assertEquals(1, PlayerCharacter.petLevels[0]);
			// Level 0 has no food to pick up: the player is given some.
			player.petFood = 40;
			driver.press(CENTER, "the pet fed to level 2", () -> WeaponScreen.menuState == 1);
			assertEquals(2, PlayerCharacter.petLevels[0]);
			// Feeding to level 2 spends 30 of the 40 food, leaving 10; progress starts again at 0.
			assertEquals(10, player.petFood);
			driver.untilPixel("the notice", 5, 150, NOTICE);
			driver.press(CENTER, "the notice closed", () -> WeaponScreen.menuState == 0);
			assertEquals(0, WeaponScreen.petProgress[0]);
			driver.press(BACK, "play", () -> game().gameState == 0);
		} finally {
			driver.stop();
		}
		driver.assertNoErrors();
	}

	@Test
	public void weaponMasterSlotGameAndWorldMap() {
		final GameDriver driver = new GameDriver();
		// spin replaces the static generator; the finally block puts this one back even when a
		// check fails.
		final Random random = GameRenderer.random;
		try {
			driver.newGame();
			final Actor player = game().player;
			// Right at the start gives the ticket: property 16 becomes 1.
			driver.press(RIGHT, "the ticket's notice", () -> game().gameState == 25);
			driver.untilPixel("the notice", 5, 130, NOTICE);
			assertEquals(1, player.properties[16].value);

			driver.walkTo(620);
			driver.press(CENTER, "the weapon master's talk", () -> game().gameState == 3);
			assertEquals("Weapon master line", game().dialogText);
			driver.pressUntil(CENTER, "the blade screen", () -> game().gameState == 20);
			hold(driver, CENTER);
			assertEquals(0, WeaponScreen.bladeProgress[0]);
			driver.untilPixel("the blade bar empty", 180, 158, 0);
			assertEquals(1, PlayerCharacter.bladeLevels[0]);
			// 101 points; raising the blade to level 2 leaves 1, so it costs 100, and gives attack
			// bonus 15.
			player.properties[20].value = 101;
			driver.press(CENTER, "the blade raised", () -> WeaponScreen.menuState == 1);
			assertEquals(2, PlayerCharacter.bladeLevels[0]);
			assertEquals(15, PlayerCharacter.bladeAttackBonus[0]);
			assertEquals(1, player.properties[20].value);
			driver.press(CENTER, "the prompt closed", () -> WeaponScreen.menuState == 0);
			driver.press(BACK, "play", () -> game().gameState == 0);

			driver.walkTo(240);
			driver.press(CENTER, "the game master's talk", () -> game().gameState == 3);
			driver.pressUntil(CENTER, "the slot game", () -> game().gameState == 14);
			assertEquals(2, SlotGame.spinsLeft);
			// Three equal symbols 0: level +1. Then symbols 0, 1, 2: 30 coins.
			final int coins = player.properties[6].value;
			spin(driver, 0);
			assertEquals(2, player.properties[7].value);
			assertEquals(coins, player.properties[6].value);
			spin(driver, 1);
			assertEquals(2, player.properties[7].value);
			assertEquals(coins + 30, player.properties[6].value);
			assertEquals(0, SlotGame.spinsLeft);
			driver.press(BACK, "play", () -> game().gameState == 0);

			toMap(driver);
			driver.untilPixel("the map", 200, 200, MAP);
			driver.pressUntil(DOWN, "a locked area", () -> game().weaponScreen.cursor == 2);
			driver.press(CENTER, "the locked banner", () -> WeaponScreen.showLocked);

			// Area 1 asks first; back enters scene 3, which scrolls by itself while the player flies
			// to its end. Its exit leads to the map, with area 2 open.
			toArea(driver, 1);
			driver.press(CENTER, "area 1's dialog", () -> WeaponScreen.pageState == 2);
			driver.press(BACK, "scene 3", () -> GameCanvas.sceneId == 3);
			opening(driver, WATER, "Area 1 prompt: press 5");
			// The player's kind in scene 3 is 18.
			assertEquals(18, player.kind);
			driver.until("the player drawn", () -> driver.pixel(player.posX - game().cameraX, player.posY - 10) == 0x2050E0);
			driver.down(RIGHT);
			driver.until("flying", () -> player.actionId == 1);
			// Flying to the scene's end returns to the map, gameState 18, without a key.
			driver.until("the map", () -> game().gameState == 18);
			driver.up(RIGHT);
			assertEquals(0, GameCanvas.questMarks[2]);

			// Area 2: scene 5's NPC gives its prompt and goes; its exit leads to the town.
			toArea(driver, 2);
			driver.press(CENTER, "scene 5", () -> GameCanvas.sceneId == 5);
			opening(driver, GROUND_5, "Area 2 prompt: press 5");
			assertFalse(game().npcs[0].visible);
			driver.press(RIGHT, "the town", () -> GameCanvas.sceneId == 0);
			driver.until("play in the town", () -> game().appState == 9 && game().gameState == 0);

			// Area 1's dialog again: confirm enters scene 1, whose script walks the player through
			// its exit to the town. Entering scene 1 sets tutorialVisited, so area 1 then leads to scene 2.
			toMap(driver);
			toArea(driver, 1);
			driver.press(CENTER, "area 1's dialog", () -> WeaponScreen.pageState == 2);
			driver.press(CENTER, "scene 1", () -> GameCanvas.sceneId == 1);
			walkedThrough(driver, GROUND_1);
			assertTrue(WeaponScreen.tutorialVisited);
			toMap(driver);
			toArea(driver, 1);
			driver.press(CENTER, "scene 2", () -> GameCanvas.sceneId == 2);
			walkedThrough(driver, GROUND_2);

			GameCanvas.questMarkIndex = 2; // as if two areas were done: 11 dots of the trail lit
			toMap(driver);
			driver.untilPixel("the first dot of the trail", 51, 60, DOT);
			toArea(driver, 0);
			driver.press(CENTER, "the journey", () -> game().appState == 15);
			driver.until("the town again", () -> game().appState == 9 && game().gameState == 0);
			assertEquals(0, GameCanvas.sceneId);
			// The journey ends at the town's spawn point, x 352.
			assertEquals(352, game().player.posX);
		} finally {
			GameRenderer.random = random;
			driver.stop();
		}
		driver.assertNoErrors();
	}

	/** From the town's exit, after the tutorial, to the world map. */
	private static void toMap(GameDriver driver) {
		driver.walkTo(690);
		// The exit hint shows at x 690; without it center would not open the map.
		assertTrue(game().showExitHint);
		driver.press(CENTER, "the world map", () -> game().appState == 9 && game().gameState == 18);
	}

	private static void toArea(GameDriver driver, int area) {
		// The direction is chosen once from the current cursor; pressing goes on until the cursor
		// reaches the area.
		driver.pressUntil(game().weaponScreen.cursor < area ? DOWN : UP, "area " + area, () -> game().weaponScreen.cursor == area);
	}

	/** Waits for the scene drawn and its opening prompt, then closes the prompt: play. */
	private static void opening(GameDriver driver, int ground, String prompt) {
		// gameState other than 18 means the map is left.
		driver.until("the scene built", () -> game().appState == 9 && game().gameState != 18);
		driver.untilPixel("the scene", 10, 200, ground);
		driver.until("the prompt", () -> game().gameState == 5);
		assertEquals(prompt, game().dialogText);
		driver.pressUntil(CENTER, "play", () -> game().gameState == 0);
	}

	/** Waits for the scene drawn, its script walking the player right and its exit to the town. */
	private static void walkedThrough(GameDriver driver, int ground) {
		final Actor player = game().player;
		driver.until("the scene built", () -> game().appState == 9 && game().gameState != 18);
		driver.untilPixel("the scene", 10, 200, ground);
		// x is taken first so the walk is proved by the player moving right of it.
		final int x = player.posX;
		driver.until("the scripted walk", () -> game().gameState == 4 && player.actionId == 1 && player.posX > x);
		driver.until("the town", () -> GameCanvas.sceneId == 0 && game().appState == 9 && game().gameState == 0);
	}

	/**
	 * Spins the slot game with the random numbers fixed at the value and stops the three reels;
	 * waits for the result, then closes its panel.
	 */
	private static void spin(GameDriver driver, int value) {
		// Only nextInt() is fixed; nextInt(int) and other methods keep the base Random's output.
		GameRenderer.random = new Random() {
			@Override
			public int nextInt() {
				return value;
			}
		};
		// Counted before the press, so exactly one new spin is awaited.
		final int spins = SlotGame.spinCount;
		driver.press(CENTER, "a spin", () -> SlotGame.spinCount == spins + 1);
		for (int reel = 1; reel <= 3; reel++) {
			final int stopped = reel;
			// spinStep counts the reels stopped: 1, 2, then 3.
			driver.press(CENTER, "reel " + reel + " stopping", () -> game().slotGame.spinStep == stopped);
		}
		driver.untilPixel("the result", 75, 115, 0);
		// The result panel is closed once the pixel is no longer black.
		driver.press(CENTER, "the result closed", () -> driver.pixel(75, 115) != 0);
	}
}
