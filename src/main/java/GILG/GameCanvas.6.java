package GILG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    static String[] mimeTypes = new String[]{"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    static final int[] stepCounts = new int[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    static int cursor2 = 0;
    static int stage = 0;
    static final int[] downloadSizes = new int[]{195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    static final int[] buttonRows = {0, 2, 10, 16, 29};
    /**
     * Key masks for isHeld and wasReleased, indexed [difficulty2][lane] with five lanes per row.
     */
    static final int[][] chordMasks = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    static int bankSize = 20;
    public static Graphics graphics = null;
    static boolean resumePending;
    static int exitCode;
    SpriteSheet menu;
    public static Thread gameThread;
    static long startTime;
    static long deltaMs;
    static boolean soundOn = false;
    static int cursorDirection = 0;
    static byte[][] pageData = new byte[3][];
    long elapsed;
    static int levelScore;
    public static Sprite activeScreen;
    static Sprite[] sprites = new Sprite[27];
    Sprite currentSprite;
    Sprite[] extraSprites;
    int hintIndex;
    int dropTicks;
    int frameIndex;
    int[] frameDelays;
    static boolean pieceSettled = false;
    int[] gridHeights;
    int[] blockTypes;
    int[] blockRotations;
    int[] blockOffsets;
    int blockCount;
    static int gameState;
    int cellX;
    int cellY;
    int cellW;
    int bestCombo;
    static int difficulty2 = 0;
    static final int[] jumpOffsets = {0, 18, 36, 18, 0};
    static final int[] jumpHeights = {17, 35, 37, 35, 17};
    static int counter;
    int animTimer;
    static boolean musicOn = true;
    int hp;
    int ammo;
    int layoutHeight;
    int boxLeft;
    int animTicks;
    int animPhase;
    static long cashAmount;
    long bestTime;
    boolean hasBest;
    static boolean dirty2;
    int cell;
    /**
     * One short per visible row, 160 rows, with row 142 as the hit line. Lane n keeps a 2-bit
     * state at bit 12 - 2n, bits 2-3 mark a type-5 event and bits 0-1 hold type-6 notes. The
     * states are 0 empty, 1 note head, 2 hold body and 3 hold end.
     */
    short[] grid;
    /**
     * Ten slots in lane pairs: slot 2n is the lower (head) row of lane n's trail and 2n+1 its
     * upper row. -1 means unset.
     */
    int[] intBuf;
    byte[] holdTimers;
    byte[] hitState;
    byte[] laneCueA;
    byte[] laneCueB;
    byte[] laneCueC;
    int dropInterval;
    int colCount2;
    int cellSize;
    static int cameraX;
    int bulletDy;
    int streak = 0;
    int hudX;
    int comboCount2;
    int dropWeight;
    static int highlight;
    int bonusTimer;
    static int cheatLevel;
    static int cheatMode;
    int chainCount;
    static int bannerIndex;
    static int cursorMode;
    int autoMode;
    static int[] hitWindow;
    int blinkTimer2;
    int barWidth;
    static boolean debugMode = false;
    static int eventType;
    static int baselineY = -1;
    int cardDelta;
    boolean hasLives;
    boolean armed;
    int armorLevel;
    int fireRate;
    int dropChance;
    boolean clearOnly;
    int difficulty3;
    int difficulty4;

    /**
     * While a hold is kept down, this adds a per-frame bonus. The hold is dropped when the hit row
     * is empty in this lane and no head cue is present. Multiplying before the integer divide
     * keeps precision, e.g. 10*2*3/10 = 6.
     */
    void updateHold(int i) {
        if (isHeld(chordMasks[difficulty2][i])) {
            if (this.holdTimers[i] > 0) {
                // The shift is by 12 - 2i because additive operators bind tighter than shifts, so
                // lane 0 reads bits 12-13 and lane 4 reads bits 4-5.
                if (((grid[142] >> 12 - (i << 1)) & 3) == 0) {
                    if (this.laneCueA[i] == 0) {
                        this.holdTimers[i] = 0;
                        return;
                    }
                }
                if (soundOn) {
                    this.hintIndex += (10 * this.comboCount2) * this.dropWeight / stageTable[(cursor2 * 6) + 1];
                } else {
                    this.hintIndex += (10 * this.comboCount2) * this.dropWeight / (this.difficulty3 == 0 ? 10 : this.difficulty3 == 1 ? 5 : 1);
                }
                addScore(10);
                return;
            }
            this.holdTimers[i] = 0;
        }
    }

    /**
     * Releasing while the hold end sits on the hit line (state 3) earns the same bonus once. The
     * timer is cleared on any release.
     */
    void releaseHold(int i) {
        if (wasReleased(chordMasks[difficulty2][i])) {
            if (((grid[142] >> 12 - (i << 1)) & 3) == 3) {
                if (soundOn) {
                    this.hintIndex += (comboCount2 * 10) * dropWeight / stageTable[(cursor2 * 6) + 1];
                } else {
                    this.hintIndex += (comboCount2 * 10) * dropWeight / (this.difficulty3 == 0 ? 10 : this.difficulty3 == 1 ? 5 : 1);
                }
            }
            this.holdTimers[i] = 0;
        }
    }

    /**
     * Lanes 0 and 4 are read only when autoMode is nonzero; the middle three are always read.
     */
    void scanLanes() {
        cardDelta = 0;
        for (int i = 0; i < 5; i++) {
            if ((i != 0 && i != 4) || autoMode != 0) {
                updateHold(i);
                handleKeys(i);
                releaseHold(i);
            }
        }
    }

    // Each grid row packs a 2-bit state per lane; the note's type selects the bit pair.
    void setCellState(int note, int row, int state) {
        // Note types map to lanes as 3→0, 0→1, 1→2, 2→3 and 4→4. Type 6 uses bits 0-1 and type 5
        // writes nothing. Each mask clears only its target pair, e.g. 62463 is 0xF3FF for bits
        // 10-11.
        if (this.blockTypes[note] == 0) {
            this.grid[row] = (short) ((this.grid[row] & 62463) | ((state & 3) << 10));
        } else if (this.blockTypes[note] == 1) {
            this.grid[row] = (short) ((this.grid[row] & 64767) | ((state & 3) << 8));
        } else if (this.blockTypes[note] == 2) {
            this.grid[row] = (short) ((this.grid[row] & 65343) | ((state & 3) << 6));
        } else if (this.blockTypes[note] == 3) {
            this.grid[row] = (short) ((this.grid[row] & 53247) | ((state & 3) << 12));
        } else if (this.blockTypes[note] == 4) {
            this.grid[row] = (short) ((this.grid[row] & 65487) | ((state & 3) << 4));
        } else if (this.blockTypes[note] == 6) {
            this.grid[row] = (short) ((this.grid[row] & 65532) | (state & 3));
        }
    }

    /**
     * Ends the level once the clock passes the song length, except when gameState is 4.
     */
    void checkSongEnd() {
        cashAmount += deltaMs;
        // stageTable holds six ints per stage. This code reads +0 as the sound to request, +1 as
        // the score divisor and +2 as the song length.
        int songLength = soundOn ? stageTable[(cursor2 * 6) + 2] : downloadSizes[this.difficulty4];
        if (cashAmount > songLength && gameState != 4) {
            this.fireRate = 48;
            resetLevel();
        }
    }

    /**
     * Rounds the clock down to a multiple of dropInterval, e.g. interval 500 and clock 1730 give
     * 1500. debugMode is set only on the frame that multiple changes. A negative clock yields
     * -dropInterval. dropInterval must be positive or the loop never ends once the clock is
     * nonnegative.
     */
    void advanceTick() {
        this.cellSize = 0;
        debugMode = false;
        while (this.cellSize <= cashAmount) {
            this.cellSize += this.dropInterval;
        }
        this.cellSize -= this.dropInterval;
        if (this.colCount2 != this.cellSize) {
            this.colCount2 = this.cellSize;
            debugMode = true;
        }
    }

    void updateSong() {
        tickAnimation();
        adjustLoop();
        checkSongEnd();
        // The first frame the clock reaches zero starts playback and rewinds the clock to -500 as
        // a lead-in. pieceSettled keeps this to once.
        if (!pieceSettled && cashAmount >= 0) {
            gameState = 2;
            if (soundOn) {
                requestSound(0, stageTable[(cursor2 * 6) + 0]);
            } else {
                requestSound(0, this.difficulty4);
            }
            pieceSettled = true;
            cashAmount = -500;
        }
        // now is the time shown on row 159, 432 ms behind the clock. Each row up adds 24, so
        // hit-line row 142 shows clock - 24 and row 0 shows clock + 3384.
        long now = cashAmount - 432;
        // Skips notes whose end (start + length) is behind now. It stops at the first that is not,
        // so notes must be in time order.
        for (int note = this.animTicks; note < this.blockCount && now > this.gridHeights[note] + this.blockRotations[note]; note++) {
            this.animTicks++;
        }
        // blockOffsets holds (time, type, length) triples in time order. The loop stops at the
        // first event still ahead of now.
        for (int event = this.animPhase; event < this.blockOffsets.length / 3; event++) {
            if (now > this.blockOffsets[(event * 3) + 0] + this.blockOffsets[(event * 3) + 2]) {
                this.animPhase++;
            }
            // An event fires when its time falls in (now - deltaMs, now], so with the clock
            // advancing by deltaMs it fires on one frame only. Type 5 never fires here; it is
            // drawn as a row marker instead. Type 6 also clears bannerIndex and calls loadSound,
            // and type 3 has no effect.
            if (this.blockOffsets[(event * 3) + 1] != 5 && this.blockOffsets[(event * 3) + 0] > now - deltaMs && this.blockOffsets[(event * 3) + 0] <= now) {
                if (this.blockOffsets[(event * 3) + 1] != 6 && this.blockOffsets[(event * 3) + 1] != 3) {
                    if (gameState != 4) {
                        eventType = this.blockOffsets[(event * 3) + 1];
                    }
                } else if (this.blockOffsets[(event * 3) + 1] != 6) {
                    if (gameState != 4) {
                    }
                } else {
                    eventType = 6;
                    bannerIndex = -1;
                    loadSound();
                }
            }
            if (now < this.blockOffsets[(event * 3) + 0]) {
                break;
            }
        }
        long horizon = cashAmount + 3408;
        clearCues();
        // Rebuild the visible grid from the bottom row up, one row per 24 ms.
        for (int row = 159; row >= 0; row--) {
            this.grid[row] = 0;
            for (int event = this.animPhase; event < this.blockOffsets.length / 3 && horizon > this.blockOffsets[(event * 3) + 0]; event++) {
                // Type-5 events within ±12 ms of a row mark bits 2-3, with value 3 for the first
                // event and 1 for the rest.
                if (this.blockOffsets[(event * 3) + 0] > now - 12 && this.blockOffsets[(event * 3) + 0] <= now + 12 && this.blockOffsets[(event * 3) + 1] == 5) {
                    if (event != 0) {
                        this.grid[row] = (short) ((this.grid[row] & 65523) | 4);
                    } else {
                        this.grid[row] = (short) ((this.grid[row] & 65523) | 12);
                    }
                }
            }
            for (int note = this.animTicks; note < this.blockCount && horizon > this.gridHeights[note]; note++) {
                // A length over 75 ms makes a hold: state 2 fills rows strictly inside it, and
                // state 3 marks the row holding its end.
                if (this.blockRotations[note] > 75) {
                    if (this.gridHeights[note] < now && this.gridHeights[note] + this.blockRotations[note] > now) {
                        setCellState(note, row, 2);
                    }
                    if (this.gridHeights[note] + this.blockRotations[note] > now - 12 && this.gridHeights[note] + this.blockRotations[note] <= now + 12) {
                        setCellState(note, row, 3);
                    }
                }
                // This is written after the hold states, so a head on the same row overrides them.
                if (this.gridHeights[note] > now - 12 && this.gridHeights[note] <= now + 12) {
                    setCellState(note, row, 1);
                }
                // Hit line only. This sorts each note by timing against the clock, with W =
                // hitWindow[0]: within ±W/2 gives cue 1, late down to -(W + W/3) gives cue 3, and
                // early up to +W gives cue 2. With W = 120, on time is (clock-60, clock+60), late
                // is [clock-160, clock-60] and early is (clock+60, clock+120].
                if (row == 142) {
                    int hitRange = hitWindow[0];
                    if (note < this.gridHeights.length - 1 && this.blockTypes[note + 1] == this.blockTypes[note] && this.gridHeights[note + 1] - cashAmount < 900 && this.gridHeights[note + 1] - this.gridHeights[note] < 500) {
                        int pairGap = 100;
                    }
                    if (this.gridHeights[note] > cashAmount - (hitWindow[0] >> 1) && this.gridHeights[note] < cashAmount + (hitWindow[0] >> 1)) {
                        setCueFlag(note, 1, this.laneCueA, true);
                        setCue(note, 1, this.laneCueB);
                    } else if (this.gridHeights[note] <= cashAmount - (hitWindow[0] >> 1) && this.gridHeights[note] >= (cashAmount - hitWindow[0]) - (hitWindow[0] / 3)) {
                        setCueFlag(note, 3, this.laneCueA, true);
                        setCue(note, 1, this.laneCueB);
                    } else if (this.gridHeights[note] > cashAmount + (hitWindow[0] >> 1) && this.gridHeights[note] <= cashAmount + hitWindow[0]) {
                        setCueFlag(note, 2, this.laneCueA, true);
                    }
                    // laneCueB is set for any note within ±W, regardless of the finer split above.
                    if (this.gridHeights[note] > cashAmount - hitWindow[0] && this.gridHeights[note] <= cashAmount + hitWindow[0]) {
                        setCue(note, 1, this.laneCueB);
                    }
                    int tailRange = hitWindow[0];
                    if (this.blockRotations[note] > 75) {
                        if (this.gridHeights[note] + this.blockRotations[note] >= cashAmount - (hitWindow[0] >> 1) && this.gridHeights[note] + this.blockRotations[note] <= cashAmount + (hitWindow[0] >> 1)) {
                            setCueFlag(note, 1, this.laneCueC, false);
                        }
                    } else if (this.gridHeights[note] + this.blockRotations[note] > cashAmount - (hitWindow[0] >> 1) && this.gridHeights[note] + this.blockRotations[note] <= cashAmount + (hitWindow[0] >> 1)) {
                        setCueFlag(note, 1, this.laneCueC, false);
                    }
                }
            }
            now += 24;
        }
        advanceTick();
        // frameIndex cycles 0..3, and many draws test frameIndex > 1 to switch frames every two
        // ticks.
        this.frameIndex = (this.frameIndex + 1) & 3;
        // blinkTimer2 runs 0..2*(highlight+1), and drawHud flashes red while it exceeds highlight,
        // so lower levels blink on a shorter cycle.
        if (highlight <= 3) {
            this.blinkTimer2++;
            if (this.blinkTimer2 > (highlight + 1) << 1) {
                this.blinkTimer2 = 0;
            }
        }
    }

    void clearCues() {
        for (int i = 0; i < 5; i++) {
            this.laneCueA[i] = 0;
            this.laneCueB[i] = 0;
            this.laneCueC[i] = 0;
        }
    }

    void setCue(int note, int value, byte[] cues) {
        if (this.blockTypes[note] != 3 && this.blockTypes[note] != 4 && this.blockTypes[note] != 5 && this.blockTypes[note] != 6) {
            cues[this.blockTypes[note] + 1] = (byte) value;
        } else if (this.blockTypes[note] == 3) {
            cues[0] = (byte) value;
        } else if (this.blockTypes[note] == 4) {
            cues[this.blockTypes[note]] = (byte) value;
        }
    }

    /**
     * Works as setCue, but when hit is true and value is nonzero it also marks the lane's hitState
     * as 4 (note in window) unless it is 5. Type 6 instead arms on a hit pass and pays 2000 once
     * on the next non-hit pass while armed.
     */
    void setCueFlag(int note, int value, byte[] cues, boolean hit) {
        if (this.blockTypes[note] != 3 && this.blockTypes[note] != 4 && this.blockTypes[note] != 5 && this.blockTypes[note] != 6) {
            cues[this.blockTypes[note] + 1] = (byte) value;
            if (hit && value != 0 && this.hitState[this.blockTypes[note] + 1] != 5) {
                this.hitState[this.blockTypes[note] + 1] = 4;
            }
        } else if (this.blockTypes[note] != 4 && this.blockTypes[note] != 5 && this.blockTypes[note] != 6) {
            cues[0] = (byte) value;
            if (hit && value != 0 && this.hitState[0] != 5) {
                this.hitState[0] = 4;
            }
        } else if (this.blockTypes[note] != 5 && this.blockTypes[note] != 6) {
            cues[this.blockTypes[note]] = (byte) value;
            if (hit && value != 0 && this.hitState[this.blockTypes[note]] != 5) {
                this.hitState[this.blockTypes[note]] = 4;
            }
        } else if (this.blockTypes[note] == 6) {
            if (hit) {
                this.armed = true;
                this.hasLives = true;
            } else if (this.armed) {
                this.hasLives = false;
                this.armed = false;
                addScore(2000);
            }
        }
    }

    /**
     * Lanes with no head cue this frame are checked here. A lane still at hitState 4 had a note in
     * window and lost it without a hit, which counts as a miss when bestTime is -1. hitState is
     * then cleared, so repeated calls from drawNotes count each miss once.
     */
    void resolveCues() {
        for (int i = 0; i < 5; i++) {
            if (this.laneCueA[i] == 0) {
                if (this.frameDelays[i << 1] == 1 && ((grid[142] >> 12 - (i << 1)) & 3) == 0) {
                    this.frameDelays[i << 1] = -1;
                }
                if (this.hitState[i] == 4 && this.bestTime == -1) {
                    if (gameState == 2) {
                        this.fireRate = 47;
                        this.armorLevel = 30;
                    }
                    registerHit(false, -1);
                    setPaused(false);
                    this.bulletDy++;
                    this.armed = false;
                    this.holdTimers[i] = 0;
                }
                this.hitState[i] = 0;
            }
        }
    }

    /**
     * Misses are ignored when clearOnly is set. Every 8th consecutive hit adds 40*hudX to
     * hintIndex and 20*(streak/8 + 1) score, e.g. 40 at 8 and 60 at 16.
     */
    void registerHit(boolean hit, int mode) {
        if (this.clearOnly && !hit) {
            return;
        }
        updateSpeed(hit);
        if (hit) {
            if (this.hasBest) {
                this.chainCount++;
            }
            this.streak++;
            if (this.streak - ((this.streak / 8) * 8) == 0) {
                // By precedence this is (20*hudX) << 1, i.e. 40*hudX.
                this.hintIndex += 20 * this.hudX << 1;
                addScore(20 * ((this.streak / 8) + 1));
                cheatLevel = 10;
                cheatMode = mode;
                return;
            }
            return;
        }
        this.streak = 0;
    }

    /**
     * Draws each lane's trail from the intBuf pair, clipped from its upper row to its lower row,
     * then clears the pair. Rows map to screen y by fromFixed(row*(boxLeft - (142 - row) + 1)) +
     * 89. With flush, a trail whose head was never found runs to the screen bottom at 240.
     */
    void drawNotes(boolean flush) {
        resolveCues();
        for (int slot = 0; slot < 10; slot += 2) {
            if ((this.intBuf[slot] != -1 || flush) && this.intBuf[slot + 1] != -1) {
                int frame = slot + (this.frameIndex % 2);
                int palette = slot >> 1;
                int centerX = 160;
                this.ammo = fromFixed(this.intBuf[slot + 1] * (this.boxLeft - ((142 - this.intBuf[slot + 1]) + 1)));
                this.ammo += 89;
                int top = this.ammo;
                int bottom;
                if (flush && this.intBuf[slot] == -1) {
                    bottom = 240;
                } else {
                    this.ammo = fromFixed(this.intBuf[slot] * (this.boxLeft - ((142 - this.intBuf[slot]) + 1)));
                    this.ammo += 89;
                    bottom = this.ammo;
                }
                // Once the head reaches the hit line, a held lane extends its trail to the bottom.
                // A still-occupied lane with no tail cue is drawn in the last palette. Otherwise
                // the trail stops at baselineY.
                if (this.intBuf[slot] >= 142 || this.intBuf[slot] == -1) {
                    if (this.holdTimers[slot >> 1] > 0) {
                        frame = 10 + slot + (this.frameIndex > 1 ? 0 : 1);
                        bottom = 240;
                        cursorMode = cursorMode != 2 ? 1 : 2;
                    } else if (((grid[142] >> 12 - (slot >> 1 << 1)) & 3) != 0 && this.laneCueC[slot >> 1] == 0) {
                        if (this.hitState[slot >> 1] == 5 || this.laneCueA[slot >> 1] != 0) {
                            // continue skips the reset below, so this lane's pair stays set for
                            // the next call.
                            continue;
                        }
                        palette = sprites[6].paletteCount - 1;
                        cursorMode = 2;
                        this.armed = false;
                        this.frameDelays[slot] = -1;
                    } else {
                        bottom = baselineY;
                    }
                }
                if (bottom - top > 0) {
                    graphics.setClip(0, top, 320, bottom - top);
                    sprites[6].setPalette(palette);
                    sprites[6].drawFrame(frame, 160, 89, 0);
                }
                this.intBuf[slot] = -1;
                this.intBuf[slot + 1] = -1;
            }
        }
    }

    void drawBoard() {
        cursorMode = 0;
        long now = cashAmount - 432;
        int prev = -1;
        for (int row = 159; row >= 0; row--) {
            if (((grid[row] >> 2) & 3) == 1 || ((grid[row] >> 2) & 3) == 3) {
                graphics.setColor(16777215);
                this.ammo = fromFixed(row * (this.boxLeft - ((142 - row) + 1)));
                computeWidth();
                this.ammo += 89;
                if (prev != -1) {
                    graphics.setColor(9408399);
                    if (prev + (prev - row) >= 160 && ((grid[prev] >> 2) & 3) == 1) {
                        this.ammo = fromFixed((prev + ((prev - row) >> 1)) * (this.boxLeft - ((142 - (prev + ((prev - row) >> 1))) + 1)));
                        computeWidth();
                        this.ammo += 89;
                    }
                    this.ammo = fromFixed((prev - ((prev - row) >> 1)) * (this.boxLeft - ((142 - (prev - ((prev - row) >> 1))) + 1)));
                    computeWidth();
                    this.ammo += 89;
                    if (row - (prev - row) < 0) {
                        this.ammo = fromFixed((row - ((prev - row) >> 1)) * (this.boxLeft - ((142 - (row - ((prev - row) >> 1))) + 1)));
                        computeWidth();
                        this.ammo += 89;
                        if (this.ammo >= 89) {
                        }
                    }
                }
                prev = row;
            }
        }
        for (int i = 0; i < 10; i++) {
            this.intBuf[i] = -1;
        }
        // A hold body already at row 0 extends past the top, so its upper end starts at row 0.
        for (int lane = 0; lane < 5; lane++) {
            if (((grid[0] >> 12 - (lane << 1)) & 3) == 2) {
                this.intBuf[(lane << 1) + 1] = 0;
            }
        }
        if (cursorMode == 1) {
            setPaused(true);
        } else if (cursorMode == 2) {
            setPaused(false);
        }
        graphics.setClip(0, 0, 320, 240);
        if (gameState != 1) {
            for (int lane = -2; lane <= 2; lane++) {
                this.hp = 160;
                // Key bounce: dropTicks = lane+3 shifts that key 5 px left and negates it. On the
                // next frame -(lane+3) shifts it 5 px right and parks dropTicks at -10.
                if (this.dropTicks == lane + 3) {
                    this.hp -= 5;
                    this.dropTicks = -this.dropTicks;
                } else if (this.dropTicks == -(lane + 3)) {
                    this.hp += 5;
                    this.dropTicks = -10;
                }
                if (this.autoMode != 0 || (lane != -2 && lane != 2)) {
                    activeScreen.setPalette(lane + 2);
                } else {
                    activeScreen.setPalette(sprites[5].paletteCount - 2);
                }
                activeScreen.drawFrame(lane + 2, this.hp, 85, 0);
                if (gameState != 4 && gameState != 3 && isHeld(chordMasks[difficulty2][lane + 2])) {
                    activeScreen.drawFrame(lane + 7, this.hp, 85, 0);
                }
            }
        } else {
            drawSlots();
        }
        for (int row = 0; row < 160; row++) {
            for (int lane = 0; lane < 5; lane++) {
                this.cell = (grid[row] >> 12 - (lane << 1)) & 3;
                if (this.cell == 1) {
                    // A trail starts at this head when it is at row 0 or the row above is
                    // occupied. Its upper end defaults to row 0.
                    if (row <= 0 || ((grid[row - 1] >> 12 - (lane << 1)) & 3) != 0) {
                        this.intBuf[lane << 1] = row;
                        if (this.intBuf[(lane << 1) + 1] == -1) {
                            this.intBuf[(lane << 1) + 1] = 0;
                        }
                    }
                    drawNotes(false);
                }
                if (this.cell == 3) {
                    this.intBuf[(lane << 1) + 1] = row;
                    drawNotes(false);
                }
            }
        }
        drawNotes(true);
        graphics.setClip(0, 0, 320, 240);
        for (int row = 0; row < 160; row++) {
            for (int lane = 0; lane < 5; lane++) {
                // Heads at or past the hit line are drawn only while hitState is 4, i.e. still
                // inside the hit window.
                if (((grid[row] >> 12 - (lane << 1)) & 3) == 1 && (row < 142 || (row >= 142 && this.hitState[lane] == 4))) {
                    layoutItem(lane, row);
                    sprites[5].setPalette(lane);
                    // Alternate animation frames sit 33 frames further on in sprites[5].
                    if (dirty2 && this.frameIndex > 1) {
                        this.layoutHeight += 33;
                    }
                    sprites[5].drawFrame(this.layoutHeight, this.hp, this.ammo, 0);
                }
            }
        }
        for (int lane = -2; lane <= 2; lane++) {
            if (this.autoMode == 0 && (lane == -2 || lane == 2)) {
                sprites[5].setPalette(sprites[5].paletteCount - 2);
            } else {
                sprites[5].setPalette(lane + 2);
            }
            if (this.frameDelays[lane + 2 << 1] != -1 && gameState == 2) {
                sprites[5].drawAnimation(this.frameDelays[lane + 2 << 1], this.frameDelays[(lane + 2 << 1) + 1], 160 + lane * 37, baselineY, 0);
            }
            if (musicOn && pieceSettled && this.autoMode == 0 && lane != -2 && lane != 2) {
            }
        }
    }

    void setScreenPhase(int phase) {
        bankSize = phase;
    }

    /**
     * bankSize 20 means no hints. Left hints are drawn at x 10 and right hints at 308.
     */
    void drawButtonHints() {
        if ((sprites[3] == null && exitCode != 0) || bankSize == 20 || exitCode == 5) {
            return;
        }
        if (bankSize == 0 || bankSize == 1 || bankSize == 2) {
            sprites[3].drawFrame(1, 10, 237, 0);
        }
        if (bankSize == 1) {
            sprites[3].drawFrame(0, 10, 240, 0);
        }
        if (bankSize == 4) {
            sprites[3].drawFrame(0, 10, 240, 0);
        }
        if (bankSize == 2 || bankSize == 3) {
            sprites[3].drawFrame(2, 308, 237, 0);
        }
    }

    /**
     * Above 3 the bar grows by barWidth per level, and at 3 or below by a quarter barWidth per
     * level. Fill is in 96ths of the frame width, e.g. barWidth 20 and highlight 2 give 14.
     */
    void drawHud() {
        int fill;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, sprites[8].getFrameHeight(0));
        graphics.setColor(13986304);
        graphics.drawLine(0, sprites[8].getFrameHeight(0), 320, sprites[8].getFrameHeight(0));
        drawFontText(0, sprites[1], new StringBuffer().append("$").append(this.hintIndex).toString(), 318, 0, 24);
        drawFontText(0, sprites[1], new StringBuffer().append("").append(cameraX).toString(), 200 - ((sprites[1].getLineHeight() + (sprites[1].getCharWidth() << 1)) - 2), 0, 17);
        sprites[8].drawFrame(0, 0, 0, 0);
        if (highlight <= 3 && this.blinkTimer2 > highlight) {
            graphics.setColor(16711680);
            graphics.drawRoundRect(0, 0, sprites[8].getFrameWidth(0) - 2, sprites[8].getFrameHeight(0) - 2, 2, 2);
        }
        if (highlight > 3) {
            fill = 4 + (this.barWidth * (highlight - 3));
        } else {
            fill = 4 + ((this.barWidth * highlight) / 4);
        }
        int barX = (fill * sprites[8].getFrameWidth(0)) / 96;
        sprites[8].drawFrame(1, barX - (this.frameIndex > 1 ? 0 : 1), 0, 0);
        if (highlight <= 3 && this.blinkTimer2 > highlight) {
            graphics.setColor(16711680);
            graphics.drawRect(0, 0, 319, 239);
        }
    }

    /**
     * The marker climbs from the track bottom to y 55 as the clock nears the song length and is
     * clamped at 55 after that. Dividing the fixed-point clock by the length first keeps the
     * fraction.
     */
    void drawProgress() {
        int markerY;
        if (cashAmount < 0) {
            markerY = 55 + (sprites[8].getFrameHeight(2) - 4);
        } else if (soundOn) {
            markerY = 55 + (sprites[8].getFrameHeight(2) - 4) - fromFixed((toFixed((int) cashAmount) / stageTable[(cursor2 * 6) + 2]) * (sprites[8].getFrameHeight(2) - 4));
        } else {
            markerY = 55 + (sprites[8].getFrameHeight(2) - 4) - fromFixed((toFixed((int) cashAmount) / downloadSizes[this.difficulty4]) * (sprites[8].getFrameHeight(2) - 4));
        }
        if (markerY < 55) {
            markerY = 55;
        }
        sprites[8].drawFrame(2, sprites[8].getFrameWidth(3), 55, 0);
        sprites[8].drawFrame(3, sprites[8].getFrameWidth(3) - 1, markerY + 2, 0);
    }

    void drawMenu() {
        int x = 288;
        if (this.bonusTimer == 6000 || dirty2) {
            // Jitter offsets are 0, 1, -1 and -2 over frameIndex 0..3.
            x += this.frameIndex > 1 ? -this.frameIndex + 1 : this.frameIndex;
        }
        this.extraSprites[0].drawFrame(0, x, 85, 0);
        // With bonusTimer 3000 and an 80 px frame, this gives 40 px, revealed upward from y 85 +
        // h/2.
        int fillHeight = (this.bonusTimer * this.extraSprites[1].getFrameHeight(0)) / 6000;
        graphics.setClip(0, 85 + (this.extraSprites[1].getFrameHeight(0) >> 1) + -fillHeight, 320, fillHeight);
        if (this.bonusTimer == 6000) {
            x -= (this.frameIndex > 1 ? -this.frameIndex + 1 : this.frameIndex) << 1;
        }
        this.extraSprites[1].drawFrame(0, x, 85, 0);
        graphics.setClip(0, 0, 320, 240);
        if (gameState != 2) {
            return;
        }
        // While the meter is full during play, string 49 shows for 40 frames and then string 50.
        // dropChance -1 re-arms the countdown once the meter is no longer full.
        if (this.bonusTimer == 6000) {
            if (this.dropChance == -1) {
                this.dropChance = 40;
            }
            if (this.dropChance > 0) {
                this.dropChance--;
                Sprite font = sprites[2];
                String text = stringAt(49);
                Graphics g1 = graphics;
                Graphics g2 = graphics;
                drawWrappedFontText(0, font, text, 160, 60, 2 | 1);
                return;
            }
            Sprite promptFont = sprites[2];
            String promptText = stringAt(50);
            int textY = (60 - (sprites[2].getLineHeight() << 1)) + 30;
            Graphics g3 = graphics;
            Graphics g4 = graphics;
            drawWrappedFontText(0, promptFont, promptText, 160, textY, 2 | 1);
            return;
        }
        this.dropChance = -1;
    }
}
