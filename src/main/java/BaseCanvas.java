/*
 * Runs a full-screen game on its own thread: run calls initialize, mainLoop and finish in that
 * order, and any exception switches painting to a wrapped error message until a key mapped to
 * index 7 arrives. Key events from the UI thread are mapped to small indexes and kept both as a
 * held-key bit mask and as a short press queue. The game thread reads both through pollKeys.
 * Painting draws the game, then soft-key labels once setSoftKeys has been called.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas whose run method drives the game on its own thread; subclasses fill the
 * initialize, mainLoop, finish and paintGame hooks.
 */
public class BaseCanvas extends FullCanvas implements Runnable, TextTables,
		KeyCodes {
	static boolean hidden = false;

	public static int screenWidth;
	public static int screenHeight;
	public static int offsetX; // (screenWidth - 118) / 2
	public static int offsetY; // (screenHeight - 114 - 14) / 2

	protected static int pressedKeys;
	protected static int action;
	private static int heldKeys = 0;

	private static Command leftSoftKey;
	private static Command rightSoftKey;
	private static boolean commandsVisible;
	private static int softKeyMode = 2;

	static int[] keyQueue = new int[4];
	static int queueHead = 0;
	static int queueTail = 0;

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_LARGE);

	static boolean showError = false;
	static String errorText;

	BaseCanvas() {
		computeLayout();
	}

	private void computeLayout() {
		// Layout is fixed at 128 by 128, which gives offsetX (128-118)/2 = 5 and offsetY
		// (128-114-14)/2 = 0.
		screenWidth = 128;
		screenHeight = 128;
		offsetX = (screenWidth - 118) / 2;
		offsetY = (screenHeight - 114 - 14) / 2;
	}

	protected void hideNotify() {
		onHide();
	}

	protected void showNotify() {
		onShow();
	}

	protected void onHide() {
	}

	protected void onShow() {
	}

	public void run() {
		try {
			initialize();
			mainLoop();
			finish();
		} catch (Exception e) {
			errorText = "" + e;
			// Keys that map to index 7 are codes -5 and -10 and keypad 5; showError stays true
			// after this loop ends.
			while (true) {
				pollKeys();
				if (action == 7) {
					break;
				}
				showError = true;
				flushRepaint();
			}
		}
	}

	protected void flushRepaint() {
		repaint();
		serviceRepaints();
	}

	protected void initialize() {
	}

	protected void mainLoop() {
	}

	protected void finish() {
	}

	protected void paint(Graphics g) {
		if (showError) {
			paintError(g);
		} else {
			paintGame(g);
			if (commandsVisible) {
				paintSoftKeys(g, leftSoftKey, rightSoftKey);
			}
		}
	}

	public void paintError(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0xffffff);
		int offset = 4;
		int line = 0;
		int remaining = errorText.length();
		g.setFont(smallFont);
		// The message is cut into 20-character lines: a 45-character text draws characters 0 to
		// 19, then 20 to 39, then the last 5 on a third line.
		while (remaining > 20) {
			g.drawString(errorText.substring(line, line + 20), 0, offset,
					Graphics.TOP | Graphics.LEFT);
			line += 20;
			remaining -= 20;
			offset += smallFont.getHeight();
		}
		g.drawString(errorText.substring(line), 0, offset, Graphics.TOP
				| Graphics.LEFT);
	}

	protected void paintGame(Graphics g) {
	}

	protected synchronized void keyPressed(int key) {
		int keyIndex = mapKeyCode(key);
		if (keyIndex != 0) {
			enqueueKey(keyIndex);
			// Each key index owns one bit, so index 3 sets the bit worth 8; the bit stays set
			// until keyReleased clears it.
			heldKeys |= 1 << keyIndex;
		}
	}

	protected synchronized void keyReleased(int key) {
		int keyIndex = mapKeyCode(key);
		if (keyIndex != 0) {
			heldKeys &= ~(1 << keyIndex);
		}
	}

	protected synchronized void keyRepeated(int key) {
		int keyIndex = mapKeyCode(key);
		if (keyIndex != 0) {
			heldKeys |= 1 << keyIndex;
		}
	}

	/**
	 * Takes at most one queued press per call into action, which is 0 when the queue is empty, and
	 * snapshots the held mask into pressedKeys.
	 */
	protected void pollKeys() {
		int key = dequeueKey();
		pressedKeys = heldKeys;
		action = 0;
		if (key != 0) {
			action = key;
		}
	}

	protected void resetInput() {
		// Moving the head onto the tail drops queued presses without clearing the array.
		queueHead = queueTail;
		heldKeys = 0;
		pressedKeys = 0;
		action = 0;
	}

	private int dequeueKey() {
		if (queueHead == queueTail) {
			return 0;
		}
		int key = keyQueue[queueHead++];
		// Masking with 3 wraps the index around the four-slot array.
		queueHead &= 3;
		return key;
	}

	private void enqueueKey(int key) {
		int head = queueHead & 3;
		// Subtraction binds tighter than &, so this counts pending entries modulo 4 and at most
		// two presses wait; with head 0 and tail 2 a third press is dropped.
		if ((queueTail - head & 3) < 2) {
			keyQueue[queueTail++] = key;
			queueTail &= 3;
		}
	}

	// device key code -> key index (0 = ignored)
	private synchronized int mapKeyCode(int key) {
		int result = 0;
		// Keypad 2, 8, 4 and 6 share indexes 3, 4, 5 and 6 with codes -1 to -4. Keypad 5 joins -5
		// and -10 on 7, and pound, 0, 1, 3, 7 and 9 all give 9.
		switch (key) {
		case -10:
			result = 7;
			break;
		case -7:
			result = 2;
			break;
		case -6:
			result = 1;
			break;
		case -5:
			result = 7;
			break;
		case -4:
			result = 6;
			break;
		case -3:
			result = 5;
			break;
		case -2:
			result = 4;
			break;
		case -1:
			result = 3;
			break;
		case Canvas.KEY_POUND:
			result = 9;
			break;
		case Canvas.KEY_STAR:
			result = 8;
			break;
		case Canvas.KEY_NUM0:
			result = 9;
			break;
		case Canvas.KEY_NUM1:
			result = 9;
			break;
		case Canvas.KEY_NUM2:
			result = 3;
			break;
		case Canvas.KEY_NUM3:
			result = 9;
			break;
		case Canvas.KEY_NUM4:
			result = 5;
			break;
		case Canvas.KEY_NUM5:
			result = 7;
			break;
		case Canvas.KEY_NUM6:
			result = 6;
			break;
		case Canvas.KEY_NUM7:
			result = 9;
			break;
		case Canvas.KEY_NUM8:
			result = 4;
			break;
		case Canvas.KEY_NUM9:
			result = 9;
			break;
		}
		return result;
	}

	public void setSoftKeys(Command left, Command right) {
		// Passing the current pair again returns early and leaves commandsVisible as it was.
		if ((left == leftSoftKey) && (right == rightSoftKey)) {
			return;
		}
		commandsVisible = false;
		// In mode 1 the stored right command is kept, so only the left one can change.
		if (softKeyMode == 1) {
			right = rightSoftKey;
		}
		if (left == leftSoftKey) {
			rightSoftKey = right;
		} else {
			leftSoftKey = left;
			rightSoftKey = right;
		}
		commandsVisible = true;
	}

	public Command getSoftKey(boolean left) {
		if (left) {
			return leftSoftKey;
		}
		return rightSoftKey;
	}

	private void paintSoftKeys(Graphics g, Command left, Command right) {
		// The clip limits drawing to the bottom 14-pixel strip. Each label is drawn black one
		// pixel down and right, then white on top, which gives it a shadow.
		g.setClip(0, screenHeight - 14, screenWidth, 14);
		g.setColor(0);
		g.fillRect(0, screenHeight - 14, screenWidth, 14);
		g.setFont(smallFont);
		if (left != null) {
			g.setColor(0);
			g.drawString(left.getLabel(), 3, screenHeight - 1,
					Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString(left.getLabel(), 2, screenHeight - 1 - 1,
					Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != null) {
			g.setColor(0);
			g.drawString(right.getLabel(), screenWidth - 1, screenHeight - 1,
					Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(0xffffff);
			g.drawString(right.getLabel(), screenWidth - 1 - 1,
					screenHeight - 1 - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
}
