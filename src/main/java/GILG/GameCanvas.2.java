package GILG;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    static String mimeTypes[] = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};

    static final int[] pageRows = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};

    static int cursor2 = 0;

    static int stage = 0;

    // Per stage: first level, last level, title string id
    static final int[] cScroll = {0, 4, 298, 5, 9, 299, 10, 14, 300, 15, 19, 301, 20, 24, 302, 25, 29, 303, 30, 34, 304, 35,
            39, 305, 40, 44, 306};

    static int bankSize = 20;

    static int levelIndex = 0;

    static int cursorOffset = 0;

    public static Graphics graphics = null;

    static int exitCode;

    public static GloftGLMH glMidlet;

    static boolean stateFlag;

    static int frameCounter;

    private static boolean isGlApp = true;

    CountdownTimer menu;

    int lastAction = -1;

    static long frameTime;

    static long deltaMs;

    static boolean soundOn = false;

    static int cursorDirection = 0;

    static byte[][] resourceBlocks = new byte[3][];

    static GameObject[] objects = new GameObject[40];

    static int loadStep;

    Sprite tempSprite;

    static int pendingState;

    static int pendingParam;

    Sprite[] spriteSet;

    static int spriteCount;

    static int scoreTotal = 0;

    static int scoreBonus = 0;

    long startTime;

    Sprite overlaySprite;

    int overlayFrame;

    static boolean firstRun = true;

    Image backBuffer;

    int bufferState;

    static int animStep = 0;

    static int panelVariant = 0;

    static boolean hasItems = false;

    int focusIndex;

    byte[] data;

    Sprite[] buttons;

    Sprite cursor;

    static int scrollOffset;

    static int bonusCount;

    static int blinkTimer;

    static int gauge;

    static int delayTimer = -1;

    static int blinkPhase = 0;

    static int blinkElapsed;

    static int combo2 = 0;

    static Sprite activeSprite = null;

    boolean dirty;

    static int fadeLevel2;

    static boolean advancing = false;

    boolean gameOver = false;

    static int chooseIndex;

    static int levelScore;

    static int langIndex;

    static Sprite[] sprites = new Sprite[27];

    int hintIndex;

    static boolean itemUnlocked = false;

    long bestTime;

    boolean hasBest;

    int selectedOption;

    static int foundCount;

    int pageIndex;

    int pageCount;

    static int totalCount;

    int listTop;

    int listSize;

    int detailIndex;

    static int loadedBlocks;

    int scrollY;

    static int scrollTarget;

    int scrollSpeed;

    static int pendingSound = -1;

    boolean needsRedraw;

    static Sprite activeSprite2;

    static int coinCount;

    static int keyCount;

    static int barHeight;

    boolean cheatActive;

    int difficulty;

    int difficulty2;

    int alternateIndex;

    int chapterIndex;

    static int[] bestScore2;

    static int maxWonder;

    static Sprite[] itemArray;

    static int bestScore = 0;

    static boolean hasBonus = false;

    static int bonusValue = 0;

    static int carryScore = 0;

    int messageRow;

    static int gameState2;

    int animTimer2;

    static int fadeStep = 0;

    static boolean allClear = false;

    static int lastScore;

    int idleTicks;

    static boolean autoRepeat = true;

    public static int currentSoundIndex;

    void drawFooter(int textId, boolean d) {
        int dy, dh;
        if (d) {
            dy = 120 - (sprites[0].lineHeight() + sprites[0].lineSpacing());
            // Shifts bind looser than + and -, so this is (lineHeight + 2 * lineSpacing - 2) * 2.
            // With height 12 and spacing 2 it gives 28.
            dh = (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2 << 1)
                    + (sprites[0].lineHeight() + sprites[0].lineSpacing());
        } else {
            dy = 240 - 56;
            dh = 0 - 9;
        }

        graphics.setColor(0x000000);
        graphics.fillRect(0, dy, 320, barHeight + dh);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(0, dy, 320 - 1, barHeight + dh);

        // The bar is filled and framed at every height, but its text is drawn only once barHeight
        // reaches 40.
        if (barHeight != 40 || textId == -1) return;

        if (d && (animStep == 2 || animStep == 3 || animStep == 4)) {
            drawCenteredText(0, formatMessage(textId), 320 >> 1, dy + sprites[0].lineHeight() + sprites[0].lineSpacing() + 4, 320 - 4, 40 - 4, 0x00);
        } else {
            // The shift applies after the addition, so this halves barHeight + dh to centre the
            // text in the bar.
            drawCenteredText(0, formatMessage(textId), 320 >> 1, dy + (barHeight + dh >> 1) - (barHeight == 40 ? 0 : 7), 320 - 4, barHeight + dh, 0x00);
        }
    }

    void drawStats(int value) {
        if (animStep != 3) drawFooter(value, true);
        if (barHeight != 40) return;

        int sy = 120 + (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2);

        if (animStep == 2) {
            int y1, x2;
            String s1 = null;
            String s2 = null;

            // x2 is used as the width of the option's text. The arrows land at (320 - x2 - width)
            // / 2 and (320 + x2 + width) / 2, so with x2 = 100 and width 10 they sit at 105 and
            // 215.
            if (panelVariant == 0) {
                y1 = sy + (sprites[0].lineHeight() + sprites[0].lineSpacing() << 1)
                        + (sprites[0].lineHeight() + sprites[0].lineSpacing() >> 2);
                x2 = loadAsset(stringAt(312), sprites[0]);
            } else {
                y1 = sy + (sprites[0].lineHeight() + sprites[0].lineSpacing()) * 3
                        + (sprites[0].lineHeight() + sprites[0].lineSpacing() >> 2);
                x2 = loadAsset(stringAt(311), sprites[0]);
            }

            // Arrows on both sides of the highlighted option
            sprites[3].drawFrame(3 + blinkPhase, 320 - x2 - sprites[3].getFrameWidth(3) >> 1, y1, 0);
            sprites[3].drawFrame(5 + blinkPhase, 320 + x2 + sprites[3].getFrameWidth(5) >> 1, y1, 0);

            // The rows sit 2.25 and 3.25 line heights below sy, with the >> 2 adding a quarter
            // line. These are the same formulas as y1, so the arrows line up with the chosen row.
            int firstRowY = sy + (sprites[0].lineHeight() + sprites[0].lineSpacing() << 1)
                    + (sprites[0].lineHeight() + sprites[0].lineSpacing() >> 2);
            int secondRowY = sy + (sprites[0].lineHeight() + sprites[0].lineSpacing()) * 3
                    + (sprites[0].lineHeight() + sprites[0].lineSpacing() >> 2);

            if (exitCode == 6) {
                s1 = stringAt(312);
                drawTextLine(0, s1, 320 >> 1, firstRowY, 2 | 1);

                s2 = stringAt(311);
                drawTextLine(0, s2, 320 >> 1, secondRowY, 2 | 1);
            } else {
                s1 = stringAt(71);
                drawTextLine(0, s1, 320 >> 1, firstRowY, 2 | 1);

                s2 = stringAt(70);
                drawTextLine(0, s2, 320 >> 1, secondRowY, 2 | 1);
            }
        }
    }

    void handleKeys() {
        // Back leaves with autoRepeat off, while the other keys leave with it on. Both return
        // before drawTitle, so the title is drawn only on frames where neither was pressed.
        if (wasPressed(1 << 15)) {
            exitCode = 5;
            autoRepeat = false;
            return;
        }
        if (wasPressed((1 << 16) | (1 << 14) | (1 << 5))) {
            exitCode = 5;
            autoRepeat = true;
            return;
        }

        drawTitle();
    }

    void drawTitle() {
        graphics.setColor(0x00);
        graphics.fillRect(0, 0, 320, 240);

        drawTextLine(0, stringAt(6), 320 >> 1, 240 >> 1, 2 | 1);
        drawTextLine(0, stringAt(7), 0, 240 - 3, 32 | 4);
        drawTextLine(0, stringAt(8), 320, 240 - 3, 32 | 8);
    }

    void resetCursor() {
        exitCode = 7;
        cursorDirection = 0;
    }

    void onFocusChanged() {
    }

    void onBeforeMove() {
    }

    void updateMenu() {
        if (wasPressed((1 << 11) | (1 << 8))) {
            onBeforeMove();
            cursor2++;
            // The cursor wraps within the current stage's level range from cScroll; stage 0 covers
            // levels 0 to 4.
            if (cursor2 > cScroll[stage * 3 + 1])
                cursor2 = cScroll[stage * 3 + 0];
            onFocusChanged();
        } else if (wasPressed((1 << 10) | (1 << 2))) {
            onBeforeMove();
            cursor2--;
            if (cursor2 < cScroll[stage * 3 + 0])
                cursor2 = cScroll[stage * 3 + 1];
            onFocusChanged();
        } else if (wasPressed((1 << 13) | (1 << 6))) {
            stage++;
            // There are nine stages (27 ints / 3). Changing stage wraps around and puts the cursor
            // on the new stage's first level.
            if (stage >= cScroll.length / 3)
                stage = 0;
            onBeforeMove();
            cursor2 = cScroll[stage * 3 + 0];
            onFocusChanged();
        } else if (wasPressed((1 << 12) | (1 << 4))) {
            stage--;
            if (stage < 0)
                stage = cScroll.length / 3 - 1;
            onBeforeMove();
            cursor2 = cScroll[stage * 3 + 0];
            onFocusChanged();
        } else if (wasReleased((1 << 14) | (1 << 5))
                || wasPressed((1 << 15))) {
            onBeforeMove();
            resetCursor();
        }

        if (wasPressed(1 << 16)) {
            // Negation flips the direction's sign. A direction of 0, as left by resetCursor, stays
            // 0.
            cursorDirection *= -1;
            exitCode = 5;
            onBeforeMove();
            return;
        }

        if (exitCode == 9)
            drawMenuList();
    }

    void drawMenuList() {
        int c = 320;
        int h = graphics.getFont().getHeight();
        // The rows are centred on y = 120. For five levels and a 16-pixel font the list is 80 high
        // and starts at y = 80.
        int height = h * (cScroll[stage * 3 + 1] - cScroll[stage * 3 + 0] + 1);
        int y = 120 - (height >> 1);
        int rWidth = 310;
        int rHeight = height + (h >> 1);
        int rX = (c - rWidth) >> 1;
        int rY = y - h;
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(0x000000);
        graphics.fillRect(rX, rY, rWidth, rHeight);
        // The title box sits two font heights above the list box and is 1.5 heights tall.
        graphics.fillRect(rX, rY - h * 2, rWidth, (h * 3) / 2);

        graphics.setColor(0xFF00FF);
        graphics.drawRect(rX, rY, rWidth, rHeight);
        graphics.drawRect(rX, rY - h * 2, rWidth, (h * 3) / 2);

        graphics.setColor(0xFFFFFF);
        graphics.drawString(stringAt(cScroll[stage * 3 + 2]), 320 >> 1, rY - h, 32 | 1);

        for (int i = cScroll[stage * 3 + 0]; i <= cScroll[stage * 3 + 1]; i++) {
            if (i == cursor2)
                graphics.setColor(0xFFFF00);
            else
                graphics.setColor(0xFFFFFF);
            // Entry 0 of a level plus 284 gives the string id of its name.
            graphics.drawString(stringAt(level[i * 6 + 0] + 284), 320 >> 1, y, 32 | 1);
            y += h;
        }

        sprites[3].drawFrame(5, sprites[3].getFrameWidth(3), 120, 0);

        sprites[3].drawFrame(3, 320 - sprites[3].getFrameWidth(5), 120, 0);
    }

    // Runs one loading step and returns the next step
    int runAction(int l) {
        switch (l) {
            case 1:
                if (sprites[4] != null)
                    l += 2;
                loadResourceBlocks("/GILG/d5", 1L);
                break;
            case 2:
                sprites[4] = new Sprite();
                sprites[4].load(takeResource(0), 0);
                break;
            case 3:
                sprites[4].buildFrames(0, 0, -1, -1);
                sprites[4].releaseData();
                releaseResources4();
                break;
            case 4:
                loadResource("/GILG/d0");
                break;
            case 5:
                sprites[1] = new Sprite();
                sprites[2] = new Sprite();
                data = takeResource(0);
                sprites[1].load(takeResource(2), 0);
                sprites[1].setSharedData(data);
                // centerX is shared by all sprites and is set to half the 320-pixel width after
                // each load.
                Sprite.centerX = 160;
                sprites[2].load(takeResource(3), 0);
                sprites[2].setSharedData(data);
                Sprite.centerX = 160;
                sprites[2].setVariant(2);

                releaseResources4();
                break;
            case 6:
                if (buttons != null) {
                    System.out.println("lg should go to finish! ");
                    l = 33;
                    break;
                }
                loadResource("/GILG/d5");
                // A menuTable row holds three header ints (back state, page for enterPage, screen
                // type) followed by (label id, target state) pairs, so there is one button per
                // pair.
                buttons = new Sprite[(menuTable[1].length - 3) >> 1];
                break;
            case 7:
            case 8:
            case 9:
                // The three steps split the buttons into thirds using integer division, so every
                // index is built exactly once. With 5 buttons the ranges are 0..0, 1..2 and 3..4.
                for (int i = (buttons.length * (l - 7)) / 3; i < (buttons.length * (l + 1 - 7)) / 3; i++) {
                    buttons[i] = new Sprite();
                    buttons[i].load(takeResource(3 + i), 0);
                    buttons[i].buildFrames(0, 0, -1, -1);
                    buttons[i].releaseData();
                }
                break;
            case 10:
                cursor = new Sprite();
                cursor.load(takeResource(8), 0);
                break;
            case 11:
                cursor.buildFrames(0, 0, -1, -1);
                cursor.releaseData();
                onNewGame();
                releaseResources4();
                break;
            case 12:
                itemArray = new Sprite[5 + 18];
                loadResource("/GILG/d7");
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                // This is the same split in fifths over the 23 item sprites, with bounds 0, 4, 9,
                // 13, 18 and 23.
                for (int i = (itemArray.length * (l - 13)) / 5; i < (itemArray.length * (l + 1 - 13)) / 5; i++) {
                    itemArray[i] = new Sprite();
                    itemArray[i].load(takeResource(0 + i), 0);
                }
                break;
            case 18:
                releaseResources4();
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                // Levels are split into fifths like the items. The level array holds six ints per
                // level.
                for (int i = ((level.length / 6) * (l - 19)) / 5; i < ((level.length / 6) * (l + 1 - 19)) / 5; i++) {
                    // Entry 4 of a level is an item index, and -1 means the level has no item.
                    if (level[i * 6 + 4] != -1) {
                        itemArray[level[i * 6 + 4]].buildFrames(1, 0, -1, -1);
                        itemArray[level[i * 6 + 4]].buildFrames(0, 0, -1, -1);
                        // Unlocked items use the first palette
                        if ((bestScore & (1 << level[i * 6 + 4])) != 0)
                            itemArray[level[i * 6 + 4]].selectPalette(0);
                        else
                            itemArray[level[i * 6 + 4]].selectPalette(1);
                        itemArray[level[i * 6 + 4]].releaseData();
                    }
                }
                break;
            case 24:
                sprites[1].buildFrames(0, 0, -1, -1);
                sprites[1].buildFrames(1, 0, -1, -1);
                scrollOffset = 0;
                bonusCount = -1;
                delayTimer = -1;
                blinkPhase = 0;
                blinkElapsed = 0;
                dirty = false;
                activeSprite = null;
                break;
            case 25:
                loadResourceBlocks("/GILG/d5", 1L << 9);
                break;
            case 26:
                activeSprite2 = new Sprite();

                // A failure to read or load resource 9 is ignored, and step 27 still runs.
                try {
                    byte[] sd = takeResource(9);
                    int len = sd.length;
                    activeSprite2.load(sd, 0);
                } catch (Exception e) {
                }
                break;
            // Errors while building are ignored; barHeight and coinCount are set even if
            // activeSprite2 did not load.
            case 27:
                try {
                    activeSprite2.buildFrames(0, 0, -1, -1);

                    activeSprite2.releaseData();

                    keyCount = -activeSprite2.getFrameWidth(0);

                    releaseResources4();
                } catch (Throwable e) {
                }

                barHeight = 2;
                coinCount = -1;
                break;
            case 28:
                if (!allClear) {
                    l += 3;
                    break;
                }
                // Only the block for the chosen language is loaded, bit 8 + langIndex, matching
                // the resource taken in step 29.
                loadResourceBlocks("/GILG/d1", (long) (1 << (8 + langIndex)));
                break;
            case 29:
                activeSprite = new Sprite();
                activeSprite.load(takeResource(8 + langIndex), 0);
                releaseResources4();
                break;
            case 30:
                activeSprite.buildFrames(0, 0, -1, -1);
                activeSprite.releaseData();
                lastScore = 0;
                break;
            case 31:
                idleTicks = 0;
                break;
            case 33:
                if (!hasItems) {
                    if (currentSoundIndex != 2) {
                        loadSound(2);
                    }
                    setCurrentClip(2);
                } else {
                    if (currentSoundIndex != 0)
                        loadSound(level[cursor2 * 6 + 0]);

                    setCurrentClip(level[cursor2 * 6 + 0]);
                }
                break;
            case 34:
                // A focusIndex of -1 means no state was chosen, so loading ends on state 0. It is
                // reset so the next run defaults again.
                try {
                    if (focusIndex == -1)
                        setState(0);
                    else
                        setState(focusIndex);
                    focusIndex = -1;
                    if (!hasItems)
                        break;

                    requestSound(0, level[cursor2 * 6 + 0]);
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
                break;
            default:
                break;
        }

        // Every step returns l + 1, so a case that adds to l skips steps. Case 1 with sprites[4]
        // already loaded returns 4. Case 6 with buttons already built returns 34. Case 28 without
        // allClear returns 32, which hits the default and then leads to 33.
        l++;

        return l;
    }

    void shutdownGame() {
        onHook();
        onBeforeMove();
        System.gc();
        stopMusic();
    }

    void handleMusicStop() {
        switch (levelIndex) {
            case 2:
            case 3:
            case 9:
                // Level 9 turns sound off, level 2 turns it on and level 3 leaves it; all three go
                // to state 7.
                if (levelIndex == 9)
                    soundOn = false;
                else if (levelIndex == 2)
                    soundOn = true;
                switchState(7, 0);
                break;
            default:
                break;
        }
    }

    void updateLoading() {
        // Loading advances only while exitCode is 6.
        if (exitCode != 6)
            return;

        update();
    }

    void onHook() {
    }

    void setState(int s) {
        levelIndex = s;

        cursorOffset = 0;
        scrollOffset = 0;
        fadeLevel2 = 0;

        clearKeyState();
        resetScroll();

        // Rows whose first int is -1 skip this block, and only with exitCode 6 do they reset the
        // screen phase to 0.
        if (menuTable[levelIndex][0] != -1) {
            setScreenPhase(2);
            if (stage == -1) {
                stage = 0;
                cursor2 = 0;
            }
            if (levelIndex == 5 || levelIndex == 12 || levelIndex == 11) {
                setScreenPhase(3);
            }
            if (levelIndex == 8)
                soundOn = false;
            if (cursor2 == -1)
                cursor2 = 0;
            if (levelIndex == 1) {
                cursorOffset = 0;

                if (bonusCount == -1)
                    bonusCount = 0;

                combo2 = 0;

                activeSprite = null;
            }
            if (levelIndex == 2 && maxWonder == 0 && !cheatActive) {
                cursorOffset = 0;
            }

            if (levelIndex == 2) {
                updateCanComplete();

                int num = cScroll[maxWonder * 3 + 0];

                // Select the first unfinished level of the furthest stage
                if (stage == maxWonder) {
                    for (int i = num; i <= cScroll[maxWonder * 3 + 1]; i++) {
                        if (bestScore2[i] == 0) {
                            cursor2 = i;
                            break;
                        }
                    }
                }
                // cursorOffset is relative to the stage's first level. scrollOffset was reset to 0
                // above, so it only needs moving forward to keep the cursor in the three visible
                // rows; a cursorOffset of 4 gives a scrollOffset of 2.
                cursorOffset = cursor2 - cScroll[stage * 3 + 0];

                if (cursorOffset - scrollOffset >= 3)
                    scrollOffset = cursorOffset - 3 + 1;

                // tickTimer fires the focus callbacks once bonusCount reaches 1000, so this makes
                // them run on the next tick. A value of 0 instead waits one second of summed
                // deltaMs.
                bonusCount = 1000;
                setScreenPhase(2);
            }

        } else if (exitCode == 6)
            setScreenPhase(0);

        if (levelIndex == 4) {
            if (!hasBonus || bonusValue == 0)
                enterPage(405);

            // Pages 405 to 413 are kept as they are. Any other coinCount picks one of pages 414 to
            // 417 from frameCounter.
            if (coinCount < 405 || coinCount > 405 + 8)
                enterPage(405 + 9 + frameCounter % 4);

        } else if (levelIndex == 11) {
            initPages();
            setScreenPhase(3);
        } else if (levelIndex == 12) {
            resetCursor2();
            setScreenPhase(3);
        } else if (levelIndex == 10)
            enterPage(-1);
        else {
            if (levelIndex == 1 || levelIndex == 3 || levelIndex == 5 || levelIndex == 0
                    || levelIndex == 2 || levelIndex == 8) {
                if (levelIndex == 2)
                    enterPage(0);
                else {
                    blinkTimer = 0;
                    enterPage(-1);

                    if (levelIndex == 3) {
                        if (bestTime != -1) {
                            hintIndex = 0;

                            // A levelScore of 2 blocks the bonus collection in updateScreen, which
                            // needs levelScore to be at most 1.
                            levelScore = 0x2;

                        } else {
                            // This is an integer percentage, and totalCount must be nonzero.
                            // Finding 45 of 50 gives 90 and a gauge of 4; anything under 30 gives
                            // 0.
                            int hS = foundCount * 100 / totalCount;
                            chooseIndex = hintIndex;
                            levelScore = 0;
                            if (hS >= 90) {
                                gauge = 4;
                            } else if (hS >= 80) {
                                gauge = 3;
                            } else if (hS >= 50) {
                                gauge = 2;
                            } else if (hS >= 30) {
                                gauge = 1;
                            } else {
                                gauge = 0;
                            }
                        }
                    }
                }

            } else
                enterPage(menuTable[levelIndex][1]);
        }

        // Setting -1 here turns off the shortcut in confirmSelection.
        if (levelIndex == 0)
            langIndex = -1;
    }

    void tickTimer() {
        if ((levelIndex == 2 || levelIndex == 7 || levelIndex == 9) && bonusCount > -1) {
            bonusCount += (int) deltaMs;

            // bonusCount counts milliseconds, and -1 stops the count until it is set again.
            if (bonusCount >= 1000) {
                bonusCount = -1;

                onBeforeMove();

                onFocusChanged();
            }
        }
    }

    void confirmSelection() {
        if (levelIndex == 8) {
            difficulty = cursorOffset;
        }

        // With a language chosen and sound on, a label leading to state 1 opens state 4 instead,
        // at the first unfinished level of the furthest stage.
        if (langIndex != -1
                && menuTable[levelIndex][3 + (cursorOffset << 1) + 1] == 1
                && soundOn) {

            int num = cScroll[maxWonder * 3 + 0];

            for (int i = num; i <= cScroll[maxWonder * 3 + 1]; i++) {
                if (bestScore2[i] == 0) {
                    cursor2 = i;
                    break;
                }
            }

            // If no level there is unfinished, cursor2 keeps its old value. On the last stage, a
            // value before that stage's first level moves to its last level.
            if (cursor2 < cScroll[maxWonder * 3 + 0]
                    && maxWonder == cScroll.length / 3 - 1)
                cursor2 = cScroll[maxWonder * 3 + 1];

            // The stage only moves forward to maxWonder, never back.
            if (maxWonder > stage)
                stage = maxWonder;
            setState(4);
        } else
            setState(menuTable[levelIndex][3 + (cursorOffset << 1) + 1]);
    }

    void handleAction() {
        switch (levelIndex) {
            case 0:
                if (menuTable[levelIndex][3 + (cursorOffset << 1) + 0] == 84) {
                    if ((animStep != 2) && (animStep != 1)) {
                        enterSubState(2);
                    }

                } else if (menuTable[levelIndex][3 + (cursorOffset << 1) + 0] == 85) {
                    String s = GloftGILG.instance.getAppProperty("MIDLET-FULLVERSION-URL-GILG");
                    // The property must be longer than five characters. After the request the
                    // MIDlet is destroyed, and any exception is ignored.
                    if ((s != null) && (s.length() > 5)) {
                        try {
                            GloftGILG.instance.platformRequest(s);
                            exitCode = -1;
                            Thread.yield();
                            if (isGlApp) {
                                ((GloftGLMH) GloftGILG.instance).destroyApp(true);
                            } else {
                                ((GloftGILG) GloftGILG.instance).destroyApp(true);
                            }
                        } catch (Exception localException) {
                        }
                    }
                } else if (menuTable[levelIndex][3 + (cursorOffset << 1) + 0] == 86) {
                    menu.reset();
                    setState(8);
                }
                break;
            case 1:
                releaseResources2();

                if (soundOn) {
                    int num = cScroll[maxWonder * 3 + 0];
                    for (int i = num; i <= cScroll[maxWonder * 3 + 1]; i++) {
                        if (bestScore2[i] == 0) {
                            cursor2 = i;
                            break;
                        }
                    }

                    if (cursor2 < cScroll[maxWonder * 3 + 0]
                            && maxWonder == cScroll.length / 3 - 1)
                        cursor2 = cScroll[maxWonder * 3 + 1];

                    if (maxWonder > stage)
                        stage = maxWonder;
                    setState(4);
                } else {
                    alternateIndex = cursorOffset;

                    bonusCount = 0;

                    setState(7);
                }
                break;
            case 2:
                if (gameState2 != 5) {
                    fadeStep = 0;
                    setScreenPhase(-2);
                    gameState2 = 5;
                }
                break;

            // States 6 and 3 share this path. With a best time set, option 0 flips the direction
            // and leaves, and any other option returns to state 0.
            case 6:
            case 3:
                if (bestTime != -1) {
                    if (cursorOffset == 0) {
                        cursorDirection *= -1;
                        exitCode = 5;
                        break;
                    }

                    setState(0);
                    break;
                }
                if (!soundOn) {
                    setState(0);
                } else {
                    // itemUnlocked is cleared after its page is shown, so each unlock shows once.
                    // These returns skip onLoadDone.
                    if (itemUnlocked) {
                        setState(6);
                        enterPage(355 + level[cursor2 * 6 + 4]);
                        itemUnlocked = false;
                        return;
                    } else if (allClear) {
                        setState(13);
                        barHeight = 40;
                        keyCount = 0;
                        setupPage(99, true);
                        setScreenPhase(20);
                        return;
                    } else {
                        if (bestTime == -1) {
                            messageRow = cursor2;
                            animTimer2 = 0;
                            gameState2 = 2;
                            if (isChapterComplete()) {
                                advancing = true;
                            }
                        } else {
                            gameState2 = 1;
                        }

                        setState(2);
                    }
                }
                onLoadDone();
                break;
            case 4:
                gameState2 = 1;

                setState(2);
                break;
            case 7:
                gameOver = true;

                difficulty2 = cursorOffset;

                setState(9);
                break;
            case 9:
                if (cursorOffset == 0) {
                    chapterIndex = cursorOffset;
                    cursorDirection *= -1;
                    exitCode = 5;
                }
                break;
            case 13:
                onLoadDone();
                clearAction();
                setState(0);
                break;
            case 10:
                activateOption();
                break;
            default:
                break;
        }
    }

    void moveSelection() {
        if (wasPressed((1 << 11) | (1 << 8))) {
            cursorOffset++;
            // The option count is (row length - 3) / 2. Moving down past the last option wraps to
            // 0 and resets the scroll.
            if (cursorOffset >= (menuTable[levelIndex].length - 3) >> 1) {
                cursorOffset = 0;
                scrollOffset = 0;
            }
            // The window shows seven rows, since scrollOffset trails the cursor by at most 6.
            if (cursorOffset - scrollOffset >= 6) {
                scrollOffset = cursorOffset - 6;
            }
        }
        if (wasPressed((1 << 10) | (1 << 2))) {
            cursorOffset--;
            if (cursorOffset < 0) {
                // Moving up from 0 wraps to the last option.
                cursorOffset = (menuTable[levelIndex].length - 3) >> 1;
                cursorOffset--;
            }
            if (cursorOffset - scrollOffset >= 6)
                scrollOffset = cursorOffset - 6;
            if (cursorOffset < scrollOffset)
                scrollOffset = cursorOffset;
        }
    }

    void updateScreen() {
        switch (menuTable[levelIndex][2]) {
            case 0:
                if (gameOver) {
                    if (currentSoundIndex != 2) {
                        loadSound(2);
                    }
                    requestSound(0, 2);
                    gameOver = false;
                }
                moveSelection();
                // An entry with label -1 is passed over by moving again in the same direction.
                if (menuTable[levelIndex][3 + (cursorOffset << 1) + 0] == -1)
                    updateScreen();
                break;
            case 1:
                gameOver = true;
                cursorOffset = 1;
                break;
            case 2:
                gameOver = true;
                updateBattle();
                if (gameState2 == 5)
                    return;
                break;
            case 3:
                updateSelection();
                break;
            case 5:
                gameOver = true;
                handleCursorMove();
                break;
            case 6:
                gameOver = true;
                handleScroll2();
                break;
            case 7:
                gameOver = true;
                moveSelection2();
                break;
            case 10:
                gameOver = true;
                cycleOption();
                break;
            case 11:
                gameOver = true;
                handleScroll();
                break;
            case 12:
                gameOver = true;
                moveCursor();
                break;
            case 13:
                gameOver = true;
                if (lastScore == 0)
                    return;
                break;
            default:
                gameOver = true;
                break;
        }

        // The else branch runs only on a confirm key while coinCount is -1 and the screen type is
        // not 5.
        if (!(wasPressed(1 << 16)
                || wasReleased((1 << 14) | (1 << 5)))
                || coinCount != -1
                || menuTable[levelIndex][2] == 5) {
            if (wasPressed(1 << 15)
                    && (bankSize == 2 || bankSize == 3)) {
                if (menuTable[levelIndex][0] != -1) {
                    if (menuTable[levelIndex][2] == 1 && !soundOn)
                        setState(8);
                    else
                        setState(menuTable[levelIndex][0]);
                }
            } else if (cursorOffset <= 0 || menuTable[levelIndex][2] != 7) {
                updateWaitInput();
            }
        } else {
            // Collect the pending bonus before leaving the result screen
            if (menuTable[levelIndex][2] == 3
                    && (chooseIndex != 0) && bestTime == -1
                    && levelScore <= 1) {
                carryScore += chooseIndex;
                chooseIndex = 0;
                // A levelScore of 2 makes the next confirm skip the collection and navigate.
                levelScore = 0x2;
                return;
            }
            // Options past the first on levels 8 and 9 do not navigate; they are marked BLOCKED
            // below.
            if (cursorOffset <= 0 || levelIndex != 8 && levelIndex != 9)
                navigate();
        }

        if (cursorOffset > 0 && (levelIndex == 8 || levelIndex == 9 || menuTable[levelIndex][2] == 7)) {
            setScreenPhase(3);
            drawTextLine(0, "BLOCKED", 320 >> 1, 240 - 15, 2 | 1);
        } else if (levelIndex == 8 || levelIndex == 9 || menuTable[levelIndex][2] == 7) {
            setScreenPhase(2);
        }
    }
}
