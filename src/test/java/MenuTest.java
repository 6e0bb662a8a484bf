/*
 * Walks the in-game menu: it continues, opens another screen and comes back, then leaves with and
 * without saving. It checks which score lands in the table of best scores.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuTest {

	@Test
	public void menuContinuesOrRecordsAndLeaves() throws Exception {
		GameDriver.start();
		GameDriver.startPlay();
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor(11);
		GameDriver.choose(2);
		GameDriver.waitFor(13);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitFor(11);
		GameDriver.choose(0);
		GameDriver.waitFor(5);

		// Written directly so the saved score is known.
		GameScreen.scoreTarget = 555;
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor(11);
		GameDriver.choose(3);
		// Item 3 opens a dialog that the right soft key cancels and the left soft key confirms.
		assertEquals(4, GameScreen.dialogState);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, GameScreen.dialogState);
		GameDriver.choose(3);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor(1);
		assertEquals(555, GameScreen.bestScores[1][0]);
		assertEquals(555, GameOverTest.storedBest(1));

		GameDriver.startPlay();
		GameScreen.scoreTarget = 666;
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor(11);
		GameDriver.choose(4);
		assertEquals(1, GameScreen.dialogState);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitForEnd();
		assertEquals(666, GameOverTest.storedBest(1));
		// The earlier 555 has moved down to second place.
		assertEquals(555, GameScreen.bestScores[1][1]);
	}
}
