/*
 * Opens help topics from the title menu and checks the popup's wrapped text, images, scrolling and
 * closing against the help resources.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HelpTest {

	static String resource(String path) throws Exception {
		InputStream in = HelpTest.class.getResourceAsStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1; c = in.read()) {
			out.write(c);
		}
		return new String(out.toByteArray(), "UTF-8");
	}

	static String joined() {
		StringBuffer text = new StringBuffer();
		for (int n = 0; n < TextPopup.lines.size(); n++) {
			text.append(TextPopup.lines.elementAt(n));
		}
		return text.toString();
	}

	@Test
	public void topicsOpenScrollAndClose() throws Exception {
		GameDriver.start();
		GameDriver.openTitleMenu();
		GameDriver.choose(5);
		GameDriver.waitFor(13);
		OptionListView menu = (OptionListView) GameDriver.field("menu");

		GameDriver.choose(3);
		assertTrue(menu.isPopupOpen());
		// Breaks at newlines drop the newlines, and width breaks keep every character, so the
		// joined lines equal the resource with its newlines removed.
		assertEquals(resource("/help3.str").replace("\n", ""), joined());
		assertTrue(TextPopup.lines.size() > 1);
		for (int n = 0; n < 4; n++) {
			assertNotNull(TextPopup.images[n]);
		}

		GameDriver.press(GameDriver.DOWN);
		// One step down moves the popup by a line's height plus the gap.
		int step = TextPopup.scrollY;
		assertTrue(step > 0);
		GameDriver.press(GameDriver.UP);
		// The second press up meets the clamp at 0.
		GameDriver.press(GameDriver.UP);
		assertEquals(0, TextPopup.scrollY);
		int last = -1;
		// Presses down until scrollY stops changing, which is at maxScroll.
		while (TextPopup.scrollY != last) {
			last = TextPopup.scrollY;
			GameDriver.press(GameDriver.DOWN);
		}
		assertTrue(last >= step);

		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertFalse(menu.isPopupOpen());
		assertEquals(0, TextPopup.lines.size());

		GameDriver.moveTo(0);
		GameDriver.press(GameDriver.SELECT);
		assertTrue(menu.isPopupOpen());
		assertEquals(resource("/help0.str").replace("\n", ""), joined());
		for (int n = 0; n < 4; n++) {
			// close emptied the slots, and topic 0 sets no images.
			assertNull(TextPopup.images[n]);
		}
		GameDriver.press(GameDriver.RIGHT_SOFT);
		// The first soft key closes the popup, and the second leaves the help list for the title
		// menu.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitFor(9);
	}
}
