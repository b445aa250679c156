/*
 * Runs one level of a three-lane timing game and holds the screen-wide static state that the rest
 * of the program reads and writes. Notes come from pathData, where each note is a triple of start
 * time, lane and end time. Each call to renderLevel reads the keys, judges presses and releases
 * against the current note, moves a meter sprite, draws the notes that fall within the next 5000
 * ms, and then advances playTime by accumulatedTime. After the last note ends, the level clears
 * itself and passes the meter result on. The other methods reset defaults or tear the level down.
 */
package PSID;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    static byte[][] resourceData;
    static long lastTime;
    static int screenState;
    static int nextState;
    static int[] stateValues;
    static Sprite2[] backgroundSprites;
    static Sprite2[] menuSprites;
    static int actionTimer;
    static int frameCounter;
    static int selectedIndex;
    static boolean needsRepaint;
    static int menuPosition;
    static SpriteSheet textRenderer;
    static String[] textLines;
    static int scrollOffset;
    static short levelNumber;
    static int cursorX;
    static int cursorY;
    static int dirtyFlags;
    static int delayTicks;
    static boolean autoFire;
    /**
     * Timing windows in ms, indexed 0 to 3; a judgement is the first index whose window around the
     * target time holds playTime, and 4 means none did.
     */
    static final int[] thresholds;
    /**
     * Meter change for each judgement index 0 to 4, added to sprites3[1].x in 8-bit fixed point.
     */
    static final byte[] deltaTable;
    /**
     * Flat list of note triples; loadStep points at the note being judged and loadIndex just past
     * the last note close enough to draw.
     */
    static int[] pathData;
    static int loadStep;
    static int loadIndex;
    static boolean inPhrase;
    static int playTime;
    static SpriteSheet[] layers;
    static Sprite2[] sprites3;
    static int activeLane;
    /**
     * Previous frame's key state per lane, so a press or release is handled only on the frame it
     * changes.
     */
    static boolean[] laneHeld;
    static boolean hitGood;
    static boolean gameOver;
    static int failStreak;
    static int focusedItem;
    static int hitStreak;
    static String hintText;
    static int blinkCounter;
    static int difficulty;
    static boolean musicOn;
    static boolean sfxOn;
    static boolean vibrateOn;
    static boolean showHelp;
    static boolean debugMode;
    static boolean fullScreen;
    static int barWidth;
    static Graphics screenGraphics;
    static byte[] keyStates;
    static long accumulatedTime;

    /**
     * Judging runs before drawing, and the clock moves only at the end, so every check in one
     * frame uses the same playTime.
     */
    private static void renderLevel(Graphics g)
    {

        int laneHit = -1;
        int laneMiss = -1;

        final Sprite2 hitFlash = sprites3[6];

        // A negative state for key 14 leaves the level at once, before any note is touched.
        if (keyStates[14] < 0) {
            clearLevel();
            nextState = -1;
            dirtyFlags |= 0x7F;
            actionTimer = 32;
            GloftPSID.changeScreen(3);
            return;
        }
        if (playTime == 0) {
            GloftPSID.playSound(Engine.gameplayTrack, 1);
            resetSelectKey();
        }

        if (loadStep < pathData.length) {
            // Keys 3, 5 and 4 map to lanes 0, 1 and 2; sprite x values are pixels shifted left by
            // 8, so lane 1 sits at (150+32)<<8.
            final int[] lanes = {keyStates[3], keyStates[5], keyStates[4]};
            for (int i = 0; i < 3; i++) {
                if (lanes[i] > 0 && !laneHeld[i]) {
                    activeLane = i;
                    sprites3[4].x = (150 + 32 * i) << 8;
                    hitFlash.x = sprites3[4].x;
                    // Only the current note and the one after it are tested, so a press can hit
                    // the next note early while the current one is still live.
                    for (int j = loadStep; j <= loadStep + 3 && j < pathData.length; j += 3) {
                        laneHit = 4;
                        // The current note is skipped once it has already been hit or the next
                        // note has been taken.
                        if (i != pathData[j + 1] || (inPhrase || hitGood) && j == loadStep) {
                            continue;
                        }
                        // Find the tightest timing window that contains the press
                        for (laneHit = 0; laneHit < 4 && (pathData[j] - thresholds[laneHit] > playTime || playTime > pathData[j] + thresholds[laneHit]); laneHit++)
                            ;
                        if (laneHit < 3) {
                            if (j == loadStep) {
                                hitGood = true;
                                break;
                            }
                            // Taking the next note early while the current one was never hit
                            // clears hitStreak.
                            if (!hitGood) {
                                hitStreak = 0;
                            }
                            inPhrase = true;
                            hitGood = true;
                        }
                    }
                }
                else if (lanes[i] <= 0 && laneHeld[i]) {
                    activeLane = -1;
                    int j = loadStep;
                    if (inPhrase) {
                        j += 3;
                    }
                    // Only notes lasting at least 510 ms have a release to judge; the next note is
                    // used instead if it was already taken.
                    if (j < pathData.length && pathData[j + 2] - pathData[j] >= 510) {
                        laneMiss = 4;
                        if (i == pathData[j + 1] && !gameOver) {
                            // Timing window of the release against the end of a held note
                            for (laneMiss = 0; laneMiss < 4 && (pathData[j + 2] - thresholds[laneMiss] > playTime || playTime > pathData[j + 2] + thresholds[laneMiss]); laneMiss++)
                                ;
                            if (laneMiss < 3) {
                                gameOver = true;
                                if (laneMiss <= 1) {
                                    sprites3[4].x = (150 + 32 * i) << 8;
                                }
                            }
                        }
                    }
                }
                laneHeld[i] = lanes[i] > 0;
            }
        }
        else {
            activeLane = -1;
        }
        // A note not hit within thresholds[2] after its start is marked as handled, so later
        // presses cannot score it, and hitStreak is set to 1.
        if (loadStep < pathData.length && (hitStreak == 0 || !hitGood && !inPhrase) && playTime > pathData[loadStep] + thresholds[2]) {
            if (!inPhrase) {
                hitGood = true;
                gameOver = true;
            }
            hitStreak = 1;
        }
        // Shows the miss feedback once, using the worst index 4, and moves hitStreak to 2 so it
        // does not repeat.
        if (hitStreak == 1 && laneHit < 0 && hitFlash.x <= 0) {
            laneHit = 4;
            hitFlash.x = (150 + 32 * pathData[loadStep + 1]) << 8;
            hitStreak++;
        }

        // A hit note is retired as soon as its end time passes, and an unhit one thresholds[2]
        // later. The flags survive only when the next note was already taken, because they then
        // belong to it.
        if (loadStep < pathData.length && ((inPhrase || !inPhrase && hitGood) && playTime > pathData[loadStep + 2] || (inPhrase || !inPhrase && !hitGood) && playTime > pathData[loadStep + 2] + thresholds[2])) {
            if (!inPhrase) {
                hitGood = false;
                gameOver = false;
            }
            inPhrase = false;
            if (hitStreak >= 0) {
                sprites3[5].frame = -1;
                sprites3[5].setAnimation(13);
                sprites3[5].x = (150 + 32 * pathData[loadStep + 1]) << 8;
                hitStreak = -1;
            }
            loadStep += 3;
        }
        // Notes enter the drawn range 5000 ms before their start, at most one per frame.
        if (loadIndex < pathData.length && playTime >= pathData[loadIndex] - 5000) {
            loadIndex += 3;
        }
        if (laneHit >= 0 || laneMiss >= 0) {
            if (laneHit >= 0) {
                sprites3[1].x += deltaTable[laneHit] << 8;
            }
            if (laneMiss >= 0 && deltaTable[laneMiss] > 0) {
                sprites3[1].x += deltaTable[laneMiss] << 8;
            }
            // Keeps the meter between 14 px (3584) and 226 px (57856).
            if (sprites3[1].x > 57856) {
                sprites3[1].x = 57856;
            }
            if (sprites3[1].x < 3584) {
                sprites3[1].x = 3584;
            }
            // A plain release with a poor judgement changes no text; otherwise index 0 picks
            // string 872, 1 or 2 picks 873, and anything else picks 874.
            if (laneHit < 0 && laneMiss > 1) {}
            else if (laneHit == 0 || laneMiss == 0) {
                hintText = GloftPSID.getString(872);
            }
            else if (laneHit == 1 || laneHit == 2 || laneMiss == 1) {
                hintText = GloftPSID.getString(873);
            }
            else {
                hintText = GloftPSID.getString(874);
            }
        }
        // Render layers
        sprites3[0].paint(g);
        sprites3[1].paint(g);
        if (activeLane >= 0) {
            sprites3[4].paint(g);
            sprites3[4].nextFrame();
        }
        sprites3[2].paint(g);

        final Sprite2 noteSprite = sprites3[3];
        // Draws from the newest loaded note back to the current one. Each note falls 147 px over
        // 5000 ms: one 2500 ms away gives 184 - 2500*147/5000 = 184 - 73 = 111, and one due now
        // sits at 184.
        for (int ping = loadIndex - 3; ping >= loadStep; ping -= 3) {
            final int lane = pathData[ping + 1];
            final int tmpTime = pathData[ping];
            int y = 184 - Math.max(0, tmpTime - playTime) * 147 / 5000;
            int x = 150 + 32 * lane;
            noteSprite.setAnimation(3 + lane);
            noteSprite.x = x << 8;
            noteSprite.y = y << 8;
            noteSprite.paint(g);
            final int tmpDur = pathData[ping + 2] - pathData[ping];
            if (tmpDur >= 510) {
                // Held note: draw the tail between the head and the end marker
                int y2 = 184 - Math.max(0, pathData[ping + 2] - playTime) * 147 / 5000;
                // Clips the tail to the band from 6 px below the end marker down to row 176.
                final int sw = 176 - (y2 + 6) + 1;
                g.clipRect(0, y2 + 6, 240, sw);
                noteSprite.setAnimation(6 + lane);
                y2 <<= 8;
                // Tail pieces start 8 px above the head and repeat every 10 px (2560) until they
                // reach the end position.
                noteSprite.y -= 512 * 4;
                while (noteSprite.y > y2) {
                    noteSprite.paint(g);
                    noteSprite.y -= 2560;
                }
                g.setClip(0, 38, 240, 138);
                // The end cap is drawn 6 px below the end position, then the clip opens back to
                // the full play area.
                noteSprite.y = y2 + 1536;
                noteSprite.setAnimation(9 + lane);
                noteSprite.paint(g);
                g.setClip(0, 38, 240, 240);
            }
        }
        final Sprite2 ping2 = sprites3[5];
        if (ping2.x > 0) {
            ping2.paint(g);
            if (ping2.isAnimationDone()) {
                ping2.x = 0;
            }
            else {
                ping2.nextFrame();
            }
        }
        if (hitFlash.x > 0) {
            // The hint stays steady for 8 frames, blinks on even counts and is hidden at 15.
            // Resetting to -1 makes the next hint start at 0.
            if (blinkCounter < 8 || (blinkCounter % 2 == 0)) {
                textRenderer.drawString(g, hintText, 182, 215, 3, 0);
            }
            blinkCounter++;
            if (blinkCounter >= 15) {
                hitFlash.x = 0;
                blinkCounter = -1;
            }
        }
        // Frame time is added only after judging and drawing, so the next frame sees the new time.
        playTime += (int) accumulatedTime;
        // The level ends 3000 ms after the last note's end time, which is pathData[loadStep-1]
        // once loadStep has passed the array.
        if (loadStep >= pathData.length && playTime >= pathData[loadStep - 1] + 3000) {
            // The result is the meter's pixel position minus 120, so any position at or right of
            // 120 counts as a pass.
            final int hitValue = (sprites3[1].x >> 8) - 120;
            clearLevel();
            actionTimer = 0;
            // failStreak counts consecutive failures and drops back to -1 after a pass or once it
            // has reached 2.
            if (hitValue >= 0 || failStreak >= 2) {
                failStreak = -1;
            }
            else {
                failStreak++;
            }
            if (hitValue >= 0) {
                Engine.addReward(0, 25, 10, true);
                actionTimer = 7;
            }
            runSimpleScript(17, hitValue);
            focusedItem = -1;
        }
    }
    /**
     * Drops the level's sprites and note data, stops the sound and restores the full 240x320 clip
     * that drawing the notes had narrowed.
     */
    private static void clearLevel() {
        layers[0] = null;
        layers[1] = null;
        for (int i = 8; i >= 0; i--) {
            sprites3[i] = null;
        }
        GloftPSID.stopSound();
        pathData = null;
        Actor.reset(false, 108);
        backgroundSprites[0].setAnimation(0);
        screenGraphics.setClip(0, 0, 240, 320);
    }

    public static String getAssetPath() {
        return "/2";
    }

    private static void resetFlags() {
        musicOn = true;
        sfxOn = false;
        vibrateOn = true;
        showHelp = false;
        debugMode = false;
        fullScreen = false;
        barWidth = 6;
    }

    private static void resetGame() {
        difficulty = 0;
        resetFlags();
        screenState = 2;
        Actor.caption = GloftPSID.getString(0);
        delayTicks = 0;
        nextState = 0;
    }

    private static void finishLevel() {
        screenState = 6;
        GloftPSID.refresh();
        autoFire = true;
    }
}
