/*
 * Deals the first level through the menus, then calls the private configureLevel by reflection
 * while paused. Each time it checks the board against the counts of pieces, links, coins and
 * obstacle types.
 */
import java.lang.reflect.Method;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DealTest {

	/**
	 * Counts the dealt pieces of the given type.
	 */
	static int count(int type) {
		int found = 0;
		for (int i = 0; i < GameScreen.pieceCount; i++) {
			if (GameScreen.pieceType[i] == type) {
				found++;
			}
		}
		return found;
	}

	/**
	 * Links are symmetric, no piece has more than five, they add up to the level's count, and
	 * the pieces sit on distinct cells in reading order.
	 */
	static void checkBoard(int pieces, int links) {
		assertEquals(pieces, GameScreen.pieceCount);
		int total = 0;
		for (int i = 0; i < pieces; i++) {
			int own = 0;
			for (int j = 0; j < pieces; j++) {
				assertEquals(GameScreen.linked[i][j], GameScreen.linked[j][i]);
				if (GameScreen.linked[i][j]) {
					own++;
				}
			}
			assertFalse(GameScreen.linked[i][i]);
			assertEquals(own, GameScreen.pieceLinks[i]);
			assertTrue(own > 0 && own <= 5);
			total += own;
			if (i > 0) {
				// Row times 5 plus column orders cells row by row over a five-column grid, so a
				// strict rise also means no two pieces share a cell.
				assertTrue(GameScreen.pieceRow[i - 1] * 5 + GameScreen.pieceCol[i - 1] < GameScreen.pieceRow[i] * 5 + GameScreen.pieceCol[i]);
			}
			// Cells are 20 pixels apart, with column 0 at x 19 and row 0 at y 27.
			assertEquals(19 + 20 * GameScreen.pieceCol[i], GameScreen.pieceX[i]);
			assertEquals(27 + 20 * GameScreen.pieceRow[i], GameScreen.pieceY[i]);
		}
		assertEquals(links * 2, total);
	}

	@Test
	public void startDealsTheFirstLevel() throws Exception {
		GameDriver.start();
		GameDriver.openTitleMenu();
		GameDriver.choose(1);
		GameDriver.waitFor(2);
		// Other levels are blocked in the trial.
		GameDriver.press(GameDriver.DOWN);
		// blockedTicks above zero shows the move down was refused.
		assertTrue(((Integer) GameDriver.field("blockedTicks")).intValue() > 0);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitFor(3);
		GameDriver.waitFor(5);
		assertEquals(0, GameScreen.level);
		assertEquals(90, GameScreen.timeLeft);
		checkBoard(4, 3);
		// The first level has two coins (type 1) and two empty pieces (type 0).
		assertEquals(2, count(1));
		assertEquals(2, count(0));
		assertEquals(2, GameScreen.remaining);

		// A later level's size: 14 pieces, 24 links, five obstacles of types 3, 4 and 5 (three,
		// one and one, fewer where two land on one piece), and the rest of its 7 as coins.
		Method configure = GameScreen.class.getDeclaredMethod("configureLevel", int.class);
		configure.setAccessible(true);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitFor(14);
		// Twenty deals check that the bounds hold on every deal, not just on one.
		for (int n = 0; n < 20; n++) {
			configure.invoke(GameDriver.canvas, 25);
			checkBoard(14, 24);
			assertEquals(2, count(1));
			assertTrue(count(3) <= 3 && count(4) <= 1 && count(5) <= 1);
			assertTrue(count(3) + count(4) + count(5) >= 1);
			assertEquals(7, GameScreen.remaining);
		}
	}
}
