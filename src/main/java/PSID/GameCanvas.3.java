/*
 * Draws a 240x320 menu backdrop into an offscreen image, sets up a card actor's attributes and the
 * scroll offsets for its colour rows, parses a packed byte script into per-slot tables, and loads
 * and unloads sections of those slots. parseSections must run before loadEntryById, loadSection or
 * loadEntry, because they read slotOffsetsTable, slotKinds, entryLengths and mapCells, which it
 * fills. drawMenuScreen points the shared screenGraphics at the offscreen image, so drawPanel,
 * which always draws through screenGraphics, lands in the backdrop. Nearly all state is static and
 * shared, so these routines assume one caller at a time.
 */
package PSID;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[][] tableData;
    static long savedTime;
    static int screenState;
    static boolean paused;
    static int[] slotIds;
    static int[] levelOrder;
    static Sprite2[] backgroundSprites;
    static Sprite[] sprites;
    static Sprite[][] spriteSheets;
    static Actor[] actors;
    static Sprite2[] activeChannels;
    static Sprite[] sprites2;
    static int[] bonusTable;
    static int currentScreen;
    static int actionTimer;
    static int animFrame;
    static int heightBuffer;
    static int playerX;
    static int lastInput;
    static int focusedActor;
    static Sprite textRenderer;
    static Image backdropImage;
    static String[] labels;
    static int[] heights;
    static String statusText;
    static int[] cellColors;
    static int[] limits;
    static final int[] rowY;
    static final byte[] charMap;
    static final short[] codeTable;
    static final byte[][] layoutTable;
    static int entryCount;
    static short[] entryIds;
    static int lastSelection;
    static byte[] entryLengths;
    static boolean disabled;
    static int controlMode;
    static int controlTimer;
    static Actor focusActor;
    static int totalSlots;
    static short[] slotOffsetsTable;
    static byte[] mapCells;
    static int[] slotTypes;
    static byte[] slotKinds;
    static byte[] slotFlags;
    static int[] slotPositions;
    static int[] cellTypes;
    static int[] slotCounts;
    static Sprite2[] effectLayers;
    static Actor[] slotCards;
    static int sectionSize;
    static int sectionStart;
    static int[] queuedIndex;
    static int[] queuedX;
    static int[] flags;
    static int[] queuedFlags;
    static int phase;
    static boolean finished;
    static String bannerText;
    static int queueHead;
    static int hoverState;
    static boolean dirty;
    static int maxTicks;
    static String bannerText2;
    static long bannerDeadline;
    static int currentScene;
    static Graphics screenGraphics;

    /**
     * Builds a new backdropImage on every call. Mode 0 moves the banner to x 147 and adds a small
     * top panel. Mode 999 lowers the banner to y 126 and draws one lower panel. Any other mode
     * draws two lower panels and the swatch rows.
     */
    private void drawMenuScreen(int mode) {
        backdropImage = Image.createImage(240, 320);
        // Kept so the real target can be restored at the end; without that, later drawing would
        // keep going into the backdrop image.
        Graphics previous = screenGraphics;
        screenGraphics = backdropImage.getGraphics();
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(926311);
        screenGraphics.fillRect(0, 0, 240, 320);
        int bannerX = 79;
        int bannerY = 91;
        if (mode == 0) {
            bannerX = 147;
            drawPanel(2, 33, 138, 83);
            sprites2[10].paintFrame(screenGraphics, 5, 74, 49, 0, 0, 0);
            sprites2[10].paintFrame(screenGraphics, 6, 105, 49, 0, 0, 0);
        } else if (mode == 999) {
            bannerY = 126;
        }

        screenGraphics.setColor(2375066);
        // The bar runs from the top down to bannerY+15, the middle of the 30-pixel ellipse drawn
        // next. With the default bannerY of 91, the bar is 106 tall and the ellipse spans 91 to
        // 121, so the bar ends in a rounded bottom.
        screenGraphics.fillRect(bannerX, 0, 83, bannerY + 15);
        screenGraphics.setColor(11452671);
        screenGraphics.fillArc(bannerX, bannerY, 83, 30, 0, 360);
        String title = GloftPSID.getString(520);
        textRenderer.drawString(screenGraphics, title, 120, 10, 17, 0);
        screenGraphics.setColor(16777215);
        // measureString leaves the width in Sprite.lastWidth, which the next line reads. The
        // underline starts 3 pixels left of the centred text and is 6 pixels wider. For a width of
        // 60 it runs from x 87 to 153, centred on 120.
        textRenderer.measureString(title);
        screenGraphics.fillRect(117 - (Sprite.lastWidth >> 1), 21, Sprite.lastWidth + 6, 2);
        if (mode == 999) {
            drawPanel(22, 170, 194, 80);
            sprites2[10].paintFrame(screenGraphics, 17, 120, rowY[3] + 36, 0, 0, 0);
            sprites2[10].paintFrame(screenGraphics, 16, 120, rowY[3] + 4, 0, 0, 0);
            textRenderer.drawString(screenGraphics, GloftPSID.getString(204), 120, rowY[3] + 4, 3, 0);
        } else {
            drawPanel(2, 125, 234, 85);
            drawPanel(2, 220, 234, 83);
            textRenderer.drawString(screenGraphics, GloftPSID.getString(524), 145, 137, 3, 0);
            sprites2[10].paintFrame(screenGraphics, 14, 145, rowY[2], 0, 0, 0);
            textRenderer.drawString(screenGraphics, GloftPSID.getString(207), 145, 232, 3, 0);
            sprites2[10].paintFrame(screenGraphics, 14, 145, rowY[4], 0, 0, 0);
            // screenGraphics still points at the backdrop here, so the swatches go into the image.
            drawSlotRows(screenGraphics, mode);
        }
        screenGraphics = previous;
    }

    /**
     * Draws nine 13x13 swatches per row, 16 pixels apart from x 75, so the last starts at 203.
     * Each swatch is centred on its rowY entry, with the frame 0 overlay drawn at the same point.
     * The limits[6], limits[7] and limits[8] offsets scroll each row: with an offset of n, columns
     * show entries n to n+8.
     */
    private static void drawSlotRows(Graphics g, int mode) {
        int x = 75;
        for (int column = 0; column < 9; ++column) {
            // The first row exists only in mode 0 and shows only three columns.
            if (mode == 0 && column < 3) {
                g.setColor(sprites[0].palettes[charMap[limits[6] + column]][4]);
                g.fillRect(x, rowY[1] - 7, 13, 13);
                sprites2[10].paintFrame(g, 0, x, rowY[1], 0, 0, 0);
            }

            // codeTable holds triples, so this row takes the first value of each triple.
            g.setColor(spriteSheets[0][2].palettes[codeTable[(limits[7] + column) * 3]][5]);
            g.fillRect(x, rowY[3] - 7, 13, 13);
            sprites2[10].paintFrame(g, 0, x, rowY[3], 0, 0, 0);
            g.setColor(spriteSheets[0][5].palettes[limits[8] + column][3]);
            g.fillRect(x, rowY[5] - 7, 13, 13);
            sprites2[10].paintFrame(g, 0, x, rowY[5], 0, 0, 0);
            x += 16;
        }

    }

    /**
     * Fills the inside, then draws two outlines shifted one pixel in x and in y, giving clipped
     * corners. It adds a 2-pixel inset outline, then redraws the 1-pixel inset outline in a
     * lighter colour. Callers must point screenGraphics at the intended target first.
     */
    private static void drawPanel(int x, int y, int w, int h) {
        screenGraphics.setColor(2309532);
        screenGraphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        screenGraphics.setColor(6862291);
        screenGraphics.drawRect(x + 1, y, w - 2, h);
        screenGraphics.drawRect(x, y + 1, w, h - 2);
        screenGraphics.drawRect(x + 2, y + 2, w - 2 - 2, h - 2 - 2);
        screenGraphics.setColor(12124159);
        screenGraphics.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Both branches clear attrs[6] and attrs[8]. They differ only in the status string, chosen by
     * whether attrs[0] is 1.
     */
    private static void loadCardState(Actor actor) {
        if (actor.attrs[0] == 1) {
            actor.attrs[6] = 0;
            actor.attrs[8] = 0;
            statusText = GloftPSID.getString(378);
        } else {
            actor.attrs[6] = 0;
            actor.attrs[8] = 0;
            statusText = GloftPSID.getString(363);
        }

        actor.attrs[4] = 0;
        actor.attrs[10] = 0;
        actor.attrs[12] = 0;
        actor.attrs[5] = 6;
        actor.attrs[3] = 1;
        cellColors[0] = actor.attrs[0];
        cellColors[1] = 0;
        cellColors[2] = actor.attrs[6];
        // Uses layout row 0 when attrs[0] is 0 and row 1 otherwise, indexed by cellColors[2],
        // which was just set to 0.
        cellColors[3] = layoutTable[actor.attrs[0] == 0 ? 0 : 1][cellColors[2]];
        // updateCardSlots reads cellColors[3], so it must run after the line above.
        updateCardSlots(actor);
        cellColors[4] = actor.attrs[4];
        cellColors[5] = actor.attrs[5];
        // Counts 3-byte records in this actor's table row; for example, a row of 30 bytes gives
        // 10.
        limits[2] = tableData[actor.attrs[0]].length / 3;
        // Each offset is then raised just enough to keep the selected index in the last visible
        // column: three columns for the first row, nine for the others. For example, cellColors[3]
        // of 11 gives limits[7] of 3, showing entries 3 to 11.
        limits[8] = limits[7] = limits[6] = 0;
        if (cellColors[1] >= 3) {
            limits[6] = cellColors[1] - 3 + 1;
        }

        if (cellColors[3] >= 9) {
            limits[7] = cellColors[3] - 9 + 1;
        }

        if (cellColors[5] >= 9) {
            limits[8] = cellColors[5] - 9 + 1;
        }

    }

    /**
     * Reads the codeTable triple at cellColors[3]*3; index 4 uses entries 12, 13 and 14. attrs[7]
     * takes the first value and attrs[11] the third. attrs[9] takes the second, unless the card
     * counts as done, in which case it copies attrs[7].
     */
    private static void updateCardSlots(Actor actor) {
        actor.attrs[7] = codeTable[cellColors[3] * 3];
        if (isCardDone(actor)) {
            actor.attrs[9] = actor.attrs[7];
        } else {
            actor.attrs[9] = codeTable[cellColors[3] * 3 + 1];
        }

        actor.attrs[11] = codeTable[cellColors[3] * 3 + 2];
    }

    /**
     * True when attrs[6] is 0, or when attrs[0] is 1 and the state is 6 or 7, or when attrs[0] is
     * 0 and the state is 19 or 21. Any other combination gives false.
     */
    public static boolean isCardDone(Actor actor) {
        int state;
        return (state = actor.attrs[6]) == 0 || !((actor.attrs[0] != 1 || state != 7 && state != 6) && (actor.attrs[0] != 0 || state != 21 && state != 19));
    }

    /**
     * Layout: a count byte, then per entry a 2-byte id and a 1-byte item count. Then per item: a
     * kind byte, a flag byte, two more bytes when the kind is 2, a 2-byte command count, and per
     * command a 2-byte header, an op count and opcodes with fixed operand sizes. Each item's start
     * offset is recorded, and levelOrder entries referenced by certain operands are marked.
     */
    static void parseSections(byte[] data) {
        totalSlots = 0;
        short offset = 1;
        int operandBack = -1;
        boolean matched = false;
        entryCount = data[0];
        entryIds = new short[entryCount];
        entryLengths = new byte[entryCount];

        int slot;
        for (slot = 0; slot < entryCount; ++slot) {
            entryIds[slot] = readShort(data, offset);
            offset += 2;
            entryLengths[slot] = data[offset++];
            totalSlots += entryLengths[slot];
        }

        // One extra element holds the end offset, so item i spans slotOffsetsTable[i] to
        // slotOffsetsTable[i+1].
        slotOffsetsTable = new short[totalSlots + 1];
        slotTypes = new int[totalSlots];
        slotKinds = new byte[totalSlots];
        slotFlags = new byte[totalSlots];
        slotPositions = new int[totalSlots];
        cellTypes = new int[totalSlots];
        slotCounts = new int[totalSlots];
        effectLayers = new Sprite2[totalSlots];
        slotCards = new Actor[totalSlots];
        queuedIndex = new int[1];
        queuedX = new int[1];
        flags = new int[1];
        queuedFlags = new int[1];
        // Kept as the source for loadEntry, which later reads this array at the stored offsets.
        mapCells = data;
        slot = 0;
        // Alias of levelOrder, so marks written below change levelOrder itself.
        int[] marks = levelOrder;

        for (int entry = 0; entry < entryCount; ++entry) {
            for (int item = 0; item < entryLengths[entry]; ++item) {
                // Stored before the kind and flag bytes; loadEntry adds 2 to step past them.
                slotOffsetsTable[slot] = offset;
                byte kind = data[offset++];
                slotKinds[slot] = kind;
                slotFlags[slot] = data[offset++];
                if (kind == 2) {
                    offset += 2;
                }

                short commandCount = readShort(data, offset);
                offset += 2;

                for (int command = 0; command < commandCount; ++command) {
                    // Skips the 2-byte command header.
                    offset += 2;
                    byte opCount = data[offset++];

                    for (int op = 0; op < opCount; ++op) {
                        // skip the operand bytes of each opcode
                        switch (data[offset++]) {
                            case 11:
                            case 12:
                            case 21:
                            case 23:
                            case 24:
                            case 115:
                                offset += 4;
                                break;
                            case 13:
                            case 100:
                            case 102:
                            case 112:
                            case 114:
                            case 117:
                                offset += 3;
                                break;
                            case 22:
                            case 109:
                            case 110:
                            case 111:
                            case 116:
                            case 122:
                                offset += 2;
                                break;
                            case 101:
                            case 106:
                            case 118:
                            case 121:
                                ++offset;
                                break;
                            // Opcodes 103, 104 and 105 set operandBack to how far back from the
                            // operand end the marked byte sits. For 103 and 104 that is the last
                            // operand byte; for 105 it is the second to last.
                            case 103:
                                operandBack = 1;
                                offset += 4;
                                break;
                            case 104:
                                operandBack = 1;
                                offset += 3;
                                break;
                            case 105:
                                operandBack = 2;
                                offset += 6;
                                break;
                            case 107:
                            case 119:
                                offset += 9;
                                break;
                            case 108:
                            case 113:
                                offset += 5;
                                break;
                            case 120:
                                offset += 7;
                                break;
                            // Scene marker. When Engine.sceneFilter is off, parsing returns at
                            // once and records no further offsets.
                            case 123:
                                if (!Engine.sceneFilter) {
                                    return;
                                }
                                // matched stays set once a marker equals currentScene. A later
                                // marker for another scene then stops parsing, so marks come only
                                // from the run after the matching marker.
                                if (readByte(data, offset) == currentScene) {
                                    matched = true;
                                    ++offset;
                                    break;
                                }
                                if (matched) {
                                    return;
                                }
                                ++offset;
                                break;
                            default:
                                break;
                        }

                        // mark the item referenced by the last operand once inside the current scene
                        if (matched && operandBack >= 0) {
                            int markIndex;
                            // Actor.indexOf gives a negative result when the byte maps to nothing,
                            // and then no mark is made.
                            if ((markIndex = Actor.indexOf(readByte(data, offset - operandBack))) >= 0) {
                                marks[markIndex] = 1;
                            }

                            operandBack = -1;
                        }
                    }
                }

                ++slot;
            }
        }

        // Closing end offset, written only when parsing reaches the end.
        slotOffsetsTable[totalSlots] = offset;
    }

    /**
     * Resets the slot's runtime fields, resolves the object for kind 2 items, and sets
     * slotPositions to the first command, past the kind, flag, optional id and command count
     * bytes.
     */
    private static void loadEntry(int index) {
        slotTypes[index] = -1;
        cellTypes[index] = 0;
        slotCounts[index] = 0;
        int offset = slotOffsetsTable[index] + 2;
        switch (slotKinds[index]) {
            case 2: {
                short objectId = readShort(mapCells, offset);
                offset += 2;
                int found;
                // A negative search result clears the slot, and a position of -1 marks it as
                // having no commands to run.
                if ((found = Engine.binarySearch(objectId, 0, Engine.objectCount - 1)) >= 0) {
                    // Scenery uses the object's own sprite and no actor. Other objects use the
                    // sprite picked by the actor's info[5], or no sprite when findActor finds no
                    // actor.
                    if (Engine.isScenery(Engine.objects[found][0])) {
                        slotCards[index] = null;
                        effectLayers[index] = Engine.objectSprites[found];
                    } else {
                        Actor actor;
                        if ((actor = Engine.findActor(objectId)) == null) {
                            effectLayers[index] = null;
                        } else {
                            effectLayers[index] = backgroundSprites[actor.info[5]];
                        }

                        slotCards[index] = actor;
                    }
                } else {
                    clearEntry(index);
                    slotPositions[index] = -1;
                    return;
                }
                break;
            }
            default:
                break;
        }

        offset += 2;
        slotPositions[index] = offset;
    }

    private static void clearEntry(int index) {
        effectLayers[index] = null;
        slotCards[index] = null;
    }

    /**
     * Scans from the last entry backward, so with duplicate ids the later one is loaded. When no
     * id matches, nothing changes, not even lastSelection.
     */
    static void loadEntryById(int id) {
        for (int entry = entryCount - 1; entry >= 0; --entry) {
            if (entryIds[entry] == id) {
                loadSection(entry);
                lastSelection = id;
                break;
            }
        }

    }

    /**
     * The section starts at the sum of the earlier entry lengths. For lengths 3, 2 and 4, entry 2
     * starts at slot 5 and covers slots 5 to 8.
     */
    private static void loadSection(int entry) {
        actionTimer = 16;
        maxTicks = 5;
        dirty = false;
        Sprite2 background;
        // The background sprite's mode follows whether Actor.hasFlag holds for its type.
        boolean flag = Actor.hasFlag((background = backgroundSprites[0]).type);
        background.setMode(flag ? 1 : 0);
        int start = 0;

        for (int i = 0; i < entry; ++i) {
            start += entryLengths[i];
        }

        sectionStart = start;
        sectionSize = entryLengths[entry];
        controlMode = 0;
        controlTimer = -1;
        focusActor = null;
        // Stays true until endLevel clears it.
        disabled = true;

        for (int i = 0; i < sectionSize; ++i) {
            loadEntry(sectionStart + i);
        }

        phase = 0;
    }

    /**
     * Clears the current section's slots and resets control and banner state. It moves the player
     * when their cell is not found, runs the exit script if the screen was 16, and drops the
     * selected actor when the player is not near it.
     */
    private static void endLevel() {
        for (int i = 0; i < sectionSize; ++i) {
            clearEntry(sectionStart + i);
        }

        disabled = false;
        bannerText = null;
        queueHead = 0;
        hoverState = 0;
        finished = false;
        dirty = false;
        // Captured before currentScreen is reset on the next line; the script call near the end
        // depends on it.
        boolean wasScreen16 = currentScreen == 16;
        currentScreen = 0;
        actionTimer = 0;
        Actor.refresh = true;
        focusedActor = 0;
        Actor player = actors[0];
        int[] cell = new int[2];
        Engine.toCell(player.pos[0], player.pos[1], cell);
        // When findCell gives -1, the player is steered toward cell (120, 120). targetCell is set
        // only for that move and cleared right after.
        if (Engine.findCell(cell) == -1) {
            cell[0] = 120;
            cell[1] = 120;
            Engine.targetCell = Engine.cellIndex(cell);
            moveEntityTowardTarget(player);
            Engine.targetCell = -1;
        } else {
            lastInput = -10000;
        }

        if (bannerText2 != null) {
            // The second banner's deadline is set 15000 past Engine.time.
            bannerDeadline = Engine.time + 15000L;
        }

        if (wasScreen16) {
            // Must run before lastSelection is cleared below, since it passes that id.
            runSimpleScript(15, lastSelection);
        }

        lastSelection = -1;
        // The selected actor is always deactivated, but the selection is kept only while the
        // player is near it.
        if (Engine.selectedActor >= 0) {
            actors[Engine.selectedActor].active = false;
            if (!Engine.isNear(player.pos[0], player.pos[1], actors[Engine.selectedActor])) {
                Engine.selectedActor = -1;
                Actor.targetId = -1;
            }
        }

    }
}
