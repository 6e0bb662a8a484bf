/*
 * Builds the game screen, gives it to ScreenManager with the display and starts its thread, all in
 * the constructor. startApp and pauseApp forward resume and pause to the screen's show and hide
 * hooks.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Topolon extends MIDlet {

	private static GameScreen game;
	private Thread gameThread;
	private boolean paused;

	public Topolon() {
		game = new GameScreen(this);
		this.paused = false;
		new ScreenManager(Display.getDisplay(this), game);
		this.gameThread = new Thread(game);
		gameThread.start();
	}

	public void startApp() {
		if (paused) {
			game.showNotify();
		}
		this.paused = false;
	}

	public void pauseApp() {
		this.paused = true;
		game.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
	}

	public void exit() {
		destroyApp(false);
		notifyDestroyed();
	}
}
