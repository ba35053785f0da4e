/*
 * Runs a turn-based tactics game on a staggered tile map as a full-screen canvas with its own
 * frame thread. run() repaints every frameDelay milliseconds and, while screenState is 0, does the
 * loading named by nextScreen before updateScreenState picks the next screen; paint() draws by
 * screenState and keyPressed routes keys by screenState, subState and mode. Inside a battle the
 * mode field is a state machine that drawPhase advances once per frame, through unit menus, moves,
 * attacks, skills, deaths and turn banners. Level scripts are queues of string codes and data that
 * runNextEvent consumes between animations. Map arrays, unit tables and many flags are shared
 * fields, so loadLevel must have run before the map is drawn or searched.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullScreenCanvas implements Runnable {
	/**
	 * Screen size in pixels used by every layout computation here; these are fixed defaults, and
	 * nothing shown reads them from the device.
	 */
	public static int screenWidth = 128;
	public static int screenHeight = 149;

	// top level screen: loading, intro, game, title menu, dialogs
	public static byte screenState;

	// screen to switch to once loading in screen 0 is done
	private static byte nextScreen;

	// state inside the game screen
	public static byte subState;

	/**
	 * Set by hideNotify and by key 21 during a battle; while true drawGameScreen shows only the
	 * pause menu and keyPressed hands every key to handleMenuKey.
	 */
	public static boolean paused;

	// true while a level script drives the units
	public static boolean scriptRunning;

	/**
	 * Battle state machine read by drawPhase and handleGameKey: -3 and -2 aim a skill or trap, 0
	 * and 1 are the unit menus before and after moving, 2 is walking, 4 the command menu, 6 and 7
	 * pick a move or attack tile, 8 to 13 resolve attacks and the enemy turn, 14 and 15 play skill
	 * animations, 17 and 18 show turn banners, 19 and 20 finish a dying player or enemy unit.
	 */
	public byte mode;

	/**
	 * Recomputed by drawUnitInfo as two text lines plus 10 pixels before the info panel is laid
	 * out.
	 */
	public static int panelHeight = 33;
	/**
	 * Nine slots loaded from /0.png to /8.png with slot 2 skipped; drawTile indexes them, with 0
	 * and 5 the soft-key icons, 1 the cursor tile, 4 the range marker, 7 the trap mark and 8 the
	 * bobbing pointer.
	 */
	public static Image[] iconImages;

	public AnimationPlayer spriteSetA;
	/**
	 * Drawn only by drawSkillAnimation, with action 0 while flying and action 1 on the frame it
	 * hits.
	 */
	public AnimationPlayer petSprite;

	/**
	 * Cursor position in map tile coordinates; computeMoveRange puts it on the acting unit and
	 * moveCursor steps it one neighbour at a time.
	 */
	public int cursorX;
	public int cursorY;
	/**
	 * Copied from the unit's range by beginUnitAction; it is the side of the reachableTiles grid.
	 */
	public byte moveRange;

	/**
	 * Flat range by range grid of {x, y} map tiles from buildMoveGrid, null where the diamond or
	 * the map ends; cell i sits in column i % range and row i / range, with the unit in the centre
	 * cell.
	 */
	public byte[][] reachableTiles;

	/**
	 * Same kind of grid with side range + 2, so buildPath can route around obstacles through cells
	 * one step outside the move area.
	 */
	public byte[][] extendedTiles;

	/**
	 * Four tile lines, one per direction, filled by computeMoveLayers; selectTargetUnit searches
	 * them for enemies in attack reach.
	 */
	public byte[][][] pathLayers;

	/**
	 * Last path found, as {x, y} map tiles from the first step to the destination without the
	 * start tile; handed to Unit.setPath for player moves, enemy approaches and scripted moves.
	 */
	public Vector path;

	/**
	 * Mode to go back to when the command menu (mode 4) is left with DOWN; set when UP opens it
	 * from mode 0 or 1.
	 */
	public byte returnMode;

	/**
	 * Mode saved by beginUnitAction and by UP in the command menu; key 22 in a targeting mode
	 * returns to it.
	 */
	public byte prevMode;

	/**
	 * Tile and pixel position from before the last move; DOWN in mode 1 copies them back, with
	 * savedFacing, to undo that move.
	 */
	public byte moveFromX;

	public byte moveFromY;

	public int moveFromPixelY;

	public int moveFromPixelX;

	/**
	 * Created on the first paint from its Graphics and kept; static so the static drawing helpers
	 * can draw images and filled polygons through it.
	 */
	public static DrawContext surface;

	/**
	 * Set while a skill fades in; subState 4 then skips its own drawMap call because drawPhase
	 * modes 14 and 15 draw the map themselves after the fade overlay.
	 */
	public boolean transitionActive;

	/**
	 * One-shot flag for mode 15: the first frame after the fade completes applies the enemy
	 * skill's damage and clears it, so the damage lands once.
	 */
	public boolean pendingRedraw;

	/**
	 * Player unit being commanded; level scripts and dialogue also set it to the unit that moves
	 * or speaks.
	 */
	public Unit activeUnit;

	/**
	 * Enemy unit whose turn is running, chosen by selectEnemyUnit.
	 */
	public Unit targetUnit;

	/**
	 * Unit whose stats drawUnitInfo shows; null hides the info panel, which most mode changes do.
	 */
	public Unit hoverUnit;

	/**
	 * Short notice from showMessage, drawn by drawMessageBox over the battle.
	 */
	private boolean messageVisible;

	private String[] messageLines;

	/**
	 * Frames the notice has been on screen; drawMessageBox hides it once this reaches 8.
	 */
	private byte messageTimer;

	/**
	 * Intro pictures for screen 1, each held for the matching introDelays entry in frames; a key
	 * press skips to the next one.
	 */
	private Image[] introImages;

	private int[] introDelays;

	private byte introIndex;

	private byte introTick;

	/**
	 * Read from the record store while loading; false greys the resume entry and makes the title
	 * cursor skip it.
	 */
	private boolean saveExists;

	/**
	 * Pixel offset added to every tile position when drawing; centerViewOn sets it so a given tile
	 * sits in the middle of the view.
	 */
	public int mapOffsetX;

	public int mapOffsetY;

	/**
	 * Set only by setViewport; drawMap uses the height to count rows and centerViewOn uses the
	 * width to centre.
	 */
	public int viewWidthPx;

	public int viewHeightPx;

	/**
	 * Tile size from the map data file; rows are staggered, so consecutive rows are tileHeight / 2
	 * pixels apart and odd rows are shifted right by tileWidth / 2.
	 */
	public byte tileWidth;

	public byte tileHeight;

	/**
	 * One image per terrain type, loaded as /m0.png onward and indexed through tileTypes.
	 */
	public Image[] terrainImages;

	/**
	 * Per tile value, true for terrain that blocks movement; loadLevelMap copies it into
	 * blockedTiles.
	 */
	private boolean[] tileFlags;

	/**
	 * Maps a tile value to its terrain image index.
	 */
	private byte[] tileTypes;

	/**
	 * sheetCols * sheetRows; tile values outside 0 to tileCount - 1 count as having no terrain.
	 */
	private byte tileCount;

	/**
	 * Per tile value code returned by getTileValue; code 1 makes getNeighborTile jump over the
	 * tile through findFreeTile.
	 */
	private byte[] tileCodes;

	private byte sheetCols;

	private byte sheetRows;

	private int[] objectOffsetX;

	private int[] objectOffsetY;

	/**
	 * Per object type, steps taken in direction 2, after the direction-1 steps, from the placed
	 * tile to the corner where its blocked shape is stamped.
	 */
	private byte[] objectMoveSteps;

	/**
	 * Per object type, steps taken in direction 1 from the placed tile before the direction-2
	 * steps.
	 */
	private byte[] objectTurnSteps;

	/**
	 * Object pictures /b0.png to /b4.png, indexed by the object type stored in overlayMap.
	 */
	public Image[] objectImages;

	/**
	 * Per object type pixel offsets subtracted from the tile position when its image is drawn.
	 */
	private byte[] objectImageOffsetX;

	private byte[] objectImageOffsetY;

	/**
	 * Per object type, shapeW * shapeH bytes row by row, where 1 marks a covered tile that
	 * loadLevelMap blocks.
	 */
	private byte[][] objectShapes;

	private byte[] objectShapeW;

	private byte[] objectShapeH;

	/**
	 * Per object type height in pixels; markers, the cursor and units standing on that object are
	 * drawn this much higher.
	 */
	public byte[] objectHeights;

	/**
	 * Terrain value per tile, row-major at y * mapWidth + x; negative means no terrain.
	 */
	public byte[] tileMap;

	/**
	 * Object type per tile at the same index as tileMap, -128 where there is none once objects are
	 * placed.
	 */
	public byte[] overlayMap;

	/**
	 * -128 marks an empty tile; any other value is looked up in unitsById, so a tile leads
	 * straight to the unit on it.
	 */
	public byte[] unitMap;

	/**
	 * Tiles units cannot enter: covered by an object shape, flagged terrain, or having neither
	 * terrain nor an object.
	 */
	public boolean[] blockedTiles;

	public byte mapWidth;

	public byte mapHeight;

	/**
	 * Trap marks indexed [x][y]; 0 means none, otherwise the weaponA value of the unit that placed
	 * it.
	 */
	public byte[][] markMap;

	/**
	 * Range marks indexed [x][y]; 1 draws the marker and, for attacks, is the test
	 * selectAttackTarget uses to accept a target.
	 */
	public byte[][] highlightMap;

	/**
	 * One-frame flags: set by drawPhase, read by drawMap for the range markers and cursor, and
	 * cleared at the end of drawMap.
	 */
	public boolean drawAttackMarker;

	public boolean redrawMarkers;

	/**
	 * Enemy and player units of the current level in creation order; selectEnemyUnit and
	 * selectPlayerUnit walk them by unitIndex.
	 */
	public Vector enemyUnits;

	public Vector playerUnits;

	/**
	 * Every unit of the level; static, and clearBattle keeps the units with unitId -2 and -6 so
	 * their progress survives to the next level.
	 */
	public static Hashtable unitsById = new Hashtable();

	/**
	 * Units with unitId -2 and -6 from the previous level, keyed by the unitId string, so
	 * createUnit can carry their progress over.
	 */
	private Hashtable savedUnitsById;

	/**
	 * When set, the next drawMap skips terrain in the first two and the last visible rows, which
	 * the letterbox bars cover; drawMap clears it.
	 */
	public boolean dimBoard;

	/**
	 * When set, drawMap draws no terrain or objects, only markers, cursor and units over the fade.
	 */
	public boolean dimOverlay;

	public boolean fullBlack;

	/**
	 * Extra unit that drawMap draws at cursorTileX, cursorTileY with the two offsets whenever it
	 * is not null.
	 */
	public Unit cursorUnit;

	public byte cursorTileX;

	public byte cursorTileY;

	public byte cursorOffsetX;

	public byte cursorOffsetY;

	/**
	 * Guards loadMapData so the shared map definitions are read once per run.
	 */
	public boolean resourcesLoaded = false;

	/**
	 * Scrolling text widget for the help, about, intro story and ending screens.
	 */
	public TextMenu menuWidget;

	/**
	 * Widget for the current dialogue line, rebuilt by showDialogLine.
	 */
	public TextMenu messageWidget;

	/**
	 * Bitmap font loaded by the first constructor and kept; used to measure labels for the title
	 * menu and the turn banners.
	 */
	public static GlyphFont dialogFont;

	/**
	 * Shared scroll state of drawScrollingText; every long string drawn in a frame advances the
	 * same offset, and any short string resets it.
	 */
	public static int textScrollX = 0;

	public static boolean textScrollBack = false;

	/**
	 * True when a menu was opened from inside a battle, so leaving it returns to screen 2 instead
	 * of the title screen 3.
	 */
	private boolean hasContinue;

	/**
	 * Order must match the cursor cases of keyPressed screen 3: entry 1 is resume and entry 4 is
	 * the link entry.
	 */
	private static final String[] mainMenuLabels = { TextStrings.strNewGame, TextStrings.strResume,
			TextStrings.strHelp, TextStrings.strSettings, TextStrings.strGetMoreGames, TextStrings.strAbout,
			TextStrings.strExit };

	/**
	 * Order must match the cursor cases of handleMenuKey.
	 */
	private static final String[] optionLabels = { TextStrings.strMenuResume, TextStrings.strMenuHelp,
			TextStrings.strMenuSettings, TextStrings.strQuit };

	/**
	 * Loaded on demand by drawSplash and dropped by loadLevel, so it is not held during a battle.
	 */
	private Image splashImage;

	/**
	 * Which info screen is open: 1 help, 2 control settings, 3 about.
	 */
	private static byte menuMode;

	/**
	 * Shared by the title menu and the pause menu; reset to 0 when pausing and when returning to
	 * the title.
	 */
	private static byte menuCursor;

	public static boolean musicEnabled = true;

	public static boolean defaultLayout = true;

	private byte submenuIndex;

	private byte messageAnimY;

	/**
	 * Position in playerUnits or enemyUnits during a side's turn; enterPhase resets it to 0.
	 */
	private byte unitIndex;

	/**
	 * Unit the player's attack or skill hits, and afterwards the unit whose death mode 19 or 20 is
	 * finishing.
	 */
	private Unit pendingTarget;

	/**
	 * Set when an enemy dies from its own turn's skill in mode 15, so mode 20 goes on with the
	 * enemy turn instead of the player's.
	 */
	private boolean justMoved = false;

	/**
	 * Skill animation kind from startSkillAnimation; drawSkillAnimation handles only 0.
	 */
	public byte animPhase;

	public byte attackType;

	/**
	 * Pixel position of the flying pet sprite; animTargetX is the x at which it strikes.
	 */
	public int animX;

	public int animY;

	public int animTargetX;

	public boolean animStarted;

	private boolean blinkOn;

	private byte blinkCounter;

	/**
	 * Picks the cursor style in drawCursor: 0 and 3 the cursor tile, 1 the trap preview.
	 */
	public byte nextPhase;

	/**
	 * Bob of the pointer above the cursor, 0 to 4 pixels, advanced each drawCursor call.
	 */
	private byte animFrame;

	/**
	 * Script commands waiting to run, front first; loadBattleData fills it and appends the end
	 * code "-111".
	 */
	private Vector commandQueue;

	/**
	 * Player unit an enemy goes for during its turn, and the target of a scripted attack.
	 */
	private Unit secondaryTarget;

	/**
	 * Set when an enemy walks to a flank tile, so mode 12 attacks once it arrives.
	 */
	private boolean counterAttack;

	/**
	 * One-shot: the next nextPathStep stores the grid cell it chose in bestPathX and bestPathY.
	 */
	private boolean recordTargets;

	/**
	 * One-shot: the next nextPathStep that meets the stored cell scores it as rejected, so the
	 * second buildPath attempt starts another way.
	 */
	private boolean retryPath;

	private byte bestPathX;

	private byte bestPathY;

	/**
	 * Last script code run; drawScriptStep reads it to know what to wait for before the next
	 * command.
	 */
	private byte lastCommand;

	private Object[] scriptItems;

	/**
	 * Keeps runNextEvent from starting a command while another is being set up.
	 */
	private boolean scriptBusy;

	/**
	 * Frame counter for death timing in modes 19 and 20 and for script steps.
	 */
	private byte waitTicks;

	/**
	 * Banner countdown: enterPhase sets 20 and drawBanner subtracts 8 per frame before showing the
	 * text.
	 */
	private int delayTicks;

	/**
	 * Frames the banner text has been shown; drawBanner reports done at 7.
	 */
	private byte textStep;

	private byte messageIndex;

	private byte messageCount;

	private String[] scriptLines = null;

	/**
	 * True while a dialogue waits for keys; keyPressed only forwards keys to handleScriptKey then.
	 */
	private boolean scriptWaiting;

	public boolean messageDone;

	public byte speakerId = 0;

	public boolean hasMessage;

	public int messageGap = 0;

	public boolean running = true;

	public boolean linkOk = true;

	/**
	 * Milliseconds run() sleeps after each frame.
	 */
	private byte frameDelay = 30;

	/**
	 * Stops one key press from acting twice across the fades on screens 4, 5 and 12.
	 */
	private boolean keyHeld;

	private static boolean fadeDone;

	/**
	 * Level from 0 to 4; advanceStage opens the ending after the fifth.
	 */
	public byte levelIndex;

	public static int loadStep = 0;

	/**
	 * Set to 24 by setUpcomingPhase; drawUnitMenu draws the labels that many pixels toward the
	 * unit once and then zeroes it, so a new menu springs out on its second frame.
	 */
	private static byte labelOffset;

	/**
	 * Fade direction: true raises the overlay value until the area is filled black, false lowers
	 * it; see setFadeMode and fadeStep.
	 */
	public static boolean fadeIn;

	public static boolean fadeActive;

	/**
	 * Overlay colour value whose top byte fadeStep steps by 0x22 per frame.
	 */
	public static int fadeAlpha;

	/**
	 * Evaluated once when the class initialises, so TextRenderer.smallFont must exist before BattleCanvas
	 * is first used.
	 */
	public static final byte lineHeight = (byte) (TextRenderer.smallFont.getHeight() + 2);

	/**
	 * Unit sprite sheets cached by slot: 0 for type 11, 1 for type 2, 2 for type 4, 3 for type 5.
	 */
	private Image[] unitSheets;

	private Image[] unitPortraits;

	private int savedOffsetX;

	private int savedOffsetY;

	/**
	 * When set, updateUnits restores the saved view offset instead of refreshing units, and script
	 * step -109 and mode 14 wait.
	 */
	public boolean offsetSaved;

	private byte savedFacing;

	/**
	 * Frames the stun label has been shown in mode 13; the enemy turn moves on at 15.
	 */
	private byte flashTicks;

	/**
	 * Loads the optional intro picture and the dialogue font. When the picture loads, screenState
	 * becomes 1 so the intro plays first; otherwise screenState keeps its value.
	 */
	public BattleCanvas() {
		messageGap = 4;
		introIndex = 0;
		introTick = 0;
		try {
			introImages = new Image[] { Image.createImage("/l2p") };
			introDelays = new int[] { 70 };
			// Screen 1 ends by loading screen 6, whose updateScreenState step shows the
			// press-any-key splash (13).
			screenState = 1;
		} catch (final Exception e) {
			// the intro image is optional
		}

		try {
			if (dialogFont == null) {
				// The String class is used only to reach getResourceAsStream, which resolves the
				// leading slash from the root of the application's resources. The font is static,
				// so later instances reuse it.
				dialogFont = new GlyphFont(new DataInputStream(
						"".getClass().getResourceAsStream("/dialogFont.ssf")));
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws one frame for the current screenState; several cases also advance their own counters,
	 * so paint drives the intro timing, the blink and the fades. Exceptions are printed and the
	 * rest of the frame is dropped.
	 */
	public final void paint(final Graphics graphics) {
		if (surface == null) {
			// Created once from the first Graphics and reused for every later frame.
			surface = GraphicsProvider.getContext(graphics);
		}
		graphics.setFont(TextRenderer.smallFont);
		try {
			switch (screenState) {
			case 0: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				final String title = TextStrings.strLoading;
				// Subtraction binds tighter than the shift, so x is (screenWidth - width) / 2: a
				// 60-pixel title on the 128-pixel screen starts at 34.
				drawScrollingText(graphics, title,
						screenWidth - TextRenderer.smallFont.stringWidth(title) >> 1,
						screenHeight - TextRenderer.smallFont.getHeight() >> 1,
						16777215);
				return;
			}
			case 1: {
				// After the last picture the array is released and screen 6 is loaded, which leads
				// to the splash screen.
				if (introIndex >= introImages.length) {
					introImages = null;
					switchToScreen((byte) 6);
					break;
				}
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				final int imgX = (screenWidth - introImages[introIndex]
						.getWidth()) / 2;
				final int imgY = (screenHeight - introImages[introIndex]
						.getHeight()) / 2;
				graphics.drawImage(introImages[introIndex], imgX, imgY, 0);
				// With the delay of 70 the picture stays for 71 frames: the tick counts 0 to 70
				// and the index moves on at the frame that sees 70.
				if (introTick >= introDelays[introIndex]) {
					introIndex++;
					introTick = 0;
				} else {
					introTick++;
				}
				return;
			}
			case 2: {
				drawGameScreen(graphics);
				return;
			}
			case 3: {
				this.drawTitleMenu(graphics);
				return;
			}
			case 4: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				if (this.menuWidget != null) {
					this.menuWidget.draw(graphics);
				}
				// fadeStep returns true only once the fade is complete; FIRE in keyPressed sets
				// keyHeld and starts the darkening fade, so the battle opens after the screen has
				// gone dark.
				if (fadeStep(graphics, 0, 0, screenWidth, screenHeight)
						&& keyHeld) {
					startBattleScreen();
				}
				drawSoftKeys(graphics, "", null);
				return;
			}
			case 5: {
				drawLetterbox(graphics, 20);
				// The game-over text appears only after the fade finishes; keyPressed ignores
				// repeated keys until then.
				if (fadeStep(graphics, 0, 0, screenWidth, screenHeight)) {
					final int textHeight = TextRenderer.smallFont.getHeight() + 10;
					final int boxY = (screenHeight - textHeight) / 3;
					String line = TextStrings.strLost;
					drawShadowText(graphics, line,
							screenWidth - TextRenderer.smallFont.stringWidth(line) >> 1,
							boxY + 5, 16777215, true);
					line = "Restart?";
					drawShadowText(graphics, line,
							screenWidth - TextRenderer.smallFont.stringWidth(line) >> 1,
							screenHeight - 40, 16777215, true);
					drawSoftKeys(graphics, "", "");
				}
				return;
			}
			case 6: {
				drawMap(graphics, surface);
				drawLetterbox(graphics, 40);
				// The box fits two text lines with 5 pixels of padding above and below.
				final int boxHeight = (lineHeight << 1) + 10;
				final int boxX = ((screenWidth - 110) / 2);
				final int boxTop = (screenHeight - boxHeight) / 2;
				drawPanel(graphics, boxX, boxTop - 6, 110, boxHeight + 12);
				String line1 = TextStrings.strCongratulations;
				drawShadowText(graphics, line1,
						screenWidth - TextRenderer.smallFont.stringWidth(line1) >> 1,
						boxTop + 5, 16777215, true);
				line1 = TextStrings.strWon;
				drawShadowText(
						graphics,
						line1,
						screenWidth - TextRenderer.smallFont.stringWidth(line1) >> 1,
						boxTop + 5 + lineHeight, 16777215, true);
				drawSoftKeys(graphics, TextStrings.strYes, null);
				return;
			}
			case 7: {
				if (hasContinue) {
					// Inside a battle the pause menu stays drawn behind the confirmation panel.
					this.drawOptionsMenu(graphics);
				}
				drawPanel(graphics, 0, screenHeight - 50, screenWidth, 50);
				final String hint = TextStrings.strConfirmQuit;
				drawScrollingText(graphics, hint, screenWidth - TextRenderer.smallFont.stringWidth(hint) >> 1, screenHeight - 50 + 7, 12244787);
				drawSoftKeys(graphics, "", "");
				return;
			}
			case 8: {
				this.drawSettingsMenu(graphics);
				return;
			}
			case 9: {
				// Draws splashImage as loaded by the title screen, from which screen 9 is entered.
				graphics.drawImage(this.splashImage, 0, 0, 0);
				drawPanel(graphics, 0, 0, screenWidth, screenHeight);
				String line = TextStrings.strRecordWillBe;
				drawScrollingText(graphics, line,
						screenWidth - TextRenderer.smallFont.stringWidth(line) >> 1,
						screenHeight - 100 + 10, 7075862);
				line = TextStrings.strDeletedContinue;
				drawScrollingText(graphics, line,
						screenWidth - TextRenderer.smallFont.stringWidth(line) >> 1,
						screenHeight - 100 + 10 + lineHeight, 7075862);
				drawSoftKeys(graphics, "", "");
				return;
			}
			case 12: {
				if (fadeStep(graphics, 0, 0, screenWidth, screenHeight)) {
					if (this.menuWidget != null) {
						this.menuWidget.draw(graphics);
					}
					drawSoftKeys(graphics, "", null);
				}
				return;
			}
			case 13: {
				this.drawSplash(graphics);
				final int textY = screenHeight - 20;
				final String prompt = TextStrings.strPressAnyKey;
				// Prompts wider than 120 pixels scroll and never blink.
				if (TextRenderer.smallFont.stringWidth(prompt) > 120) {
					drawScrollingText(
							graphics,
							prompt,
							(screenWidth - TextRenderer.smallFont.stringWidth(prompt)) >> 1,
							textY, 16776960);
					return;
				}
				if (!this.blinkOn) {
					drawScrollingText(
							graphics,
							prompt,
							20 + (screenWidth - TextRenderer.smallFont
									.stringWidth(prompt)) >> 1, textY,
							16776960);
				}
				// The prompt toggles every 8 frames. Text wider than 120 pixels scrolls instead.
				if (this.blinkCounter >= 8) {
					this.blinkCounter = 0;
					this.blinkOn = !this.blinkOn;
				}
				++this.blinkCounter;
				return;
			}
			default:
				return;
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fills the background and draws the title picture centred at the top, loading it the first
	 * time.
	 */
	private void drawSplash(final Graphics graphics) throws Exception {
		graphics.setColor(8772607);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (this.splashImage == null) {
			this.splashImage = Image.createImage("/0p");
		}
		graphics.drawImage(this.splashImage,
				(screenWidth - this.splashImage.getWidth()) / 2, 0, 0);
	}

	/**
	 * Opens the quit confirmation; hasContinue decides whether FIRE there returns to the title or
	 * exits the application.
	 */
	private void openMenu(final boolean hasContinue) {
		this.hasContinue = hasContinue;
		screenState = 7;
	}

	/**
	 * Draws one line; when it is wider than screenWidth - 8 it is clipped to that width and
	 * scrolled one pixel per call, forward up to scrollLimit and back to -10.
	 */
	private static void drawScrollingText(final Graphics graphics,
			final String text, final int x, final int y, final int color) {
		graphics.setColor(color);
		final int maxWidth = screenWidth - 8;
		if (TextRenderer.smallFont.stringWidth(text) > maxWidth) {
			// Worked example: x 4 and a 150-pixel text on a 120-pixel width give 150 - 120 - 4 +
			// 10 = 36, so the text slides 36 pixels left, then back until it sits 10 pixels right
			// of its start.
			final int scrollLimit = TextRenderer.smallFont.stringWidth(text) - maxWidth - ((x < 0) ? 0 : x) + 10;
			graphics.setClip((x < 0) ? 0 : x, y,
					maxWidth - ((x < 0) ? 0 : x), lineHeight);
			graphics.drawString(text, x - textScrollX, y, 0);
			if (!textScrollBack) {
				if (textScrollX < scrollLimit) {
					++textScrollX;
				} else {
					textScrollBack = true;
				}
			} else if (textScrollX > -10) {
				--textScrollX;
			} else {
				textScrollBack = false;
			}
			// Restores the full clip so later drawing is not cut off.
			graphics.setClip(0, 0, screenWidth, screenHeight);
		} else {
			graphics.drawString(text, x, y, 0);
			// A short string resets the shared scroll, so the next long one starts from its
			// beginning.
			textScrollX = 0;
			textScrollBack = false;
		}
	}

	/**
	 * Builds an info screen: mode 1 gets the help text and any other mode the about and credits
	 * text. Mode 2 draws its own rows in drawSettingsMenu and does not show the widget.
	 */
	private void openInfoMenu(final boolean hasContinue, final byte infoType) {
		menuMode = infoType;
		screenState = 8;
		this.hasContinue = hasContinue;
		this.submenuIndex = 0;
		String[] labels;
		if (BattleCanvas.menuMode == 1) {
			labels = new String[] {
					TextStrings.strGameIntro,
					"",
					TextStrings.strIntroStory,
					"",
					TextStrings.strControls,
					TextStrings.strControlsNav,
					TextStrings.strControlsConfirm,
					TextStrings.strControlsReturn };
		} else {
			labels = new String[] {
					TextStrings.strTitle,
					"",
					TextStrings.strDeveloper,
					"",
					new StringBuffer().append(TextStrings.strVersionPrefix).append(Main.main.getVersion()).toString(),
					"", TextStrings.strWebsite,
					TextStrings.strWebsiteHost, TextStrings.strComSuffix,
					"", "", TextStrings.strCopyright,
					"", TextStrings.strCredits,
					TextStrings.strProducer, TextStrings.strProducerName,
					TextStrings.strProducerName2, "",
					TextStrings.strDirector,
					TextStrings.strDirectorName, "",
					TextStrings.strArt,
					TextStrings.strArtistName, "",
					TextStrings.strMusic,
					TextStrings.strMusicianName, "",
					TextStrings.strProgramming,
					TextStrings.strProgrammerName, TextStrings.strProgrammerName2,
					TextStrings.strProgrammerName3, TextStrings.strProgrammerName4,
					"", TextStrings.strTesting,
					TextStrings.strTesterName, "",
					TextStrings.strMoreGames,
					TextStrings.strMoreGamesUrl };
		}
		this.menuWidget = null;
		// Rows shown at once are (height - 30) / lineHeight, so longer text scrolls through the
		// widget's key handling.
		this.menuWidget = new TextMenu(labels, 10, 10,
				TextRenderer.width - 30, lineHeight, (TextRenderer.height - 30) / lineHeight,
				TextRenderer.smallFont);
		this.menuWidget.init();
		this.menuWidget.layout();
		if (BattleCanvas.menuMode == 3) {
			this.menuWidget.setStyle((byte) 3, 16777215, -1, 0);
		}
	}

	/**
	 * Draws the main menu over the splash, centred vertically with rows lineHeight - 2 apart; the
	 * selected row is drawn again in the highlight colour, or stays grey for resume without a
	 * save.
	 */
	private void drawTitleMenu(final Graphics graphics) throws Exception {
		this.drawSplash(graphics);
		final int itemHeight = lineHeight - 2;
		int maxLabelWidth = 0;
		for (int i = 0; i < mainMenuLabels.length; ++i) {
			if (TextRenderer.smallFont.stringWidth(mainMenuLabels[i]) > maxLabelWidth) {
				maxLabelWidth = TextRenderer.smallFont.stringWidth(mainMenuLabels[i]);
			}
		}
		// The height counts all seven entries even when the link entry is hidden, and a hidden
		// entry does not advance itemY, so the later rows close up.
		final int totalHeight = mainMenuLabels.length * itemHeight;
		int itemY = (screenHeight - totalHeight) / 2;
		for (int i = 0; i < mainMenuLabels.length; ++i) {
			// the link entry is hidden when no link is configured
			if (!Main.main.url.equals("0") || i != 4) {
				drawShadowText(
						graphics,
						mainMenuLabels[i],
						screenWidth
								- BattleCanvas.dialogFont
										.textWidth(mainMenuLabels[i].toCharArray()) >> 1,
						itemY, (i == 1 && !this.saveExists) ? 11184810 : 16777215, true);
				if (i == BattleCanvas.menuCursor) {
					drawShadowText(
							graphics,
							mainMenuLabels[i],
							screenWidth
									- BattleCanvas.dialogFont
											.textWidth(mainMenuLabels[i]
													.toCharArray()) >> 1, itemY,
							(i == 1 && !this.saveExists) ? 11184810 : 16776960, true);
				}
				itemY += itemHeight;
			}
		}
		drawSoftKeys(graphics, "", null);
	}

	/**
	 * Pause menu: the four labels centred with rows lineHeight + 6 apart, the selected one
	 * highlighted and entry 1 greyed while no save exists.
	 */
	private void drawOptionsMenu(final Graphics graphics) throws Exception {
		drawFrame(graphics, BattleCanvas.surface, 0, 0, screenWidth, screenHeight, true);
		final int itemHeight = lineHeight + 4 + 2;
		int maxLabelWidth = 0;
		for (int i = 0; i < optionLabels.length; ++i) {
			if (TextRenderer.smallFont.stringWidth(optionLabels[i]) > maxLabelWidth) {
				maxLabelWidth = TextRenderer.smallFont.stringWidth(optionLabels[i]);
			}
		}
		final int totalHeight = optionLabels.length * itemHeight;
		int itemY = (screenHeight - totalHeight) / 2;
		for (int i = 0; i < optionLabels.length; ++i) {
			if (i == BattleCanvas.menuCursor) {
				drawShadowText(
						graphics,
						optionLabels[i],
						(screenWidth - TextRenderer.smallFont.stringWidth(optionLabels[i]) >> 1) + 2,
						itemY + 2, (i == 1 && !saveExists) ? 13421772 : 16776960, true);
				itemY += itemHeight;
			} else {
				drawShadowText(
						graphics,
						optionLabels[i],
						(screenWidth - TextRenderer.smallFont.stringWidth(optionLabels[i]) >> 1) + 2,
						itemY + 2, (i == 1 && !saveExists) ? 13421772 : 16777215, true);
				itemY += itemHeight;
			}
		}
		drawSoftKeys(graphics, "", "");
	}

	/**
	 * Info screen drawing: modes 1 and 3 show the scrolling widget, mode 2 shows the current
	 * control layout as a title and four direction rows, five font lines centred vertically.
	 */
	private void drawSettingsMenu(final Graphics graphics) throws Exception {
		drawFrame(graphics, BattleCanvas.surface, 0, 0, screenWidth, screenHeight, true);
		switch (BattleCanvas.menuMode) {
		case 1:
		case 3: {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (this.menuWidget != null) {
				this.menuWidget.draw(graphics);
			}
			drawSoftKeys(graphics, null, "");
			return;
		}
		case 2: {
			// Each row names the key for one diagonal, chosen by defaultLayout.
			final String title = new StringBuffer().append(TextStrings.strControlsLabel).append(defaultLayout ? TextStrings.strMode1 : TextStrings.strMode2).toString();
			final int textX = (screenWidth - TextRenderer.smallFont
					.stringWidth(title)) >> 1;
			final int fontHeight = TextRenderer.smallFont.getHeight();
			final int rowY = (screenHeight - fontHeight * 5) >> 1;
			drawScrollingText(graphics, title, textX, rowY, 16711680);
			drawScrollingText(graphics, new StringBuffer()
					.append(TextStrings.strUpLeft)
					.append(defaultLayout ? TextStrings.strKey2 : TextStrings.strKey4).toString(), textX,
					rowY + fontHeight, 16777215);
			drawScrollingText(graphics, new StringBuffer()
					.append(TextStrings.strUpRight)
					.append(defaultLayout ? TextStrings.strKey6 : TextStrings.strKey2Alt).toString(), textX,
					rowY + fontHeight * 2, 16777215);
			drawScrollingText(graphics, new StringBuffer()
					.append(TextStrings.strDownLeft)
					.append(defaultLayout ? TextStrings.strKey4Alt : TextStrings.strKey8).toString(), textX,
					rowY + fontHeight * 3, 16777215);
			drawScrollingText(graphics, new StringBuffer()
					.append(TextStrings.strDownRight)
					.append(defaultLayout ? TextStrings.strKey8Alt : TextStrings.strKey6Alt).toString(), textX,
					rowY + fontHeight * 4, 16777215);
			drawSoftKeys(graphics, "", "");
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Keys on the info screens: key 22 leaves for the battle or title, modes 1 and 3 pass keys to
	 * the widget to scroll, and FIRE in mode 2 switches the control layout.
	 */
	private void handleMenuAction(final int mKey, final int gKey)
			throws Exception {
		if (mKey == 22) {
			screenState = (this.hasContinue ? (byte) 2 : 3);
			return;
		}
		switch (BattleCanvas.menuMode) {
		case 1:
		case 3: {
			if (this.menuWidget != null) {
				this.menuWidget.handleKey(mKey);
				return;
			}
			break;
		}
		case 2: {
			if (gKey == FIRE) {
				switch (this.submenuIndex) {
				case 0: {
					defaultLayout = !defaultLayout;
					// The choice is stored at once, and run() reads it back the next time screen 0
					// or 6 loads.
					saveRecord(TextStrings.recCtrlKey, TextStrings.recValueKey, defaultLayout ? TextStrings.strZero : TextStrings.strOne);
					break;
				}
				default:
					break;
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Pause menu keys: 22, or FIRE on entry 0, resumes; entries 1 and 2 open help or settings from
	 * inside the battle; entry 3 opens the quit confirmation. UP and DOWN stop at the ends without
	 * wrapping.
	 */
	private void handleMenuKey(final int keyCode, final int action) {
		if (keyCode == 22) {
			BattleCanvas.paused = false;
			return;
		}
		if (action == FIRE) {
			switch (BattleCanvas.menuCursor) {
			case 0: {
				BattleCanvas.paused = false;
				return;
			}
			case 1: {
				openInfoMenu(true, (byte) 1);
				return;
			}
			case 2: {
				openInfoMenu(true, (byte) 2);
				return;
			}
			case 3: {
				openMenu(true);
				break;
			}
			default:
				break;
			}
			return;
		}
		switch (action) {
		case UP: {
			if (BattleCanvas.menuCursor > 0) {
				--BattleCanvas.menuCursor;
				return;
			}
			break;
		}
		case DOWN: {
			if (BattleCanvas.menuCursor < optionLabels.length - 1) {
				++BattleCanvas.menuCursor;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws the battle for the current subState: 3 dialogue, 4 the turn-by-turn battle, 6 a
	 * level-up, 14 the opening fade. The menu hint and any notice are drawn on top in every state.
	 */
	private void drawGameScreen(final Graphics graphics) throws Exception {
		if (paused) {
			drawOptionsMenu(graphics);
			return;
		}
		switch (subState) {
		case 3: {
			drawMap(graphics, BattleCanvas.surface);
			drawLetterbox(graphics, 40);
			drawDialogue(graphics);
			// Units are refreshed after drawing so their movement and animation go on during
			// dialogue.
			updateUnits();
			break;
		}
		case 4: {
			if (!transitionActive) {
				drawMap(graphics, BattleCanvas.surface);
			}
			// While a script runs the player gets no menus; drawScriptStep waits for each scripted
			// action and starts the next.
			if (scriptRunning) {
				drawScriptStep(graphics);
			} else {
				drawPhase(graphics, this.activeUnit);
				drawUnitInfo(graphics, BattleCanvas.surface, true);
				// The back soft key is shown in the targeting modes, where key 22 cancels.
				switch (this.mode) {
				case -3:
				case -2:
				case 6:
				case 7:
				case 14: {
					drawSoftKeys(graphics, null, "");
					break;
				}
				default:
					break;
				}
			}
			updateUnits();
			break;
		}
		case 6: {
			drawMap(graphics, BattleCanvas.surface);
			final String moveText = TextStrings.strLevelUp;
			final int textW = TextRenderer.smallFont.stringWidth(moveText) + 20;
			final int textH = lineHeight + 10;
			drawShadowText(graphics, moveText, (screenWidth - textW) / 2 + 10,
					(screenHeight - textH) / 2 + 5, 16777215, true);
			drawLetterbox(graphics, 40);
			this.hoverUnit = this.activeUnit;
			drawUnitInfo(graphics, BattleCanvas.surface, false);
			boolean hpDone = false;
			boolean attackDone = false;
			// raise the stats step by step up to the new level's caps
			if (this.activeUnit.hp < Unit.maxHp[this.activeUnit.level]) {
				activeUnit.hp++;
			} else {
				hpDone = true;
			}
			if (this.activeUnit.attack < Unit.maxAttack[this.activeUnit.level]) {
				activeUnit.attack++;
			} else {
				attackDone = true;
			}
			// Both stats must reach their caps before play resumes; with hp 10 under a cap of 14
			// and attack already at its cap, this takes four frames. Then the next player unit
			// acts, or the result screen opens if no enemies are left.
			if (hpDone && attackDone) {
				subState = 4;
				if (this.enemyUnits.size() > 0) {
					selectPlayerUnit();
					break;
				}
				this.openResultScreen();
			}
			break;
		}
		case 14: {
			drawMap(graphics, BattleCanvas.surface);
			drawLetterbox(graphics, 40);
			if (fadeStep(graphics, 0, 30, screenWidth, screenHeight - 60)) {
				// For level 4 the player's turn starts straight away; the other levels first run
				// their script through startGame.
				if (this.levelIndex == 4) {
					selectFirstUnit();
					break;
				}
				startGame();
			}
			break;
		}
		default:
			break;
		}
		graphics.setColor(65280);
		graphics.drawString(TextStrings.strMenu, 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		this.drawMessageBox(graphics);
	}

	/**
	 * Shows the hovered unit's hp, attack, charge and level at the bottom and its name at the top;
	 * showPanel also draws the translucent frame and narrows the stored view height.
	 */
	private void drawUnitInfo(final Graphics graphics, final DrawContext surf,
			final boolean showPanel) {
		if (this.hoverUnit == null) {
			return;
		}
		BattleCanvas.panelHeight = lineHeight * 2 + 10;
		int infoY = screenHeight - BattleCanvas.panelHeight - lineHeight;
		if (showPanel) {
			setViewport(0, 0, screenWidth, screenHeight
					- BattleCanvas.panelHeight);
			drawFrame(graphics, surf, 0, infoY - 6, screenWidth, BattleCanvas.panelHeight + 6, false);
		}
		graphics.setColor(16777215);
		++infoY;
		// Negative hp is shown as 0.
		drawShadowText(graphics, new StringBuffer().append(TextStrings.strHp).append(this.hoverUnit.hp < 0 ? 0 : this.hoverUnit.hp).append(" ").append(TextStrings.strAttack).append(this.hoverUnit.attack).toString(),
				10, infoY + 4, 16777215, true);
		drawShadowText(graphics, new StringBuffer().append(TextStrings.strMp).append(this.hoverUnit.charge).append(" ").append(TextStrings.strLevel).append(this.hoverUnit.level).toString(),
				10, infoY + 4 + lineHeight, 16777215, true);
		drawScrollingText(graphics, new StringBuffer().append(getUnitName(this.hoverUnit.unitId)).append(":").toString(),
				3, 4, 16777215);
	}

	/**
	 * Starts a short notice: wraps the text to screenWidth - 10, resets its timer and starts the
	 * opening animation at 10.
	 */
	private void showMessage(final String text) {
		this.messageVisible = true;
		this.messageTimer = 0;
		this.messageLines = TextRenderer.wrapText(text, screenWidth - 10, TextRenderer.smallFont, true);
		this.messageAnimY = 10;
	}

	/**
	 * The box opens over three frames as messageAnimY goes 10, 6, 2; at -2 the text is first drawn
	 * and the offset settles at 0. The timer hides the box on the frame it reads 8, so a notice
	 * lasts nine frames.
	 */
	private void drawMessageBox(final Graphics graphics) {
		if (this.messageVisible) {
			int boxWidth = TextRenderer.smallFont.stringWidth(this.messageLines[0]);
			for (int i = 0; i < this.messageLines.length; ++i) {
				if (TextRenderer.smallFont.stringWidth(this.messageLines[i]) > boxWidth) {
					boxWidth = TextRenderer.smallFont.stringWidth(this.messageLines[i]);
				}
			}
			// Six pixels of padding on each side of the widest line.
			boxWidth += 12;
			final int boxHeight = lineHeight * this.messageLines.length + 12;
			drawPanel(graphics, 0, 2 + this.messageAnimY, boxWidth, boxHeight
					- this.messageAnimY * 2);
			if (this.messageTimer >= 8) {
				this.messageVisible = false;
			}
			++this.messageTimer;
			if (this.messageAnimY > 0) {
				this.messageAnimY -= 4;
				return;
			}
			for (int i = 0; i < this.messageLines.length; ++i) {
				drawShadowText(graphics, this.messageLines[i],
						7, 2 + lineHeight * i
						+ 6, 16777215, true);
			}
			this.messageAnimY = 0;
		}
	}

	/**
	 * Battle keys for the active player unit, routed by mode. Targeting modes move the cursor and
	 * confirm; menu modes 0, 1 and 4 map the four directions to the four labels drawUnitMenu
	 * places above, left, right and below the unit.
	 */
	private void handleGameKey(final int keyCode, int action)
			throws Exception {
		if (scriptRunning) {
			return;
		}
		switch (this.mode) {
		case -3:
		case -2:
		case 6:
		case 7: {
			// rotate the directions for the alternative control layout
			if (!defaultLayout) {
				switch (action) {
				case UP: {
					action = RIGHT;
					break;
				}
				case LEFT: {
					action = UP;
					break;
				}
				case RIGHT: {
					action = DOWN;
					break;
				}
				case DOWN: {
					action = LEFT;
					break;
				}
				default:
					break;
				}
			}
			// Confirmation here is only by key code 53 or 20, not by FIRE.
			if (keyCode != KEY_NUM5 && keyCode != 20) {
				switch (action) {
				case UP: {
					this.moveCursor((byte) 0);
					break;
				}
				case LEFT: {
					this.moveCursor((byte) 2);
					break;
				}
				case RIGHT: {
					this.moveCursor((byte) 3);
					break;
				}
				case DOWN: {
					this.moveCursor((byte) 1);
					break;
				}
				default:
					break;
				}
			} else {
				switch (this.mode) {
				case -3: {
					this.trySkillAttack();
					break;
				}
				case -2: {
					this.placeTrap();
					break;
				}
				case 6: {
					this.tryMove();
					break;
				}
				case 7: {
					this.selectAttackTarget(true);
					break;
				}
				default:
					break;
				}
			}
			// Key 22 cancels targeting and returns to the mode saved when targeting began.
			if (keyCode == 22) {
				this.activeUnit.setSelected(false);
				this.setUpcomingPhase(this.prevMode);
				return;
			}
			// After a cursor move the hovered unit follows the tile under the cursor, or the info
			// panel is hidden and the view height restored.
			if (action != FIRE) {
				byte tileUnitId;
				if ((tileUnitId = this.unitMap[this.cursorY
						* this.mapWidth + this.cursorX]) != -128) {
					this.hoverUnit = (Unit) unitsById
							.get(new StringBuffer().append("")
									.append(tileUnitId).toString());
					return;
				}
				this.setViewport(0, 0, screenWidth, screenHeight);
				this.hoverUnit = null;
			}
			break;
		}
		case 0: {
			switch (action) {
			case UP: {
				this.returnMode = this.mode;
				// UP opens the command menu and remembers whether it came from before or after the
				// move.
				this.setUpcomingPhase((byte) 4);
				break;
			}
			case LEFT: {
				selectPlayerUnit();
				break;
			}
			case RIGHT: {
				// RIGHT ends the player's turn and starts the enemy banner.
				this.enterPhase((byte) 18);
				break;
			}
			case DOWN: {
				// The facing is kept for the undo offered in mode 1.
				this.savedFacing = this.activeUnit.facing;
				this.beginUnitAction(this.activeUnit, (byte) 6);
				this.hoverUnit = this.activeUnit;
				break;
			}
			default:
				break;
			}
			return;
		}
		case 1: {
			switch (action) {
			case UP: {
				this.returnMode = this.mode;
				this.setUpcomingPhase((byte) 4);
				break;
			}
			case LEFT: {
				selectPlayerUnit();
				break;
			}
			case RIGHT: {
				this.enterPhase((byte) 18);
				break;
			}
			case DOWN: {
				// undo the move
				this.activeUnit.setState(this.activeUnit.savedState);
				this.activeUnit.tileX = this.moveFromX;
				this.activeUnit.tileY = this.moveFromY;
				this.activeUnit.pixelX = this.moveFromPixelX;
				this.activeUnit.pixelY = this.moveFromPixelY;
				this.activeUnit.setFrame(this.activeUnit.savedFrame);
				this.activeUnit.setSelected(false);
				this.activeUnit.facing = this.savedFacing;
				this.setUpcomingPhase((byte) 0);
				break;
			}
			default:
				break;
			}
			return;
		}
		case 4: {
			switch (action) {
			case UP: {
				this.prevMode = this.mode;
				this.selectTargetUnit();
				break;
			}
			case LEFT: {
				if (this.activeUnit.weaponA > -1) {
					// Both skills need 10 charge here; the trap then spends 10 and the pet skill
					// 7.
					if (this.activeUnit.charge >= 10) {
						this.beginUnitAction(this.activeUnit, (byte) -2);
						break;
					}
					showMessage(TextStrings.strNotEnoughMp);
				}
				break;
			}
			case RIGHT: {
				if (this.activeUnit.weaponB > -1) {
					if (this.activeUnit.charge >= 10) {
						this.beginUnitAction(this.activeUnit, (byte) -3);
						break;
					}
					showMessage(TextStrings.strNotEnoughMpAlt);
				}
				break;
			}
			case DOWN: {
				this.mode = this.returnMode;
				this.setUpcomingPhase(this.mode);
				break;
			}
			default:
				break;
			}
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Walks playerUnits with unitIndex; once past the end it shows banner 18. activeUnit must not
	 * be null on entry, which is why selectFirstUnit sets it first.
	 */
	private void selectPlayerUnit() {
		this.activeUnit.selected = false;
		if (this.unitIndex >= this.playerUnits.size()) {
			this.enterPhase((byte) 18);
			return;
		}
		this.activeUnit = (Unit) this.playerUnits.elementAt(this.unitIndex);
		this.hoverUnit = null;
		this.activeUnit.setSelected(false);
		// Each unit opens on its pre-move menu; unitIndex then points past it.
		this.setUpcomingPhase((byte) 0);
		++this.unitIndex;
	}

	/**
	 * Walks enemyUnits with unitIndex; once past the end it shows banner 17. enterPhase resets
	 * unitIndex to 0 for the next round.
	 */
	private void selectEnemyUnit() {
		if (this.targetUnit != null) {
			this.targetUnit.selected = false;
		}
		if (this.unitIndex >= this.enemyUnits.size()) {
			this.enterPhase((byte) 17);
			return;
		}
		this.targetUnit = (Unit) this.enemyUnits.elementAt(this.unitIndex);
		this.targetUnit.setSelected(false);
		this.hoverUnit = null;
		// A unit hit by an enemy skill of kind 2 is finished: it loses this turn and the flag is
		// cleared for the next. Otherwise mode 9 runs its decision on the next frame.
		if (this.targetUnit.finished) {
			this.secondaryTarget = null;
			this.targetUnit.finished = false;
		} else {
			this.mode = 9;
		}
		++this.unitIndex;
	}

	/**
	 * Confirms an attack on the unit under the cursor, accepting it only on a tile marked in
	 * highlightMap by the last computeMoveLayers.
	 */
	private void selectAttackTarget(final boolean confirmed) {
		this.pendingTarget = this.findUnitAt((byte) this.cursorX,
				(byte) this.cursorY);
		if (this.pendingTarget != null
				&& this.highlightMap[this.pendingTarget.tileX][this.pendingTarget.tileY] != 1) {
			this.pendingTarget = null;
		}
		if (this.pendingTarget != null) {
			this.performAttack();
			return;
		}
		showMessage(TextStrings.strCannotAttack);
	}

	/**
	 * Turns the active unit toward its target, starts the hit with calcDamage, and leaves mode 8
	 * to wait until the animation ends.
	 */
	private void performAttack() {
		this.activeUnit.facing = getFacing((byte) this.activeUnit.tileX,
				(byte) this.activeUnit.tileY, (byte) this.pendingTarget.tileX,
				(byte) this.pendingTarget.tileY);
		this.activeUnit.attackWith(this.pendingTarget,
				(byte) calcDamage(this.activeUnit, this.pendingTarget));
		this.mode = 8;
	}

	/**
	 * Starts a death: mode 19 for a player unit and 20 for an enemy, with waitTicks counting the
	 * 18 frames before the unit is removed.
	 */
	private void beginUnitDeath(final Unit target) throws Exception {
		target.setSelected(false);
		target.startDying();
		this.mode = (this.playerUnits.contains(target) ? ((byte) 19)
				: (byte) 20);
		this.pendingTarget = target;
		this.waitTicks = 0;
	}

	/**
	 * Damage depends on how the two facings relate: the same facing as the defender, as when
	 * striking its back, gives full attack; opposite facings, face to face, give a third; anything
	 * else half. With attack 9 that is 9, 3 or 4, rounded down.
	 */
	private static int calcDamage(final Unit attacker, final Unit defender) {
		switch (getDirRelation(attacker.facing, defender.facing)) {
		case 0: {
			return attacker.attack;
		}
		case 1: {
			return attacker.attack / 2;
		}
		case 2: {
			return attacker.attack / 3;
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * Enemy units are found first. Units from playerUnits count only when the active unit's
	 * weaponB is 2, and never the active unit itself.
	 */
	private Unit findUnitAt(final byte x, final byte y) {
		for (int i = 0; i < this.enemyUnits.size(); ++i) {
			final Unit unit = (Unit) this.enemyUnits.elementAt(i);
			if (x == unit.tileX && y == unit.tileY) {
				return unit;
			}
		}
		if (this.activeUnit.weaponB == 2) {
			for (int j = 0; j < this.playerUnits.size(); ++j) {
				final Unit ally = (Unit) this.playerUnits.elementAt(j);
				if (x == ally.tileX && y == ally.tileY
						&& (x != this.activeUnit.tileX || y != this.activeUnit.tileY)) {
					return ally;
				}
			}
		}
		return null;
	}

	/**
	 * The tile must be reachable, free of objects and units, and unmarked. The old tile and pixel
	 * position are kept for the undo in mode 1.
	 */
	private boolean tryMove() {
		int reachIndex;
		if ((reachIndex = indexOfTile(this.reachableTiles, (byte) this.cursorX,
				(byte) this.cursorY)) < 0) {
			return false;
		}
		if (!isTileBlocked(this.cursorX, this.cursorY, true, false)
				&& this.markMap[this.cursorX][this.cursorY] == 0) {
			// buildPath reads reachIndex against a side of 7 and extendedTiles against a side of
			// 9.
			this.path = this.getPathFor(reachIndex, (byte) 7);
			if (this.path != null) {
				this.moveFromX = (byte) this.activeUnit.tileX;
				this.moveFromY = (byte) this.activeUnit.tileY;
				this.moveFromPixelX = this.activeUnit.pixelX;
				this.moveFromPixelY = this.activeUnit.pixelY;
				this.activeUnit.setSelected(false);
				this.activeUnit.setPath(this.path);
				this.mode = 2;
				return true;
			}
			showMessage(TextStrings.strCannotMove);
			return false;
		}
		showMessage(TextStrings.strCannotMoveAlt);
		return false;
	}

	/**
	 * Finds a path to a grid cell in up to two greedy walks: the first records its first step, and
	 * if it dead-ends the second starts with that step excluded.
	 */
	private Vector getPathFor(final int reachIndex, final byte distance) {
		this.recordTargets = true;
		Vector result;
		if ((result = this.buildPath(reachIndex, distance)) == null) {
			this.retryPath = true;
			result = this.buildPath(reachIndex, distance);
		}
		return result;
	}

	/**
	 * Puts a trap mark on a reachable, free, unmarked tile, spends 10 charge and ends the unit's
	 * action.
	 */
	private boolean placeTrap() {
		int reachIndex;
		if ((reachIndex = indexOfTile(this.reachableTiles, (byte) this.cursorX,
				(byte) this.cursorY)) < 0) {
			return false;
		}
		if (!isTileBlocked(this.cursorX, this.cursorY, true, false)) {
			if (this.markMap[this.cursorX][this.cursorY] == 0) {
				this.markMap[this.cursorX][this.cursorY] = this.activeUnit.weaponA;
				showMessage(TextStrings.strTrapMade);
				this.activeUnit.charge -= 10;
				selectPlayerUnit();
				return true;
			}
			showMessage(TextStrings.strCannotTrap);
			return false;
		}
		showMessage(TextStrings.strCannotTrapAlt);
		return false;
	}

	/**
	 * Advances the battle state machine one frame and draws its overlays; each mode either waits
	 * for an animation or flag or moves on to the next mode.
	 */
	private void drawPhase(final Graphics graphics, final Unit unit)
			throws Exception {
		switch (this.mode) {
		case -3: {
			this.showRangeAndCursor();
			this.nextPhase = 3;
			return;
		}
		case -2: {
			this.showRangeAndCursor();
			this.nextPhase = 1;
			return;
		}
		case 0: {
			this.drawUnitMenu(graphics, this.activeUnit, new String[] { TextStrings.strActionA, TextStrings.strRest, TextStrings.strStop, TextStrings.strMove });
			return;
		}
		case 1: {
			this.drawUnitMenu(graphics, this.activeUnit, new String[] { TextStrings.strActionB, TextStrings.strRestB, TextStrings.strStopB, TextStrings.strReturn });
			return;
		}
		case 2: {
			this.hoverUnit = null;
			// Mode 1 opens as soon as the unit's hasMoved flag is false; until then the markers
			// keep being drawn.
			if (!this.activeUnit.hasMoved) {
				this.activeUnit.setSelected(false);
				this.returnMode = this.mode;
				this.setUpcomingPhase((byte) 1);
				return;
			}
			this.redrawMarkers = true;
			return;
		}
		case 4:
			// Trap and pet labels appear only for units with weaponA or weaponB set, matching the
			// checks in handleGameKey.
			drawUnitMenu(graphics, this.activeUnit, new String[] { TextStrings.strAttackCmd, unit.weaponA > -1 ? TextStrings.strTrap : null,
							unit.weaponB > -1 ? TextStrings.strPet : null, TextStrings.strReturnB });
			return;
		case 6: {
			this.showRangeAndCursor();
			this.nextPhase = 0;
			return;
		}
		case 7: {
			this.drawAttackMarker = true;
			this.redrawMarkers = true;
			this.nextPhase = 0;
			return;
		}
		case 8: {
			// Waits until the attacker's animation ends and the target is not already dying, then
			// either starts the death or hands the turn to the next player unit.
			if (!this.activeUnit.busy && !this.pendingTarget.dying) {
				if (this.pendingTarget.hp <= 0) {
					this.beginUnitDeath(this.pendingTarget);
				} else {
					selectPlayerUnit();
				}
			}
			this.hoverUnit = null;
			return;
		}
		case 9: {
			// Enemy decision from counterCheck: -1 nothing to do (stun label), 1 attack from where
			// it stands, 2 walk to a flank and attack, 3 walk toward a target only.
			switch (this.counterCheck(this.targetUnit, this.playerUnits)) {
			case -1: {
				this.secondaryTarget = null;
				this.mode = 13;
				this.flashTicks = 0;
				return;
			}
			case 1: {
				this.startAttackSequence(this.targetUnit, this.secondaryTarget);
				return;
			}
			case 2:
			case 3: {
				this.targetUnit.setSelected(false);
				this.targetUnit.setPath(this.path);
				this.mode = 12;
				break;
			}
			default:
				break;
			}
			return;
		}
		case 10: {
			// Same wait as mode 8, for an enemy's attack on secondaryTarget.
			if (!this.targetUnit.busy && !this.secondaryTarget.dying) {
				if (this.secondaryTarget.hp <= 0) {
					this.beginUnitDeath(this.secondaryTarget);
				} else {
					this.selectEnemyUnit();
				}
			}
			this.hoverUnit = null;
			return;
		}
		case 12: {
			this.hoverUnit = null;
			// On arrival an enemy fires its skill when counterReady is set, otherwise attacks if
			// it walked to a flank, otherwise ends its turn once its walk is over.
			if (this.targetUnit.counterReady) {
				this.startEnemySkill(this.targetUnit);
				return;
			}
			if (!this.targetUnit.hasMoved && this.counterAttack) {
				this.startAttackSequence(this.targetUnit, this.secondaryTarget);
				return;
			}
			if (!this.targetUnit.hasMoved) {
				this.selectEnemyUnit();
				return;
			}
			break;
		}
		case 13: {
			final int flashX = this.targetUnit.pixelX + this.mapOffsetX;
			final int flashY = this.targetUnit.pixelY + this.mapOffsetY;
			final String waitText = TextStrings.strStunning;
			drawMenuLabel(graphics, flashX
					- (TextRenderer.smallFont.stringWidth(waitText) >> 1), flashY
					- lineHeight, waitText);
			++this.flashTicks;
			// The label shows for 15 frames before the next enemy acts.
			if (this.flashTicks >= 15) {
				this.selectEnemyUnit();
				return;
			}
			break;
		}
		case 14: {
			// Waits while the saved view offset is still pending.
			if (this.offsetSaved) {
				return;
			}
			this.dimOverlay = true;
			this.transitionActive = true;
			// Fade first, then the map and the pet animation each frame until the animation
			// reports done.
			if (fadeStep(graphics, 0, 0, screenWidth, screenHeight)) {
				drawMap(graphics, BattleCanvas.surface);
				if (this.drawSkillAnimation(graphics, this.pendingTarget)) {
					this.dimOverlay = false;
					this.transitionActive = false;
					this.activeUnit.finishAttack();
					if (this.pendingTarget.hp <= 0) {
						this.beginUnitDeath(this.pendingTarget);
					} else {
						this.selectPlayerUnit();
					}
				}
			} else {
				drawMap(graphics, BattleCanvas.surface);
				this.dimOverlay = false;
			}
			this.hoverUnit = null;
			return;
		}
		case 15: {
			this.dimOverlay = true;
			this.transitionActive = true;
			if (fadeStep(graphics, 0, 0, screenWidth, screenHeight)) {
				if (this.pendingRedraw) {
					this.pendingRedraw = false;
					// Damage grows with the level: 5 on level 0 up to 25 on level 4.
					this.targetUnit.setDamage((byte) (5 * (this.levelIndex + 1)));
				}
				this.transitionActive = true;
				drawMap(graphics, BattleCanvas.surface);
				if (this.isEnemySkillDone(this.targetUnit)) {
					if (this.targetUnit.hp <= 0) {
						this.justMoved = true;
						this.beginUnitDeath(this.targetUnit);
					} else {
						this.selectEnemyUnit();
					}
					this.dimOverlay = false;
					this.transitionActive = false;
				}
			} else {
				drawMap(graphics, BattleCanvas.surface);
				this.dimOverlay = false;
			}
			this.hoverUnit = null;
			return;
		}
		case 17: {
			if (this.drawBanner(graphics, (byte) 17)) {
				this.selectPlayerUnit();
				return;
			}
			break;
		}
		case 18: {
			if (this.drawBanner(graphics, (byte) 18)) {
				this.selectEnemyUnit();
			}
			break;
		}
		case 19: {
			// At frame 10 the game-over screen opens if at most one player unit is listed, the
			// dying one still counted.
			if (this.waitTicks == 10 && this.playerUnits.size() <= 1) {
				openGameOver();
			}
			// After 18 frames the unit is removed once its own animation reports done.
			if (this.waitTicks >= 18) {
				if (this.secondaryTarget.doneAnimating) {
					this.secondaryTarget.setDead(true);
					this.selectEnemyUnit();
				}
			} else {
				++this.waitTicks;
			}
			this.hoverUnit = null;
			return;
		}
		case 20: {
			if (this.waitTicks >= 18) {
				if (this.pendingTarget.doneAnimating) {
					// The victor gains exp and charge by the fallen unit's level, and levels up
					// once exp reaches the cap for its current level.
					this.activeUnit.exp += Unit.expGain[this.pendingTarget.level];
					this.activeUnit.charge += Unit.chargeGain[this.pendingTarget.level];
					this.pendingTarget.setDead(true);
					if (this.activeUnit.exp >= Unit.expCap[this.activeUnit.level - 1]) {
						this.levelUpUnit(this.activeUnit);
					} else if (this.enemyUnits.size() > 0) {
						// Continues whichever side's turn caused the death; justMoved is cleared
						// for the next one.
						if (this.justMoved) {
							this.selectEnemyUnit();
						} else {
							this.selectPlayerUnit();
						}
						this.justMoved = false;
					} else {
						this.openResultScreen();
					}
				}
			} else {
				++this.waitTicks;
			}
			this.hoverUnit = null;
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Raises the level; subState 6 then grows hp and attack to the new caps one point per frame.
	 */
	private void levelUpUnit(final Unit unit) {
		subState = 6;
		++unit.level;
	}

	/**
	 * Covers the top and bottom 30 pixels in black and sets dimBoard so the next drawMap skips
	 * terrain under the bars.
	 */
	private boolean drawLetterbox(final Graphics graphics, final int n) {
		this.dimBoard = true;
		final int bottomY = screenHeight - 30;
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, 30);
		graphics.fillRect(0, bottomY, screenWidth, 30);
		return false;
	}

	/**
	 * Plays the pet attack of kind 0 and returns true once it has flown off screen. From
	 * startSkillAnimation on a 128 by 149 screen, x starts at 120 and y at 11; x drops by 12 per
	 * frame (108, 96, 84, 72) until it is at most animTargetX + 10 = 74, where the hit deals level
	 * * 5 damage; then x drops by 4 per frame, 18 more frames to reach 0.
	 */
	private boolean drawSkillAnimation(final Graphics graphics, final Unit unit)
			throws Exception {
		switch (this.animPhase) {
		case 0: {
			if (this.animStarted) {
				if (this.animX <= this.animTargetX + 10) {
					this.petSprite.setAction(1);
					this.petSprite.drawFrame(graphics, this.animX, this.animY + 15);
					unit.takeDamage((byte) (this.activeUnit.level * 5));
					this.animStarted = false;
				} else {
					this.petSprite.setAction(0);
					this.petSprite.drawFrame(graphics, this.animX, this.animY + 15);
					this.animX -= 12;
					this.animY += 6;
				}
			} else {
				this.petSprite.setAction(0);
				this.petSprite.drawFrame(graphics, this.animX, this.animY + 15);
				this.animX -= 4;
				this.animY -= 2;
			}
			if (this.animX <= 0 && !unit.dying) {
				return true;
			}
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Confirms the pet skill on the unit under the cursor, which must lie in the move grid; mode
	 * 14 then plays the animation and applies the damage.
	 */
	private void trySkillAttack() {
		if (indexOfTile(this.reachableTiles, (byte) this.cursorX, (byte) this.cursorY) >= 0) {
			this.pendingTarget = this.findUnitAt((byte) this.cursorX, (byte) this.cursorY);
			if (this.pendingTarget != null) {
				this.mode = 14;
				setViewport(0, 0, screenWidth, screenHeight);
				this.pendingTarget.setSelected(false);
				this.startSkillAnimation(this.activeUnit.weaponB);
				this.activeUnit.clearDone();
				return;
			}
			showMessage(TextStrings.strCannotAttackB);
			return;
		}
		showMessage(TextStrings.strCannotAttackC);
	}

	/**
	 * Type 2 also sets finished, so the hit unit skips its next turn in selectEnemyUnit.
	 */
	private boolean isEnemySkillDone(final Unit unit) {
		switch (this.attackType) {
		case 1: {
			// Done as soon as the unit's hasActed flag is false.
			if (!unit.hasActed) {
				return true;
			}
			break;
		}
		case 2: {
			if (!unit.hasActed) {
				unit.finished = true;
				return true;
			}
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Enters mode 15 with the unit's attack kind and starts the darkening fade; the damage is
	 * applied once the fade completes.
	 */
	private void startEnemySkill(final Unit unit) {
		this.mode = 15;
		this.attackType = unit.attackKind;
		this.pendingRedraw = true;
		setFadeMode(true);
	}

	/**
	 * Only kind 0 sets start and strike positions and spends 7 charge; every kind starts the fade
	 * and marks the animation as started.
	 */
	private void startSkillAnimation(final byte animType) {
		switch (animType) {
		case 0: {
			this.animX = screenWidth / 2 + 56;
			this.animY = screenHeight / 2 - 35 - 28;
			this.animTargetX = screenWidth / 2;
			this.activeUnit.charge -= 7;
			break;
		}
		default:
			break;
		}
		this.animStarted = true;
		this.pendingRedraw = true;
		this.animPhase = animType;
		setFadeMode(true);
	}

	/**
	 * Requests range markers and the cursor on the next drawMap; both flags last one frame.
	 */
	private void showRangeAndCursor() {
		this.drawAttackMarker = true;
		this.redrawMarkers = true;
	}

	/**
	 * Places the cursor on the staggered grid: x = column * tileWidth plus half a tile on odd
	 * rows, y = row * tileHeight / 2. With 32 by 16 tiles, tile (3,5) lands at x 112, y 40 before
	 * the offsets.
	 */
	private void drawCursor() {
		int cursorPixelX = this.cursorX * tileWidth + this.mapOffsetX;
		int cursorPixelY = this.cursorY * tileHeight / 2 + this.mapOffsetY;
		if (this.cursorY % 2 != 0) {
			cursorPixelX += tileWidth / 2;
		}
		cursorPixelY -= 3;
		byte heightOffset = 0;
		switch (this.nextPhase) {
		case 0:
		case 3: {
			byte tileId;
			if ((tileId = this.overlayMap[this.cursorY * this.mapWidth
					+ this.cursorX]) >= 0) {
				// Tiles with an object are drawn higher by the object's height.
				drawTile(BattleCanvas.surface, 1, cursorPixelX, (tileId >= 0) ? (cursorPixelY - this.objectHeights[tileId])
								: cursorPixelY);
			} else {
				drawTile(BattleCanvas.surface, 1, cursorPixelX, cursorPixelY);
			}
			heightOffset = ((tileId >= 0) ? this.objectHeights[tileId] : 0);
			break;
		}
		// Trap preview: the mark is drawn raised when the tile is not blocked, shifted right
		// otherwise.
		case 1: {
			cursorPixelX += 5;
			cursorPixelY += 7;
			final byte tileId = this.overlayMap[this.cursorY * this.mapWidth + this.cursorX];
			if (!isTileBlocked(this.cursorX, this.cursorY, false,
					false)) {
				drawTile(BattleCanvas.surface, 7, cursorPixelX,
						(tileId >= 0) ? (cursorPixelY - this.objectHeights[tileId])
								: (cursorPixelY - 2));
			} else {
				drawTile(BattleCanvas.surface, 7, cursorPixelX + 2,
						cursorPixelY);
			}
			heightOffset = ((tileId >= 0) ? this.objectHeights[tileId] : 0);
			cursorPixelX -= 5;
			break;
		}
		default:
			break;
		}
		cursorPixelY -= 2;
		// The pointer floats 25 pixels above, raised further by any object height and bobbing by
		// animFrame.
		drawTile(BattleCanvas.surface, 8, cursorPixelX + 12, cursorPixelY - 25
				- heightOffset + this.animFrame);
		++this.animFrame;
		if (this.animFrame >= 5) {
			this.animFrame = 0;
		}
	}

	/**
	 * Starts the player's turn: activeUnit is set first because selectPlayerUnit clears its flag,
	 * and after banner 17 units are taken from index 0.
	 */
	private void selectFirstUnit() {
		this.activeUnit = (Unit) this.playerUnits.elementAt(0);
		subState = 4;
		this.hoverUnit = null;
		this.unitIndex = 0;
		this.enterPhase((byte) 17);
	}

	private void resumeBattle() {
		subState = 4;
		this.hoverUnit = this.activeUnit;
	}

	/**
	 * Called by the platform when the canvas leaves the screen; a running battle is paused so it
	 * waits in the pause menu.
	 */
	public final void hideNotify() {
		if (screenState == 2) {
			paused = true;
		}
	}

	/**
	 * Replaces the platform mapping: key codes 1, 2, 5 and 6 and the digit keys 2, 4, 6 and 8 give
	 * UP, LEFT, RIGHT and DOWN. 20, 21 and 53 give FIRE, 22 passes through unchanged, and anything
	 * else gives 10000.
	 */
	public final int getGameAction(final int key) {
		switch (key) {
		case 1:
		case KEY_NUM2: {
			return UP;
		}
		case 2:
		case KEY_NUM4: {
			return LEFT;
		}
		case 5:
		case KEY_NUM6: {
			return RIGHT;
		}
		case 6:
		case KEY_NUM8: {
			return DOWN;
		}
		case 20:
		case 21:
		case KEY_NUM5: {
			return FIRE;
		}
		case 22: {
			return 22;
		}
		default: {
			return 10000;
		}
		}
	}

	/**
	 * Routes a key by screenState. Math.abs lets a negative key code act as its positive value, so
	 * getGameAction and the code comparisons see one form.
	 */
	public final void keyPressed(final int keyCode) {
		final int key = Math.abs(keyCode);
		final int action = this.getGameAction(key);
		try {
			switch (screenState) {
			case 1: {
				++introIndex;
				introTick = 0;
				return;
			}
			case 2: {
				// Key 21 opens the pause menu at entry 0 before any battle handling.
				if (!paused && key == 21) {
					BattleCanvas.menuCursor = 0;
					paused = true;
					return;
				}
				if (paused) {
					this.handleMenuKey(key, action);
					return;
				}
				switch (subState) {
				case 3: {
					// Dialogue keys are taken only while a dialogue waits.
					if (scriptWaiting) {
						this.handleScriptKey(key, action);
					}
					return;
				}
				case 4: {
					this.handleGameKey(key, action);
					return;
				}
				default:
					return;
				}
			}
			case 3: {
				if (action == FIRE) {
					switch (BattleCanvas.menuCursor) {
					case 0: {
						// With a save present, a new game first asks to confirm overwriting it
						// (screen 9).
						if (this.saveExists) {
							screenState = 9;
							return;
						}
						startNewGame();
						return;
					}
					case 1: {
						if (this.saveExists) {
							// Resume loads screen 4, which reads the saved level and restores the
							// kept units.
							this.switchToScreen((byte) 4);
						}
						return;
					}
					case 2: {
						openInfoMenu(false, (byte) 1);
						return;
					}
					case 3: {
						openInfoMenu(false, (byte) 2);
						return;
					}
					case 4: {
						Main.main.gotoURL(Main.main.url);
						return;
					}
					case 5: {
						openInfoMenu(false, (byte) 3);
						return;
					}
					case 6: {
						openMenu(false);
						return;
					}
					default:
						return;
					}
				}
				// Cursor movement skips entry 1 while no save exists and entry 4 while the link is
				// hidden, and wraps at both ends.
				switch (action) {
				case UP: {
					if (BattleCanvas.menuCursor > 0) {
						if (!this.saveExists && BattleCanvas.menuCursor == 2) {
							break;
						}
						if (Main.main.url.equals("0")
								&& BattleCanvas.menuCursor == 5) {
							BattleCanvas.menuCursor -= 2;
							return;
						}
						--BattleCanvas.menuCursor;
						return;
					}
					BattleCanvas.menuCursor = (byte) (mainMenuLabels.length - 1);
					return;
				}
				case DOWN: {
					if (BattleCanvas.menuCursor < mainMenuLabels.length - 1) {
						if (!this.saveExists && BattleCanvas.menuCursor == 0) {
							BattleCanvas.menuCursor = 2;
							return;
						}
						if (Main.main.url.equals("0")
								&& BattleCanvas.menuCursor == 3) {
							BattleCanvas.menuCursor = 5;
							return;
						}
						++BattleCanvas.menuCursor;
						return;
					}
					break;
				}
				default: {
					return;
				}
				}
				// Reached by moving down from the last entry and by moving up from entry 2 while no
				// save exists, which skips entry 1.
				BattleCanvas.menuCursor = 0;
				return;
			}
			case 4: {
				if (this.menuWidget != null) {
					this.menuWidget.handleKey(key);
				}
				// FIRE starts the darkening fade only once the opening fade is complete; paint
				// then starts the battle when it completes.
				if (action == FIRE && fadeDone && !keyHeld) {
					keyHeld = true;
					setFadeMode(true);
				}
				return;
			}
			case 5: {
				// Ignores keys while a fade is still running after the first press.
				if (!fadeDone && keyHeld) {
					return;
				}
				keyHeld = true;
				if (action == FIRE) {
					this.switchToScreen((byte) 4);
					return;
				}
				if (key == 22) {
					this.returnToTitle();
				}
				return;
			}
			case 6: {
				if (action == FIRE) {
					this.advanceStage();
				}
				return;
			}
			case 7: {
				if (key == 22) {
					screenState = (this.hasContinue ? (byte) 2 : 3);
				}
				if (action == FIRE) {
					if (this.hasContinue) {
						this.returnToTitle();
						return;
					}
					// From the title, the quit confirmation exits the application.
					Main.main.destroyApp(true);
				}
				return;
			}
			case 8: {
				this.handleMenuAction(key, action);
				return;
			}
			case 9: {
				if (key == 22) {
					screenState = 3;
					return;
				}
				if (action == FIRE) {
					this.startNewGame();
				}
				return;
			}
			case 12: {
				if (!fadeDone && keyHeld) {
					return;
				}
				keyHeld = true;
				if (this.menuWidget != null) {
					this.menuWidget.handleKey(key);
				}
				if (action == FIRE) {
					this.returnToTitle();
				}
				return;
			}
			case 13: {
				screenState = 3;
				return;
			}
			default:
				return;
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens a targeting mode for a unit: computes its move grid and, for the pet skill (-3), puts
	 * the cursor on the first enemy in the grid, or on the first other player unit when weaponB is
	 * 2, refusing with a notice when none is in reach.
	 */
	private void beginUnitAction(final Unit unit, final byte action) {
		this.moveRange = unit.range;
		this.computeMoveRange(unit, this.moveRange);
		if (action == -3) {
			boolean foundTarget = false;
			for (int i = 0; i < this.enemyUnits.size(); ++i) {
				final Unit target = (Unit) this.enemyUnits.elementAt(i);
				if (indexOfTile(this.reachableTiles,
						(byte) target.tileX, (byte) target.tileY) < 0) {
					continue;
				}
				foundTarget = true;
				this.cursorX = target.tileX;
				this.cursorY = target.tileY;
				this.hoverUnit = target;
				break;
			}
			if (this.activeUnit.weaponB == 2) {
				for (int i = 0; i < this.playerUnits.size(); ++i) {
					final Unit ally = (Unit) this.playerUnits.elementAt(i);
					if (ally == this.activeUnit
							|| indexOfTile(this.reachableTiles,
									(byte) ally.tileX, (byte) ally.tileY) < 0) {
						continue;
					}
					this.cursorX = ally.tileX;
					this.cursorY = ally.tileY;
					this.hoverUnit = ally;
					foundTarget = true;
					break;
				}
			}
			if (!foundTarget) {
				showMessage(TextStrings.strNoEnemy);
				return;
			}
		}
		this.prevMode = this.mode;
		this.mode = action;
	}

	private void startAttackSequence(final Unit attacker, final Unit defender) {
		attacker.facing = getFacing((byte) attacker.tileX,
				(byte) attacker.tileY, (byte) defender.tileX,
				(byte) defender.tileY);
		attacker.attackWith(defender, (byte) calcDamage(attacker, defender));
		this.mode = 10;
	}

	/**
	 * Enemy decision. Centres the view on the enemy and computes its grid, then checks each player
	 * unit with checkAttackSide; the first that can be hit at once (1) or reached at a flank (2)
	 * decides. Otherwise it looks for any tile toward a target (3) or gives up (-1).
	 * secondaryTarget is left on the last unit checked, this.path holds the chosen path for
	 * results 2 and 3, and any exception counts as -1.
	 */
	private byte counterCheck(final Unit attacker, final Vector targets) {
		this.centerViewOn((byte) attacker.tileX, (byte) attacker.tileY);
		try {
			this.computeMoveRange(attacker, attacker.range);
			for (int i = 0; i < targets.size(); ++i) {
				final Unit target;
				if ((target = (Unit) targets.elementAt(i)) != attacker) {
					final byte side = checkAttackSide(attacker, target);
					this.secondaryTarget = target;
					switch (side) {
					case 1: {
						return 1;
					}
					case 2: {
						this.counterAttack = true;
						return 2;
					}
					default:
						break;
					}
				}
			}
			this.counterAttack = false;
			if (!this.hasReachableTarget(attacker, targets)) {
				return -1;
			}
			return 3;
		} catch (final Exception ex) {
			return -1;
		}
	}

	/**
	 * Searches, for each target, the half of the move grid lying toward it in the direction
	 * getFacing gives, for the first free tile with a path; that path is left in this.path.
	 */
	private boolean hasReachableTarget(final Unit attacker,
			final Vector targets) {
		for (int i = 0; i < targets.size(); ++i) {
			final Unit target = (Unit) targets.elementAt(i);
			final byte dirRel = getFacing((byte) attacker.tileX, (byte) attacker.tileY, (byte) target.tileX, (byte) target.tileY);
			// With side 7 the grid has 49 cells and half is 25.
			final int half = this.reachableTiles.length / 2 + 1;
			switch (dirRel) {
			case 0: {
				for (int j = 0; j < half; ++j) {
					if (this.isTargetReachable(this.reachableTiles[j])) {
						return true;
					}
				}
				break;
			}
			case 1: {
				// Walks back from the last cell but stops above half, so cell half itself is not
				// visited.
				for (int j = this.reachableTiles.length - 1; j > half; --j) {
					if (this.isTargetReachable(this.reachableTiles[j])) {
						return true;
					}
				}
				break;
			}
			case 2: {
				final byte side = attacker.range;
				int col = 0;
				// Column walk from the bottom-left: with side 7 it visits cells 42, 35, 28, 21, 14
				// and 7, then moves to column 1 at 43; the top row is never visited.
				int cell = side * (side - 1) + 0;
				for (int k = 0; k < half; ++k) {
					if (this.isTargetReachable(this.reachableTiles[cell])) {
						return true;
					}
					if ((cell -= side) < side) {
						col++;
						cell = side * (side - 1) + col;
					}
				}
				break;
			}
			case 3: {
				final byte side = attacker.range;
				int col = 0;
				// Same walk mirrored from the bottom-right: 48, 41, 34, 27, 20 and 13, then 47.
				int cell = side * side - 1 - 0;
				for (int k = 0; k < half; ++k) {
					if (this.isTargetReachable(this.reachableTiles[cell])) {
						return true;
					}
					if ((cell -= side) < side) {
						col++;
						cell = side * side - 1 - col;
					}
				}
				break;
			}
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * A grid tile counts when no unit or obstacle is on it, it is in the current grid, and a path
	 * to it exists; the path is kept in this.path.
	 */
	private boolean isTargetReachable(final byte[] target) {
		if (target != null) {
			if (isTileBlocked(target[0], target[1], true, false)) {
				return false;
			}
			int pathIndex;
			if ((pathIndex = indexOfTile(this.reachableTiles, target[0],
					target[1])) > -1) {
				this.path = this.getPathFor(pathIndex, (byte) 7);
				if (this.path != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Script moves use a 9 by 9 grid (side 11 with the border), so buildPath gets side 9 to match.
	 */
	private Vector getPathTo(final Unit unit, final byte tileX, final byte tileY) {
		this.computeMoveRange(unit, (byte) 9);
		return this.buildPath(indexOfTile(this.reachableTiles, tileX, tileY), (byte) 9);
	}

	/**
	 * Tries the defender's four neighbours in order: behind it, its two sides, then in front.
	 * Standing behind and facing the defender gives the same facing, so by calcDamage this order
	 * is strongest first. Returns 1 when the attacker already stands on the tile, 2 when a free
	 * tile there has a path, -1 when no tile works or the defender is outside the grid.
	 */
	private byte checkAttackSide(final Unit attacker, final Unit defender) {
		if (indexOfTile(this.reachableTiles,
				(byte) defender.tileX, (byte) defender.tileY) > -1) {
			byte[] side;
			final byte facing = getOppositeDir(defender.facing);
			if ((side = getNeighborTile(defender.tileX, defender.tileY,
					facing, true)) != null && side[0] == attacker.tileX
					&& side[1] == attacker.tileY) {
				return 1;
			}
			if (side != null && !isTileBlocked(side[0], side[1], true, false)
					&& this.tryAttackFrom(side, attacker, defender)) {
				return 2;
			}
			final byte dirA = getSideDirections(defender.facing)[0];
			if ((side = getNeighborTile(defender.tileX, defender.tileY,
					dirA, true)) != null && side[0] == attacker.tileX
					&& side[1] == attacker.tileY) {
				return 1;
			}
			if (side != null && !isTileBlocked(side[0], side[1], true, false)
					&& this.tryAttackFrom(side, attacker, defender)) {
				return 2;
			}
			final byte dirB = getSideDirections(defender.facing)[1];
			if ((side = getNeighborTile(defender.tileX, defender.tileY,
					dirB, true)) != null && side[0] == attacker.tileX
					&& side[1] == attacker.tileY) {
				return 1;
			}
			if (side != null && !isTileBlocked(side[0], side[1], true, false)
					&& this.tryAttackFrom(side, attacker, defender)) {
				return 2;
			}
			final byte ownFacing = defender.facing;
			if ((side = getNeighborTile(defender.tileX, defender.tileY,
					ownFacing, true)) != null && side[0] == attacker.tileX
					&& side[1] == attacker.tileY) {
				return 1;
			}
			if (side != null && !isTileBlocked(side[0], side[1], true, false)
					&& this.tryAttackFrom(side, attacker, defender)) {
				return 2;
			}
		}
		return -1;
	}

	/**
	 * If the attacker already stands on dest it attacks at once; otherwise a path to dest is
	 * searched and kept in this.path.
	 */
	private boolean tryAttackFrom(final byte[] dest, final Unit actor,
			final Unit target) {
		if (dest == null) {
			return false;
		}
		int pathIndex;
		if ((pathIndex = indexOfTile(this.reachableTiles, dest[0], dest[1])) > -1
				&& dest[0] == actor.tileX && dest[1] == actor.tileY) {
			actor.setSelected(false);
			startAttackSequence(actor, target);
			return true;
		}
		if (pathIndex > -1) {
			this.path = this.getPathFor(pathIndex, (byte) 7);
			if (this.path != null) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Picks the first enemy unit found in any of the four layers. The layers also fill
	 * highlightMap for the markers.
	 */
	private void selectTargetUnit() {
		this.computeMoveLayers(this.activeUnit);
		boolean foundTarget = false;
		Unit selectedUnit = null;
		search: for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < this.enemyUnits.size(); ++j) {
				selectedUnit = (Unit) this.enemyUnits.elementAt(j);
				if (indexOfTile(this.pathLayers[i], (byte) selectedUnit.tileX,
						(byte) selectedUnit.tileY) >= 0) {
					foundTarget = true;
					break search;
				}
			}
		}
		if (foundTarget) {
			this.mode = 7;
			this.cursorX = selectedUnit.tileX;
			this.cursorY = selectedUnit.tileY;
			this.hoverUnit = selectedUnit;
			return;
		}
		this.showMessage(TextStrings.strNoEnemyB);
	}

	/**
	 * Linear search for the cell holding map tile (x, y), returning -1 when none does. The first
	 * cell is read before the length test, so the array must not be empty.
	 */
	private static int indexOfTile(final byte[][] tiles, final byte x,
			final byte y) {
		if (tiles == null) {
			return -1;
		}
		int index = 0;
		final int length = tiles.length;
		do {
			byte[] tile;
			if ((tile = tiles[index]) != null && tile[0] == x
					&& tile[1] == y) {
				return index;
			}
		} while (++index < length);
		return -1;
	}

	/**
	 * Rebuilds the move grid for a unit: clears highlightMap, moves the cursor to the unit, marks
	 * each free grid tile, always marks the unit's own tile, and builds extendedTiles two cells
	 * wider for buildPath.
	 */
	private void computeMoveRange(final Unit unit, final byte range) {
		this.reachableTiles = null;
		this.reachableTiles = new byte[range * range][];
		for (int i = 0; i < this.mapWidth; ++i) {
			for (int j = 0; j < this.mapHeight; ++j) {
				this.highlightMap[i][j] = 0;
			}
		}
		this.cursorX = unit.tileX;
		this.cursorY = unit.tileY;
		this.reachableTiles = null;
		this.reachableTiles = buildMoveGrid(unit, range);
		final int cellCount = range * range;
		for (int j = 0; j < cellCount; ++j) {
			byte[] tile;
			if ((tile = this.reachableTiles[j]) != null
					&& !this.isTileBlocked(tile[0], tile[1], true, false)) {
				this.highlightMap[tile[0]][tile[1]] = 1;
			}
		}
		if (this.highlightMap[unit.tileX][unit.tileY] != 1) {
			this.highlightMap[unit.tileX][unit.tileY] = 1;
		}
		this.extendedTiles = null;
		this.extendedTiles = buildMoveGrid(unit, (byte) (range + 2));
	}

	// diamond of tiles around the unit, stored as a size x size grid
	private byte[][] buildMoveGrid(final Unit unit,
			final byte size) {
		// The middle row is a line through the unit in directions 2 and 3; each inner column then
		// gets a line in directions 0 and 1 through its middle cell, 3 cells tall at the edges and
		// growing by 2 toward the centre. With size 5, columns 0 and 4 hold only the middle cell,
		// columns 1 and 3 rows 1 to 3, column 2 rows 0 to 4.
		final byte[][] tiles = new byte[size * size][];
		final byte[][] middleRow = buildLine((byte) unit.tileX,
				(byte) unit.tileY, size, true);
		for (int i = 0; i < size; ++i) {
			final int cell = size / 2 * size + i;
			if (middleRow[i] != null) {
				tiles[cell] = new byte[2];
				tiles[cell][0] = middleRow[i][0];
				tiles[cell][1] = middleRow[i][1];
			}
		}
		int width = 3;
		for (int col = 1; col < size - 1; ++col) {
			final int startRow = size / 2 - width / 2;
			final int centerCell = size / 2 * size + col;
			if (tiles[centerCell] != null) {
				final byte[][] sub = buildLine(tiles[centerCell][0],
						tiles[centerCell][1], width, false);
				for (int row = startRow; row < startRow + width; ++row) {
					final int targetCell = row * size + col;
					if (sub[row - startRow] != null) {
						tiles[targetCell] = new byte[2];
						tiles[targetCell][0] = sub[row - startRow][0];
						tiles[targetCell][1] = sub[row - startRow][1];
					}
				}
			}
			if (col >= size / 2) {
				width -= 2;
			} else {
				width += 2;
			}
		}
		return tiles;
	}

	/**
	 * Builds a line of length cells centred on the given tile, growing one neighbour per side each
	 * step: toward higher indices by direction 3 (or 1) and lower ones by direction 2 (or 0). A
	 * side stops at the map edge or where the neighbour search jumped two rows or more, leaving
	 * null cells beyond.
	 */
	private byte[][] buildLine(final byte centerX, final byte centerY,
			final int length, final boolean diag) {
		final byte[][] line = new byte[length][];
		final byte midStep = (byte) (length / 2);
		byte upStep = (byte) (length / 2);
		byte downStep = (byte) (length / 2);
		line[length / 2] = new byte[] { centerX, centerY };
		byte[] upCursor = { centerX, centerY };
		byte[] downCursor = { centerX, centerY };
		for (int i = 0; i < midStep; ++i) {
			++upStep;
			--downStep;
			if (upCursor != null) {
				byte[] next;
				if ((next = getNeighborTile(upCursor[0], upCursor[1],
						diag ? ((byte) 3) : ((byte) 1), false)) != null
						&& next[2] < 2) {
					line[upStep] = new byte[2];
					line[upStep][0] = next[0];
					line[upStep][1] = next[1];
					upCursor[0] = next[0];
					upCursor[1] = next[1];
				} else {
					upCursor = null;
				}
			}
			if (downCursor != null) {
				byte[] next;
				if ((next = getNeighborTile(downCursor[0],
						downCursor[1], diag ? ((byte) 2) : ((byte) 0),
						false)) != null && next[2] < 2) {
					line[downStep] = new byte[2];
					line[downStep][0] = next[0];
					line[downStep][1] = next[1];
					downCursor[0] = next[0];
					downCursor[1] = next[1];
				} else {
					downCursor = null;
				}
			}
		}
		return line;
	}

	/**
	 * Clears highlightMap and builds one attack line per direction from the unit's tile, using its
	 * reach.
	 */
	private void computeMoveLayers(final Unit unit) {
		final byte unitX = (byte) unit.tileX;
		final byte unitY = (byte) unit.tileY;
		final byte reach = unit.reach;
		for (int i = 0; i < this.mapWidth; ++i) {
			for (int j = 0; j < this.mapHeight; ++j) {
				this.highlightMap[i][j] = 0;
			}
		}
		this.pathLayers = new byte[4][][];
		this.pathLayers[0] = buildLayer(unitX, unitY, (byte) 0, reach);
		this.pathLayers[1] = buildLayer(unitX, unitY, (byte) 1, reach);
		this.pathLayers[2] = buildLayer(unitX, unitY, (byte) 2, reach);
		this.pathLayers[3] = buildLayer(unitX, unitY, (byte) 3, reach);
	}

	// tiles in one direction: one adjacent tile, or three tiles after a gap
	private byte[][] buildLayer(byte startX, byte startY, final byte direction,
			final byte reach) {
		final int limit = (reach == 0) ? 1 : 3;
		final byte[][] layer = new byte[limit][];
		final int first = (reach == 0) ? 0 : 1;
		// With a nonzero reach the first neighbour is only the gap; slot 0 stays null and slots 1
		// and 2 take the tiles two and three steps away.
		if (reach != 0) {
			final byte[] next = getNeighborTile(startX, startY, direction, false);
			if (next == null) {
				return layer;
			}
			startX = next[0];
			startY = next[1];
		}
		for (int slot = first; slot < limit; ++slot) {
			byte fromX;
			byte fromY;
			if (slot == first) {
				fromX = startX;
				fromY = startY;
			} else {
				fromX = layer[slot - 1][0];
				fromY = layer[slot - 1][1];
			}
			final byte[] next;
			// A line ends at the map edge or the first blocked tile; each tile added is marked in
			// highlightMap.
			if ((next = getNeighborTile(fromX, fromY, direction, false)) == null
					|| isTileBlocked(next[0], next[1], false, false)) {
				break;
			}
			layer[slot] = next;
			this.highlightMap[next[0]][next[1]] = 1;
		}
		return layer;
	}

	/**
	 * Maps a cell of the range×range grid onto the (range+2)×(range+2) grid, both centred on the
	 * unit, by adding 1 to column and row. With size 7 the larger side is 9, the start is (4,4) at
	 * index 40, and reachIndex 10 gives destination (4,2). The walk stops when a step lands on the
	 * destination's map tile. It returns null on a dead end, so dest must exist, which holds when
	 * reachIndex came from indexOfTile.
	 */
	private Vector buildPath(final int reachIndex,
			final byte size) {
		final Vector visited = new Vector();
		final Vector steps = new Vector();
		final byte startX = (byte) (size / 2 + 1);
		final byte startY = (byte) (size / 2 + 1);
		final byte destX = (byte) (reachIndex % size + 1);
		final byte destY = (byte) (reachIndex / size + 1);
		final byte extendedSide = (byte) (size + 2);
		steps.addElement(this.extendedTiles[startY * extendedSide + startX]);
		// Visited cells are keyed by their grid coordinates written as one string.
		visited.addElement(new StringBuffer().append(startX).append("").append(startY).toString());
		byte curX = startX;
		byte curY = startY;
		final byte[] dest = this.extendedTiles[destY * extendedSide + destX];
		byte[] step;
		do {
			if ((step = nextPathStep(curX, curY, destX, destY, extendedSide, visited)) == null) {
				return null;
			}
			steps.addElement(new byte[] { step[0], step[1] });
			visited.addElement(new StringBuffer().append(step[2]).append("").append(step[3]).toString());
			curX = step[2];
			curY = step[3];
		} while (step[0] != dest[0] || step[1] != dest[1]);
		// The start tile is dropped so the path begins with the first step.
		steps.removeElementAt(0);
		return steps;
	}

	/**
	 * Scores the four grid neighbours of (x,y) and returns {mapX, mapY, gridX, gridY} of the
	 * cheapest. Visited, blocked, empty or off-grid cells cost side+side. A real Manhattan cost on
	 * a side×side grid is at most 2*side-1, so a rejected cell wins only when all four are
	 * rejected. Its entry in candidates is then null and buildPath gives up. Ties go to the lowest
	 * direction index.
	 */
	private byte[] nextPathStep(final byte x, final byte y, final byte destX, final byte destY, final byte side, final Vector visited) {
		final int[] costs = new int[4];
		final byte[][] cells = new byte[4][];
		final byte[][] candidates = new byte[4][];
		for (int dir = 0; dir < 4; ++dir) {
			cells[dir] = stepInDirection(x, y, (byte) dir, side);
			if (cells[dir] != null) {
				final byte cellX = cells[dir][0];
				final byte cellY = cells[dir][1];
				if (this.retryPath && cellX == this.bestPathX && cellY == this.bestPathY) {
					this.retryPath = false;
					costs[dir] = side + side;
				} else if (visited.contains(new StringBuffer().append(cellX).append("").append(cellY)
						.toString())) {
					costs[dir] = side + side;
				} else {
					byte[] tile;
					try {
						tile = this.extendedTiles[cellY * side + cellX];
					} catch (final Exception ex) {
						return null;
					}
					if (tile != null && !isTileBlocked(tile[0], tile[1], false, false)) {
						candidates[dir] = new byte[4];
						candidates[dir][0] = tile[0];
						candidates[dir][1] = tile[1];
						candidates[dir][2] = cellX;
						candidates[dir][3] = cellY;
						costs[dir] = pathCost(cellX, cellY, destX, destY, x, y);
					} else {
						costs[dir] = side + side;
					}
				}
			} else {
				costs[dir] = side + side;
			}
		}
		int minValue = costs[0];
		int minIndex = 0;
		for (int dir = 0; dir < 4; ++dir) {
			if (costs[dir] < minValue) {
				minIndex = dir;
				minValue = costs[dir];
			}
		}
		if (this.recordTargets) {
			this.bestPathX = cells[minIndex][0];
			this.bestPathY = cells[minIndex][1];
			this.recordTargets = false;
		}
		return candidates[minIndex];
	}

	/**
	 * Manhattan distance on the grid, plus 1 for a step that moves away from the target along the
	 * axis where the current cell already lines up. From (4,4) toward (4,2), the step to (4,5)
	 * costs 3 + 1 = 4 and the step to (4,3) costs 1.
	 */
	private static int pathCost(final byte x, final byte y, final byte tx,
			final byte ty, final byte px, final byte py) {
		int cost = Math.abs(tx - x) + Math.abs(ty - y);
		if (px == tx) {
			if (py > ty && y > py) {
				++cost;
			} else if (py < ty && y < py) {
				++cost;
			}
		} else if (py == ty) {
			if (px > tx && x > px) {
				++cost;
			} else if (px < tx && x < px) {
				++cost;
			}
		}
		return cost;
	}

	/**
	 * Returns the other direction pair: 0 and 1 are opposites, as are 2 and 3, so this gives the
	 * two directions off dir's axis.
	 */
	private static byte[] getSideDirections(final byte dir) {
		final byte[] sides = new byte[2];
		switch (dir) {
		case 0:
		case 1: {
			sides[0] = 2;
			sides[1] = 3;
			break;
		}
		case 2:
		case 3: {
			sides[0] = 0;
			sides[1] = 1;
			break;
		}
		default:
			break;
		}
		return sides;
	}

	/**
	 * One step on a side by side grid: 0 up, 1 down, 2 left, 3 right in grid rows and columns;
	 * null at the edge.
	 */
	private static byte[] stepInDirection(final byte x, final byte y, final byte dir,
			final byte side) {
		switch (dir) {
		case 0: {
			if (y > 0) {
				return new byte[] { x, (byte) (y - 1) };
			}
			break;
		}
		case 1: {
			if (y < side - 1) {
				return new byte[] { x, (byte) (y + 1) };
			}
			break;
		}
		case 2: {
			if (x % side > 0) {
				return new byte[] { (byte) (x - 1), y };
			}
			break;
		}
		case 3: {
			if (x % side < side - 1) {
				return new byte[] { (byte) (x + 1), y };
			}
			break;
		}
		default:
			break;
		}
		return null;
	}

	/**
	 * Shows the loading screen and leaves the actual work to run(), which loads for nextScreen on
	 * its next pass.
	 */
	private void switchToScreen(final byte nextScreen) {
		screenState = 0;
		BattleCanvas.nextScreen = nextScreen;
		this.repaint();
	}

	/**
	 * Enters the battle with the script in control and starts its first command.
	 */
	private void startGame() throws Exception {
		screenState = 2;
		subState = 4;
		scriptRunning = true;
		this.runNextEvent();
	}

	/**
	 * Queues the level's script followed by the end code, which finishBattle handles.
	 */
	private void loadBattleData(final byte battleType) {
		this.scriptItems = null;
		if (this.commandQueue == null) {
			this.commandQueue = new Vector();
		} else {
			this.commandQueue.removeAllElements();
		}
		this.loadEventScript(battleType);
		final int end = this.scriptItems.length;
		for (int i = 0; i < end; ++i) {
			this.commandQueue.addElement(this.scriptItems[i]);
		}
		this.commandQueue.addElement("-111");
	}

	/**
	 * Clears the battle and loads screen 5, which updateScreenState maps to the title.
	 */
	private void returnToTitle() {
		BattleCanvas.menuCursor = 0;
		this.switchToScreen((byte) 5);
		this.clearBattle();
	}

	/**
	 * Game over waits for its darkening fade before showing text.
	 */
	private void openGameOver() {
		screenState = 5;
		setFadeMode(true);
	}

	private void openEnding() {
		final String[] labels = { TextStrings.strThanks, TextStrings.strComingSoon, "", TextStrings.strMoreGamesB, TextStrings.strMoreGamesUrlB };
		final int lineH = TextRenderer.smallFont.getHeight();
		this.menuWidget = new TextMenu(labels, 10, 9, TextRenderer.width - 30,
				lineH, (TextRenderer.height - 10) / lineH - 2, TextRenderer.smallFont);
		this.menuWidget.init();
		this.menuWidget.layout();
		screenState = 12;
		setFadeMode(true);
	}

	private void openResultScreen() {
		screenState = 6;
		setFadeMode(true);
	}

	/**
	 * Level 0 then loads through screen 2, which also writes the save.
	 */
	private void startNewGame() {
		this.levelIndex = 0;
		this.switchToScreen((byte) 2);
	}

	/**
	 * Hands control from the script to the player, or to the ending on level 4, and drops the
	 * script data.
	 */
	private void finishBattle() {
		scriptRunning = false;
		switch (this.levelIndex) {
		case 4: {
			this.openEnding();
			break;
		}
		default: {
			this.selectFirstUnit();
			break;
		}
		}
		this.scriptItems = null;
		this.commandQueue = null;
	}

	/**
	 * Five levels, 0 to 4; after the last, the ending opens instead of another load.
	 */
	private void advanceStage() {
		++this.levelIndex;
		if (this.levelIndex >= 5) {
			this.openEnding();
			return;
		}
		this.switchToScreen((byte) 2);
	}

	// script commands: "-109" select unit and facing, "-108" dialogue lines,
	// "2" move units, "8" attack
	private void loadEventScript(final int levelId) {
		switch (levelId) {
		case 0: {
			final String[] firstTalk = { new StringBuffer().append(-2).append(TextStrings.dlgCityFate).toString(),
					new StringBuffer().append(-6).append(TextStrings.dlgWorriedBrother).toString(),
					new StringBuffer().append(-6).append(TextStrings.dlgSomeone).toString() };
			final String[] secondTalk = { new StringBuffer().append(-8).append(TextStrings.dlgHeyGuangming).toString(),
					new StringBuffer().append(-2).append(TextStrings.dlgLookSee).toString() };
			// Dialogue entries are String arrays whose lines begin with the speaker's unitId;
			// showDialogLine takes the id up to the first ':'.
			this.scriptItems = new Object[] {
					"-108", firstTalk,
					"-109", "-8", "1", "-108", secondTalk
			};
			return;
		}
		case 1: {
			final String[] firstTalk = { new StringBuffer().append(-2).append(TextStrings.dlgDontRun).toString(),
					new StringBuffer().append(-8).append(TextStrings.dlgNotAfraid).toString() };
			final String[] secondTalk = { new StringBuffer().append(-8).append(TextStrings.dlgFriendsNearby).toString(),
					new StringBuffer().append(-8).append(TextStrings.dlgLeaveAlive).toString(),
					new StringBuffer().append(-2).append(TextStrings.dlgAskSomething).toString(),
					new StringBuffer().append(-8).append(TextStrings.dlgNoWay).toString(),
					new StringBuffer().append(-2).append(TextStrings.dlgMakeYouTalk).toString() };
			// A move command "2" gives a count, then per unit its unitId and {x, y, active};
			// active 1 makes that unit activeUnit.
			this.scriptItems = new Object[] {
					"2", "1", "-8",
					new byte[] { 7, 17, 1 }, "2", "1", "-2",
					new byte[] { 10, 24, 1 }, "-108",
					firstTalk, "-109", "-8", "1", "-108", secondTalk
			};
			return;
		}
		case 2: {
			final String[] talk = { new StringBuffer().append(-6).append(TextStrings.dlgScary).toString(),
					new StringBuffer().append(-6).append(TextStrings.dlgSomethingMoves).toString(),
					new StringBuffer().append(-2).append(TextStrings.dlgStayBehind).toString() };
			this.scriptItems = new Object[] {
					"-109", "-6", "1", "-108", talk, "-109", "-6",
					"2", "-109", "-2", "2", };
			return;
		}
		case 3: {
			final String[] firstTalk = { new StringBuffer().append(-2).append(TextStrings.dlgYouAre).toString(),
					new StringBuffer().append(-2).append(TextStrings.dlgYouAreHuanmie).toString(),
					new StringBuffer().append(-2).append(TextStrings.dlgWhatHappenedYou).toString(),
					new StringBuffer().append(-5).append(TextStrings.dlgHumans).toString(),
					new StringBuffer().append(-5).append(TextStrings.dlgLunch).toString() };
			final String[] secondTalk = { new StringBuffer().append(-2).append(TextStrings.dlgWakeUp).toString(),
					new StringBuffer().append(-5).append(TextStrings.dlgHaha).toString() };
			this.scriptItems = new Object[] {
					"2", "1", "-2",
					new byte[] { 10, 18, 1 }, "2", "1", "-2",
					new byte[] { 8, 21, 1 }, "2", "1", "-2",
					new byte[] { 7, 16, 1 }, "2", "1", "-2",
					new byte[] { 8, 10, 1 }, "2", "1", "-2",
					new byte[] { 7, 7, 1 }, "-109",
					"-2", "0", "-108", firstTalk, "-109", "-5", "1",
					"-108", secondTalk
			};
			return;
		}
		case 4: {
			this.scriptItems = new Object[] { "-109" };
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Runs the command at the head of the queue and removes it with its arguments. Commands that
	 * start an animation return at once; drawScriptStep calls this again when the animation is
	 * over.
	 */
	private void runNextEvent() throws Exception {
		if (this.commandQueue.size() <= 0) {
			return;
		}
		if (this.scriptBusy) {
			return;
		}
		this.scriptBusy = true;
		subState = 4;
		// Codes are stored as strings and parsed as bytes, so every code and id must fit -128 to
		// 127.
		final byte parsedCode = Byte.parseByte((String) this.commandQueue.elementAt(0));
		this.lastCommand = parsedCode;
		this.commandQueue.removeElementAt(0);
		switch (parsedCode) {
		case -111: {
			this.finishBattle();
			this.scriptBusy = false;
			return;
		}
		case -109: {
			final byte unitId = Byte.parseByte((String) this.commandQueue.elementAt(0));
			this.commandQueue.removeElementAt(0);
			if (this.activeUnit != null) {
				this.activeUnit.selected = false;
			}
			this.activeUnit = this.findUnitById(unitId);
			this.activeUnit.setSelected(false);
			final byte facing = Byte.parseByte((String) this.commandQueue.elementAt(0));
			this.activeUnit.scriptFacing = facing;
			this.commandQueue.removeElementAt(0);
			this.resumeBattle();
			break;
		}
		case -108: {
			final String[] lines = (String[]) this.commandQueue
					.elementAt(0);
			this.commandQueue.removeElementAt(0);
			this.loadDialogue(lines);
			break;
		}
		case 2: {
			final byte count = Byte.parseByte((String) this.commandQueue.elementAt(0));
			this.commandQueue.removeElementAt(0);
			boolean activeFlag = false;
			Unit lastUnit = null;
			for (int i = 0; i < count; ++i) {
				final byte unitId = Byte.parseByte((String) this.commandQueue.elementAt(0));
				this.commandQueue.removeElementAt(0);
				final byte[] data = (byte[]) this.commandQueue.elementAt(0);
				lastUnit = this.findUnitById(unitId);
				this.resumeBattle();
				// Without an active flag in the batch, the last unit moved becomes activeUnit.
				if (data[2] == 1) {
					activeFlag = true;
					this.activeUnit = lastUnit;
					lastUnit.setSelected(false);
				}
				lastUnit.setPath(this.getPathTo(lastUnit, data[0], data[1]));
				this.commandQueue.removeElementAt(0);
			}
			if (!activeFlag) {
				this.activeUnit = lastUnit;
			}
			this.hoverUnit = null;
			break;
		}
		case 8: {
			final byte unitId = Byte.parseByte((String) this.commandQueue.elementAt(0));
			this.commandQueue.removeElementAt(0);
			this.activeUnit.selected = false;
			this.activeUnit = this.findUnitById(unitId);
			this.activeUnit.setSelected(false);
			this.resumeBattle();
			this.secondaryTarget = this.findUnitById(Byte.parseByte((String) this.commandQueue.elementAt(0)));
			// Scripted attacks deal a fixed 20 damage, whatever the facings.
			this.activeUnit.attackWith(this.secondaryTarget, (byte) 20);
			this.activeUnit.facing = getFacing((byte) this.activeUnit.tileX, (byte) this.activeUnit.tileY, (byte) this.secondaryTarget.tileX, (byte) this.secondaryTarget.tileY);
			this.commandQueue.removeElementAt(0);
			break;
		}
		default:
			break;
		}
		this.scriptBusy = false;
		this.lastCommand = parsedCode;
		this.waitTicks = 0;
	}

	/**
	 * Resets per-turn counters and shows turn banner 17 or 18, or whichever mode is given.
	 */
	private void enterPhase(final byte mode) {
		this.unitIndex = 0;
		subState = 4;
		this.delayTicks = 20;
		this.textStep = 0;
		this.mode = mode;
		this.waitTicks = 0;
		this.setViewport(0, 0, screenWidth, screenHeight);
		this.hoverUnit = null;
	}

	/**
	 * Script frame: letterbox, then wait for the last command's effect to finish before running
	 * the next one.
	 */
	private void drawScriptStep(final Graphics graphics) throws Exception {
		drawLetterbox(graphics, 40);
		switch (this.lastCommand) {
		case -109: {
			if (!this.offsetSaved) {
				this.activeUnit.facing = this.activeUnit.scriptFacing;
				this.runNextEvent();
			}
			break;
		}
		case 2: {
			if (!this.activeUnit.hasMoved) {
				this.runNextEvent();
			}
			break;
		}
		case 8: {
			if (!this.activeUnit.busy && !this.secondaryTarget.dying) {
				this.runNextEvent();
			}
			break;
		}
		case 10: {
			if (!this.targetUnit.busy && !this.secondaryTarget.dying) {
				this.selectEnemyUnit();
			}
			break;
		}
		default:
			break;
		}
		++this.waitTicks;
		this.hoverUnit = null;
	}

	/**
	 * Shows a turn banner and returns true when done. From delayTicks 20 it stays blank three
	 * frames (12, 4, -4), then shows the text while textStep counts 0 to 7, reporting done on the
	 * eighth text frame.
	 */
	private boolean drawBanner(final Graphics graphics, final byte phase) {
		final int bannerH = lineHeight + 22;
		final int bannerY = (screenHeight - bannerH) / 7 * 3;
		graphics.setColor(0);
		if (this.delayTicks > 0) {
			this.delayTicks -= 8;
		} else {
			final String bannerText = (phase == 17) ? TextStrings.strYourTurn : TextStrings.strEnemyTurn;
			drawShadowText(graphics, bannerText,
					screenWidth
							- BattleCanvas.dialogFont.textWidth(bannerText
									.toCharArray()) >> 1, bannerY + 5, 16777215, true);
			if (this.textStep >= 7) {
				return true;
			}
			++this.textStep;
			this.delayTicks = 0;
		}
		return false;
	}

	/**
	 * A line advances only after the widget reports its end (messageDone is refreshed each frame
	 * by drawDialogue). The key still goes to the widget so it can scroll.
	 */
	private void handleScriptKey(final int keyCode, final int gKey)
			throws Exception {
		if ((gKey == FIRE || keyCode == 22) && this.messageDone) {
			if (this.messageIndex < this.messageCount - 1) {
				++this.messageIndex;
				this.showDialogLine();
			} else {
				this.scriptWaiting = false;
				if (scriptRunning) {
					this.runNextEvent();
				} else {
					this.selectFirstUnit();
				}
			}
		}
		if (this.messageWidget != null) {
			this.messageWidget.handleKey(keyCode);
		}
	}

	/**
	 * Speaker name above the dialogue panel; messageDone is refreshed each frame from the widget
	 * so handleScriptKey knows the line has been read to its end.
	 */
	private void drawDialogue(final Graphics graphics) {
		final int panelH = lineHeight * 2 + 15;
		final int panelY = screenHeight - panelH;
		drawShadowText(graphics, new StringBuffer().append(getUnitName(this.speakerId))
				.append(":").toString(), 5, panelY
				- lineHeight - this.messageGap, 16776960, true);
		if (this.messageWidget != null) {
			this.messageWidget.draw(graphics);
			this.messageDone = this.messageWidget.isAtEnd();
		}
	}

	/**
	 * Switches to the dialogue subState and shows the first line; keys then go to handleScriptKey.
	 */
	private void loadDialogue(final String[] lines) throws Exception {
		this.hoverUnit = null;
		subState = 3;
		this.messageIndex = 0;
		this.scriptLines = lines;
		this.messageDone = false;
		this.messageCount = (byte) this.scriptLines.length;
		this.scriptWaiting = true;
		this.hasMessage = true;
		this.showDialogLine();
	}

	// a line "id:text" makes the unit with that id the speaker
	private void showDialogLine() {
		try {
			if (this.scriptLines[this.messageIndex].indexOf(":") != -1) {
				this.hasMessage = true;
			} else {
				this.hasMessage = false;
			}
			if (this.hasMessage) {
				this.hasMessage = false;
				final String line = this.scriptLines[this.messageIndex];
				this.speakerId = Byte.parseByte(line.substring(0,
						line.indexOf(":")));
				if (this.activeUnit != null) {
					this.activeUnit.selected = false;
				}
				this.activeUnit = this.findUnitById(this.speakerId);
				this.activeUnit.setSelected(false);
				// The speaker prefix is stripped in place, so the stored script line keeps only
				// its text.
				this.scriptLines[this.messageIndex] = this.scriptLines[this.messageIndex]
						.substring(this.scriptLines[this.messageIndex]
								.indexOf(":") + 1);
				final String text = this.scriptLines[this.messageIndex];
				this.messageWidget = new TextMenu(text,
						10,
						screenHeight
								- lineHeight * 2
								- 15 - this.messageGap,
						screenWidth - 20,
						lineHeight, 2, TextRenderer.smallFont);
				this.messageWidget.setStyle((byte) 0, 16777215, 0, 0);
				// A line needing more than one row has to be scrolled to its end before it can be
				// dismissed.
				if (this.messageWidget.lineCount > 1) {
					this.messageDone = false;
				}
			}
			return;
		} catch (final Exception ex) {
			System.out.println(this.scriptLines[this.messageIndex]);
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Frame loop: repaint, then, on the loading screen, the loading for nextScreen. Each pass
	 * sleeps frameDelay milliseconds; with 30 ms that is at most about 33 passes a second.
	 * Exceptions are printed and the loop goes on.
	 */
	public final void run() {
		while (running) {
			this.repaint(0, 0, screenWidth, screenHeight);
			try {
				++TextRenderer.wobbleIndex;
				switch (screenState) {
				case 0: {
					paused = false;
					switch (nextScreen) {
					case 0:
					case 6: {
						clearBattle();
						loadStep = -5;
						// Below 40 KB of free memory the step is skipped; screenState stays 0, so
						// the next pass clears and tries again.
						if (Runtime.getRuntime().freeMemory() / 1024L < 40L) {
							break;
						}
						loadStep = -6;
						final String loaded = readRecord(TextStrings.recRms, TextStrings.recRecord);
						// Missing records give the defaults: no save, music on and the default
						// layout.
						saveExists = loaded != null && loaded.equals(TextStrings.strZeroB);
						final String loadedMusic;
						musicEnabled = (loadedMusic = readRecord(TextStrings.recVibra, TextStrings.recClose)) == null
								|| !loadedMusic.equals(TextStrings.strOneB);
						final String loadedOption;
						defaultLayout = (loadedOption = readRecord(TextStrings.recCtrlB, TextStrings.recValueB)) == null
								|| !loadedOption.equals(TextStrings.strOneC);
						loadStep = -8;
						this.loadImages();
						this.updateScreenState();
						break;
					}
					case 2: {
						clearBattle();
						System.gc();
						this.loadLevel(false);
						// A new level is saved right after loading, so resume starts at this
						// level.
						this.saveGame();
						this.updateScreenState();
						break;
					}
					case 4: {
						clearBattle();
						System.gc();
						// The saved level index is read before the level loads, and true restores
						// the kept units from the store.
						this.loadGame();
						this.loadLevel(true);
						this.updateScreenState();
						break;
					}
					case 5: {
						clearBattle();
						this.updateScreenState();
						break;
					}
					default:
						break;
					}
					break;
				}
				default:
					break;
				}
				Thread.sleep(frameDelay);
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The battle opens in subState 14 with the lightening fade.
	 */
	private void startBattleScreen() {
		screenState = 2;
		subState = 14;
		this.setFadeMode(false);
	}

	/**
	 * Level 0 shows the story text first and waits for FIRE; other levels go straight to the
	 * battle.
	 */
	private void openIntroScreen() {
		switch (this.levelIndex) {
		case 0: {
			final String[] labels = { TextStrings.strStoryOld };
			final int lineH = TextRenderer.smallFont.getHeight();
			this.menuWidget = new TextMenu(labels, 10, 10, TextRenderer.width - 30,
					lineH, (TextRenderer.height - 50) / lineH - 2, TextRenderer.smallFont);
			this.menuWidget.init();
			this.menuWidget.layout();
			keyHeld = false;
			screenState = 4;
			this.setFadeMode(false);
			return;
		}
		default: {
			keyHeld = true;
			this.startBattleScreen();
			return;
		}
		}
	}

	/**
	 * Loads one level: the shared map data once, this level's map and units, then its script.
	 * loadState true restores player units from the save.
	 */
	private void loadLevel(final boolean loadState) throws Exception {
		this.splashImage = null;
		if (this.unitSheets != null) {
			for (int i = 0; i < this.unitSheets.length; ++i) {
				this.unitSheets[i] = null;
			}
		}
		this.scriptBusy = false;
		if (!this.resourcesLoaded) {
			this.resourcesLoaded = true;
			this.loadMapData("/0.mpd");
		}
		this.loadLevelMap("/0.bin", this.levelIndex, loadState);
		this.setViewport(0, 0, screenWidth, screenHeight);
		this.transitionActive = false;
		this.dimOverlay = false;
		this.dimBoard = false;
		this.loadBattleData(this.levelIndex);
	}

	/**
	 * Marks that a save exists, stores the level index and lets each player unit save itself.
	 */
	private void saveGame() throws Exception {
		SaveStore record;
		(record = new SaveStore()).open(TextStrings.recRmsB);
		record.updateEntry(TextStrings.recRecordB, TextStrings.strZeroC);
		this.saveExists = true;
		record.updateEntry(TextStrings.recPlan, new StringBuffer().append("").append(this.levelIndex).toString());
		record.close();
		for (int i = 0; i < this.playerUnits.size(); ++i) {
			((Unit) this.playerUnits.elementAt(i)).save();
		}
	}

	/**
	 * A missing level entry defaults to 0.
	 */
	private void loadGame() throws Exception {
		SaveStore record;
		(record = new SaveStore()).open(TextStrings.recRmsC);
		this.levelIndex = (byte) record.getInt(TextStrings.recPlanB, 0);
		record.close();
	}

	/**
	 * Missing icons are left null; slot 2 is never loaded.
	 */
	private void loadImages() throws Exception {
		BattleCanvas.loadStep = -1;
		this.spriteSetA = new AnimationPlayer("/2.d", "/2p");
		this.petSprite = new AnimationPlayer("/1.d", "/1p");
		this.petSprite.setAction(0);
		BattleCanvas.loadStep = -2;
		iconImages = new Image[9];
		for (int n = 0; n < 9; ++n) {
			BattleCanvas.loadStep = n;
			if (n != 2) {
				try {
					iconImages[n] = Image.createImage(new StringBuffer().append("/").append(n)
							.append(".png").toString());
				} catch (final Exception ex) {
				}
			}
		}
	}

	public static void drawTile(final DrawContext target, final int tileIndex,
			final int x, final int y) {
		target.drawImage(iconImages[tileIndex], x, y, 0);
	}

	/**
	 * Sets the next mode and starts the menu label spring-out through labelOffset.
	 */
	private void setUpcomingPhase(final byte phase) {
		labelOffset = 24;
		this.mode = phase;
		this.hoverUnit = null;
	}

	/**
	 * Draws soft-key icons only; a non-null label asks for the icon and its text is not drawn.
	 */
	private static void drawSoftKeys(final Graphics graphics, final String leftLabel,
			final String rightLabel) {
		final int keyY = screenHeight - 15;
		if (leftLabel != null) {
			drawTile(BattleCanvas.surface, 0, 7, keyY);
		}
		if (rightLabel != null) {
			drawTile(BattleCanvas.surface, 5, screenWidth - 24, keyY);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// labels around the unit: up, left, right and down
	private void drawUnitMenu(final Graphics graphics, final Unit unit,
			final String[] labels) {
		// Labels sit around the unit's screen position: index 0 above, 1 left, 2 right, 3 below,
		// the order handleGameKey maps UP, LEFT, RIGHT and DOWN to.
		final int menuX = unit.pixelX + this.mapOffsetX;
		final int menuY = unit.pixelY + this.mapOffsetY - unit.menuOffset;
		if (labels[0] != null) {
			this.drawMenuLabel(graphics, menuX - (TextRenderer.smallFont.stringWidth(labels[0]) >> 1), menuY - 25 - lineHeight + BattleCanvas.labelOffset, labels[0]);
		}
		if (this.mode == 4) {
			if (labels[1] != null) {
				this.drawMenuLabel(
						graphics,
						menuX - TextRenderer.smallFont.stringWidth(labels[1])
								+ BattleCanvas.labelOffset - 12, menuY - 10
								- (lineHeight >> 1), labels[1]);
			}
		} else if (labels[1] != null) {
			this.drawMenuLabel(
					graphics,
					menuX - TextRenderer.smallFont.stringWidth(labels[1])
							+ BattleCanvas.labelOffset - 12, menuY - 10
							- (lineHeight >> 1), labels[1]);
		}
		if (labels[2] != null) {
			this.drawMenuLabel(graphics, menuX + 13 - BattleCanvas.labelOffset, menuY - 10
					- (lineHeight >> 1), labels[2]);
		}
		if (labels[3] != null) {
			this.drawMenuLabel(graphics, menuX - (TextRenderer.smallFont.stringWidth(labels[3]) >> 1) - 2, menuY + 1 - BattleCanvas.labelOffset, labels[3]);
		}
		// labelOffset lasts one frame.
		BattleCanvas.labelOffset = 0;
	}

	private void drawMenuLabel(final Graphics graphics, final int x,
			final int y, final String text) {
		drawOutlinedText(graphics, text, x, y, Graphics.TOP | Graphics.LEFT, 15793920, 16716111);
	}

	/**
	 * Draws four diagonal copies in the outline colour under the text, then the text; returns its
	 * width.
	 */
	private static int drawOutlinedText(final Graphics graphics,
			final String text, final int x, final int y, final int anchor,
			final int outlineColor, final int fillColor) {
		final int textWidth = TextRenderer.smallFont.stringWidth(text);
		if (outlineColor >= 0) {
			graphics.setColor(outlineColor);
			graphics.drawString(text, x + 1, y - 1, anchor);
			graphics.drawString(text, x - 1, y + 1, anchor);
			graphics.drawString(text, x - 1, y - 1, anchor);
			graphics.drawString(text, x + 1, y + 1, anchor);
		}
		graphics.setColor(fillColor);
		graphics.drawString(text, x, y, anchor);
		return textWidth;
	}

	/**
	 * solid fills black; otherwise the fill goes through the DrawContext polygon call with a
	 * colour value that carries a top byte. Three nested rectangles then form the border.
	 */
	private static boolean drawFrame(final Graphics graphics, final DrawContext surf,
			final int x, final int y, final int w, final int h,
			final boolean solid) {
		if (solid) {
			graphics.setColor(0);
			graphics.fillRect(x, y, w, h);
		} else {
			surf.fillPolygon(new int[] { x, x + w,
					x + w, x }, new int[] { y,
					y, y + h, y + h },
					-1442840576);
		}
		graphics.setColor(16312082);
		graphics.drawRect(x, y, w, h);
		graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
		graphics.setColor(9873722);
		graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
		return false;
	}

	/**
	 * Starts a fade from its first value and clears fadeDone so key handlers wait for it.
	 */
	private void setFadeMode(final boolean fadingIn) {
		BattleCanvas.fadeIn = fadingIn;
		BattleCanvas.fadeAlpha = (fadingIn ? 0 : -301989888);
		BattleCanvas.fadeActive = true;
		BattleCanvas.fadeDone = false;
	}

	// steps the alpha of the fade overlay; true once the fade is complete
	private static boolean fadeStep(final Graphics graphics, final int x,
			final int y, final int w, final int h) {
		// Fade in starts from 0 and adds 0x22000000 each frame; after 7 frames the top byte
		// reaches 0xEE, the area is filled black and fadeDone is set. Fade out starts at the 0xEE
		// value and subtracts the same step; after 6 frames the top byte is 0x22 and it is done.
		if (BattleCanvas.fadeActive) {
			if (BattleCanvas.fadeIn) {
				if ((BattleCanvas.fadeAlpha & ~0xffffff) == -301989888) {
					graphics.setColor(0);
					graphics.fillRect(x, y, w, h);
					BattleCanvas.fadeDone = true;
					return true;
				}
				surface.fillPolygon(new int[] { x, x + w, x + w, x },
						new int[] { y, y, y + h, y + h },
						BattleCanvas.fadeAlpha);
				BattleCanvas.fadeAlpha += 570425344;
			} else {
				if ((BattleCanvas.fadeAlpha & ~0xffffff) == 570425344) {
					BattleCanvas.fadeDone = true;
					return true;
				}
				surface.fillPolygon(new int[] { x, x + w, x + w, x },
						new int[] { y, y, y + h, y + h },
						BattleCanvas.fadeAlpha);
				BattleCanvas.fadeAlpha -= 570425344;
			}
		}
		return false;
	}

	/**
	 * With shadow, eight black copies one pixel around the text form an outline before the
	 * coloured text.
	 */
	public static final void drawShadowText(final Graphics graphics,
			final String text, final int x, final int y, final int color,
			final boolean shadow) {
		if (shadow) {
			graphics.setColor(0);
			graphics.drawString(text, x + 1, y + 1, 0);
			graphics.drawString(text, x + 1, y - 1, 0);
			graphics.drawString(text, x - 1, y + 1, 0);
			graphics.drawString(text, x - 1, y - 1, 0);
			graphics.drawString(text, x, y + 1, 0);
			graphics.drawString(text, x, y - 1, 0);
			graphics.drawString(text, x + 1, y, 0);
			graphics.drawString(text, x - 1, y, 0);
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, 0);
	}

	private static void drawPanel(final Graphics graphics, final int x,
			final int y, final int w, final int h) {
		drawFrame(graphics, BattleCanvas.surface, x, y, w, h, false);
	}

	/**
	 * Opens the named store, writes one entry and closes it.
	 */
	private static void saveRecord(final String name, final String key,
			final String data) throws Exception {
		SaveStore record;
		(record = new SaveStore()).open(name);
		record.updateEntry(key, data);
		record.close();
	}

	/**
	 * Returns the stored value for key, or whatever getValue gives when it is missing.
	 */
	private static String readRecord(final String name, final String key)
			throws Exception {
		final SaveStore record = new SaveStore();
		BattleCanvas.loadStep = -10;
		record.open(name);
		final String data = record.getValue(key);
		record.close();
		return data;
	}

	/**
	 * Picks the screen after loading: 0 and 5 the title, 2 and 4 the level intro, 6 the splash; 3
	 * leaves the loading screen on.
	 */
	private void updateScreenState() {
		switch (nextScreen) {
		case 0:
		case 5: {
			screenState = 3;
			break;
		}
		case 2: {
			this.openIntroScreen();
			return;
		}
		case 3: {
			return;
		}
		case 4: {
			this.openIntroScreen();
			return;
		}
		case 6: {
			screenState = 13;
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Draws a five-row white triangle: direction 0 widens by two pixels per row from the top, any
	 * other direction narrows.
	 */
	public static void drawArrow(final Graphics graphics, final int x,
			final int y, final byte direction) {
		graphics.setColor(16777215);
		int arrowX = (direction == 0) ? (x + 4) : x;
		int arrowY = y;
		int arrowLen = (direction == 0) ? 1 : 9;
		for (int i = 0; i < 5; ++i) {
			graphics.drawLine(arrowX, arrowY, arrowX + arrowLen, arrowY);
			if (direction == 0) {
				--arrowX;
			} else {
				++arrowX;
			}
			++arrowY;
			if (direction == 0) {
				arrowLen += 2;
			} else {
				arrowLen -= 2;
			}
		}
	}

	/**
	 * Layout: tile width, tile height, sheet columns and rows as bytes. Then sheet cells of
	 * width*height shorts are skipped, followed by a tile type count byte and its tile type bytes,
	 * flag bytes (1 means blocked), code bytes and one skipped byte per type. After that come an
	 * object type count byte, one readObjectData record per type, and two trailing bytes. Terrain
	 * images load as /m0.png, /m1.png and so on.
	 */
	private void loadMapData(final String name) throws Exception {
		final InputStream stream = this.getClass().getResourceAsStream(name);
		final DataInputStream in = new DataInputStream(stream);
		System.out.println(in.available());
		this.tileWidth = in.readByte();
		this.tileHeight = in.readByte();
		this.sheetCols = in.readByte();
		this.sheetRows = in.readByte();
		// Tile pixels in the file are skipped; the terrain comes from the separate images.
		final int sheetCount = this.sheetCols * this.sheetRows;
		this.tileCount = (byte) (this.sheetCols * this.sheetRows);
		for (int n = 0; n < sheetCount; ++n) {
			final int cellCount = this.tileWidth * this.tileHeight;
			for (int i = 0; i < cellCount; ++i) {
				in.readShort();
			}
		}
		this.terrainImages = new Image[sheetCount];
		for (int n = 0; n < sheetCount; ++n) {
			this.terrainImages[n] = Image.createImage(new StringBuffer()
					.append("/m").append(n).append(".png").toString());
		}
		final byte tileTypeCount = in.readByte();
		this.tileFlags = new boolean[tileTypeCount];
		this.tileTypes = new byte[tileTypeCount];
		this.tileCodes = new byte[tileTypeCount];
		this.tileTypes = readBytes(in, tileTypeCount);
		for (int i = 0; i < tileTypeCount; ++i) {
			final byte flag = in.readByte();
			this.tileFlags[i] = (flag == 1);
		}
		this.tileCodes = readBytes(in, tileTypeCount);
		in.skip(tileTypeCount);
		final byte objectTypeCount = in.readByte();
		this.objectOffsetX = new int[objectTypeCount];
		this.objectOffsetY = new int[objectTypeCount];
		this.objectMoveSteps = new byte[objectTypeCount];
		this.objectTurnSteps = new byte[objectTypeCount];
		this.objectImageOffsetX = new byte[objectTypeCount];
		this.objectImageOffsetY = new byte[objectTypeCount];
		this.objectShapes = new byte[objectTypeCount][];
		this.objectShapeW = new byte[objectTypeCount];
		this.objectShapeH = new byte[objectTypeCount];
		this.objectHeights = new byte[objectTypeCount];
		for (int i = 0; i < objectTypeCount; ++i) {
			this.readObjectData(in, i);
		}
		in.readByte();
		in.readByte();
		in.close();
	}

	/**
	 * Code of the terrain at (x, y); 0 past the end of the map or for a tile with no terrain.
	 */
	private byte getTileValue(final int x, final int y) {
		int index;
		if ((index = y * this.mapWidth + x) >= this.tileMap.length) {
			return 0;
		}
		final byte tileValue;
		if ((tileValue = this.tileMap[index]) < this.tileCount
				&& tileValue >= 0) {
			return this.tileCodes[tileValue];
		}
		return 0;
	}

	// walks two rows at a time past tiles with code 1
	private byte[] findFreeTile(final int x, final int y, final byte direction,
			final boolean stopAfterFirst) {
		// Jumps keep x and move two rows, so the row parity and column alignment stay the same.
		// Directions 0 and 3 go up, 1 and 2 down; the third byte counts jumps, and stopAfterFirst
		// limits the search to one.
		int cursor = y;
		byte steps = 0;
		switch (direction) {
		case 0:
		case 3: {
			do {
				cursor -= 2;
				++steps;
				if (cursor <= 0) {
					return null;
				}
				if (this.getTileValue(x, cursor) == 0 && !this.isTileBlocked(x, cursor, false, true)) {
					return new byte[] { (byte) x, (byte) cursor, steps };
				}
			} while (!stopAfterFirst);
			return null;
		}
		case 1:
		case 2: {
			do {
				cursor += 2;
				++steps;
				if (cursor >= this.mapHeight - 1) {
					return null;
				}
				if (this.getTileValue(x, cursor) == 0 && !this.isTileBlocked(x, cursor, false, true)) {
					return new byte[] { (byte) x, (byte) cursor, steps };
				}
			} while (!stopAfterFirst);
			return null;
		}
		default:
			return null;
		}
	}

	/**
	 * Coordinates must be on the map; the index is y*mapWidth+x with no bounds test. Unless
	 * tileOnly is set, blockedTiles decides first. A tile is passable when it has valid terrain or
	 * an overlay object. With checkMark, a tile occupied in unitMap also counts as blocked.
	 */
	private boolean isTileBlocked(final int x, final int y,
			final boolean checkMark, final boolean tileOnly) {
		final int index = y * this.mapWidth + x;
		if (tileOnly) {
			if (tileMap[index] < 0 && tileMap[index] >= tileCount
					&& overlayMap[index] == -128) {
				return true;
			}
		} else if (blockedTiles[index]) {
			return true;
		}
		byte tileValue;
		if ((tileValue = tileMap[index]) >= 0 && tileValue < tileCount
				|| overlayMap[index] != -128) {
			if (checkMark && unitMap[index] != -128) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Only the width and height are stored; x and y are ignored.
	 */
	private void setViewport(final int x, final int y, final int w, final int h) {
		this.viewWidthPx = w;
		this.viewHeightPx = h;
	}

	/**
	 * File layout: a level count byte, then per level width and height bytes, width * height tile
	 * bytes, an int object count with that many type, x and y bytes, and an int unit count with
	 * the same three arrays. Other levels are skipped; the chosen one fills the map arrays and
	 * creates its units.
	 */
	private void loadLevelMap(final String name, final int section,
			final boolean isSaved) throws Exception {
		DataInputStream in;
		final byte levelCount = (in = new DataInputStream(this
				.getClass().getResourceAsStream(name))).readByte();
		int i = 0;
		while (i < levelCount) {
			this.mapWidth = in.readByte();
			this.mapHeight = in.readByte();
			if (i != section) {
				in.skip(this.mapWidth * this.mapHeight);
				int overlayCount;
				if ((overlayCount = in.readInt()) > 0) {
					in.skip(overlayCount * 3);
				}
				int unitCount;
				if ((unitCount = in.readInt()) > 0) {
					in.skip(unitCount * 3);
				}
				i++;
				continue;
			}
			this.tileMap = null;
			this.highlightMap = null;
			this.markMap = null;
			this.markMap = new byte[this.mapWidth][];
			for (int k = 0; k < this.mapWidth; ++k) {
				this.markMap[k] = new byte[this.mapHeight];
			}
			this.highlightMap = new byte[this.mapWidth][];
			for (int k = 0; k < this.mapWidth; ++k) {
				this.highlightMap[k] = new byte[this.mapHeight];
			}
			this.tileMap = new byte[this.mapWidth * this.mapHeight];
			this.tileMap = readBytes(in, this.tileMap.length);
			this.overlayMap = null;
			this.overlayMap = new byte[this.mapWidth * this.mapHeight];
			final int overlayCount = in.readInt();
			this.blockedTiles = null;
			this.blockedTiles = new boolean[this.mapWidth * this.mapHeight];
			if (overlayCount > 0) {
				final byte[] overlayTypes = readBytes(in, overlayCount);
				final byte[] obstX = readBytes(in, overlayCount);
				final byte[] obstY = readBytes(in, overlayCount);
				for (int k = 0; k < this.overlayMap.length; ++k) {
					this.overlayMap[k] = -128;
				}
				for (int k = 0; k < overlayCount; ++k) {
					this.overlayMap[obstY[k] * this.mapWidth + obstX[k]] = overlayTypes[k];
					byte curY = obstY[k];
					byte curX = obstX[k];
					// From the placed tile the object walks objectTurnSteps in direction 1 and
					// objectMoveSteps in direction 2 to the corner where its shape starts.
					for (int s = 0; s < this.objectTurnSteps[overlayTypes[k]]; ++s) {
						final byte[] moved;
						if ((moved = getNeighborCoords(curX, curY,
								(byte) 1)) != null) {
							curX = moved[0];
							curY = moved[1];
						}
					}
					for (int s = 0; s < this.objectMoveSteps[overlayTypes[k]]; ++s) {
						final byte[] moved = getNeighborCoords(curX,
								curY, (byte) 2);
						curX = moved[0];
						curY = moved[1];
					}
					final byte shapeW = this.objectShapeW[overlayTypes[k]];
					final byte shapeH = this.objectShapeH[overlayTypes[k]];
					// mark the tiles covered by the object's shape as blocked
					int rowX = curX;
					// Each shape row runs up and to the right on the staggered grid, one row up
					// per cell and one column right after each odd row; each new row starts one
					// row up and, after an even row, one column left.
					for (int row = 0; row < shapeH; ++row) {
						final int rowStartY;
						int cellY = rowStartY = curY - row;
						int cellX = rowX;
						for (int colOff = 0; colOff < shapeW; ++colOff) {
							if (this.objectShapes[overlayTypes[k]][row
									* shapeW + colOff] == 1 && cellX >= 0
									&& cellX < this.mapWidth
									&& cellY >= 0
									&& cellY < this.mapHeight) {
								this.blockedTiles[cellY * this.mapWidth
										+ cellX] = true;
							}
							if (cellY % 2 != 0) {
								++cellX;
							}
							--cellY;
						}
						if (rowStartY % 2 == 0) {
							--rowX;
						}
					}
				}
			}
			// Kept units are moved aside before this level's units replace them in unitsById.
			this.moveUnitsToSaved();
			this.playerUnits = new Vector();
			this.enemyUnits = new Vector();
			final int unitCount = in.readInt();
			this.unitMap = null;
			this.unitMap = new byte[this.mapWidth * this.mapHeight];
			for (int k = 0; k < this.unitMap.length; ++k) {
				this.unitMap[k] = -128;
			}
			if (unitCount > 0) {
				final byte[] unitTypes = readBytes(in, unitCount);
				final byte[] unitXs = readBytes(in, unitCount);
				final byte[] unitYs = readBytes(in, unitCount);
				if (this.unitSheets == null) {
					this.unitSheets = new Image[4];
				}
				if (this.unitPortraits == null) {
					this.unitPortraits = new Image[4];
				}
				for (int k = 0; k < unitCount; ++k) {
					this.createUnit((byte) k, unitTypes[k], unitXs[k],
							unitYs[k], isSaved);
				}
			}
			// Final blocking pass: a tile with no terrain and no object is blocked; otherwise
			// terrain flags add to what object shapes already blocked.
			for (int k = 0; k < this.mapWidth * this.mapHeight; ++k) {
				final byte tileValue;
				if ((tileValue = this.tileMap[k]) < 0 && !this.blockedTiles[k]
						&& this.overlayMap[k] == -128) {
					this.blockedTiles[k] = true;
				} else if (tileValue >= 0 && tileValue < this.tileFlags.length
						&& !this.blockedTiles[k]) {
					this.blockedTiles[k] = this.tileFlags[tileValue];
				}
			}
			break;
		}
		in.close();
	}

	/**
	 * Types 2 and 11 go to playerUnits, types 4 and 5 to enemyUnits, and other types create
	 * nothing. Portraits are cached by slot, so a later level reuses them.
	 */
	private void createUnit(final byte index, final int type, final int tileX,
			final int tileY, final boolean isSaved) throws Exception {
		Unit enemyUnit = null;
		Unit playerUnit = null;
		Unit savedUnit = null;
		switch (type) {
		case 2: {
			if ((this.unitSheets[1]) == null) {
				this.unitSheets[1] = Image.createImage("/gjp");
			}
			if (savedUnitsById.get("-2") != null) {
				savedUnit = (Unit) savedUnitsById.get("-2");
			}
			playerUnit = this.createUnitObject(
					new AnimationPlayer("/gj", this.unitSheets[1]), index,
					(byte) (-2), 2, false, tileX, tileY);
			if ((this.unitPortraits[1]) == null) {
				this.unitPortraits[1] = Image.createImage("/gjp.png");
			}
			playerUnit.sheet.sprite.portrait = this.unitPortraits[1];
			// A resumed game restores the unit's saved values instead of the starting ones.
			if (isSaved) {
				playerUnit.restore();
				break;
			}
			playerUnit.weaponA = 1;
			playerUnit.weaponB = 0;
			playerUnit.charge = 20;
			break;
		}
		case 4: {
			if ((this.unitSheets[2]) == null) {
				this.unitSheets[2] = Image.createImage("/klp");
			}
			enemyUnit = this.createUnitObject(
					new AnimationPlayer("/kl", this.unitSheets[2]), index,
					(byte) (-8), 1, true, tileX, tileY);
			if ((this.unitPortraits[2]) == null) {
				this.unitPortraits[2] = Image.createImage("/klp.png");
			}
			enemyUnit.sheet.sprite.portrait = this.unitPortraits[2];
			enemyUnit.setLevel((byte) 2);
			break;
		}
		case 5: {
			if ((this.unitSheets[3]) == null) {
				this.unitSheets[3] = Image.createImage("/hmp");
			}
			enemyUnit = this.createUnitObject(
					new AnimationPlayer("/hm", this.unitSheets[3]), index,
					(byte) (-5), 4, true, tileX, tileY);
			if ((this.unitPortraits[3]) == null) {
				this.unitPortraits[3] = Image.createImage("/hmp.png");
			}
			enemyUnit.sheet.sprite.portrait = this.unitPortraits[3];
			break;
		}
		case 11: {
			if ((this.unitSheets[0]) == null) {
				this.unitSheets[0] = Image.createImage("/hrp");
			}
			if (savedUnitsById.get("-6") != null) {
				savedUnit = (Unit) savedUnitsById.get("-6");
			}
			playerUnit = this.createUnitObject(
					new AnimationPlayer("/hr", this.unitSheets[0]), index,
					(byte) (-6), 1, false, tileX, tileY);
			if ((this.unitPortraits[0]) == null) {
				this.unitPortraits[0] = Image.createImage("/hrp.png");
			}
			playerUnit.sheet.sprite.portrait = this.unitPortraits[0];
			if (isSaved) {
				playerUnit.restore();
				break;
			}
			playerUnit.setLevel((byte) 1);
			break;
		}
		default:
			break;
		}
		// unitsById is keyed by the decimal creation index, the same value unitMap holds.
		if (enemyUnit != null) {
			BattleCanvas.unitsById.put(new StringBuffer().append("").append(index)
					.toString(), enemyUnit);
			this.enemyUnits.addElement(enemyUnit);
		}
		if (playerUnit != null) {
			// carry the progress of the kept units over from the previous level
			if (savedUnit != null && !isSaved && this.levelIndex > 0) {
				playerUnit.level = savedUnit.level;
				playerUnit.setLevel(playerUnit.level);
				playerUnit.exp = savedUnit.exp;
				playerUnit.charge = savedUnit.charge;
				playerUnit.weaponA = savedUnit.weaponA;
				playerUnit.weaponB = savedUnit.weaponB;
			}
			BattleCanvas.unitsById.put(new StringBuffer().append("").append(index)
					.toString(), playerUnit);
			this.playerUnits.addElement(playerUnit);
		}
	}

	/**
	 * Display name for a unitId; unknown ids show "***".
	 */
	private static String getUnitName(final int unitType) {
		switch (unitType) {
		case -12: {
			return TextStrings.nameNukui;
		}
		case -8: {
			return TextStrings.nameSkeleton;
		}
		case -6: {
			return TextStrings.nameQingyi;
		}
		case -5: {
			return TextStrings.nameHuanmie;
		}
		case -3: {
			return TextStrings.nameBigYaksha;
		}
		case -2: {
			return TextStrings.nameGuangming;
		}
		default: {
			return "***";
		}
		}
	}

	/**
	 * Scans all units for a unitId, not a creation index; if two units share one, the Hashtable's
	 * enumeration order decides, which is unspecified.
	 */
	private Unit findUnitById(final byte id) {
		final Enumeration entries = BattleCanvas.unitsById.keys();
		while (entries.hasMoreElements()) {
			final Object key = entries.nextElement();
			final Unit unit;
			if ((unit = (Unit) BattleCanvas.unitsById.get(key)).unitId == id) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * Moves units with unitId -2 and -6 into a fresh savedUnitsById and empties unitsById.
	 */
	private void moveUnitsToSaved() {
		this.savedUnitsById = new Hashtable();
		final Enumeration ids = BattleCanvas.unitsById.keys();
		while (ids.hasMoreElements()) {
			final Object key = ids.nextElement();
			final Unit unit;
			if ((unit = (Unit) BattleCanvas.unitsById.get(key)).unitId != -2
					&& unit.unitId != -6) {
				continue;
			}
			this.savedUnitsById.put(new StringBuffer().append(unit.unitId)
					.append("").toString(), unit);
		}
		BattleCanvas.unitsById.clear();
	}

	/**
	 * Builds a unit with its sheet and start level, places it on its tile and sets up its sprite.
	 */
	private Unit createUnitObject(final AnimationPlayer sheet, final byte id,
			final byte unitId, final int startLevel, final boolean prepared,
			final int tileX, final int tileY) {
		Unit unit;
		(unit = new Unit(this, id, unitId)).sheet = sheet;
		unit.init((byte) startLevel, prepared);
		unit.tileX = tileX;
		unit.tileY = tileY;
		unit.initSprite();
		return unit;
	}

	/**
	 * Each frame every unit is refreshed, except a frame that restores the saved view offset
	 * instead.
	 */
	private void updateUnits() {
		if (this.offsetSaved) {
			this.mapOffsetX = this.savedOffsetX;
			this.mapOffsetY = this.savedOffsetY;
			this.offsetSaved = false;
			return;
		}
		final Enumeration ids = BattleCanvas.unitsById.keys();
		while (ids.hasMoreElements()) {
			final Object key = ids.nextElement();
			((Unit) BattleCanvas.unitsById.get(key)).refresh();
		}
	}

	/**
	 * With 32 by 16 tiles and a 128 by 149 view, tile (3,5) is at x 96 + 16 + 16 = 128 and y 40 +
	 * 8 = 48, giving offsets -64 and 26. The same offsets are kept for updateUnits to restore.
	 */
	public final void centerViewOn(final byte tileX, final byte tileY) {
		int pixelX = tileX * this.tileWidth + this.tileWidth / 2;
		if (tileY % 2 != 0) {
			pixelX += this.tileWidth / 2;
		}
		this.mapOffsetX = -pixelX + this.viewWidthPx / 2;
		final int pixelY = tileY * (this.tileHeight / 2) + this.tileHeight / 2;
		this.mapOffsetY = -pixelY + screenHeight / 2;
		this.savedOffsetX = -pixelX + this.viewWidthPx / 2;
		this.savedOffsetY = -pixelY + screenHeight / 2;
	}

	/**
	 * Record: two ints of offsets, an int count and that many shorts skipped, seven bytes (move
	 * steps, turn steps, image offsets, shape width and height, height), then the shape bytes. The
	 * five object images are loaded again for each record.
	 */
	private void readObjectData(final DataInputStream in, final int objectIndex)
			throws Exception {
		this.objectOffsetX[objectIndex] = in.readInt();
		this.objectOffsetY[objectIndex] = in.readInt();
		final int imageCount = in.readInt();
		for (int i = 0; i < imageCount; ++i) {
			in.readShort();
		}
		this.objectImages = new Image[5];
		for (int i = 0; i < 5; ++i) {
			this.objectImages[i] = Image.createImage(new StringBuffer()
					.append("/b").append(i).append(".png").toString());
		}
		this.objectMoveSteps[objectIndex] = in.readByte();
		this.objectTurnSteps[objectIndex] = in.readByte();
		this.objectImageOffsetX[objectIndex] = in.readByte();
		this.objectImageOffsetY[objectIndex] = in.readByte();
		this.objectShapeW[objectIndex] = in.readByte();
		this.objectShapeH[objectIndex] = in.readByte();
		this.objectHeights[objectIndex] = in.readByte();
		this.objectShapes[objectIndex] = new byte[this.objectShapeW[objectIndex]
				* this.objectShapeH[objectIndex]];
		this.objectShapes[objectIndex] = readBytes(in,
				this.objectShapes[objectIndex].length);
	}

	// draws the staggered map: terrain first, then objects, markers and units
	private void drawMap(final Graphics graphics, final DrawContext surface)
			throws Exception {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (this.dimOverlay && this.fullBlack) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		// Visible rows are the view height over half a tile, plus two for the stagger.
		int rowsToDraw = this.viewHeightPx / (this.tileHeight / 2) + 2;
		// The first column and row come from how far the offset has scrolled past the map's left
		// and top edges.
		int startCol = (this.mapOffsetX < 0) ? (Math.abs(this.mapOffsetX) / this.tileWidth)
				: 0;
		int startRow = (this.mapOffsetY < 0) ? (Math
				.abs(this.mapOffsetY) / (this.tileHeight / 2)) : 0;
		final boolean evenRow = startRow % 2 == 0;
		boolean skipFirst = false;
		int tileLeft = startCol * this.tileWidth + this.mapOffsetX;
		int baseY;
		// If the first row's top is inside the view, one more row above is drawn.
		if ((baseY = startRow * (this.tileHeight / 2) + this.mapOffsetY) > -(this.tileHeight / 2)) {
			--startRow;
			++rowsToDraw;
			baseY = startRow * (this.tileHeight / 2) + this.mapOffsetY;
		}
		if (evenRow && tileLeft > -(this.tileWidth / 2)) {
			--startCol;
			tileLeft = startCol * this.tileWidth + this.mapOffsetX;
			skipFirst = true;
		} else if (!evenRow && tileLeft
				+ this.tileWidth / 2 > 0) {
			--startCol;
			tileLeft = startCol * this.tileWidth + this.mapOffsetX;
			skipFirst = true;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int drawY = baseY;
		if (!this.dimOverlay) {
			for (int row = startRow; row < startRow + rowsToDraw; ++row) {
				int drawX = (row % 2 == 0) ? tileLeft : (tileLeft + this.tileWidth / 2);
				// Terrain is drawn six tiles per row.
				for (int col = startCol; col < startCol + 6; ++col) {
					if (row >= 0 && col >= 0 && row < this.mapHeight && col < this.mapWidth && drawX < screenWidth) {
						if (!skipFirst || row % 2 != 0 || col != startCol) {
							if (this.dimBoard && (row <= startRow + 1 || row >= startRow + rowsToDraw - 1)) {
								drawX += this.tileWidth;
								continue;
							}
							byte tileValue;
							byte tileType;
							if ((tileValue = this.tileMap[row * this.mapWidth + col]) >= 0 && tileValue < this.tileCount
									&& ((tileType = this.tileTypes[tileValue]) >= 0 || tileType < this.tileCount)) {
								surface.drawImage(
										this.terrainImages[tileType],
										drawX, drawY, 0);
							}
						}
						drawX += this.tileWidth;
					} else {
						drawX += this.tileWidth;
					}
				}
				drawY += this.tileHeight / 2;
			}
		}
		int objectY = baseY;
		// The second pass covers two more columns to the left, eight per row, one more row above
		// and two more in total, so tall objects on tiles just off screen still show; objects in
		// the two extra columns are drawn only when their shape is larger than one tile.
		startCol -= 2;
		rowsToDraw += 2;
		--startRow;
		tileLeft -= 64;
		objectY -= 8;
		for (int row = startRow; row < startRow + rowsToDraw; ++row) {
			int drawX = row % 2 == 0 ? tileLeft : tileLeft + this.tileWidth / 2;
			for (int col = startCol; col < startCol + 8; ++col) {
				if (row >= 0 && col >= 0 && row < this.mapHeight && col < this.mapWidth) {
					final byte overlayId = this.overlayMap[row * this.mapWidth + col];
					if (!this.dimOverlay && overlayId >= 0
							&& (col >= startCol + 2 || this.objectShapeW[overlayId] > 1 || this.objectShapeH[overlayId] > 1)) {
						surface.drawImage(this.objectImages[overlayId], drawX - this.objectImageOffsetX[overlayId], objectY - this.objectImageOffsetY[overlayId], 0);
					}
					byte tileH;
					if (overlayId >= 0) {
						tileH = this.objectHeights[overlayId];
					} else {
						tileH = 0;
					}
					if (drawX >= -32) {
						// Markers, cursor and units are drawn in the same pass as objects, row by
						// row, so nearer rows overlap farther ones.
						if (this.drawAttackMarker && this.highlightMap[col][row] != 0) {
							drawTile(surface, 4, drawX, (overlayId >= 0) ? (objectY - this.objectHeights[overlayId]) : objectY);
						}
						if (this.markMap[col][row] != 0) {
							drawTile(surface, 7, drawX + 7, objectY + 1 - ((overlayId >= 0) ? this.objectHeights[overlayId] : (byte) 0));
						}
						if (this.redrawMarkers && col == this.cursorX
								&& row == this.cursorY) {
							this.drawCursor();
						}
						if (this.cursorUnit != null
								&& this.cursorTileX == col
								&& this.cursorTileY == row) {
							this.cursorUnit.draw(graphics, this.cursorOffsetY,
									this.cursorOffsetX, tileH);
						}
						final byte unitId;
						if ((unitId = this.unitMap[row
								* this.mapWidth + col]) != -128) {
							this.drawUnitAt(graphics, unitId, tileH);
						}
					}
					drawX += this.tileWidth;
				} else {
					drawX += this.tileWidth;
				}
			}
			objectY += this.tileHeight / 2;
		}
		// The one-frame flags are cleared and the view reset for the next frame.
		this.drawAttackMarker = false;
		this.redrawMarkers = false;
		this.dimBoard = false;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		this.setViewport(0, 0, screenWidth, screenHeight);
	}

	private void drawUnitAt(final Graphics graphics, final byte unitId,
			final byte yOffset) throws Exception {
		Unit unit;
		if ((unit = (Unit) BattleCanvas.unitsById.get(new StringBuffer()
				.append("").append(unitId).toString())) != null) {
			unit.draw(graphics, 0, 0, yOffset);
		}
	}

	/**
	 * True when the neighbour in that direction is off the map, blocked, or, with checkOccupied,
	 * holds a unit.
	 */
	public final boolean isNeighborBlocked(final int x, final int y,
			final byte direction, final boolean checkOccupied) {
		byte[] target;
		if ((target = getNeighborTile(x, y, direction, true)) == null) {
			return true;
		}
		if (this.blockedTiles[target[1] * this.mapWidth + target[0]]) {
			return true;
		}
		if (checkOccupied
				&& this.unitMap[target[1] * this.mapWidth + target[0]] != -128) {
			return true;
		}
		return false;
	}

	/**
	 * Direction from one tile toward another, matching getNeighborCoords: a target lower on the
	 * map gives 1 or 2, otherwise 3 or 0. From (3,4), tile (3,5) gives 1 and (2,5) gives 2, the
	 * same tiles getNeighborCoords reaches from (3,4) in those directions.
	 */
	public static byte getFacing(final byte fromX, final byte fromY,
			final byte toX, final byte toY) {
		if (toY > fromY) {
			if (toY - fromY <= 1) {
				if (toY % 2 == 0) {
					if (toX > fromX) {
						return 1;
					}
					return 2;
				}
				if (toX == fromX) {
					return 1;
				}
				return 2;
			}
			if (toY % 2 == 0) {
				if (toX > fromX) {
					return 1;
				}
				return 2;
			}
			if (toX == fromX) {
				return 1;
			}
			return 2;
		}
		if (fromY - toY <= 1) {
			if (toY % 2 == 0) {
				if (toX > fromX) {
					return 3;
				}
				return 0;
			}
			if (toX == fromX) {
				return 3;
			}
			return 0;
		}
		if (toY % 2 == 0) {
			if (toX > fromX) {
				return 3;
			}
			return 0;
		}
		if (toX >= fromX) {
			return 3;
		}
		return 0;
	}

	/**
	 * Steps the cursor to a neighbour on the map and recentres the view on it; a refused step
	 * leaves everything as it was.
	 */
	private void moveCursor(final byte direction) {
		byte[] next;
		if ((next = getNeighborTile(this.cursorX, this.cursorY, direction,
				false)) != null && !isTileBlocked(next[0], next[1], false, true)) {
			this.cursorX = next[0];
			this.cursorY = next[1];
			this.centerViewOn((byte) this.cursorX, (byte) this.cursorY);
		}
	}

	/**
	 * Pairs 0 with 1 and 2 with 3; any other value gives 0.
	 */
	private static byte getOppositeDir(final byte dir) {
		switch (dir) {
		case 0: {
			return 1;
		}
		case 1: {
			return 0;
		}
		case 2: {
			return 3;
		}
		case 3: {
			return 2;
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * 0 for the same facing, 2 for opposite facings, 1 otherwise; calcDamage turns these into
	 * full, a third and half damage.
	 */
	private static byte getDirRelation(final byte facing, final byte target) {
		if (facing == target) {
			return 0;
		}
		if (facing == getOppositeDir(target)) {
			return 2;
		}
		return 1;
	}

	// neighbour on the staggered grid; the third byte counts skipped rows
	public final byte[] getNeighborTile(final int x, final int y,
			final byte direction, final boolean findFree) {
		// Even rows step left for directions 0 and 2, odd rows step right for 1 and 3. From (4,4),
		// direction 0 gives (3,3), 1 gives (4,5), 2 gives (3,5) and 3 gives (4,3); off the map
		// returns null.
		final byte[] result = new byte[3];
		final boolean evenRow = y % 2 == 0;
		switch (direction) {
		case 0: {
			if (evenRow) {
				if (x - 1 < 0 || y - 1 < 0) {
					return null;
				}
			} else if (y - 1 < 0) {
				return null;
			}
			result[0] = (byte) (evenRow ? (x - 1) : x);
			result[1] = (byte) (y - 1);
			break;
		}
		case 1: {
			if (!evenRow) {
				if (x + 1 >= this.mapWidth || y + 1 >= this.mapHeight) {
					return null;
				}
			} else if (y + 1 >= this.mapHeight) {
				return null;
			}
			result[0] = (byte) (evenRow ? x : (x + 1));
			result[1] = (byte) (y + 1);
			break;
		}
		case 2: {
			if (evenRow) {
				if (x - 1 < 0 || y + 1 >= this.mapHeight) {
					return null;
				}
			} else if (y + 1 >= this.mapHeight) {
				return null;
			}
			result[0] = (byte) (evenRow ? (x - 1) : x);
			result[1] = (byte) (y + 1);
			break;
		}
		case 3: {
			if (!evenRow) {
				if (x + 1 >= this.mapWidth || y - 1 < 0) {
					return null;
				}
			} else if (y - 1 < 0) {
				return null;
			}
			result[0] = (byte) (evenRow ? x : (x + 1));
			result[1] = (byte) (y - 1);
			break;
		}
		default:
			break;
		}
		// A neighbour with code 1 is jumped over through findFreeTile, which can return null.
		if (this.getTileValue(result[0], result[1]) == 1) {
			return this.findFreeTile(result[0], result[1], direction, findFree);
		}
		return result;
	}

	/**
	 * Same neighbour rule as getNeighborTile without bounds checks or jumps; used to walk object
	 * anchors while loading.
	 */
	private static byte[] getNeighborCoords(final int x, final int y,
			final byte direction) {
		final byte[] result = new byte[2];
		final boolean evenRow = y % 2 == 0;
		switch (direction) {
		case 0: {
			result[0] = (byte) (evenRow ? (x - 1) : x);
			result[1] = (byte) (y - 1);
			break;
		}
		case 1: {
			result[0] = (byte) (evenRow ? x : (x + 1));
			result[1] = (byte) (y + 1);
			break;
		}
		case 2: {
			result[0] = (byte) (evenRow ? (x - 1) : x);
			result[1] = (byte) (y + 1);
			break;
		}
		case 3: {
			result[0] = (byte) (evenRow ? x : (x + 1));
			result[1] = (byte) (y - 1);
			break;
		}
		default:
			break;
		}
		return result;
	}

	/**
	 * Units with id -2 and -6 stay in unitsById with their sprite sheets, and every other unit's
	 * sheet is disposed.
	 */
	private void clearBattle() {
		this.highlightMap = null;
		this.markMap = null;
		this.unitSheets = null;
		if (this.unitSheets != null) {
			for (int i = 0; i < this.unitSheets.length; ++i) {
				this.unitSheets[i] = null;
			}
		}
		if (this.unitPortraits != null) {
			for (int i = 0; i < this.unitPortraits.length; ++i) {
				this.unitPortraits[i] = null;
			}
		}
		final Enumeration ids = BattleCanvas.unitsById.keys();
		while (ids.hasMoreElements()) {
			final Object key = ids.nextElement();
			final Unit unit;
			if ((unit = (Unit) BattleCanvas.unitsById.get(key)).unitId != -2
					&& unit.unitId != -6) {
				BattleCanvas.unitsById.remove(key);
				unit.sheet.releaseSprite();
			}
		}
		if (this.playerUnits != null) {
			this.playerUnits.removeAllElements();
		}
		if (this.enemyUnits != null) {
			this.enemyUnits.removeAllElements();
		}
		this.targetUnit = null;
		this.activeUnit = null;
		this.hoverUnit = null;
		// Asks the runtime to collect the released sprites before the next level loads.
		System.gc();
	}

	/**
	 * Reads count single bytes; the stream must hold that many, or readByte throws EOFException.
	 */
	public static final byte[] readBytes(final DataInputStream in, final int count)
			throws Exception {
		final byte[] result = new byte[count];
		for (int i = 0; i < count; ++i) {
			result[i] = in.readByte();
		}
		return result;
	}
}
