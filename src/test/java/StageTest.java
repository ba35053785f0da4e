/*
 * Drives the game through Emu into each stage opening and checks what the stage code leaves
 * behind: the active unit and its tile, experience kept across advanceStage, dialogue scrolling,
 * the pause menu and the staggered tile grid. Each test builds its own Emu from the title, writes
 * fields such as levelIndex by name and calls game methods reflectively with exact parameter
 * classes. playOpening then polls screen and sub-state values and presses keys until the player's
 * turn begins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StageTest {

	/** Plays a stage's opening (story box, cutscene dialogue and walks) until the unit menu shows. */
	static void playOpening(Emu emu) throws Exception {
		// The deadline is 30 000 ms ahead, and each pass sleeps 30 ms, so the loop polls at most
		// about a thousand times before giving up.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			int screen = emu.num("screenState");
			// get returns an Object, so the flag is unboxed through Boolean, and SELECT is sent
			// only once fadeDone is true.
			if (screen == 4 && ((Boolean) emu.get("fadeDone")).booleanValue()) {
				emu.key(Emu.SELECT);
			} else if (screen == 2 && emu.num("subState") == 3) {
				// In sub-state 3 the cursor is moved down three times and then SELECT is pressed,
				// which answers each dialogue step the opening reaches.
				emu.keys(Emu.DOWN, 3);
				emu.key(Emu.SELECT);
			} else if (screen == 2 && emu.num("subState") == 4 && !((Boolean) emu.get("scriptRunning")).booleanValue()
					&& emu.num("mode") == 0) {
				// The opening counts as finished only when screen 2, sub-state 4, no running
				// script and mode 0 all hold together; any other state just sleeps and polls
				// again.
				return;
			}
			Thread.sleep(30);
		}
		throw new AssertionError("opening did not reach the player's turn");
	}

	static Emu startStage(int level) throws Exception {
		Emu emu = Emu.toTitle("");
		emu.set("levelIndex", new Byte((byte) level));
		// The level goes in as a Byte and switchToScreen is looked up with byte.class, because
		// reflective lookup needs the exact primitive parameter type.
		emu.call("switchToScreen", new Object[] { new Byte((byte) 2) }, new Class[] { byte.class });
		playOpening(emu);
		return emu;
	}

	@Test
	public void stageOneOpeningReachesPlayersTurn() throws Exception {
		Emu emu = Emu.toTitle("");
		emu.key(Emu.SELECT);
		emu.waitState(4, 5000);
		playOpening(emu);
		Object unit = emu.get("activeUnit");
		// Unit -2 is the active unit once the player's turn begins.
		assertEquals(-2, Emu.num(unit, "unitId"));
	}

	@Test
	public void stageTwoToFiveOpeningsReachPlayersTurn() throws Exception {
		// ends is indexed by level - 1: level 1 expects tile (10, 24), level 3 expects (7, 7), and
		// the null rows for levels 2 and 4 skip the position check.
		int[][] ends = { { 10, 24 }, null, { 7, 7 }, null };
		for (int level = 1; level < 5; level++) {
			Emu emu = startStage(level);
			Object unit = emu.get("activeUnit");
			assertEquals(-2, Emu.num(unit, "unitId"));
			if (ends[level - 1] != null) {
				assertEquals(ends[level - 1][0], Emu.num(unit, "tileX"));
				assertEquals(ends[level - 1][1], Emu.num(unit, "tileY"));
			}
			}
	}

	@Test
	public void keptUnitsCarryProgressIntoTheNextStageTheyAreIn() throws Exception {
		Emu emu = startStage(2);
		// Distinct values 7 and 9 show which unit's experience survives the stage change.
		Emu.set(BattleTest.unit(emu, -2), "exp", new Integer(7));
		Emu.set(BattleTest.unit(emu, -6), "exp", new Integer(9));
		emu.set("levelIndex", new Byte((byte) 3));
		// advanceStage moves levelIndex from 3 to 4, as the assertion after the opening confirms.
		emu.call("advanceStage", new Object[0], new Class[0]);
		playOpening(emu);
		assertEquals(4, emu.num("levelIndex"));
		assertEquals(7, Emu.num(BattleTest.unit(emu, -2), "exp"));
		assertEquals(9, Emu.num(BattleTest.unit(emu, -6), "exp"));
	}

	@Test
	public void dialogueNamesSpeakerAndLongLineScrollsBeforeAdvancing() throws Exception {
		Emu emu = Emu.toTitle("");
		emu.set("levelIndex", new Byte((byte) 2));
		emu.call("switchToScreen", new Object[] { new Byte((byte) 2) }, new Class[] { byte.class });
		emu.waitFor("subState", 3, 10000);
		assertEquals(-6, emu.num("speakerId"));
		assertEquals("Qingyi", emu.call("getUnitName", new Object[] { new Integer(-6) }, new Class[] { int.class }));
		Object box = emu.get("messageWidget");
		assertTrue(Emu.num(box, "lineCount") > 2);
		// On a box with more than two lines, the first SELECT keeps messageIndex at 0, so SELECT
		// scrolls while text remains.
		emu.key(Emu.SELECT);
		assertEquals(0, emu.num("messageIndex"));
		// With 5 lines, for example, 3 DOWN presses reach the end, and only then does SELECT move
		// to message 1, still spoken by -6.
		emu.keys(Emu.DOWN, Emu.num(box, "lineCount") - 2);
		emu.key(Emu.SELECT);
		assertEquals(1, emu.num("messageIndex"));
		assertEquals(-6, emu.num("speakerId"));
		emu.key(Emu.SELECT);
		assertEquals(-2, emu.num("speakerId"));
	}

	@Test
	public void pauseMenuOpensFromSoftKeyAndWhenHidden() throws Exception {
		Emu emu = startStage(0);
		emu.key(Emu.SOFT1);
		assertEquals(Boolean.TRUE, emu.get("paused"));
		emu.key(Emu.SELECT);
		assertEquals(Boolean.FALSE, emu.get("paused"));
		// hideNotify, which the platform calls when the canvas is hidden, must pause the game just
		// as the soft key does.
		emu.call("hideNotify", new Object[0], new Class[0]);
		assertEquals(Boolean.TRUE, emu.get("paused"));
		emu.key(Emu.DOWN);
		emu.key(Emu.SELECT);
		assertEquals(8, emu.num("screenState"));
		emu.key(Emu.SOFT2);
		assertEquals(2, emu.num("screenState"));
		emu.keys(Emu.DOWN, 3);
		assertEquals(3, emu.num("menuCursor"));
		emu.key(Emu.SELECT);
		assertEquals(7, emu.num("screenState"));
		emu.key(Emu.SELECT);
		emu.waitState(3, 5000);
	}

	@Test
	public void staggeredNeighboursFacingsAndWallJumps() throws Exception {
		Emu emu = startStage(3);
		Class[] types = { int.class, int.class, byte.class, boolean.class };
		int[][] from = { { 4, 8 }, { 3, 9 } };
		// From row 8, directions 0 and 2 go one column left to 3, but from row 9 they keep column
		// 3 and directions 1 and 3 move right to 4, so the column offset depends on row parity.
		int[][][] expected = { { { 3, 7 }, { 4, 9 }, { 3, 9 }, { 4, 7 } }, { { 3, 8 }, { 4, 10 }, { 3, 10 }, { 4, 8 } } };
		for (int f = 0; f < 2; f++) {
			for (byte dir = 0; dir < 4; dir++) {
				byte[] tile = (byte[]) emu.call("getNeighborTile", new Object[] { new Integer(from[f][0]),
						new Integer(from[f][1]), new Byte(dir), Boolean.FALSE }, types);
				assertEquals(expected[f][dir][0], tile[0]);
				assertEquals(expected[f][dir][1], tile[1]);
				// getFacing must return the direction that produced each neighbour, keeping the
				// two methods inverse in all eight cases.
				Object facing = emu.call("getFacing", new Object[] { new Byte((byte) from[f][0]),
						new Byte((byte) from[f][1]), new Byte(tile[0]), new Byte(tile[1]) },
						new Class[] { byte.class, byte.class, byte.class, byte.class });
				assertEquals(dir, ((Byte) facing).byteValue());
			}
		}
		// rows 12, 15 and 19 of stage 4 are walls that a step jumps over
		byte[] jump = (byte[]) emu.call("getNeighborTile", new Object[] { new Integer(7), new Integer(16),
				new Byte((byte) 3), Boolean.FALSE }, types);
		// Direction 3 from (7, 16) would step onto row 15, but the result lands on row 13 with its
		// third byte set to 1.
		assertEquals(7, jump[0]);
		assertEquals(13, jump[1]);
		assertEquals(1, jump[2]);
		// Entry 15 * 12 + 7 = 187 is read as the walled tile that the step jumped.
		assertTrue(((boolean[]) emu.get("blockedTiles"))[15 * 12 + 7]);
	}
}
