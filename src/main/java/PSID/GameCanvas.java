/*
 * Keeps the game's shared state in static fields and draws its start, fade, wipe and menu screens
 * on a MIDP Canvas. A start sequence runs through delay, started and startTime: checkStart calls
 * startGame once delay is 0 and key slot 12 reads 1, checkStartTimer then raises delay every three
 * seconds up to 11, and updateDelay counts it back down to 0. A transition pairs startTransition,
 * which seeds the wave phase, amplitude and direction, with updateWipe, which draws the scene in
 * wavy two-pixel strips through drawScrollLines until about 1.6 seconds have passed. Menus keep
 * their rows in itemX, itemY and labels and their header in menuLayout, and setMenuItems must fill
 * these before drawMenuBox and moveMenuCursor use them. Helpers that take no Graphics argument
 * draw through screenGraphics, which must be set first, and the byte helpers read and write
 * big-endian integers.
 */
package PSID;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State is kept in static fields shared by all the helpers below; painted, lastPaintTime and
 * running are the instance fields.
 */
public final class GameCanvas extends Canvas implements Runnable {

	static byte[][] tableData;
	static byte[] cycleIndices;
	static byte[] colorTable = new byte[43];
	static int[] entryIndexes;
	static int[] backupCounts;
	static final int[] defaultCounts;
	/**
	 * Millisecond timestamp set by startGame and reset by checkStartTimer each time it advances
	 * delay, so each three-second step is measured from it.
	 */
	static long startTime = 0;
	static int screenState;
	static int nextState;
	static boolean paused;
	static boolean musicOn2;
	static int frameCount = -1;
	static int[] slotIds;
	static int[] levelOrder;
	static byte[] dataBuffer;
	static Sprite2[] backgroundSprites;
	static Sprite[] sprites;
	static Sprite[][] spriteSheets;
	static byte[][] frameData;
	static byte[][] levelCounts;
	static Actor[] actors;
	static Sprite2[] activeChannels;
	static Sprite[] sprites2;
	static Sprite2[] cachedLayers;
	static Sprite background;
	static int[] bonusTable;
	static boolean hasDollarMessage;
	static int lastCellType;
	static int currentScreen;
	static int actionTimer;
	static int animFrame = -1;
	static int heightBuffer = -1;
	static int activeSlot;
	static int itemCount;
	static int pendingKeys;
	static int[] cellPos = new int[] { -1, -1, -1 };
	static int lastInput = -1;
	static int moveCount = -1;
	static int focusedActor = 0;
	static int focusSlot = 0;
	static boolean blinkFlag = true;
	static int colorPhase;
	static int animTimer;
	static Sprite textRenderer;
	static boolean newGameRequested = false;
	static boolean levelFailed = false;
	static boolean pendingRetry = false;
	static Image backdropImage;
	/**
	 * Per-row string ids read through GloftPSID.getString; setMenuItems sets every row to 285
	 * before callers fill them.
	 */
	static int[] itemX;
	/**
	 * Per-row icon frame drawn from sprites2[3], or -1 for no icon.
	 */
	static int[] itemY;
	/**
	 * Optional text appended to a row's string; null means none.
	 */
	static String[] labels;
	/**
	 * Menu header and cursor: index 0 is the selected row, 1 the row count, 2 the title string id,
	 * 3 the subtitle string id, 5 the actionTimer value a select press applies in custom mode
	 * while 4 is -1, and 6 the icon saved from the selected row while it shows cursor frame 17.
	 */
	static int[] menuLayout;
	static int[] cardIndexes = null;
	static boolean exitOnDone;
	static boolean confirmFlag;
	static boolean selectionChanged;
	static int[] heights;
	static String statusText;
	static String pendingLevelName;
	static int lastCharSet = 0;
	static short lastActorIndex = -1;
	static int menuMode = 2;
	static boolean autoAdvance;
	static boolean menuDirty;
	static boolean cancelPending;
	static boolean hasSaveData;
	/**
	 * Start-sequence counter: -1 leaves it idle, 0 arms checkStart, startGame raises it to 1,
	 * checkStartTimer climbs to 11, and updateDelay counts back to 0 while started is false.
	 */
	static int delay = -1;
	/**
	 * True from startGame until checkStartTimer sees delay reach 11; while true, scaleValue
	 * doubles its input and checkStart hands control to checkStartTimer.
	 */
	static boolean started = false;
	static boolean clearBackground = false;
	static int stepCount;
	static Sprite[] dialogSheets = new Sprite[] { null };
	/**
	 * Used as the x position of layer 19 in drawBottomBar, moved right 4 pixels per call.
	 */
	static int camY;
	/**
	 * Direction stored by startTransition: -1 makes updateWipe shrink the amplitude, any other
	 * value grows it.
	 */
	static int cameraX;
	/**
	 * Wave start phase for updateWipe, masked to 0..255 there.
	 */
	static int lastButton;
	static int fadeLevel;
	/**
	 * Horizontal shift applied to the strip updateWipe draws next.
	 */
	static int elapsed;
	/**
	 * The currentTime from startTransition; updateWipe measures its 1500 ms ramp from it.
	 */
	static int refTime;
	/**
	 * With scrollOffset, the horizontal and vertical scroll of Engine.sceneImage in
	 * drawScrollLines, which wraps both at 262 pixels.
	 */
	static int scrollBase;
	static int scrollOffset;
	/**
	 * Eight highlight colors cycled by drawMenuBox through (colorPhase >> 2) & 7, so the color
	 * changes every 4 steps of colorPhase and repeats every 32; entry 0 equals the menu box fill.
	 */
	static final int[] palette;
	static byte[] packedData;
	static byte[] unpackedData;
	static int dataOffset;
	static int dataLength;
	static int[] statValues;
	static int[] statLimits;
	static final int[] rowPositions;
	static boolean rowsReady;
	static final byte[] slotOrder;
	static final short[] entryTable;
	static final byte[] directionSigns;
	/**
	 * Rows pair by position with sequenceIds: row 0 has 22 entries and row 1 has 21 in both
	 * tables.
	 */
	static final byte[][] sequenceIndices;
	static final short[][] sequenceIds;
	static int sequenceRow;
	static int sequenceColumn;
	static short[] valueTable;
	static int selectedEntry;
	static byte[] entryFlags;
	static boolean disabled;
	static int markerValue;
	static int markerIndex;
	static Actor focusActor;
	static int focusTimer;
	static short[] pathBuffer;
	static byte[] pathFlags;
	static int[] pathX;
	static byte[] tileLayer;
	static byte[] objectLayer;
	static int[] objectX;
	static int[] objectY;
	static int[] objectType;
	static Sprite2[] effectSprites;
	static Actor[] extraActors;
	static int viewX;
	static int viewY;
	static int viewWidth;
	static int viewHeight;
	static int[] trackX;
	static int[] trackY;
	static int[] trackSpeed;
	static int[] trackState;
	static int trackCount;
	/**
	 * Bit mask that starts with all seven low bits set (127); updateDelay and checkStartTimer add
	 * 0x78, startTransition adds all of 0x7f.
	 */
	static int dirtyFlags;
	static int pendingFlags;
	static int selectedIndex;
	static boolean selectionLocked;
	static int selectionTimer;
	static boolean messageShown;
	static int messageTimer;
	static String messageText;
	static int messageX;
	/**
	 * Calls drawMenuBox waits before drawing its corner layer; setMenuItems and moveMenuCursor
	 * reset it to 0.
	 */
	static int delayTicks;
	static int messageY;
	static String titleText;
	static String[] logLines;
	static int[] logColors;
	static int logCount;
	static int logStart;
	static boolean logVisible;
	static boolean logDirty;
	static short[] scoreTable;
	static int scoreValue;
	static int bonusValue;
	static int bestScore;
	static int scoreDelta;
	static long scoreTime;
	static boolean soundEnabled;
	static final byte[] offsetPairs;
	static String promptText;
	static int promptId;
	static long promptTime;
	static short[] eventParams;
	static boolean eventActive;
	static int eventId;
	static int eventTimer;
	/**
	 * Each entry has the form 2^n - 1, a mask of n low bits; bitValues holds one int per mask, 21
	 * in all.
	 */
	static final int[] bitMasks;
	static boolean bitsLoaded;
	static short[][] savedTables;
	static short[][] workTables;
	static byte saveVersion;
	static int previousScreen;
	static int previousFocus;
	static int previousItem;
	static int previousCard;
	static int previousActor;
	static int previousEvent;
	static int historyCount;
	static String[] optionTexts;
	static int[] optionValues;
	static int optionCount;
	static boolean optionsChanged;
	static final int[] thresholds;
	static final byte[] stepSizes;
	static int[] stepTable;
	static int stepIndex;
	static int stepTimer;
	static int stepTarget;
	static boolean stepping;
	static int popupId;
	static Sprite[] popupSprites;
	static Sprite2[] popupLayers;
	static int popupTimer;
	static boolean[] popupFlags;
	static boolean popupVisible;
	static boolean popupClosing;
	static int popupItem;
	static int energyCell;
	static boolean energyLow;
	static int energyTimer;
	static String energyText;
	static int bonusCount;
	static boolean bonusShown;
	static int bonusItem;
	static boolean showHints;
	static boolean hintShown;
	static boolean vibrationEnabled;
	static boolean demoMode;
	static boolean tutorialDone;
	static boolean tutorialActive;
	static int tutorialStep;
	boolean painted = false;
	static String errorText;
	static Graphics screenGraphics;
	private long lastPaintTime;
	/**
	 * Per-key state bytes: checkStart starts the game when slot 12 equals 1, and moveMenuCursor
	 * treats a negative value in slot 1 or 2 as a move up or down.
	 */
	static byte[] keyStates;
	static byte[] previousKeys;
	static boolean keysLocked;
	static long frameStart;
	private boolean running = false;
	static long pauseTime;
	static long resumeTime;
	private static long lastTick;
	static long currentTime;
	static boolean selectPressed;
	static boolean backPressed;
	static int[] bitValues;
	static int pendingCommand;
	static int retryCount;
	static int maxRetries;
	public static String fullVersionUrlKey;
	public static byte upsellState;
	public static int demoDuration;
	public static int demoTimeLeft;
	public static long demoStart;
	public static String fullVersionUrl;
	public static int upsellChoice;
	public static int upsellOptions;

	static {
		int[] initFlags = { 1, 0, 0 };
		defaultCounts = new int[] { -1, -1, -1, -1, 61, 71, 14, 72, 73, 52, 74, 75, 76, 52, 77, 78 };
		int[] colorValues = { 1334763, 6723787, 14018811, 13209, 16777215, 1, 16582, 7788692, 10289020, 5222504,
				16766630, 1, 52184, 14437690, 16761502, 12919855, 15903294, 1, 0, 11288694, 5439554, 9644031,
				3934798, 0, 0, 21110, 39844, 7058, 26322, 0 };
		int[] orderIds = { 7, 16, 20, 19, 27, 4, 24, 22, 5, 6, 15, 13, 17, 25, 26, 18, 12, 14 };
		palette = new int[] { 4231117, 4760022, 5289184, 6080494, 6080494, 6937597, 6937597, 6937597 };
		packedData = null;
		unpackedData = null;
		statValues = new int[6];
		rowPositions = new int[] { 62, 94, 160, 190, 252, 282 };
		rowsReady = false;
		slotOrder = new byte[] { 1, 4, 8, 0, 2, 3, 5, 6, 7 };
		entryTable = new short[] { 3, 181, 169, 10, 51, 26, 23, 181, 26, 27, 96, 26, 39, 96, 51, 43, 26, 51, 51, 167,
				3, 58, 111, 96, 65, 96, 23, 76, 26, 26, 82, 89, 111, 89, 51, 169, 96, 26, 111, 111, 96, 82, 113, 169,
				167, 127, 169, 23, 131, 26, 111, 139, 96, 26, 146, 51, 167, 153, 26, 51, 167, 51, 26, 169, 3, 167, 181,
				96, 26 };
		directionSigns = new byte[] { 1, -1, 1, -1, -1, 1, -1, -1, 1, 1, 1, -1, 1, 1, 1, 1, 1, -1, 1, 1, 1, 1, 1, -1,
				-1, 1, -1, 1, -1, 1, 1, 1, -1, -1, 1, -1, 1, 1, 1, -1, 1, 1, -1 };
		sequenceIndices = new byte[][] { { 3, 11, 22, 4, 20, 3, 9, 1, 15, 9, 0, 16, 18, 5, 22, 4, 3, 18, 3, 3, 0, 9 },
				{ 3, 22, 9, 17, 17, 16, 6, 9, 10, 1, 3, 16, 22, 3, 7, 4, 17, 3, 6, 11, 20 } };
		sequenceIds = new short[][] {
				{ 859, 860, 861, 853, 842, 852, 839, 866, 865, 850, 843, 838, 851, 868, 835, 836, 864, 846, 849, 837,
						840, 845 },
				{ 854, 855, 856, 852, 841, 844, 866, 848, 847, 850, 869, 870, 834, 857, 858, 859, 860, 864, 833, 867,
						840 } };
		selectedEntry = -1;
		disabled = false;
		markerIndex = -1;
		focusActor = null;
		dirtyFlags = 127;
		pendingFlags = 0;
		selectedIndex = -1;
		selectionLocked = false;
		messageShown = false;
		messageTimer = 0;
		messageText = null;
		delayTicks = 0;
		logLines = new String[8];
		logColors = new int[8];
		logCount = 0;
		logStart = 0;
		logVisible = false;
		scoreTable = new short[25];
		scoreDelta = 0;
		scoreTime = 0L;
		soundEnabled = true;
		offsetPairs = new byte[] { 4, -7, 4, 14, 15, 14, -20, 14 };
		promptText = null;
		// Index 3 starts at -1, so drawMenuBox draws no indicator until it becomes 0 or more.
		eventParams = new short[] { -1, -1, -1, -1, -1, -1, -1, 0, 0 };
		eventActive = false;
		eventId = -1;
		bitMasks = new int[] { 255, 63, 255, 127, 16383, 1023, 3, 262143, 3, 4095, 7, 1023, 255, 31, 1023, 3, 32767,
				16383, 4095, 32767, 15 };
		bitsLoaded = false;
		saveVersion = 0;
		previousScreen = -1;
		previousFocus = -1;
		previousItem = -1;
		previousCard = -1;
		previousActor = -1;
		previousEvent = -1;
		historyCount = 0;
		optionTexts = new String[4];
		optionValues = new int[16];
		optionCount = 0;
		optionsChanged = false;
		thresholds = new int[] { 25, 80, 168, 250 };
		stepSizes = new byte[] { 9, 6, 4, 3, -8 };
		popupSprites = new Sprite[2];
		popupLayers = new Sprite2[9];
		popupFlags = new boolean[] { false, false, false };
		popupItem = -1;
		energyCell = -1;
		energyText = null;
		bonusCount = 0;
		bonusShown = false;
		bonusItem = -1;
		showHints = true;
		hintShown = false;
		vibrationEnabled = true;
		demoMode = false;
		tutorialDone = false;
		tutorialActive = false;
		tutorialStep = 6;
		errorText = null;
		screenGraphics = null;
		keysLocked = false;
		pauseTime = 0L;
		resumeTime = 0L;
		lastTick = 0L;
		currentTime = 0L;
		bitValues = new int[21];
		pendingCommand = -1;
		retryCount = 3;
		maxRetries = 5;
		fullVersionUrlKey = "MIDLET-FULLVERSION-URL";
		upsellState = 0;
		demoDuration = 120000;
		// Copies demoDuration, so it must follow that assignment in this block.
		demoTimeLeft = demoDuration;
		demoStart = 0L;
		fullVersionUrl = null;
		upsellChoice = 0;
		upsellOptions = 2;
	}

	/**
	 * Once started it only ticks checkStartTimer; otherwise a key-12 press starts the game only
	 * when delay is exactly 0, so presses while delay is positive or -1 are ignored.
	 */
	private static void checkStart() {
		if (started) {
			checkStartTimer();
			return;
		}

		if (keyStates[12] == 1) {

			if (delay == 0) {
				startGame();
			}
		}

	}

	/**
	 * Counts delay down by one per call while not started, raising dirtyFlags each step. The call
	 * that reaches 0 queues string 487 at (160, 0) and sets layer 21 to animation 35, and later
	 * calls with delay still 0 reapply it. Example: after checkStartTimer leaves delay at 11,
	 * eleven calls bring it back to 0.
	 */
	static void updateDelay() {
		if (delay > 0 && !started) {
			delay--;
			dirtyFlags |= 0x78;
			if (delay == 0) {
				enqueueMessage(GloftPSID.getString(487), 160, 0, false);
				cachedLayers[21].setAnimation(35);
				return;
			}
		}
		if (delay == 0) {
			cachedLayers[21].setAnimation(35);
		}
	}

	/**
	 * Moves delay from 0 to 1, stamps startTime so checkStartTimer's first step counts from here,
	 * and switches layer 21 and background sprite 0 to new animations.
	 */
	private static void startGame() {
		delay++;
		startTime = System.currentTimeMillis();
		GloftPSID.playSound(8);
		cachedLayers[21].setAnimation(36);
		Actor.setBackground(true, 76);
		backgroundSprites[0].setAnimation(117);
		// Setup runs once per start: coordBuffer is allocated at twice the first actor's node
		// count only while still null, every Engine.layers slot is cleared, and layers 0 to 3 are
		// rebuilt before started is set.
		if (!started) {

			Actor firstActor = actors[0];
			if (Engine.coordBuffer == null) {
				Engine.coordBuffer = new int[firstActor.nodes.length << 1];
			}

			for (int i = 0; i < Engine.layers.length; ++i) {
				Engine.layers[i] = null;
			}

			Engine.setupLayer(0, 15, 10, true);
			Engine.setupLayer(1, 24, 10, false);
			Engine.setupLayer(2, 25, 10, false);
			Engine.setupLayer(3, 26, 1024, false);
			colorPhase = -1;
			actionTimer = 7;
			started = true;
		}
	}

	/**
	 * Doubles a value while started is true, so 5 becomes 10, and returns it unchanged otherwise.
	 */
	static final int scaleValue(int value) {
		if (started) {
			return value << 1;
		}
		return value;
	}

	/**
	 * Reapplies background 76 on every call. Starting from 1 after startGame, ten three-second
	 * steps (just over 30 seconds) reach 11, where started is cleared, sound 8 plays and layer 21
	 * switches to animation 34, leaving delay for updateDelay to count down.
	 */
	private static void checkStartTimer() {
		int bgId = 76;
		Actor.setBackground(true, bgId);

		// Advance the counter every three seconds until it reaches 11
		if (System.currentTimeMillis() - startTime > 3000) {
			// Taking the current time rather than adding 3000 means a late call pushes every later
			// step back.
			startTime = System.currentTimeMillis();
			delay++;
			dirtyFlags |= 0x78;
			if (delay >= 11) {
				started = false;
				GloftPSID.playSound(8);
				backgroundSprites[0].setAnimation(117);
				cachedLayers[21].setAnimation(34);
			}
		}
	}

	/**
	 * Replaces spriteSheet[slot] with a new Sprite loaded from resource data. Images are built
	 * only when prepare and buildImages are both true, and the raw data is then released. The
	 * palette argument shadows the static palette table; a value above 0 is also stored in the
	 * sprite's palette field.
	 */
	static void loadSpriteSlot(int resourceId, Sprite[] spriteSheet, int slot, boolean prepare, boolean buildImages,
			int palette, boolean loadOption, boolean extraOption) {

		byte[] tmpData = GloftPSID.loadData(resourceId);

		spriteSheet[slot] = new Sprite();
		spriteSheet[slot].load(tmpData, 0, palette, loadOption, extraOption);

		if (prepare) {
			spriteSheet[slot].prepare(0, 0, -1, -1, 0);
		}
		if (prepare && buildImages) {
			spriteSheet[slot].buildImages();
			spriteSheet[slot].releaseData();
		}
		if (palette > 0) {
			spriteSheet[slot].palette = palette;
		}
	}

	/**
	 * Blacks out part of the 240x320 screen in proportion to rawProgress, clamped at 500, and
	 * reports true once rawProgress reaches 500.
	 */
	private static boolean drawFade(int rawProgress, int fadeType) {
		Graphics g = screenGraphics;
		int screenWidth = 240;
		int screenHeight = 320;
		int rectWidth;

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);

		int maxVal = 500;
		int progress = (rawProgress < maxVal) ? rawProgress : maxVal;

		// Scales progress to 0..256; rawProgress 250 gives 128, so a left-edge rectangle is 120
		// pixels wide.
		int fadeAmount = (progress << 8) / maxVal;

		// Every type other than 1 grows a black rectangle from the left edge.
		if (fadeType != 1) {
			g.fillRect(0, 0, (fadeAmount * screenWidth) >> 8, screenHeight);
		}
		if (fadeType == 0) {
			g.fillRect(0, 0, (fadeAmount * screenWidth) >> 8, screenHeight);
		} else if (fadeType == 1) {
			rectWidth = ((240 - ((240 * fadeAmount) >> 8)));
			g.fillRect(240 - rectWidth, 0, rectWidth, 320);
		}

		// Tests the unclamped value, so any progress at or past 500 ends the fade.
		if (rawProgress >= 500) {
			return true;
		}

		return false;

	}

	/**
	 * Draws one 284-pixel band 31 pixels tall: a 12-pixel top strip, a 9-pixel middle strip in a
	 * second color and a 10-pixel bottom strip. An active band ends at offsetX; an inactive one
	 * starts 40 pixels left of offsetX, and each uses its own color pair.
	 */
	private static void drawBarPair(Graphics g, int offsetX, int baseY,
			boolean activePair) {
		if (activePair) {
			g.setColor(15370241);
			g.fillRect(offsetX - 284, baseY + 12, 284, 9);
			g.setColor(11428867);
			g.fillRect(offsetX - 284, baseY, 284, 12);
			g.fillRect(offsetX - 284, baseY + 12 + 9, 284, 10);
		} else {
			g.setColor(55788);
			g.fillRect(offsetX - 40, baseY + 12, 284, 9);
			g.setColor(3902177);
			g.fillRect(offsetX - 40, baseY, 284, 12);
			g.fillRect(offsetX - 40, baseY + 12 + 9, 284, 10);
		}
	}

	/**
	 * Fills the strip y 259..289 and lays an active band ending at offset + 32 over it.
	 */
	public static void drawBottomBar(Graphics g, int offset, boolean animateSprites) {
		g.setColor(12649828);
		g.fillRect(0, 259, 240, 31);
		drawBarPair(g, offset + 32, 259, true);

		if (animateSprites) {
			// Unless layer 19 is in animation state 2, camY slides it right by 4 pixels per call
			// while below 218.
			int state = cachedLayers[19].animState;
			if (state != 2) {
				if (camY < 218) {
					camY += 4;
				}
			}

			cachedLayers[19].draw(g, camY, 266, 0);
			cachedLayers[19].update();
		} else {
			// Without animation, string 526 is centered at x 120 only while a prompt is pending.
			if (GloftPSID.currentPrompt != null) {
				textRenderer.drawText(g, GloftPSID.getString(526), 240 >> 1, 294, 17, 0);
			}
		}
	}

	/**
	 * Covers the screen with 11 alternating bands at y 0, 31, ..., 310, moving 47 pixels per step
	 * of slotIds[0]; from step 14 on nothing is drawn.
	 */
	private static void drawWipe(Graphics g) {
		if (slotIds[0] >= 14) {
			return;
		}

		int yPos = 0;
		// Determine initial left offset based on current animation slot/index
		int offsetA = slotIds[0] * 47; // 47 pixels per index width
		int offsetB = 240 - offsetA; // Remaining screen width
		boolean activePair = true; // Alternating parity flag

		// Clip loop to full screen height
		g.setClip(0, 0, 240, 320);
		int l1 = 31;
		// Active bands end at offsetA and inactive ones start at offsetB - 40, so they move in
		// opposite directions; at slotIds[0] = 3 active bands span x -143..140 and inactive ones
		// 59..342.
		for (yPos = 0; yPos < 320; yPos += l1) {
			// Alternate left/right anchor based on parity
			int currentOffset = (activePair ? offsetA : offsetB);

			// Draw the bar pair
			drawBarPair(g, currentOffset, yPos, activePair);
			// Flip parity for next bar
			activePair = !activePair;
		}

		// Draw the text prompt while the transition is in its first half
		if (slotIds[0] < 7) {
			// The text is centered 142 pixels left of offsetA, the middle of the active bands'
			// span.
			textRenderer.drawText(g, GloftPSID.getString(526), offsetA - (284 >> 1), 135, 17, 0);
		}
	}

	/**
	 * Seeds a wipe for updateWipe with a random start phase, the reference time for its 1500 ms
	 * ramp and the direction in cameraX, then sets actionTimer to 85 and raises every bit of 0x7f.
	 */
	private static void startTransition(int direction) {

		lastButton = GloftPSID.randomInt(0, 127);
		// Stored as int because updateWipe subtracts it from (int) currentTime, so both truncate
		// the same way.
		refTime = (int) currentTime;

		// If direction is 1, start at amplitude 0; otherwise start at 12
		fadeLevel = (direction == 1) ? 0 : 12;

		cameraX = direction;

		actionTimer = 85;
		dirtyFlags |= 0x7f;
	}

	/**
	 * Draws one 2-pixel row of Engine.sceneImage inside the 240x240 view at y 38, shifted right by
	 * shift. The scene repeats every 262 pixels both ways: each row is drawn twice, the second
	 * copy 262 pixels to the right, with clips splitting the row where the copies meet. Anchor 20
	 * is TOP | LEFT.
	 */
	private static void drawScrollLines(int lineY, int shift) {
		screenGraphics.setClip(0, 38, 240, 240);
		// Rows above the vertical wrap point take the image at 38 - scrollOffset.
		if (lineY - 38 < 262 - scrollOffset) {
			screenGraphics.clipRect(0, lineY, 262 - scrollBase + shift, 2);
			screenGraphics.drawImage(Engine.sceneImage, -scrollBase + shift, 38 - scrollOffset, 20);
			screenGraphics.setClip(0, 38, 240, 240);
			screenGraphics.clipRect(shift + 262 - scrollBase, lineY, scrollBase + (shift << 1), 2);
			screenGraphics.drawImage(Engine.sceneImage, 262 - scrollBase + shift, 38 - scrollOffset, 20);
			return;
		}
		// Lines below the wrap point draw the image shifted down by a screen
		screenGraphics.clipRect(0, lineY - 1, 262 - scrollBase + shift, 2);
		// 38 + (240 - scrollOffset) + 22 equals 38 - scrollOffset + 262, one wrap period lower;
		// these rows also clip one pixel higher, at lineY - 1.
		screenGraphics.drawImage(Engine.sceneImage, -scrollBase + shift, 38 + (240 - scrollOffset) + 22, 20);
		screenGraphics.setClip(0, 38, 240, 240);
		screenGraphics.clipRect(shift + 262 - scrollBase, lineY - 1, scrollBase + (shift << 1), 2);
		screenGraphics.drawImage(Engine.sceneImage, 262 - scrollBase + shift, 38 + (240 - scrollOffset) + 22, 20);
	}

	/**
	 * Draws one frame of the wave wipe and returns true once it has finished. Each of the 123
	 * strips from y 38 to 282 is shifted by elapsed and the phase moves 12 steps per strip, so one
	 * wave spans about 21 strips; because elapsed is updated after each draw, the first strip
	 * reuses the shift from the previous frame.
	 */
	private static boolean updateWipe() {

		int plugTimer = lastButton;

		try {
			// Each pair of lines is shifted by a wave offset
			for (int pos = 38; pos <= (38 + 244); pos = pos + 2) {
				drawScrollLines(pos, elapsed);
				elapsed = (GloftPSID.sine(plugTimer) * fadeLevel) >> 8;
				plugTimer = (plugTimer + 12) & 255;
			}
		} catch (Exception e) {
			// drawing errors are ignored
		}
		screenGraphics.setClip(0, 0, 240, 320);
		// Advancing the start phase 30 steps per frame makes the wave travel between frames.
		lastButton += 30;
		lastButton &= 255;

		// Amplitude follows elapsed time, not frame count: in direction 1 it is 6 after 750 ms and
		// reaches 13, outside 0..12, at 1625 ms, ending the wipe; direction -1 mirrors this and
		// reaches -1 at the same moment.
		if (cameraX == -1) {
			fadeLevel = 12 - (((int) currentTime - refTime) * 12) / 1500;
		} else {
			fadeLevel = (((int) currentTime - refTime) * 12) / 1500;
		}
		if (fadeLevel <= 12 && fadeLevel >= 0) {
			return false;
		}

		// Only direction 1 leaves clearBackground set.
		clearBackground = cameraX == 1;
		return true;

	}

	/**
	 * Switches to screen 22 with the given focus slot, resetting animTimer, setting exitOnDone and
	 * setting actionTimer to -1.
	 */
	private static void resetFocus(int slot) {
		focusSlot = slot;
		animTimer = 0;
		currentScreen = 22;
		exitOnDone = true;
		actionTimer = -1;
	}

	/**
	 * Prepares the rows for drawMenuBox: count rows, plus a back row with string 0 and icon 21
	 * when addBack is set. selected must index a row of the new count, since its icon is read into
	 * menuLayout[6].
	 */
	private static void setMenuItems(int count, int selected, boolean addBack) {

		if (addBack) {
			++count;
		}

		menuLayout[1] = count;
		menuLayout[0] = selected;

		// Every row is reset to string 285, no icon and no label, so callers fill their own
		// strings after this call.
		for (int i = 0; i < count; ++i) {
			itemX[i] = 285;
			itemY[i] = -1;
			labels[i] = null;
		}

		if (addBack) {
			itemX[count - 1] = 0;
			itemY[count - 1] = 21;
		}

		// On screen 32, except while actionTimer is 73, rows 0 and 1 get icon 117 under separate
		// conditions.
		if (currentScreen == 32 && actionTimer != 73 && (disabled || energyCell >= 0)) {
			itemY[0] = 117;
		}

		if (currentScreen == 32 && actionTimer != 73 && Engine.extraEnabled) {
			itemY[1] = 117;
		}

		menuLayout[4] = -1;
		menuLayout[5] = -1;
		// Saved before moveMenuCursor swaps in the cursor frame, so the original icon can be
		// restored.
		menuLayout[6] = itemY[selected];
		delayTicks = 0;
	}

	/**
	 * Sizes and draws a menu box from menuLayout and the row arrays. useCustomKnot draws only the
	 * title band and returns early; startItems anchors the box to layer 7 instead of centering it;
	 * showCorner adds the animated corner layer.
	 */
	private static void drawMenuBox(Graphics g, boolean useCustomKnot, boolean startItems,
			boolean showCorner) {
		g.setClip(0, 0, 240, 320);

		int lMax = 0;

		// Measure the widest text line
		for (int i = 0; i < menuLayout[1]; ++i) {
			if (itemX[i] >= 0) {
				String itemText = GloftPSID.getString(itemX[i]);

				if (labels[i] != null) {
					itemText = new StringBuffer().append(itemText).append(labels[i]).toString();
				}

				textRenderer.measureText(itemText);
				if (Sprite.textWidth > lMax) {
					lMax = Sprite.textWidth;
				}
			}
		}

		if (!useCustomKnot) {
			textRenderer.measureText(GloftPSID.getString(menuLayout[3]));
			if (Sprite.textWidth > lMax) {
				lMax = Sprite.textWidth;
			}
		}

		textRenderer.measureText(GloftPSID.getString(menuLayout[2]));
		if (Sprite.textWidth > lMax) {
			lMax = Sprite.textWidth;
		}

		// Each row is twice the font height plus 1, and the box adds two 18-pixel header bands and
		// 1 pixel; three rows with fontHeight 10 give rows of 21 and a height of 100, placed at y
		// 100.
		int lineHeight = (Sprite.fontHeight << 1) + 1;
		int lHeight = menuLayout[1] * lineHeight;

		int m = lHeight + 18 + 18 + 1;

		// Adds 52 pixels around the widest text, whose rows start 25 pixels inside the left edge;
		// a 100-pixel text width gives a 152-pixel box at x 44.
		lMax += 52;

		int l = ((240 - lMax) >> 1) + 0;

		int n = ((320 - m) >> 1) - 10;

		if (startItems) {
			Sprite2 anchorLayer = cachedLayers[7];
			int[] anchor = anchorLayer.getAnchor(screenState == 14 ? 11 : 10);
			n = anchor[1];
			if (currentScreen == 30 || currentScreen == 31) {
				n -= 30;
			}
			// The box ends 2 pixels right of the anchor x; screens 30 and 31 lift it by 30 pixels.
			l = anchor[0] - lMax + 2;
		}

		if (!useCustomKnot) {
			Actor.drawBox(g, l, n, lMax, m, 4231117, 16777215, 0);
		}

		// Shrinking the width by 2 keeps the bands starting at l + 1 inside the box's edge.
		lMax -= 2;
		if (useCustomKnot) {
			Actor.drawBox(g, l, n, lMax + 1, 18, 16777215, 16777215, 0);
		} else {
			g.setColor(16777215);
			g.fillRect(l + 1, n + 1, lMax, 18);
		}

		textRenderer.drawText(g, GloftPSID.getString(menuLayout[2]), l + (lMax >> 1), n + 1 + 4, 17, 1);

		if (useCustomKnot) {
			return;
		}

		g.setColor(2114469);
		g.fillRect(l + 1, n + 18, lMax, 18);
		textRenderer.drawPlainText(g, GloftPSID.getString(menuLayout[3]), l + 1 + 25, n + 18 + 6, 20, 0);

		// Highlight the selected row
		if (Actor.dialog == null) {
			// The highlight is skipped while Actor.dialog is set.
			g.setColor(palette[(colorPhase >> 2) & 7]);
			g.fillRect(l + 1, n + 18 + 18 + menuLayout[0] * lineHeight, lMax, lineHeight);
		}

		for (int i = 0; i < menuLayout[1]; ++i) {
			int m2 = n + 18 + 18 + i * lineHeight;

			String rowText = GloftPSID.getString(itemX[i]);

			if (labels[i] != null) {
				rowText = new StringBuffer().append(rowText).append(labels[i]).toString();
			}

			// Rows whose text begins with '^' pass 2 instead of 1 as drawText's last argument.
			if (rowText.charAt(0) == '^') {
				textRenderer.drawText(g, rowText, l + 1 + 25, m2 + 1 + 4, 20, 2);
			} else {
				textRenderer.drawText(g, rowText, l + 1 + 25, m2 + 1 + 4, 20, 1);
			}

			if (itemY[i] != -1) {
				sprites2[3].drawFrame(g, itemY[i], 0, l - 2, m2 - 7, 0, 0, 0);
			}

			// On screens 31 and 24 an indicator marks the row whose string id is 191 +
			// eventParams[3].
			if ((currentScreen == 31 || currentScreen == 24) && eventParams[3] >= 0
					&& 191 + eventParams[3] == itemX[i]) {
				drawIndicator(g, l + 10, m2 + 2);
			}
		}

		if (showCorner) {
			// While delayTicks is positive each call only decrements it; at 0 the corner layer
			// draws and animates at the box's bottom-right.
			if (delayTicks <= 0) {
				cachedLayers[19].draw(g, l + lMax - 16, n + m - 16, 0);
				cachedLayers[19].update();
				return;
			}
			--delayTicks;
		}
	}

	/**
	 * Moves with wraparound: with four rows, up from row 0 goes to row 3 and down from row 3 to
	 * row 0. The selected row's icon is restored before the move and saved after, then replaced by
	 * frame 17, so menuLayout[6] must hold the original icon on entry.
	 */
	private static void moveMenuCursor(boolean useCustomKnot) {
		// In custom mode a select press while menuLayout[4] is -1 copies menuLayout[5] into
		// actionTimer.
		if (useCustomKnot && selectPressed && menuLayout[4] == -1) {
			actionTimer = menuLayout[5];
		}

		itemY[menuLayout[0]] = menuLayout[6];
		if (keyStates[1] < 0) {
			if (menuLayout[0] > 0) {
				--menuLayout[0];
			} else {
				menuLayout[0] = menuLayout[1] - 1;
			}
			delayTicks = 0;
		}

		if (keyStates[2] < 0) {
			if (menuLayout[0] < menuLayout[1] - 1) {
				++menuLayout[0];
			} else {
				menuLayout[0] = 0;
			}
			delayTicks = 0;
		}

		menuLayout[6] = itemY[menuLayout[0]];
		itemY[menuLayout[0]] = 17;
	}

	/**
	 * The cast sign-extends the high byte, giving a signed 16-bit value: bytes 0xFF, 0x10 give
	 * -240, while 0x01, 0x10 give 272.
	 */
	static int readShort(byte[] array, int start) {
		// Combine bytes: MSB shifted left by 8, OR'd with LSB
		return ((short) ((array[start] & 0xFF) << 8) | (array[start + 1] & 0xFF));
	}

	/**
	 * Stores value big-endian in buffer[pos..pos+3]; 0x01020304 becomes 1, 2, 3, 4, the layout
	 * readWord32 reads back.
	 */
	private static void writeInt(int value, byte[] buffer, int pos) {
		buffer[pos] = (byte) (value >>> 24);
		buffer[pos + 1] = (byte) (value >>> 16);
		buffer[pos + 2] = (byte) (value >>> 8);
		buffer[pos + 3] = (byte) (value & 0xFF);
	}

	/**
	 * Assembles four bytes into a signed int, the inverse of writeInt; bytes 0x80, 0, 0, 1 give
	 * -2147483647.
	 */
	static int readWord32(byte[] array, int offset) {
		// Byte 0 (MSB): Shift Left 24 (<< 24)
		// Byte 1: Shift Left 16 (<< 16)
		// Byte 2: Shift Left 8 (<< 8)
		// Byte 3 (LSB): No shift (<< 0)

		return (((array[offset] & 0xFF) << 24) | ((array[offset + 1] & 0xFF) << 16)
				| ((array[offset + 2] & 0xFF) << 8) | (array[offset + 3] & 0xFF));
	}
}
