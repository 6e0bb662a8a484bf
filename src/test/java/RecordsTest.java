/*
 * Plays a round until time runs out at 888, exits from the title menu, zeroes the in-memory best
 * and restarts to prove the score was saved and reloaded. It then checks that left and right step
 * modeIndex on the screen reached by title item 4, wrapping from 0 to 3.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RecordsTest {

	@Test
	public void tablesSwitchAndKeepScoresAcrossARestart() throws Exception {
		GameDriver.start();
		GameDriver.startPlay();
		GameDriver.runOutOfTime(888);
		GameDriver.waitUntil("the score screen", () -> GameDriver.phase() == 4);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.openTitleMenu();
		GameDriver.choose(6);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitForEnd();
		// The game has already ended and saved, so only the restart's load can put 888 back into
		// this slot.
		GameScreen.bestScores[1][0] = 0;
		GameDriver.restart();
		assertEquals(888, GameScreen.bestScores[1][0]);

		GameDriver.openTitleMenu();
		GameDriver.choose(4);
		GameDriver.waitFor(10);
		assertEquals(0, GameScreen.modeIndex);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, GameScreen.modeIndex);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(3, GameScreen.modeIndex);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitFor(9);
	}
}
