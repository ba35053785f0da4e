import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StageTest {

	/** Plays a stage's opening (story box, cutscene dialogue and walks) until the unit menu shows. */
	static void playOpening(Emu emu) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			int screen = emu.num("screenState");
			if (screen == 4 && ((Boolean) emu.get("fadeDone")).booleanValue()) {
				emu.key(Emu.SELECT);
			} else if (screen == 2 && emu.num("subState") == 3) {
				emu.keys(Emu.DOWN, 3);
				emu.key(Emu.SELECT);
			} else if (screen == 2 && emu.num("subState") == 4 && !((Boolean) emu.get("scriptRunning")).booleanValue()
					&& emu.num("mode") == 0) {
				return;
			}
			Thread.sleep(30);
		}
		throw new AssertionError("opening did not reach the player's turn");
	}

	static Emu startStage(int level) throws Exception {
		Emu emu = Emu.toTitle("");
		emu.set("levelIndex", new Byte((byte) level));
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
		assertEquals(-2, Emu.num(unit, "unitId"));
	}

	@Test
	public void stageTwoToFiveOpeningsReachPlayersTurn() throws Exception {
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
}
