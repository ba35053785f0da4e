/*
 * MIDlet entry point: the constructor reads the URL property and the MIDlet version, creates the
 * BattleCanvas, shows it and runs it on its own thread, and startApp shows it again each time the
 * application starts. gotoURL hands a URL to the platform and clears game.linkOk if it is refused.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public Main() {

	getURL();

	version = getAppProperty("MIDlet-Version");

	display = Display.getDisplay(this);
	main = this;
	game = new BattleCanvas();
	Display.getDisplay(this).setCurrent(game);
	new Thread(game).start();
    }

    public final void startApp() {
	display = Display.getDisplay(this);
	Display.getDisplay(this).setCurrent(game); 
    }

    public final void pauseApp() {
    }
	
    public void destroyApp(boolean unconditional) {
	try {
	    notifyDestroyed();
	}
	catch (Exception e) {
	    
	}
    }
    
    public void getURL() {

	try {
	    url = getAppProperty("URL_ECAP_GMG");

	    // A missing property and a failed lookup both leave url as "0".
	    if (url == null) {
		url = "0";
	    }
	} catch (Exception ex) {
	    url = "0";
	    
	    ex.printStackTrace();
	}
	System.out.println("URL = " + url);
    }
    
    public void gotoURL(String aURL) {
	
	try{
	    platformRequest(aURL);
	}catch(ConnectionNotFoundException ex) {
	    
	    game.linkOk = false;
	    ex.printStackTrace();
	}
    }
	
    public String getVersion() {
	
	// Read once and cached in the static cachedVersion, separate from version set in the constructor.
	if (cachedVersion == null) {
	    
	    // If the lookup throws, cachedVersion stays null and the next call tries again.
	    try {
		cachedVersion = getAppProperty("MIDlet-Version");
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	return cachedVersion;
    }
    
    public static Main main;
    public static Display display;
    public static String version;
    public BattleCanvas game;

    public String url = "0";
    public static String cachedVersion = null;

}
