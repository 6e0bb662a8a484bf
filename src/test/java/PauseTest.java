/*
 * Pauses play three ways: by the right soft key, by pauseApp, and by making another screen
 * current. Each must reach state 14 and resume in phase 1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

public class PauseTest {

	static void resume() throws Exception {
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor(5);
		assertEquals(1, GameDriver.phase());
	}

	@Test
	public void pauseKeyPauseAppAndHidingPauseAndResume() throws Exception {
		GameDriver.start();
		GameDriver.startPlay();
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitFor(14);
		resume();

		// The MIDlet paused: the loop and its clock stop until it starts again.
		int timeLeft = GameScreen.timeLeft;
		MIDletBridge.getMIDletAccess().pauseApp();
		GameDriver.waitFor(14);
		// The short sleep lets any frame in progress finish before the clock is sampled.
		Thread.sleep(200);
		long clock = GameScreen.clock;
		Thread.sleep(2500);
		assertEquals(clock, GameScreen.clock);
		MIDletBridge.getMIDletAccess().startApp();
		resume();
		// Time left is unchanged, since no clock time passed while the game was paused.
		assertEquals(timeLeft, GameScreen.timeLeft);

		// Another screen hides the canvas.
		Display display = Display.getDisplay(GameScreen.app);
		display.setCurrent(new Form("other"));
		GameDriver.waitFor(14);
		display.setCurrent(GameDriver.canvas);
		resume();
	}
}
