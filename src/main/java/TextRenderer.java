/*
 * Splits a string into lines that fit a pixel width, either at word boundaries with hyphenation or
 * at any character. It also draws text with a one-pixel outline in eight directions. drawWavyText
 * draws one character at a time, lifting and lowering each in a four-step pattern whose phase
 * follows the shared wobbleIndex.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    private static final int[] colors = new int[]{
	0x0, 0xFF0000, 0x00FF00, 0x0000FF,
	    0xFFFF00, 0xFF00FF, 0x00FFFF,
	    0xFFFFFF, 0x888888, 0x123456,
    };

    /**
     * Copied once when this class loads; later changes to BattleCanvas.screenWidth or height are not seen
     * here.
     */
    public static int width = BattleCanvas.screenWidth;
    public static int height = BattleCanvas.screenHeight;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int wobbleIndex = 0;
    private static Random rand = new Random(System.currentTimeMillis());

    // Breaks at the last space; a word wider than the line is split with a hyphen
    public static final String[] wrapWords(String s, int maxWidth, Font font) {

	int length = s.length();

	boolean breakLine = true;
	int lineStart = 0;
	int lastSpace = 0;
	int lineEnd = 0;

	Vector lines = new Vector();

	for (int pos = 0; pos < length; pos++) {

	    int lineWidth = 0;
	    boolean hyphen = false;
	    char ch = s.charAt(pos);

	    // The last character always closes the final line without a width check, so that line can
	    // be wider than maxWidth; an empty string yields no lines.
	    if (pos == length - 1) {

		lineEnd = pos + 1;

		breakLine = true;
	    } else {

		breakLine = false;

		if (ch == ' ') {
		    lastSpace = pos;
		}

		if ((lineWidth = font.substringWidth(s, lineStart, pos - lineStart + 1)) >= maxWidth) {

		    if (ch != ' ') {

			// With no space after lineStart, the word is cut before the overflowing character and
			// a hyphen is added; otherwise the line ends just after the last space, which stays on
			// it. If "hello w" first reaches maxWidth at the w, lastSpace is 5, so the line is
			// "hello " and the next one starts at the w.
			if (lastSpace <= lineStart) {
			    lineEnd = pos;
			    hyphen = true;
			} else
			    lineEnd = lastSpace + 1;
		    } else {
			lineEnd = pos + 1;
		    }

		    breakLine = true;
		}
	    }

	    if (breakLine) {
		String str = s.substring(lineStart, lineEnd);

		if (hyphen) {
		    str = new StringBuffer().append(str).append("-").toString();
		}

		lines.addElement(str);
		lineStart = lineEnd;
	    }
	}

	String[] result = new String[lines.size()];
	lines.copyInto(result);
	return result;
    }

    // Breaks at any character once the line reaches the width
    public static final String[] wrapChars(String s, int maxWidth, Font font) {

	int length = s.length();
	boolean breakLine = true;
	int lineStart = 0;
	int lineEnd = 0;

	Vector lines = new Vector();

	for (int pos = 0; pos < length; pos++) {

	    int lineWidth = 0;

	    if (pos == length - 1) {

		lineEnd = pos + 1;
		breakLine = true;
	    } else {

		breakLine = false;
		lineWidth = font.substringWidth(s, lineStart, pos - lineStart + 1);
		if (lineWidth >= maxWidth) {

		    // The character that reached maxWidth starts the next line: if "abcd" first reaches it
		    // at d, the line is "abc".
		    lineEnd = pos;

		    breakLine = true;
		}
	    }
	    if (breakLine) {
		lines.addElement(s.substring(lineStart, lineEnd));
		lineStart = lineEnd;
	    }
	}

	String[] result = new String[lines.size()];
	lines.copyInto(result);
	return result;
    }

    public static final String[] wrapText(String s, int maxWidth, Font font,
	boolean enableWrap)
    {
	if (enableWrap) {
	    return wrapWords(s, maxWidth, font);
	}
	return wrapChars(s, maxWidth, font);
    }

    public static final void drawOutlinedText(Graphics graphics, String text, int x,
	int y, int txtColour, int outlineColour)
    {
	// A negative outline colour skips the outline; the eight offset copies are drawn first so the
	// text colour ends on top.
	if (outlineColour >= 0) {

	    graphics.setColor(outlineColour);
	    graphics.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
	    graphics.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
	    graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
	    graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
	    graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
	    graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
	    graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
	    graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
	}

	graphics.setColor(txtColour);
	graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawWavyText(Graphics graphics, String str, int x, int y,
	int color, int outlineColor, int amplitude)
    {
	
	if (amplitude == 0) {

	    drawOutlinedText(graphics, str, x, y, color, outlineColor);
	    return;
	}

	int shift = 0;

	int[] waveOffsets = {-amplitude, 0, amplitude, 0};

	for (int idx = 0; idx < str.length(); idx++) {

	    // Positions come from the width of the preceding characters in smallFont, whatever font
	    // the Graphics uses.
	    int charX = smallFont.substringWidth(str, 0, idx);
	    String letter = str.substring(idx, idx + 1);

	    // The index is (idx + (wobbleIndex & 3)) & 3; with amplitude 2 and wobbleIndex 1,
	    // characters 0 to 3 are offset 0, 2, 0 and -2.
	    drawOutlinedText(graphics, letter, x + charX, y + waveOffsets[idx + (wobbleIndex & 3) & 3], color, outlineColor);
	}
    }

}
