/*
 * Launches the game with the platform property cleared so loading throws. It then checks that the
 * error screen shows the exception's text and that Select ends the canvas loop.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ErrorScreenTest {

	@Test
	public void anExceptionAtStartShowsItsTextUntilSelect() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Topolon" });
		// A device that names no platform: the sound set-up fails while loading.
		System.clearProperty("microedition.platform");
		GameDriver.waitUntil("the error screen", () -> BaseCanvas.showError);
		assertTrue(BaseCanvas.errorText, BaseCanvas.errorText.startsWith("java.lang.NullPointerException"));
		assertEquals(0, GameScreen.state);
		GameDriver.canvas = (GameScreen) javax.microedition.lcdui.Display.getDisplay(GameScreen.app).getCurrent();
		GameDriver.canvas.keyPressed(GameDriver.SELECT);
		// running looks for a thread inside BaseCanvas.run, so this waits until that loop has
		// returned.
		GameDriver.waitUntil("the error loop to end", () -> !GameDriver.running());
	}
}
