/*
 * Lets test threads drive the headless emulator. start and restart launch the MIDlet and keep its
 * GameScreen in canvas, press feeds keys to the canvas between frames, and the wait helpers poll
 * static game state until a condition holds or fifteen seconds pass. board and the reflection
 * helpers read or rewrite GameScreen's fields directly, which the tests do while the game is
 * paused.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts Topolon in MicroEmulator's headless launcher, as the emulator starts it, and plays it
 * through the canvas's own key handlers.
 */
class GameDriver {

	/**
	 * Key codes as the canvas's keyPressed receives them; STAR is the character code of '*'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7, STAR = 42;

	static GameScreen canvas;

	static void start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Topolon" });
		waitFor(1);
		canvas = (GameScreen) Display.getDisplay(GameScreen.app).getCurrent();
	}

	/**
	 * Launches the MIDlet again from the emulator's launcher, after it has ended, in the same
	 * emulator and so with the same record stores.
	 */
	static void restart() throws Exception {
		waitUntil("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
		Launcher.addMIDletEntry(new MIDletEntry("Topolon", Topolon.class));
		launcher.startApp();
		waitUntil("the launcher's list", () -> ((List) Display.getDisplay(launcher).getCurrent()).getString(0).equals("Topolon"));
		launcher.commandAction(List.SELECT_COMMAND, Display.getDisplay(launcher).getCurrent());
		waitUntil("a new game", () -> GameScreen.state == 0);
		waitFor(1);
		canvas = (GameScreen) Display.getDisplay(GameScreen.app).getCurrent();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitUntil(String what, Condition condition) throws Exception {
		// Polls every 5 ms for up to 15 seconds, then fails and reports the state reached.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " in state " + GameScreen.state);
			}
			Thread.sleep(5);
		}
	}

	static void waitFor(int state) throws Exception {
		waitUntil("state " + state, () -> GameScreen.state == state);
		// Reads the state again, so the check still fails if the state moved on between the poll
		// and here.
		assertEquals(state, GameScreen.state);
	}

	/**
	 * Waits for the given number of game frames.
	 */
	static void frames(int count) throws Exception {
		for (int n = 0; n < count; n++) {
			// A change in GameScreen.clock marks the next frame.
			long clock = GameScreen.clock;
			waitUntil("a frame", () -> GameScreen.clock != clock);
		}
	}

	/**
	 * Presses a key while the game thread sleeps out its frame, so the frame's own input reset
	 * does not drop it, and lets the game read it.
	 */
	static void press(int key) throws Exception {
		frames(1);
		// A timed wait on the game thread is taken to be the sleep at the end of a frame.
		waitUntil("the frame's sleep", () -> sleeping());
		canvas.keyPressed(key);
		// An empty key queue means the game thread has taken the key.
		waitUntil("the key to be read", () -> BaseCanvas.queueHead == BaseCanvas.queueTail);
		// Holds the key, then releases it, with 60 ms pauses before the next press.
		Thread.sleep(60);
		canvas.keyReleased(key);
		Thread.sleep(60);
	}

	static boolean sleeping() {
		Thread thread = gameThread();
		return thread != null && thread.getState() == Thread.State.TIMED_WAITING;
	}

	/**
	 * Whether the canvas's run method is still going.
	 */
	static boolean running() {
		return gameThread() != null;
	}

	static Thread gameThread() {
		java.util.Map threads = Thread.getAllStackTraces();
		for (java.util.Iterator it = threads.keySet().iterator(); it.hasNext();) {
			Thread thread = (Thread) it.next();
			StackTraceElement[] stack = (StackTraceElement[]) threads.get(thread);
			for (int n = 0; n < stack.length; n++) {
				// Finds the game thread by BaseCanvas.run on its stack, so this returns null once
				// that method has returned.
				if (stack[n].getClassName().equals("BaseCanvas") && stack[n].getMethodName().equals("run")) {
					return thread;
				}
			}
		}
		return null;
	}

	static void waitForEnd() throws Exception {
		waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	static void openTitleMenu() throws Exception {
		waitFor(1);
		// Presses Select up to five times to leave state 1, then requires state 9.
		for (int n = 0; n < 5 && GameScreen.state == 1; n++) {
			press(SELECT);
		}
		waitFor(9);
	}

	/**
	 * Moves the list cursor down to an item.
	 */
	static void moveTo(int item) throws Exception {
		OptionListView menu = (OptionListView) field("menu");
		for (int n = 0; n < 10 && menu.getSelectedIndex() != item; n++) {
			press(DOWN);
		}
		assertEquals(item, menu.getSelectedIndex());
	}

	static void choose(int item) throws Exception {
		moveTo(item);
		press(SELECT);
	}

	/**
	 * From the title menu through 能量模式 and 开始 to a dealt level in play.
	 */
	static void startPlay() throws Exception {
		if (GameScreen.state != 9) {
			openTitleMenu();
		}
		choose(1);
		waitFor(2);
		press(SELECT);
		waitFor(3);
		waitFor(5);
	}

	/**
	 * Pauses play with the right soft key, lets setup change the board, and resumes.
	 */
	static void whilePaused(Runnable setup) throws Exception {
		press(RIGHT_SOFT);
		waitFor(14);
		setup.run();
		press(LEFT_SOFT);
		waitFor(5);
	}

	/**
	 * Lays out a board: cells as {column, row}, the piece types, links as index pairs. The cursor
	 * starts on piece 0, and the hazard tick is held off until a test forces one.
	 */
	static void board(int[][] cells, int[] types, int[][] links) {
		GameScreen.pieceCount = (byte) cells.length;
		GameScreen.remaining = 0;
		GameScreen.filledCount = 0;
		// Clears all 20 by 20 links first, since pieces from the dealt board would otherwise keep
		// theirs.
		for (int i = 0; i < 20; i++) {
			for (int j = 0; j < 20; j++) {
				GameScreen.linked[i][j] = false;
			}
		}
		for (int i = 0; i < cells.length; i++) {
			GameScreen.pieceCol[i] = (byte) cells[i][0];
			GameScreen.pieceRow[i] = (byte) cells[i][1];
			// Uses the same pixel formula that DealTest checks for dealt pieces.
			GameScreen.pieceX[i] = 19 + 20 * cells[i][0];
			GameScreen.pieceY[i] = 27 + 20 * cells[i][1];
			GameScreen.pieceType[i] = (byte) types[i];
			GameScreen.pieceFrame[i] = 0;
			GameScreen.pieceLinks[i] = 0;
			// remaining counts the coins (type 1), and filledCount counts every piece that is not
			// empty.
			if (types[i] == 1) {
				GameScreen.remaining++;
			}
			if (types[i] != 0) {
				GameScreen.filledCount++;
			}
		}
		// Each pair is stored both ways and counts once for each end, so a pair listed twice
		// counts twice.
		for (int n = 0; n < links.length; n++) {
			GameScreen.linked[links[n][0]][links[n][1]] = true;
			GameScreen.linked[links[n][1]][links[n][0]] = true;
			GameScreen.pieceLinks[links[n][0]]++;
			GameScreen.pieceLinks[links[n][1]]++;
		}
		GameScreen.selected = 0;
		GameScreen.cursorCol = (byte) cells[0][0];
		GameScreen.cursorRow = (byte) cells[0][1];
		GameScreen.targetPiece = -1;
		GameScreen.moveDelay = 1000000;
		GameScreen.tickTime = GameScreen.clock;
	}

	/**
	 * Lets the time bar run out in play with the given score, which ends the run.
	 */
	static void runOutOfTime(int score) throws Exception {
		whilePaused(() -> {
			// One unit of time left makes the bar run out soon after play resumes.
			GameScreen.timeLeft = 1;
			GameScreen.score = score;
		});
		waitFor(8);
	}

	/**
	 * The one record the game keeps in a record store.
	 */
	static byte[] stored(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		// Record id 1 is the first record added to a store.
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		return saved;
	}

	static int phase() throws Exception {
		// phase is a byte field, so reflection returns it boxed as a Byte.
		return ((Byte) field("phase")).intValue();
	}

	static Object field(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		// Opens GameScreen's private fields to the tests, and the value is read from canvas.
		f.setAccessible(true);
		return f.get(canvas);
	}
}
