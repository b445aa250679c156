package UNOG;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each run*Phase method uses phase 0 for setup, 1 for input and logic, 2 for drawing and 3 for
 * release.
 */
public final class GameScreen extends BaseCanvas implements HudLayout, Layout {
    public static int initStage;
    public static int currentState = -9999;
    public static int tick;
    public static int animCounter;
    public static int elapsedTicks;
    public static boolean GAME_EXIT_REQUESTED = true;
    public static int lastAction;
    public static int loadProgress;
    public static int loadTotal;
    public static int cursorY2;
    public static int pendingMenu;
    public static boolean bossReady;
    public static boolean hasItem;
    public static boolean paused3;
    public static boolean stateFlag;
    public static boolean isSelecting;
    public static int menuTitleIndex;
    /**
     * Indexed by menuTitleIndex - 5.
     */
    public static int[] menuItemIds = {0, 2, 4, 5, 6, 13};
    public static int lastMenuItem = -1;
    public static int cursorIndex = -1;
    public static boolean dialogOpen = false;
    static Cursor cursorSprite;
    public static int[] cardCounts = new int[12];
    public static int[] cardValues = new int[30];
    public static int cardIndex2;
    public static int scrollOffset;
    public static int cardCount;
    public static int visibleRows;
    public static int cellCost;
    public static int cardIndex;
    /**
     * Main menu entries, matched against the selected card value in runGamePhase.
     */
    public static final int[] buttonIds = {41, 42, 63, 37, 66, 48, 49, 51, 53};
    public static final int[] altFrameIds = {63, 64};
    /**
     * Four seat frames (134 + seat * 3 + type) followed by the start entry 68. The contents change
     * at run time.
     */
    public static final int[] attackFrames = {134, 137, 140, 143, 68};
    public static final int[] arrowSprites = {20, 21};
    public static final int[] reverseCodes = {24, 394, 395};
    static String menuTitle;
    public static boolean battleStarted;
    public static int buttonHeight = 15;
    public static int buttonWidth = 90;
    public static boolean showHints = true;
    public static int pendingRoute;
    public static int elapsedMs;
    public static boolean paused;
    public static boolean hasPendingRoute;
    public static boolean forceDraw = false;
    public static boolean needsRefresh = false;
    public static int screenMode;
    public static int commandCode;
    public static String commandName;
    public static int selectedOption;
    public static boolean hasBonus;
    public static int lineHeight;
    public static int originalOption;
    public static boolean soundAllowed;
    public static long lastSoundTime;
    public static long lastSoundId;
    public static int keySeqAIndex = 0;
    /**
     * keySeqB holds the same keys in a different order. Each sequence keeps its own progress
     * index.
     */
    public static int[] keySeqA = {7, 15, 13, 9};
    public static boolean cheatUnlocked = false;
    public static int keySeqBIndex = 0;
    public static int[] keySeqB = {7, 9, 13, 15};
    static int stepIndex;
    public static int panelOffset;
    public static int[] panelBounds = new int[4];
    public static int[] savedSeatTypes = {0, 0, 0, 0};
    public static boolean firstFrame = true;
    public static boolean needsRedraw = true;
    static String[] labels;
    static Cursor countPanel;
    static Cursor detailCursor;
    public static int difficulty;
    static int cardLeft;
    public static int levelIndex;
    static int attempts;
    public static String[] playerNames = new String[4];
    public static int[] iconIndex = new int[4];
    public static int inputKey = 0;
    static Cursor leftBar;
    static Cursor rightBar2;
    static byte colorChoice = 0;
    static byte itemCount;
    static int clearCount;
    public static boolean initDone;
    public static Image[] backgrounds;
    public static Sprite[] sprites;
    static Cursor pointerTop;
    static Cursor bottomBar2;
    static Cursor cursor;
    public static String displayText;
    public static int gameSpeed;
    public static long phaseStartMs;
    public static boolean menuActive = false;
    public static boolean redrawPending = false;

    public static boolean updateTimer() {
        // The deadline is checked before this frame's time is added, so the switch happens one
        // frame after the time runs out. Time stands still while paused, and the method always
        // returns false.
        if (pendingRoute - elapsedMs / 1000 <= 0 && hasPendingRoute) {
            enableFlag();
            battleStarted = true;
            setNextState(20);
        }
        if (!paused) {
            elapsedMs += BaseCanvas.frameDeltaMs;
        }
        return false;
    }

    public static void drawTimeRemaining(Graphics g) {
        int timeLeft = pendingRoute - elapsedMs / 1000;
        if (timeLeft < 0) {
            timeLeft = 0;
        }
        // the counter blinks during the last seconds
        boolean stopBlink = timeLeft <= buttonHeight && showHints && (elapsedMs & 512) == 0;
        sprites[1].setPalette(1);
        if (!stopBlink) {
            sprites[1].drawString(g, new StringBuffer().append("Time Remaining: ").append(timeLeft).toString(), Layout.CENTER_X + 20, 0, 20);
        }
    }

    public static void startDialog(String str) {
        screenMode = 0;
        commandCode = -1;
        commandName = str;
        int dw = sprites[12].getFrameWidth(81) - 10;
        displayText = sprites[1].wrapText(commandName, dw);
        sprites[1].measure(displayText);
        // lineHeight is taken after measuring the wrapped text, and drawMenu sizes the panel from
        // it.
        lineHeight = Sprite.getFontHeight();
        menuActive = true;
    }

    public static void startChoice(int cmd, int defaultOpt, boolean hasBonus) {
        screenMode = 1;
        GameScreen.hasBonus = hasBonus;
        commandCode = cmd;
        commandName = getString(cmd);
        selectedOption = defaultOpt;
        // The starting option is kept in originalOption as well.
        originalOption = defaultOpt;
        int dw = sprites[12].getFrameWidth(81) - 10;
        displayText = sprites[1].wrapText(commandName, dw);
        sprites[1].measure(displayText);
        lineHeight = Sprite.getFontHeight();
        menuActive = true;
        if (cursor == null) {
            cursor = new Cursor();
            cursor.setSprite(sprites[16]);
        }
        // The cursor is created once and its animation restarts with each choice.
        cursor.setAnimation(0, -1);
    }

    public static void handleInput() {
        if (currentState == 13) {
            menuActive = true;
        }
        int key = inputKey;
        if (key == 0) {
            key = BaseCanvas.readKey();
        }
        if (screenMode == 1) {
            if (key == 2 || key == 14 || key == 1 || key == 8) {
                // With two options, every direction key just flips between 0 and 1.
                selectedOption = (selectedOption + 1) % 2;
                menuActive = true;
            }
        }
        // Confirm keys 5 and 11 close both dialog kinds. Key 18 closes only a choice. The owning
        // screen reads needsRefresh on a later frame.
        if ((screenMode == 1 && key == 18) || ((screenMode == 0 || screenMode == 1) && (key == 5 || key == 11))) {
            playSound(0, 5, false);
            cellCost = 3;
            needsRefresh = true;
            cardCounts[4] = 0;
        }
        if (GameScreen.screenMode == 1 && GameScreen.hasBonus && key == 19) {
            needsRefresh = true;
            cellCost = 3;
            // Option 2 is reachable only through key 19 and only when the choice was opened with
            // hasBonus.
            selectedOption = 2;
        }
        setInputHandled(true);
    }

    public static void drawMenu(Graphics g) {
        sprites[1].setPalette(4);
        int centerY = HudLayout.HALF_HEIGHT;
        int panelHeight = lineHeight + 32;
        if (screenMode == 0) {
            if (currentState == 6 && cheatUnlocked) {
                sprites[12].drawFrame(g, 81, Layout.CENTER_X, Layout.CENTER_Y, 0);
                sprites[1].drawLines(g, displayText, Layout.CENTER_X, centerY, 3);
            } else {
                drawDialogText();
                panelBounds = frameBounds(sprites[12], 14);
                // Shift binds looser than addition, so the whole sum is halved: 160 + (-40) + 20 =
                // 140 gives 70.
                int midY = Layout.CENTER_Y + panelBounds[1] + cardLeft >> 1;
                if (commandCode == 202) {
                    // animCounter / 4 % 2 alternates palettes 0 and 1 every four counts.
                    sprites[1].setPalette(animCounter / 4 % 2);
                }
                sprites[1].drawLines(g, displayText, Layout.CENTER_X, midY + 5, 3);
                drawBlinkPrompt(0, Layout.SCREEN_HEIGHT, 33);
            }
        } else if (screenMode == 1) {
            sprites[12].drawFrame(g, 81, Layout.CENTER_X, Layout.CENTER_Y, 0);
            panelHeight += 88;
            // With lineHeight 20 the panel is 20 + 32 + 88 = 140 high, so top = centerY - 70 + 16
            // + 10 = centerY - 44.
            int top = centerY - (panelHeight >> 1) + 16 + (lineHeight >> 1);
            sprites[1].setPalette(0);
            // The top four bits are masked off, so only the low 28 bits are compared as the id.
            // The same mask is used in every card comparison below.
            if ((cardValues[cardIndex2] & 0x0fffffff) == 69 && (levelIndex != 0 || attempts != 0 || clearCount >= 3)) {
                sprites[1].drawLines(g, displayText, BaseCanvas.screenWidth() >> 1, top + 10, 3);
            } else {
                sprites[1].drawLines(g, displayText, BaseCanvas.screenWidth() >> 1, top, 3);
            }
            int cy = top + ((lineHeight >> 1) + 8 + 28);
            sprites[1].measure(getString(20));
            int lineHeight2 = Sprite.getFontHeight();
            // Option 1 is the upper row (string 20) and option 0 the lower row (string 21), 28 px
            // apart. The cursor sits 50 px left of centre at the row's middle.
            sprites[1].setPalette(selectedOption == 1 ? 4 : 0);
            sprites[1].drawString(g, getString(20), BaseCanvas.screenWidth() >> 1, cy, 3);
            if (selectedOption == 1) {
                cursor.setPosition(Layout.CENTER_X - 50, cy + (lineHeight2 >> 1));
            }
            cy += 28;
            sprites[1].setPalette(selectedOption == 0 ? 4 : 0);
            sprites[1].drawString(g, getString(21), BaseCanvas.screenWidth() >> 1, cy, 3);
            if (selectedOption == 0) {
                cursor.setPosition(Layout.CENTER_X - 50, cy + (lineHeight2 >> 1));
            }
            cursor.update(BaseCanvas.frameDeltaMs);
            cursor.draw();
        }
        // Palette 0 is restored so later text is not drawn highlighted.
        sprites[1].setPalette(0);
    }

    public static void drawScreen(Graphics g) {
        int lastMenuItem2 = lastMenuItem;
        int backupCursorIndex = cursorIndex;
        boolean backupDialogOpen = dialogOpen;
        if (screenMode == 1) {
            if (hasBonus) {
                setPendingMenus(16, 14, true);
            } else if (currentState == 3) {
                setPendingMenus(-1, 14, false);
            } else {
                setPendingMenus(-1, 14, true);
            }
        } else {
            setPendingMenus(-1, -1, true);
        }
        drawPendingMenus(g);
        // The three menu values taken above are put back after drawing, so this overlay leaves the
        // screen's own menus as they were.
        setPendingMenus(backupCursorIndex, lastMenuItem2, backupDialogOpen);
    }

    public static String formatPattern(String pattern, String value) {
        // The single value is argument 0, so the pattern must use "%s0".
        return formatPatternArgs(pattern, new String[] {value});
    }

    public static String formatPatternArgs(String str, String[] args) {
        String result = "";
        int last = 0;
        int index = 0;
        int argIdx;
        if (str.indexOf('%') < 0) {
            return str;
        }
        while (true) {
            index = str.indexOf('%', index);
            if (index >= 0 && index != str.length() - 1) {
                if (str.charAt(index + 1) != 's') {
                    BaseCanvas.log(new StringBuffer().append("Invalid string format pattern '").append(str).append("'").toString());
                }
                // Placeholders are "%s" followed by one digit 0-9, e.g. "Hi %s0!" with {"Bo"}
                // gives "Hi Bo!". Another character after '%' is only logged and then read the
                // same way.
                argIdx = str.charAt(index + 2) - 48;
                if (argIdx >= 0 && argIdx <= 9) {
                    result = new StringBuffer().append(result).append(str.substring(last, index)).toString();
                    result = new StringBuffer().append(result).append(args[argIdx]).toString();
                    index += 3;
                    last = index;
                } else {
                    index++;
                }
            } else {
                // A '%' as the final character is copied as is.
                result = new StringBuffer().append(result).append(str.substring(last)).toString();
                index = -1;
            }
            if (index < 0) {
                break;
            }
        }
        return result;
    }

    static String getString(int resId) {
        return BaseCanvas.getText(resId);
    }

    void setSoundAllowed(boolean allowed) {
        soundAllowed = allowed;
    }

    static boolean isSoundAllowed() {
        return soundAllowed;
    }

    public static void playSound(int tone, int id, boolean loop) {
        try {
            if (!soundAllowed) {
                return;
            }
            // While channel 0 plays a non-negative id, ids below 10 are dropped so they cannot cut
            // it off.
            if (Cursor.isPlaying(0) && Cursor.getPlayingId(0) >= 0 && id < 10) {
                return;
            }
            // Clearing firstFrame keeps runGamePhase from replaying id 10 once it has played.
            if (id == 10) {
                firstFrame = false;
            }
            // short sounds are not restarted within 800 ms
            if (id != lastSoundId || id != 0 && id != 1 && id != 5 || System.currentTimeMillis() - lastSoundTime >= 800L) {
                Cursor.stopAll();
                Cursor.play(tone, id, 1, 100, 0);
                lastSoundId = id;
                lastSoundTime = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            // sound errors are ignored
        }
    }

    public static void stopSound(int channel) {
        if (soundAllowed) {
            Cursor.stop(channel);
        }
    }

    // two hidden key sequences, each opens a dialog when completed
    public static boolean checkCheatCodes() {
        int key = inputKey;
        if (key == 0) {
            key = BaseCanvas.readKey();
        }
        if (key == keySeqA[keySeqAIndex]) {
            keySeqAIndex++;
            if (keySeqAIndex == keySeqA.length) {
                keySeqAIndex = 0;
                cellCost = 2;
                startDialog(getString(82));
                return true;
            }
        } else if (key != -1) {
            keySeqAIndex = 0;
        }
        if (key == keySeqB[keySeqBIndex]) {
            keySeqBIndex++;
            if (keySeqBIndex == keySeqB.length) {
                keySeqBIndex = 0;
                cheatUnlocked = true;
                cellCost = 2;
                startDialog(getString(83));
                return true;
            }
        } else if (key != -1) {
            keySeqBIndex = 0;
        }
        return false;
    }

    public void runInitPhase(int phase) throws Exception {
        if (phase == 0) {
            Sprite.setPoolSize(2);
            // The two pool shares sum to 100.
            Sprite.setPoolShare(0, 70);
            Sprite.setPoolShare(1, 30);
            BaseCanvas.log("Init application");
            BaseCanvas.loadStrings("/UNOG/1", 0, 1);
            BaseCanvas.setEncoding("UTF-8");
            backgrounds = new Image[2];
            sprites = new Sprite[56];
            // Sound stays off until the intro choice enables it.
            setSoundAllowed(false);
            initDone = false;
        }
        if (phase == 1) {
            setNextState(2);
        }
    }

    public void runScenePhase(int phase) throws Exception {
        if (phase == 0) {
            BaseCanvas.openPack("/UNOG/7");
            sprites[0] = createSprite(0, 1, true, true);
            BaseCanvas.closePack();
            setPaused2(true);
            BaseCanvas.loadStrings("/UNOG/1", 0, 1);
            setCursorX(3);
            setCursorY(0);
            setMenuMode(cursorY2);
            stepIndex = 0;
        }
        if (phase == 1) {
            switch (stepIndex) {
                case 0:
                    runMenuStep();
                    setPaused2(true);
                    if (elapsedTicks > 2000 && bossReady && hasItem) {
                        manageRecord(1, -1, true);
                        stepIndex++;
                        // Clamping to 2000 gives steps 1 and 2 fixed spans of 4000 ticks each
                        // (2000 to 6000, 6000 to 10000), however late step 0 finished.
                        elapsedTicks = 2000;
                    }
                    break;
                case 1:
                    if (elapsedTicks > 6000) {
                        stepIndex++;
                    }
                    break;
                case 2:
                    if (elapsedTicks > 10000) {
                        checkTransition();
                    }
                    break;
            }
        }
        if (phase == 2) {
            switch (stepIndex) {
                case 0:
                    if (isPaused() || isEngineReady()) {
                        BaseCanvas.setDrawColor(-1);
                        BaseCanvas.fillArea(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                        sprites[0].drawFrame(BaseCanvas.screenGraphics, 0, (BaseCanvas.screenWidth() - sprites[0].getFrameWidth(0)) >> 1, (BaseCanvas.screenHeight() - sprites[0].getFrameHeight(0)) >> 1, 0);
                        setPaused2(false);
                    } else {
                        // Outside the full redraw, only the 20-px strip at the bottom is cleared,
                        // so the centred logo stays on screen.
                        BaseCanvas.setClipRect(0, BaseCanvas.screenHeight() - 20, BaseCanvas.screenWidth(), 20);
                        BaseCanvas.setDrawColor(-1);
                        BaseCanvas.fillArea(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                    }
                    BaseCanvas.setDrawColor(0);
                    BaseCanvas.outlineRect(Layout.MENU_X, BaseCanvas.screenHeight() - 20, 100, 10);
                    BaseCanvas.setDrawColor(0xff0000);
                    // The bar's inner width is loadProgress * 100 / loadTotal - 1 inside a 100-px
                    // outline, e.g. 25 of 50 gives 49 px. loadTotal must be above zero.
                    BaseCanvas.fillArea(Layout.MENU_X + 1, BaseCanvas.screenHeight() - 20 + 1, ((loadProgress * 100) / loadTotal) - 1, 9);
                    break;
                case 1:
                case 2:
                    BaseCanvas.setClipRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                    BaseCanvas.setDrawColor(0);
                    BaseCanvas.fillArea(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                    // Steps 1 and 2 show strings 392 and 393.
                    drawWrappedText(BaseCanvas.screenGraphics, sprites[1], getString(392 + stepIndex - 1), Layout.CENTER_X, Layout.CENTER_Y, 3, 0, Layout.SCREEN_WIDTH - 10, 0, 20, 4);
                    break;
            }
        }
        if (phase == 3) {
            clearSprite(0);
        }
    }

    public void runMenuPhase(int phase) throws Exception {
        if (phase == 0) {
            setPendingMenus(-1, -1, false);
            setMenuMode(cursorY2);
            stopSound(0);
        }
        if (phase == 3) {
            paused3 = false;
            // The next scene phase passes this value to setMenuMode.
            cursorY2 = 8;
        }
        if (phase == 1) {
            int key = inputKey;
            if (key == 0) {
                key = BaseCanvas.readKey();
            }
            switch (getMode()) {
                case 0:
                    runMenuStep();
                    if (hasItem) {
                        setMode(1);
                    }
                    break;
                case 1:
                    if (key == 5 || key == 11) {
                        if (pendingMenu == 14) {
                            setMode(2);
                            // Division comes first: a CENTER_Y of 161 gives 80 * 3 = 240, not 241.
                            panelOffset = Layout.CENTER_Y / 2 * 3;
                            startGame();
                        } else {
                            checkTransition();
                        }
                    }
                    break;
                case 2:
                    if (key == 5 || key == 11) {
                        checkTransition();
                    }
                    break;
            }
        }
        if (phase == 2) {
            switch (getMode()) {
                case 0:
                case 1:
                    drawStatusPanel(178, 19);
                    int panelW = panelBounds[2];
                    int panelH = panelBounds[3];
                    int maxW = panelW - 10;
                    int cy = Layout.CENTER_Y + panelBounds[1];
                    int cx = Layout.CENTER_X + panelBounds[0];
                    sprites[1].setPalette(2);
                    if (menuTitleIndex >= 5) {
                        // Index 5 and above selects menuItemIds[menuTitleIndex - 5], so the valid
                        // range is 5 to 10. Lower indices use frame index + 1 and strings 203+ and
                        // 208+.
                        int itemId = menuItemIds[menuTitleIndex - 5];
                        int alt = itemTextIds[itemId][0];
                        sprites[1].drawString(BaseCanvas.screenGraphics, getString(alt), Layout.CENTER_X, cy + 17 + 16, 3);
                        drawBannerText(itemId, cx, cy, cy + 34 + 16 + 5, panelW, panelH);
                    } else {
                        // Half the frame width is subtracted so the frame is centred on CENTER_X.
                        int iw = sprites[6].getFrameWidth(menuTitleIndex + 1) >> 1;
                        int ih = sprites[6].getFrameHeight(menuTitleIndex + 1);
                        sprites[1].drawString(BaseCanvas.screenGraphics, getString(203 + menuTitleIndex), Layout.CENTER_X, cy + 17 + 16, 3);
                        sprites[6].drawFrame(BaseCanvas.screenGraphics, menuTitleIndex + 1, Layout.CENTER_X - iw, cy + 34 + 4 + 16, 0);
                        drawWrappedText(BaseCanvas.screenGraphics, sprites[1], getString(208 + menuTitleIndex), Layout.CENTER_X, cy + ((panelH + 34 + ih) >> 1) + 16, 3, 0, maxW, 0, 20, 4);
                    }
                    if (getMode() == 0) {
                        drawCardStack(loadProgress, loadTotal, Layout.CENTER_X, BaseCanvas.screenHeight() - 20);
                    } else if (getMode() == 1) {
                        drawBlinkPrompt(0, Layout.SCREEN_HEIGHT, 33);
                    }
                    break;
                case 2:
                    drawDialogText();
                    drawBlinkPrompt(0, Layout.SCREEN_HEIGHT, 33);
                    break;
            }
        }
    }

    public void runIntroPhase(int phase) throws Exception {
        if (phase == 0) {
            setPendingMenus(-1, -1, false);
            startChoice(23, 0, false);
            forceDraw = true;
            gameSpeed = 1;
            phaseStartMs = 0;
        }
        if (phase == 1) {
            if (needsRefresh) {
                needsRefresh = false;
                if (commandCode == 23) {
                    if (selectedOption == 1) {
                        // Option 1 (the upper row) turns sound on, and playing id 10 here clears
                        // firstFrame.
                        setSoundAllowed(true);
                        playSound(0, 10, false);
                    } else {
                        setSoundAllowed(false);
                    }
                }
            }
            int key = inputKey;
            if (key == 0) {
                key = BaseCanvas.readKey();
            }
            if (key == 5 || key == 11) {
                // A new game is reset only when itemCount is zero or below.
                if (itemCount <= 0) {
                    resetNewGame(itemCount);
                }
                setNextState(6);
            }
        }
        if (phase == 2) {
            if (backgrounds[0] != null) {
                BaseCanvas.screenGraphics.drawImage(backgrounds[0], 0, 0, 0);
            } else {
                BaseCanvas.setClipRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                BaseCanvas.setDrawColor(0);
                BaseCanvas.fillArea(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
            }
            if (!forceDraw) {
                drawBlinkPrompt(4, Layout.MENU_BOTTOM_Y, 3);
            }
        }
        if (phase == 3) {
            backgrounds[0] = null;
        }
    }

    public void runGamePhase(int phase) throws Exception {
        if (phase == 0) {
            clearScores();
            Cursor.loadSounds("/UNOG/3", 10);
            // Id 10 plays on entry only if it has not played since start.
            if (firstFrame) {
                playSound(0, 10, false);
            }
            setCards(0, buttonIds, 5);
            if (initStage == 15) {
                labels = null;
                countPanel = null;
                detailCursor = null;
            }
            setPendingMenus(-1, 14, true);
            // Each cursor object is created once and reused. Only its animation restarts on every
            // entry.
            if (pointerTop == null) {
                pointerTop = new Cursor();
                pointerTop.setSprite(sprites[9]);
                pointerTop.setPosition(0, 0);
            }
            pointerTop.setAnimation(0, 1);
            if (bottomBar2 == null) {
                bottomBar2 = new Cursor();
                bottomBar2.setSprite(sprites[9]);
                bottomBar2.setPosition(0, 0);
            }
            bottomBar2.setAnimation(2, 1);
            if (cursor == null) {
                cursor = new Cursor();
                cursor.setSprite(sprites[16]);
            }
            cursor.setAnimation(0, -1);
            menuActive = true;
            // sprites[4] is loaded once with its palette taken from chunk 1 of the same pack. The
            // pack is closed before anything else opens one.
            sprites[5] = null;
            if (sprites[4] == null) {
                BaseCanvas.openPack("/UNOG/2");
                sprites[4] = createSprite(6, 0, false, false);
                short[] chunkRef = (short[]) BaseCanvas.getPackData(1);
                sprites[4].setPaletteData(chunkRef);
                BaseCanvas.closePack();
            }
        }
        if (phase == 1) {
            int key = inputKey;
            if (key == 0) {
                key = BaseCanvas.readKey();
            }
            switch (cardIndex) {
                case 0:
                    setCards(0, buttonIds, 5);
                    setPendingMenus(-1, 14, true);
                    setMode(1);
                    break;
                case 1:
                    if (needsRefresh) {
                        needsRefresh = false;
                        phaseStartMs = 0;
                        gameSpeed = 1;
                        if (commandCode == 30 && selectedOption == 1) {
                            battleStarted = true;
                            setNextState(20);
                            // This return skips the setInputHandled call at the end of phase 1.
                            return;
                        }
                        break;
                    }
                    checkCheatCodes();
                    moveSelection();
                    if (key == 18 || key == 5 || key == 11) {
                        // Value 41 is not part of the else-if chain below, so after
                        // openFullVersion it also falls into the final else branch (state 19,
                        // sound stopped).
                        if ((cardValues[cardIndex2] & 0x0fffffff) == 41) {
                            openFullVersion();
                        }
                        if ((cardValues[cardIndex2] & 0x0fffffff) == 42) {
                            startRoute(buttonWidth);
                            setMode(6);
                            manageRecord(1, colorChoice, false);
                        } else if ((cardValues[cardIndex2] & 0x0fffffff) == 63) {
                            setNextState(20);
                        } else if ((cardValues[cardIndex2] & 0x0fffffff) == 37) {
                            setNextState(20);
                        } else if ((cardValues[cardIndex2] & 0x0fffffff) == 66) {
                            setNextState(20);
                        } else if ((cardValues[cardIndex2] & 0x0fffffff) == 48) {
                            setNextState(11);
                            needsRedraw = true;
                        } else if ((cardValues[cardIndex2] & 0x0fffffff) == 49) {
                            setNextState(16);
                            needsRedraw = true;
                        } else if ((cardValues[cardIndex2] & 0x0fffffff) == 51) {
                            setNextState(15);
                        } else if ((cardValues[cardIndex2] & 0x0fffffff) == 53) {
                            cellCost = 2;
                            startChoice(30, 0, true);
                        } else {
                            setNextState(19);
                            stopSound(0);
                        }
                        // The chosen row is remembered in cardCounts[0].
                        cardCounts[0] = cardIndex2;
                    }
                    break;
                case 4:
                    setPendingMenus(16, 14, true);
                    setCards(7, attackFrames, 5);
                    setMode(5);
                    break;
                case 5:
                    moveSelection();
                    if (key == 18 || key == 5 || key == 11) {
                        if ((cardValues[cardIndex2] & 0x0fffffff) == 68) {
                            enterScreen(14, 1, 3, 32, true);
                            initLevelSlots();
                            for (int i = 0; i < 4; i++) {
                                if (savedSeatTypes[i] == 1) {
                                    playerNames[i] = getString(146);
                                } else {
                                    playerNames[i] = getString(354 + i);
                                }
                                iconIndex[i] = i;
                            }
                        } else {
                            // at least three seats must keep type 0
                            if (savedSeatTypes[cardIndex2] == 0) {
                                // The rule the code keeps is looser than three: a type-0 seat may
                                // change only while at least three seats are type 0, so at most
                                // two seats ever leave type 0. With types {0,1,0,0} a change is
                                // allowed and gives {0,1,1,0}; after that, type-0 seats stay put.
                                // Seats already above 0 can always cycle back.
                                int defaultSeats = 0;
                                for (int i = 0; i < 4; i++) {
                                    if (savedSeatTypes[i] == 0) {
                                        defaultSeats++;
                                    }
                                }
                                if (defaultSeats < 3) {
                                    break;
                                }
                            }
                            savedSeatTypes[cardIndex2] = (savedSeatTypes[cardIndex2] + 1) % 3;
                            // The frame id is 134 + seat * 3 + type, e.g. seat 2 at type 1 gives
                            // 141. The final array's contents are rewritten here, and entry 4 (68)
                            // is the start entry, not a seat.
                            attackFrames[cardIndex2] = 134 + cardIndex2 * 3 + savedSeatTypes[cardIndex2];
                            copyCards(attackFrames);
                        }
                    } else if (key == 19) {
                        setMode(0);
                    }
                    break;
                case 6:
                    setDifficulty(1);
                    enterScreen(14, 1, 0, 32, false);
                    initLevelSlots();
                    // The target scales with difficulty: 0 gives 250, 1 gives 500, 2 gives 750.
                    setScoreTarget(250 * (difficulty + 1));
                    break;
                case 7:
                    moveSelection();
                    if (key == 18 || key == 5 || key == 11) {
                        // Values other than 74 to 76 keep the previous difficulty.
                        if ((cardValues[cardIndex2] & 0x0fffffff) == 74) {
                            setDifficulty(0);
                        } else if ((cardValues[cardIndex2] & 0x0fffffff) == 75) {
                            setDifficulty(1);
                        } else if ((cardValues[cardIndex2] & 0x0fffffff) == 76) {
                            setDifficulty(2);
                        }
                        enterScreen(14, 1, 0, 32, false);
                        initLevelSlots();
                        setScoreTarget(250 * (difficulty + 1));
                    } else if (key == 19) {
                        setMode(0);
                    }
                    break;
                case 8:
                    if (leftBar == null) {
                        leftBar = new Cursor();
                        leftBar.setSprite(sprites[12]);
                    }
                    if (rightBar2 == null) {
                        rightBar2 = new Cursor();
                        rightBar2.setSprite(sprites[12]);
                    }
                    leftBar.setPosition(Layout.CENTER_X, Layout.CENTER_Y);
                    leftBar.setAnimation(4, -1);
                    rightBar2.setAnimation(3, -1);
                    setCardsFromNew(-1, 0, 30, 2);
                    setMode(9);
                    setPendingMenus(16, -1, true);
                    break;
                case 9:
                    moveSelection();
                    if (key == 19) {
                        setMode(0);
                        setCards(0, buttonIds, 5);
                        setPendingMenus(-1, 14, true);
                    }
                    break;
            }
            setInputHandled(true);
        }
        if (phase == 2) {
            if (redrawPending) {
                menuActive = true;
                redrawPending = false;
            }
            if (cardIndex == 9) {
                drawStatusPanel(10, 4);
                int cardW = sprites[12].getFrameWidth(5);
                int cx = Layout.CENTER_X + panelBounds[0];
                int right0 = cx + panelBounds[2];
                int cy = Layout.CENTER_Y + panelBounds[1];
                int panelH2 = panelBounds[3];
                leftBar.setPosition(Layout.CENTER_X + 140, cy + 40);
                rightBar2.setPosition(Layout.CENTER_X + 140, cy + panelH2 - 10);
                // The up and down arrows are hidden at the first and last item.
                if (cardIndex2 != 0) {
                    leftBar.draw();
                    leftBar.update(BaseCanvas.frameDeltaMs);
                }
                if (cardIndex2 != cardCount - 1) {
                    rightBar2.draw();
                    rightBar2.update(BaseCanvas.frameDeltaMs);
                }
                int rowY = cy + 62;
                int drawn = 0;
                // At most min(cardCount, visibleRows) rows are drawn, 74 px apart. Indices wrap
                // modulo cardCount.
                for (int i = 0; i < (cardCount < visibleRows ? cardCount : visibleRows); i++) {
                    int idx = (scrollOffset + i) % cardCount;
                    if (idx >= 0) {
                        if (idx == cardIndex2) {
                            sprites[12].drawFrame(BaseCanvas.screenGraphics, 5, Layout.CENTER_X, rowY, 0);
                        }
                        // Blocked items show frame 30 instead of their own frame.
                        if (isItemBlocked(idx)) {
                            sprites[14].drawFrame(BaseCanvas.screenGraphics, 30, cx + 48, rowY + drawn, 0);
                        } else {
                            sprites[14].drawFrame(BaseCanvas.screenGraphics, idx, cx + 48, rowY + drawn, 0);
                        }
                        drawWrappedText(BaseCanvas.screenGraphics, sprites[4], getString(464 + idx), cx + 143, rowY + drawn, 3, 0, cardW - 96, 0, 20, 2);
                    }
                    rowY += 74;
                }
                int scrollSpace = panelH2 - 60 - (sprites[12].getFrameHeight(103) - 35);
                // cardCount must be above 2. With scrollSpace 300 and cardCount 8 the thumb is 50
                // px, and scrollOffset 3 puts it at cy + 30 + 150.
                int sliderHeight = scrollSpace / (cardCount - 2);
                int scrollY = cy + 30 + (scrollOffset * scrollSpace) / (cardCount - 2);
                // The thumb is clamped so it never runs below the track's end.
                if (scrollY + sliderHeight > cy + panelH2 - 30 - (sprites[12].getFrameHeight(103) - 35)) {
                    scrollY = cy + panelH2 - 30 - (sprites[12].getFrameHeight(103) - 35);
                }
                sprites[12].drawFrame(BaseCanvas.screenGraphics, 103, Layout.SCREEN_WIDTH - 50, scrollY, 0);
            } else {
                // Prompt 33 is the default for modes not listed.
                int prompt = 33;
                switch (cardIndex) {
                    case 1:
                        prompt = 33;
                        break;
                    case 5:
                        prompt = 2;
                        break;
                    case 7:
                        prompt = 12;
                        break;
                }
                drawPromptBar(BaseCanvas.screenGraphics, HudLayout.PANEL_Y + (HudLayout.PANEL_SPAN >> 1), prompt);
            }
        }
    }
}
