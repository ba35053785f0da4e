/*
 * Exercises stage 1 end to end. Each test starts a fresh stage through StageTest.startStage(0),
 * presses keys through Emu, and reads or sets the canvas's fields by reflection. Waits poll canvas
 * fields with timeouts rather than sleeping a fixed time. The helpers find units, place them, and
 * kill them outside the game's own flow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** Stage 1: Guangming (4,12) and Qingyi (3,13) against two Skeletons at (5,7) and (7,8). */
public class BattleTest {

	/**
	 * Searches the unitsById values for a matching unitId. Returns null when no unit has that
	 * unitId.
	 */
	static Object unit(Emu emu, int unitId) throws Exception {
		Hashtable units = (Hashtable) emu.stat("BattleCanvas", "unitsById");
		for (Enumeration e = units.elements(); e.hasMoreElements();) {
			Object unit = e.nextElement();
			if (Emu.num(unit, "unitId") == unitId) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * Copies enemyUnits into an array, so units removed later stay reachable by index.
	 */
	static Object[] skeletons(Emu emu) throws Exception {
		Vector v = (Vector) emu.get("enemyUnits");
		Object[] units = new Object[v.size()];
		v.copyInto(units);
		return units;
	}

	/**
	 * initSprite recomputes the pixel centre and writes the unit's id into unitMap at the new
	 * tile.
	 */
	static void place(Emu emu, Object unit, int x, int y, int facing) throws Exception {
		Emu.set(unit, "tileX", new Integer(x));
		Emu.set(unit, "tileY", new Integer(y));
		Emu.set(unit, "facing", new Byte((byte) facing));
		emu.invoke(unit, "initSprite", new Class[0], new Object[0]);
	}

	/**
	 * setDead(true) removes the unit from the lists, the map and unitsById at once, with no death
	 * animation.
	 */
	static void kill(Emu emu, Object unit) throws Exception {
		emu.invoke(unit, "setDead", new Class[] { boolean.class }, new Object[] { Boolean.TRUE });
	}

	/**
	 * Waits until the mode matches and subState is 4 as well. It gives up after 10 seconds.
	 */
	static void waitMode(Emu emu, int mode) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (emu.num("mode") != mode || emu.num("subState") != 4) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("mode is " + emu.num("mode") + ", not " + mode);
			}
			Thread.sleep(20);
		}
	}

	static String message(Emu emu) throws Exception {
		String[] lines = (String[]) emu.get("messageLines");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]);
		}
		return text.toString();
	}

	static Emu battle() throws Exception {
		return StageTest.startStage(0);
	}

	@Test
	public void moveWalksToFreeTileAndReturnUndoes() throws Exception {
		Emu emu = battle();
		Object gm = emu.get("activeUnit");
		emu.key(Emu.DOWN);
		assertEquals(6, emu.num("mode"));
		emu.key(Emu.UP);
		assertEquals(3, emu.num("cursorX"));
		assertEquals(11, emu.num("cursorY"));
		emu.key(Emu.SELECT);
		waitMode(emu, 1);
		assertEquals(3, Emu.num(gm, "tileX"));
		assertEquals(11, Emu.num(gm, "tileY"));
		byte[] cells = (byte[]) emu.get("unitMap");
		// unitMap is row-major with a width of 12, so tile (3,11) is cell 11 * 12 + 3 = 135.
		assertEquals(Emu.num(gm, "id"), cells[11 * 12 + 3]);
		// DOWN after the move returns the unit to its start tile (4,12).
		emu.key(Emu.DOWN);
		waitMode(emu, 0);
		assertEquals(4, Emu.num(gm, "tileX"));
		assertEquals(12, Emu.num(gm, "tileY"));
		// Gives refresh a few ticks to rewrite unitMap from the restored tile.
		Thread.sleep(100);
		cells = (byte[]) emu.get("unitMap");
		assertEquals(Emu.num(gm, "id"), cells[12 * 12 + 4]);
		assertEquals(-128, cells[11 * 12 + 3]);

		// (3,13) is Qingyi's tile, so the move is refused and mode stays 6.
		emu.key(Emu.DOWN);
		emu.set("cursorX", new Integer(3));
		emu.set("cursorY", new Integer(13));
		emu.key(Emu.SELECT);
		assertEquals("You can not move.", message(emu));
		assertEquals(6, emu.num("mode"));
	}

	@Test
	public void modeTwoTurnsCursorDirectionsAQuarter() throws Exception {
		Emu emu = battle();
		// With the other layout, the same UP press moves the cursor to (4,11) instead of (3,11).
		emu.set("defaultLayout", Boolean.FALSE);
		emu.key(Emu.DOWN);
		emu.key(Emu.UP);
		assertEquals(4, emu.num("cursorX"));
		assertEquals(11, emu.num("cursorY"));
	}

	@Test
	public void attackFromBehindDealsFullDamageAndKillGivesExpAndMp() throws Exception {
		Emu emu = battle();
		Object gm = emu.get("activeUnit");
		Object[] sk = skeletons(emu);
		place(emu, sk[0], 3, 11, 0);
		emu.key(Emu.UP);
		assertEquals(4, emu.num("mode"));
		emu.key(Emu.UP);
		assertEquals(7, emu.num("mode"));
		emu.key(Emu.SELECT);
		waitMode(emu, 0);
		// 24 - 10 expects the full damage of 10, since the skeleton was placed with the same
		// facing as the attacker.
		assertEquals(24 - 10, Emu.num(sk[0], "hp"));
		// After Guangming acts, the turn passes to unitId -6.
		assertEquals(-6, Emu.num(emu.get("activeUnit"), "unitId"));

		Object qy = emu.get("activeUnit");
		place(emu, sk[0], 3, 12, 0);
		Emu.set(sk[0], "hp", new Integer(1));
		emu.key(Emu.UP);
		emu.key(Emu.UP);
		emu.key(Emu.SELECT);
		// The asserted values match the level-2 entries of Unit's tables: maxHp 24, maxAttack 10,
		// expGain 15 and chargeGain 6.
		emu.waitFor("subState", 6, 10000);
		assertEquals(2, Emu.num(qy, "level"));
		emu.waitFor("subState", 4, 10000);
		assertEquals(24, Emu.num(qy, "hp"));
		assertEquals(10, Emu.num(qy, "attack"));
		assertEquals(15, Emu.num(qy, "exp"));
		assertEquals(6, Emu.num(qy, "charge"));
		assertEquals(1, skeletons(emu).length);
	}

	@Test
	public void damageFollowsFacings() throws Exception {
		Emu emu = battle();
		Object gm = emu.get("activeUnit");
		Object sk = skeletons(emu)[0];
		Class[] types = { emu.type("Unit"), emu.type("Unit") };
		Emu.set(gm, "facing", new Byte((byte) 0));
		// With the attacker facing 0, a defender facing 0 takes 10, facing 2 or 3 takes 5, and
		// facing 1 takes 3.
		int[] facings = { 0, 2, 3, 1 };
		int[] damage = { 10, 5, 5, 3 };
		for (int i = 0; i < facings.length; i++) {
			Emu.set(sk, "facing", new Byte((byte) facings[i]));
			assertEquals(damage[i], ((Integer) emu.invoke(emu.type("BattleCanvas"), "calcDamage", types,
					new Object[] { gm, sk })).intValue());
		}
	}

	@Test
	public void trapCostsMpAndStopsOpponentThatWalksOntoIt() throws Exception {
		Emu emu = battle();
		Object gm = emu.get("activeUnit");
		emu.key(Emu.UP);
		emu.key(Emu.LEFT);
		// The trap costs 10 charge. The check further down shows that 20 charge drops to 10 and
		// that 9 is refused.
		assertEquals(-2, emu.num("mode"));
		// (3,13) holds Qingyi, so no trap can go there.
		emu.set("cursorX", new Integer(3));
		emu.set("cursorY", new Integer(13));
		emu.key(Emu.SELECT);
		assertEquals("You can not make a trap.", message(emu));
		emu.key(Emu.UP);
		emu.key(Emu.SELECT);
		assertEquals("Trap made.", message(emu));
		assertEquals(10, Emu.num(gm, "charge"));
		byte[][] marks = (byte[][]) emu.get("markMap");
		assertEquals(1, marks[3][12]);

		Object sk = skeletons(emu)[0];
		// With the path shown, the skeleton should stop on the trap at (3,12), never reaching
		// (4,13). The 600 ms sleep covers the walk.
		place(emu, sk, 3, 10, 2);
		Vector path = new Vector();
		path.addElement(new byte[] { 3, 11 });
		path.addElement(new byte[] { 3, 12 });
		path.addElement(new byte[] { 4, 13 });
		emu.invoke(sk, "setPath", new Class[] { Vector.class }, new Object[] { path });
		Thread.sleep(600);
		assertEquals(12, Emu.num(sk, "tileY"));
		assertTrue(((Boolean) Emu.get(sk, "counterReady")).booleanValue());
		assertEquals(0, marks[3][12]);
		// Sets the canvas fields so the game acts against the trapped skeleton directly. The hp
		// check expects 5 damage, and counterReady is expected to be cleared again.
		emu.set("targetUnit", sk);
		emu.set("unitIndex", new Byte((byte) 9));
		emu.set("mode", new Byte((byte) 12));
		Thread.sleep(1500);
		assertEquals(24 - 5, Emu.num(sk, "hp"));
		assertFalse(((Boolean) Emu.get(sk, "counterReady")).booleanValue());

		emu = battle();
		Emu.set(emu.get("activeUnit"), "charge", new Integer(9));
		emu.key(Emu.UP);
		emu.key(Emu.LEFT);
		assertEquals("Not enough MP!", message(emu));
	}

	@Test
	public void petFliesAtTargetInRange() throws Exception {
		Emu emu = battle();
		Object gm = emu.get("activeUnit");
		emu.key(Emu.UP);
		emu.key(Emu.RIGHT);
		assertEquals("There's no enemy in the attack zone.", message(emu));
		Object sk = skeletons(emu)[0];
		// Once a skeleton is at (4,10), the same key moves the cursor straight to it.
		place(emu, sk, 4, 10, 1);
		emu.key(Emu.RIGHT);
		assertEquals(-3, emu.num("mode"));
		assertEquals(4, emu.num("cursorX"));
		assertEquals(10, emu.num("cursorY"));
		emu.key(Emu.SELECT);
		waitMode(emu, 0);
		// The expected numbers are two hits of 5, and 7 charge spent from 20.
		assertEquals(24 - 2 * 5, Emu.num(sk, "hp"));
		assertEquals(20 - 7, Emu.num(gm, "charge"));
	}

	@Test
	public void opponentsTakeTheirTurnThenPlayerPlaysAgain() throws Exception {
		Emu emu = battle();
		Object gm = emu.get("activeUnit");
		Object[] sk = skeletons(emu);
		place(emu, sk[0], 3, 11, 1);
		Emu.set(gm, "facing", new Byte((byte) 1));
		int gmHp = Emu.num(gm, "hp");
		int[] before = { Emu.num(sk[1], "tileX"), Emu.num(sk[1], "tileY") };
		emu.key(Emu.RIGHT);
		// RIGHT ends the turn, and mode 18 is expected while the opponents act.
		assertEquals(18, emu.num("mode"));
		waitMode(emu, 0);
		assertEquals(gm, emu.get("activeUnit"));
		// The skeleton placed next to Guangming, both facing 1, is expected to hit for the full 10
		// before play returns to Guangming.
		assertEquals(gmHp - 10, Emu.num(gm, "hp"));
		assertTrue(before[0] != Emu.num(sk[1], "tileX") || before[1] != Emu.num(sk[1], "tileY"));
	}

	@Test
	public void opponentAttacksFromFreeSideOfDefenderAtMapEdge() throws Exception {
		Emu emu = battle();
		Object gm = emu.get("activeUnit");
		Object sk = skeletons(emu)[0];
		// Guangming is at the left edge, and Qingyi blocks the tile above him. counterCheck is
		// expected to return 2 and to leave a path whose last step is (0,13).
		place(emu, gm, 0, 12, 3);
		place(emu, unit(emu, -6), 0, 11, 0);
		place(emu, sk, 1, 15, 0);
		Vector targets = new Vector();
		targets.addElement(gm);
		assertEquals(2, ((Byte) emu.call("counterCheck", new Object[] { sk, targets },
				new Class[] { emu.type("Unit"), Vector.class })).byteValue());
		Vector path = (Vector) emu.get("path");
		byte[] last = (byte[]) path.lastElement();
		assertEquals(0, last[0]);
		assertEquals(13, last[1]);
	}

	@Test
	public void lastOpponentDeadClearsStageAndSelectLoadsNext() throws Exception {
		Emu emu = battle();
		Object[] sk = skeletons(emu);
		// With one skeleton already removed and the other on 1 hp, a single attack ends the stage.
		// screenState 6 is expected first, and SELECT leads to state 2 with levelIndex 1.
		kill(emu, sk[1]);
		place(emu, sk[0], 3, 11, 0);
		Emu.set(sk[0], "hp", new Integer(1));
		emu.key(Emu.UP);
		emu.key(Emu.UP);
		emu.key(Emu.SELECT);
		emu.waitState(6, 10000);
		emu.key(Emu.SELECT);
		emu.waitState(2, 10000);
		assertEquals(1, emu.num("levelIndex"));
	}

	@Test
	public void endingFollowsLastStageAndReturnsToTitle() throws Exception {
		Emu emu = StageTest.startStage(4);
		// Advancing past stage index 4 is expected to show screenState 12. After the pause, SELECT
		// is expected to reach the title, state 3.
		emu.call("advanceStage", new Object[0], new Class[0]);
		assertEquals(12, emu.num("screenState"));
		Thread.sleep(500);
		emu.key(Emu.SELECT);
		emu.waitState(3, 5000);
	}
}
