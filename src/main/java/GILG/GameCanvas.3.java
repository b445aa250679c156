package GILG;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu screens: background, title, item lists and cursors, the option list, the scrolling
// help pages and the per-frame menu update.
public class GameCanvas extends Canvas implements Runnable {
    static String[] mediaTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    static final int[] soundPriority = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    static int levelNumber = 0;
    // Per level: first text id, last text id, title text id.
    static final int[] levelTextRanges = {0, 4, 298, 5, 9, 299, 10, 14, 300, 15, 19, 301, 20, 24, 302, 25, 29, 303, 30,
            34, 304, 35, 39, 305, 40, 44, 306};
    /**
     * Set to -1 to make updateMenu reload menu resources.
     */
    static int loadingStep = 20;
    static int menuIndex = 0;
    static int selection = 0;
    public static Graphics graphics = null;
    static int nextState;
    static boolean restartSounds;
    public static GloftGLMH gameApp;
    static GameCanvas instance;
    static boolean suspended;
    static long lastFrameTime;
    static long frameTime;
    static boolean continueShown = false;
    static int pressedKeys;
    private static boolean vibrationOn = true;
    long frameStartTime;
    Sprite titleSprite;
    int loadingProgress;
    Image backBuffer;
    int screenWidth;
    String leftSoftKeyText;
    String rightSoftKeyText;
    String messageText;
    public static String statusText = "";
    static int transitionState = 0;
    static int transitionTimer = 0;
    int messageLines;
    static boolean messageShown = false;
    int messageScroll;
    byte[] saveData;
    Sprite[] pictureSprites;
    Sprite frameSprite;
    static int scrollTop;
    static int scrollDirection;
    static int fadeTimer;
    static int tallyTimer;
    static int bonusScore;
    /**
     * -1 means no delayed music start is pending.
     */
    static int musicDelay = -1;
    static int blinkFrame = 0;
    static int blinkTimer;
    static int fadeLevel = 0;
    static Sprite splashSprite = null;
    static int splashFrame;
    boolean fadeDone;
    static int fadeStep;
    /**
     * Entry i and entry i + 1 bound help section i, so the last entry only serves as an end
     * marker.
     */
    static final int[] helpSectionStarts = {245, 252, 256, 261, 265, 268, 273, 276, 279};
    static final int[] helpSectionTitles = {280, 281, 282, 283, 284, 285, 286, 287, 288};
    /**
     * Start line of each help page; -1 means not measured yet. The array is kept across visits, so
     * each boundary is measured once.
     */
    static int[] helpPageStarts;
    static int helpPage;
    static int bonusRemaining;
    static int tallyState;
    static int continueIndex;
    static Sprite[] sprites = new Sprite[27];
    static int difficultyLevel = 0;
    static boolean hintsEnabled = true;
    int panelIndex;
    static boolean dialogOpen;
    int popupTimer;
    int modeCursor;
    int modeScroll;
    int scoreCursor;
    int scoreScroll;
    int infoPage = 0;
    static int savedOption;
    int introTimer;
    int introStep;
    int levelCursor;
    static boolean levelsUnlocked;
    static int confirmChoice = 0;
    int animationFrame;
    boolean animationDone;
    static int entryIndex = 0;
    static int hintTimer;
    int modeIndex;
    static boolean saveExists = false;
    static int saveProgress = 0;
    static int displayedScore = 0;
    int tallyHighlight;
    static int levelScreenState;
    static int blinkCount = 0;
    static boolean musicEnabled = true;

    // A menu row holds its title text at [1] and its type at [2], then pairs of
    // (item text, target menu); a target of -1 runs an action instead.
    void selectMenuItem() {
        if (menuData[menuIndex].length > 4) {
            // Text id 76 is the continue item. Selecting it makes continue visible, which changes
            // the title and lets type 1 screens record the choice.
            if (menuData[menuIndex][3 + selection * 2 + 0] == 76) {
                continueShown = true;
            }
            if (menuData[menuIndex][2] == 1 && continueShown) {
                continueIndex = selection;
            }
            if (menuData[menuIndex][3 + selection * 2 + 1] == -1) {
                runMenuAction();
            } else {
                openSubmenu();
            }
        } else {
            runMenuAction();
        }
    }

    void drawBackground() {
        sprites[4].paintFrame(0, 160, 120, 0);
        frameSprite.paintFrame(0, 160, 0, 0);
        frameSprite.paintFrame(1, 0, 240, 0);
        // The score is shown only on screen types 2 and 5, anchored bottom-right at (296, 234).
        if (menuData[menuIndex][2] == 2 || menuData[menuIndex][2] == 5) {
            Sprite font = sprites[1];
            String score = formatScore(displayedScore);
            Graphics screen = graphics;
            Graphics target = graphics;
            drawText(1, font, score, 296, 234, 0x20 | 8);
        }
        graphics.setColor(0);
        graphics.drawLine(0, 240 - frameSprite.frameHeight(1), 320, 240 - frameSprite.frameHeight(1));
    }

    void drawTitle() {
        String title;
        if (menuData[menuIndex][2] == 4) {
            // Level titles show levelNumber + 1, so level 0 reads as 1.
            title = new StringBuffer().append(stringAt(402)).append(" ").append(levelNumber + 1).toString();
        } else if (menuData[menuIndex][2] != 2 && menuData[menuIndex][2] != 7) {
            if (menuData[menuIndex][2] == 1 && !continueShown) {
                title = stringAt(79);
            } else {
                title = stringAt(menuData[menuIndex][1]);
            }
        } else if (menuData[menuIndex][2] == 7) {
            title = stringAt(398 + modeIndex);
        } else {
            // The third value of each levelTextRanges triple is the level's title text id.
            title = stringAt(levelTextRanges[levelNumber * 3 + 2]);
        }
        Graphics screen = graphics;
        Graphics target = graphics;
        drawTitleBox(0, title, 160, 2, 318, 15, 0, 0x10 | 1);
    }

    void drawMenuItems() {
        int row = 0;
        // Item count is (length - 3) >> 1. At most 6 rows are drawn from scrollTop, and pairs
        // whose text id is -1 are skipped without using a row.
        for (int item = scrollTop; item < menuData[menuIndex].length - 3 >> 1 && row < 6; item++) {
            if (menuData[menuIndex][3 + item * 2 + 0] != -1) {
                String text;
                if (menuData[menuIndex][3 + item * 2 + 0] == 76) {
                    if (saveExists && saveProgress != 0) {
                        text = new StringBuffer().append(stringAt(menuData[menuIndex][3 + item * 2 + 0])).append(" ")
                                .append(saveProgress).append("%").toString();
                    } else {
                        text = stringAt(77);
                    }
                    // Frame 11 is drawn on both sides of the centred text. Its width is included
                    // so the pair stays symmetric around x = 160.
                    int width = textWidth(text, sprites[1]) + sprites[3].frameWidth(11);
                    sprites[3].paintFrame(11, 320 - width >> 1,
                            row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                                    + (frameSprite.frameHeight(0) + 8) + (sprites[3].frameHeight(11) >> 1) + 0, 0);
                    sprites[3].paintFrame(11, 320 - (320 - width >> 1),
                            row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                                    + (frameSprite.frameHeight(0) + 8) + (sprites[3].frameHeight(11) >> 1) + 0, 0);
                } else {
                    text = stringAt(menuData[menuIndex][3 + item * 2 + 0]);
                }
                if (item == selection) {
                    Sprite font = sprites[1];
                    int y = row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                            + (frameSprite.frameHeight(0) + 8) + 0;
                    Graphics screen = graphics;
                    Graphics target = graphics;
                    drawText(1, font, text, 160, y, 0x10 | 1);
                } else {
                    int style = 0;
                    // Text id 85 uses style 2 when it is not selected.
                    if (menuData[menuIndex][3 + item * 2 + 0] == 85) {
                        style = 2;
                    }
                    Sprite font = sprites[1];
                    int y = row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                            + (frameSprite.frameHeight(0) + 8) + 0;
                    Graphics screen = graphics;
                    Graphics target = graphics;
                    drawText(style, font, text, 160, y, 0x10 | 1);
                }
                // Scroll arrows only appear when there are more than 6 items; blinkFrame
                // alternates between the two arrow frames.
                if (menuData[menuIndex].length - 3 >> 1 > 6) {
                    sprites[3].paintFrame(13 + blinkFrame, 160,
                            frameSprite.frameHeight(0) + 8 - sprites[3].frameHeight(13) - -5, 0);
                    sprites[3].paintFrame(15 + blinkFrame, 160, 240 - frameSprite.frameHeight(1) - 12, 0);
                }
                row++;
            }
        }
    }

    void updateFade() {
        // -1 means no fade is running; the fade ends after 1000 ms of accumulated frame time.
        if (fadeTimer != -1) {
            fadeTimer += (int) frameTime;
            if (fadeTimer >= 1000) {
                fadeTimer = -1;
                fadeStep = 0;
                fadeLevel = 0;
                fadeDone = true;
            }
        }
    }

    void releaseSplash() {
        fadeLevel = 20;
        splashSprite = null;
        System.gc();
    }

    void drawPictureScreen() {
        int bottom = 184;
        updateFade();
        // Scrolls back up by 6 per frame until it reaches 0.
        scrollTop -= 6;
        if (scrollTop < 0) {
            scrollTop = 0;
        }
        if (selection < pictureSprites.length) {
            pictureSprites[selection].paintFrame(0, 64, frameSprite.frameHeight(0) + 8 + 10, 0);
            // Text is centred between the picture's horizontal midpoint and the right edge.
            // Example: a frame width of 64 gives 96 + 112 = 208.
            int textLeft = 64 + (pictureSprites[selection].frameWidth(0) >> 1);
            drawText(1, sprites[1], stringAt(menuData[menuIndex][3 + selection * 2 + 0]),
                    textLeft + (320 - textLeft >> 1),
                    frameSprite.frameHeight(0) + 8 + 10 + (bottom - (frameSprite.frameHeight(0) + 8 + 10) >> 1), 33);
            hintTimer = 40;
            showHint(94 + selection, false);
        }
    }

    void drawScreenContent() {
        switch (menuData[menuIndex][2]) {
            case 0:
                drawMenuItems();
                break;
            case 1:
                // Type 1 screens always show picture 1, whatever was selected before.
                selection = 1;
                drawPictureScreen();
                break;
            case 2:
                drawLevelScreen();
                break;
            case 3:
                drawRecordsScreen();
                break;
            case 4:
                drawIntroScreen();
                break;
            case 5:
                drawScoreScreen();
                break;
            case 6:
                drawInfoScreen();
                break;
            case 7:
                drawModeScreen();
                break;
            case 10:
                drawOptions();
                break;
            case 11:
                drawHelpPage(true);
                break;
            case 12:
                drawEntryScreen();
                break;
            case 13:
                drawConfirmScreen();
                break;
            default:
                break;
        }
    }

    void drawMenuCursor() {
        // Menu 0 and menus with no item pairs have no cursor. It is also hidden while transition
        // state 1 or 2 shows a dialog.
        if (menuIndex == 0) {
            return;
        }
        if (menuData[menuIndex].length == 4) {
            return;
        }
        if (transitionState != 2 && transitionState != 1) {
            String text;
            if (menuData[menuIndex][3 + selection * 2 + 0] == 76) {
                if (saveExists && saveProgress != 0) {
                    text = new StringBuffer().append(stringAt(menuData[menuIndex][3 + selection * 2 + 0])).append(" ")
                            .append(saveProgress).append("%").toString();
                } else {
                    text = stringAt(77);
                }
            } else {
                text = stringAt(menuData[menuIndex][3 + selection * 2 + 0]);
            }
            int y = (selection - scrollTop) * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2 >> 1)
                    + (frameSprite.frameHeight(0) + 8) + 0;
            int width = textWidth(text, sprites[1]) + sprites[3].frameWidth(3);
            if (menuData[menuIndex][3 + selection * 2 + 0] == 76) {
                // The continue item is wider by one and a half side icons, so the cursor clears
                // them.
                width += sprites[3].frameWidth(11) + (sprites[3].frameWidth(11) >> 1);
            }
            // The left x is (320 - width) >> 1 and the right x is 320 minus that, mirroring around
            // the centre.
            sprites[3].paintFrame(3 + blinkFrame, 320 - width >> 1, y, 0);
            sprites[3].paintFrame(5 + blinkFrame, 320 - (320 - width >> 1), y, 0);
            return;
        }
    }

    void drawScreenCursor() {
        switch (menuData[menuIndex][2]) {
            case 0:
                drawMenuCursor();
                break;
            case 2:
                drawLevelCursor();
                break;
            case 3:
                drawRecordsCursor();
                break;
            case 4:
                drawIntroCursor();
                break;
            case 5:
                drawScoreCursor();
                break;
            case 7:
                drawModeCursor();
                break;
            default:
                break;
        }
    }

    void drawMenu() {
        drawBackground();
        drawTitle();
        drawScreenContent();
        drawSoftKeys();
        drawPopup();
        drawScreenCursor();
    }

    void updateMenu() {
        // A loadingStep of -1 reloads menu resources; menus 2 and 7 also need set 2.
        if (loadingStep == -1) {
            loadResources(0);
            if (menuIndex == 2 || menuIndex == 7) {
                loadResources(2);
            }
        }
        if (restartSounds) {
            stopAllSounds();
            loadSound(2);
            playSound(0, 2);
        }
        blinkTimer += (int) frameTime;
        // Level screen state 2 blinks every 250 ms, and every other screen every 500 ms. Only
        // level screen state 5 counts the blinks.
        if (menuData[menuIndex][2] == 2 && levelScreenState == 2) {
            if (blinkTimer >= 250) {
                blinkFrame = blinkFrame + 1 & 1;
                blinkTimer = 0;
            }
        } else if (blinkTimer >= 500) {
            blinkFrame = blinkFrame + 1 & 1;
            blinkTimer = 0;
            if (menuData[menuIndex][2] == 2 && levelScreenState == 5) {
                blinkCount++;
            }
        }
        updateKeys();
        drawMenu();
        // musicDelay counts down in ms, and -1 means idle. Types 2 and 7 resume the paused music;
        // other types restart sound 2.
        if (musicDelay > 0) {
            musicDelay -= (int) frameTime;
            if (musicDelay <= 0) {
                if (menuData[menuIndex][2] != 2 && menuData[menuIndex][2] != 7) {
                    loadSound(2);
                    playSound(0, 2);
                } else {
                    resumeMusic();
                }
                musicDelay = -1;
            }
        }
        // Menu keys are ignored while transition state 1 or 2 is active; the transition and its
        // dialog run instead.
        if (transitionState != 2 && transitionState != 1) {
            handleMenuKeys();
        } else {
            updateTransition();
            if (menuData[menuIndex][2] == 0) {
                drawDialog(427);
                if (transitionState == 3) {
                    // Returning here skips the scrollDirection reset below for this frame.
                    nextState = 100;
                    stopMusic();
                    return;
                }
            } else if (menuData[menuIndex][2] == 10) {
                if (transitionState == 2) {
                    drawDialog(426);
                } else if (transitionState == 1) {
                    drawDialog(428);
                    selection = 0;
                }
                if (transitionState == 3) {
                    // Options are saved once the transition reaches state 3, then transition 1
                    // shows the follow-up dialog.
                    saveOptions();
                    setTransition(1);
                }
            } else if (menuData[menuIndex][2] == 2) {
                drawDialog(403);
            }
        }
        // scrollDirection is a one-frame signal, cleared after drawing.
        scrollDirection = 0;
    }

    void initHelp() {
        resetKeys(-1);
        helpPage = 0;
        if (helpPageStarts == null) {
            helpPageStarts = new int[30];
            helpPageStarts[0] = 0;
            for (int page = 1; page < 30; page++) {
                helpPageStarts[page] = -1;
            }
        }
    }

    void scrollHelp() {
        if (wasPressed(2304)) {
            // Forward paging stops once page 1 is reached.
            if (helpPage == 1) {
                return;
            }
            helpPage++;
            selection = helpPageStarts[helpPage];
            // Measures the next page boundary without drawing, so the clamp below sees a filled-in
            // start.
            drawHelpPage(false);
            // Lines per page is the usable height divided by one line height. Example: a usable
            // height of 174 and a line height of 12 give 14, so selection is held below 125 + 8 *
            // 14 = 237. That keeps the section index at 7 or less, because the last entry of
            // helpSectionStarts only marks the end of section 7.
            if (selection >= 125 + (helpSectionStarts.length - 1)
                    * ((240 - frameSprite.frameHeight(1) - sprites[3].frameHeight(15) - (frameSprite.frameHeight(0) + 8)
                            - 10) / (sprites[0].lineHeight() + sprites[0].lineSpacing()))) {
                selection = 125 + (helpSectionStarts.length - 1)
                        * ((240 - frameSprite.frameHeight(1) - sprites[3].frameHeight(15)
                                - (frameSprite.frameHeight(0) + 8) - 10)
                                / (sprites[0].lineHeight() + sprites[0].lineSpacing())) - 1;
                helpPage--;
            }
            scrollDirection = 2;
        } else if (wasPressed(1028)) {
            helpPage--;
            if (helpPage < 0) {
                helpPage = 0;
            }
            selection = helpPageStarts[helpPage];
            scrollDirection = 1;
        }
    }

    void drawHelpSection(int section) {
        int y = frameSprite.frameHeight(0) + 8;
        String title = stringAt(helpSectionTitles[section]);
        Graphics screen = graphics;
        Graphics target = graphics;
        drawDefaultText(1, title, 160, y, 0x10 | 1);
        int textTop = y + (sprites[0].lineHeight() + sprites[0].lineSpacing());
        String text = "";
        int count = 0;
        // Section text runs from its own start id up to, but not including, the next section's
        // start id.
        for (int id = helpSectionStarts[section]; id < helpSectionStarts[section + 1]; id++) {
            text = new StringBuffer().append(text).append(stringAt(id)).append(" ").toString();
        }
        sprites[0].wrapText(text, 318, 240);
        // Operator precedence makes this (line height + spacing) << 1, two lines tall.
        int height = sprites[0].lineHeight() + sprites[0].lineSpacing() << 1;
        Graphics screen2 = graphics;
        Graphics target2 = graphics;
        drawTextBox(0, text, 160, textTop, 320, height, 0, 0x10 | 1);
    }

    // Lines 117..241 are wrapped text lines; beyond them the page shows one help section.
    void drawHelpPage(boolean draw) {
        // A selection below 125 indexes wrapped text lines; from 125 on, each block of
        // lines-per-page values maps to one help section.
        if (selection + 117 < 242) {
            int y = frameSprite.frameHeight(0) + 8;
            int count = 0;
            int lastLine = 0;
            int line = selection;
            short[] lines;
            for (; y < frameSprite.frameHeight(0) + 8 + (240 - frameSprite.frameHeight(1) - sprites[3].frameHeight(15)
                    - (frameSprite.frameHeight(0) + 8) - 10) && line + 117 < 242; y += (sprites[0].lineHeight()
                    + sprites[0].lineSpacing()) * lines[0], line++) {
                String text = helpLine(line + 117);
                lines = sprites[0].wrapText(text, 310, sprites[0].lineHeight() + sprites[0].lineSpacing() << 1);
                if (y + lines[0] * (sprites[0].lineHeight() + sprites[0].lineSpacing())
                        >= frameSprite.frameHeight(0) + 8 + (240 - frameSprite.frameHeight(1)
                                - sprites[3].frameHeight(15) - (frameSprite.frameHeight(0) + 8) - 10)) {
                    lastLine = line;
                    break;
                }
                // While the next page start is still -1, no line is drawn because every line index
                // is at least 0. The measuring block below fills in the start, so text appears
                // from the next call.
                if (draw && line < helpPageStarts[helpPage + 1]) {
                    Sprite font = sprites[0];
                    Graphics screen = graphics;
                    Graphics target = graphics;
                    font.drawWrapped(text, lines, 160, y, 0, 3, 0x10 | 1);
                }
            }
            if (helpPageStarts[helpPage + 1] == -1) {
                String text;
                // Walks back from the first line that did not fit to the nearest string of at most
                // one character, then steps past it, so the next page begins after that short
                // line.
                for (text = stringAt(line + 117); text.length() > 1; text = stringAt(line + 117)) {
                    line--;
                }
                if (text.length() <= 1) {
                    line++;
                }
                helpPageStarts[helpPage + 1] = line;
                // If stepping back gained nothing, or dropped more than two lines that would fit,
                // the page breaks at the first line that did not fit instead.
                if (helpPageStarts[helpPage] == helpPageStarts[helpPage + 1] || lastLine - line > 2) {
                    helpPageStarts[helpPage + 1] = lastLine;
                }
            }
        } else {
            if (draw) {
                drawHelpSection((selection + 117 - 242)
                        / ((240 - frameSprite.frameHeight(1) - sprites[3].frameHeight(15)
                                - (frameSprite.frameHeight(0) + 8) - 10)
                                / (sprites[0].lineHeight() + sprites[0].lineSpacing())));
            }
            if (helpPageStarts[helpPage + 1] == -1) {
                // Section pages each span exactly one page worth of lines, so their starts are
                // spaced evenly.
                helpPageStarts[helpPage + 1] = helpPageStarts[helpPage]
                        + (240 - frameSprite.frameHeight(1) - sprites[3].frameHeight(15)
                                - (frameSprite.frameHeight(0) + 8) - 10)
                                / (sprites[0].lineHeight() + sprites[0].lineSpacing());
            }
        }
        drawHelpArrows();
    }

    void drawHelpArrows() {
        if (selection != 0) {
            sprites[3].paintFrame(13 + blinkFrame, 160, frameSprite.frameHeight(0) + 8 - sprites[3].frameHeight(13), 0);
        }
        if (helpPage == 0) {
            sprites[3].paintFrame(15 + blinkFrame, 160,
                    240 - frameSprite.frameHeight(1) - sprites[3].frameHeight(15) + 0, 0);
        }
    }

    void initEntryList() {
        entryIndex = 0;
        resetKeys(-1);
    }

    // Entries are text ids 103..115; id 109 is skipped.
    void moveEntryCursor() {
        // Entries are indices 0..12, and index 6 is skipped both ways. Example: forward from 5
        // lands on 7, and back from 0 wraps to 12.
        if (!wasPressed(8256) && !wasPressed(64)) {
            if (wasPressed(4112) || wasPressed(16)) {
                entryIndex--;
                if (entryIndex + 103 == 109) {
                    entryIndex--;
                }
                if (entryIndex < 0) {
                    entryIndex = 12;
                }
            }
        } else {
            entryIndex++;
            if (entryIndex + 103 == 109) {
                entryIndex++;
            }
            if (entryIndex + 103 > 115) {
                entryIndex = 0;
            }
        }
    }

    void drawEntryScreen() {
        drawEntries();
    }

    /**
     * Option rows are 0 music, 1 vibration, 2 difficulty, 3 hints and 4 reset. Reset only starts
     * transition 2 while a save exists and no transition is running.
     */
    void toggleOption() {
        if (selection == 4) {
            if (saveExists && transitionState != 2 && transitionState != 1) {
                setTransition(2);
            }
        } else if (selection == 2) {
            // Difficulty alternates between 0 and 1 and is shown as 1 or 2.
            difficultyLevel = difficultyLevel + 1 & 1;
        } else if (selection == 0) {
            musicEnabled = !musicEnabled;
            if (musicEnabled) {
                // Music does not start at once; updateMenu restarts it after 1500 ms.
                musicDelay = 1500;
            } else {
                stopMusic();
            }
        } else if (selection == 3) {
            hintsEnabled = !hintsEnabled;
        } else if (selection == 1) {
            vibrationOn = !vibrationOn;
            if (vibrationOn) {
                // A short vibration when turning it on confirms the setting.
                vibrate(100);
            }
        }
    }

    // The last option is only reachable while a save exists.
    void moveOptionCursor() {
        if (wasPressed(2304)) {
            selection++;
            if (!saveExists && selection == 4) {
                selection++;
            }
            if (selection >= 5) {
                selection = 0;
            }
        } else if (wasPressed(1028)) {
            selection--;
            if (!saveExists && selection == 4) {
                selection--;
            }
            if (selection < 0) {
                if (saveExists) {
                    selection = 4;
                } else {
                    selection = 3;
                }
            }
        }
    }

    void drawOptions() {
        // Precedence makes this (100 - 4 * rowPitch) >> 1. Example: a pitch of 12 gives 26; a
        // pitch above 25 makes it negative.
        int top = 100 - 4 * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2) >> 1;
        int row = 0;
        String musicLabel;
        if (musicEnabled) {
            musicLabel = new StringBuffer().append(stringAt(421)).append(" ").append(stringAt(424)).toString();
        } else {
            musicLabel = new StringBuffer().append(stringAt(421)).append(" ").append(stringAt(425)).toString();
        }
        if (selection == row) {
            Sprite font = sprites[1];
            int y = row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (frameSprite.frameHeight(0) + 8) + top;
            Graphics screen = graphics;
            Graphics target = graphics;
            drawText(1, font, musicLabel, 160, y, 0x10 | 1);
            drawOptionCursor(musicLabel, row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (frameSprite.frameHeight(0) + 8) + top);
        } else {
            Sprite font = sprites[1];
            int y = row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (frameSprite.frameHeight(0) + 8) + top;
            Graphics screen = graphics;
            Graphics target = graphics;
            drawText(0, font, musicLabel, 160, y, 0x10 | 1);
        }
        row++;
        String vibrationLabel;
        if (vibrationOn) {
            vibrationLabel = new StringBuffer().append(stringAt(422)).append(" ").append(stringAt(424)).toString();
        } else {
            vibrationLabel = new StringBuffer().append(stringAt(422)).append(" ").append(stringAt(425)).toString();
        }
        if (selection == row) {
            Sprite font = sprites[1];
            int y = row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (frameSprite.frameHeight(0) + 8) + top;
            Graphics screen = graphics;
            Graphics target = graphics;
            drawText(1, font, vibrationLabel, 160, y, 0x10 | 1);
            drawOptionCursor(vibrationLabel, row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (frameSprite.frameHeight(0) + 8) + top);
        } else {
            Sprite font = sprites[1];
            int y = row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (frameSprite.frameHeight(0) + 8) + top;
            Graphics screen = graphics;
            Graphics target = graphics;
            drawText(0, font, vibrationLabel, 160, y, 0x10 | 1);
        }
        row++;
        String difficultyLabel = new StringBuffer().append(stringAt(420)).append(" ").append(difficultyLevel + 1)
                .toString();
        if (selection == row) {
            Sprite font = sprites[1];
            int y = row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (frameSprite.frameHeight(0) + 8) + top;
            Graphics screen = graphics;
            Graphics target = graphics;
            drawText(1, font, difficultyLabel, 160, y, 0x10 | 1);
            drawOptionCursor(difficultyLabel, row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (frameSprite.frameHeight(0) + 8) + top);
        } else {
            Sprite font = sprites[1];
            int y = row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (frameSprite.frameHeight(0) + 8) + top;
            Graphics screen = graphics;
            Graphics target = graphics;
            drawText(0, font, difficultyLabel, 160, y, 0x10 | 1);
        }
        row++;
        String hintsLabel;
        if (hintsEnabled) {
            // Hints use ": " where the other labels use a space; id 424 is used when on and 425
            // when off.
            hintsLabel = new StringBuffer().append(stringAt(87)).append(": ").append(stringAt(424)).toString();
        } else {
            hintsLabel = new StringBuffer().append(stringAt(87)).append(": ").append(stringAt(425)).toString();
        }
        if (selection == row) {
            Sprite font = sprites[1];
            int y = row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (frameSprite.frameHeight(0) + 8) + top;
            Graphics screen = graphics;
            Graphics target = graphics;
            drawText(1, font, hintsLabel, 160, y, 0x10 | 1);
            drawOptionCursor(hintsLabel, row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (frameSprite.frameHeight(0) + 8) + top);
        } else {
            Sprite font = sprites[1];
            int y = row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (frameSprite.frameHeight(0) + 8) + top;
            Graphics screen = graphics;
            Graphics target = graphics;
            drawText(0, font, hintsLabel, 160, y, 0x10 | 1);
        }
        row++;
        String resetLabel = stringAt(423);
        // The reset row is hidden without a save, matching moveOptionCursor skipping row 4.
        if (selection == row) {
            Sprite font = sprites[1];
            int y = row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (frameSprite.frameHeight(0) + 8) + top;
            Graphics screen = graphics;
            Graphics target = graphics;
            drawText(1, font, resetLabel, 160, y, 0x10 | 1);
            drawOptionCursor(resetLabel, row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (frameSprite.frameHeight(0) + 8) + top);
        } else if (saveExists) {
            Sprite font = sprites[1];
            int y = row * (sprites[1].lineHeight() + (sprites[1].lineSpacing() << 1) - 2)
                    + (frameSprite.frameHeight(0) + 8) + top;
            Graphics screen = graphics;
            Graphics target = graphics;
            drawText(0, font, resetLabel, 160, y, 0x10 | 1);
        }
    }

    void drawOptionCursor(String label, int y) {
        if (transitionState != 2 && transitionState != 1) {
            drawCursorArrows(textWidth(label, sprites[1]), y);
            return;
        }
    }

    void updateResults() {
        updateScoreTally();
        if (wasPressed(8256) || wasPressed(4112)) {
            // Selection alternates between 0 and 1.
            selection = selection + 1 & 1;
        }
    }

    // Waits a moment, then moves the remaining bonus into the displayed score step by step.
    void updateScoreTally() {
        // State 0 waits 1200 ms, state 1 moves one chunk of bonus per frame, and state 2 is done.
        // A bonus of zero on entering state 1 leaves the state at 1.
        switch (tallyState) {
            case 0:
                tallyTimer += (int) frameTime;
                if (tallyTimer >= 1200) {
                    tallyHighlight = -1;
                    tallyState = 1;
                }
                break;
            case 1:
                if (bonusRemaining > 0) {
                    tallyTimer = 0;
                    // Finds the largest power of ten, from 1000000 down, that fits in the
                    // remaining bonus, and adds a quarter of it (or 1 when the power is 1).
                    // Example: 5000 gives 1000, so 250 is added; 3 gives 1 per frame. The step
                    // never exceeds the remainder, so the remainder never goes below zero.
                    for (int step = 1000000; step > 0; step /= 10) {
                        if (bonusRemaining / step >= 1) {
                            if (step != 1) {
                                step >>= 2;
                            }
                            displayedScore += step;
                            bonusRemaining -= step;
                            if (bonusRemaining == 0) {
                                bonusRemaining = 0;
                                tallyState = 2;
                            }
                            // Only one chunk per frame; returning also stops the loop from
                            // dividing the already quartered step.
                            return;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
