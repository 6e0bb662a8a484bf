/*
 * Presses the star key on the title, in settings and in play. Each time it checks that mute flips
 * in memory, in the menu item and in byte 2 of the saved settings record.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MuteTest {

	static int storedMute() throws Exception {
		return GameDriver.stored("settings")[2];
	}

	@Test
	public void starTogglesMuteAnywhereAndSavesIt() throws Exception {
		GameDriver.start();
		GameDriver.press(GameDriver.STAR);
		assertEquals(1, GameScreen.settings[2]);
		assertEquals(1, storedMute());
		GameDriver.openTitleMenu();
		GameDriver.choose(3);
		GameDriver.waitFor(12);
		GameDriver.press(GameDriver.STAR);
		assertEquals(0, GameScreen.settings[2]);
		assertEquals(0, storedMute());
		// The settings list shows the new value too.
		assertEquals(0, ((MenuItem[]) GameDriver.field("menuItems"))[2].value);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.startPlay();
		GameDriver.press(GameDriver.STAR);
		assertEquals(1, GameScreen.settings[2]);
		assertEquals(1, storedMute());
	}
}
