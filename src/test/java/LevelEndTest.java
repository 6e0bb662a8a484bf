/*
 * Clears a hand-made board with one move, then follows the level summary through to the trial's
 * end screen and the MIDlet's exit.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LevelEndTest {

	@Test
	public void clearingTheBoardShowsTheSummaryThenTheTrialEnd() throws Exception {
		GameDriver.start();
		GameDriver.startPlay();
		// Coin A is linked to coins B and C; D is empty. Firing A clears the board.
		GameDriver.whilePaused(() -> GameDriver.board(PlayTest.CELLS, new int[] { 1, 1, 1, 0 },
				new int[][] { { 0, 1 }, { 0, 2 }, { 3, 1 } }));
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitFor(7);
		// Two hits: 90 for the move, then health 100 times best streak 1 times 10.
		assertEquals(90, GameScreen.score);
		assertEquals(1090, GameScreen.scoreTarget);
		assertEquals(0, GameScreen.finishedLevel);

		// rowStep reaching 4 marks that the summary rows are shown; by then level has advanced to
		// 1.
		GameDriver.waitUntil("the summary rows", () -> ((Byte) GameDriver.field("rowStep")).intValue() == 4);
		assertEquals(1, GameScreen.level);
		GameDriver.press(GameDriver.SELECT);
		// Select on the summary goes to state 15, where the right soft key ends the MIDlet.
		GameDriver.waitFor(15);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForEnd();
	}
}
