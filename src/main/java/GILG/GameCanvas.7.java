package GILG;

import SellaNia.GloftGLMH;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable {
    static String[] mimeTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    static final int[] soundGroups = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    static int cursor2 = 0;
    static int stage = 0;
    // Triples per chapter: first stage, last stage, title string id
    static final int[] chapterRanges = {0, 4, 298, 5, 9, 299, 10, 14, 300, 15, 19, 301, 20, 24, 302, 25, 29, 303,
            30, 34, 304, 35, 39, 305, 40, 44, 306};
    static final int[] timeLimits = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    static int stateIndex = 0;
    static int selection = 0;
    public static Graphics graphics = null;
    static int mainState;
    public static GloftGLMH midlet;
    static GameCanvas instance;
    static boolean quitRequested;
    static int tickCount;
    GameWorld world;
    public static Thread gameThread;
    int lastKey = -1;
    static long frameTime;
    static boolean storyMode = false;
    private static boolean soundOn2 = true;
    Sprite[] characterSprites;
    Sprite menuSprite;
    static int scrollTop;
    static int scrollDirection;
    static int selectionTimer;
    static int blinkPhase = 0;
    static int currentLevel;
    static int selectedCharacter;
    static Sprite[] sprites = new Sprite[27];
    static int subState;
    static int difficulty2 = 0;
    static boolean musicOn = true;
    static long timeLimit;
    boolean needsRepaint;
    static boolean inputLocked;
    int tileCount;
    short[] mapTiles;
    int[] mapOffsets;
    byte[] layerBack;
    byte[] layerFront;
    byte[] layerCollision;
    byte[] layerObjects;
    byte[] layerItems;
    byte[] layerFlags;
    int mapWidth;
    int mapHeight;
    int mapSize;
    static int timerStart;
    int cameraX;
    int cameraY;
    int targetX;
    int targetY;
    int scrollSpeed;
    static int currentTime;
    int tileOffset;
    int comboCount = 0;
    int hitCount;
    int missCount;
    int bonusCount;
    static int resultCode;
    int animFrame;
    int animTimer;
    int animState;
    static int messageTimer;
    static int messageState;
    int fadeLevel;
    static int infoScroll;
    static int infoTick;
    static Sprite infoSprite;
    static int infoTextId;
    static int infoSlideX;
    static int infoBoxHeight;
    static int infoTextWidth;
    static int infoTextX;
    static int infoSpriteOffset;
    boolean cheatActive;
    boolean allUnlocked;
    int cheatCode;
    int cheatModulus = 1;
    int trainingLevel;
    int trainingCourse;
    static int[] bestScores2;
    static int maxWorld;
    static Sprite[] rewardSprites;
    int previousSelection;
    static int badgeMask = 0;
    private static RecordStore saveStore;
    static boolean hasSave = false;
    static boolean hasBonus = false;
    static int progressPercent = 0;
    static int carryScore = 0;
    static int difficultyLevel2 = 0;
    static int maxLevel = 0;
    static Random random = new Random(System.currentTimeMillis());
    static String loadedResource;
    static int resourceCount;
    static byte[][] resourceBlocks;
    static int infoMode;

    void drawInfoPanel() {
        if (infoTextId != -1 && (stateTable[stateIndex][2] != 2 || infoMode == 1)) {
            graphics.setColor(0);
            graphics.fillRect(0, 177, 320, infoBoxHeight);
            graphics.setColor(16777215);
            graphics.drawRect(0, 177, 319, infoBoxHeight);
            if (infoBoxHeight == 40 && infoSlideX == 0) {
                if (stateTable[stateIndex][2] != 2 && stateTable[stateIndex][2] != 7) {
                    drawTextBox(0, getInfoText(infoTextId), infoTextX, 197, infoTextWidth, 36, infoScroll);
                    updateInfoBlink();
                } else {
                    if (infoMode == 3) {
                        return;
                    }
                    // Text sits half a line below the panel top. The x offset used below is a
                    // quarter of a line height.
                    int textY = 177 + (sprites[0].getFontHeight() + sprites[0].getLineSpacing() >> 1) - 3;
                    if (storyMode) {
                        int titleId;
                        if (cursor2 == 0) {
                            titleId = 279;
                        } else {
                            titleId = stageTable[cursor2 * 6 + 0] + 380;
                        }
                        drawText(0, getString(titleId), sprites[0].getFontHeight() + sprites[0].getLineSpacing() >> 2,
                                textY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawText(0, getString(384 + selection),
                                sprites[0].getFontHeight() + sprites[0].getLineSpacing() >> 2, textY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    int levelY = textY + (sprites[0].getFontHeight() + sprites[0].getLineSpacing() + 2);
                    int levelIndex;
                    if (storyMode) {
                        // stageTable column 1 picks the level label: 10 gives the first, 5 the
                        // second, anything else the third.
                        if (stageTable[cursor2 * 6 + 1] == 10) {
                            levelIndex = 0;
                        } else if (stageTable[cursor2 * 6 + 1] == 5) {
                            levelIndex = 1;
                        } else {
                            levelIndex = 2;
                        }
                    } else {
                        levelIndex = trainingLevel;
                    }
                    drawText(0, getString(levelIndex + 398),
                            sprites[0].getFontHeight() + sprites[0].getLineSpacing() >> 2, levelY,
                            Graphics.TOP | Graphics.LEFT);
                    int recordY = levelY + (sprites[0].getFontHeight() + sprites[0].getLineSpacing() + 2);
                    drawText(0, getString(401), sprites[0].getFontHeight() + sprites[0].getLineSpacing() >> 2,
                            recordY, Graphics.TOP | Graphics.LEFT);
                    if (storyMode) {
                        // Story records live at bestScores2[N + stage], where N is the stage
                        // count. Training records start at 2N, four per training level. For
                        // example, trainingLevel 2 with selection 3 reads slot 2N + 11, the last
                        // one.
                        drawText(0, formatRecord(bestScores2[cursor2 + stageTable.length / 6]), 319, recordY,
                                Graphics.TOP | Graphics.RIGHT);
                    } else {
                        drawText(0, formatRecord(
                                bestScores2[(stageTable.length / 6 << 1) + trainingLevel * 4 + selection]), 319,
                                recordY, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
            return;
        }
    }

    void drawInfoBar() {
        if (infoTextId == -1) {
            return;
        }
        if (stateTable[stateIndex][2] != 2 && stateTable[stateIndex][2] != 7 && stateTable[stateIndex][2] != 13) {
            infoSprite.paintFrame(0, infoSlideX - infoSpriteOffset, 217, 0);
        }
        drawOverlay();
    }

    void updateInfoBlink() {
        if (infoTick > 500 && blinkPhase == 0) {
            graphics.setColor(16711680);
        }
    }

    void resetCheatInput() {
        cheatActive = false;
        allUnlocked = false;
        cheatCode = 0;
        cheatModulus = 1;
        // Cheat codes are five digits long
        for (int i = 1; i < 5; i++) {
            cheatModulus *= 10;
        }
    }

    void cheatRestoreTime() {
        // Only acts while a round is running (mainState 8, subState 2). It refills the timer to
        // the full limit for the current stage or training course.
        if (mainState == 8 && subState == 2) {
            if (storyMode) {
                timeLimit = stageTable[cursor2 * 6 + 2];
            } else {
                timeLimit = timeLimits[trainingCourse];
            }
            timerStart = currentTime;
        }
    }

    void cheatFinishRound() {
        if (mainState == 8 && subState == 2) {
            resultCode = -1;
            finishRound(false);
        }
    }

    void enableCheat() {
        cheatActive = true;
    }

    void disableCheat() {
        cheatActive = false;
    }

    void appendCheatDigit(int digit) {
        // Keeps only the last four digits before appending, so the code is always the last five
        // digits entered. For example, 12345 followed by 6 gives 2345 * 10 + 6 = 23456.
        cheatCode %= cheatModulus;
        cheatCode = cheatCode * 10 + digit;
    }

    void applyCheatCode() {
        switch (cheatCode) {
            case 77777:
                disableCheat();
                cheatCode = 0;
                break;
            case 77997:
                cheatRestoreTime();
                cheatCode = 0;
                break;
            case 79797:
                allUnlocked = true;
                // Marks every stage except the last one as cleared.
                for (int i = 0; i < stageTable.length / 6 - 1; i++) {
                    bestScores2[i] = 1;
                }
                cheatCode = 0;
                break;
            case 99779:
                cheatFinishRound();
                cheatCode = 0;
                break;
            case 99999:
                enableCheat();
                cheatCode = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Several key bits map to the same digit. If more keys are pressed in one frame, digits are
     * appended in ascending order. Key bit 262144 applies whatever code has been built.
     */
    void handleCheatInput() {
        if (cheatModulus == 0) {
            return;
        }
        if (isKeyPressed(1)) {
            appendCheatDigit(0);
        }
        if (isKeyPressed(2)) {
            appendCheatDigit(1);
        }
        if (isKeyPressed(4) || isKeyPressed(1024)) {
            appendCheatDigit(2);
        }
        if (isKeyPressed(8)) {
            appendCheatDigit(3);
        }
        if (isKeyPressed(16) || isKeyPressed(4096)) {
            appendCheatDigit(4);
        }
        if (isKeyPressed(32)) {
            appendCheatDigit(5);
        }
        if (isKeyPressed(64) || isKeyPressed(8192)) {
            appendCheatDigit(6);
        }
        if (isKeyPressed(128)) {
            appendCheatDigit(7);
        }
        if (isKeyPressed(256) || isKeyPressed(2048)) {
            appendCheatDigit(8);
        }
        if (isKeyPressed(512)) {
            appendCheatDigit(9);
        }
        if (isKeyPressed(262144)) {
            applyCheatCode();
        }
    }

    void updateTrainingMenu() {
        // 2304 combines the two key bits that also map to digit 8 in the cheat input.
        if (isKeyPressed(2304)) {
            selection++;
            if (selection >= 4) {
                selection = 0;
                scrollTop = 0;
            }
            if (selection - scrollTop >= 4) {
                scrollTop = selection - 4 + 1;
            }
            selectionTimer = 0;
            setHelpText(380 + selection);
        } else if (isKeyPressed(1028)) {
            selection--;
            if (selection < 0) {
                selection = 3;
            }
            selectionTimer = 0;
            setHelpText(380 + selection);
        }
        // Keeps the selection inside the four-row window. The selection wraps at 4 items.
        if (selection - scrollTop >= 3) {
            scrollTop = selection - 4 + 1;
        }
        if (selection < scrollTop) {
            scrollTop = selection;
        }
    }

    void drawTrainingMenu() {
        int item = scrollTop;
        for (int row = 0; item < 4 && row < 4; row++, item++) {
            if (item == selection) {
                drawFontText(1, sprites[1], getString(284 + item), 160,
                        row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                                + (menuSprite.getFrameHeight(0) + 8) + 1,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                drawFontText(0, sprites[1], getString(284 + item), 160,
                        row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                                + (menuSprite.getFrameHeight(0) + 8) + 1,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawTrainingExtras();
    }

    void drawTrainingCursor() {
        getString(284 + selection);
        int cursorY = (selection - scrollTop + 1) * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                - (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2 >> 1)
                + (menuSprite.getFrameHeight(0) + 8) + 1 - 1;
        sprites[3].getFrameWidth(5);
        if (selection - scrollTop == 4) {
            int lastY = (selection - scrollTop) * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    - (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2 >> 1)
                    + (menuSprite.getFrameHeight(0) + 8) + 1 - 1;
        }
    }

    void drawTrainingExtras() {}

    void initRecords() {
        // Three sections: N clear flags, N stage records, then 12 training records. loadGame and
        // drawInfoPanel depend on this layout.
        bestScores2 = new int[(stageTable.length / 6 << 1) + 12];
        for (int i = 0; i < bestScores2.length; i++) {
            bestScores2[i] = 0;
        }
        maxWorld = 0;
    }

    boolean isChapterComplete() {
        // Returns false for the last chapter, so callers never advance maxWorld beyond it.
        if (maxWorld >= chapterRanges.length / 3 - 1) {
            return false;
        }
        int cleared = 0;
        for (int i = chapterRanges[maxWorld * 3 + 0]; i <= chapterRanges[maxWorld * 3 + 1]; i++) {
            if (bestScores2[i] > 0) {
                cleared++;
            }
        }
        // Complete means every stage in the chapter's inclusive range has a positive clear flag.
        // For example, range 5..9 needs 5 cleared stages.
        return cleared == chapterRanges[maxWorld * 3 + 1] - chapterRanges[maxWorld * 3 + 0] + 1;
    }

    void updateRewardGallery() {
        // 8256 and 4112 each combine two key bits. There are 23 rewards, each with its own bit in
        // badgeMask.
        if (isKeyPressed(8256)) {
            previousSelection = selection;
            selection++;
            if (selection >= 23) {
                selection = 0;
            }
            scrollDirection = 2;
        }
        if (isKeyPressed(4112)) {
            previousSelection = selection;
            selection--;
            if (selection < 0) {
                selection = 22;
            }
            scrollDirection = 1;
        }
    }

    void drawRewardGallery() {
        drawGalleryBackground();
        int descriptionId;
        // Earned rewards show their own title and description. Locked ones show shared placeholder
        // strings.
        if ((badgeMask & 1 << selection) != 0) {
            descriptionId = 355 + selection;
            drawText(0, getString(332 + selection), 160, menuSprite.getFrameHeight(0) + 8,
                    Graphics.TOP | Graphics.HCENTER);
        } else {
            descriptionId = 378;
            drawText(0, getString(379), 160, menuSprite.getFrameHeight(0) + 8, Graphics.TOP | Graphics.HCENTER);
        }
        rewardSprites[selection].paintFrame(0, 160, 120, 0);
        drawTextBlock(0, getString(descriptionId), 160, 240 - (menuSprite.getFrameHeight(0) + 8), 294,
                (sprites[0].getFontHeight() + sprites[0].getLineSpacing()) * 10, 0, Graphics.TOP | Graphics.HCENTER);
        drawText(0, "" + (selection + 1) + "/" + 23, 160,
                240 - (sprites[0].getFontHeight() + sprites[0].getLineSpacing()) - menuSprite.getFrameHeight(1),
                Graphics.TOP | Graphics.HCENTER);
    }

    void drawGalleryArrows() {
        sprites[3].paintFrame(5 + blinkPhase, 80, 120, 0);
        sprites[3].paintFrame(3 + blinkPhase, 240, 120, 0);
    }

    void drawGalleryBackground() {}

    void updateGalleryExtras() {}

    void drawStageReward() {
        drawText(0, getString(327), 160, menuSprite.getFrameHeight(0) + 8, Graphics.TOP | Graphics.HCENTER);
        // stageTable column 4 is the index of the stage's reward sprite.
        rewardSprites[stageTable[cursor2 * 6 + 4]].paintFrame(0, 155, menuSprite.getFrameHeight(0) + 8
                + (characterSprites[selectedCharacter].getFrameHeight(0) >> 1)
                + (rewardSprites[stageTable[cursor2 * 6 + 4]].getFrameHeight(0) >> 1) - 15, 0);
        characterSprites[selectedCharacter].paintFrame(0,
                213 + (characterSprites[selectedCharacter].getFrameWidth(0) >> 2) + 40,
                menuSprite.getFrameHeight(0) + 8 + (characterSprites[selectedCharacter].getFrameHeight(0) >> 2) - 18,
                0);
    }

    private static void closeStore() {
        if (saveStore == null) {
            return;
        }
        try {
            // Close failures are ignored; the field is cleared either way.
            saveStore.closeRecordStore();
        } catch (RecordStoreException recordstoreexception) {}
        saveStore = null;
    }

    private static void openStore(String s) throws RecordStoreException {
        saveStore = RecordStore.openRecordStore(s, true);
    }

    static byte[] loadSave(String s) {
        byte[] abyte0 = null;
        try {
            openStore(s);
            // Only record id 1 is read. A store that did not exist is created empty and yields
            // null.
            if (saveStore.getNumRecords() > 0) {
                abyte0 = saveStore.getRecord(1);
            }
        } catch (RecordStoreException recordstoreexception) {
            abyte0 = null;
        }
        // The store is closed on both the success and the failure path.
        closeStore();
        return abyte0;
    }

    // Save layout: 14 header bytes, one clear flag per stage, one 4-byte record per stage,
    // then 12 4-byte training records
    void loadGame() {
        byte[] abyte0 = loadSave("GLEGENDS");
        // The save is accepted only at its exact size: 14 header bytes, one clear flag per stage,
        // four bytes per stage record and 48 bytes for the 12 training records. Any other length,
        // or no record at all, falls through to resetGame.
        if (abyte0 != null && abyte0.length == 14 + stageTable.length / 6 + stageTable.length / 6 * 4 + 48) {
            hasSave = true;
            // hasBonus becomes true once the save differs from a fresh one. That means any nonzero
            // byte except 1 and 4, or byte 1 (sound) being zero. Byte 4 is never read.
            for (int i = 0; i < abyte0.length; i++) {
                if (abyte0[i] != 0) {
                    if (i != 1 && i != 4) {
                        hasBonus = true;
                        break;
                    }
                } else if (i == 1) {
                    hasBonus = true;
                    break;
                }
            }
            soundOn2 = abyte0[1] == 1;
            difficultyLevel2 = abyte0[2];
            cursor2 = abyte0[3];
            carryScore = abyte0[5] & 0xff;
            carryScore |= (abyte0[6] & 0xff) << 8;
            carryScore |= (abyte0[7] & 0xff) << 16;
            carryScore |= (abyte0[8] & 0xff) << 24;
            badgeMask = abyte0[9] & 0xff;
            badgeMask |= (abyte0[10] & 0xff) << 8;
            badgeMask |= (abyte0[11] & 0xff) << 16;
            badgeMask |= (abyte0[12] & 0xff) << 24;
            difficulty2 = abyte0[13];
            for (int i = 0; i < chapterRanges.length / 3; i++) {
                // If cursor2 lies in no chapter range, stage keeps its previous value.
                if (cursor2 >= chapterRanges[i * 3 + 0] && cursor2 <= chapterRanges[i * 3 + 1]) {
                    stage = i;
                    break;
                }
            }
            for (int i = 0; i < stageTable.length / 6; i++) {
                bestScores2[i + stageTable.length / 6] = abyte0[14 + stageTable.length / 6 + i * 4] & 0xff;
                bestScores2[i + stageTable.length / 6] |= (abyte0[14 + stageTable.length / 6 + i * 4 + 1] & 0xff) << 8;
                bestScores2[i + stageTable.length / 6] |= (abyte0[14 + stageTable.length / 6 + i * 4 + 2] & 0xff) << 16;
                bestScores2[i + stageTable.length / 6] |= (abyte0[14 + stageTable.length / 6 + i * 4 + 3] & 0xff) << 24;
            }
            for (int i = 0; i < 12; i++) {
                bestScores2[i + (stageTable.length / 6 << 1)] =
                        abyte0[14 + stageTable.length / 6 + stageTable.length / 6 * 4 + i * 4] & 0xff;
                bestScores2[i + (stageTable.length / 6 << 1)] |=
                        (abyte0[14 + stageTable.length / 6 + stageTable.length / 6 * 4 + i * 4 + 1] & 0xff) << 8;
                bestScores2[i + (stageTable.length / 6 << 1)] |=
                        (abyte0[14 + stageTable.length / 6 + stageTable.length / 6 * 4 + i * 4 + 2] & 0xff) << 16;
                bestScores2[i + (stageTable.length / 6 << 1)] |=
                        (abyte0[14 + stageTable.length / 6 + stageTable.length / 6 * 4 + i * 4 + 3] & 0xff) << 24;
            }
            // Clear flags are read last. maxWorld ends up as the chapter of the highest-numbered
            // cleared stage, because later matches overwrite earlier ones.
            for (int i = 0; i < stageTable.length / 6; i++) {
                bestScores2[i] = abyte0[i + 14];
                if (bestScores2[i] > 0) {
                    for (int j = 0; j < chapterRanges.length / 3; j++) {
                        if (i >= chapterRanges[j * 3 + 0] && i <= chapterRanges[j * 3 + 1]) {
                            maxWorld = j;
                            break;
                        }
                    }
                }
            }
            // isChapterComplete refuses to advance past the final chapter, so maxWorld stays a
            // valid index into chapterRanges for the loop below.
            if (isChapterComplete()) {
                maxWorld++;
            }
            // maxLevel becomes the largest column-3 value among all stages up to the end of
            // maxWorld's chapter, minus one.
            for (int i = 0; i <= chapterRanges[maxWorld * 3 + 1]; i++) {
                if (maxLevel < stageTable[i * 6 + 3]) {
                    maxLevel = stageTable[i * 6 + 3];
                }
            }
            maxLevel--;
            computeProgress();
            return;
        }
        resetGame();
    }

    void onRestore() {}

    void computeProgress() {
        int cleared = stageTable.length / 6;
        for (int i = 0; i < stageTable.length / 6; i++) {
            if (bestScores2[i] == 0) {
                cleared--;
            }
        }
        // Integer division truncates. For example, 12 of 45 stages cleared gives 1200 / 45 = 26
        // percent.
        progressPercent = cleared * 100 / (stageTable.length / 6);
    }

    void resetGame() {
        if (bestScores2 != null) {
            for (int i = 0; i < bestScores2.length; i++) {
                bestScores2[i] = 0;
            }
        }
        musicOn = true;
        maxWorld = 0;
        maxLevel = 0;
        cursor2 = 0;
        stage = 0;
        currentLevel = 0;
        carryScore = 0;
        selectedCharacter = -1;
        difficulty2 = 0;
        difficultyLevel2 = 0;
        soundOn2 = true;
        badgeMask = 0;
        // badgeMask has just been zeroed, so every reward sprite gets palette 1 (not earned).
        // Stages whose column 4 is -1 have no reward.
        if (rewardSprites != null) {
            for (int i = 0; i < stageTable.length / 6; i++) {
                if (stageTable[i * 6 + 4] != -1) {
                    if ((badgeMask & 1 << stageTable[i * 6 + 4]) != 0) {
                        rewardSprites[stageTable[i * 6 + 4]].setPalette(0);
                    } else {
                        rewardSprites[stageTable[i * 6 + 4]].setPalette(1);
                    }
                }
            }
        }
        onRestore();
        hasBonus = false;
    }

    void onNewGame() {}

    void drawChapterTitle() {
        drawPagedText(0, getString(chapterRanges[stage * 3 + 2]), 160, 80, 320, 15, 0,
                Graphics.TOP | Graphics.HCENTER);
    }

    void onTick() {}

    void onResume() {}

    // 24.8 fixed point conversions
    public static final int toFixed(int i) {
        return i << 8;
    }

    public static final int fromFixed(int i) {
        // Adding 128, half of 256, rounds to the nearest whole value. For example, 384 (1.5) gives
        // 2. The arithmetic shift sends -384 (-1.5) to -1.
        return i + 128 >> 8;
    }

    public static int randomRange(int min, int max) {
        if (max != min) {
            int k = random.nextInt();
            if (k < 0) {
                k *= -1;
            }
            // For max above min the offset is k modulo the span. For example, randomRange(2, 5)
            // yields 2, 3 or 4. Equal bounds return max.
            return min + k % (max - min);
        }
        return max;
    }

    static void loadResource(String s) {
        loadResourceBlocks(s, -1L);
    }

    // Loads the blocks of a resource pack whose bits are set in the mask; the others are skipped
    static void loadResourceBlocks(String s, long l) {
        // A name contained in the current resource name counts as already loaded. The mask is then
        // ignored and nothing is re-read.
        if (loadedResource != null && loadedResource.indexOf(s) != -1) {
            return;
        }
        releaseResources4();
        // The name is recorded before reading. If an exception is swallowed, a later call with the
        // same name returns early and keeps whatever blocks were read so far.
        loadedResource = s;
        try {
            InputStream inputstream = new Object().getClass().getResourceAsStream(s);
            // Header: a 2-byte little-endian count, then count 4-byte little-endian offsets. Block
            // j spans offsets[j] to offsets[j + 1], so the last offset only marks the end and the
            // last slot is never filled.
            resourceCount = inputstream.read() & 0xff;
            resourceCount += (inputstream.read() & 0xff) << 8;
            int[] offsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                offsets[i] = inputstream.read() & 0xff;
                offsets[i] += (inputstream.read() & 0xff) << 8;
                offsets[i] += (inputstream.read() & 0xff) << 16;
                offsets[i] += (inputstream.read() & 0xff) << 24;
            }
            resourceBlocks = new byte[resourceCount][];
            for (int j = 0; j < resourceCount - 1; j++) {
                int k = offsets[j + 1] - offsets[j];
                if (k > 0) {
                    // Java masks a long shift distance to 6 bits, so block 64 reuses bit 0 of the
                    // mask. Passing -1L loads every block.
                    if ((l & 1L << j) != 0L) {
                        resourceBlocks[j] = new byte[k];
                        for (int i1 = 0; i1 < k; i1++) {
                            byte value = (byte) inputstream.read();
                            resourceBlocks[j][i1] = value;
                        }
                    } else {
                        skipFully(inputstream, k);
                    }
                }
            }
            inputstream.close();
        } catch (Exception exception) {}
        System.gc();
    }

    static long skipFully(InputStream inputstream, long l) throws Exception {
        long l1;
        // skip may move fewer bytes than requested, so it is called again until the whole length
        // is consumed.
        for (l1 = l; l1 > 0L; l1 -= inputstream.skip(l1)) {}
        return l - l1;
    }

    static void releaseResources4() {
        loadedResource = null;
        resourceBlocks = null;
        resourceCount = 0;
        System.gc();
    }

    static byte[] takeResource(int i) {
        // The slot is cleared, so the caller owns the array and a second take of the same index
        // returns null.
        byte[] abyte0 = resourceBlocks[i];
        resourceBlocks[i] = null;
        return abyte0;
    }

    // Values are stored as 7-bit varints; with delta set, every third value is relative to the one three before
    static int[] decodeIntArray(int i, boolean flag) {
        int pos = 0;
        byte[] abyte1 = takeResource(i);
        // The element count is 2 bytes, little-endian.
        int count = abyte1[pos++] & 0xff | (abyte1[pos++] & 0xff) << 8;
        int[] values = new int[count];
        for (int i1 = 0; i1 < count; i1++) {
            int value = abyte1[pos++] & 0xff;
            // A set high bit means more bytes follow, with 7 bits each and the most significant
            // group first. For example, 0x81 0x05 gives (1 << 7) + 5 = 133.
            if ((value & 0x80) != 0) {
                value &= 0x7f;
                int next;
                do {
                    next = abyte1[pos++] & 0xff;
                    value = (value << 7) + (next & 0x7f);
                } while ((next & 0x80) != 0);
            }
            // For example, with 10 at index 0 and a stored 4 at index 3, index 3 becomes 14.
            if (flag && i1 > 0 && i1 % 3 == 0) {
                values[i1] = value + values[i1 - 3];
            } else {
                values[i1] = value;
            }
        }
        return values;
    }
}
