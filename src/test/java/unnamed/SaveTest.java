package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.game;

import android.view.KeyEvent;

import com.dorderio.ccsyzycmztjcscnadmmy.AppActivity;
import com.dorromex.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.briviro.core.MidpTestRunner;
import org.briviro.core.StorageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Saves through com.dorromex.RecordStore: a new game saves at the level build and at the save
 * point; a later start continues from the "savePer" record (its layout read and changed here);
 * a damaged store is reported and the game goes on. Records other than the first keep their own
 * bytes.
 */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {
	/** Offsets in the "savePer" record: the player's properties (2 bytes each) and others. */
	private static final int POS_X = 0, COINS = 9 + 2 * 6, LEVEL = 9 + 2 * 7, TICKETS = 9 + 2 * 16,
			POINTS = 9 + 2 * 20, INTRO_DONE = 100, PET_FOOD = 193, LENGTH = 207;

	/**
	 * Opens the store without creating it and reads record 1, the first id a store gives.
	 */
	private static byte[] record(String store) throws Exception {
		final RecordStore records = RecordStore.openRecordStore(store, false);
		final byte[] data = records.getRecord(1);
		records.closeRecordStore();
		return data;
	}

	private static void toTitleMenu(GameDriver driver) {
		driver.toTitle();
		// Key 5 on the title leads to its menu; the wait ends when the title reports it done.
		driver.press(KeyEvent.KEYCODE_5, "the title menu", () -> game().titleDone);
	}

	/** Each record is read and replaced by its own id, from the slice of the buffer given. */
	@Test
	public void recordsByIdFromSlices() throws Exception {
		Robolectric.buildActivity(AppActivity.class).create(); // the stores live in its files
		final byte[] buffer = {1, 2, 3, 4, 5};
		final RecordStore records = RecordStore.openRecordStore("records", true);
		// Ids start at 1 and rise by one per add; only the slice is stored: offset 0, length 2
		// gives {1, 2}.
		assertEquals(1, records.addRecord(buffer, 0, 2));
		assertEquals(2, records.addRecord(buffer, 2, 3));
		// Replaces record 2, {3, 4, 5}, with the slice at offset 1, length 2: {2, 3}, so a
		// record's length can change.
		records.setRecord(2, buffer, 1, 2);
		records.closeRecordStore();
		assertArrayEquals(new byte[] {1, 2}, record("records"));
		final RecordStore again = RecordStore.openRecordStore("records", false);
		assertArrayEquals(new byte[] {2, 3}, again.getRecord(2));
		again.closeRecordStore();
	}

	@Test
	public void saveContinueAndDamagedStore() throws Exception {
		GameDriver driver = new GameDriver();
		try {
			driver.newGame();
			driver.walkTo(772);
			driver.until("the save point's notice", () -> game().gameState == 26);
			driver.untilPixel("the notice", 5, 130, 0x604830);
			driver.until("play", () -> game().gameState == 0);
		} finally {
			driver.stop();
		}
		driver.assertNoErrors();
		// The save point holds two shorts, x then y: 772, where the player walked, and 144.
		final DataInputStream point = new DataInputStream(new ByteArrayInputStream(record("savePoint")));
		assertEquals(772, point.readShort());
		assertEquals(144, point.readShort());
		assertArrayEquals(new byte[] {0}, record("saveScene"));
		// The person was saved at the level build, before the opening: at (352, 133), level 1.
		final ByteBuffer person = ByteBuffer.wrap(record("savePer"));
		// 207 bytes; the int at PET_FOOD (193) ends at 197, inside the record.
		assertEquals(LENGTH, person.capacity());
		assertEquals(352, person.getShort(POS_X));
		assertEquals(133, person.getShort(POS_X + 2));
		assertEquals(1, person.getShort(LEVEL));
		assertEquals(0, person.get(INTRO_DONE));
		// ByteBuffer is big-endian, as DataInputStream reads; the edited record is what the next
		// start continues from.
		person.putShort(LEVEL, (short) 2).putShort(COINS, (short) 150).putShort(TICKETS, (short) 3)
				.putShort(POINTS, (short) 7).putInt(PET_FOOD, 20).put(INTRO_DONE, (byte) 1);
		final RecordStore records = RecordStore.openRecordStore("savePer", false);
		records.setRecord(1, person.array(), 0, LENGTH);
		records.closeRecordStore();

		// A new driver is a new start; the stores written above stay in place for it.
		driver = new GameDriver();
		try {
			toTitleMenu(driver);
			driver.pressUntil(KeyEvent.KEYCODE_DPAD_DOWN, "continue", () -> game().cursor == 1);
			driver.press(KeyEvent.KEYCODE_5, "the saved game", () -> game().appState == 15);
			driver.until("play", () -> game().appState == 9 && game().gameState == 0);
			// Continuing, the level build puts the player at the level's spawn point.
			driver.until("the spawn point", () -> game().player.posX == 352 && game().player.posY == 144);
			final Actor player = game().player;
			assertEquals(0, GameCanvas.sceneId);
			assertEquals(Arrays.asList(2, 150, 3, 7, 20), Arrays.asList((int) player.properties[7].value,
					(int) player.properties[6].value, (int) player.properties[16].value,
					(int) player.properties[20].value, player.petFood));
		} finally {
			driver.stop();
		}
		driver.assertNoErrors();
		// The whole record is compared: the save at the build after continuing changed only y,
		// from 133 to 144, and kept every edited value. putShort also changes the expected array.
		assertArrayEquals("saved again at the build", person.putShort(POS_X + 2, (short) 144).array(),
				record("savePer"));

		// The file behind the "saveScene" store; three zero bytes make reading it end early,
		// logged as EOFException.
		try (OutputStream damaged = StorageManager.openOutputStream("rms_saveScene")) {
			damaged.write(new byte[3]);
		}
		driver = new GameDriver();
		try {
			toTitleMenu(driver);
			driver.pressUntil(KeyEvent.KEYCODE_DPAD_DOWN, "continue", () -> game().cursor == 1);
			driver.press(KeyEvent.KEYCODE_5, "the no-save page", () -> game().appState == 4);
			driver.press(KeyEvent.KEYCODE_SOFT_RIGHT, "the title", () -> game().appState == 3);
			driver.pressUntil(KeyEvent.KEYCODE_DPAD_UP, "new game", () -> game().cursor == 0);
			driver.press(KeyEvent.KEYCODE_5, "a new game", () -> game().appState == 15);
			driver.until("level 0's opening", () -> game().appState == 9 && game().gameState == 5);
		} finally {
			driver.stop();
		}
		// With the scene store unreadable, continue shows the no-save page and a new game still
		// reaches the opening; each failure is reported, not thrown.
		assertEquals(Arrays.asList("getSceneId error com.dorromex.SaveStoreException",
				"getSceneId error com.dorromex.SaveStoreException",
				"saveSceneInfor error = com.dorromex.SaveStoreException"), driver.errorLines());
		assertEquals("java.io.EOFException", ShadowLog.getLogsForTag(RecordStore.LOG_TAG).get(0).msg);
	}
}
