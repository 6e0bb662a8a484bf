/*
 * Holds one popup's text, images, layout and colours in static fields, so only one popup exists at
 * a time. Callers set the geometry, colours and images, call setText and then prepare to read,
 * wrap and measure the text, and then call show to reset the scroll and let paint draw. scroll
 * keeps scrollY within 0 to maxScroll. paint clips to the box, draws the lines and then the images
 * offset by scrollY, and adds a scroll bar when the content overflows.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling text box that OptionListView opens for a type 4 item. The text is read from the
 * resource that setText names and broken into lines that fit the box; the images set before
 * opening follow the text in index order and scroll with it.
 */
class TextPopup {

	private static OptionListView owner;
	private static String path;
	private static Font font;
	/**
	 * Four slots; paint and the height sum skip null slots, and close empties all four, so images
	 * must be set again before each opening.
	 */
	static Image[] images = new Image[4];

	private static int left;
	private static int top;
	private static int width;
	private static int height;
	private static int margin;
	private static int lineGap;

	private static int textColor;
	private static int outlineColor;
	private static int borderColor;
	private static int imageColor;
	private static int trackColor;
	private static int thumbColor;
	private static int frameColor;

	static Vector lines = new Vector();
	static int scrollY = 0;
	private static int contentHeight = 0;
	private static boolean visible = false;

	public static void setImage(int index, Image img) {
		images[index] = img;
	}

	public static void setLeft(int x) {
		left = x;
	}

	public static void setTop(int y) {
		top = y;
	}

	/**
	 * Text and its outline as OptionListView.drawOutlinedText takes them, then the box border and
	 * the frame drawn round each image.
	 */
	public static void setColors(int text, int outline, int border, int image) {
		textColor = text;
		outlineColor = outline;
		borderColor = border;
		imageColor = image;
	}

	/**
	 * textMargin is kept free inside the box on every side, and gap is added below each line and
	 * image.
	 */
	public static void setText(OptionListView view, String resource, Font textFont, int boxWidth,
			int boxHeight, int textMargin, int gap) {
		owner = view;
		path = resource;
		font = textFont;
		width = boxWidth;
		height = boxHeight;
		margin = textMargin;
		lineGap = gap;
	}

	/**
	 * Reads the resource as UTF-8 and breaks it at line breaks and where a line would grow wider
	 * than the box less its margins and scroll bar.
	 */
	public static void prepare() {
		lines.removeAllElements();
		String text = "";
		try {
			InputStream is = TextPopup.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int c;
			while ((c = is.read()) != -1) {
				out.write(c);
			}
			is.close();
			text = new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
		}
		// The 7 pixels are the width of the scroll bar that paint draws at the right edge; for
		// example a box 120 wide with margin 4 leaves 105 pixels per line.
		int lineWidth = width - margin * 2 - 7;
		int start = 0;
		for (int n = 0; n < text.length(); n++) {
			char c = text.charAt(n);
			if (c == '\n') {
				lines.addElement(text.substring(start, n).trim());
				start = n + 1;
			} else if (font.substringWidth(text, start, n + 1 - start) > lineWidth) {
				lines.addElement(text.substring(start, n));
				start = n;
			}
		}
		// Adds the tail after the last break; a failed read leaves text empty and so yields no
		// lines.
		if (start < text.length()) {
			lines.addElement(text.substring(start).trim());
		}
		// Each line and each image takes its height plus lineGap, the same steps by which paint
		// advances y.
		contentHeight = lines.size() * (font.getHeight() + lineGap);
		for (int n = 0; n < images.length; n++) {
			if (images[n] != null) {
				contentHeight += images[n].getHeight() + lineGap;
			}
		}
	}

	public static void setScrollBarColors(int track, int thumb, int frame) {
		trackColor = track;
		thumbColor = thumb;
		frameColor = frame;
	}

	public static void show() {
		scrollY = 0;
		visible = true;
	}

	private static int maxScroll() {
		int inner = height - margin * 2;
		// For example height 100 and margin 5 give inner 90; content 150 tall can scroll 60, and
		// content 80 tall cannot scroll.
		return contentHeight > inner ? contentHeight - inner : 0;
	}

	/**
	 * 2 moves up a line and 3 down a line, stopping at either end.
	 */
	public static void scroll(byte direction) {
		if (direction == 2) {
			scrollY -= font.getHeight() + lineGap;
		} else if (direction == 3) {
			scrollY += font.getHeight() + lineGap;
		}
		if (scrollY > maxScroll()) {
			scrollY = maxScroll();
		}
		// The top clamp comes after the bottom one, so when maxScroll is 0, scrollY ends at 0.
		if (scrollY < 0) {
			scrollY = 0;
		}
	}

	public static void close() {
		visible = false;
		lines.removeAllElements();
		for (int n = 0; n < images.length; n++) {
			images[n] = null;
		}
	}

	public static void paint(Graphics g) {
		if (!visible) {
			return;
		}
		g.setColor(borderColor);
		g.drawRect(left, top, width - 1, height - 1);
		int inner = height - margin * 2;
		// Keeps scrolled text and images inside the border and the top and bottom margins.
		g.setClip(left + 1, top + margin, width - 2, inner);
		g.setFont(font);
		int y = top + margin - scrollY;
		for (int n = 0; n < lines.size(); n++) {
			owner.drawOutlinedText(g, (String) lines.elementAt(n), left + margin, y,
					Graphics.TOP | Graphics.LEFT, textColor, outlineColor);
			y += font.getHeight() + lineGap;
		}
		for (int n = 0; n < images.length; n++) {
			if (images[n] != null) {
				// Centred in the width that is left of the scroll bar.
				int x = left + (width - 7 - images[n].getWidth()) / 2;
				g.drawImage(images[n], x, y, Graphics.TOP | Graphics.LEFT);
				g.setColor(imageColor);
				g.drawRect(x - 1, y - 1, images[n].getWidth() + 1, images[n].getHeight() + 1);
				y += images[n].getHeight() + lineGap;
			}
		}
		// The bar appears only when the content is taller than the box; the thumb shows the
		// visible share and moves with the scroll position, as the list's own bar does.
		if (maxScroll() > 0) {
			int barX = left + width - 5 - 2;
			g.setClip(left, top, width, height);
			g.setColor(frameColor);
			g.fillRect(barX, top + margin - 1, 7, inner + 2);
			g.setColor(trackColor);
			g.fillRect(barX + 1, top + margin, 5, inner);
			// The thumb height is the visible share of the track: inner 90 and content 150 give
			// 54, and at scrollY 60, the maximum, its top sits 36 below the top of the track.
			int thumb = inner * inner / contentHeight;
			g.setColor(thumbColor);
			g.fillRect(barX + 1, top + margin + scrollY * (inner - thumb) / maxScroll(), 5, thumb);
		}
	}
}
