/*
 * Checks canvas.vibrating against item 5 of the settings screen reached by title item 3: turning
 * it off stops vibration, turning it on starts a sample that later stops by itself, and a game
 * that runs out of time vibrates again.
 */
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VibrationTest {

	@Test
	public void vibrationFollowsItsSetting() throws Exception {
		GameDriver.start();
		GameDriver.openTitleMenu();
		GameDriver.choose(3);
		GameDriver.waitFor(12);
		// Switching 震动 off stops it; on again vibrates 200 ms as a sample, then stops.
		GameDriver.choose(5);
		assertFalse(GameDriver.canvas.vibrating);
		GameDriver.choose(5);
		assertTrue(GameDriver.canvas.vibrating);
		GameDriver.waitUntil("the end of the sample", () -> !GameDriver.canvas.vibrating);

		// The game over vibrates.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.startPlay();
		GameDriver.runOutOfTime(0);
		GameDriver.waitUntil("the vibration", () -> GameDriver.canvas.vibrating);
	}
}
