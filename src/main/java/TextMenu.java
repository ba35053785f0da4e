/*
 * Splits entries into lines that fit the box width and draws a window of visibleLines of them,
 * starting at line scroll. Arrows at the right edge show that more lines lie above or below. Up
 * keys move the window back and down keys move it forward. layout fills lines and lineCount. draw,
 * handleKey and isAtEnd read lines and lineCount, so layout must run before any of them. Only the
 * single-text constructor calls layout itself; after the array constructor the caller must call
 * it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped text that scrolls a line at a time. Style 3 centres each line in the box;
 * any other style aligns it left.
 */
public final class TextMenu {

    public String[] entries;
    public String[] lines;
    public int lineCount;
    public int x;
    public int y;
    public int width;
    public int lineHeight;
    public int visibleLines;
    public int scroll;
    public Font font;
    public byte style;
    public int colour = 0xFFFFFF;
    public int outlineColour = -1;
    public int amplitude;

    public TextMenu(String[] entries, int x, int y, int width, int lineHeight, int visibleLines, Font font) {
	this.entries = entries;
	this.x = x;
	this.y = y;
	this.width = width;
	this.lineHeight = lineHeight;
	this.visibleLines = visibleLines;
	this.font = font;
    }

    /**
     * Resets scroll and lays the text out at once, so an instance built this way can be drawn
     * immediately.
     */
    public TextMenu(String text, int x, int y, int width, int lineHeight, int visibleLines, Font font) {
	this(new String[] { text }, x, y, width, lineHeight, visibleLines, font);
	init();
	layout();
    }

    public final void init() {
	scroll = 0;
    }

    /**
     * Builds lines from entries using the current width and font, so it must be called again after
     * either changes. It does not touch scroll.
     */
    public final void layout() {

	Vector wrapped = new Vector();

	for (int i = 0; i < entries.length; i++) {

	    // wrapText gives no line for an empty string, so a blank entry is added by hand
	    if (entries[i].length() == 0) {
		wrapped.addElement("");
		continue;
	    }
	    // The trailing true is passed through to TextRenderer.wrapText unchanged.
	    String[] parts = TextRenderer.wrapText(entries[i], width, font, true);

	    for (int k = 0; k < parts.length; k++) {
		wrapped.addElement(parts[k]);
	    }
	}
	lines = new String[wrapped.size()];
	wrapped.copyInto(lines);
	lineCount = lines.length;
    }

    public final void setStyle(byte style, int colour, int outlineColour, int amplitude) {
	this.style = style;
	this.colour = colour;
	this.outlineColour = outlineColour;
	this.amplitude = amplitude;
    }

    public final void draw(Graphics g) {

	g.setFont(font);
	for (int i = 0; i < visibleLines && scroll + i < lineCount; i++) {

	    String line = lines[scroll + i];
	    // For centring, a 60-pixel line in a box 100 wide starts at x + 20.
	    int lineX = (style == 3) ? x + (width - font.stringWidth(line)) / 2 : x;

	    TextRenderer.drawWavyText(g, line, lineX, y + i * lineHeight, colour, outlineColour, amplitude);
	}
	// The up arrow sits at the top right while lines are hidden above. The down arrow sits 5
	// pixels above the box bottom while lines are hidden below.
	if (scroll > 0) {
	    BattleCanvas.drawArrow(g, x + width, y, (byte) 0);
	}
	if (!isAtEnd()) {
	    BattleCanvas.drawArrow(g, x + width, y + visibleLines * lineHeight - 5, (byte) 1);
	}
    }

    public final void handleKey(int key) {

	// Scrolling is clamped. It stops at 0 going up, and going down it stops once the last line is
	// in view.
	if ((key == 1 || key == Canvas.KEY_NUM2) && scroll > 0) {
	    scroll--;
	} else if ((key == 6 || key == Canvas.KEY_NUM8) && !isAtEnd()) {
	    scroll++;
	}
    }

    /**
     * With lineCount 10 and visibleLines 4, the end is reached at scroll 6. With fewer lines than
     * visibleLines, this is already true at scroll 0, so there is no down arrow and down keys do
     * nothing.
     */
    public final boolean isAtEnd() {
	return scroll + visibleLines >= lineCount;
    }
}
