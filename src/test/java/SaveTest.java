/*
 * Tests what survives between MIDlet starts. Emu.start and Emu.toTitle wipe the record store files
 * first. restartToTitle uses Emu.restart instead, which keeps those files, so a later start finds
 * whatever the earlier one wrote. Together the tests cover these behaviours: the title's continue
 * option, progress saved when a stage starts, the confirmation before a new game overwrites a
 * save, restarting after a game over, and SaveStore's own entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

	private static Emu restartToTitle() throws Exception {
		return Emu.pressToTitle(Emu.restart(""));
	}

	@Test
	public void continueIsSkippedUntilAStageStartedThenLoadsIt() throws Exception {
		Emu emu = Emu.toTitle("");
		// A wiped store has no save. Starting a new game (state 4) is expected to create one.
		assertEquals(Boolean.FALSE, emu.get("saveExists"));
		emu.key(Emu.SELECT);
		emu.waitState(4, 5000);
		emu = restartToTitle();
		assertEquals(Boolean.TRUE, emu.get("saveExists"));
		// Continue is the second title entry, menuCursor 1.
		emu.key(Emu.DOWN);
		assertEquals(1, emu.num("menuCursor"));
		emu.key(Emu.SELECT);
		emu.waitState(4, 5000);
		assertEquals(0, emu.num("levelIndex"));
	}

	@Test
	public void continueRestoresProgressSavedAtStageStart() throws Exception {
		Emu emu = BattleTest.battle();
		Object gm = emu.get("activeUnit");
		// Progress changed mid-stage should be saved by advanceStage when the next stage starts.
		// The later change of charge to 2 comes after that save, so the continue below should
		// still read 17.
		Emu.set(gm, "level", new Byte((byte) 3));
		Emu.set(gm, "exp", new Integer(30));
		Emu.set(gm, "charge", new Integer(17));
		emu.call("advanceStage", new Object[0], new Class[0]);
		emu.waitState(2, 10000);
		Emu.set(BattleTest.unit(emu, -2), "charge", new Integer(2));

		emu = restartToTitle();
		emu.key(Emu.DOWN);
		emu.key(Emu.SELECT);
		StageTest.playOpening(emu);
		assertEquals(1, emu.num("levelIndex"));
		gm = BattleTest.unit(emu, -2);
		assertEquals(3, Emu.num(gm, "level"));
		// 28 is maxHp for level 3, because restoring the level refills hp.
		assertEquals(28, Emu.num(gm, "hp"));
		assertEquals(30, Emu.num(gm, "exp"));
		assertEquals(17, Emu.num(gm, "charge"));
		assertEquals(1, Emu.num(gm, "weaponA"));
		assertEquals(0, Emu.num(gm, "weaponB"));
	}

	@Test
	public void newGameOverASaveAsksFirst() throws Exception {
		Emu emu = BattleTest.battle();
		emu.call("advanceStage", new Object[0], new Class[0]);
		emu.waitState(2, 10000);
		emu = restartToTitle();
		emu.key(Emu.SELECT);
		// With a save present, a new game first shows screenState 9. SOFT2 backs out to the title,
		// and two SELECTs confirm.
		assertEquals(9, emu.num("screenState"));
		emu.key(Emu.SOFT2);
		assertEquals(3, emu.num("screenState"));
		emu.key(Emu.SELECT);
		emu.key(Emu.SELECT);
		emu.waitState(4, 5000);
		assertEquals(0, emu.num("levelIndex"));
	}

	@Test
	public void lastPlayerUnitDeadEndsGameThenRestartsSavedStageOrGoesToTitle() throws Exception {
		Emu emu = BattleTest.battle();
		Object gm = emu.get("activeUnit");
		// With Qingyi gone, Guangming on 1 hp and the skeleton placed behind him, ending the turn
		// is expected to lead to the game-over screenState 5.
		BattleTest.kill(emu, BattleTest.unit(emu, -6));
		BattleTest.place(emu, BattleTest.skeletons(emu)[0], 3, 11, 1);
		Emu.set(gm, "facing", new Byte((byte) 1));
		Emu.set(gm, "hp", new Integer(1));
		emu.key(Emu.RIGHT);
		emu.waitState(5, 10000);
		Thread.sleep(500);
		emu.key(Emu.SELECT);
		emu.waitState(4, 10000);
		StageTest.playOpening(emu);
		gm = emu.get("activeUnit");
		// The restarted stage is expected to come back from the save, with full hp and both
		// skeletons.
		assertEquals(24, Emu.num(gm, "hp"));
		assertEquals(2, BattleTest.skeletons(emu).length);

		// From game over, SOFT2 is expected to go to the title instead.
		emu.set("screenState", new Byte((byte) 5));
		emu.key(Emu.SOFT2);
		emu.waitState(3, 5000);
	}

	@Test
	public void saveStoreUpdatesInPlaceAndSkipsMalformedRecords() throws Exception {
		Emu emu = Emu.toTitle("");
		Class store = emu.type("SaveStore");
		Class[] two = { String.class, String.class };
		Class[] one = { String.class };
		Object save = emu.invoke(store, null, new Class[0], new Object[0]);
		emu.invoke(save, "open", one, new Object[] { "test" });
		emu.invoke(save, "updateEntry", two, new Object[] { "plan", "1" });
		emu.invoke(save, "updateEntry", two, new Object[] { "plan", "4" });
		emu.invoke(save, "addEntry", two, new Object[] { "", "x" });
		Object rs = Emu.get(save, "recordStore");
		// Two records are expected. Updating "plan" twice leaves one record, and addEntry adds a
		// second.
		assertEquals(2, ((Integer) emu.invoke(rs, "getNumRecords", new Class[0], new Object[0])).intValue());
		// A raw record written directly to the store, not through SaveStore's entry methods.
		byte[] bad = "broken".getBytes();
		emu.invoke(rs, "addRecord", new Class[] { byte[].class, int.class, int.class },
				new Object[] { bad, new Integer(0), new Integer(bad.length) });
		emu.invoke(save, "close", new Class[0], new Object[0]);

		save = emu.invoke(store, null, new Class[0], new Object[0]);
		emu.invoke(save, "open", one, new Object[] { "test" });
		// After reopening, the second update's value is read back, and getInt falls back to its
		// default when an entry gives no number.
		assertEquals("4", emu.invoke(save, "getValue", one, new Object[] { "plan" }));
		assertEquals(4, ((Integer) emu.invoke(save, "getInt", new Class[] { String.class, int.class },
				new Object[] { "plan", new Integer(9) })).intValue());
		assertEquals(9, ((Integer) emu.invoke(save, "getInt", new Class[] { String.class, int.class },
				new Object[] { "", new Integer(9) })).intValue());
		// The raw record yields no entry.
		assertNull(emu.invoke(save, "getValue", one, new Object[] { "broken" }));
		emu.invoke(save, "close", new Class[0], new Object[0]);
	}
}
