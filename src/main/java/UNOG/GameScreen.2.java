package UNOG;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas for the game screens. Nearly all state is static, so loaders, softkey drawing, the
 * scrolling list and the timer share one set of values. The sprites slots are filled and cleared
 * by index across load stages, so slot numbers must stay in step between the stages below.
 */
public final class GameScreen extends BaseCanvas implements GameConstants, Layout {

    public static int bonusStage = -9999;
    public static int prevState;
    public static int elapsedTicks;
    public static boolean running = true;
    public static int lastAction2;
    public static int loadStep;
    public static int cardPosition;
    public static int stateParam;
    public static int cursorX3;
    public static boolean hasItem;
    public static String loadingText = "";
    public static int animFrame;
    public static boolean firstRun = true;
    public static int lastMenuItem = -1;
    public static int cursorIndex = -1;
    public static boolean dialogOpen = false;
    static AnimPlayer cursorSprite;
    static AnimPlayer mainMenu;
    public static int[] cardCounts = new int[12];
    public static int[] cardSource;
    public static int[] cardValues = new int[30];
    public static int dealCount;
    public static int cursorIndex2;
    public static int scrollOffset;
    public static int cardCount;
    public static int menuScroll;
    public static int cellCost;
    public static int[] columnOffsets = {115, 111, 104, 94, 77};
    static AnimPlayer leftArrow;
    static AnimPlayer bannerLayer;
    public static int cardIndex;
    public static final int[] blockedCards = {41, 87, 48, 89, 49, 53};
    public static int menuSpacing = 80;
    static String menuTitle;
    public static boolean battleStarted;
    public static int pendingRoute;
    public static int elapsedMs;
    public static boolean paused;
    public static boolean hasPendingRoute;
    public static boolean forceDraw = false;
    public static int selectedCharacter;
    public static Actor activeDialog;
    public static boolean hasPlayerBlock = false;
    public static boolean allowExtras = true;
    public static boolean actionPending = false;
    static int cardLeft;
    static int cardRight;
    public static int levelIndex;
    static int attempts;
    static int inputPhase = -1;
    public static int inputKey = 0;
    static boolean unoCalled = false;
    static byte colorChoice = 0;
    static byte itemCount;
    static int clearCount;
    public static Image[] backgrounds;
    public static Sprite[] sprites;
    static AnimPlayer pointerTop;
    static AnimPlayer bottomBar2;
    static AnimPlayer cursor;
    public static int gameSpeed;
    public static long phaseStartMs;
    public static boolean menuActive = false;
    public static boolean listDrawn = false;

    /**
     * Loads one chunk per call, picked by lastAction2 (the load set) and loadStep (the chunk),
     * then redraws the loading text. This lets the screen repaint between chunks. createSprite
     * reads from whichever pack is open at that moment, so each openPack must come in an earlier
     * or the same step as the sprites it feeds, and closePack only after them.
     */
    public void runMenuStep() {
        if (lastAction2 == 0) {
            switch (loadStep) {
                case 0:
                    loadResources();
                    break;

                case 1:
                    try {
                        BaseCanvas.loadStrings("/UNOG/EN", 0);
                    } catch (Exception e) {
                    }
                    break;

                case 2:
                    BaseCanvas.openPack("/UNOG/2");
                    break;
                case 3:
                    sprites[1] = createSprite(3, 2, true, false);
                    sprites[2] = createSprite(2, 2, true, false);
                    sprites[3] = createSprite(7, 0, false, false);
                    sprites[4] = createSprite(6, 0, false, false);
                    sprites[5] = createSprite(5, 0, false, false);

                    break;
                    
                case 4:
                    // Pack object 0 of "/UNOG/2" is one character map shared by the five text
                    // sprites built in step 3. It must run before step 5 closes the pack.
                    short[] frames = (short[])BaseCanvas.readPackObject(0);
                    sprites[1].setCharMap(frames);
                    sprites[2].setCharMap(frames);
                    sprites[4].setCharMap(frames);
                    sprites[5].setCharMap(frames);
                    sprites[3].setCharMap(frames);
                    sprites[5].setSpacing(5);

                    break;
                    
                case 5:
                    BaseCanvas.closePack();
                    break;

                case 6: {
                    BaseCanvas.openPack("/UNOG/5");
                    byte[] arr = BaseCanvas.readPackData(0);
                    backgrounds[0] = Image.createImage(arr, 0, arr.length);
                    // Dropping the first image's bytes before reading the second keeps only one
                    // raw buffer alive at a time.
                    arr = null;
                    arr = BaseCanvas.readPackData(1);
                    backgrounds[1] = Image.createImage(arr, 0, arr.length);
                    arr = null;
                    BaseCanvas.closePack();
                    break;
                }

                case 7:
                    BaseCanvas.openPack("/UNOG/7");
                    break;

                case 8:

                    // Slot 7 survives earlier loads and is only rebuilt when empty. Clearing
                    // running around its build stops createSpriteXY from picking a cache mode,
                    // because buildCache/finishCache set it up explicitly. The same pattern is
                    // used for every explicitly cached sprite below.
                    if (sprites[7] != null) {

                    } else {
                        running = false;
                        sprites[7] = createSprite(1, 1, false, false);
                        sprites[7].buildCache(0, 0, -1, -1);
                        sprites[7].finishCache();
                        running = true;
                    }
                    sprites[8] = createSprite(2, 0, false, false);
                    sprites[9] = createSprite(3, 1, true, true);
                    sprites[10] = createSprite(4, 1, true, true);
                    sprites[11] = createSprite(6, 0, false, false);
                    sprites[12] = createSprite(5, 1, true, false);
                    sprites[6] = createSprite(8, 1, true, true);
                    sprites[16] = createSprite(10, 0, false, false);
                    break;

                case 9:
                    // "/UNOG/7" is closed first, because "/UNOG/4" must be the open pack while
                    // slot 33 is created. Slot 33 is only loaded here if it is still empty.
                    BaseCanvas.closePack();

                    if (sprites[33] == null) {
                        BaseCanvas.openPack("/UNOG/4");
                        sprites[33] = createSprite(12, 0, false, false);
                        BaseCanvas.closePack();
                    }
                    // cardLeft and cardRight are frame heights 6 and 1 of sprites[8], so they
                    // depend on step 8 having run.
                    cardLeft = sprites[8].getFrameHeight(6);
                    cardRight = sprites[8].getFrameHeight(1);

                    break;
            }
        } else if (lastAction2 == 3) {
            switch (loadStep) {
                case 0:
                    BaseCanvas.openPack("/UNOG/7");
                    break;
                case 1:
                            // Each slot is refilled only if it is empty, so this set can run after
                            // a partial clear without rebuilding sprites that are still loaded.
                            if (sprites[7] == null) {
                                running = false;
                                sprites[7] = createSprite(1, 1, true, true);
                                sprites[7].buildCache(0, 0, -1, -1);
                                sprites[7].finishCache();
                                running = true;
                            }
                            if (sprites[8] == null) {
                                sprites[8] = createSprite(2, 0, false, false);
                            }
                            if (sprites[9] == null) {
                                sprites[9] = createSprite(3, 1, true, true);
                            }
                            if (sprites[10] == null) {
                                sprites[10] = createSprite(4, 1, true, true);
                            }
                            if (sprites[11] == null) {
                                sprites[11] = createSprite(6, 0, false, false);
                            }
                            if (sprites[12] == null) {
                                sprites[12] = createSprite(5, 1, true, false);
                            }
                            if (sprites[16] == null) {
                                sprites[16] = createSprite(10, 0, false, false);
                            }

                    break;
                case 2:
                    BaseCanvas.closePack();
                    break;
            }
        } else if (lastAction2 == 4) {
            switch (loadStep) {
            }
        } else if (lastAction2 == 1) {
            try {
                // Sound 10 is stopped on every step of this load set. Failures are ignored so that
                // loading goes on.
                AnimPlayer.stopSound(10);
            } catch (Exception e) {
            }

            switch (loadStep) {
                case 0:

            // keep only the selected character's sprite loaded
            for (int i = 0; i < 6; i++) {
                if (i != selectedCharacter && sprites[44 + i] != null) {
                    sprites[44 + i] = null;
                }
            }
            if (sprites[44 + selectedCharacter] == null) {
                BaseCanvas.openPack("/UNOG/8");
                running = false;
                sprites[44 + selectedCharacter] = createSprite(0 + selectedCharacter / 3, 0, false, true);
                sprites[44 + selectedCharacter].buildCache(selectedCharacter % 3, 0, -1, -1);
                sprites[44 + selectedCharacter].setPalette(selectedCharacter % 3);
                sprites[44 + selectedCharacter].finishCache();
                running = true;
                BaseCanvas.closePack();
            }

            break;
                case 1:
                    BaseCanvas.openPack("/UNOG/4");
                    break;
                case 2:

                    sprites[17] = createSprite(0, 0, false, false);
                    sprites[20] = createSprite(2, 1, false, true);
                    break;
                case 3:
                    if (sprites[21] == null) {
                        running = false;
                        sprites[21] = createSprite(3, 1, false, false);
                        sprites[21].buildCache(0, 0, -1, -1);
                        sprites[21].finishCache();
                        running = true;
                    }
                    if (sprites[22] == null) {
                        running = false;
                        sprites[22] = createSprite(4, 255, false, false);
                        sprites[22].buildCache(0, 0, -1, -1);
                        sprites[22].buildCache(1, 1, 2, -1);
                        sprites[22].finishCache();
                        running = true;
                    }
                    if (sprites[23] == null) {
                        sprites[23] = createSprite(5, 255, false, true);
                    }
                    sprites[25] = createSprite(6, 1, false, false);

                    break;
                case 4:
                    sprites[27] = createSprite(7, 0, false, true);
                    break;
                // loadStep 5 has no chunk in this set and only shows the loading text.
                case 6:

                    sprites[33] = createSprite(12, 0, false, true);
                    sprites[34] = createSprite(13, 0, false, true);
                    sprites[38] = createSprite(14, 0, false, false);
                    sprites[39] = createSprite(15, 0, false, false);
                    sprites[40] = createSprite(16, 0, false, false);
                    sprites[41] = createSprite(17, 0, false, false);
                    sprites[51] = createSprite(18, 0, false, false);
                    // Slot 53 is the same object as slot 20, not a separate sprite. Clearing one
                    // slot leaves the other in place.
                    sprites[53] = sprites[20];
                    break;
                case 7:
                    // Swaps the text sprite in slot 5 for one using character map object 1 of
                    // "/UNOG/2", and drops slot 4. "/UNOG/4" must be closed before "/UNOG/2" is
                    // opened.
                    BaseCanvas.closePack();
            sprites[4] = null;
            BaseCanvas.openPack("/UNOG/2");
            sprites[5] = createSprite(5, 0, false, false);

            short[] framesT = (short[])BaseCanvas.readPackObject(1);
            sprites[5].setCharMap(framesT);
            sprites[5].setSpacing(5);

            BaseCanvas.closePack();
                    break;
            }

        } else if (lastAction2 == 2) {
            switch (loadStep) {
                case 1:
                    // Frees slots 17 through 55 but keeps slot 33, so the sprites array must have
                    // at least 56 entries.
                    for (int i = 17; i <= 55; i++) {
                        if (i != 33) {
                            sprites[i] = null;
                        }
                    }
                    break;
            }
        }
        else if (lastAction2 == 7) {
                    switch (loadStep) {
                        case 0:
                            
                            break;
                    }
                }
        BaseCanvas.showLoadingText(loadingText);

        // loadStep advances until it passes cardPosition. Then hasItem latches and loadStep is
        // held at cardPosition, so the last step runs again on later calls until the caller resets
        // hasItem. For example, with cardPosition 9 steps 0 to 9 run once each, then step 9
        // repeats.
        if (!hasItem) {
            loadStep += 1;
            if (loadStep >= cardPosition + 1) {
                hasItem = true;
                loadStep = cardPosition;
            }
        }
    }

    /**
     * Draws a 20-slot gauge of half-overlapping cards: frame 7 for filled slots, frame 6 for empty
     * ones. maxCards must not be 0. For example, counter 5 and maxCards 10 fill 10 slots. With a
     * card width of 16, spacing is 8 and the stack is 8*19+16 = 168 px wide, centred on CENTER_X.
     */
    public static void drawCardStack(int counter, int maxCards, int yOffset, int yPos) {
        int cardWidth = sprites[6].getFrameWidth(6);
        int filledCards = (counter * 20) / maxCards;
        final int spacing = cardWidth >> 1;
        final int stackWidth = spacing * 19 + cardWidth;
        int xPos = (Layout.CENTER_X - (stackWidth >> 1)) + (spacing);
        for (int i = 0; i < 20; i++) {

            if (i < filledCards) {
                sprites[6].paintFrame(screenGraphics, 7, xPos + (i * spacing), yPos, 0);
            } else {
                sprites[6].paintFrame(screenGraphics, 6, xPos + i * (spacing), yPos, 0);
            }
        }
    }

    public static void updateAnimation() {
        // The first call shows frame 9 and runs the two record operations in this order (1, then
        // 0) exactly once. After that the frame cycles 0..10 with elapsedTicks.
        if (firstRun) {
            animFrame = 9;
        } else {
            animFrame = elapsedTicks % 11;
        }

        if (firstRun) {
                manageRecord(1, colorChoice, false);
                firstRun = false;
                manageRecord(0, colorChoice, true);
        }
    }

    static Sprite createSprite(int id, int mode, boolean flagA, boolean flagB) {
        return createSpriteXY(id, mode, 0, 0, flagA, flagB);
    }

    static Sprite createSpriteXY(int id, int mode, int posX, int posY, boolean flagA, boolean flagB) {
        Sprite sprite = new Sprite();
        sprite.load(BaseCanvas.readPackData(id), 0);

        int shift = 0;

        while (mode >> shift != 0) {
            ++shift;
        }

        // A default cache mode is set only while running is true. Sprite id 5 of the open pack
        // gets mode 1 and all others get mode 0.
        if (running) {
            if (5 == id) {
                sprite.setCacheMode(1);
            } else {
                sprite.setCacheMode(0);
            }
        }

        return sprite;
    }

    static final void clearSprite(int index) {
        sprites[index] = null;
    }

    /**
     * Opens the base pack and loads 14 sounds, all from "/UNOG/3" by index. Any failure is
     * ignored, so the game can continue without sound.
     */
    void loadResources() {
        try {
            BaseCanvas.initPack("/UNOG/0");
            AnimPlayer.initSounds(14);
            AnimPlayer.setVolume(100);
            for (int i = 0; i < 14; i++) {
                AnimPlayer.loadSound("/UNOG/3", i);
            }
        } catch (Exception e) {
        }
        BaseCanvas.showLoadingText(loadingText);
    }

    /**
     * cost becomes the left softkey label and cursor the right one: -1 hides a key and -2 draws a
     * plain icon. screenSize sets whether the softkey bar background is drawn. Both players take
     * sprites[8], so step 8 of the first load set must have run. Their animations are reset so the
     * static softkey frames show first.
     */
    public static void setPendingMenus(int cursor, int cost, boolean screenSize) {
        lastMenuItem = cost;
        cursorIndex = cursor;
        dialogOpen = screenSize;


        if (cursorSprite == null) {
            cursorSprite = new AnimPlayer();
            cursorSprite.setSprite(sprites[8]);
        }
        if (mainMenu == null) {
            mainMenu = new AnimPlayer();
            mainMenu.setSprite(sprites[8]);
        }
        
        cursorSprite.setAnim(-1, -1);
        mainMenu.setAnim(-1, -1);

    }

    public static void drawPendingMenus(Graphics g) {
        if (bonusStage == 14 && actionPending && activeDialog == null) {
            return;
        }
        
        if (cursorSprite != null && sprites[8] != null) {
            
            if (BaseCanvas.isKeyPressed(19)) {

                cursorSprite.setAnim(9, 1);
            } else if (BaseCanvas.isKeyPressed(18)) {

                if (bonusStage == 7 && !unoCalled) {
                    // Modes 8 to 11 of stage 7 use a different press animation while unoCalled is
                    // false.
                    if ((getMode() == 8 || getMode() == 9 || getMode() == 10 || getMode() == 11)) {
                        mainMenu.setAnim(12, 1);
                    } else {
                        mainMenu.setAnim(10, 1);
                    }
                } else {
                    mainMenu.setAnim(10, 1);
                }
            }
        }

        if (lastMenuItem != -1) {
            
            if (lastMenuItem == -2) {
                sprites[25].paintFrame(g, 7, 5, BaseCanvas.getScreenHeight(), 0);
            } else {
                
                if (dialogOpen) {
                    sprites[8].paintFrame(g, 1, 0, ScreenSize.softkeyBarY, 0);
                }
                // Labels are compared by text with string 16, so the check follows whatever that
                // string holds in the loaded language.
                String keyL = getString(lastMenuItem);
                if (keyL.equals(getString(16))) {

                    if (cursorSprite.getAnim() >= 0) {
                        cursorSprite.setPosition(0, Layout.SCREEN_HEIGHT);
                        cursorSprite.update(BaseCanvas.frameTime);
                        cursorSprite.paint();
                        if (cursorSprite.isFinished()) {
                            cursorSprite.setAnim(-1, -1);
                        }
                    } else {
                        
                        sprites[8].paintFrame(g, 2, 0, Layout.SCREEN_HEIGHT, 0);
                    }
                } else {
                    if (mainMenu.getAnim() >= 0) {
                        mainMenu.setPosition(0, Layout.SCREEN_HEIGHT);
                        mainMenu.update(BaseCanvas.frameTime);
                        mainMenu.paint();
                        if (mainMenu.isFinished()) {
                            mainMenu.setAnim(-1, -1);
                        }
                    } else {
                        sprites[8].paintFrame(g, 3, 0, Layout.SCREEN_HEIGHT, 0);
                    }


                    // Low 28 bits (268435455 = 0x0FFFFFFF) of an entry are its string id. The
                    // click is skipped in stage 9 while inputPhase is 0, and when the selected
                    // entry's id is 24.
                    if ((BaseCanvas.isKeyPressed(18) || BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(11)) && (bonusStage != 9 || inputPhase != 0) && (cardValues[cursorIndex2] & 268435455) != 24) {
                        playSound(0, 5, false);
                    }
                }
            }

        }

        if (cursorIndex != -1) {
            if (cursorIndex == -2) {
                sprites[25].paintFrame(g, 7, BaseCanvas.getScreenWidth() - 5, BaseCanvas.getScreenHeight(), 0);
            } else {
                
                // The bar background is drawn once: here only when the left label did not already
                // draw it.
                if (lastMenuItem == -1 && dialogOpen) {
                    sprites[8].paintFrame(g, 1, 0, ScreenSize.softkeyBarY, 0);
                }

                int width = sprites[8].getFrameWidth(2);
                if (getString(cursorIndex).equals(getString(16))) {

                    if (cursorSprite.getAnim() >= 0) {
                        cursorSprite.setPosition(Layout.SCREEN_WIDTH - width, Layout.SCREEN_HEIGHT);
                        cursorSprite.update(BaseCanvas.frameTime);
                        cursorSprite.paint();
                        if (cursorSprite.isFinished()) {
                            cursorSprite.setAnim(-1, -1);
                        }
                    } else {
                        sprites[8].paintFrame(g, 2, Layout.SCREEN_WIDTH - width, Layout.SCREEN_HEIGHT, 0);
                    }
                } else {
                    if (mainMenu.getAnim() >= 0) {
                        mainMenu.setPosition(Layout.SCREEN_WIDTH - width, Layout.SCREEN_HEIGHT);
                        mainMenu.update(BaseCanvas.frameTime);
                        mainMenu.paint();
                        if (mainMenu.isFinished()) {
                            mainMenu.setAnim(-1, -1);
                        }
                    } else {
                        sprites[8].paintFrame(g, 3, Layout.SCREEN_WIDTH - width, Layout.SCREEN_HEIGHT, 0);
                    }


                    if ((BaseCanvas.isKeyPressed(18) || BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(11)) && (bonusStage != 9 || inputPhase != 0) && (cardValues[cursorIndex2] & 268435455) != 24) {
                        playSound(0, 5, false);
                    }
                }

            }

        }
    }

    void clearPending() {
        cursorIndex = -1;
        lastMenuItem = -1;
        dialogOpen = false;
    }

    /**
     * Entries equal to 36 are left out. At most 30 other entries fit in cardValues. cardSource
     * keeps the given array and only signals, when non-null, that rows are drawn from string ids.
     * The arrow players are created once and only armed when the list is longer than menuSize
     * rows.
     */
    public static void setCards(int maxCards, final int[] newArray, int menuSize) {
        cardSource = newArray;
        cardCount = 0;

        // entries equal to 36 are skipped
        for (int i = 0; i < newArray.length; i++) {
            if (newArray[i] != 36) {

                cardValues[cardCount++] = newArray[i];
            }
        }

        adjustScroll(maxCards, menuSize);

        if (menuScroll < cardCount) {
            if (leftArrow == null) {
                leftArrow = new AnimPlayer();
                leftArrow.setSprite(sprites[12]);
            }
            leftArrow.setAnim(12, -1);
            leftArrow.setPosition(Layout.CENTER_X, Layout.CENTER_Y);

            if (bannerLayer == null) {
                bannerLayer = new AnimPlayer();
                bannerLayer.setSprite(sprites[12]);
            }
            bannerLayer.setAnim(14, -1);
            bannerLayer.setPosition(Layout.CENTER_X, Layout.CENTER_Y);
        }
        if (maxCards == 0) {
            resetCounter();
        }
    }

    public static void copyCards(final int[] array) {
        // array must hold at least cardCount values.
        for (int i = 0; i < cardCount; cardValues[i] = array[i++]) {
        }
    }

    /**
     * Builds a numbered list of maxCards rows labelled with string dealCount plus the row number.
     * cardValues is zeroed so no row is disabled.
     */
    public static void setCardsFromNew(int cardIndex, int cardValue, int maxCards, int menuSize) {
        cardSource = null;
        cardCount = maxCards;
        dealCount = cardValue;

        for (int i = 0; i < cardCount; cardValues[i] = 0, i++) {
        }

        adjustScroll(cardIndex, menuSize);
    }

    /**
     * In stages 6 and 13, maxCards indexes cardCounts (0..11) to restore a remembered cursor, and
     * -1 starts at the top. The list is then scrolled so the cursor sits on the last visible row.
     * For example, menuScroll 4 and cursor 6 give scrollOffset 3.
     */
    public static void adjustScroll(int maxCards, int menuSize) {
        scrollOffset = 0;
        menuScroll = menuSize;

        if (bonusStage == 6 || bonusStage == 13) {

            cursorIndex2 = (maxCards < 0) ? 0 : cardCounts[maxCards];
        } else {

            cursorIndex2 = 0;
        }
        if (cursorIndex2 > cardCount) {
            cursorIndex2 = 0;
        }
        if (cursorIndex2 > menuScroll - 1) {
            scrollOffset = cursorIndex2 - (menuScroll - 1);
        }
    }

    /**
     * Keys 1/8 move up and keys 2/14 move down. The loops repeat until they land on an entry
     * without the top bit set, so every list needs at least one enabled entry. Ids 63, 37 and 66
     * use cursor anim 8, all others anim 0.
     */
    public void handleMenuNavigation() {
        int key = inputKey;
        if (key == 1 || key == 8) {
            // move up, skipping entries whose top bit marks them disabled
            do {
                if (cursorIndex2 > 0) {
                    cursorIndex2--;
                }
                if (cursorIndex2 < scrollOffset) {
                    scrollOffset--;
                }
                if (cursorIndex2 < 0) {
                    cursorIndex2 = cardCount - 1;
                    scrollOffset = 0 > cardCount - menuScroll ? 0 : cardCount - menuScroll;
                }
            } while ((cardValues[cursorIndex2] & 0x80000000) == Integer.MIN_VALUE);
            menuActive = true;
            if ((cardValues[cursorIndex2] & 268435455) != 63 && (cardValues[cursorIndex2] & 268435455) != 37 && (cardValues[cursorIndex2] & 268435455) != 66) {
                cursor.setAnim(0, -1);
            } else {
                cursor.setAnim(8, -1);
            }
            if (leftArrow != null && cursorIndex2 != 0) {
                leftArrow.setAnim(13, 1);
            }
        }
        if (key == 2 || key == 14) {
            // move down, stepping back from entries that cannot be chosen
            do {
                if (cursorIndex2 < cardCount - 1) {
                    cursorIndex2++;
                }
                if (cursorIndex2 > scrollOffset + menuScroll - 1) {
                    scrollOffset++;
                }
                if (cursorIndex2 == cardCount) {
                    cursorIndex2 = 0;
                    scrollOffset = 0;
                }
                // These are the same greyed-out conditions that drawCardList paints with palette
                // 3. Here the cursor is stepped back so it cannot rest on such an entry, and the
                // two places must stay in sync.
                if (bonusStage == 11 && (cardValues[cursorIndex2] & 268435455) == 400 && itemCount == 3 || bonusStage == 7
                        && (getMode() == 3 && cursorIndex2 == 2 && isDisabledClear(2) || getMode() == 5 && cursorIndex2 == 2 && levelIndex == 0 && attempts == 0 && clearCount < 3)) {
                    cursorIndex2--;
                }
            } while ((cardValues[cursorIndex2] & 0x80000000) == Integer.MIN_VALUE);
            menuActive = true;
            if ((cardValues[cursorIndex2] & 268435455) != 63 && (cardValues[cursorIndex2] & 268435455) != 37 && (cardValues[cursorIndex2] & 268435455) != 66) {
                cursor.setAnim(0, -1);
            } else {
                cursor.setAnim(8, -1);
            }
            if (bannerLayer != null && cursorIndex2 != cardCount - 1) {
                bannerLayer.setAnim(15, 1);
            }
        }
    }

    /**
     * Timer for a delayed action. A non-zero cellCost arms a countdown from phaseStartMs. When it
     * reaches 0, cellCost 4 goes to state cursorX3, 1 goes to state 4, and 2/3 set forceDraw on or
     * off and request a new 300 ms phase. Returns true on the calls that change the timer's state.
     * For example, with a 50 ms frameTime a 300 ms phase lasts 6 calls.
     */
    public static boolean handleTimer(boolean applyAction) {

            if (cellCost != 0 && gameSpeed == 0) {
                gameSpeed = -1;
            }

            if (gameSpeed > 0) {

                    phaseStartMs += BaseCanvas.frameTime;
                    menuActive = true;
                    phaseStartMs = 300L;
                    gameSpeed = 0;
                    return true;
            } else if (gameSpeed < 0) {
                phaseStartMs -= BaseCanvas.frameTime;
                menuActive = true;
                if (phaseStartMs <= 0) {

                    phaseStartMs = 0;
                    gameSpeed = 0;
                    if (applyAction) {

                        if (cellCost == 4) {

                                setNextState(cursorX3);

                        } else if (cellCost == 1) {

                            setNextState(4);
                        } else if (cellCost == 2) {

                            forceDraw = true;
                            
                            gameSpeed = 1;
                        } else if (cellCost == 3) {
                            forceDraw = false;
                            
                            gameSpeed = 1;
                        }

                    }
                    cellCost = 0;
                    return true;
                }
            }
            return false;
        
    }

    public static void drawCardList(Graphics g, int xPos, int maxCards) {
        drawStatusPanel(maxCards, -1);

        // Rows are 28 px apart and centred on xPos. For example, 4 visible rows and xPos 160 put
        // the rows at 118, 146, 174 and 202. An empty list draws no rows.
        int firstCardY = xPos - (((cardCount < menuScroll) ? cardCount : menuScroll) - 1) * 14;

        int cardWidth = sprites[10].getFrameWidth(0);
        int centerX = (BaseCanvas.getScreenWidth() >> 1) + (cardWidth >> 1);
        int selectedRectFrame = 4;

        if (menuScroll < cardCount && cursorIndex2 != 0) {

            if (leftArrow != null && !forceDraw) {
                if (leftArrow.getAnim() == 13 && leftArrow.isFinished()) {
                    leftArrow.setAnim(12, -1);
                }
                leftArrow.paint();
                leftArrow.update(BaseCanvas.frameTime);
            }
        }
        int outputX = 0;
        int outputY = 0;
        for (int i = 0; i < ((cardCount < menuScroll) ? cardCount : menuScroll); i++) {
            // The modulo wraps scrolled rows back to the start of the list.
            int cardIndex = (scrollOffset + i) % cardCount;
            if (cardIndex >= 0) {
                String nextLine;

                if (cardSource != null) {
                    nextLine = getString(cardValues[cardIndex] & 268435455);
                } else {
                    nextLine = new StringBuffer().append(getString(dealCount)).append(" ").append(cardIndex + 1).toString();
                }

                if (bonusStage == 11) {

                    // In stage 11, rows 0 to 2 are toggles. The first X in their text is replaced
                    // by string 25 or 26 depending on the sound, hasPlayerBlock and allowExtras
                    // settings.
                    if (cardIndex == 0) {

                        nextLine = replaceFirstX(getString(cardValues[cardIndex]), isSoundAllowed() ? getString(25) : getString(26));
                    } else if (cardIndex == 1) {
                        nextLine = replaceFirstX(getString(cardValues[cardIndex]), hasPlayerBlock ? getString(25) : getString(26));
                    } else if (cardIndex == 2) {
                        nextLine = replaceFirstX(getString(cardValues[cardIndex]), allowExtras ? getString(25) : getString(26));
                    }
                }

                // menuScroll must be 1..5. It picks a run of columnOffsets so rows slant across
                // the screen: 5 rows use 115..77, and 1 row uses 77 only. A value of 0 divides by
                // zero, and above 5 the index becomes -1.
                int frame = 5 / menuScroll - 1;
                int textOffset = columnOffsets[frame + i];
                int textX = (textOffset) + (11);
                int textY = firstCardY;
                sprites[1].prepareText(nextLine);
                // entries with the top bit set are disabled
                if ((cardValues[cardIndex] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {

                    if (i + scrollOffset == cursorIndex2) {

                        // Palette 3 greys out entries that cannot be chosen, 1 marks the selection
                        // and 0 marks others. Palette 4 is used for unselected entries whose top
                        // nibble is 0x4 (1073741824), or whose id is 41.
                        if (bonusStage == 11 && (cardValues[cardIndex] & 268435455) == 400 && itemCount == 3) {

                            sprites[1].setPalette(3);
                        } else if (bonusStage == 7 && ((getMode() == 3 && cardIndex == 2 && isDisabledClear(2)) || (getMode() == 5 && cardIndex == 2 && levelIndex == 0 && attempts == 0 && clearCount < 3))) {
                            sprites[1].setPalette(3);
                        } else {
                            sprites[1].setPalette(1);
                        }

                        selectedRectFrame = 5;
                        cursor.setPosition((textX + Sprite.getCharSpacing() + 2), textY);
                    } else {
                        if (bonusStage == 11 && (cardValues[cardIndex] & 268435455) == 400 && itemCount == 3) {

                            sprites[1].setPalette(3);
                        } else if (bonusStage == 7 && ((getMode() == 3 && cardIndex == 2 && isDisabledClear(2)) || (getMode() == 5 && cardIndex == 2 && levelIndex == 0 && attempts == 0 && clearCount < 3))) {
                            sprites[1].setPalette(3);
                        } else {
                            sprites[1].setPalette(0);
                        }

                        if ((cardValues[cardIndex] & 0xf0000000) == 1073741824) {
                            sprites[1].setPalette(4);
                        }
                        if ((cardValues[cardIndex] & 268435455) == 41) {

                            sprites[1].setPalette(4);

                        }

                        selectedRectFrame = 4;
                    }
                }
                if ((cardValues[cardIndex] & 0xf0000000) == 1073741824) {
                    outputX = textX - 2;
                    outputY = textY + 1;
                }
                sprites[8].paintFrame(g, selectedRectFrame, BaseCanvas.getScreenWidth() - 50, textY, 0);

                if (bonusStage == 6 || bonusStage == 13) {
                    sprites[1].drawString(g, nextLine, textX, textY, 36);
                } else {
                    sprites[1].drawString(g, nextLine, textX, textY, 36);
                    if (bonusStage == 7 && getMode() == 3 && cardIndex == 2 && isDisabledClear(2)) {
                        sprites[8].paintFrame(g, 8, textX, textY, 0);
                    }
                }
            }
            firstCardY += 28;
        }

        firstCardY -= 28;
        // Resets the palette and the clip so that later text and sprites draw normally.
        sprites[1].setPalette(0);
        BaseCanvas.setClipRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        bottomBar2.setPosition(11, 0);
        bottomBar2.update(BaseCanvas.frameTime);
        bottomBar2.paint();
        sprites[10].paintFrame(g, 0, 11, -32, 0);
        pointerTop.setPosition(11, 0);
        pointerTop.update(BaseCanvas.frameTime);
        pointerTop.paint();
        cursor.update(BaseCanvas.frameTime);
        cursor.paint();
        listDrawn = false;
        // The arrows show only when more rows exist beyond the window, and not while forceDraw is
        // set. A finished one-shot nudge (13 or 15) returns to its idle loop (12 or 14).
        if (menuScroll < cardCount && cursorIndex2 != cardCount - 1) {

            if (bannerLayer != null && !forceDraw) {
                if (bannerLayer.getAnim() == 15 && bannerLayer.isFinished()) {
                    bannerLayer.setAnim(14, -1);
                }
                bannerLayer.paint();
                bannerLayer.update(BaseCanvas.frameTime);
            }

        }

    }

    public static void setMode(int mode) {
        cardIndex = mode;
    }

    public static int getMode() {
        return cardIndex;
    }

    /**
     * Actions: 0 sets the title, 1 handles keys, 2 draws and 3 clears battleStarted. inputKey,
     * when non-zero, takes precedence over the last pressed key.
     */
    public void onKeyAction(int action) throws Exception {
        final String k;

        if (action == 0) {

            setPendingMenus(-1, -1, false);
            if (battleStarted) {
                menuTitle = getString(44);

            } else {
                menuTitle = getString(43);

            }
        }
        if (action == 1) {

            int key = inputKey != 0 ? inputKey : BaseCanvas.getLastKey();
            if (key == 19) {

                if (battleStarted) {
                    ((MIDlet) GloftUNOG.midletObject).notifyDestroyed();

                } else {

                    // Remembers cursor 1 for list 0 before going to state 6.
                    cardCounts[0] = 1;
                    setNextState(6);
                }
            }
            if (key == 18 || key == 5) {

                openFullVersion();
            }
        }
        if (action == 2) {
            drawStatusPanel(-1, -1);
            BaseCanvas.setClipRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
            sprites[1].drawString(screenGraphics, getString(47), 5, Layout.SCREEN_HEIGHT - 20, 20);

            sprites[1].drawString(screenGraphics, getString(46), Layout.SCREEN_WIDTH - 5, Layout.SCREEN_HEIGHT - 20, 24);

            k = menuTitle;
            drawWrappedText(screenGraphics, sprites[1], k, BaseCanvas.getScreenWidth() >> 1, menuSpacing, 17, 0, Layout.SCREEN_WIDTH, 0, 150, 4);

            drawWrappedText(screenGraphics, sprites[1], getString(29), BaseCanvas.getScreenWidth() >> 1, menuSpacing + 45, 17, 1, Layout.SCREEN_WIDTH, 0, 150, 4);
            if (battleStarted) {
                drawWrappedText(screenGraphics, sprites[1], "TO GET THE FULL VERSION", BaseCanvas.getScreenWidth() >> 1, menuSpacing + 75, 17, 0, Layout.SCREEN_WIDTH, 0, 150, 4);

            } else {

                drawWrappedText(screenGraphics, sprites[1], getString(45), BaseCanvas.getScreenWidth() >> 1, menuSpacing + 75, 17, 0, Layout.SCREEN_WIDTH, 0, 150, 4);
            }
        }
        if (action == 3) {

            battleStarted = false;
        }
    }

    /**
     * Opens the URL from the application property only when it is present and non-empty, then ends
     * the MIDlet in either case. Exceptions are only printed.
     */
    public static void openFullVersion() {
        try {

            String fromUrl = GloftUNOG.midlet.getAppProperty("MIDLET-FULLVERSION-URL-UNOG");

            if (fromUrl != null && fromUrl.length() > 0) {
                GloftUNOG.midlet.platformRequest(fromUrl);
            }

            Thread.yield();
            GloftUNOG.midlet.notifyDestroyed();

            ((MIDlet) GloftUNOG.midletObject).notifyDestroyed();
        } catch (Exception exception) {

            exception.printStackTrace();
        }

    }

    /**
     * Pauses, stores the route and restarts elapsedMs from 0 before flagging it pending.
     */
    public static void startRoute(int route) {
        enableFlag();
        
        pendingRoute = route;

        elapsedMs = 0;
        hasPendingRoute = true;
    }

    public static void enableFlag() {
        paused = true;
    }
    
    public static void disableFlag() {
        paused = false;
    }

    public static void resetCounter() {
        elapsedMs = 0;
    }


}
