/*
 * Plays moves on a four-piece board laid out while paused. It checks cursor movement in auto and
 * free mode, how firing and pulling change piece types, the steps of the hazard tick, the score
 * and streak, and the time bar's loss of one a second.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlayTest {

	// A at (2,2), B at (2,0), C at (3,1), D at (0,4).
	static final int[][] CELLS = { { 2, 2 }, { 2, 0 }, { 3, 1 }, { 0, 4 } };

	static void types(int a, int b, int c, int d) {
		assertEquals(a, GameScreen.pieceType[0]);
		assertEquals(b, GameScreen.pieceType[1]);
		assertEquals(c, GameScreen.pieceType[2]);
		assertEquals(d, GameScreen.pieceType[3]);
	}

	static void move() throws Exception {
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitFor(6);
		GameDriver.waitFor(5);
	}

	/**
	 * Forces a hazard tick on one piece.
	 */
	static void hazard(int piece) throws Exception {
		GameScreen.targetPiece = (byte) piece;
		// A tickTime far in the past makes the game tick on targetPiece; tickTime turning positive
		// again shows the tick has run.
		GameScreen.tickTime = GameScreen.clock - 1000000;
		GameDriver.waitUntil("the tick", () -> GameScreen.tickTime > 0);
		// Holds off the next tick again.
		GameScreen.moveDelay = 1000000;
	}

	@Test
	public void cursorMovesAndMovesFirePullAndScore() throws Exception {
		GameDriver.start();
		GameDriver.startPlay();

		// Auto: up takes the lowest weight above (C, 2, before B, 3), then B, then wraps to the
		// bottom row (D).
		GameDriver.whilePaused(() -> GameDriver.board(CELLS, new int[] { 0, 1, 1, 1 },
				new int[][] { { 0, 1 }, { 0, 2 }, { 2, 3 } }));
		GameDriver.press(GameDriver.UP);
		assertEquals(2, GameScreen.selected);
		GameDriver.press(GameDriver.UP);
		assertEquals(1, GameScreen.selected);
		GameDriver.press(GameDriver.UP);
		assertEquals(3, GameScreen.selected);
		// Up from B, in row 0, wraps to the bottom row, where D sits at column 0.
		assertEquals(0, GameScreen.cursorCol);
		assertEquals(4, GameScreen.cursorRow);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(0, GameScreen.selected);

		// Pulling into empty A: its linked coins B and C meet there and clear as a pair.
		move();
		types(0, 0, 0, 1);
		assertEquals(1, GameScreen.remaining);
		assertEquals(1, GameScreen.streak);
		// Clearing one pair scores 30 and starts a streak of 1.
		assertEquals(30, GameScreen.score);

		// Firing coin D at empty C turns C into a coin, and a move that clears nothing ends the
		// streak.
		GameDriver.press(GameDriver.DOWN);
		assertEquals(3, GameScreen.selected);
		move();
		types(0, 0, 1, 0);
		assertEquals(0, GameScreen.streak);
		assertEquals(30, GameScreen.score);

		// Firing coin C at coin D's old place, now empty, and at A: both become coins.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(2, GameScreen.selected);
		move();
		types(1, 0, 0, 1);
		assertEquals(2, GameScreen.remaining);

		// Pulling a single coin into empty B leaves it there as a coin.
		GameDriver.press(GameDriver.UP);
		assertEquals(1, GameScreen.selected);
		move();
		types(0, 1, 0, 1);
		assertEquals(2, GameScreen.remaining);

		// The hazard tick: empty to coin, coin to 5, 5 to 4, 4 to 3, which stays; a piece of type
		// 3 makes no move.
		int[] steps = { 1, 5, 4, 3, 3 };
		for (int n = 0; n < steps.length; n++) {
			hazard(2);
			assertEquals(steps[n], GameScreen.pieceType[2]);
		}
		assertEquals(3, GameScreen.remaining);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(2, GameScreen.selected);
		GameDriver.press(GameDriver.SELECT);
		// Three frames pass with state still 5, so selecting the type 3 piece started no move.
		GameDriver.frames(3);
		assertEquals(5, GameScreen.state);
		types(0, 1, 3, 1);

		// Free: one cell a step, wrapping at the edges; off a piece nothing is selected.
		GameScreen.settings[0] = 1;
		GameDriver.press(GameDriver.DOWN);
		assertEquals(2, GameScreen.cursorRow);
		// In free mode, down from C at (3,1) reaches the empty cell (3,2), and selected becomes 4,
		// one past the last piece.
		assertEquals(4, GameScreen.selected);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		// From column 3, two steps right reach 4 and then wrap to 0.
		assertEquals(0, GameScreen.cursorCol);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.UP);
		assertEquals(4, GameScreen.cursorRow);
		// Three steps up from row 2 reach 1, then 0, then wrap to 4, landing on D at (0,4).
		assertEquals(3, GameScreen.selected);
		GameDriver.press(GameDriver.LEFT);
		// Left from column 0 wraps to 4, an empty cell.
		assertEquals(4, GameScreen.cursorCol);
		assertEquals(4, GameScreen.selected);

		// The time bar loses one a clock second.
		int seen = GameScreen.timeLeft;
		GameDriver.waitUntil("a second", () -> GameScreen.timeLeft != seen);
		int before = GameScreen.timeLeft;
		long start = GameScreen.clock;
		// Starting just after a drop, waiting past 2500 clock units crosses two more second
		// boundaries but not a third.
		GameDriver.waitUntil("two more seconds", () -> GameScreen.clock > start + 2500);
		assertEquals(before - 2, GameScreen.timeLeft);
	}
}
