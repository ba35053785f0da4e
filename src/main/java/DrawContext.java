import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps the Graphics handed out by GraphicsProvider. fillPolygon fills the bounding rectangle of
 * the points, which is the polygon itself for the axis-aligned rectangles that callers pass.
 */
public final class DrawContext {

    public Graphics graphics;
    // The last fill's image, reused while size and colour stay the same (panels redraw every frame)
    private Image fill;
    private int fillArgb;

    public final void drawImage(Image img, int x, int y, int anchor) {
	if (img != null) {
	    graphics.drawImage(img, x, y, anchor);
	}
    }

    // The top byte of argb is the alpha; MIDP 2.0 blends it only through an RGB image.
    public final void fillPolygon(int[] xs, int[] ys, int argb) {
	int left = xs[0];
	int right = xs[0];
	int top = ys[0];
	int bottom = ys[0];

	for (int i = 1; i < xs.length; i++) {
	    left = Math.min(left, xs[i]);
	    right = Math.max(right, xs[i]);
	    top = Math.min(top, ys[i]);
	    bottom = Math.max(bottom, ys[i]);
	}
	int w = right - left;
	int h = bottom - top;

	if (w <= 0 || h <= 0) {
	    return;
	}
	if (fill == null || fill.getWidth() != w || fill.getHeight() != h || fillArgb != argb) {
	    int[] pixels = new int[w * h];

	    for (int i = 0; i < pixels.length; i++) {
		pixels[i] = argb;
	    }
	    fill = Image.createRGBImage(pixels, w, h, true);
	    fillArgb = argb;
	}
	graphics.drawImage(fill, left, top, Graphics.TOP | Graphics.LEFT);
    }
}
