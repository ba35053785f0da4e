/*
 * Checks the title menu and the text helpers behind it by driving Emu from the title screen. The
 * tests cover start-up screen order, cursor movement over menu entries, the help and about boxes,
 * a settings flag that outlives a restart, the get-more-games link, the exit confirmation,
 * glyph-font widths and text wrapping. Menu tests jump straight to an entry through pick, send
 * keys and assert on screenState numbers and on widget fields read by name. Text helpers are
 * invoked reflectively with exact parameter classes against a small platform system Font.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleMenuTest {

	/**
	 * This startup line is handed to Emu.toTitle; with it, entry 4 becomes reachable, and its link
	 * is the one getMoreGamesHandsUrlToDevice expects to be printed.
	 */
	private static final String URL = "URL_ECAP_GMG: http://localhost/games\n";

	private static int cursor(Emu emu) throws Exception {
		return emu.num("menuCursor");
	}

	/**
	 * Writing the cursor directly before SELECT reaches an entry without relying on the skip rules
	 * that cursorWrapsAndSkipsResumeAndHiddenGetMoreGames checks.
	 */
	private static void pick(Emu emu, int entry) throws Exception {
		emu.set("menuCursor", new Byte((byte) entry));
		emu.key(Emu.SELECT);
	}

	@Test
	public void startShowsLogoThenLoadingThenSplashThenTitle() throws Exception {
		Emu emu = Emu.start("");
		assertEquals(1, emu.num("screenState"));
		// Screen 1 must give way to screen 13 within 10 000 ms, by which time iconImages is set,
		// and SELECT then reaches state 3, the one the menus return to.
		emu.waitState(13, 10000);
		assertTrue(emu.get("iconImages") != null);
		emu.key(Emu.SELECT);
		emu.waitState(3, 2000);
	}

	@Test
	public void cursorWrapsAndSkipsResumeAndHiddenGetMoreGames() throws Exception {
		Emu emu = Emu.toTitle("");
		// Without the startup line, DOWN from entry 0 visits 2, 3, 5 and 6 and wraps back to 0,
		// skipping entries 1 and 4; UP walks the same ring backwards.
		int[] down = { 2, 3, 5, 6, 0 };
		for (int i = 0; i < down.length; i++) {
			emu.key(Emu.DOWN);
			assertEquals(down[i], cursor(emu));
		}
		int[] up = { 6, 5, 3, 2, 0 };
		for (int i = 0; i < up.length; i++) {
			emu.key(Emu.UP);
			assertEquals(up[i], cursor(emu));
		}
		emu = Emu.toTitle(URL);
		emu.set("menuCursor", new Byte((byte) 3));
		emu.key(Emu.DOWN);
		// With the startup line present, entry 4 sits between 3 and 5 in both directions.
		assertEquals(4, cursor(emu));
		emu.key(Emu.UP);
		assertEquals(3, cursor(emu));
	}

	@Test
	public void helpScrollsAndRightSoftKeyReturns() throws Exception {
		Emu emu = Emu.toTitle("");
		pick(emu, 2);
		assertEquals(8, emu.num("screenState"));
		Object box = emu.get("menuWidget");
		// The help box must hold more lines than fit, or the scroll steps below could not move;
		// two DOWN presses give scroll 2 and one UP returns it to 1.
		assertTrue(Emu.num(box, "lineCount") > Emu.num(box, "visibleLines"));
		emu.key(Emu.DOWN);
		emu.key(Emu.DOWN);
		assertEquals(2, Emu.num(box, "scroll"));
		emu.key(Emu.UP);
		assertEquals(1, Emu.num(box, "scroll"));
		emu.key(Emu.SOFT2);
		assertEquals(3, emu.num("screenState"));
	}

	@Test
	public void settingsToggleIsKeptAcrossRestart() throws Exception {
		Emu emu = Emu.toTitle("");
		assertEquals(Boolean.TRUE, emu.get("defaultLayout"));
		pick(emu, 3);
		emu.key(Emu.SELECT);
		assertEquals(Boolean.FALSE, emu.get("defaultLayout"));
		// The flag flipped to false must still read false after Emu.restart and pressToTitle, so
		// the setting outlives the restart.
		emu = Emu.pressToTitle(Emu.restart(""));
		assertEquals(Boolean.FALSE, emu.get("defaultLayout"));
		pick(emu, 3);
		// A second toggle shows the flag also flips back to true.
		emu.key(Emu.SELECT);
		assertEquals(Boolean.TRUE, emu.get("defaultLayout"));
	}

	@Test
	public void aboutShowsVersionFromDescriptor() throws Exception {
		Emu emu = Emu.toTitle("");
		pick(emu, 5);
		Object box = emu.get("menuWidget");
		String[] lines = (String[]) Emu.get(box, "lines");
		boolean found = false;
		for (int i = 0; i < lines.length; i++) {
			// found is OR-ed over every line, so the version may appear anywhere in the about box.
			found |= lines[i].equals("Version 1.0.0");
		}
		assertTrue(found);
		assertEquals(3, Emu.num(box, "style"));
		emu.key(Emu.SOFT2);
		assertEquals(3, emu.num("screenState"));
	}

	@Test
	public void getMoreGamesHandsUrlToDevice() throws Exception {
		Emu emu = Emu.toTitle(URL);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard output is swapped for an auto-flushing buffer so the message printed on the
		// hand-off can be searched, and finally restores the old stream even if pick throws.
		System.setOut(new PrintStream(log, true));
		try {
			pick(emu, 4);
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().indexOf("handle the following URL: http://localhost/games") >= 0);
		assertEquals(Boolean.TRUE, emu.get("linkOk"));
	}

	@Test
	public void exitAsksThenEndsMidlet() throws Exception {
		Emu emu = Emu.toTitle("");
		pick(emu, 6);
		// Exit first opens confirmation screen 7 with the TextStrings prompt; SOFT2 cancels back
		// to 3.
		assertEquals(7, emu.num("screenState"));
		assertEquals("Are you sure to quit?", emu.stat("TextStrings", "strConfirmQuit"));
		emu.key(Emu.SOFT2);
		assertEquals(3, emu.num("screenState"));
		pick(emu, 6);
		emu.key(Emu.SELECT);
		// SELECT confirms the exit, and the 300 ms wait comes before checking that MIDletBridge no
		// longer reports this MIDlet as current.
		Thread.sleep(300);
		assertNotSame(emu.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void glyphFontMeasuresWithSpacingBetweenCharacters() throws Exception {
		Emu emu = Emu.toTitle("");
		Object font = emu.get("dialogFont");
		Class[] chars = { char[].class };
		// An empty array measures 0, with no spacing added.
		assertEquals(0, ((Integer) emu.invoke(font, "textWidth", chars, new Object[] { new char[0] })).intValue());
		// N 7, e 5, w 7, spacing 1; a space outside the table measures spaceWidth 3
		assertEquals(21, ((Integer) emu.invoke(font, "textWidth", chars, new Object[] { "New".toCharArray() })).intValue());
		// Three e of 5 plus two spaces of 3 make 21, and 4 gaps of spacing between the five
		// characters bring it to 25.
		assertEquals(25, ((Integer) emu.invoke(font, "textWidth", chars, new Object[] { "e e e".toCharArray() })).intValue());
	}

	@Test
	public void wrappingKeepsTextAndBreaksAtSpacesOrHyphenates() throws Exception {
		Emu emu = Emu.toTitle("");
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Class[] types = { String.class, int.class, Font.class, boolean.class };
		String text = "Icegemond were thrown into chaos again after years of war";
		String[] lines = (String[]) emu.invoke(emu.type("TextRenderer"), "wrapText", types,
				new Object[] { text, new Integer(80), font, Boolean.TRUE });
		StringBuffer joined = new StringBuffer();
		assertTrue(lines.length > 2);
		for (int i = 0; i < lines.length; i++) {
			// Each trimmed line must be narrower than 80 pixels, and every line but the last ends
			// with a space; joining the lines rebuilds the text, so wrapping drops no characters.
			assertTrue(lines[i], font.stringWidth(lines[i].trim()) < 80);
			assertTrue(i == lines.length - 1 || lines[i].endsWith(" "));
			joined.append(lines[i]);
		}
		assertEquals(text, joined.toString());
		String[] cut = (String[]) emu.invoke(emu.type("TextRenderer"), "wrapText", types,
				new Object[] { "Icegemondgeneral", new Integer(30), font, Boolean.TRUE });
		// A single word too wide for 30 is cut with a trailing hyphen, and the first piece without
		// the hyphen still measures under 30.
		assertTrue(cut.length > 1 && cut[0].endsWith("-"));
		assertTrue(font.stringWidth(cut[0].substring(0, cut[0].length() - 1)) < 30);
		// Empty text yields no lines at all, not one empty line.
		assertEquals(0, ((String[]) emu.invoke(emu.type("TextRenderer"), "wrapText", types,
				new Object[] { "", new Integer(30), font, Boolean.TRUE })).length);
	}

	@Test
	public void textMenuScrollsWithinItsLinesAndKeepsBlankEntries() throws Exception {
		Emu emu = Emu.toTitle("");
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Object menu = emu.invoke(emu.type("TextMenu"), null,
				new Class[] { String[].class, int.class, int.class, int.class, int.class, int.class, Font.class },
				new Object[] { new String[] { "One", "", "Two", "Three" }, new Integer(0), new Integer(0),
						new Integer(100), new Integer(12), new Integer(2), font });
		// init and then layout run before lineCount and lines are read; the four entries give four
		// lines, and the blank entry stays an empty string.
		emu.invoke(menu, "init", new Class[0], new Object[0]);
		emu.invoke(menu, "layout", new Class[0], new Object[0]);
		assertEquals(4, Emu.num(menu, "lineCount"));
		assertEquals("", ((String[]) Emu.get(menu, "lines"))[1]);
		Class[] key = { int.class };
		// Key code 1 at the top leaves scroll at 0 and isAtEnd false; after codes 56, 6 and 6,
		// scroll stands at 2 and isAtEnd is true.
		emu.invoke(menu, "handleKey", key, new Object[] { new Integer(1) });
		assertEquals(0, Emu.num(menu, "scroll"));
		assertFalse(((Boolean) emu.invoke(menu, "isAtEnd", new Class[0], new Object[0])).booleanValue());
		emu.invoke(menu, "handleKey", key, new Object[] { new Integer(56) });
		emu.invoke(menu, "handleKey", key, new Object[] { new Integer(6) });
		emu.invoke(menu, "handleKey", key, new Object[] { new Integer(6) });
		assertEquals(2, Emu.num(menu, "scroll"));
		assertTrue(((Boolean) emu.invoke(menu, "isAtEnd", new Class[0], new Object[0])).booleanValue());
		Object line = emu.invoke(emu.type("TextMenu"), null,
				new Class[] { String.class, int.class, int.class, int.class, int.class, int.class, Font.class },
				new Object[] { "One two", new Integer(0), new Integer(0), new Integer(100), new Integer(12),
						new Integer(2), font });
		// The single-string constructor, given the same other arguments, turns "One two" into one
		// line.
		assertEquals(1, Emu.num(line, "lineCount"));
	}
}
