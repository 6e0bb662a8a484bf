/*
 * Drives the device's vibrator and backlight through the Display of GameScreen.app, which must be
 * set before construction.
 */
import javax.microedition.lcdui.Display;

/**
 * SoundManager2's player: vibration and backlight through the Display of the running MIDlet.
 */
class SoundPlayer {

	private Display display;

	SoundPlayer() {
		display = Display.getDisplay(GameScreen.app);
	}

	/**
	 * Vibrates for level milliseconds.
	 */
	void setLevel(int level) {
		display.vibrate(level);
	}

	void reset() {
		display.vibrate(0);
	}

	/**
	 * On keeps the backlight lit until it is switched off.
	 */
	void setEnabled(boolean on) {
		// Zero switches the light off, and the largest int duration serves as on.
		display.flashBacklight(on ? Integer.MAX_VALUE : 0);
	}
}
