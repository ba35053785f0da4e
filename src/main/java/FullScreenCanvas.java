/*
 * A Canvas that enters full-screen mode when built and paints nothing itself.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class FullScreenCanvas extends Canvas {
    
    public FullScreenCanvas(){
	setFullScreenMode(true);
    }
    
    public void paint(Graphics g) {
	
    }
    
}
