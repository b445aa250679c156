package UNOG;
import javax.microedition.lcdui.Graphics;

/**
 * Title, difficulty, main menu, album and confirmation stages. All state is static and shared, and
 * handleStage acts on the event code and the current stageId.
 */
public final class GameScreen extends BaseCanvas implements HudLayout, Layout {
    public static int status;
    public static boolean enabled = true;
    public static int counter;
    public static boolean active;
    public static boolean paused;
    public static int[] cardValues = new int[30];
    public static int selectedItem;
    public static int scrollOffset;
    public static int selectionMode;
    public static int cellCount;
    public static int[] columnOffsets = {115, 111, 104, 94, 77};
    static Cursor menuCursor;
    public static int stageId;
    public static final int[] mainMenuItems = {68, 65, 69};
    public static final int[] mainMenuItemsAlt = {86, 65, 69};
    public static final int[] confirmMenuItems = {415, 416};
    public static final int[] difficultyItems = {74, 75, 76};
    public static final int[] optionItems = {41, 87, 48, 89, 49, 53};
    public static final int[] shortItems = {25, 26};
    public static final int[] pairItems = {20, 21};
    public static final int[] tripleItems = {24, 394, 395};
    public static boolean pendingRefresh = false;
    public static int pendingTarget;
    public static String messageText;
    public static int selectedSubmenu;
    public static boolean cheatUnlocked = false;
    public static int[] panelBounds = new int[4];
    static Cursor countPanel;
    static Cursor detailCursor;
    public static int difficulty;
    static int cardLeft;
    static int[] pendingScores = new int[4];
    public static int levelIndex;
    static int attempts;
    /**
     * One entry per level. levelIndex 0..14 picks the value passed to enterScreen.
     */
    public static int[] difficultyTable = {8, 8, 16, 16, 17, 18, 20, 32, 33, 34, 36, 35, 38, 37, 39};
    public static String[] playerNames = new String[4];
    public static int[] codes = new int[4];
    public static int[] iconIndex = new int[4];
    public static int inputKey = 0;
    /**
     * columnOffsets[0] + 1 is 116, and init sets it again.
     */
    static int titleOffset = (columnOffsets[0] + 1);
    static int pendingFlag;
    static boolean fastRequested;
    static int maxCount;
    static Cursor leftBar;
    static Cursor rightBar2;
    static int pageIndex2;
    /**
     * Album stats: 0..15 in four reward groups, 16 and 17 a pair, 18 set outright, 19..24 added
     * to, and 25 and 26 counts rebuilt by addStat.
     */
    public static int[] cardStats = new int[27];

    public static char textBuffer[];
    public static String textValue;
    public static int rowIndex;
    public static int textOffset;
    public static int rowOffset;
    static int tickWidth = 10;
    /**
     * Start and end character index pairs per wrapped line. lineCount counts entries, so the
     * number of lines is lineCount / 2.
     */
    public static int[] lineRanges = new int[400];
    public static int lineCount;
    /**
     * -1 turns off the character reveal. A value of 0 or more caps how many characters, counted
     * from the first drawn line, are shown.
     */
    static int wrapLimit = -1;
    static boolean drawingSprite = false;
    public static int[] tagPositions = {0, 0, 0};
    static byte colorChoice = 0;
    static int clearCount;
    public static boolean keepWrap;
    public static Sprite[] sprites;
    public static int gameSpeed;
    public static long frameCounter2;

    /* Stage handler: event 0 = init, 3 = release, 1 = input, 2 = draw */
    public void handleStage(int event) throws Exception {
        // Init may run more than once. The sprite and the two scroll cursors are created only when
        // missing, while titleOffset and pendingFlag are reset each time.
        if (event == 0) {
            /* Init: load sprite 54, create the scroll cursors */
            if (sprites[0x36] == null) {
                openResource("/UNOG/7");
                sprites[0x36] = createSprite(11, 0, false, false);
                closeResource();
            }

            titleOffset = (columnOffsets[0] + 1);
            pendingFlag = 0;

            if (leftBar == null) {
                leftBar = new Cursor();
                leftBar.attachSprite(sprites[0xC]);
            }

            if (rightBar2 == null) {
                rightBar2 = new Cursor();
                rightBar2.attachSprite(sprites[0xC]);
            }

            resetCounters();
            setPendingMenus(-1, -1, false);
        }

        // The album draw needs sprite 54, so it must come after an init that follows any release.
        if (event == 3) {
            /* Release: free sprite 54 */
            sprites[0x36] = null;
        }

        if (event == 1) {
            /* Key code from the buffered input, else polled */
            int key = inputKey;
            // A buffered key takes precedence. pollKey is asked only when inputKey is 0.
            if (key == 0) {
                key = pollKey();
            }

            switch (stageId) {
                case 0:
                    /* Keys 5/11 go to stage 1 */
                    if (key == 5 || key == 11) {
                        setMode(1);
                        setClearCount(1);
                        manageRecord(0, colorChoice, true);
                    }
                    break;

                case 1:
                    /* Keys 5/11 go to stage 2 */
                    if (key == 5 || key == 11) {
                        setMode(2);
                    }
                    break;

                case 2:
                    /* Build the difficulty menu */
                    setCards(8, difficultyItems, 3);
                    // This builder stage runs for one input event and moves straight to mode 3,
                    // like cases 4, 6 and 16.
                    setMode(3);
                    setPendingMenus(16, 14, true);
                    break;

                case 3:
                    /* Difficulty select */
                    moveSelection();
                    if (key == 18 || key == 5 || key == 11) {
                        // This runs for any confirm key, even when the third entry is then
                        // refused.
                        setClearCount(2);

                        // Items are matched on their low 28 bits, so the top four bits of a card
                        // value are ignored.
                        if ((cardValues[selectedItem] & 0xfffffff) == 74) {
                            setDifficulty(0);
                            setMode(4);
                            manageRecord(0, colorChoice, true);
                        } else if ((cardValues[selectedItem] & 0xfffffff) == 75) {
                            setDifficulty(1);
                            setMode(4);
                            manageRecord(0, colorChoice, true);
                        } else if ((cardValues[selectedItem] & 0xfffffff) == 76 && !isDisabledClear(2)) {
                            /* Third entry only when not disabled */
                            setDifficulty(2);
                            setMode(4);
                            manageRecord(0, colorChoice, true);
                        }
                    } else if (key == 0x13) {
                        setNextState(6);
                    }
                    break;

                case 4:
                    /* Build the main menu; the first entry depends on progress */
                    if (levelIndex == 0 && attempts == 0 && clearCount < 3) {
                        setCards(9, mainMenuItems, 4);
                    } else {
                        setCards(9, mainMenuItemsAlt, 4);
                    }

                    setMode(5);
                    setPendingMenus(16, 14, true);
                    break;

                case 5:
                    /* Main menu */
                    if (cheatUnlocked && key == 0x10) {
                        fastRequested = true;
                    }

                    if (fastRequested) {
                        /* Debug level selector: keys 3/10 and 4/12 change the level, 18/5/11 confirm */
                        if (key == 3 || key == 0xa) {
                            // maxCount stays in 0..14, the index range of difficultyTable, which
                            // levelIndex indexes when the game starts.
                            if (maxCount > 0) {
                                maxCount--;
                            }
                        } else if (key == 4 || key == 0xc) {
                            if (maxCount < 14) {
                                maxCount++;
                            }
                        } else if (key == 0x12 || key == 5 || key == 0xb) {
                            // maxCount keeps its value between openings and is not reloaded from
                            // levelIndex.
                            levelIndex = maxCount;
                            fastRequested = false;
                        }
                    } else if (pendingRefresh) {
                        /* Answer of the pending dialog; 417 with choice 1 resets progress */
                        pendingRefresh = false;
                        // The frame counter and speed are reset whatever the answer. Only choice 1
                        // of dialog 417 wipes progress and returns to mode 2.
                        frameCounter2 = 0L;
                        gameSpeed = 1;

                        int pending = pendingTarget;
                        if (pending == 417 && selectedSubmenu == 1) {
                            levelIndex = 0;
                            attempts = 0;
                            clearScores();
                            resetCounter(2);
                            setClearCount(1);
                            manageRecord(0, colorChoice, true);
                            setMode(2);
                        }
                    } else {
                        moveSelection();
                        if (key == 0x12 || key == 5 || key == 0xb) {
                            if ((cardValues[selectedItem] & 0xfffffff) == 65) {
                                setMode(6);
                            } else if ((cardValues[selectedItem] & 0xfffffff) == 68 || (cardValues[selectedItem] & 0xfffffff) == 86) {
                                enterScreen(14, 1, 1, difficultyTable[levelIndex], false);
                            } else if ((cardValues[selectedItem] & 0xfffffff) == 69 && (levelIndex != 0 || attempts != 0 || clearCount >= 3)) {
                                /* Ask for confirmation with dialog 417 */
                                cellCount = 2;
                                // The answer arrives on a later input event through
                                // pendingRefresh, pendingTarget and selectedSubmenu.
                                startChoice(417, 0, true);
                            }
                        } else if (key == 0x13) {
                            setNextState(6);
                        }
                    }
                    break;

                case 6:
                    /* Open the album on its first page */
                    setMode(7);
                    setPendingMenus(16, -1, true);
                    pageIndex2 = 0;
                    scrollOffset = 0;
                    leftBar.setAnimation(4, -1);
                    rightBar2.setAnimation(3, -1);
                    // The page cursors are created on entering the album and dropped on leaving
                    // it. The album draw needs them.
                    if (countPanel == null) {
                        countPanel = new Cursor();
                        countPanel.attachSprite(sprites[0xC]);
                        countPanel.setAnimation(10, -1);
                    }
                    if (detailCursor == null) {
                        detailCursor = new Cursor();
                        detailCursor.attachSprite(sprites[0xC]);
                        detailCursor.setAnimation(11, -1);
                    }
                    break;

                case 7:
                    /* Album: keys 3/10 and 4/12 change the page, 1/8 and 2/14 scroll the last page, 19 goes back */

                    if (key == 3 || key == 0xa) {
                        // Pages run 0..5, and changing page resets the scroll. Scrolling works
                        // only on page 5, within 0..5.
                        if (pageIndex2 > 0) {
                            pageIndex2--;
                            scrollOffset = 0;
                        }
                    } else if (key == 4 || key == 0xc) {
                        if (pageIndex2 < 5) {
                            pageIndex2++;
                            scrollOffset = 0;
                        }
                    }

                    if (pageIndex2 == 5) {
                        if (key == 1 || key == 8) {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                        } else if (key == 2 || key == 14) {
                            if (scrollOffset < 5) {
                                scrollOffset++;
                            }
                        }
                    }

                    if (key == 0x13) {
                        setMode(4);
                        // Dropping the cursors here makes case 6 build new ones on the next visit.
                        countPanel = null;
                        detailCursor = null;
                    }
                    break;

                case 0x10:
                    /* Build the confirmation menu */
                    setCards(10, confirmMenuItems, 4);
                    setMode(17);
                    setPendingMenus(16, 14, true);
                    break;

                case 0x11:
                    /* Confirmation menu */
                    if (pendingRefresh) {
                        pendingRefresh = false;
                        frameCounter2 = 0L;
                        gameSpeed = 1;

                        int pending = pendingTarget;
                        if (pending == 417 && selectedSubmenu == 1) {
                            levelIndex = 0;
                            attempts = 0;
                            // Unlike the main menu path, this reset clears only pendingScores,
                            // with no clearScores, resetCounter or setClearCount.
                            for (int i = 0; i < 4; i++) {
                                pendingScores[i] = 0;
                            }
                            manageRecord(0, colorChoice, true);
                            setMode(2);
                        }
                    } else {
                        moveSelection();
                        if (key == 0x12 || key == 5 || key == 0xb) {
                            if ((cardValues[selectedItem] & 0xfffffff) == 415) {
                                setMode(4);
                            } else if ((cardValues[selectedItem] & 0xfffffff) == 416) {
                                cellCount = 2;
                                startChoice(417, 0, true);
                            }
                        } else if (key == 0x13) {
                            setMode(4);
                            setNextState(6);
                        }
                    }
                    break;

                default:
                    break;
            }
            // Touch state is reset after every input event, whatever the stage.
            resetTouchState(true);
        }

        if (event == 2) {
            sprites[0xC].frameSize(0);
            switch (stageId) {
                case 0:
                    {
                        /* Panel 13 with text 420 centred in it */
                        drawStatusPanel(0x1a7, 0xd);
                        int spaceW = sprites[0xC].frameSize(0xd) - 0xa;
                        int splashY = panelBounds[1] + CENTER_Y;
                        int splashH = panelBounds[3];
                        drawWrappedText(screenGc, sprites[0x1], getString(0x1a4),
                                CENTER_X, splashY + (splashH >> 1), 3, 0, spaceW, 0, 0x14, 4);
                        drawBlinkPrompt(0, SCREEN_HEIGHT, 0x21);
                        break;
                    }

                case 1:
                    {
                        /* Panel 14 with text 421, tags enabled */
                        drawStatusPanel(0x3d, 0xe);
                        int spaceW = sprites[0xC].frameSize(0xe) - 0xa;
                        int splashY = panelBounds[1] + CENTER_Y;
                        int splashH = panelBounds[3];
                        // Tag parsing is turned on only for this text and off straight after, so
                        // other drawWrappedText calls take the plain path.
                        drawingSprite = true;
                        drawWrappedText(screenGc, sprites[0x1], getString(0x1a5),
                                CENTER_X, splashY + (splashH >> 1) + 5, 3, 0, spaceW, 0, 0x14, 4);
                        drawingSprite = false;
                        drawBlinkPrompt(0, SCREEN_HEIGHT, 0x21);
                        break;
                    }

                case 3:
                    drawCardList(screenGc, LIST_TOP + (LIST_HEIGHT >> 1), 12);
                    break;

                case 5:
                    {
                        /* Main menu with the record panel: code, name, difficulty and score */
                        drawCardList(screenGc, LIST_TOP + (LIST_HEIGHT >> 1), 62);
                        panelBounds = getFrameRegion(sprites[0xC], 0x12);
                        int boxX = CENTER_X + panelBounds[0];
                        int boxY = cardLeft;
                        int codeH = sprites[0x21].getFrameHeight(codes[0]);
                        // Half the icon height, rounded up: 15 gives 8 and 14 gives 7. The name is
                        // drawn one icon height lower.
                        int rowY = boxY + (codeH % 2 == 0 ? codeH >> 1 : (codeH >> 1) + 1);

                        sprites[0xC].drawFrame(screenGc, 0x12, CENTER_X, boxY, 0);
                        sprites[0x21].setFrame(iconIndex[0]);
                        sprites[0x21].drawFrame(screenGc, codes[0], boxX + 0x26, rowY, 0);
                        sprites[0x3].setFrame(iconIndex[0]);
                        sprites[0x3].drawString(screenGc, playerNames[0].trim(), boxX + 0x26, rowY + codeH, 0x21);
                        sprites[0x2].setFrame(0);
                        String dlgText = getString(0x4a + difficulty);
                        sprites[0x1].drawString(screenGc, dlgText, boxX + 0x8d, boxY + 0x10, 3);
                        sprites[0x1].setFrame(4);
                        sprites[0x1].drawString(screenGc, "" + pendingScores[0], boxX + 0x8d, boxY + 0x25, 3);
                        // The font frame is shared state, so it is set back to 0 and later text
                        // uses the default colour.
                        sprites[0x1].setFrame(0);

                        if (fastRequested) {
                            /* Debug level selector box */
                            setColor(0);
                            fillRect(0, 0, 0x32, 0x32);
                            setColor(0xff0000);
                            sprites[0x2].drawString(screenGc, "" + maxCount, 0x19, 0x19, 3);
                        }
                        break;
                    }

                case 7:
                    {
                        int dispAlbum2Size = sprites[1].getLineHeight();

                        if (pageIndex2 == 5) {
                            /*
                             * Panel 77: 4 rows of text and value (stats 18..26),
                             * spaced 0x2c apart, scrolled by scrollOffset
                             */
                            drawStatusPanel(9, 0x4d);
                            int boxX = CENTER_X + panelBounds[0];
                            int boxY = CENTER_Y + panelBounds[1];
                            int boxH = panelBounds[3];

                            int rowY = boxY + (boxH >> 1) - 0x42 + 0xf;
                            for (int i = 0; i < 4; i++) {
                                // Rows show stats 18..26. scrollOffset 0..5 plus row 0..3 reaches
                                // at most 8, so the modulo never wraps.
                                int var = (scrollOffset + i) % 9;

                                if (var >= 0) {
                                    sprites[1].drawString(screenGc, getString(0x16a + var),
                                            CENTER_X,
                                            rowY - ((dispAlbum2Size * 3) / 5), 3);
                                    sprites[1].setFrame(4);
                                    sprites[1].drawString(screenGc, "" + cardStats[var + 0x12],
                                            CENTER_X,
                                            rowY + ((dispAlbum2Size * 6) / 7), 3);
                                    sprites[1].setFrame(0);
                                }
                                rowY += 0x2c;
                            }

                            /* Scroll arrows, hidden at either end */
                            leftBar.setPosition(CENTER_X + 0x8f, boxY + 0x28);
                            rightBar2.setPosition(CENTER_X + 0x8f, boxY + boxH - 0xa);
                            // The arrows show only where scrolling can go: up while scrollOffset
                            // is above 0, down while it is below the limit of 5.
                            if (scrollOffset != 0) {
                                leftBar.refresh();
                                leftBar.setHighlight(highlightColor);
                            }
                            if (scrollOffset != 5) {
                                rightBar2.refresh();
                                rightBar2.setHighlight(highlightColor);
                            }

                        } else if (pageIndex2 == 4) {
                            /*
                             * Panel 78: 2 rows of icon, text, value and
                             * rating icon, spaced 0x50 apart
                             */
                            drawStatusPanel(9, 0x4e);
                            int rowY = CENTER_Y + panelBounds[1]
                                            + (panelBounds[3] >> 1)
                                            - 0x28 + 0x13;
                            int dispAlbum3Col2 = CENTER_X + panelBounds[0] + 0x2d;
                            int dispAlbum3Col3 = CENTER_X + panelBounds[0] + panelBounds[2] - 0x2d;
                            for (int i = 0; i < 2; i++) {
                                // Page 4 shows stats 16 and 17 (4 * 4 + 0 and 4 * 4 + 1).
                                int var = (pageIndex2 * 4) + i;

                                sprites[0x36].drawFrame(screenGc, 0 + var, dispAlbum3Col2, rowY, 0);
                                sprites[0x4].drawString(screenGc, getString(0x17b), CENTER_X,
                                        rowY - ((dispAlbum2Size * 3) / 4), 3);
                                sprites[1].setFrame(4);
                                sprites[1].drawString(screenGc, "" + cardStats[var], CENTER_X,
                                        rowY + ((dispAlbum2Size * 3) / 4), 3);
                                sprites[1].setFrame(0);

                                /* Rating icon: first row needs 100/50, the others 20/10 */
                                if ((i == 0 && cardStats[var] >= 100)
                                        || (i > 0 && cardStats[var] >= 20)) {
                                    sprites[0x36].drawFrame(screenGc, 0x13, dispAlbum3Col3, rowY, 0);
                                } else if ((i == 0 && cardStats[var] >= 50)
                                        || (i > 0 && cardStats[var] >= 10)) {
                                    sprites[0x36].drawFrame(screenGc, 0x12, dispAlbum3Col3, rowY, 0);
                                } else {
                                    sprites[0x36].drawFrame(screenGc, 0x14, dispAlbum3Col3, rowY, 0);
                                }

                                rowY += 0x50;
                            }

                        } else {
                            /*
                             * Panel 77 (pages 0-3): 4 rows of icon, text, value and
                             * rating icon, spaced 0x2c apart
                             */
                            drawStatusPanel(9, 0x4d);
                            int rowY = CENTER_Y + panelBounds[1]
                                            + (panelBounds[3] >> 1) - 0x42 + 0xf;
                            int dispAlbum3Col2 = CENTER_X + panelBounds[0] + 0x2d;
                            int dispAlbum3Col3 = CENTER_X + panelBounds[0] + panelBounds[2] - 0x2d;

                            for (int i = 0; i < 4; i++) {
                                // Page p shows stats 4p..4p+3, one reward group per page. The full
                                // thresholds of 100 and 20 match those addStat uses for rewards.
                                int var = (pageIndex2 * 4) + i;

                                sprites[0x36].drawFrame(screenGc, 0 + var, dispAlbum3Col2, rowY, 0);
                                sprites[0x4].drawString(screenGc, getString(0x17b), CENTER_X,
                                        rowY - ((dispAlbum2Size * 3) / 4), 3);
                                sprites[1].setFrame(4);
                                sprites[1].drawString(screenGc, "" + cardStats[var], CENTER_X,
                                        rowY + ((dispAlbum2Size * 3) / 4), 3);
                                sprites[1].setFrame(0);

                                if ((i == 0 && cardStats[var] >= 100)
                                        || (i > 0 && cardStats[var] >= 20)) {
                                    sprites[0x36].drawFrame(screenGc, 0x13, dispAlbum3Col3, rowY, 0);
                                } else if ((i == 0 && cardStats[var] >= 50)
                                        || (i > 0 && cardStats[var] >= 10)) {
                                    sprites[0x36].drawFrame(screenGc, 0x12, dispAlbum3Col3, rowY, 0);
                                } else {
                                    sprites[0x36].drawFrame(screenGc, 0x14, dispAlbum3Col3, rowY, 0);
                                }

                                rowY += 0x2c;
                            }
                        }

                        /* Next-page cursor, hidden on the last page */
                        if (pageIndex2 != 5) {
                            // detailCursor and countPanel exist only after case 6 has run, so this
                            // draw depends on it.
                            detailCursor.setPosition(SCREEN_WIDTH, CENTER_Y);
                            detailCursor.refresh();
                            detailCursor.setHighlight(highlightColor);
                        }
                        /* Previous-page cursor, hidden on the first page */
                        if (pageIndex2 != 0) {
                            countPanel.setPosition(0, CENTER_Y);
                            countPanel.refresh();
                            countPanel.setHighlight(highlightColor);
                        }
                        break;
                    }

                case 0x11:
                    drawCardList(screenGc, LIST_TOP + (LIST_HEIGHT >> 1), 1);
                    break;

                default:
                    break;
            }
        }
    }

    /* Updates album statistics and grants a group reward once all of its thresholds are met */
    public static void addStat(int statId, int amount) {
        // Stats 25 and 26 are recomputed from scratch and ignore amount. Stat 25 counts entries
        // 0..5 for which isRecordClear is false, and stat 26 counts entries 0..15 for which
        // isUnlockClear is false.
        if (statId == 25) {
            cardStats[25] = 0;
            for (int i = 0; i < 6; i++) {
                if (!isRecordClear(i)) {
                    cardStats[25]++;
                }
            }
        } else if (statId == 26) {
            cardStats[26] = 0;
            for (int i = 0; i < 16; i++) {
                if (!isUnlockClear(i)) {
                    cardStats[26]++;
                }
            }
        }
        // The counts above are refreshed in any state. Values change and rewards are granted only
        // in game state 1.
        if (getGameState() != 1) {
            return;
        }
        // Stat 18 is replaced by amount rather than added to. Stats 19..24 accumulate, and 25 and
        // 26 are only the counts above.
        if (statId == 18) {
            cardStats[statId] = amount;
        } else if (statId < 25) {
            cardStats[statId] += amount;
            if (statId >= 0 && statId <= 17) {
                int first = 0;
                int last = 0;
                int reward = 0;
                // Stats 0..15 form four groups of four: 0..3 gives reward 10, 4..7 gives 11, 8..11
                // gives 12 and 12..15 gives 13.
                if (statId <= 3) {
                    first = 0;
                    last = 3;
                    reward = 10;
                } else if (statId <= 7) {
                    first = 4;
                    last = 7;
                    reward = 11;
                } else if (statId <= 11) {
                    first = 8;
                    last = 11;
                    reward = 12;
                } else if (statId <= 15) {
                    first = 12;
                    last = 15;
                    reward = 13;
                }
                /* First stat of a group needs 100, the others 20 */
                for (int i = first; i < last + 1 && (i != first || cardStats[i] >= 100) && (i <= first || cardStats[i] >= 20); i++) {
                    if (i == last) {
                        grantReward(reward, -1);
                    }
                }
                // Stats 16 and 17 form a pair for reward 14. Only an update of stat 16 runs this
                // test, and both stats must be 20 or more.
                if (statId >= 16 && statId <= 16 && cardStats[16] >= 20 && cardStats[17] >= 20) {
                    grantReward(14, -1);
                }
            }
        }
    }

    public void handleSubStage(int event) throws Exception {}

    public static void resetCounters() {
        rowIndex = 0;
        textOffset = 0;
        rowOffset = 0;
    }

    public static void resetTextBuffer() {
        textBuffer = "      ".toCharArray();
        textValue = new String(textBuffer);
        // Six spaces trim to nothing, so rowIndex would be -1 and is clamped to 0.
        rowIndex = textValue.trim().length() - 1;
        if (rowIndex < 0)
            rowIndex = 0;
        textOffset = 48;
    }

    /* Blinking horizontal cursor line at cursor position */
    static void drawCursorLine(int x, int y) {
        // The line is visible on frames 6..9 of every 10.
        if (frameCounter % 10 > 5) {
            screenGc.setColor(0xFFFFFF);
            screenGc.drawLine(x, y, x + tickWidth, y);
        }
    }

    static void setSlotIfSet(int[] slots, int value) {
        // -1 means no value, and slots[0] then keeps its old contents.
        if (value != -1)
            slots[0] = value;
    }

    static void initLevelSlots() {
        /* Fill the code and icon slots, then pick the name labels */
        fillRandomSlots(codes, cardStats[26], 16);
        fillRandomSlots(iconIndex, 4, 4);
        pickDifficultyLabels();
    }

    /**
     * Slot 0 is never written here. It is only read as a value that later slots must differ from.
     * Blocked slots stay -1: slots 1 and 3 when isFlag8 holds, and slot 1 when isFlag16 holds.
     */
    static void fillRandomSlots(int[] slots, int from, int to) {
        /* Fill slots 1..3 with random values, skipping slots blocked by flags */
        for (int i = 1; i < 4; i++)
            slots[i] = -1;

        // In game state 1, with from below to, one random slot 1..3 gets a value from 6 up that
        // passes isUnlockClear; a pick of 0 sets no slot. initLevelSlots passes cardStats[26] as
        // from, so this happens only while that count is under 16. The icon call passes 4 and 4,
        // so it never happens there.
        if (getGameState() == 1 && from < to) {
            int pick = randomRange(0, 4);
            if (pick > 0) {
                /* Re-roll if slot is blocked by flag */
                for (; (isFlag8() && (pick == 1 || pick == 3))
                                || (isFlag16() && pick == 1); pick = randomRange(1, 4)) {
                }
                /* Re-roll until isUnlockClear holds for the value */
                do {
                    slots[pick] = randomRange(6, to);
                } while (!isUnlockClear(slots[pick]));
            }
        }

        for (int i = 1; i <= 3; i++) {
            if (slots[i] != -1) {
                continue;
            }
            if ((isFlag8() && (i == 1 || i == 3)) || (isFlag16() && i == 1)) {
                continue;
            }
            slots[i] = randomRange(0, to);
            /* Re-roll until isUnlockClear fails for the value and it is unique */
            for (int j = i - 1; j >= 0;) {
                // Any clash restarts the check at i - 1, so the final value differs from every
                // lower slot. A slot set above always passes isUnlockClear and these values fail
                // it, so they cannot collide with it. Enough values must fail isUnlockClear, or
                // this keeps re-rolling.
                if (!isUnlockClear(slots[i]) && slots[i] != slots[j]) {
                    j--;
                } else {
                    slots[i] = randomRange(0, to);
                    j = i - 1;
                }
            }
        }
    }

    static void pickDifficultyLabels() {
        /* Pick 3 distinct random text IDs for the current difficulty, store the strings in playerNames[1..3] */
        int[] picks = {-1, -1, -1};
        int low;
        int high;

        // Each difficulty draws from its own id range. A range needs at least three ids, or the
        // duplicate check keeps re-rolling.
        if (difficulty == 0) {
            low = 0x93;
            high = 0xa2;
        } else if (difficulty == 1) {
            low = 0xa2;
            high = 0xac;
        } else {
            low = 0xac;
            high = 0xb1;
        }

        for (int i = 0; i < picks.length; i++) {
            picks[i] = randomRange(low, high);
            /* Reject duplicate picks */
            for (int j = i - 1; j >= 0;) {
                if (picks[i] == picks[j]) {
                    picks[i] = randomRange(low, high);
                    j = i - 1;
                } else {
                    j--;
                }
            }
        }

        // playerNames[0] is left as it is. A missing string becomes "", so later string calls
        // never receive null.
        for (int i = 0; i < picks.length; i++) {
            playerNames[i + 1] = getString(picks[i]);
            if (playerNames[i + 1] == null) {
                playerNames[i + 1] = "";
            }
        }
    }

    /* Draw text with auto word-wrapping; supports <N...> colour tags and ~ for a leading icon */
    static boolean drawWrappedText(Graphics graphics, Sprite font, String text,
                                         int x, int y, int flags, int defaultColor,
                                         int wrapWidth, int startLine, int maxLines,
                                         int lineSpacing) {
        if (text == null) {
            return true;
        }

        wrapText(text, wrapWidth, font);
        if (lineCount <= 0) {
            return true;
        }

        int lineH = font.getAscent() + font.getDescent();
        if ((flags & 2) != 0) {
            // lineCount / 2 is the number of lines, so (lineH + lineSpacing) * lineCount / 2 is
            // the height of the block. Flag 2 moves y up by half of that block less one spacing,
            // then down by half a line. Flag 32 moves y up by the whole block less one spacing.
            // Example: lineH 10, spacing 4 and three lines give a block of 42, so flag 2 yields y
            // - 19 + 7 = y - 12 and flag 32 yields y - 38.
            y = y - ((((lineH + lineSpacing) * lineCount) / 2) - lineSpacing) / 2
                            + ((lineH + lineSpacing) >> 1);
        } else if ((flags & 32) != 0) {
            y -= (((lineH + lineSpacing) * lineCount) / 2) - lineSpacing;
        }

        // lineRanges holds a start and end index per line, so line n sits at entries 2n and 2n+1
        // and lineCount is twice the number of lines. endIdx is the start entry of the last line
        // to draw. Example: startLine 0, maxLines 20 and three lines (lineCount 6) give min(38, 4)
        // = 4, so entries 0, 2 and 4 are drawn. startIdx is the start of the first drawn line, and
        // wrapLimit counts characters from there across all lines.
        int startIdx = lineRanges[startLine << 1];
        int endIdx = Math.min((startLine + maxLines - 1) << 1, lineCount - 2);
        int drawState = 0;
        int tagCount = 0;

        for (int i = startLine << 1; i <= endIdx; i += 2) {
            int txtEnd = lineRanges[i + 1];
            // The end of the final line is pulled back by one character, and any end past it is
            // clamped to the same point.
            if (txtEnd >= lineRanges[lineCount - 1]) {
                txtEnd = lineRanges[lineCount - 1] - 1;
            }
            // Character reveal: once the characters counted from startIdx pass wrapLimit, this
            // line is cut at that count and drawing stops after it.
            if (wrapLimit >= 0 && txtEnd - startIdx > wrapLimit) {
                txtEnd = startIdx + wrapLimit;
                drawState = 1;
            }
            int txtStart = lineRanges[i];

            /* Parse color/icon codes for this line */
            if (drawingSprite && txtStart <= txtEnd) {
                int[] colorStart = new int[20];
                byte colorCount = 0;
                int[] colorIndex = new int[10];
                int totalWidth = 0;
                String src = text.substring(txtStart, txtEnd);
                char[] chars = src.toCharArray();
                int hasColor = 0;
                int hasIcon = 0;

                for (int ci = 0; ci < chars.length; ci++) {
                    if (chars[ci] == '<') {
                        // For a '<' the next character is the colour digit, and its value minus
                        // '0' picks the font frame. Both characters are masked with '^', and the
                        // coloured span starts after them. colorStart keeps a start and end per
                        // tag, which leaves room for 10 tags per line.
                        colorStart[colorCount * 2] = ci + 2;
                        colorIndex[colorCount] = chars[ci + 1] - 48;
                        chars[ci] = '^';
                        chars[ci + 1] = '^';
                        if (src.charAt(ci) == '<') {
                            hasColor = 1;
                        } else {
                            tagPositions[tagCount++ % 3] = y - 7;
                        }
                    } else if (src.charAt(ci) == '>') {
                        // A '>' closes the span at the character before it and is masked as well.
                        colorStart[colorCount * 2 + 1] = ci - 1;
                        colorCount++;
                        chars[ci] = '^';
                    } else if (chars[ci] == '~') {
                        hasIcon = 1;
                        chars[ci] = '^';
                    } else if (chars[ci] != '\n' && chars[ci] != '^') {
                        totalWidth += font.charWidth(
                                src.charAt(ci));
                    }
                    // Once the measured width passes wrapWidth, every later space becomes a
                    // newline character.
                    if (totalWidth > wrapWidth && chars[ci] == ' ') {
                        chars[ci] = '\n';
                    }
                }

                /* Calculate draw position */
                int drawX = x;
                int alignment = flags;
                // Centring and right alignment are worked out here from the measured width. Those
                // bits are therefore cleared and bit 4 is set, because the characters are then
                // drawn one by one from drawX.
                if ((alignment & 1) != 0) {
                    drawX = x - CENTER_X + (SCREEN_WIDTH - totalWidth) / 2;
                    alignment &= ~1;
                } else if ((alignment & 8) != 0) {
                    drawX = x - totalWidth;
                    alignment &= ~8;
                }
                alignment |= 4;

                if (hasIcon != 0) {
                    sprites[8].drawFrame(graphics, 0xd, drawX, y, 0);
                }

                byte segment = 0;
                for (int ci = 0; ci < chars.length; ci++) {
                    if (hasColor != 0) {
                        if (ci >= colorStart[segment * 2]
                                        && ci <= colorStart[segment * 2 + 1]) {
                            font.setFrame(colorIndex[segment]);
                        } else {
                            // The segment advances only one character past the end of the current
                            // span. An end of 0 marks an unused slot and never advances.
                            if (ci == colorStart[segment * 2 + 1] + 1
                                            && colorStart[segment * 2 + 1] != 0) {
                                segment++;
                            }
                            font.setFrame(defaultColor);
                        }
                    } else {
                        font.setFrame(defaultColor);
                    }

                    if (chars[ci] != '^') {
                        // drawChars receives the whole array. The clip range limits it to the
                        // single character ci and is cleared straight away, so other drawing is
                        // not clipped.
                        Sprite.setClipRange(ci, ci + 1);
                        font.drawChars(graphics, null, chars, drawX, y, alignment,
                                true);
                        Sprite.setClipRange(-1, -1);
                        drawX += font.charWidth(chars[ci]);
                    }
                }
            } else {
                drawText(font, defaultColor, text, x, y, flags,
                        txtStart, txtEnd);
            }

            if (drawState != 0) {
                break;
            }
            y += lineH + lineSpacing;
        }

        /* Scrolling wrap: animate char-by-char reveal */
        if (!keepWrap && wrapLimit >= 0) {
            if (drawState != 0) {
                wrapLimit++;
            } else {
                wrapLimit = -1;
            }
        }

        // Clears the clip range again, whichever way the loop ended.
        Sprite.setClipRange(-1, -1);
        // True when the last line lies inside the drawn window, so nothing is left to page
        // through. Example: startLine 0, maxLines 2 and three lines return false.
        return startLine + maxLines >= lineCount / 2;
    }

    /* Total height of the given number of text lines */
    static int measureLine(Sprite font, int lineHeight, int lines) {
        // Example: ascent 9, descent 3, spacing 4 and 3 lines give (9 + 3 + 4) * 3 = 48.
        return (font.getAscent() + font.getDescent() + lineHeight) * lines;
    }

}
