/*
 * Holds the game's shared static state and drives its scene scripts and scrolling banner.
 * runScript maps one bit of modeFlags to a script through the scene's mask in sceneMasks and a
 * group table. It reads that script's row range from scriptCodes and runs each row of scriptOps,
 * which sets engine and actor flags, fills eventParams through prepareEvent, changes scene or
 * picks one entry to show. When the script finishes it clears the bit. modeFlags is copied into
 * Engine.flags from offset 19 by setScene, applyScene and runScript. showBanner builds banner text
 * from a message, and drawBanner2, called once per frame, scrolls it and restarts it after a 15000
 * game-time pause.
 */
package PSID;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown here is static, so all callers share one copy of this state.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static byte[][] tableData;

    static int[] entryIndexes;

    static int[] nextState;

    static long startTime;

    static int currentState;

    static boolean paused;

    static boolean musicOn2;

    static int frameCount;

    static int[] slotIds;

    static byte[] dataBuffer;

    static byte[][] frameData;

    static Actor[] actors;

    static Sprite2[] activeChannels;

    static Sprite[] sprites2;

    /** Current screen; the banner only scrolls on screen 0. */
    static int currentScreen;

    static int animFrame;

    static int activeSlot;

    static int itemCount;

    static int pendingKeys;

    static int lastInput;

    static int moveCount;

    static int focusedActor;

    /** Sprite used for text rendering. */
    static Sprite textRenderer;

    static Image backdropImage;

    static String[] labels;

    static int[] heights;

    static String statusText;

    /** Last entry index stored by an event of the plain kind. */
    static short lastActorIndex;

    static int menuMode;

    static boolean cancelPending;

    static boolean hasSaveData;

    static int elapsed;

    static byte[] cellFlags;

    /** Scripts do not run while this is set. */
    static boolean disabled;

    static int[] flags;

    /**
     * The banner code ORs in the low three bits (7) whenever the banner restarts or resets.
     */
    static int dirtyFlags;

    static boolean finished;

    static int choiceIndex;

    static String playerName;

    /** Scrolling banner text; null when no banner is shown. */
    static String bannerText2;

    /** X offset of the scrolling banner text. */
    static int bannerX;

    /** Game time from which the banner scrolls again. */
    static long bannerDeadline;

    /**
     * Event parameters: [0] actor, [1] entity, [2] other entry, [3] status,
     * [4] tile, [5..6] anchor point, [7..8] offset. -1 marks an unused slot.
     */
    static short[] eventParams;

    /**
     * Set to true by prepareEvent when it is given a non-negative index; nothing here sets it back
     * to false.
     */
    static boolean eventReady;

    /** Current scene identifier. */
    static int currentScene;

    /** Pending script bits of the current scene. */
    static int modeFlags;

    /** Initial modeFlags for each scene. */
    static final int[] sceneMasks;

    static boolean drawHud;

    /**
     * scriptCodes[group][k] is the first row in scriptOps of the k-th script of a group, and the
     * next start marks where it ends; each scriptOps row holds an opcode at [0] followed by its
     * arguments.
     */
    static short[][] scriptCodes, scriptOps;

    /**
     * -1 means "not computed yet"; getCachedStat fills these, and runScript sets Speed, Magic and
     * Luck back to -1 after a successful check so the next request is computed again.
     */
    static int cachedHealth = -1, cachedPower = -1, cachedSpeed = -1, cachedDefense = -1, cachedLuck = -1, cachedMagic = -1;

    /**
     * Opcode 17 sets this to 1 after it queues the difficulty message.
     */
    static int pendingAction;
    static String[] dialogText;

    static int difficulty;

    /**
     * Target of drawSprite, so it must be non-null before any drawSprite call.
     */
    static Graphics screenGraphics;

    /** Scroll the banner across the top of screen 0. */
    private static void drawBanner2(Graphics g) {
        // With no text there is nothing to draw and the position is left alone.
        if (bannerText2 == null) return;
        // Leaving screen 0 or finishing restarts the cycle, so the banner enters from the right
        // edge again after a full pause.
        if (currentScreen != 0 || finished) {
            resetBanner();
            return;
        }

        // During the pause between passes nothing is drawn.
        if (Engine.gameTime < bannerDeadline) return;

        // Each call moves the text 4 pixels left. With a text width of 100, x drops from 240 to
        // -104 after 86 calls, and -104 + 100 < 0 starts the next pause.
        bannerX -= 4;
        // 240 is the screen width. The 16-pixel strip from y 19 is repainted before each draw so
        // the old text is wiped, and anchor 20 is the MIDP TOP|LEFT value.
        if (bannerX < 240) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0x3B8AE1);
            g.fillRect(0, 19, 240, 16);
            textRenderer.drawText(g, bannerText2, bannerX, 25, 20, 1);
        }

        // The off-screen test reads Sprite.textWidth after setText is called with the banner
        // string.
        textRenderer.setText(bannerText2);
        if (bannerX + Sprite.textWidth < 0) {
            bannerDeadline = Engine.gameTime + 15000L;
            bannerX = 240;
            dirtyFlags |= 7;
        }
    }

    /** Reset the banner position and delay. */
    private static void resetBanner() {
        // Repeats the end-of-pass restart: redraw bits, a 15000 pause, then the text starts at x
        // 240.
        dirtyFlags |= 7;
        bannerDeadline = Engine.gameTime + 15000L;
        bannerX = 240;
    }

    /**
     * A negative id hides the banner. Otherwise the text is built and the first pass waits 15000
     * game time. If the message has no text between underscores, buildBannerText returns null and
     * the banner stays hidden.
     */
    private static void showBanner(int messageId) {
        if (messageId < 0) {
            bannerText2 = null;
        } else {
            bannerText2 = buildBannerText(messageId);
            bannerDeadline = Engine.gameTime + 15000L;
        }
        // Reset in both branches so a new text never starts in the middle of the strip.
        bannerX = 240;
    }

    /**
     * Records the target of a script event. Exactly one of slots 0 to 2 receives an index,
     * depending on the entry kind. Slots 5 and 6 receive a screen anchor shifted by (posX, posY),
     * and slot 4 receives the tile.
     */
    private static void prepareEvent(int actorIndex, int posX, int posY, int tileIndex) {
        // Clear the three target slots first so a target left over from an earlier event is not
        // read as part of this one.
        eventParams[0] = -1;
        eventParams[1] = -1;
        eventParams[2] = -1;

        // With a negative index only the tile is stored; slots 5 to 8 keep their earlier values
        // and eventReady is not touched.
        if (actorIndex >= 0) {
            // Clamping keeps an index from the script inside entityData.
            actorIndex = Engine.clamp(actorIndex, 0, Engine.entityCount - 1);
            short[] entry = Engine.entityData[actorIndex];

            // Entries with a sprite are placed at their stored coordinates. Positions are fixed
            // point with 8 fraction bits, hence the shift.
            if (Engine.hasSprite(entry[0])) {
                eventParams[1] = (short) actorIndex;
                Sprite2 anim = Engine.entities[actorIndex];
                anim.posX = entry[2] << 8;
                anim.posY = entry[3] << 8;

                int[] bbox = anim.computeBounds();
                // (left + right) >> 9 is the horizontal centre in whole pixels. With bbox[0] =
                // 0x1000 (16 px) and bbox[2] = 0x3000 (48 px), 0x4000 >> 9 = 32. The y coordinate
                // uses the box top.
                eventParams[5] = (short) (((bbox[2] + bbox[0]) >> 9) + posX);
                eventParams[6] = (short) ((bbox[1] >> 8) + posY);
            } else if (Engine.isActorEntry(entry[0])) {
                eventParams[0] = (short) Engine.actorIndexOf(entry[5]);
                Actor actor = actors[eventParams[0]];
                int[] proj = { 0, 0 };
                Engine.projectPoint(actor.position[0], actor.position[1], proj);
                eventParams[5] = (short) (proj[0] + posX);
                // Raised by 0x42 (66) pixels above the projected point.
                eventParams[6] = (short) (proj[1] - 0x42 + posY);
            } else {
                // Any other entry is anchored 22 pixels right and 27 pixels up from its stored
                // coordinates.
                eventParams[2] = (short) actorIndex;
                eventParams[5] = (short) (entry[2] + 0x16 + posX);
                eventParams[6] = (short) (entry[3] - 0x0B - 0x10 + posY);
                // Only this plain kind updates lastActorIndex.
                if (eventParams[2] >= 0) lastActorIndex = eventParams[2];
            }

            // eventParams[7..8] = anchor offsets
            eventParams[7] = (short) posX;
            // Slots 7 and 8 keep the raw offsets, which are also folded into the anchor above.
            eventParams[8] = (short) posY;
            eventReady = true;
        }
        // Written even when no target was given, so a script can change only the tile.
        eventParams[4] = (short) tileIndex;
    }

    private static void setEventStatus(int status) {
        eventParams[3] = (short) status;
    }

    /** Extract the text between the first and last underscore of the message. */
    private static String buildBannerText(int messageId) {
        String text;
        // 95 is '_' in ASCII; the message's first and last underscores bound the banner text.
        int first   = (text = GloftPSID.getMessage(messageId)).indexOf(95);
        int last    = text.lastIndexOf(95);
        // One underscore gives first == last, and none gives -1, so either case returns null. For
        // "Hi _Find the key_ now" the result is "...Find the key...", with newlines turned into
        // spaces.
        if (first >= 0 && last >= 0 && last > first) {
            return new StringBuffer()
                    .append("...")
                    .append(text.substring(first + 1, last).replace('\n', ' '))
                    .append("...")
                    .toString();
        }
        return null;
    }

    /**
     * Draws on screenGraphics with the last three draw arguments set to 0.
     */
    static void drawSprite(Sprite sprite, int x, int y, int mode) {
        sprite.draw(screenGraphics, x, y, mode, 0, 0, 0);
    }


    /**
     * Return the cached requirement for a slot, computed once from a stat of
     * actors[0] plus a bonus and capped by {@code Actor.statCap}.
     * Returns -1 for unknown slots.
     */
    private static int getCachedStat(int slot) {
        // Slot 0 uses stat 25, slot 1 stat 24, slots 2 and 3 stat 16, and slots 4 and 5 stat 28,
        // each capped by statCap(stat, 3).
        int cached = -1;

        // bonus per slot, doubled
        int base;
        // After doubling, the bonus is 4 for slots 2 and 3 and 10 for the others.
        switch (slot) {
            case 0: base = 5; break;
            case 1: base = 5; break;
            case 2: base = 2; break;
            case 3: base = 2; break;
            case 4: base = 5; break;
            case 5: base = 5; break;
            default: base = 5; break;
        }
        base *= 2;

        switch (slot) {
            case 0:
                if (cachedHealth < 0) {
                    // Example: with stats[25] = 30 the value is 40, unless statCap(25, 3) is
                    // lower. Once stored it is returned unchanged, even if the stat later changes,
                    // until a caller sets it back to -1.
                    cachedHealth = actors[0].stats[25] + base;
                    int HP = Actor.statCap(25, 3);
                    if (cachedHealth > HP) cachedHealth = HP;
                }
                cached = cachedHealth;
                break;

            case 1:
                if (cachedPower < 0) {
                    cachedPower = actors[0].stats[24] + base;
                    int Pwr = Actor.statCap(24, 3);
                    if (cachedPower > Pwr) cachedPower = Pwr;
                }
                cached = cachedPower;
                break;

            case 2:
                if (cachedSpeed < 0) {
                    cachedSpeed = actors[0].stats[16] + base;
                    int SPD = Actor.statCap(16, 3);
                    if (cachedSpeed > SPD) cachedSpeed = SPD;
                }
                cached = cachedSpeed;
                break;

            case 3:
                if (cachedDefense < 0) {
                    cachedDefense = actors[0].stats[16] + base;
                    int DEF = Actor.statCap(16, 3);
                    if (cachedDefense > DEF) cachedDefense = DEF;
                }
                cached = cachedDefense;
                break;

            case 4:
                if (cachedLuck < 0) {
                    cachedLuck = actors[0].stats[28] + base;
                    int LCK = Actor.statCap(28, 3);
                    if (cachedLuck > LCK) cachedLuck = LCK;
                }
                cached = cachedLuck;
                break;

            case 5:
                if (cachedMagic < 0) {
                    cachedMagic = actors[0].stats[28] + base;
                    int MAG = Actor.statCap(28, 3);
                    if (cachedMagic > MAG) cachedMagic = MAG;
                }
                cached = cachedMagic;
                break;

            default:
                cached = -1;
                break;
        }
        return cached;
    }

    /** True when none of the given bits are set in modeFlags. */
    static boolean isFlagClear(int gate) { return (modeFlags & gate) == 0; }

    /** Release the loaded script arrays. */
    private static void releaseScriptData() {
        // Each row is nulled before the outer array. Once scriptCodes or scriptOps is null,
        // runScript returns false until the arrays are loaded again.
        if (scriptCodes != null) {
            for (int i = 0; i < scriptCodes.length; i++) scriptCodes[i] = null;
            scriptCodes = null;
        }
        if (scriptOps != null) {
            for (int i = 0; i < scriptOps.length; i++) scriptOps[i] = null;
            scriptOps = null;
        }
    }

    /** Set {@code currentScene} and sync to {@code flags[3]}. */
    private static void setScene(int scene) {
        // Only Engine.flags receives the change; modeFlags is left as it is, so any change of
        // pending bits is up to the caller.
        currentScene = scene;
        if (Engine.flags != null) {
            // flags[3] holds the scene as a byte, and flags[31] is cleared (opcode 10 sets it).
            Engine.flags[3]  = (byte) currentScene;
            Engine.flags[31] = 0;
            applyFlags(modeFlags, Engine.flags, 19);
        }
    }

    /** Load modeFlags from the scene table if empty and sync them to Engine.flags at offset 19. */
    static void applyScene() {
        // Scene 21 has no mask, so it is neither loaded nor synced.
        if (currentScene == 21) return;
        // The scene's initial bits are loaded only when none are pending; bits still pending from
        // an earlier run are kept.
        if (modeFlags == 0 && currentScene >= 0) {
            modeFlags = sceneMasks[currentScene];
        }
        applyFlags(modeFlags, Engine.flags, 19);
    }

    /** Reset to the initial scene (0 on first run, else 6) and clear modeFlags. */
    private static void resetScene() {
        // setScene copies the still-pending bits into Engine.flags before they are cleared here.
        setScene(Engine.firstRun ? 0 : 6);
        modeFlags = 0;
    }

    /**
     * Run the script bound to the given bit of the current scene.
     * Returns true when every command completed.
     */
    private static boolean runScript(int sceneIndex, int stateFlag) {
        // A script runs only when its scene is current, its bit is pending, scripts are enabled
        // and the script arrays are loaded.
        if (currentScene != sceneIndex) return false;
        if ((modeFlags & stateFlag) == 0) return false;
        if (disabled) return false;
        if (scriptCodes == null || scriptOps == null) return false;

        // allDone goes false when a stop opcode fires or an opcode is unknown. skipRest keeps the
        // bit pending even when all rows ran.
        boolean allDone = true;
        boolean skipRest = false;
        // Entry to show after the loop; -1 means none, and a later row overwrites an earlier
        // choice.
        short stringArgId = -1;

        // 1. Find which script column this bit activates
        int bitPos = -1;
        // The script index is the rank of stateFlag's lowest set bit among the set bits of the
        // scene mask. With mask 0b10110 (bits 1, 2, 4) and stateFlag 16, the counter reaches 0, 1
        // and then 2, so bitPos = 2.
        int scriptMask = sceneMasks[sceneIndex];       // individual bits in scene mask
        int curIdx = -1;
        for (int i = 0; i < 32; i++) {
            int bit = 1 << i;
            if ((bit & scriptMask) != 0) curIdx++;
            if ((bit & stateFlag) != 0) {
                // A bit that is not in the mask gives -1, and the call ends before anything runs.
                bitPos = ((bit & scriptMask) != 0) ? curIdx : -1;
                break;
            }
        }
        if (bitPos < 0) return false;   // not in scene mask — nothing to do

        // 2. Make sure the scene buffers are loaded
        byte[] scenes = { 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 1, 2, 1, 2, 0, 0, 1, 1, 1, 3 };
        // 0x1486 in cellFlags holds -1 when opcode 7 has asked for a reload, so the buffers are
        // allocated again before the next script runs.
        if (cellFlags == null || cellFlags[0x1486] == -1) {
            allocateBuffers();
        }

        // 3. Read script range from scriptCodes
        byte scene = scenes[sceneIndex];
        // The scenes table maps each of the 21 scene indexes to a script group.
        short scriptStart = scriptCodes[scene][bitPos];
        // The last script of a group ends where the next group begins. For example, if
        // scriptCodes[1] = {10, 14} and bitPos = 1, rows 14 up to scriptCodes[2][0] are run.
        short scriptEnd   = (bitPos + 1 < scriptCodes[scene].length)
                ? scriptCodes[scene][bitPos + 1]
                : scriptCodes[scene + 1][0];
        int scriptCount = scriptEnd - scriptStart;

        drawHud = false; // reset hud flag for this script
        boolean resetMap = false; // true if scene change triggered

        // 4. Dispatch commands
        for (int i = 0; i < scriptCount; i++) {
            // Every row is dispatched on its opcode; unknown opcodes mark the run incomplete but
            // do not stop the loop.
            switch (scriptOps[scriptStart + i][0]) {
                case -1: /* noop */ break;

                case 0: // flags[arg1] = arg2
                    Engine.flags[scriptOps[scriptStart + i][1]] =
                            (byte) scriptOps[scriptStart + i][2];
                    break;

                case 1: // event status
                    setEventStatus(scriptOps[scriptStart + i][1]);
                    break;

                case 2: // prepare event
                    prepareEvent(scriptOps[scriptStart + i][1],
                            scriptOps[scriptStart + i][2],
                            scriptOps[scriptStart + i][3],
                            scriptOps[scriptStart + i][4]);
                    break;

                // A row longer than two values also sets drawHud, which was cleared before the
                // loop.
                case 3: // entry to show; a longer command also enables the HUD
                    stringArgId = scriptOps[scriptStart + i][1];
                    if (scriptOps[scriptStart + i].length > 2) drawHud = true;
                    break;

                case 4: { // stop if the bits are set; a longer command gives them shifted by 8
                    int v = scriptOps[scriptStart + i][1];
                    // Example: argument 3 in a three-value row tests 0x300.
                    if (scriptOps[scriptStart + i].length > 2) v <<= 8;
                    if ((modeFlags & v) != 0) {
                        // Moving i to the end ends the loop, and allDone = false keeps the bit
                        // pending so the script can run again.
                        i = scriptCount;
                        allDone = false;
                    }
                    break;
                }

                case 5: // stop if the bits are clear
                    if ((modeFlags & scriptOps[scriptStart + i][1]) == 0) {
                        i = scriptCount;
                        allDone = false;
                    }
                    break;

                case 6: // change scene
                    setScene(scriptOps[scriptStart + i][1]);
                    resetMap = true;
                    break;

                case 7: // update slot and mark the buffers for reload
                    updateSlot(scriptOps[scriptStart + i][1]);
                    cellFlags[0x1486] = -1;
                    break;

                case 8:
                    Actor.flagBits[scriptOps[scriptStart + i][1]] =
                            (byte) scriptOps[scriptStart + i][2];
                    break;

                case 9:
                    Actor.levelFlags[scriptOps[scriptStart + i][1]] =
                            (byte) scriptOps[scriptStart + i][2];
                    break;

                case 10:
                    Engine.flags[31] = (byte) (scriptOps[scriptStart + i][1] == 1 ? 1 : 0);
                    break;

                case 11: // apply effect to an actor
                    actors[scriptOps[scriptStart + i][1]].applyEffect(
                            scriptOps[scriptStart + i][2],
                            scriptOps[scriptStart + i][3],
                            scriptOps[scriptStart + i][4]);
                    break;

                case 12: // keep the bit set
                    skipRest = true;
                    break;

                case 13: { // subcommands
                    int sub = scriptOps[scriptStart + i][1];
                    switch (sub) {
                        case 0:
                            loadLevel(scriptOps[scriptStart + i][2],
                                    scriptOps[scriptStart + i][3],
                                    scriptOps[scriptStart + i][4] > 0);
                            break;
                    }
                    break;
                }

                case 14: { // clear bits of modeFlags
                    if (scriptOps[scriptStart + i].length == 2) {
                        modeFlags &= ~scriptOps[scriptStart + i][1];
                    } else {
                        // longer command: bits are shifted by 8
                        int bit = (scriptOps[scriptStart + i][1] & 0xFFFF) << 8;
                        // The mask is read as unsigned 16 bits before the shift. Argument 1 in a
                        // three-value row clears bit 0x100.
                        modeFlags &= ~bit;
                    }
                    break;
                }

                case 15: // scene-specific checks
                    switch (sceneIndex) {
                        case 2:
                            if (stateFlag == 2) {
                                clearScreen();
                                // move the clock to the next 9:00 of the in-game day
                                long now = Engine.gameTime;
                                // One in-game day is 1440000 game time, so 540000 is 9:00. At day
                                // 3, 10:00 (4920000) the day starts at 4320000, and 4860000 is
                                // earlier than now, so the clock moves to 6300000, 9:00 on day 4.
                                long dayStart = now / 1440000L * 1440000L;
                                Engine.gameTime = dayStart + 540000L;
                                if (Engine.gameTime < now)
                                    Engine.gameTime += 1440000L;
                                // Resting changes four of the player's stats and clears flags[30]
                                // and every pending bit; step 6 clears modeFlags again for bit 2.
                                Actor restPlayer = actors[0];
                                restPlayer.adjustStat(22, -100);
                                restPlayer.adjustStat(19, -40);
                                restPlayer.adjustStat(13, 100);
                                restPlayer.adjustStat(23, -100);
                                Engine.flags[30] = 0;
                                modeFlags = 0;
                            } else if (stateFlag == 8) {
                                if ((modeFlags & 4) == 0) {
                                    stringArgId = 3;
                                } else {
                                    stringArgId = 0x41;
                                    skipRest = true;
                                }
                            }
                            break;
                        case 4:
                            if (stateFlag == 128) {
                                if (actors[0].stats[27] >= 70) {
                                    stringArgId = 0x15;
                                } else {
                                    stringArgId = 0xA3;
                                    skipRest = true;
                                }
                            }
                            break;
                        case 7:
                            if (stateFlag == 32) {
                                if ((modeFlags & 0x10) == 0) {
                                    stringArgId = 0x6F;
                                } else {
                                    stringArgId = 0x7D;
                                    skipRest = true;
                                }
                            } else if (stateFlag == 4096) {
                                if (choiceIndex == 0) {
                                    stringArgId = 0x85;
                                    modeFlags &= ~0x800;
                                } else {
                                    stringArgId = 0x86;
                                    skipRest = true;
                                }
                            } else if (stateFlag == 8192) {
                                // first text argument is the player name
                                dialogText[0] = playerName;
                                if (choiceIndex == 0) {
                                    stringArgId = 0x87;
                                } else {
                                    stringArgId = 0x1F;
                                }
                            }
                            break;
                        case 11:
                            if (stateFlag == 64) {
                                stringArgId = 0x79;
                            } else if (stateFlag == 256) {
                                // The bit stays pending while bit 0x40 is set or stat 16 is below
                                // the cached requirement for slot 2.
                                if ((modeFlags & 0x40) != 0
                                        || actors[0].stats[16] < getCachedStat(2)) {
                                    skipRest = true;
                                } else {
                                    stringArgId = 0x7B;
                                    // After a success the cached requirement is dropped, so the
                                    // next check computes it again from the current stat.
                                    cachedSpeed = -1; // invalidate for next use
                                }
                            }
                            break;
                        case 12:
                            if (stateFlag == 4) {
                                if (actors[0].stats[28] >= getCachedStat(5)) {
                                    stringArgId = 0xA6;
                                    cachedMagic = -1;
                                } else {
                                    stringArgId = 0x93;
                                    skipRest = true;
                                }
                            }
                            break;
                        case 14:
                            if (stateFlag == 512) {
                                if ((modeFlags & 0x100) == 0) {
                                    stringArgId = 0x8C;
                                } else {
                                    stringArgId = 0x8B;
                                    skipRest = true;
                                }
                            }
                            break;
                        case 17:
                            if (stateFlag == 512) {
                                if (actors[0].stats[28] >= getCachedStat(4)) {
                                    stringArgId = 0x6D;
                                    cachedLuck = -1;
                                } else {
                                    stringArgId = 0x6C;
                                    skipRest = true;
                                }
                            }
                            break;
                    }
                    break;

                case 16: { // set actor state to -2
                    short actorIdx = scriptOps[scriptStart + i][1];
                    if (actors[actorIdx] != null) {
                        actors[actorIdx].state = -2;
                    }
                    break;
                }

                case 17: { // message depending on difficulty
                    // Difficulty 1 uses 816 and 2 uses 817; any other value, including 0, uses
                    // 815.
                    int msgId = 815;
                    if (difficulty == 1) msgId = 816;
                    else if (difficulty == 2)   msgId = 817;

                    // choiceIndex is reset for every difficulty below 2, including negative
                    // values.
                    if (difficulty < 2) choiceIndex = 0;

                    enqueueMessage(GloftPSID.getMessageText(msgId), 0xDC, 0, false);
                    pendingAction = 1;
                    break;
                }

                case 18:
                    Actor.doneFlags[scriptOps[scriptStart + i][1]] = 1;
                    break;

                case 19: {
                    // arg1 >= 10 sets all ten flags; otherwise clear them and
                    // set only those listed in the arguments
                    byte clearAll = (byte) (scriptOps[scriptStart + i][1] >= 10 ? 1 : 0);
                    // For example, arg1 = 12 sets all ten flags to 1. The row {19, 2, 5} sets
                    // flags 2 and 5 to 1 and the rest to 0.
                    for (int j = 0; j < 10; j++) {
                        Actor.flagBits[j] = clearAll;
                    }
                    if (clearAll == 0) {
                        // Starting at 1 means the first argument is itself one of the flags set;
                        // values outside 0 to 9 are skipped.
                        for (int j = 1; j < scriptOps[scriptStart + i].length; j++) {
                            if (scriptOps[scriptStart + i][j] >= 0
                                    && scriptOps[scriptStart + i][j] < 10) {
                                Actor.flagBits[scriptOps[scriptStart + i][j]] = 1;
                            }
                        }
                    }
                    break;
                }

                default:
                    allDone = false;
                    break;
            }
        }

        // 5. Show the selected entry, if any
        if (stringArgId >= 0) {
            // Only the entry chosen last is shown, once, after every row has run.
            loadEntryById(stringArgId);
        }

        // 6. When all commands ran and none kept the bit, clear it
        if (allDone && !skipRest) {
            // The cleared bit is copied back into Engine.flags from offset 19.
            modeFlags &= ~stateFlag;  // clear bit
            if (Engine.flags != null) applyFlags(modeFlags, Engine.flags, 19);
            // Bit 2 is the rest script, and finishing it drops every pending bit.
            if (stateFlag == 2) {
                modeFlags = 0;
            }
        }
        // The arrays are released only after the loop, because later rows of the same script still
        // read scriptOps; the next runScript returns false until they are loaded again.
        if (resetMap) {
            // Scene changed — release loaded script arrays.
            releaseScriptData();
        }
        // The result reports whether every row ran, even when skipRest kept the bit pending.
        return allDone;
    }

    /** Call {@code handleCommand} with the last two arguments set to -1. */
    public static int runSimpleScript(int scene, int stateFlag) {
        // Both this wrapper and the one below pass -1 for each argument they leave out.
        return handleCommand(scene, stateFlag, -1, -1);
    }

    private static int runScriptWithOffset(int scene, int stateFlag, int arg) {
        return handleCommand(scene, stateFlag, arg, -1);
    }

}
