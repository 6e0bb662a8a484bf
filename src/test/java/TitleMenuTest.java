/*
 * Collects microemu messages through a listener, then visits title items 1, 3, 4 and 5, waiting
 * for each one's state and returning to state 9 with RIGHT_SOFT. It then checks that item 2 is
 * refused, that item 6 opens a dialog RIGHT_SOFT closes, and that item 0 ends the game and reports
 * a request whose text ends with the expected URL.
 */
import java.util.Vector;

import org.junit.Test;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TitleMenuTest {

	@Test
	public void eachItemReachesItsScreenAndDownloadEnds() throws Exception {
		Vector messages = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.addElement(text);
			}
		});
		GameDriver.start();
		GameDriver.openTitleMenu();
		// Each pair is a title item and the state it must reach.
		int[][] screens = { { 1, 2 }, { 3, 12 }, { 4, 10 }, { 5, 13 } };
		for (int n = 0; n < screens.length; n++) {
			GameDriver.choose(screens[n][0]);
			GameDriver.waitFor(screens[n][1]);
			GameDriver.press(GameDriver.RIGHT_SOFT);
			GameDriver.waitFor(9);
		}
		assertEquals(1, GameScreen.gameMode);

		// 时间模式 is blocked in the trial.
		GameDriver.choose(2);
		// Item 2 sets blockedTicks above zero and leaves the state at 9 instead of moving on.
		assertTrue(((Integer) GameDriver.field("blockedTicks")).intValue() > 0);
		assertEquals(9, GameScreen.state);

		GameDriver.choose(6);
		assertEquals(1, GameScreen.dialogState);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, GameScreen.dialogState);

		GameDriver.choose(0);
		GameDriver.waitForEnd();
		GameDriver.waitUntil("the request", () -> messages.size() > 0);
		assertTrue((String) messages.elementAt(0),
				((String) messages.elementAt(0)).endsWith("http://games.example/Game/Game.jsp?companyID=partner&gameID=topolon&mobileType=N7260"));
	}
}
