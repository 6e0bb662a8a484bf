/*
 * Walks the settings screen reached by title item 3 and checks each item against
 * GameScreen.settings: toggles, a stepped value, the reset-to-defaults dialog, clearing records,
 * and that changes survive an exit and restart. Item and settings indexes differ: item 3 writes
 * settings[4], item 5 writes settings[6] and item 6 writes settings[7]. item() reads the private
 * menuItems array through GameDriver.field, so the checks see the items as drawn, not just the
 * stored bytes.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest {

	static MenuItem item(int n) throws Exception {
		return ((MenuItem[]) GameDriver.field("menuItems"))[n];
	}

	@Test
	public void itemsChangeDefaultsClearAndWhatIsSavedStays() throws Exception {
		GameDriver.start();
		GameDriver.openTitleMenu();
		GameDriver.choose(3);
		GameDriver.waitFor(12);
		assertTrue(item(8).shown);

		// Shown values need not match the stored ones: settings[2] of 1 shows as value 2, and
		// turning items 5 and 6 on stores 1 while toggled reads false.
		GameDriver.choose(0);
		assertEquals(1, GameScreen.settings[0]);
		assertEquals("随意", item(0).labelText);
		GameDriver.choose(2);
		assertEquals(1, GameScreen.settings[2]);
		assertEquals(2, item(2).value);
		GameDriver.choose(2);
		assertEquals(0, GameScreen.settings[2]);
		assertEquals(0, item(2).value);
		GameDriver.moveTo(3);
		// RIGHT on item 3 raises settings[4] from 50 to 60 in one step of 10 with no SELECT.
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(60, GameScreen.settings[4]);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(50, item(3).value);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(60, GameScreen.settings[4]);
		GameDriver.choose(5);
		assertEquals(1, GameScreen.settings[6]);
		assertFalse(item(5).toggled);
		GameDriver.choose(6);
		assertEquals(1, GameScreen.settings[7]);
		assertFalse(item(6).toggled);

		GameDriver.choose(7);
		assertEquals(2, GameScreen.dialogState);
		GameDriver.press(GameDriver.LEFT_SOFT);
		// Choosing item 7 opens dialog state 2, and LEFT_SOFT confirms it, so every setting must
		// match these defaults.
		byte[] defaults = { 0, 0, 0, 0, 50, 50, 0, 0 };
		for (int n = 0; n < defaults.length; n++) {
			assertEquals(defaults[n], GameScreen.settings[n]);
		}
		assertEquals("自动", item(0).labelText);
		assertEquals(50, item(3).value);

		// Left and right are saved at once.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.moveTo(3);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, GameScreen.settings[0]);
		assertEquals(60, GameScreen.settings[4]);

		// Seeding table 2 gives the clear something to erase; storedBest checks the saved copy as
		// well as the array.
		GameScreen.bestScores[2][0] = 123;
		GameDriver.choose(8);
		assertEquals(3, GameScreen.dialogState);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor(1);
		assertEquals(0, GameScreen.bestScores[2][0]);
		assertEquals(0, GameOverTest.storedBest(2));

		GameDriver.openTitleMenu();
		GameDriver.choose(6);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitForEnd();
		// Overwriting the in-memory values after the game has ended shows that the restart reloads
		// 1 and 60 from storage.
		GameScreen.settings[0] = 0;
		GameScreen.settings[4] = 0;
		GameDriver.restart();
		assertEquals(1, GameScreen.settings[0]);
		assertEquals(60, GameScreen.settings[4]);

		// From the in-game menu records cannot be cleared.
		GameDriver.startPlay();
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor(11);
		GameDriver.choose(1);
		GameDriver.waitFor(12);
		assertFalse(item(8).shown);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitFor(11);
	}
}
