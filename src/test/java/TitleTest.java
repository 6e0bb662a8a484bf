/*
 * RIGHT_SOFT from the title menu goes to state 1, whose prompt (phase 2) returns to the menu on a
 * key such as UP. RIGHT_SOFT at the prompt opens a quit dialog that RIGHT_SOFT cancels, keeping
 * state 1, and LEFT_SOFT confirms, ending the game.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TitleTest {

	@Test
	public void anyKeyOpensTheMenuAndQuitAsksFirst() throws Exception {
		GameDriver.start();
		GameDriver.openTitleMenu();
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitFor(1);
		GameDriver.waitUntil("the prompt", () -> GameDriver.phase() == 2);
		GameDriver.press(GameDriver.UP);
		GameDriver.waitFor(9);

		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitFor(1);
		GameDriver.waitUntil("the prompt", () -> GameDriver.phase() == 2);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(1, GameScreen.dialogState);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, GameScreen.dialogState);
		assertEquals(1, GameScreen.state);

		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitForEnd();
	}
}
