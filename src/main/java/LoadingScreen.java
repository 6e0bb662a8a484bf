/*
 * Draws a loading screen: a white background, two logo images from GameScreen when present, a
 * 99-pixel progress bar and optional red text lines read from application properties. setup must
 * run before paintProgress, which draws nothing while screenWidth is still 0. setup reads the text
 * lines and places the bar about four fifths of the way down the space left above them.
 * paintProgress repaints the whole screen on each call and fills the bar in proportion to progress
 * over total.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

class LoadingScreen {

    private static int screenWidth = 0;
    private static int screenHeight = 0;

    private static int barTop;
    private static int barLeft;
    private static int textTop;
    private static int textLeft;
    private static int textLineY;

    private static String[] loadingLines;
    private static boolean needsRedraw = true;

    public static void setup(int width, int height, MIDlet midlet) {
        // Height of one text line with a one-pixel gap, used to reserve room at the bottom for the
        // loading lines.
        int lineHeight = Font.getDefaultFont().getHeight() + 1;
        needsRedraw = true;

        readLoadingText(midlet);

        screenWidth = width;
        screenHeight = height;

        // fixed-point scaling: 52428 / 65536 is about 0.8, 32768 / 65536 is 0.5
        if (loadingLines != null) {
            // With height 208, two lines and lineHeight 14: (208 - 28) * 52428 >> 16 = 143.
            barTop = (height - (lineHeight * loadingLines.length)) * 52428 >> 16;
        } else {
            barTop = height * 52428 >> 16;
        }

        // Centres the 99-pixel bar; a width of 176 gives a left edge of 38.
        barLeft = (width - 99) / 2;

        if (loadingLines != null) {
            textTop = (height - (lineHeight * loadingLines.length)) * 32768 >> 16;
        } else {
            textTop = height * 32768 >> 16;
        }

        textLeft = (width - 87) / 2;

        textLineY = textTop - 7;
    }

    private static void readLoadingText(MIDlet midlet) {
        loadingLines = null;
        if (midlet == null) return;

        try {
            int lineCount = 0;
            // Counts keys numbered from 1 upward until the first missing one, so a gap in the
            // numbering hides every later line.
            while (true) {
                String key = "GmodeLoadingText-" + (lineCount + 1);
                String value = midlet.getAppProperty(key);
                if (value == null) break;
                lineCount++;
            }

            // With no properties, loadingLines stays null and the bar is placed by height alone.
            if (lineCount == 0) return;

            loadingLines = new String[lineCount];
            for (int i = 0; i < lineCount; i++) {
                String key = "GmodeLoadingText-" + (i + 1);
                loadingLines[i] = midlet.getAppProperty(key);
            }
        } catch (Exception ex) {
            // Any failure while reading drops all lines rather than keeping a partial list.
            loadingLines = null;
        }
    }

    public static void requestRedraw() {
        needsRedraw = true;
    }

    public static void paintProgress(Graphics g, int progress, int total) {
        if (screenWidth <= 0) return;

        // Clamping keeps the fill within the 99-pixel bar.
        if (progress > total) progress = total;

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (GameScreen.logoImage != null) {
            g.drawImage(GameScreen.logoImage, 2, 2, Graphics.LEFT | Graphics.TOP);
        }
        if (GameScreen.modeLogoImage != null) {
            g.drawImage(GameScreen.modeLogoImage, 10, 68, Graphics.LEFT | Graphics.TOP);
        }

        if (needsRedraw) {
            Font font = Font.getDefaultFont();
            int lineHeight = font.getHeight() + 1;
            g.setColor(0xFFFFFF);

            g.setColor(4361389);
            // drawRect covers one pixel more than its width and height, so this 101 by 4 outline
            // sits one pixel outside the 99 by 2 bar.
            g.drawRect(barLeft - 1, barTop - 1, 100, 3);

            g.setColor(6505026);
            g.fillRect(barLeft, barTop, 99, 2);

            if (loadingLines != null) {
                g.setFont(font);
                g.setColor(0xFF0000);
                for (int i = 0; i < loadingLines.length; i++) {
                    // Lines stack upward from the bottom edge.
                    g.drawString(loadingLines[i], screenWidth / 2, screenHeight - (loadingLines.length - i) * lineHeight, Graphics.HCENTER | Graphics.TOP);
                }
            }

            needsRedraw = true;
        }

        g.setColor(6513663);
        // total must be nonzero or this division throws; progress 1 of 3 fills 99 * 1 / 3 = 33
        // pixels.
        g.fillRect(barLeft, barTop, 99 * progress / total, 2);
    }
}
