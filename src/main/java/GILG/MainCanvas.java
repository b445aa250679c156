package GILG;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas implements Runnable {
    static String[] mimeTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};

    static final int[] stepCounts = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};

    static int cursor2 = 0;
    static int stage = 0;
    static int bankSize = 20;
    static int levelIndex = 0;
    static int cursorOffset = 0;

    public static Graphics graphics = null;
    static int exitCode;
    static boolean musicPending;
    public static GloftGLMH gameApp;
    static MainCanvas instance;
    static boolean paused;

    private static boolean isGlApp = true;
    CountdownTimer menu;
    int    lastAction    = -1;
    static long startTime;
    static long deltaMs;
    static               boolean soundOn        = false;
    static               int     cursorDirection   = 0;
    private static       boolean soundOn2      = true;
    int imageIndex;
    int    backdropOffset;
    Sprite cursor;
    static               int     delayTimer         = -1;
    static               int     blinkPhase            = 0;
    boolean gameOver = false;
    static               int     langIndex;
    static               Sprite[] sprites       = new Sprite[27];
    Sprite[] extraSprites;
    int[]    frameDelays;
    static               int     gameState;
    static               int     difficulty2        = 0;
    static               int     counter;
    static               int     groundLevel;
    int flashTimer;
    int itemWidth;
    int itemSpacing;
    static               boolean musicOn = true;
    static               boolean fadeFlag      = false;
    int hp;
    int ammo;
    int layoutWidth;
    int layoutHeight;
    int boxLeft;
    int animTicks;
    int animPhase;
    static long  cashAmount;
    long bestTime;
    boolean hasBest;
    boolean confirmPending;
    static               boolean dirty2;
    int streak      = 0;
    int comboCount2;
    int bonusTimer;
    static               int     cheatLevel;
    static               int     cheatMode;
    int cursorDelay;
    int buttonCount;
    int armorLevel;
    int messageId;
    int fireRate;
    static int nextState = 0;
    static               int     cursorIndex           = 0;
    byte[] saveBuffer;
    static int comboCount;
    static int bestTime2;
    static int pageState;
    static int pageFrames;
    static               Sprite  activeSprite2;
    static  int coinCount;
    static  int gemCount;
    static  int keyCount;
    static  int barHeight;
    static int iconX;
    static int doorCount;
    static  int offsetBase;
    static boolean autoRepeat = true;

    void drawStreakMeter() {
        int level = streak / 8;
        int split = 8 - (streak - level * 8);
        ammo = 151;
        int prevLevel = level > 0 ? level - 1 : level;
        for (int i = 0; i < 3; i++) {
            ammo -= sprites[7].getFrameHeight(i) >> 1;
        }
        // eight segments, drawn in pairs from the right and left edges
        for (int i = 0; i < 8; i++) {
            int frameIndex = (i >> 1) + (i < split && streak < 8 ? 0 : 5);
            int palette;
            if (i >= split && prevLevel + 1 < sprites[7].paletteCount && streak > 8) {
                palette = prevLevel + 1;
            } else {
                palette = prevLevel;
            }
            if (palette >= sprites[7].paletteCount) {
                palette = sprites[7].paletteCount - 1;
            }
            if ((i & 1) == 0) {
                if (i == 6 || streak < 8 && i < split) {
                    sprites[7].setPalette(0);
                    sprites[7].paintFrame(i >> 1, 320, 240, 0);
                }
                if (streak >= 8 || i >= split) {
                    sprites[7].setPalette(palette);
                    sprites[7].paintFrame(i + 8 >> 1, 320, 240, 0);
                }
            } else {
                if (i == 7 || streak < 8 && i < split) {
                    sprites[7].setPalette(0);
                    sprites[7].paintFrame(i >> 1, 0, 240, 1);
                }
                if (streak >= 8 || i >= split) {
                    sprites[7].setPalette(palette);
                    sprites[7].paintFrame(i + 8 >> 1, 0, 240, 1);
                }
            }
        }
    }

    void drawHitMarkers() {
        if (gameState == 3) {
            return;
        }
        if (cheatLevel > 0) {
            int frame = cheatLevel % sprites[5].getAnimFrameCount(2);
            if (dirty2) {
                for (int slot = 0; slot < 5; slot++) {
                    if ((10 - cheatLevel < 5 || slot == 2) && (10 - cheatLevel == slot || 10 - cheatLevel >= 5) && cheatLevel > 8) {
                        setDrawPosition(slot, 141);
                        sprites[5].setPalette(slot);
                        sprites[5].paintAnimFrame(2, frame, hp, ammo, 0);
                    }
                }
            } else {
                int baseText = 34;
                if (frameDelays[cheatMode << 1] != -1 && cheatLevel > 8) {
                    setDrawPosition(cheatMode, 141);
                    sprites[5].setPalette(cheatMode);
                    sprites[5].paintAnimFrame(2, frame, hp, ammo, 0);
                }
                int textId = baseText + (streak / 8 - 1);
                if (textId > 37) {
                    textId = 37;
                }
                if (textId < 34) {
                    textId = 34;
                }
                if (bonusTimer == 6000) {
                    drawFontText(0, sprites[1], stringAt(textId), 160, sprites[8].getFrameHeight(0) + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2), 3);
                } else {
                    drawFontText(0, sprites[1], stringAt(textId), 160, 60, 3);
                }
            }
            cheatLevel--;
        } else {
            cheatMode = -1;
        }
    }

    void handleOptionsInput() {
        this.menu.pause();
        if (wasKeyPressed(32768)) {
            nextState = 0;
        } else if (wasKeyPressed(65536) || isKeyDown(16416)) {
            if (cursorOffset == 2) {
                difficulty2 = (difficulty2 + 1) & 1;
            } else if (cursorOffset == 0) {
                autoRepeat = !autoRepeat;
                if (autoRepeat) {
                    delayTimer = 1500;
                }
            } else if (cursorOffset == 3) {
                musicOn = !musicOn;
            } else if (cursorOffset == 1) {
                soundOn2 = !soundOn2;
                if (soundOn2) {
                    vibrate(100);
                }
            }
        }
        if (wasKeyPressed(2304)) {
            cursorOffset++;
            if (cursorOffset == 4) {
                cursorOffset++;
            }
            if (cursorOffset >= 5) {
                cursorOffset = 0;
            }
        } else if (wasKeyPressed(1028)) {
            cursorOffset--;
            if (cursorOffset == 4) {
                cursorOffset--;
            }
            if (cursorOffset < 0) {
                cursorOffset = 3;
            }
        }
    }

    void drawOptionsMenu2() {
        drawPanelBackground();
        int y = (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1)) - 2)) / 2;
        int x = 0 + 80;
        drawFontText(cursorOffset == 0 ? 1 : 0, sprites[1], new StringBuffer().append(stringAt(26)).append(" ").append(autoRepeat ? stringAt(22) : stringAt(23)).toString(), sprites[3].getFrameWidth(3) + x, y, 20);
        y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
        drawFontText(cursorOffset == 1 ? 1 : 0, sprites[1], new StringBuffer().append(stringAt(27)).append(" ").append(soundOn2 ? stringAt(22) : stringAt(23)).toString(), sprites[3].getFrameWidth(3) + x, y, 20);
        y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
        drawFontText(cursorOffset == 2 ? 1 : 0, sprites[1], new StringBuffer().append(stringAt(25)).append(" ").append(difficulty2 + 1).toString(), sprites[3].getFrameWidth(3) + x, y, 20);
        y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
        drawFontText(cursorOffset == 3 ? 1 : 0, sprites[1], musicOn ? new StringBuffer().append(stringAt(72)).append(": ").append(stringAt(22)).toString() : new StringBuffer().append(stringAt(72)).append(": ").append(stringAt(23)).toString(), sprites[3].getFrameWidth(3) + x, y, 20);
        y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
        sprites[3].paintFrame(3 + blinkPhase, 0 + 80, (((240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) / 2) + (cursorOffset * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) + (sprites[3].getFrameHeight(3) >> 1), 0);
    }

    void handleMainMenuInput() {
        menu.pause();
        if (wasKeyPressed(32768) || ((wasKeyPressed(65536) || isKeyDown(16416)) && this.cursorDelay == 0)) {
            menu.resume();
            endLevel();
        } else if (wasKeyPressed(65536) || isKeyDown(16416)) {
            if (this.cursorDelay == 5) {
                nextState = 3;
                enterSubState(2);
            } else if (this.cursorDelay == 3) {
                enterSubState(2);
                nextState = 4;
            } else if (this.cursorDelay == 4) {
                nextState = 2;
                enterSubState(2);
            } else if (this.cursorDelay == 2) {
                nextState = 5;
                cursorOffset = 0;
            } else if (this.cursorDelay == 1) {
                setScreenPhase(3);
                drawPanelBackground();
                cursorOffset = 0;
                pageState = 0;
                cursorIndex = 0;
                System.gc();
                backdropOffset = bankSize;
                nextState = 1;
            } else if (this.cursorDelay == -1) {
                String url = GloftGILG.instance.getAppProperty("MIDLET-FULLVERSION-URL-GILG");
                if (!(url == null || url.length() <= 5)) {
                    try {
                        GloftGILG.instance.platformRequest(url);
                        exitCode = -1;
                        Thread.yield();
                        if (isGlApp) {
                            ((GloftGLMH) GloftGILG.instance).destroyApp(true);
                        } else {
                            ((GloftGILG) GloftGILG.instance).destroyApp(true);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        if (wasKeyPressed(1028)) {
            this.cursorDelay = this.cursorDelay == -1 ? 5 : this.cursorDelay - 1;
            if (this.cursorDelay == 3) {
                this.cursorDelay--;
            }
        } else if (wasKeyPressed(2304)) {
            this.cursorDelay = this.cursorDelay == 5 ? -1 : this.cursorDelay + 1;
            if (this.cursorDelay == 3) {
                this.cursorDelay++;
            }
        }
    }

	void drawPanelBackground() {
		drawScene();

		graphics.setColor(5767168);
		graphics.fillRect(0, (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) / 2 - (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2), 320, 8 * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2));
		graphics.setColor(16777215);
		graphics.drawRect(0, (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) / 2 - (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2), 319, 8 * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2));
	}

    void drawMainMenu() {
        if (nextState != 1) {
            if (nextState != 5) {
                drawPanelBackground();
                int y = (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1)) - 2)) / 2;
                int x = 0 + 80;
                drawFontText(this.cursorDelay == -1 ? 1 : 2, sprites[1], stringAt(33), sprites[3].getFrameWidth(3) + x, y, 20);
                y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
                drawFontText(this.cursorDelay == 0 ? 1 : 0, sprites[1], stringAt(28), sprites[3].getFrameWidth(3) + x, y, 20);
                y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
                drawFontText(this.cursorDelay == 1 ? 1 : 0, sprites[1], stringAt(32), sprites[3].getFrameWidth(3) + x, y, 20);
                y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
                drawFontText(this.cursorDelay == 2 ? 1 : 0, sprites[1], stringAt(24), sprites[3].getFrameWidth(3) + x, y, 20);
                y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
                drawFontText(this.cursorDelay == 4 ? 1 : 0, sprites[1], stringAt(74), sprites[3].getFrameWidth(3) + x, y, 20);
                y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
                drawFontText(this.cursorDelay == 5 ? 1 : 0, sprites[1], stringAt(31), sprites[3].getFrameWidth(3) + x, y, 20);
            }
        }
    }

    void showFloatingText(int messageId) {
        buttonCount = 60;
        this.messageId = messageId;
    }

    void drawFloatingText() {
        if (gameState == 3) {
            return;
        }
        if (buttonCount > 0) {
            setDrawPosition(2, 142);
            // the text rises as the countdown runs out
            drawFontText(0, sprites[1], stringAt(messageId), hp, ammo - (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2) - (30 - buttonCount), 3);
            buttonCount -= 2;
        }
    }

    void drawBanner() {
        if (fireRate == -1) {
            return;
        }
        int y;
        if (counter == 5 && gameState == 4) {
            y = 160;
        } else {
            y = 80;
        }
        drawFontText(0, sprites[2], stringAt(fireRate), 160, y, 3);
    }

    void drawIntroText() {
        if (-cashAmount > 300L) {
            int y = 48;
            sprites[2].drawString(stringAt(42), 160, y, 3);
            y += (sprites[2].getFontHeight() + sprites[2].getLineSpacing()) << 1;
            sprites[2].drawString(stringAt(41), 160, y, 3);
            y += (sprites[2].getFontHeight() + sprites[2].getLineSpacing()) << 1;
            sprites[2].drawString(stringAt(40), 160, y, 3);
        } else {
            sprites[2].drawString(stringAt(43), 160, 80, 3);
        }
    }

    void drawHudMessages() {
        if (armorLevel > 0 && fireRate != -1) {
            sprites[1].setPalette(0);
            sprites[1].drawString(stringAt(fireRate), 319, 85 + (extraSprites[0].getFrameHeight(0) >> 1) - 0, 9);
            armorLevel--;
        } else if (bestTime == -1L && gameState != 4) {
            fireRate = -1;
        }
        // multiplier grows by one every 8 streak points, up to 5
        comboCount2 = streak / 8 + 1;
        comboCount2 = Math.min(comboCount2, 5);
        if (comboCount2 > 1) {
            Sprite font = sprites[1];
            String label = new StringBuffer().append("X").append(comboCount2).toString();
            int y = 85 + (extraSprites[0].getFrameHeight(0) >> 1) - 0 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2);
            drawFontText(0, font, label, 319, y, 8 | 1);
        }
    }

    void drawHelpScreen() {
        if (cursorIndex + 103 < 110) {
            String title = stringAt(102);
            int y = (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) / 2 + 15;
            drawTextLine(1, title, 160, y, 2 | 1);
        } else {
            String title = stringAt(109);
            int y = (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) / 2 + 15;
            drawTextLine(1, title, 160, y, 2 | 1);
        }
        drawCenteredText(0, stringAt(cursorIndex + 103), 160, 120, 320, (sprites[0].getFontHeight() + sprites[0].getLineSpacing()) << 1, 0);
        drawPageArrows();
    }

    void drawPageArrows() {
        sprites[3].paintFrame(3 + blinkPhase, 320 - sprites[3].getFrameWidth(3), (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) / 2 + 15, 0);
        sprites[3].paintFrame(5 + blinkPhase, sprites[3].getFrameWidth(5), (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) / 2 + 15, 0);
    }

    void loadResources2() {
        if (sprites[0] != null) {
            return;
        }
        sprites[0] = new Sprite();
        loadResourceBlocks("/GILG/d0", 3L);
        saveBuffer = takeResource(0);
        sprites[0].loadSprite(takeResource(1), 0);
        releaseResources4();
        sprites[0].setCharMap(saveBuffer);
        sprites[0].buildCache(0, 0, -1, -1);
        sprites[0].setSpacing(3);
        Sprite.textWidth = 160;
    }

    static  void drawTextLine(int anchor, String text, int x, int y, int transform) {
        if (text.startsWith("\\n")) {
            return;
        }
        // a leading \u0001 selects palette 1
        if (text.startsWith("\u0001")) {
            sprites[0].setPalette(1);
            text = text.substring(1);
        } else {
            sprites[0].setPalette(anchor);
        }
        sprites[0].drawString(text, x, y, transform);
    }

    void drawFormattedText(int anchor, String text, int x, int y, int width, int height, int bgTileStartIndex, int transform) {
        sprites[0].setPalette(anchor);
        short[] wrapData = sprites[0].wrapText(text, width, height);
        sprites[0].drawWrappedString(text, wrapData, x, y, bgTileStartIndex, levelIndex == 11 ? (240 - cursor.getFrameHeight(1) - sprites[3].getFrameHeight(15) - (cursor.getFrameHeight(0) + 8) - 10) / (sprites[0].getFontHeight() + sprites[0].getLineSpacing()) : 3, transform);
    }

    int loadAsset(String resourceName, Sprite sprite) {
        sprite.measureText(Sprite.prepareText(resourceName));
        return Sprite.textWidth;
    }

    void drawFontText(int anchor, Sprite font, String s, int x, int y, int transform) {
        if (font == null) {
            return;
        }
        font.setPalette(anchor);
        font.drawWrappedString(s, font.wrapText(s, 320, 240), x, y, 0, 3, transform);
    }

    void drawWrappedFontText(int anchor, Sprite font, String text, int x, int y, int transform) {
        int start = 0;
        if (font == null) {
            return;
        }
        // one word per line
        int index = text.indexOf(32, start);
        while (index != -1) {
            drawFontText(anchor, font, text.substring(start, index), x, y, transform);
            start = index + 1;
            y += (font.getFontHeight() + font.getLineSpacing()) << 1;
            index = text.indexOf(32, start);
        }
        drawFontText(anchor, font, text.substring(start), x, y, transform);
    }

    void drawTextBlock(int anchor, String text, int x, int y, int width, int height, int tags, int transform) {
        if (text.startsWith("\u0001")) {
            text = text.substring(1);
        }
        short[] res = sprites[2].wrapText(text, width, height);
        sprites[2].setPalette(anchor);
        sprites[2].drawWrappedString(text, res, x, y, tags, 3, transform);
    }

    void drawCenteredText(int anchor, String text, int x, int y, int width, int height, int tags) {
        int lines = sprites[0].wrapText(text, width, height)[0];
        int count = 3;
        if (lines - tags < 3) {
            lines -= tags;
        }
        if (count == -1 || count > lines) {
            count = lines;
        }
        int y2 = y - ((sprites[0].getFontHeight() + sprites[0].getLineSpacing()) * count >> 1);
        drawFormattedText(anchor, text, x, y2, width, height, tags, 0x10 | 1);
    }

    String formatMessage(int stringIndex) {
        String replacedString = null;
        String newString = stringAt(stringIndex);
        int index = 0;
        String insertString = "NAME";
        while (true) {
            index = newString.indexOf(insertString);
            if (index == -1) {
                break;
            }
            if (replacedString == null) {
                replacedString = stringAt(89 + langIndex);
            }
            newString = new StringBuffer().append(newString.substring(0, index)).append(replacedString).append(newString.substring(index + insertString.length())).toString();
        }
        insertString = "VERSION";
        while (true) {
            index = newString.indexOf(insertString);
            if (index == -1) {
                break;
            }
            newString = new StringBuffer().append(newString.substring(0, index)).append(GloftGILG.instance.getAppProperty("MIDlet-Version")).append(newString.substring(index + insertString.length())).toString();
        }
        return newString;
    }

    String formatMoney(int cents) {
        String msg = "";
        int comma = 44;
        int radix = 10;
        int digit = 0;
        int index = 1;
        if (cents == 0) {
            msg = new StringBuffer().append("").append(cents).toString();
        }
        while (cents >= 1) {
            digit = cents % radix;
            if (index % 3 == 0 && cents >= radix) {
                msg = new StringBuffer().append("").append((char) comma).append(digit).append(msg).toString();
            } else {
                msg = new StringBuffer().append("").append(digit).append(msg).toString();
            }
            cents = (cents - digit) / radix;
            index++;
        }
        return new StringBuffer().append("$").append(msg).toString();
    }

    void resetScroll() {
        if (activeSprite2 != null) {
            keyCount = -activeSprite2.getFrameWidth(0);
        }
        barHeight = 2;
    }

    void enterPage(int pageIndex) {
        setupPage(pageIndex, false);
    }

    void setupPage(int pageIndex, boolean reverse) {
        coinCount = pageIndex;
        comboCount = 0;
        bestTime2 = 0;
        pageFrames = 0;
        pageState = 0;
        iconX = reverse ? 316 : 156;
        int tabExtra = 0;
        offsetBase = 0;
        doorCount = reverse ? 160 : activeSprite2.getFrameWidth(0) + 80 - tabExtra;
        if (coinCount == -1 || menuData[levelIndex][2] == 2) {
            gemCount = 0;
        } else {
            gemCount = sprites[0].wrapText(formatMessage(coinCount), iconX, 36)[0];
        }
    }

    void updateWaitInput() {
        bestTime2 += (int) deltaMs;
        if ((bestTime2 > 500 || gemCount <= 3) && (isKeyDown(16416) || wasKeyPressed(65536))) {
            // advance three lines at a time, leave after the last page
            if (3 >= gemCount - comboCount) {
                navigate();
            } else {
                comboCount += 3;
                bestTime2 = 0;
            }
        }
    }

    void updateSlide() {
        int speed;
        if (barHeight < 40) {
            barHeight += 8;
            if (barHeight > 40) {
                barHeight = 40;
            }
        } else if (keyCount < 0) {
            if (activeSprite2 != null) {
                speed = activeSprite2.getFrameWidth(0) / 5;
                keyCount += speed;
                if (keyCount > 0) {
                    keyCount = 0;
                }
            } else {
                keyCount = 0;
            }
        }
    }
}
