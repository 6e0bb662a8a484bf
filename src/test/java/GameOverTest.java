/*
 * Runs a game out of time with a set score, then checks that the score becomes the best both in
 * memory and in the saved record. It then returns from the score screen to state 1.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GameOverTest {

	/**
	 * The first score of a table from record store "score": four tables of five ints.
	 */
	static int storedBest(int table) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameDriver.stored("score")));
		// Each table is five four-byte ints, so table 1 starts 20 bytes in.
		in.skipBytes(table * 5 * 4);
		return in.readInt();
	}

	@Test
	public void runningOutOfTimeRecordsTheScore() throws Exception {
		GameDriver.start();
		GameDriver.startPlay();
		GameDriver.runOutOfTime(777);
		assertEquals(0, GameScreen.timeLeft);
		assertEquals(777, GameScreen.bestScores[1][0]);
		assertEquals(777, storedBest(1));
		GameDriver.waitUntil("the score screen", () -> GameDriver.phase() == 4);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitFor(1);
	}
}
