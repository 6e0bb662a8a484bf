/*
 * Checks OptionListView by painting into a Recorder and comparing the calls it kept.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The settings and title menus' list, scrolled, painted on a Graphics that keeps what is drawn.
 * The game waits on its title, so only these lists paint.
 */
public class OptionListViewTest {

	/**
	 * Records only drawString and fillRect; the other overridden calls do nothing.
	 */
	static class Recorder extends Graphics {
		final List<String> texts = new ArrayList<String>();
		final List<String> calls = new ArrayList<String>();

		public void drawString(String text, int x, int y, int anchor) {
			texts.add(text);
			calls.add(text + " " + x + "," + y + " " + anchor);
		}

		public void fillRect(int x, int y, int width, int height) {
			calls.add("fill " + x + "," + y);
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
		}

		public void setClip(int x, int y, int width, int height) {
		}

		public void setColor(int color) {
		}

		public void setFont(Font font) {
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		GameDriver.start();
	}

	static MenuItem[] rows(int count) {
		MenuItem[] items = new MenuItem[count];
		for (int n = 0; n < count; n++) {
			items[n] = new MenuItem();
			// Every row gets the same value "v", so the rows differ only by their texts r0, r1 and
			// so on.
			items[n].setItemWithText("r" + n, 5, true, "v");
		}
		return items;
	}

	@Test
	public void aWindowScrolledPastAHiddenItemEndsAtTheSelection() throws Exception {
		MenuItem[] items = rows(9);
		items[0].shown = false;
		OptionListView list = new OptionListView(items, null, 128, 128);
		list.setSelectedIndex(1);
		// Key 2 from item 1 passes hidden item 0 and wraps to the last item, 8.
		list.handleKey((byte) 2);
		assertEquals(8, list.getSelectedIndex());
		Recorder g = new Recorder();
		list.paint(g, 1);

		List<String> shown = new ArrayList<String>();
		for (String text : g.texts) {
			if (text.startsWith("r")) {
				shown.add(text);
			}
		}
		assertTrue(shown.size() < 8);
		assertEquals("r8", shown.get(shown.size() - 1));
		// The shown texts must form one unbroken run that ends at r8: with five shown, they are r4
		// to r8.
		assertEquals("r" + (9 - shown.size()), shown.get(0));
	}

	@Test
	public void aPartialPaintRedrawsBothRowsWhereTheFullPaintDrawsThem() throws Exception {
		MenuItem[] items = rows(8);
		// Item 7 is reset with setItem, unlike the other rows.
		items[7].setItem("r7", 0, true);
		OptionListView list = new OptionListView(items, null, 128, 128);
		list.setSelectedIndex(0);
		list.handleKey((byte) 2);
		// Paints fully first, so the partial paint has an earlier selection to erase.
		list.paint(new Recorder(), 1);

		list.handleKey((byte) 2);
		Recorder partial = new Recorder();
		// Mode 2 redraws the changed rows: r7, which lost the selection, and r6, which gained it.
		list.paint(partial, 2);
		Recorder full = new Recorder();
		list.paint(full, 1);

		assertTrue(partial.texts.contains("r6"));
		assertTrue(partial.texts.contains("r7"));
		String oldRow = null;
		for (String call : partial.calls) {
			if (!call.startsWith("fill")) {
				// Each text drawn by the partial paint must match a call of the full paint in
				// text, position and anchor.
				assertTrue(call, full.calls.contains(call));
			}
			if (call.startsWith("r7 ")) {
				oldRow = call;
			}
		}
		// The old row's highlight is erased 3 pixels below its text's top.
		int y = Integer.parseInt(oldRow.split("[ ,]")[2]);
		assertTrue(partial.calls.contains("fill 0," + (y + 3)));
	}
}
