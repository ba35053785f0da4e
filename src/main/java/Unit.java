/*
 * Holds one battle unit's stats, which come from level-indexed tables, and its position. The
 * position is kept as a tile, as a pixel centre, and as its id written into the canvas's unitMap.
 * refresh is called once per frame and steps a small state machine. The machine walks the unit
 * tile by tile along a path, delays an attack's damage to mid-swing, times the hurt, marked and
 * death effects, and picks the sheet action from state and facing. sheet must be assigned, and
 * tileX/tileY set, before initSprite, because setState writes to the sheet. save and restore keep
 * the level, exp, charge and weapons as string entries keyed by unitId.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A unit on the battle map: its stats, its tile and the effect it plays. The sheet holds two
 * actions per effect (idle, walk, attack, hurt, death), facing down then facing up; facings 1 and
 * 3 draw it mirrored.
 */
public final class Unit {

    // Indexed by level
    public static final int[] maxHp = { 0, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64, 68, 72, 76, 80 };
    public static final int[] maxAttack = { 0, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38 };
    public static final int[] expGain = { 0, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85 };
    public static final int[] chargeGain = { 0, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
    // Exp a unit needs to leave a level, indexed by level-1
    public static final int[] expCap = { 10, 25, 45, 70, 100, 135, 175, 220, 270, 325, 385, 450, 520, 595, 675, 760 };

    private static final int IDLE = 0;
    private static final int WALK = 1;
    private static final int ATTACK = 2;
    private static final int HURT = 3;
    private static final int DIE = 4;
    private static final int MARKED = 5;
    private static final int POSE = 6;
    private static final int DEAD = 7;
    /**
     * Maps each state to its down-facing sheet action. MARKED reuses the hurt action (6), POSE
     * reuses the attack action (4), and DEAD reuses the death action (8).
     */
    private static final int[] stateActions = { 0, 2, 4, 6, 8, 6, 4, 8 };
    private static final int WALK_TICKS = 4;
    /**
     * Damage lands on tick 5 of the 10-tick attack, so the victim reacts mid-swing.
     */
    private static final int HIT_TICK = 5;
    private static final int ATTACK_TICKS = 10;
    private static final int EFFECT_TICKS = 12;

    public BattleCanvas canvas;
    public AnimationPlayer sheet;
    public byte id;
    public byte unitId;
    public byte level;
    public byte facing = 1;
    public byte scriptFacing;
    public byte range;
    public byte reach;
    public byte weaponA = -1;
    public byte weaponB = -1;
    public byte attackKind;
    public int tileX;
    public int tileY;
    public int pixelX;
    public int pixelY;
    public int hp;
    public int attack;
    public int exp;
    public int charge;
    public int menuOffset;
    public int savedState;
    public int savedFrame;
    public boolean prepared;
    public boolean selected;
    public boolean hasMoved;
    public boolean busy;
    public boolean dying;
    public boolean doneAnimating;
    public boolean hasActed;
    public boolean counterReady;
    public boolean finished;

    /**
     * ticks counts refresh calls since the last setState. Every timer here compares against it.
     */
    private int state;
    private int ticks;
    /**
     * -1 means the id has not yet been written into unitMap, so there is no old cell to clear.
     */
    private int mapCell = -1;
    private int fromX;
    private int fromY;
    private Vector path;
    /**
     * Held from attackWith until HIT_TICK, when the damage is passed on.
     */
    private Unit victim;
    private byte victimDamage;

    public Unit(BattleCanvas canvas, byte id, byte unitId) {
	this.canvas = canvas;
	this.id = id;
	this.unitId = unitId;
    }

    public final void init(byte startLevel, boolean prepared) {
	this.prepared = prepared;
	range = 7;
	reach = 0;
	setLevel(startLevel);
    }

    /**
     * Refills hp and attack to the level's maximum. For example, level 3 gives hp 28 and attack
     * 12. lv must be within 0..16, the range of the tables.
     */
    public final void setLevel(byte lv) {
	level = lv;
	hp = maxHp[lv];
	attack = maxAttack[lv];
    }

    public final void initSprite() {
	pixelX = centreX(tileX, tileY);
	pixelY = centreY(tileY);
	refreshCell();
	setState(IDLE);
	menuOffset = 12;
    }

    /**
     * Odd rows are shifted half a tile right. With tileWidth 24, tile (3,11) gives 72 + 12 + 12 =
     * 96.
     */
    private int centreX(int x, int y) {
	return x * canvas.tileWidth + canvas.tileWidth / 2 + (y % 2 != 0 ? canvas.tileWidth / 2 : 0);
    }

    /**
     * Rows overlap by half a tile height. With tileHeight 16, row 11 gives 88 + 8 = 96.
     */
    private int centreY(int y) {
	return y * (canvas.tileHeight / 2) + canvas.tileHeight / 2;
    }

    // Moves this unit's id in unitMap to the cell of tileX/tileY
    private void refreshCell() {
	int cell = tileY * canvas.mapWidth + tileX;

	// The old cell is cleared only while it still holds this id, so a unit that has since moved in
	// is not erased. -128 marks an empty cell.
	if (mapCell != cell && mapCell >= 0 && canvas.unitMap[mapCell] == id) {
	    canvas.unitMap[mapCell] = -128;
	}
	mapCell = cell;
	canvas.unitMap[cell] = id;
    }

    public final void setState(int s) {
	state = s;
	ticks = 0;
	sheet.setAction(action());
    }

    // The state's action, the facing-up one for facings 0 and 3
    private int action() {
	// A walking unit with facing 3 gets action 2 + 1 = 3.
	return stateActions[state] + (facing == 0 || facing == 3 ? 1 : 0);
    }

    public final void setFrame(int action) {
	sheet.setAction(action);
    }

    public final void setSelected(boolean b) {
	selected = b;
	canvas.centerViewOn((byte) tileX, (byte) tileY);
    }

    public final void refresh() {

	// A dead unit neither ticks nor writes to unitMap again.
	if (state == DEAD) {
	    return;
	}
	// Runs every tick, so unitMap follows any change to tileX/tileY, whether it comes from walk or
	// from a direct assignment.
	refreshCell();
	ticks++;
	switch (state) {
	case WALK:
	    walk();
	    break;
	case ATTACK:
	    if (ticks == HIT_TICK) {
		victim.takeDamage(victimDamage);
	    }
	    if (ticks >= ATTACK_TICKS) {
		busy = false;
		setState(IDLE);
	    }
	    break;
	case HURT:
	    if (ticks >= EFFECT_TICKS) {
		dying = false;
		setState(IDLE);
	    }
	    break;
	case MARKED:
	    if (ticks >= EFFECT_TICKS) {
		hasActed = false;
		setState(IDLE);
	    }
	    break;
	// DIE only raises doneAnimating. The state stays DIE until something else changes it.
	case DIE:
	    if (ticks >= EFFECT_TICKS) {
		doneAnimating = true;
	    }
	    break;
	default:
	    break;
	}
	// Reapplied every tick so that a facing change takes effect without a state change.
	sheet.setAction(action());
    }

    public final void draw(Graphics g, int dx, int dy, int lift) {
	sheet.flags[0] = facing == 1 || facing == 3;
	sheet.drawFrame(g, pixelX + canvas.mapOffsetX + dx, pixelY + canvas.mapOffsetY + dy - lift);
    }

    public final void setPath(Vector steps) {
	// The state and sheet action are recorded before moving. A null or empty path leaves hasMoved
	// false and the state unchanged.
	savedState = state;
	savedFrame = sheet.actionIndex;
	path = steps;
	hasMoved = steps != null && steps.size() > 0;
	if (hasMoved) {
	    startStep();
	}
    }

    private void startStep() {
	// Each step starts from the current pixel position, turns toward the next tile and restarts
	// the WALK ticks at 0.
	byte[] next = (byte[]) path.elementAt(0);

	fromX = pixelX;
	fromY = pixelY;
	facing = BattleCanvas.getFacing((byte) tileX, (byte) tileY, next[0], next[1]);
	setState(WALK);
    }

    // One tile takes WALK_TICKS frames; the tile changes on arrival
    private void walk() {
	byte[] next = (byte[]) path.elementAt(0);

	// Linear interpolation with integer division. Going from 96 to 120, tick 2 of 4 gives 96 + 24
	// * 2 / 4 = 108.
	pixelX = fromX + (centreX(next[0], next[1]) - fromX) * ticks / WALK_TICKS;
	pixelY = fromY + (centreY(next[1]) - fromY) * ticks / WALK_TICKS;
	if (ticks < WALK_TICKS) {
	    return;
	}
	tileX = next[0];
	tileY = next[1];
	path.removeElementAt(0);
	canvas.centerViewOn((byte) tileX, (byte) tileY);

	// A prepared unit stops on any marked tile. The mark moves into attackKind and is cleared, and
	// the rest of the path is dropped, so the empty check below ends the walk here.
	if (prepared && canvas.markMap[tileX][tileY] != 0) {
	    attackKind = canvas.markMap[tileX][tileY];
	    canvas.markMap[tileX][tileY] = 0;
	    counterReady = true;
	    path.removeAllElements();
	}
	if (path.isEmpty()) {
	    hasMoved = false;
	    setState(IDLE);
	} else {
	    startStep();
	}
    }

    /**
     * Damage is not applied here. The victim receives it at HIT_TICK, and busy stays true until
     * ATTACK_TICKS.
     */
    public final void attackWith(Unit target, byte damage) {
	victim = target;
	victimDamage = damage;
	busy = true;
	setState(ATTACK);
    }

    public final void takeDamage(byte damage) {
	// hp is not clamped here, so it can go below zero.
	hp -= damage;
	dying = true;
	setState(HURT);
    }

    /**
     * hasActed is raised for the marked effect, and refresh lowers it again after EFFECT_TICKS.
     */
    public final void setDamage(byte damage) {
	hp -= damage;
	hasActed = true;
	counterReady = false;
	setState(MARKED);
    }

    public final void startDying() {
	doneAnimating = false;
	setState(DIE);
    }

    public final void setDead(boolean dead) {

	// setDead(false) does nothing.
	if (!dead) {
	    return;
	}
	state = DEAD;
	if (canvas.unitMap[mapCell] == id) {
	    canvas.unitMap[mapCell] = -128;
	}
	canvas.playerUnits.removeElement(this);
	canvas.enemyUnits.removeElement(this);
	// unitsById is keyed by the decimal string of id.
	BattleCanvas.unitsById.remove(new StringBuffer().append("").append(id).toString());
    }

    public final void clearDone() {
	setState(POSE);
    }

    public final void finishAttack() {
	setState(IDLE);
    }

    // Progress keys: the unit id, then 0 level, 1 exp, 2 MP, 3 weaponA, 4 weaponB
    private String key(int field) {
	return new StringBuffer().append(unitId).append("_").append(field).toString();
    }

    public final void save() throws Exception {
	SaveStore record = new SaveStore();

	record.open(TextStrings.recRmsB);
	record.updateEntry(key(0), String.valueOf(level));
	record.updateEntry(key(1), String.valueOf(exp));
	record.updateEntry(key(2), String.valueOf(charge));
	record.updateEntry(key(3), String.valueOf(weaponA));
	record.updateEntry(key(4), String.valueOf(weaponB));
	record.close();
    }

    /**
     * An entry that is absent keeps the current value through the default argument. setLevel also
     * refills hp and attack for the restored level.
     */
    public final void restore() throws Exception {
	SaveStore record = new SaveStore();

	record.open(TextStrings.recRmsC);
	setLevel((byte) record.getInt(key(0), level));
	exp = record.getInt(key(1), exp);
	charge = record.getInt(key(2), charge);
	weaponA = (byte) record.getInt(key(3), weaponA);
	weaponB = (byte) record.getInt(key(4), weaponB);
	record.close();
    }
}
