package UNOG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas implements HudLayout, Layout {
    public static int state = -9999;
    public static int frame;
    public static int menuIndex;
    public static int menuCount;
    public static int menuFirst;
    public static int menuLast;
    public static boolean firstRun = true;
    public static boolean redraw = false;
    public static int[] cardStack = new int[30];
    public static int cardStackSize;
    public static int cardStackTop;
    public static int[] menuLabels = {115, 111, 104, 94, 77};
    public static final int[] mainMenuTexts = {41, 42, 63, 37, 66, 48, 49, 51, 53};
    public static final int[] twoChoiceTexts = {63, 64};
    public static final int[] gameModeTexts = {134, 137, 140, 143, 68};
    public static final int[] pauseMenuTexts = {68, 65, 69};
    public static final int[] pauseMenuAltTexts = {86, 65, 69};
    public static final int[] confirmTexts = {415, 416};
    public static final int[] levelTexts = {74, 75, 76};
    public static final int[] optionMenuTexts = {41, 87, 48, 89, 49, 53};
    public static final int[] onOffTexts = {25, 26};
    public static final int[] toggleTexts = {20, 21};
    public static final int[] helpTexts = {24, 394, 395};
    public static final int[] helpTextsShort = {24, 394};
    public static final int[] creditTexts = {397, 398, 399, 400};
    public static int barWidth = 80;
    static int scrollStep = 1;
    static int scrollDir = 1;
    static String pendingText;
    public static boolean textVisible;
    public static int blinkPeriod = 15;
    public static int fadeLevel = 90;
    public static boolean needsLayout = true;
    public static int offsetX;
    public static int offsetY;
    public static int difficulty;
    public static int totalScore;
    public static Player[] players = new Player[4];
    public static int turnPhase;
    public static int stage;
    public static boolean bonusMode = false;
    public static boolean hintsEnabled = true;
    public static boolean noticeActive = false;
    public static Notice unlockNotice;
    public static int hintMask;
    public static int hintTimer = 0;
    public static int currentHint = 0;
    public static boolean hintVisible = false;
    public static Round round;
    static int[] scores = new int[4];
    public static int roundIndex;
    static int roundCount = 15;
    static int streak;
    public static String[] playerNames = new String[4];
    public static int[] playerAvatars = new int[4];
    public static int[] playerTypes = new int[4];
    public static int[] counters = new int[27];
    public static int[] lineBreaks = new int[400];
    public static int lineBreakCount;
    public static String wrappedText;
    static int[] lineDelimiters = new int[200];
    static int[] wordDelimiters = new int[200];
    static boolean skipTags = false;
    static int achievementMask;
    static int stageMask;
    static int characterMask;
    static int extraMask;
    static int modeMask;
    static int collectedMask;
    static int[][] pendingEvents = new int[10][2];
    public static int[] eventCounters = new int[30];
    static boolean eventsChanged = false;
    static int noticeCount = 0;
    static int noticeIndex = 0;
    static Notice[] achievementNotices = new Notice[5];
    static final int[] eventModes = {-1, -1, 1, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            1, -1, -1, -1, -1, -1, -1, -1};
    static int pendingEventCount = 0;
    static int pendingEventIndex = 0;
    static byte[] saveData = new byte[939];
    static byte currentSlot = 0;
    static byte slotCount;
    static int icon;
    public static boolean loaded = false;
    static String[] slotNames = new String[3];
    static int[] slotAvatars = new int[3];
    static int[] slotTypes = new int[3];
    static int[] slotScores = new int[3];
    static int[] slotStages = new int[3];
    static int[] slotIcons = new int[3];
    public static Sprite[] sprites;
    static boolean useSystemFont = false;
    static int[] fontColors;
    public static boolean paused = false;
    public static int pendingSound = -1;
    public static boolean resumePending;
    public static MIDlet midlet;
    private Image backBuffer2;
    private Graphics tmpGfx;
    private boolean backBufferReady = false;

    // Stores the positions of the delimiters between start and end; returns the number of segments
    static int findDelimiters(String text, int start, int end, char[] delimiters, int[] positions) {
        int k = 0;
        // positions[0] is start-1, so segment n runs from positions[n]+1 to positions[n+1]-1. For
        // example, "ab cd" split on ' ' gives {-1, 2, 5} and returns 2. positions needs room for
        // one entry more than the segment count.
        positions[0] = --start;
        for (int l = delimiters.length, i1 = start + 1; i1 < end; i1++) {
            for (int j1 = l - 1; j1 >= 0; j1--) {
                if (text.charAt(i1) == delimiters[j1]) {
                    positions[++k] = i1;
                    break;
                }
            }

        }

        positions[++k] = end;
        return k;
    }

    static void wrapText(String s, int width, Sprite sprite) {
        // Re-wrapping the same string is skipped, so lineBreaks stays valid until different text
        // arrives.
        if (wrappedText != null && wrappedText.equals(s) || s == null)
            return;
        wrappedText = s;
        char[] lineChars = {'\n', '^'};
        int j = findDelimiters(s, 0, s.length(), lineChars, lineDelimiters);
        int k = 0;
        // lineBreaks holds (start, end) pairs, so lineBreakCount is twice the number of lines. A
        // zero-length span is stored as the pair -2, -2.
        for (int i1 = 0; i1 < j; i1++)
            if (lineDelimiters[i1 + 1] - lineDelimiters[i1] == 0) {
                lineBreaks[k++] = -2;
                lineBreaks[k++] = -2;
            } else {
                int j1 = lineDelimiters[i1] + 1;
                char[] wordChars = {' ', '^'};
                int k1 = findDelimiters(s, lineDelimiters[i1] + 1, lineDelimiters[i1 + 1], wordChars, wordDelimiters);
                int l1 = 0;
                for (int i2 = 0; i2 < k1; i2++) {
                    int j2 = wordDelimiters[i2 + 1];
                    boolean flag1 = false;
                    // When a segment ends at a character that is not a separator, such as the line
                    // end, that character is kept on the line.
                    if (j2 < s.length() && j2 >= 0) {
                        char c1 = s.charAt(j2);
                        if (c1 != ' ' && c1 != '\n' && c1 != '^') {
                            flag1 = true;
                            j2++;
                        }
                    }
                    l1 += sprite.charWidth(' ') + measureWord(sprite, s, wordDelimiters[i2] + 1, wordDelimiters[i2 + 1]);
                    if (i2 < k1 - 1) {
                        // This looks ahead: the line breaks before the next word if that word plus
                        // a space would exceed the width. Every word's width includes one leading
                        // space.
                        if (l1 + sprite.charWidth(' ') + measureWord(sprite, s, wordDelimiters[i2 + 1] + 1, wordDelimiters[i2 + 2]) > width) {
                            l1 = 0;
                            lineBreaks[k++] = j1;
                            lineBreaks[k++] = j2;
                            j1 = j2 + 1;
                            if (flag1)
                                j1--;
                        }
                    } else {
                        j2++;
                        lineBreaks[k++] = j1;
                        lineBreaks[k++] = j2;
                    }
                }

            }

        lineBreakCount = k;
    }

    private static int measureWord(Sprite sprite, String s, int i, int j) {
        // With skipTags set, a word starting with "<" is measured without its first two characters
        // and its last character.
        if (skipTags && s.substring(i, j).indexOf("<") == 0) {
            i += 2;
            j--;
        }
        // setSubstring sets static range state, which the following measure or draw call uses.
        Sprite.setSubstring(i, j);
        sprite.measureString(s, null);
        return Sprite.getLastWidth();
    }

    static void drawText(Sprite sprite, int palette, String s, int x, int y, int anchor, int start,
                         int end) {
        // The system font draws the whole string; start and end apply only to sprite fonts.
        if (useSystemFont) {
            BaseCanvas.setTextColor(fontColors[palette]);
            BaseCanvas.drawSystemString(s, x, y, anchor);
        } else {
            Sprite.setSubstring(start, end);
            sprite.setPalette(palette);
            sprite.drawString(BaseCanvas.screenGraphics, s, x, y, anchor);
        }
    }

    static void resetState() {
        achievementMask = 0;
        // New-game defaults: stage bit 0, character bits 0 to 5 and mode bits 0 and 1 start set.
        stageMask = 1;
        characterMask = 63;
        extraMask = 0;
        modeMask = 3;
        collectedMask = 1;
        for (int i = 0; i < 30; i++)
            eventCounters[i] = 0;

        updateStat(26, -1);
        updateStat(25, -1);
    }

    /**
     * At most 10 events fit between calls to clearEvents, and nothing checks the bound.
     */
    static void recordEvent(int i, int j) {
        pendingEvents[pendingEventCount][0] = i;
        pendingEvents[pendingEventCount][1] = j;
        pendingEventCount++;
    }

    static void clearEvents() {
        pendingEventCount = 0;
        pendingEventIndex = 0;
        for (int k = 0; k < 10; k++) {
            for (int i = 0; i < 2; i++)
                pendingEvents[k][i] = -1;

        }
    }

    static void progressEvent(int i, int j) {
        // An eventModes entry of -1 counts the event in any game state; any other value counts it
        // only in that state.
        if (eventModes[i] == -1 || getGameState() == eventModes[i]) {
            if (i == 5) {
                eventCounters[i]++;
                eventsChanged = true;
            }
            // In game state 3 only event 5 is counted; every other event stops here.
            if (getGameState() == 3)
                return;
            eventsChanged = true;
            if (i == 27)
                eventCounters[i] = j;
            else if (i == 23 || i == 22)
                eventCounters[i] = j;
            else if (i == 19)
                collectedMask |= 1 << j;
            else if (i == 24) {
                if (isPerfectRound())
                    eventCounters[i]++;
            } else if (i == 26) {
                if (players[0].getRank() == 1
                        && isMatchWon())
                    eventCounters[i]++;
            } else if (i == 21) {
                int k = players[0].getRank();
                eventCounters[i] = k;
            } else if (i >= 10 && i <= 14) { // 10-14
                eventCounters[i]++;
                // Once all of counters 10 to 14 are non-zero, event 15 is raised. The scan stops
                // at the first zero counter.
                for (int l = 10; l <= 14 && eventCounters[l] != 0; l++)
                    if (l == 14)
                        progressEvent(15, -1);

            } else {
                eventCounters[i]++;
            }
        }
    }

    static void resetCounter(int i) {
        if (eventModes[i] == -1 || getGameState() == eventModes[i])
            eventCounters[i] = 0;
    }

    private static void unlockItem(int i) {
        achievementMask |= 1 << i;
        // Notice objects are created on first use and then reused. noticeCount must stay below 5
        // until resetNoticeQueue runs.
        if (achievementNotices[noticeCount] == null) {
            achievementNotices[noticeCount] = new Notice();
            achievementNotices[noticeCount].setSprite(sprites[14]);
        }
        achievementNotices[noticeCount].setAnimation(i, 1);
        noticeCount++;
        if (unlockNotice == null) {
            unlockNotice = new Notice();
            unlockNotice.setSprite(sprites[12]);
            unlockNotice.setPosition(Layout.CENTER_X, Layout.CENTER_Y);
        }
        unlockNotice.setAnimation(16, 1);
        noticeActive = true;
    }

    static void resetNoticeQueue() {
        noticeCount = 0;
        noticeIndex = 0;
    }

    private static boolean isItemBlocked(int i) {
        return false;
    }

    private static void setStageDone(int i) {
        stageMask |= 1 << i;
        updateStat(25, -1);
    }

    private static boolean isStageUndone(int i) {
        return (stageMask & 1 << i) == 0;
    }

    private static void setUnlockBit(int i) {
        characterMask |= 1 << i;
        updateStat(26, -1);
        // Reaching 16 in counter 26 raises event 20 and unlocks item 23.
        if (counters[26] != 16)
            return;
        progressEvent(20, 1);
        unlockItem(23);
    }

    private static boolean isUnlockClear(int i) {
        return (characterMask & 1 << i) == 0;
    }

    private static void setDisabledBit(int i) {
        modeMask |= 1 << i;
    }

    private static boolean isDisabledClear(int i) {
        return (modeMask & 1 << i) == 0;
    }

    private static void triggerAction(int i) {
        if (isBitSet(i) || getGameState() == 3)
            return;
        // Hints 8 and 9 are suppressed without setting their bit, so they can still appear once
        // hints are enabled again.
        if ((i == 9 || i == 8) && hintsEnabled == false)
            return;
        // Each hint is shown at most once, because its bit stays in hintMask.
        hintMask |= 1 << i;
        currentHint = i;
        hintTimer = 0;
        hintVisible = true;
    }

    private static boolean isBitSet(int i) {
        return (hintMask & 1 << i) != 0;
    }

    static void setPaused(boolean flag) {
        clearEvents();
        // Table columns are: event index, threshold, required state or stage, kind, and target.
        for (int i = 0; i < achievementTable.length; i++) {
            int j = achievementTable[i][0];
            int k = achievementTable[i][1];
            int l = achievementTable[i][2];
            int i1 = achievementTable[i][3];
            int j1 = achievementTable[i][4];
            if (i1 == 0 && isItemBlocked(j1)) {
                if (j == 19) {
                    // Event 19 requires all six low bits of collectedMask to be set.
                    int k1 = 6;
                    for (int l1 = 0; l1 < k1
                            && (collectedMask & 1 << l1) != 0; l1++)
                        if (l1 == k1 - 1)
                            unlockItem(j1);

                } else if (j == 4) {
                    if (eventCounters[j] >= k && getGameState() == l)
                        unlockItem(j1);
                } else if (eventCounters[j] >= k)
                    unlockItem(j1);
            }
            // With flag set, only kind 0 entries are evaluated.
            if (flag)
                continue;
            // Kind 1 needs the counter to equal the threshold exactly, a won round, the required
            // stage (-1 means any stage), and a stage not already marked done.
            if (i1 == 1 && eventCounters[j] == k && isRoundWon()
                    && (l == -1 || stage == l)
                    && isStageUndone(j1)) {
                setStageDone(j1);
                recordEvent(i1, j1);
            } else if (i1 == 2 && round.state == 0 && findFreeSlot() != -1) {
                recordEvent(i1, findFreeSlot());
                setUnlockBit(findFreeSlot());
            } else if (i1 == 4 && isRoundWon() && roundIndex == roundCount - 1
                    && isDisabledClear(2)) {
                setDisabledBit(2);
                recordEvent(i1, 2);
            }
        }

        resetNoticeQueue();
    }

    /**
     * Only opponents 1 to 3 are scanned. The method returns an avatar id rather than a player
     * index, and -1 when every opponent's avatar is already unlocked.
     */
    static int findFreeSlot() {
        for (int i = 1; i < 4; i++)
            if (isUnlockClear(playerAvatars[i]) && playerAvatars[i] != -1)
                return playerAvatars[i];

        return -1;
    }

    public static void setIcon(int i) {
        icon = i;
    }

    private static final void resetNewGame(int i) {
        difficulty = 2;
        totalScore = 0;
        bonusMode = false;
        hintsEnabled = true;
        hintMask = 0;
        icon = 0;
        stage = 0;
        roundIndex = 0;
        streak = 0;
        resetPlayers();
        for (int j = 0; j < 27; j++)
            counters[j] = 0;

        resetState();
        // Game state is forced to 1 just for this save, so the new slot also gets a fully written
        // match-state tail.
        setGameState(1);
        saveState(saveData, i);
        setGameState(0);
    }

    // Layout: 3 header bytes, then one 312-byte block per save slot
    public static final void saveState(byte[] data, int slot) {
        int pos = 0;
        data[pos++] = (byte) (firstRun ? 1 : 0);
        data[pos++] = currentSlot;
        data[pos++] = slotCount;
        int j1 = pos + slot * 312;
        data[j1++] = (byte) difficulty;
        writeInt(data, j1, totalScore);
        j1 += 4;
        data[j1++] = (byte) (bonusMode ? 1 : 0);
        data[j1++] = (byte) (hintsEnabled ? 1 : 0);
        writeInt(data, j1, hintMask);
        j1 += 4;
        // Player 0's name, avatar and type are written only in screen state 9; in other states
        // their bytes keep their earlier contents, but the offset still advances so later fields
        // stay aligned.
        if (state == 9) {
            if (playerNames[0] == null)
                writeString(data, j1, "      ", 6);
            else
                writeString(data, j1, playerNames[0], 6);
        }
        j1 += 6;
        if (state == 9)
            data[j1] = (byte) playerAvatars[0];
        j1++;
        if (state == 9)
            data[j1] = (byte) playerTypes[0];
        j1++;
        writeInt(data, j1, achievementMask);
        j1 += 4;
        writeInt(data, j1, stageMask);
        j1 += 4;
        writeInt(data, j1, characterMask);
        j1 += 4;
        writeInt(data, j1, extraMask);
        j1 += 4;
        writeInt(data, j1, collectedMask);
        j1 += 4;
        for (int k = 0; k < 30; k++) {
            writeInt(data, j1, eventCounters[k]);
            j1 += 4;
        }

        for (int l = 0; l < 27; l++) {
            writeInt(data, j1, counters[l]);
            j1 += 4;
        }

        data[j1++] = (byte) icon;
        // The match-state tail is written only in game state 1; otherwise the bytes already in the
        // buffer are kept, because loadState reads them back in every case.
        if (getGameState() == 1) {
            data[j1++] = (byte) modeMask;
            data[j1++] = (byte) stage;
            data[j1++] = (byte) roundIndex;
            data[j1++] = (byte) streak;
            for (int i1 = 1; i1 < 4; i1++) {
                if (playerNames[i1] != null)
                    writeString(data, j1, playerNames[i1], 6);
                else
                    writeString(data, j1, "      ", 6);
                j1 += 6;
                data[j1++] = (byte) playerAvatars[i1];
                data[j1++] = (byte) playerTypes[i1];
            }

            for (int j2 = 0; j2 < 4; j2++) {
                writeInt(data, j1, scores[j2]);
                j1 += 4;
            }

        }
    }

    public static final void loadState(byte[] data, int slot) {
        int pos = 0;
        int j1;
        firstRun = data[pos++] == 1;
        currentSlot = data[pos++];
        slotCount = data[pos++];
        // A slot of -1 means the slot recorded in the header.
        if (slot == -1)
            j1 = pos + currentSlot * 312;
        else
            j1 = pos + slot * 312;
        difficulty = data[j1++];
        totalScore = readInt(data, j1);
        j1 += 4;

        bonusMode = data[j1++] == 1;

        hintsEnabled = data[j1++] == 1;

        hintMask = readInt(data, j1);
        j1 += 4;

        playerNames[0] = readString(data, j1, 6);
        playerNames[0] = playerNames[0].trim();
        j1 += 6;

        // Bytes are signed, so a stored -1 avatar reads back as -1, and values above 127 read back
        // negative.
        playerAvatars[0] = data[j1++];

        playerTypes[0] = data[j1++];

        achievementMask = readInt(data, j1);
        j1 += 4;

        stageMask = readInt(data, j1);
        j1 += 4;

        characterMask = readInt(data, j1);
        j1 += 4;

        extraMask = readInt(data, j1);
        j1 += 4;

        collectedMask = readInt(data, j1);
        j1 += 4;

        for (int k = 0; k < 30; k++) {
            eventCounters[k] = readInt(data, j1);
            j1 += 4;
        }

        for (int l = 0; l < 27; l++) {
            counters[l] = readInt(data, j1);
            j1 += 4;
        }

        icon = data[j1++];
        modeMask = data[j1++];
        stage = data[j1++];
        roundIndex = data[j1++];
        streak = data[j1++];
        for (int i1 = 1; i1 < 4; i1++) {
            playerNames[i1] = readString(data, j1, 6);
            playerNames[i1] = playerNames[i1].trim();
            j1 += 6;
            playerAvatars[i1] = data[j1++];
            playerTypes[i1] = data[j1++];
        }

        for (int j2 = 0; j2 < 4; j2++) {
            scores[j2] = readInt(data, j1);
            j1 += 4;
        }
    }

    // action 0 saves a slot, 1 loads a slot, 2 deletes a slot
    public static void manageRecord(int action, int slot, boolean flag) {
        if (action == 0) {
            saveState(saveData, slot);
            if (flag)
                saveRecordStore(true);
        } else if (action == 1) {
            if (flag)
                saveRecordStore(false);
            loadState(saveData, slot);
            loaded = true;
        } else if (action == 2) {
            // Every later slot moves down by one block. For example, deleting slot 0 of 3 copies
            // bytes 315..938 to offset 3, a length of 624.
            if (slot < slotCount - 1)
                System.arraycopy(saveData, 3 + (slot + 1) * 312, saveData,
                        3 + slot * 312,
                        312 * ((slotCount - 1) - slot));
            // Slot 0 is loaded and saved again so that saveState rewrites the header with the
            // reduced slot count and current slot before the record store is updated.
            manageRecord(1, 0, false);
            if (currentSlot >= slot && currentSlot > 0)
                currentSlot--;
            if (slotCount > 0)
                slotCount--;
            manageRecord(0, 0, true);
        }
    }

    public static void loadSlotSummaries() {
        // Each slot is loaded into the live game fields, so after this loop the last slot's data
        // is what remains loaded, and loaded is true.
        for (int i = 0; i < slotCount; i++) {
            manageRecord(1, i, false);
            slotNames[i] = playerNames[0];
            slotAvatars[i] = playerAvatars[0];
            slotTypes[i] = playerTypes[0];
            slotScores[i] = scores[0];
            slotStages[i] = stage;
            slotIcons[i] = icon;
        }

    }

    static void writeByte(byte[] data, int i, byte value) {
        data[i] = (byte) (value & 255);
    }

    /**
     * Ints are stored big-endian: the high byte comes first at offset i.
     */
    static int readInt(byte[] data, int i) {
        return (data[i + 3] & 255) | ((data[i + 2] & 255) << 8)
                | ((data[i + 1] & 255) << 16) | ((data[i] & 255) << 24);
    }

    static void writeInt(byte[] data, int i, int j) {
        data[i + 3] = (byte) (j & 255);
        data[i + 2] = (byte) ((j >> 8) & 255);
        data[i + 1] = (byte) ((j >> 16) & 255);
        data[i] = (byte) ((j >> 24) & 255);
    }

    /**
     * Bytes are stored as character code minus 32, so writeString's zero padding reads back as
     * spaces, and the callers' trim() removes it. Only codes 32..159 round-trip.
     */
    static String readString(byte[] data, int i, int j) {
        String s = "";
        for (int k = 0; k < j; k++)
            s = s + (char) (data[i++] + 32);

        return s;
    }

    static void writeString(byte[] data, int i, String s, int j) {
        for (int k = 0; k < j; k++)
            if (k >= s.length())
                writeByte(data, i++, (byte) 0);
            else
                writeByte(data, i++, (byte) (s.charAt(k) - 32));

    }

    static void saveRecordStore(boolean flag) {
        RecordStore store = null;
        try {

            store = RecordStore.openRecordStore("UNO", true);
            // On an empty store, a load first builds default data for slot 0 so that the new
            // record holds a playable slot. A save adds the buffer as it stands.
            if (store.getNumRecords() <= 0) {

                if (!flag)
                    resetNewGame(0);
                store.addRecord(saveData, 0, 939);

            } else if (flag) {

                store.setRecord(1, saveData, 0, 939);

            } else {

                // Record 1 is the first record added. getRecord returns a new array, which
                // replaces the buffer.
                saveData = store.getRecord(1);
            }
            store.closeRecordStore();
            store = null;
        } catch (Exception exception) {
        }
    }

    public static void setPausedFlag(boolean flag) {
        paused = flag;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static boolean isEngineReady() {
        return BaseCanvas.engineReady;
    }

    public void pauseGame() {
        // Pausing mid-turn switches to state 13 unless a hint is showing or the turn phase is 2 or
        // 9. Otherwise only sound channel 0 is stopped.
        if (state == 14 && !hintVisible && turnPhase != 2 && turnPhase != 9) {
            setNextState(13);
        } else {
            stopSound(0);
        }
        super.pauseGame();
    }

    public void resumeGame() {
        super.resumeGame();
        // Resuming in state 13 leaves sound off.
        if (state == 13) {
            return;
        }
        if (resumePending) {
            if (!ScreenSize.active) {
                Notice.reset(0);
            } else if (pendingSound >= 0) {
                playSound(0, pendingSound, false);
                pendingSound = -1;
            }
            resumePending = false;
        }
        if (state == 3 || state == 6 || state == 5) {
            playSound(0, 10, false);
        }
    }

    public void hideNotify() {
        pauseGame();
    }

    public void showNotify() {
        resumeGame();
    }

    public GameScreen(Object owner, Object context) {
        super(owner, context);
        GameScreen.midlet = (MIDlet) owner;
        BaseCanvas.bindKey(true, 101, 8);
        BaseCanvas.bindKey(true, 115, 10);
        BaseCanvas.bindKey(true, 100, 11);
        BaseCanvas.bindKey(true, 102, 12);
        BaseCanvas.bindKey(true, 120, 14);
        BaseCanvas.bindKey(true, 46, 16);
        BaseCanvas.bindKey(true, 63, 17);
        resetStateTimers();
        state = 1;
    }

    public void enterFullScreen() {
        ((Canvas) GloftUNOG.canvas).setFullScreenMode(true);
        ((Canvas) this).repaint();
        super.enterFullScreen();
    }

    public void paint(Graphics g) {
        // Before state 2, the screen is cleared to white and frames are drawn into a 320x320
        // offscreen image that is created only once.
        if (state < 2) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 320, 320);
            if (!backBufferReady) {
                backBuffer2 = Image.createImage(320, 320);
                backBufferReady = true;
            }
            tmpGfx = backBuffer2.getGraphics();
            paintIfPortrait(g);
        } else {
            tmpGfx = g;
        }
        super.paint(tmpGfx);
    }

    public void updateTick() throws Exception {
        if (paintIfPortrait(BaseCanvas.screenGraphics)) {
            return;
        }
        update();
        postUpdate();

    }


    public static void drawParticles(Graphics g) {
        if (Scroller.notice == null) {
            Scroller.notice = new Notice();
        }
        Scroller.notice.sprite = sprites[51];
        if (Scroller.items == null) {
            Scroller.items = new Scroller[5];
            for (int i = 0; i < 5; i++) {
                Scroller.items[i] = new Scroller(i % 4);
            }
        }
        // Every item launched in this call shares the same start point.
        int x = (Scroller.random(1800) >> 2) + 150 + 1;
        int y = (Scroller.random(64) >> 1) + 32 + 1;
        Scroller.counter++;
        for (int i = 0; i < 5; i++) {
            // A finished item relaunches only after more than 4 calls since the last launch, so at
            // most one item starts per five calls.
            if (Scroller.items[i].finished && Scroller.counter > 4) {
                Scroller.items[i].start(x, y, Scroller.random(3) == 0);
                Scroller.counter = 0;
            }
            Scroller.items[i].update();
        }
        Scroller.notice.update(BaseCanvas.frameTime);
        if (Scroller.notice.isFinished()) {
            int animation = Scroller.random(13);
            Scroller.notice.setAnimation(animation, 1);
        }
        for (int i = 0; i < 5; i++) {
            Scroller.items[i].paint(g);
        }
    }

    public static void clearBackdrop() {
        // Only the notice is dropped; the scroller items survive and are reused.
        Scroller.notice = null;
    }

}
