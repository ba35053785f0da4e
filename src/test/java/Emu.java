import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet inside MicroEmulator (Headless, record stores in files under target/emu-home,
 * so a restart finds them) and reaches its canvas by reflection, since its classes live in the
 * emulator's MIDlet class loader.
 */
public final class Emu {

	public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT1 = -21, SOFT2 = -22;

	private static final File HOME = new File("target/emu-home").getAbsoluteFile();

	static {
		System.setProperty("user.home", HOME.getPath());
	}

	public MIDlet midlet;
	public Object canvas;

	/** Starts the MIDlet with an empty record store. */
	public static Emu start(String extraJadLines) throws Exception {
		delete(HOME);
		return restart(extraJadLines);
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	/** Starts the MIDlet again with the record store the earlier starts left. */
	public static Emu restart(String extraJadLines) throws Exception {
		MIDlet running = MIDletBridge.getCurrentMIDlet();
		// after Exit the emulator's launcher is current, which has no game loop to stop
		Object shown = running == null ? null : Display.getDisplay(running).getCurrent();
		if (shown != null && shown.getClass().getName().equals("BattleCanvas")) {
			set(shown, "running", Boolean.FALSE);
			Thread.sleep(100);
		}
		File jad = File.createTempFile("game", ".jad");
		FileWriter w = new FileWriter(jad);
		FileReader r = new FileReader("Main.jad");
		for (int c; (c = r.read()) != -1;) {
			w.write(c);
		}
		r.close();
		w.write(extraJadLines);
		w.close();
		Headless.main(new String[] { "--rms", "file", "--device", "org/microemu/device/default/gamekeys.xml",
				"--propertiesjad", jad.getPath(), "Main" });
		Emu emu = new Emu();
		long end = System.currentTimeMillis() + 10000;
		while ((emu.midlet = MIDletBridge.getCurrentMIDlet()) == running
				|| Display.getDisplay(emu.midlet).getCurrent() == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("MIDlet did not start");
			}
			Thread.sleep(20);
		}
		emu.canvas = Display.getDisplay(emu.midlet).getCurrent();
		return emu;
	}

	/** Starts the MIDlet and presses through the logo and the splash to the title menu. */
	public static Emu toTitle(String extraJadLines) throws Exception {
		return pressToTitle(start(extraJadLines));
	}

	public static Emu pressToTitle(Emu emu) throws Exception {
		emu.waitState(13, 10000);
		emu.key(SELECT);
		emu.waitState(3, 2000);
		return emu;
	}

	private static Field field(Class c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	public Object get(String name) throws Exception {
		return get(canvas, name);
	}

	public void set(String name, Object value) throws Exception {
		set(canvas, name, value);
	}

	public int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	public static int num(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	/** A static field of one of the game's classes, as the MIDlet's class loader holds it. */
	public Object stat(String className, String name) throws Exception {
		return field(type(className), name).get(null);
	}

	/** A class of the game, as the MIDlet's class loader holds it. */
	public Class type(String className) throws Exception {
		return Class.forName(className, true, canvas.getClass().getClassLoader());
	}

	/** Calls a method of the canvas on the display's event thread, between two paints. */
	public Object call(String name, Object[] args, Class[] types) throws Exception {
		return invoke(canvas, name, types, args);
	}

	/**
	 * Calls a method (a static one when target is a Class, a constructor when name is null) on the
	 * display's event thread, where the MIDlet's own calls run.
	 */
	public Object invoke(final Object target, final String name, final Class[] types, final Object[] args)
			throws Exception {
		final Object[] result = new Object[2];
		Runnable r = new Runnable() {
			public void run() {
				try {
					Class c = target instanceof Class ? (Class) target : target.getClass();
					if (name == null) {
						Constructor k = c.getDeclaredConstructor(types);
						k.setAccessible(true);
						result[0] = k.newInstance(args);
					} else {
						Method m = null;
						for (; m == null && c != null; c = c.getSuperclass()) {
							try {
								m = c.getDeclaredMethod(name, types);
							} catch (NoSuchMethodException e) {
								// look in the superclass
							}
						}
						m.setAccessible(true);
						result[0] = m.invoke(target instanceof Class ? null : target, args);
					}
				} catch (InvocationTargetException t) {
					result[1] = t.getCause();
				} catch (Throwable t) {
					result[1] = t;
				}
				synchronized (result) {
					result.notifyAll();
				}
			}
		};
		synchronized (result) {
			Display.getDisplay(midlet).callSerially(r);
			result.wait(5000);
		}
		if (result[1] instanceof Exception) {
			throw (Exception) result[1];
		}
		if (result[1] != null) {
			throw new AssertionError(result[1]);
		}
		return result[0];
	}

	/** Presses a key as the device sends it, then lets two frames pass. */
	public void key(int code) throws Exception {
		call("keyPressed", new Object[] { new Integer(code) }, new Class[] { int.class });
		Thread.sleep(80);
	}

	public void keys(int code, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			key(code);
		}
	}

	public void waitState(int screenState, long millis) throws Exception {
		waitFor("screenState", screenState, millis);
	}

	public void waitFor(String staticField, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (num(staticField) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(staticField + " is " + num(staticField) + ", not " + value);
			}
			Thread.sleep(20);
		}
	}
}
