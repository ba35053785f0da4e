/*
 * Hands out one shared DrawContext, created on first use and rebound to the given Graphics on
 * every call.
 */
import javax.microedition.lcdui.Graphics;

public final class GraphicsProvider {

    public static DrawContext context;

    public static final DrawContext getContext(Graphics graphics) {

	if (context == null) {
	    context = new DrawContext();
	}
	context.graphics = graphics;
	return context;
    }
}
