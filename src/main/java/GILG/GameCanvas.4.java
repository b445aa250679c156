package GILG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    private static final int STATS_MARGIN = 20;
    private static final int TIME_MAX = 5000;

    // Game states
    public static final int STATE_PLAYING = 4;
    public static final int STATE_FINISHED = 5;

    // Stats strings
    private static final int STR_COORD_FACTOR = 314;
    private static final int STR_TIMENOTES = 315;
    private static final int STR_MULTSHOT = 316;
    private static final int STR_LONGTAIL = 317;
    private static final int STR_ALPHA = 318;
    private static final int STR_SPEEDY = 319;
    private static final int STR_IQTEST = 320;
    private static final int STR_IQTEST_SUB = 321;
    private static final int STR_YES_YES = 311;
    private static final int STR_YES_NO = 312;
    private static final int STR_ENDLESS = 404;

    private static final int SCORE_SHAKE = -20;
    private static final int COMEBACK = 1;
    private static final int VICTORY_TIME = 1250;
    private static final int MAX_BLADES = 4;
    private static final int MAX_PLANES = 8;

    static String[] mimeTypes;
    static {
        mimeTypes = new String[]{"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    }

    static final int[] stepCounts = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    static int challengeIndex = 0;

    static final int[] stageTable = {
             0,   4, 298,  5,  9, 299,
            10,  14, 300, 15, 19, 301,
            20,  24, 302, 25, 29, 303,
            30,  34, 304, 35, 39, 305,
            40,  44, 306
    };

    static final int[] downloadSizes = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};

    static final int[] IMAGES_PER_LEVEL = {0, 5000, 1, 5000, 2, 7000};

    static final int[] centerRanges = {0, 9, 18, 29};

    static int levelIndex = 0;
    static int cursorOffset = 0;

    public static Graphics graphics = null;

    static int exitCode;
    static GameCanvas instance;
    CountdownTimer menu;
    int selectedIndex = -1;

    static long startTime;
    static long deltaMs;

    static boolean soundOn = false;
    static int difficulty = 0;
    static byte[][] pageData = new byte[3][];
    static int soundState;
    Sprite cursorSprite;
    static int groundLevel;
    static int bannerIndex;
    static int fadeLevel = 0;
    static int fadeStep = 0;
    String footerText;
    public static String statusMessage = "";
    Sprite cursor;
    static int gauge;
    static int blinkPhase = 0;
    static int scrollX;
    boolean armed;
    static int scrollY;
    static boolean advancePending = false;
    static Image logoImage = null;
    boolean phaseMode = false;
    static final int[] sectionStarts = {245, 252, 256, 261, 265, 268, 273, 276, 279};
    static final int[] bonusKeys = {280, 281, 282, 283, 284, 285, 286, 287, 288};
    static int[] gridOffsets;
    static int menuIndex;
    static int chapterIndex;
    static int levelScore;
    static int menuTop;
    static int menuCount;
    static int langIndex;
    String lastMessage;
    public static Sprite activeScreen;
    static Sprite[] sprites = new Sprite[27];
    Sprite currentSprite;
    Sprite[] extraSprites;
    long lastTick;
    int levelNumber;
    int hintIndex;
    int animTimer;
    int shakeOffset;
    int[] pageOffsets;
    static boolean pieceSettled = false;

    /* Level data */
    int[] gridRows;
    int[] gridHeights;
    int[] blockTypes;
    int[] blockRotations;
    int[] blockOffsets;
    int blockCount;

    static int gameState;
    int frameIndex;
    int columnCount;
    static int bonusCount = 0;
    static final int[] frameDelaysJump = {0, 18, 36, 18, 0};
    static final int[] jumpHeights = {17, 35, 37, 35, 17};
    static int counter;
    int flashTimer;
    static int bonusTimer;
    int itemWidth;
    int queuedItem;
    static boolean musicOn = true;
    int boxLeft;
    int cardDelta;
    long bestTime;
    static int cameraX;
    int bulletX;
    static int activeSlots;
    static int comboCount;
    static int shotCooldown;
    int autoMode;
    static int cwIndex;
    int score;
    boolean gameOver;
    int gameTimer;
    int difficultyLevel;
    int songIndex;
    int alternateIndex;
    int themeIndex;
    static int carryScore = 0;
    static int cheatMode;
    public static int currentSoundIndex;


    void drawStats() {
        // Starting at -3 puts the first row at cursor.frameHeight(0) + 5.
        int y = -3;

        drawFontText(0, sprites[1], stringAt(STR_COORD_FACTOR), STATS_MARGIN, cursor.frameHeight(0) + 8 + y, 0);
        if (bestTime == -1L) {
            drawFontText(1, sprites[1], "100%", 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);
        } else {
            // Long arithmetic avoids overflow. Example: bestTime 97500 against 195000 shows 50%.
            drawFontText(1, sprites[1], "" + (bestTime * 100) / (soundOn ? challengeTable[(challengeIndex * 6) + 2] : downloadSizes[songIndex]) + "%", 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);
        }

        // Each row is one font height plus twice the padding, less 2.
        y += (sprites[1].height() + (sprites[1].padding() << 1) - 2);
        if (bestTime == -1L) {
            drawFontText(0, sprites[1], stringAt(STR_TIMENOTES), STATS_MARGIN, cursor.frameHeight(0) + 8 + y, 0);
            drawFontText(1, sprites[1], "" + (int) cameraX + "/" + (int) activeSlots, 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);
        }

        y += (sprites[1].height() + (sprites[1].padding() << 1) - 2);
        if (bestTime == -1L) {
            drawFontText(0, sprites[1], stringAt(STR_MULTSHOT), STATS_MARGIN, cursor.frameHeight(0) + 8 + y, 0);
            drawFontText(1, sprites[1], "" + (int) bulletX + "/" + (int) cameraX, 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);
        }

        y += (sprites[1].height() + (sprites[1].padding() << 1) - 2);
        drawFontText(0, sprites[1], stringAt(STR_LONGTAIL), STATS_MARGIN, cursor.frameHeight(0) + 8 + y, 0);
        // activeSlots must be nonzero here, or the division throws ArithmeticException.
        drawFontText(1, sprites[1], "" + (int) (bulletX * 100) / activeSlots + "%", 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);

        y += (sprites[1].height() + (sprites[1].padding() << 1) - 2);
        if (levelScore >= 1) {
            if (bestTime == -1L) {
                drawFontText(0, sprites[1], stringAt(STR_ALPHA), STATS_MARGIN, cursor.frameHeight(0) + 8 + y, 0);
                drawFontText(1, sprites[1], formatMoney(hintIndex), 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);
            }

            y += (sprites[1].height() + (sprites[1].padding() << 1) - 2);
            if (bestTime == -1L) {
                drawFontText(0, sprites[1], stringAt(STR_ENDLESS), STATS_MARGIN, cursor.frameHeight(0) + 8 + y, 0);
                drawFontText(1, sprites[1], formatMoney(carryScore), 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);
            }

            if (levelScore >= 2) {
                if (bestTime != -1L) {
                    // Moves back half a row so the question sits centred at x 160.
                    y -= ((sprites[1].height() + (sprites[1].padding() << 1) - 2) / 2);
                    drawFontText(0, sprites[1], stringAt(STR_IQTEST), 160, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.HCENTER);

                    y += ((sprites[1].height() + (sprites[1].padding() << 1) - 2) << 1);
                    // Font 1 marks the selected choice. cursorOffset 0 selects the first.
                    if (cursorOffset == 0) {
                        drawFontText(1, sprites[1], stringAt(STR_YES_YES), 80, cursor.frameHeight(0) + 8 + y, Graphics.VCENTER | Graphics.HCENTER);
                        drawFontText(0, sprites[1], stringAt(STR_YES_NO), 240, cursor.frameHeight(0) + 8 + y, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        drawFontText(0, sprites[1], stringAt(STR_YES_YES), 80, cursor.frameHeight(0) + 8 + y, Graphics.VCENTER | Graphics.HCENTER);
                        drawFontText(1, sprites[1], stringAt(STR_YES_NO), 240, cursor.frameHeight(0) + 8 + y, Graphics.VCENTER | Graphics.HCENTER);
                    }
                } else if (chapterIndex == 0) {
                    y += ((sprites[1].height() + (sprites[1].padding() << 1) - 2) << 1) - 12;
                    drawFontText(0, sprites[1], stringAt(STR_SPEEDY), STATS_MARGIN, cursor.frameHeight(0) + 8 + y, 0);
                    drawFontText(1, sprites[1], stringAt(STR_IQTEST_SUB + gauge), 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
    }

    void placeSprites() {
        if (bestTime == -1L) {
            return;
        }
        // Repeats the y that drawStats reaches for the yes/no row: five rows down, half a row
        // back, two forward, plus the cursor frame offset, but without drawStats' -3 start.
        int btnY = 4 * (sprites[1].height() + (sprites[1].padding() << 1) - 2) + (sprites[1].height() + (sprites[1].padding() << 1) - 2) + ((sprites[1].height() + (sprites[1].padding() << 1) - 2) << 1) + (cursor.frameHeight(0) + 8) - (sprites[1].height() + (sprites[1].padding() << 1) - 2) / 2 + 0;
        int btnX = 0;
        if (cursorOffset == 0) {
            btnX = 80;
        } else {
            btnX = 240;
        }
        // Arrows go two frame widths to each side of the selected choice, at 80 or 240. blinkPhase
        // shifts the frame used.
        sprites[3].paint(3 + blinkPhase, btnX - (sprites[3].frameWidth(3) << 1), btnY, 0);
        sprites[3].paint(5 + blinkPhase, btnX + (sprites[3].frameWidth(5) << 1), btnY, 0);
    }


    /**
     * Loads the platform data (x, type, size triples) of the current level
     * and compacts it. */
    void loadLevelSegments() {
        loadResource("/GILG/d4");
        int resId;
        int songId;
        if (soundOn) {
            resId = challengeIndex + 11;
            songId = challengeTable[(challengeIndex * 6) + 0];
        } else {
            // Example: songIndex 2 at difficultyLevel 1 reads resource 56 + 2 + 4 = 62.
            resId = 56 + songIndex + difficultyLevel * 4;
            songId = songIndex;
        }

        /* Split the triples into separate arrays */
        gridRows = decodeIntArray(resId, true);
        int currentIndex = 0;
        int nextIndex = 0;
        // Any trailing values short of a full triple are ignored.
        blockCount = gridRows.length / 3;
        gridHeights = new int[blockCount];
        blockTypes = new int[blockCount];
        blockRotations = new int[blockCount];
        for (int i = 0; i < blockCount; i++) {
            gridHeights[i] = gridRows[(i * 3) + 0];
            blockTypes[i] = gridRows[(i * 3) + 1];
            blockRotations[i] = gridRows[(i * 3) + 2];
        }
        // The raw triples are no longer needed once split.
        gridRows = null;

        // Must be read before closeResource below.
        blockOffsets = decodeIntArray(songId, true);

        closeResource();

        /* Find the first two platforms of type 4 or lower */
        while (blockTypes[currentIndex] > 4) {
            currentIndex++;
        }

        nextIndex = currentIndex + 1;
        while (blockTypes[nextIndex] > 4) {
            nextIndex++;
        }

        // Everything before rI, including the first kept platform and any entries ahead of it,
        // stays where it is.
        int rI = nextIndex;
        /* Copy the entries down, dropping or trimming overlapping platforms */
        for (; nextIndex < blockCount; nextIndex++) {
            if (blockTypes[nextIndex] <= 4) {
                /* Drop a platform that lies entirely inside the previous one */
                if ((gridHeights[currentIndex] <= gridHeights[nextIndex]) && (gridHeights[currentIndex] + blockRotations[currentIndex] >= gridHeights[nextIndex] + blockRotations[nextIndex])) {
                    continue;
                }

                // The next platform starts inside the previous one and ends past it.
                if ((gridHeights[currentIndex] <= gridHeights[nextIndex]) && (gridHeights[nextIndex] < gridHeights[currentIndex] + blockRotations[currentIndex])) {
                    int dy = gridHeights[nextIndex] - gridHeights[currentIndex];

                    // The next platform starts within 300 of the previous start. The previous size
                    // becomes 301 and the next one is pushed to start 302 past the previous start,
                    // keeping its end. Example: previous at 1000, next at 1100 with size 500 gives
                    // dy 100, so next moves to 1302 with size 298.
                    if (dy <= 300) {
                        blockRotations[rI + currentIndex - nextIndex] = 301;
                        gridHeights[nextIndex] += (302 - dy);
                        blockRotations[nextIndex] -= (302 - dy);
                    } else {
                        // Otherwise the previous platform is cut short to end where the next one
                        // starts.
                        blockRotations[rI + currentIndex - nextIndex] = dy;
                    }
                }

                currentIndex = nextIndex;
            }
            gridHeights[rI] = gridHeights[nextIndex];
            blockTypes[rI] = blockTypes[nextIndex];
            blockRotations[rI] = blockRotations[nextIndex];
            rI++;
        }

        /* Keep only the compacted entries */
        blockCount = rI;
    }

    void clearSegments() {
        gridHeights = null;
        blockTypes = null;
        blockRotations = null;
        blockOffsets = null;
    }

    /**
     * Runs one loading step and returns the number of the next one. Steps without a case (1, 8, 9,
     * 37, 48) only advance. The order matters: each takeResource reads from the file opened by the
     * last loadResource, and sprites are prepared only after the step that loads them.
     */
    int runLoadStep(int lI) {
        switch (lI) {
            case 0:
                releaseAllSounds();
                break;

            case 2:
                loadLevelSegments();
                break;

            case 3:
                loadResource("/GILG/d1");
                break;

            case 4:
                sprites[5] = new Sprite();
                sprites[5].load(takeResource(0), 0);
                activeScreen = new Sprite();
                activeScreen.load(takeResource(1), 0);
                break;

            case 5:
                sprites[7] = new Sprite();
                sprites[7].load(takeResource(3), 0);
                sprites[8] = new Sprite();
                sprites[8].load(takeResource(4), 0);
                break;

            case 6:
                sprites[6] = new Sprite();
                sprites[6].load(takeResource(5), 0);
                closeResource();
                break;

            case 7:
                loadResource("/GILG/d0");
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                /* Each of these steps prepares one seventh of the images */
                for (int i = (sprites[5].imageCount * (lI - 10) / 7); i < (sprites[5].imageCount * (lI - 9) / 7); i++) {
                    // The second-to-last image gets only frame 8, and the last image gets no
                    // frames.
                    if (i == sprites[5].imageCount - 2) {
                        sprites[5].prepareFrames(i, 8, 8, -1);
                    } else if (i != sprites[5].imageCount - 1) {
                        sprites[5].prepareFrames(i, 0, 21, -1);
                        sprites[5].prepareFrames(i, 24, 29, -1);
                        sprites[5].prepareFrames(i, 30, 32, -1);
                        sprites[5].prepareFrames(i, 33, -1, -1);
                    }
                }

                for (int i = 0; i < activeScreen.imageCount; i++) {
                    if (i < 5) {
                        for (int k = 0; k < 2; k++) {
                            activeScreen.prepareFrames(i, k, k, -1);
                        }
                        activeScreen.prepareFrames(i, i + 2, i + 2, -1);
                    } else {
                        activeScreen.prepareFrames(i, 0, -1, -1);
                    }
                }
                activeScreen.finishLoading();
                break;
            case 17:
                sprites[5].finishLoading();
                break;
            case 18:
            case 19:
            case 20:
                for (int i = 0; i < sprites[6].imageCount; i++) {
                    if (i < 5) {
                        sprites[6].prepareFrames(i, frameDelaysJump[i], jumpHeights[i], -1);
                    } else {
                        sprites[6].prepareFrames(i, 0, -1, -1);
                    }
                }
                break;
            case 21:
                sprites[6].finishLoading();
                for (int i = 0; i < MAX_BLADES; i++) {
                    sprites[7].prepareFrames(0, i, i, -1);
                }
                break;
            case 22:
                for (int i = 0; i < sprites[7].imageCount; i++) {
                    for (int k = 4; k < MAX_PLANES; k++) {
                        sprites[7].prepareFrames(i, k, k, -1);
                    }
                }

                sprites[7].finishLoading();
                break;
            case 23:
                sprites[8].prepareFrames(0, 0, -1, -1);
                sprites[8].finishLoading();
                pageOffsets = new int[4];
                break;
            case 24:
                loadResource("/GILG/d2");
                break;

            case 25:
                statusMessage += "STR25";
                logMessage(statusMessage);
                extraSprites = new Sprite[2];
                for (int i = 0; i < extraSprites.length; i++) {
                    extraSprites[i] = new Sprite();
                    extraSprites[i].load(takeResource(1 + i), 0);
                    extraSprites[i].prepareFrames(0, 0, -1, -1);
                    extraSprites[i].finishLoading();
                }
                closeResource();
                statusMessage += "END25";
                logMessage(statusMessage);
                break;

            case 26:
                statusMessage += "STR26";
                logMessage(statusMessage);
                loadResource("/GILG/d1");
                statusMessage += "END26";
                logMessage(statusMessage);
                break;

            case 27:
                statusMessage += "STR27";
                logMessage(statusMessage);
                sprites[12] = new Sprite();
                sprites[12].load(takeResource(8 + (soundOn ? langIndex : alternateIndex)), 0);
                statusMessage += "END27";
                logMessage(statusMessage);
                break;

            case 28:
                sprites[12].prepareFrames(0, 0, -1, -1);
                sprites[12].finishLoading();
                break;

            case 29:
                sprites[10] = new Sprite();
                sprites[10].load(takeResource(6), 0);
                break;

            case 30:
                sprites[10].prepareFrames(0, 0, -1, -1);
                sprites[10].finishLoading();
                break;

            case 31:
                sprites[11] = new Sprite();
                sprites[11].load(takeResource(7), 0);
                break;

            case 32:
                sprites[11].prepareFrames(0, 0, -1, -1);
                sprites[11].finishLoading();
                break;

            case 33:
                sprites[14] = new Sprite();
                sprites[14].load(takeResource(14), 0);
                break;

            case 34:
                sprites[14].prepareFrames(0, 0, -1, -1);
                sprites[14].finishLoading();
                break;

            case 35:
                sprites[13] = new Sprite();
                sprites[13].load(takeResource(13), 0);
                break;

            case 36:
                sprites[13].prepareFrames(0, 0, -1, -1);
                sprites[13].finishLoading();
                break;

            case 38:
                closeResource();
                break;

            case 39:
                loadResource("/GILG/d6");
                break;
            case 40: {
                statusMessage += "STR40";
                logMessage(statusMessage);
                // Takes three consecutive entries per chapter. Example: chapter 2 takes entries 6,
                // 7 and 8.
                int i2 = ((soundOn ? challengeTable[(challengeIndex * 6) + 3] : themeIndex) * 3) + 0;
                for (int k = 0; k < 3; k++) {
                    pageData[k] = takeResource(i2 + k);
                }
                statusMessage += "MID40";
                logMessage(statusMessage);
                closeResource();
                statusMessage += "END40";
                logMessage(statusMessage);
            }
            break;

            case 41:
                statusMessage += "STR41";
                logMessage(statusMessage);
                loadResource("/GILG/d3");
                statusMessage += "END41";
                logMessage(statusMessage);
                break;
            case 42:
            case 43:
            case 44: {
                /* Each of these steps loads one third of the current range of images */
                int chapter = (soundOn ? challengeTable[(challengeIndex * 6) + 3] : themeIndex);
                int j = centerRanges[chapter];
                // The last chapter's range ends at 38.
                int k = chapter < (centerRanges.length + (-1)) ? centerRanges[chapter + 1] : 38;
                // Splits the chapter's range j..k into thirds. Example: chapter 2 covers 18-28, so
                // step 42 loads 18-20, step 43 loads 21-24 and step 44 loads 25-28.
                for (int n = (j + ((k - j) * (lI - 42) / 3)); n < (j + ((k - j) * (lI - 41) / 3)); n++) {
                    // Slots start at 16. The widest range in centerRanges is 11, which reaches
                    // index 26, the last slot of sprites.
                    int imgIndex = 16 + n - j;
                    sprites[imgIndex] = new Sprite();
                    sprites[imgIndex].load(takeResource(n), 0);
                    sprites[imgIndex].prepareFrames(0, 0, -1, -1);
                    sprites[imgIndex].finishLoading();
                }
            }
            break;
            case 45:
                closeResource();
                break;

            case 46:
                loadResource("/GILG/d2");
                break;
            case 47: {
                int c[] = {0, 50, 1, 50, 2, 50, 3, 50, 4, 50};
                cursorSprite = new Sprite();
                cursorSprite.load(takeResource(0), 0);
                // The timing table is switched on only around this sprite's prepareFrames and
                // reset right after.
                Sprite.setTiming(true, c);
                cursorSprite.prepareFrames(0, 0, -1, -1);
                Sprite.setTiming(false, null);
                cursorSprite.finishLoading();
                closeResource();
            }
            break;

            case 49:
                if (soundOn) {
                    // A clip is loaded only when currentSoundIndex is nonzero, but the current
                    // clip is set either way.
                    if (currentSoundIndex != 0) {
                        loadSound(challengeTable[(challengeIndex * 6) + 0]);
                    }
                    setCurrentClip(challengeTable[(challengeIndex * 6) + 0]);
                } else {
                    if (currentSoundIndex != 0) {
                        loadSound(songIndex);
                    }
                    setCurrentClip(songIndex);
                }
                break;
            case 50:
                loadResources();
                break;
            case 51:
                // Taken just before the holding step, so the loading time is not counted in the
                // first frame's delta.
                lastTick = System.currentTimeMillis();
                break;
            case 52:
                // Stays on this step
                lI--;
                break;
            default:
                break;

        }

        lI++;
        return lI;
    }

    void unloadLevel() {
        sprites[1] = null;
        sprites[5] = null;
        sprites[7] = null;
        sprites[8] = null;
        sprites[6] = null;
        sprites[1] = null;
        sprites[2] = null;
        extraSprites = null;
        currentSprite = null;
        activeScreen = null;
        releaseLevelData();
        releaseResources();

        onBeforeMove();

        // The sound is stopped and cleared only if it is playing.
        if (isSoundPlaying(0)) {
            stopSound(0);
            clearCurrentSound(0);
        }
        stopMusic();

        pieceSettled = false;
        footerText = null;
        lastMessage = null;
    }

    void drawScene() {
        // Resets the clip to the full 320x240 screen before drawing.
        graphics.setClip(0, 0, 320, 240);
        drawFrame();

        // Only the overlay and board are shifted. The translate must be undone before the HUD is
        // drawn so the HUD stays still.
        applyShake();
        drawOverlay();
        drawBoard();
        revertShake();

        drawTimerDigits();
        drawCountdownBar();
        drawMenu();
        drawLanes();
        drawProgress();
        drawMessage();
        drawComboBonus();

        if ((counter == 6 && gameState == STATE_PLAYING) || gameState == STATE_FINISHED) {
            onPause();
        }

        drawHud();

        drawFontText(0, sprites[1], "TIME: " + menu.getRemaining() / 1000, 35, 25, Graphics.HCENTER | Graphics.VCENTER);

        // The timer is still drawn on the frame where it runs out.
        if (menu.getRemaining() < 0) {
            exitCode = 100;
            stopMusic();
            return;
        }
    }

    void drawLanes() {
        for (int i = -2; i <= 2; i++) {
            // The two outer buttons are only drawn when autoMode is set
            if (musicOn && pieceSettled && (autoMode != 0 || (i != -2 && i != 2))) {
                drawButton(i + 2);
            }
        }
    }

    void startShake() {
        // Starting from 2, successive updates give 2, -2, 1, -1 and then stop.
        shakeOffset = 2;
    }

    void updateShake() {
        // SCORE_SHAKE marks that no shake is running
        if (shakeOffset == SCORE_SHAKE) {
            return;
        }

        // Flip the offset to the other side, shrinking it toward zero
        shakeOffset = -shakeOffset;
        if (shakeOffset > 0) {
            shakeOffset--;
        }

        // The shrinking offset never gets near -20, so that value is free to mark an idle shake.
        if (shakeOffset == 0) {
            shakeOffset = SCORE_SHAKE;
        }
    }

    void applyShake() {
        if (shakeOffset != SCORE_SHAKE) {
            graphics.translate(shakeOffset, 0);
        }
    }

    void revertShake() {
        if (shakeOffset != SCORE_SHAKE) {
            graphics.translate(-shakeOffset, 0);
        }
    }


    void resetLevel() {
        gameState = STATE_PLAYING;
        shotCooldown = -1;

        clearGrid();

        levelNumber = cheatMode;
        if (bestTime != -1L) {
            cwIndex = 8;
        }

        flashTimer = 0;
        if (queuedItem != -1) {
            itemWidth = 4;
        }
        // Starts the after-level sequence in updateState at phase 1.
        counter = COMEBACK;
    }


    /**
     * Advances the sequence shown after a level, stepping through the
     * phases kept in counter. */
    void updateState() {
        if (gameState == STATE_FINISHED) {
            finishLevel();
            return;
        }

        // In phase 1, checkSongEnd and advanceTick are skipped.
        if (counter != 1) {
            checkSongEnd();
            advanceTick();
        }

        switch (counter) {
            case 1: {
                updateSong();
                // flashTimer is an int. The compound assignment narrows the long delta without a
                // cast.
                flashTimer += deltaMs;
                // Waits up to TIME_MAX (5000 ms) or until keys 16416 are released, whichever comes
                // first.
                if (flashTimer <= TIME_MAX && !wasReleased(16416)) {
                    break;
                }
                counter = 2;
            }
            break;

            case 2:
                showResults();
                gameTimer = -1;
                if (bestTime == -1L) {
                    cwIndex = 7;
                }
                counter = 3;
                break;

            // Nothing in this method leaves phase 3. It only holds flashTimer at 0.
            case 3:
                flashTimer = 0;
                break;

            case 4: {
                if (isSoundPlaying(0) && cheatMode > 0) {
                    onSoundDone(cheatMode - 1);
                }

                flashTimer += deltaMs;
                // The wait is 5000 ms when bestTime is -1 and 2500 ms otherwise. It ends at once
                // when cheatMode is 0 or the keys are released.
                if ((bestTime == -1L && flashTimer >= TIME_MAX) || (bestTime != -1L && flashTimer >= 2500) || cheatMode == 0 || wasReleased(16416)) {
                    onSoundDone(0);
                    if (bestTime == -1L) {
                        gameTimer = 45;
                        counter = 5;
                        flashTimer = 0;
                    } else {
                        flashTimer = -1;
                        counter = 6;
                    }
                }
            }
            break;

            case 5:
                flashTimer += deltaMs;
                if (flashTimer <= VICTORY_TIME && !wasReleased(16416)) {
                    break;
                }
                counter = 6;
                gameTimer = -1;
                flashTimer = 0;
                break;

            case 6:
                // The check comes before adding delta, so it fires one frame after the timer
                // passes 1250. It keeps firing each frame while the condition holds.
                if (flashTimer > VICTORY_TIME || wasReleased(16416)) {
                    enterSpecialMode();
                }
                flashTimer += deltaMs;
                break;

            default:
                break;
        }
    }

}
