/*
 * Draws and navigates a scrolling option list below a header bar, and opens type 4 items as a text
 * popup handled by TextPopup. handleKey moves the cursor among shown items, wrapping at both ends,
 * and records the old and new screen row and item index in selection. paint then redraws in one of
 * three modes: 0 paints the header, 1 paints the whole list and adjusts scrollOffset, and 2
 * repaints only the two rows whose selection changed. While the popup is open, keys go to the
 * popup and the header shows the selected item's text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List of MenuItem rows in which only items with shown set appear and can be reached by the
 * cursor. Scroll, popup and selection state is static, so every instance shares it.
 */
class OptionListView {

	private int width;
	private int height;
	/**
	 * Static, so once paint raises it to fit itemHeight the larger value holds for every instance;
	 * drawn rows start at headerHeight + 8.
	 */
	private static int headerHeight = 15;
	/**
	 * Vertical distance between row tops; paint raises it to itemHeight when smaller.
	 */
	private static int rowSpacing = 15;

	private MenuItem[] items;
	public int selectedIndex;

	private String title;
	private Image headerImage;
	private Image background;

	private static final Font boldFont;
	private static final Font plainFont;
	private static final Font titleFont;
	private static final Font headerBoldFont;

	/**
	 * Translation saved by applyTranslate at the start of paint and restored before paint returns.
	 */
	private int savedTranslateX;
	private int savedTranslateY;
	/**
	 * Number of rows that fit below the header, set by the constructor; scrolling and the
	 * scrollbar both depend on it.
	 */
	private static int visibleRows = 0;
	private static int shownCount = 0;
	/**
	 * Rank, among shown items, of the shown item painted in the top row.
	 */
	private static int scrollOffset = 0;
	private static boolean popupOpen = false;

	private static int whiteColor = 0xFFFFFF;
	private static int midColor = 0x9090D0;
	private static int lightGrayColor = 0xF0F0F0;
	private static int dimTextColor = 0x404070;

	// [0][*] row positions, [1][*] item indices; [*][0] current, [*][1] previous
	private static int[][] selection = new int[2][2];
	/**
	 * Set when the popup opens so the next mode 2 paint does nothing; that paint clears it.
	 */
	private static boolean skipDraw = false;
	/**
	 * Row height in pixels, static and rewritten by each constructor.
	 */
	private static int itemHeight;
	private static int spare = 0;

	static {

		// All four fonts are small.
		boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		headerBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	/**
	 * Outer and inner fills of the selection bar.
	 */
	int lightColor = 0x6666;
	int darkColor = 0x3333;

	OptionListView(MenuItem[] items, Image headerImage, int width, int height) {
		this.items = items;
		this.width = width;
		this.height = height - 14;
		this.headerImage = headerImage;
		this.selectedIndex = 0;
		// 8 is the value of Font.SIZE_SMALL, the size plainFont asks for, so rows then get a fixed
		// 13 pixels rather than the font's pixel height.
		if (plainFont.getSize() == 8) {
			itemHeight = 13;
		} else {
			itemHeight = plainFont.getHeight();
		}
		// With a height of 208: this.height is 194, and (194 - 15 - 8) / 14 gives 12 visible rows.
		visibleRows = (this.height - headerHeight - 8) / (itemHeight + 1);

	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * shownCount keeps its old value after this until setSelectedIndex is called.
	 */
	public void hideAll() {
		for (int i = 0; i < items.length; i++) {
			items[i].shown = false;
		}
	}

	public boolean isPopupOpen() {
		return popupOpen;
	}

	public static void showImage(int index, Image img) {
		TextPopup.setImage(index, img);
	}

	/**
	 * Places the popup just under the header and sizes it to the list area less four pixels; the
	 * setters run before prepare and show.
	 */
	private void openPopup(String text) {
		TextPopup.setLeft(0);
		TextPopup.setTop(headerHeight + 3);
		TextPopup.setColors(0xFFFFFF, 0x8888FF, 0xFF00, 0xFFFF);
		TextPopup.setText(this, text, titleFont, this.width, this.height - headerHeight - 4, 0x07, 1);
		TextPopup.prepare();
		TextPopup.setScrollBarColors(13107, 65331, 3381606);
		TextPopup.show();
	}

	/**
	 * This is the only place shownCount is recomputed, so call it after changing any item's
	 * shown flag. It also resets scrolling to the top.
	 */
	public void setSelectedIndex(int index) {
		int shown = 0;
		scrollOffset = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i].shown) {
				shown++;
			}
		}
		shownCount = shown;
		this.selectedIndex = index;
	}

	/**
	 * Counts shown items before limit, excluding limit itself, which gives a shown item its
	 * zero-based rank: with item 0 hidden and items 1 and 2 shown, countShown(2) is 1.
	 */
	private int countShown(int limit) {
		int shown = 0;
		for (int i = 0; i < limit; i++) {
			if (items[i].shown) {
				shown++;
			}
		}
		return shown;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Returns 0 while the popup is open and selectedIndex otherwise. Key 1 opens the popup only
	 * for type 4 items; 2 and 3 move the cursor up and down.
	 */
	public int handleKey(byte key) {
		if (popupOpen) {
			// In the popup, 2 and 3 scroll and 6 closes it; every other key is ignored.
			if (key == 2 || key == 3) {
				TextPopup.scroll(key);
			} else if (key == 6) {
				popupOpen = false;
				TextPopup.close();
			}
			return 0;
		} else {
			switch (key) {
				case 1:
					// For any type other than 4, key 1 changes nothing here, and the caller acts
					// on the returned index.
					MenuItem item = items[selectedIndex];
					switch (item.type) {
						case 4:
							openPopup(items[selectedIndex].valueText);
							popupOpen = true;
							// Stops the next partial paint from drawing list rows over the new
							// popup.
							skipDraw = true;
							return selectedIndex;
						default:
					}
					break;

				// Steps back to the previous shown item, wrapping from the first item to the last.
				case 2:
					// Keeps the old screen row and index so a partial paint can redraw both rows.
					selection[0][1] = countShown(selectedIndex) - scrollOffset;
					selection[1][1] = selectedIndex;
					// moved forces at least one step, and the loop then continues past hidden
					// items. At least one item must have shown set, or this loop never ends.
					boolean moved = true;
					while (!items[selectedIndex].shown || moved) {
						moved = false;
						if (selectedIndex <= 0) {
							selectedIndex = items.length - 1;
						} else {
							selectedIndex--;
						}
					}
					// This row is relative to the current scrollOffset and can fall outside 0 to
					// visibleRows - 1 until a mode 1 paint scrolls the window and rewrites it.
					selection[0][0] = countShown(selectedIndex) - scrollOffset;
					selection[1][0] = selectedIndex;
					break;

				// Mirror of case 2: steps forward, wrapping from the last item to the first; it
				// also needs at least one shown item to end.
				case 3:
					selection[0][1] = countShown(selectedIndex) - scrollOffset;
					selection[1][1] = selectedIndex;
					boolean moved2 = true;
					while (!items[selectedIndex].shown || moved2) {
						moved2 = false;
						if (selectedIndex < items.length - 1) {
							selectedIndex++;
						} else {
							selectedIndex = 0;
						}
					}
					selection[0][0] = countShown(selectedIndex) - scrollOffset;
					selection[1][0] = selectedIndex;
					break;
			}
		}

		return selectedIndex;
	}

	/**
	 * With remove set, saves and cancels the current translation so drawing uses absolute
	 * coordinates; without it, restores the saved one. Calls must come in pairs, removing first.
	 */
	private void applyTranslate(Graphics g, boolean remove) {
		if (remove) {
			savedTranslateX = g.getTranslateX();
			savedTranslateY = g.getTranslateY();
			g.translate(-savedTranslateX, -savedTranslateY);
		} else {
			g.translate(savedTranslateX, savedTranslateY);
		}
	}

	/**
	 * paintMode 0 draws the header, 1 the full list or popup, and 2 only the rows changed by the
	 * last key; any other value draws nothing.
	 */
	public void paint(Graphics g, int paintMode) {
		int shownIndex;
		int truePos;
		// Rows and header grow to fit the row height, so text never overlaps the next row.
		if (rowSpacing < itemHeight) {
			rowSpacing = itemHeight;
		}
		if (headerHeight < itemHeight) {
			headerHeight = itemHeight + 1;
		}
		applyTranslate(g, true);
		g.setFont(boldFont);
		g.setClip(0, 0, this.width, this.height);
		switch (paintMode) {
			case 0:
				g.setColor(0x091229);
				g.fillRect(0, 0, this.width, headerHeight);
				String displayText;

				if (!isPopupOpen()) {
					displayText = title;
				} else {
					displayText = items[selectedIndex].text;
				}
				g.setFont(boldFont);
				// The BOTTOM anchor at half the header height plus half the font height centres
				// the text vertically: a 15-pixel header and a 12-pixel font give y = 7 + 6 = 13.
				// The outline colour 0 gives a black outline.
				drawOutlinedText(g, displayText, 5,
						headerHeight / 2 + boldFont.getHeight() / 2,
						Graphics.BOTTOM | Graphics.LEFT, 0,
						0x66FF00);
				break;

			case 1:
				// Screen rows painted so far; it also sets each row's y position.
				int drawn = 0;
				shownIndex = 0;


				// With no background image, the list area is filled with black instead.
				if (background == null) {
					g.setColor(0);
					g.fillRect(0, headerHeight, this.width, this.height - headerHeight);
				} else {
					g.setClip(0, headerHeight, this.width, this.height - headerHeight);
					g.drawImage(background, this.width / 2, this.height / 2 + headerHeight / 3,
							Graphics.VCENTER | Graphics.HCENTER);
					g.setClip(0, 0, this.width, this.height);
				}
				// Three lines separate the header from the list: the middle one green, the outer
				// two brown.
				g.setColor(0x76FE02);
				g.drawLine(0, headerHeight + 1, this.width, headerHeight + 1);
				g.setColor(0x996633);
				g.drawLine(0, headerHeight, this.width, headerHeight);
				g.drawLine(0, headerHeight + 2, this.width, headerHeight + 2);

				if (!isPopupOpen()) {
					// keep the selected row inside the visible window
					shownIndex = countShown(selectedIndex);
					if (shownIndex < scrollOffset || shownIndex >= scrollOffset + visibleRows) {
						// Moves the window just far enough to show the selection, one row when
						// stepping up or down, and jumps to either end when the selection wrapped
						// to the first or last shown item. For example, 20 shown and 12 visible
						// with the last selected gives offset 8.
						if (scrollOffset > 0 && shownIndex < scrollOffset && shownIndex > 0) {
							scrollOffset = shownIndex;
						} else if (shownIndex > scrollOffset + visibleRows - 1 && shownIndex < shownCount - 1) {
							scrollOffset = shownIndex - visibleRows + 1;
						} else if (shownIndex == 0) {
							scrollOffset = 0;
						} else if (shownIndex == shownCount - 1) {
							scrollOffset = shownCount - visibleRows;
						}
					}
					g.setFont(plainFont);

					// Shown items above scrollOffset are skipped, and drawn caps the painted rows
					// at visibleRows.
					for (truePos = 0; truePos < items.length && drawn < visibleRows; truePos++) {
						// skip hidden items and rows above the window; running past the end stops
						// drawing
						try {
							while (!items[truePos].shown || countShown(truePos) < scrollOffset) {
								truePos++;
							}
						} catch (Exception e) {
							break;
						}
						g.setClip(0, headerHeight + 2, this.width, this.height - headerHeight + 2);

						// The bar is drawn before the text so that the text sits on top of it.
						if (truePos == selectedIndex) {
							drawSelectionBar(g, headerHeight + 8 + rowSpacing * drawn);
						}

						// Types 0 and 4 have no value column and are centred; the others start at
						// x 20, leaving the right side for their value.
						if (items[truePos].type == 0 || items[truePos].type == 4) {
							// 0xFFFFFFFF is -1 as an int, so drawOutlinedText draws no outline for
							// list rows.
							drawOutlinedText(g, items[truePos].text, this.width / 2,
									headerHeight + 8 + rowSpacing * drawn,
									Graphics.TOP | Graphics.HCENTER,
									(truePos != selectedIndex ? 0x339900 : 0x66FF00),
									0xFFFFFFFF);
						} else {
							drawOutlinedText(g, items[truePos].text, 20,
									headerHeight + 8 + rowSpacing * drawn,
									Graphics.TOP | Graphics.LEFT,
									(truePos != selectedIndex ? 0x339900 : 0x66FF00),
									0xFFFFFFFF);
						}

						// Records the selected row's screen position so that mode 2 paints start
						// from the same state.
						if (truePos == selectedIndex) {
							selection[0][0] = drawn;
							selection[0][1] = selection[0][0];
						}
						String label;
						int itemWidth;
						switch (items[truePos].type) {
							// Value column layout: with width 176 and a label 12 pixels wide, the
							// label is centred at 155 and spans 149 to 161, the right arrow starts
							// at 163 and the left arrow at 147 points left.
							case 1:
								itemWidth = plainFont.stringWidth("开");
								if (itemWidth < plainFont.stringWidth("关")) {
									itemWidth = plainFont.stringWidth("关");
								}
								if (truePos == selectedIndex) {
									drawArrow(g, this.width - 13,
											headerHeight + 8 + rowSpacing * drawn + (itemHeight - 8) / 2,
											8, true, 0xFFFFFF);
									drawArrow(g, this.width - 17 - itemWidth,
											headerHeight + 8 + rowSpacing * drawn + (itemHeight - 8) / 2,
											8, false, 0xFFFFFF);
									g.setColor(0x66FF00);
								} else {
									g.setColor(0x339900);
								}
								g.drawString(items[truePos].toggled ? "开" : "关",
										this.width - 15 - itemWidth / 2,
										headerHeight + 8 + rowSpacing * drawn,
										Graphics.TOP | Graphics.HCENTER);
								break;

							case 2:
								itemWidth = plainFont.stringWidth("开");
								if (itemWidth < plainFont.stringWidth("关")) {
									itemWidth = plainFont.stringWidth("关");
								}
								if (itemWidth < plainFont.stringWidth("关")) {
									itemWidth = plainFont.stringWidth("关");
								}
								if (truePos == selectedIndex) {
									drawArrow(g, this.width - 13,
											headerHeight + 8 + rowSpacing * drawn + (itemHeight - 8) / 2,
											8, true, 0xFFFFFF);
									drawArrow(g, this.width - 17 - itemWidth,
											headerHeight + 8 + rowSpacing * drawn + (itemHeight - 8) / 2,
											8, false, 0xFFFFFF);
									g.setColor(0x66FF00);
								} else {
									g.setColor(0x339900);
								}
								// Value 0 shows "开", and every other value shows "关".
								if (items[truePos].value == 0) {
									label = "开";
								} else if (items[truePos].value == 1) {
									label = "关";
								} else {
									label = "关";
								}
								g.drawString(label, this.width - 15 - itemWidth / 2,
										headerHeight + 8 + rowSpacing * drawn,
										Graphics.TOP | Graphics.HCENTER);
								break;

							case 3:
								// The column width follows the percentage text, so the left arrow
								// moves as the number gets longer.
								itemWidth = plainFont.stringWidth(items[truePos].value + "%");
								if (truePos == selectedIndex) {
									drawArrow(g, this.width - 13,
											headerHeight + 8 + rowSpacing * drawn + (itemHeight - 8) / 2,
											8, true, 0xFFFFFF);
									drawArrow(g, this.width - 17 - itemWidth,
											headerHeight + 8 + rowSpacing * drawn + (itemHeight - 8) / 2,
											8, false, 0xFFFFFF);
									g.setColor(0x66FF00);
								} else {
									g.setColor(0x339900);
								}
								g.drawString(items[truePos].value + "%",
										this.width - 15 - itemWidth / 2,
										headerHeight + 8 + rowSpacing * drawn,
										Graphics.TOP | Graphics.HCENTER);
								break;

							case 5:
								itemWidth = plainFont.stringWidth(items[truePos].labelText);
								if (truePos == selectedIndex) {
									drawArrow(g, this.width - 13,
											headerHeight + 8 + rowSpacing * drawn + (itemHeight - 8) / 2,
											8, true, 0xFFFFFF);
									drawArrow(g, this.width - 17 - itemWidth,
											headerHeight + 8 + rowSpacing * drawn + (itemHeight - 8) / 2,
											8, false, 0xFFFFFF);
									g.setColor(0x66FF00);
								} else {
									g.setColor(0x339900);
								}
								g.drawString(items[truePos].labelText,
										this.width - 15 - itemWidth / 2,
										headerHeight + 8 + rowSpacing * drawn,
										Graphics.TOP | Graphics.HCENTER);
								break;

							default:
								break;
						}

						drawn++;
					}

					// The scrollbar appears only when shown items exceed the visible rows. The
					// thumb step is rowSpacing * visibleRows / shownCount, and its height is the
					// track less (shownCount - 1) steps: 180 / 20 = 9, so height is 180 - 9 * 19
					// = 9.
					if (shownCount > visibleRows) {
						g.setColor(3381606);
						g.fillRect(this.width - 5 - 2, headerHeight + 8 - 1, 7,
								rowSpacing * visibleRows + 2);

						g.setClip(this.width - 5 - 1, headerHeight + 8, 5,
								rowSpacing * visibleRows);
						g.setColor(0x3333);
						g.fillRect(this.width - 5 - 1, headerHeight + 8, 5,
								rowSpacing * visibleRows);

						g.setColor(0xFF33);
						// The thumb is placed by shownIndex, the selected item's rank, not by
						// scrollOffset.
						g.fillRect(this.width - 5 - 1,
								headerHeight + 8 + rowSpacing * visibleRows / shownCount * shownIndex,
								5, rowSpacing * visibleRows -
										rowSpacing * visibleRows / shownCount * (shownCount - 1));
					}
				} else {
					// While the popup is open it takes the place of the rows, the scrollbar and
					// the scroll adjustment.
					TextPopup.paint(g);
				}
				break;

			// Partial repaint after a cursor move; it does nothing while the popup is open, or
			// once right after opening it.
			case 2:
				g.setFont(plainFont);
				if (isPopupOpen()) {
					break;
				}
				if (skipDraw) {
					skipDraw = false;
					break;
				}
				// Runs only when the row changed. It erases a strip of the old row, from 3 pixels
				// below its top and itemHeight - 6 tall, with background or black, then draws the
				// bar on the new row, the old text in the dim colour and the new text in the
				// bright one.
				if (selection[0][1] != selection[0][0]) {
					g.setColor(0);
					if (background == null) {
						g.fillRect(0, headerHeight + 8 + rowSpacing * selection[0][1] + 3,
								this.width, itemHeight - 6);
					} else {
						g.setClip(0, headerHeight + 8 + rowSpacing * selection[0][1] + 3,
								this.width, itemHeight - 6);
						g.drawImage(background, this.width / 2, this.height / 2 + headerHeight / 3,
								Graphics.VCENTER | Graphics.HCENTER);
						g.setClip(0, 0, this.width, this.height);
					}

					drawSelectionBar(g, headerHeight + 8 + selection[0][0] * rowSpacing);

					if (items[selection[1][1]].type == 0 || items[selection[1][1]].type == 4) {
						drawOutlinedText(g, items[selection[1][1]].text, this.width / 2,
								headerHeight + 8 + rowSpacing * selection[0][1],
								Graphics.TOP | Graphics.HCENTER, 0x339900, 0xFFFFFFFF);
					} else {
						drawOutlinedText(g, items[selection[1][1]].text, 20,
								headerHeight + 8 + rowSpacing * selection[0][1],
								Graphics.TOP | Graphics.LEFT, 0x339900, 0xFFFFFFFF);
					}

					// The alignment test reads selectedIndex, which after handleKey is the same
					// item as selection[1][0].
					if (items[selectedIndex].type == 0 || items[selectedIndex].type == 4) {
						drawOutlinedText(g, items[selection[1][0]].text, this.width / 2,
								headerHeight + 8 + rowSpacing * selection[0][0],
								Graphics.TOP | Graphics.HCENTER, 0x66FF00, 0xFFFFFFFF);
					} else {
						drawOutlinedText(g, items[selection[1][0]].text, 20,
								headerHeight + 8 + rowSpacing * selection[0][0],
								Graphics.TOP | Graphics.LEFT, 0x66FF00, 0xFFFFFFFF);
					}


					// Only the newly selected row gets its arrows and value drawn here.
					switch (items[selection[1][0]].type) {
						case 1:
							int itemWidth = plainFont.stringWidth("开");
							if (itemWidth < plainFont.stringWidth("关")) {
								itemWidth = plainFont.stringWidth("关");
							}
							drawArrow(g, this.width - 13,
									headerHeight + 8 + rowSpacing * selection[0][0] + (itemHeight - 8) / 2,
									8, true, 0xFFFFFF);
							drawArrow(g, this.width - 17 - itemWidth,
									headerHeight + 8 + rowSpacing * selection[0][0] + (itemHeight - 8) / 2,
									8, false, 0xFFFFFF);
							g.setColor(0x66FF00);
							String str = items[selection[1][0]].toggled ? "开" : "关";
							g.drawString(str, this.width - 15 - itemWidth / 2,
									headerHeight + 8 + rowSpacing * selection[0][0],
									Graphics.TOP | Graphics.HCENTER);
							break;

						case 2:
							int labelWidth = plainFont.stringWidth("开");
							if (labelWidth < plainFont.stringWidth("关")) {
								labelWidth = plainFont.stringWidth("关");
							}
							if (labelWidth < plainFont.stringWidth("关")) {
								labelWidth = plainFont.stringWidth("关");
							}
							drawArrow(g, this.width - 13,
									headerHeight + 8 + rowSpacing * selection[0][0] + (itemHeight - 8) / 2,
									8, true, 0xFFFFFF);
							drawArrow(g, this.width - 17 - labelWidth,
									headerHeight + 8 + rowSpacing * selection[0][0] + (itemHeight - 8) / 2,
									8, false, 0xFFFFFF);
							g.setColor(0x66FF00);

							g.drawString(
									items[selection[1][0]].value == 0 ?
											"开" : items[selection[1][0]].value == 1 ? "关" : "关",
									this.width - 15 - labelWidth / 2,
									headerHeight + 8 + rowSpacing * selection[0][0],
									Graphics.TOP | Graphics.HCENTER);
							break;

						case 3:
							String percentText = items[selection[1][0]].value + "%";
							int percentWidth = plainFont.stringWidth(percentText);
							drawArrow(g, this.width - 13,
									headerHeight + 8 + rowSpacing * selection[0][0] + (itemHeight - 8) / 2,
									8, true, 0xFFFFFF);
							drawArrow(g, this.width - 17 - percentWidth,
									headerHeight + 8 + rowSpacing * selection[0][0] + (itemHeight - 8) / 2,
									8, false, 0xFFFFFF);
							g.setColor(0x66FF00);
							g.drawString(items[selection[1][0]].value + "%",
									this.width - 15 - percentWidth / 2,
									headerHeight + 8 + rowSpacing * selection[0][0],
									Graphics.TOP | Graphics.HCENTER);
							break;

						case 5:
							int labelW = plainFont.stringWidth(items[selection[1][0]].labelText);
							drawArrow(g, this.width - 13,
									headerHeight + 8 + rowSpacing * selection[0][0] + (itemHeight - 8) / 2,
									8, true, 0xFFFFFF);
							drawArrow(g, this.width - 17 - labelW,
									headerHeight + 8 + rowSpacing * selection[0][0] + (itemHeight - 8) / 2,
									8, false, 0xFFFFFF);
							g.setColor(0x66FF00);
							g.drawString(items[selection[1][0]].labelText,
									this.width - 15 - labelW / 2,
									headerHeight + 8 + rowSpacing * selection[0][0],
									Graphics.TOP | Graphics.HCENTER);
							break;

						default:
							break;
					}
					// Syncing the rows makes further mode 2 paints do nothing until the next key.
					selection[0][1] = selection[0][0];
				}
				g.setClip(0, 0, this.width, this.height);
				break;
		}

		applyTranslate(g, false);
	}

	/**
	 * With itemHeight 13, the dark fill covers y + 3 to y + 8 and the light fill covers y + 4 to y
	 * + 7, leaving a one-pixel dark edge.
	 */
	private void drawSelectionBar(Graphics g, int y) {
		g.setColor(darkColor);
		g.fillRect(0, y + 3, this.width, itemHeight - 7);
		g.setColor(lightColor);
		g.fillRect(0, y + 4, this.width, itemHeight - 9);
	}

	/**
	 * Draws a triangle from vertical lines, moving the column every two steps and shrinking each
	 * end by one pixel. For size 8 that gives 4 columns, 7, 5, 3 and 1 pixels tall, with the tip
	 * pointing right or left.
	 */
	public void drawArrow(Graphics g, int x, int y, int size, boolean right, int color) {
		g.setColor(color);
		int inset = 0;
		int col = 0;

		while (size / 2 - inset > 0) {
			if (col % 2 == 0) {
				inset++;
			}
			if (right) {
				g.drawLine(x + col / 2, y + inset, x + col / 2, y + size - inset);
			} else {
				g.drawLine(x - col / 2, y + inset, x - col / 2, y + size - inset);
			}
			col++;
		}
	}

	/**
	 * A non-negative outlineColor draws the text at four diagonal one-pixel offsets first, and the
	 * text colour is drawn last on top; a negative value such as 0xFFFFFFFF skips the outline.
	 */
	public void drawOutlinedText(Graphics g, String text, int x, int y,
								 int anchor, int textColor, int outlineColor) {
		if (outlineColor >= 0) {
			g.setColor(outlineColor);
			g.drawString(text, x + 1, y - 1, anchor);
			g.drawString(text, x - 1, y - 1, anchor);
			g.drawString(text, x - 1, y + 1, anchor);
			g.drawString(text, x + 1, y + 1, anchor);
		}
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * A null background makes paint fill the list area with black instead.
	 */
	public void setBackground(Image bg) {
		this.background = bg;
	}
}
