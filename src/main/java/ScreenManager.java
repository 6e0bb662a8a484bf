/*
 * Makes the given screen current on the display at construction; the object keeps no state
 * afterwards.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Makes the game canvas the current screen of the MIDlet's display.
 */
class ScreenManager {

	ScreenManager(Display display, Displayable screen) {
		display.setCurrent(screen);
	}
}
