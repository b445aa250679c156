package GILG;

import com.sprintpcs.media.Clip;
import com.sprintpcs.media.Player;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Each stage uses three stageRanges entries, so stageRanges.length / 3 is the stage count (9 here)
 * and stage * 3 is the stage's first entry.
 */
public class GameCanvas extends Canvas implements Runnable {

	static String[] mimeTypes = { "audio/x-tone-seq",
								  "audio/mp3", "audio/x-wav",
								  "audio/midi",
								  "audio/amr" };

	// index into mimeTypes for each sound
	static final int[] soundTypeIndex = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2 };
	// number of sounds stored in each sound pack
	static final int[] soundsPerPack = { 3, 2, 3, 3, 4 };
	static int cursor2 = 0;
	static int stage = 0;
	// first level, last level and title string of each stage
	static final int[] stageRanges = { 0, 4, 298, 5, 9, 299, 10, 14, 300, 15, 19, 301, 20, 24, 302, 25, 29, 303, 30, 34, 304, 35, 39, 305, 40, 44, 306 };
	static int levelIndex = 0;
	static int cursorOffset = 0;

	public static Graphics graphics = null;

	static int exitCode;
	static boolean awaitingSound;
	static boolean stateFlag;
	static int frameCounter;
	int selectedSlot = -1;
	static long frameStart;
	static long deltaMs;
	static boolean loadFlag = false;
	static int cursorDirection = 0;

	static byte[][] pageData = new byte[3][];

	static GameObject[] objects = new GameObject[40];
	static int objectCount;
	SpriteSet titleSprite;
	static int originX;
	static int originY;
	SpriteSet[] spriteList;
	static int spriteCount;
	static int scrollX = 0;
	static int scrollY = 0;
	long timer;
	static int animStep = 0;
	SpriteSet[] buttons;
	SpriteSet cursor;
	static int scrollOffset;
	static int colCount;
	static int bonusCount;
	static int blinkPhase = 0;
	static SpriteSet activeSprite = null;
	static int lives;
	static boolean advancePending = false;
	static int buttonIndex;
	static SpriteSet[] sprites = new SpriteSet[27];
	int chapterValue;
	int loadStep;
	static int resourceId;
	int keyDelay;
	long lastKeyTime;
	static int menuTimer;
	int menuCount;
	int listTop;
	static boolean menuVisible;
	static int menuResult;
	int footerY;
	static int[] tempValues;
	int starTimer;
	int introStep;
	static boolean introDone = false;
	static int introTimer;
	static int pendingState = -1;
	static int stateTimer = 0;
	static long stateStartTime = 0L;
	int selectionX;
	boolean selectionActive;
	boolean selectionLocked;
	int selectionY;
	int selectionWidth;
	int selectionHeight;
	boolean cheatActive;
	static int[] bestScores2;
	static int maxWorld;
	public static byte[][] stringData = new byte[1][];
	public static short[][] stringOffsets = new short[1][];
	static int keysHeld;
	static int keysPressed;
	static int keysReleased;
	private static int pendingPresses;
	private static int pendingReleases;
	int messageRow;
	int canAdvance;
	static int gameState2;
	int animTimer2;
	static int bestScore = 0;
	static int[] bestScores;
	int rank;
	static boolean allClear = false;
	static int lastScore;
	int idleTicks;
	static boolean autoRepeat = true;
	static boolean pendingCredits = false;
	static int noState = -2;
	static int pendingVolume;
	static int fadeCounter;
	static Clip clip;
	static int currentClip = -1;
	static byte[][] soundData = (byte[][]) null;
	static int[] sfxOffsets;
	static long soundStartTime = 0L;
	static long soundPlayTime = 0L;
	public static int currentSoundIndex;
	static int displayHeight;
	static int finalTick;

	/**
	 * With an offsets table, the table holds a 16-bit count followed by that many 16-bit end
	 * offsets. Without one, each zero byte ends a string. In both cases an end offset points one
	 * past the string's terminator byte.
	 */
	static void loadStrings(int bank, byte[] data, byte[] offsets) {
		stringData[bank] = data;
		if (offsets != null) {
			// little-endian count followed by little-endian end offsets
			int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
			stringOffsets[bank] = new short[count];
			int pos = 2;
			for (int i = 0; i < count; i++) {
				stringOffsets[bank][i] = (short) ((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
			}
		} else {
			// zero-terminated strings: record the position after each terminator
			int count = 0;
			for (int i = 0; i < stringData[bank].length; i++) {
				if (stringData[bank][i] == 0) {
					count++;
				}
			}
			stringOffsets[bank] = new short[count];
			int n = 0;
			for (int i = 0; i < stringData[bank].length; i++) {
				if (stringData[bank][i] == 0) {
					stringOffsets[bank][n++] = (short) (i + 1);
				}
			}
		}
	}

	static String stringAt(int index) {
		return getString(0, index);
	}

	static String getString(int bank, int index) {
		try {
			// String 0 starts at byte 0 and every later string starts at the previous end offset.
			// Masking with 0xffff lets offsets up to 65535 survive the short storage. For example,
			// with data "AB\0C\0" the offsets are {3, 5}: string 0 is (0, 2) = "AB" and string 1
			// is (3, 1) = "C".
			int start = index == 0 ? 0 : stringOffsets[bank][index - 1] & 0xffff;
			int length = (stringOffsets[bank][index] & 0xffff) - start - 1;
			return new String(stringData[bank], start, length);
		} catch (Exception e) {
			System.out.println("Create String Object Failed!!!");
			return null;
		}
	}

	static void resetKeys() {
		keysHeld = 0;
		keysPressed = 0;
		keysReleased = 0;
		pendingPresses = 0;
		pendingReleases = 0;
	}

	protected void keyPressed(int keyCode) {
		pendingPresses |= mapKey(keyCode);
	}

	protected void keyReleased(int keyCode) {
		pendingReleases |= mapKey(keyCode);
	}

	// maps a key code to its bit in the key masks
	public static int mapKey(int keyCode) {
		switch (keyCode) {
			case -110:
				return 2097152;
			case -100:
				return 1048576;
			case -8:
				return 131072;
			case -7:
				return 32768;
			case -6:
				return 65536;
			case -5:
				return 16384;
			case -4:
				return 8192;
			case -3:
				return 4096;
			case -2:
				return 2048;
			case -1:
				return 1024;
			case 35:
			case 97:
				return 524288;
			case 42:
			case 115:
				return 262144;
			case 48:
			case 112:
				return 1;
			case 49:
			case 113:
				return 2;
			case 50:
			case 119:
				return 4;
			case 51:
			case 101:
				return 8;
			case 52:
			case 114:
				return 16;
			case 53:
			case 116:
				return 32;
			case 54:
			case 121:
				return 64;
			case 55:
			case 117:
				return 128;
			case 56:
			case 105:
				return 256;
			case 57:
			case 111:
				return 512;
			default:
				return 0;
		}
	}

	/**
	 * Presses and releases collected by the event callbacks are applied once per frame here. A key
	 * pressed and released within the same frame is still seen as held for one frame.
	 */
	static void updateKeys() {
		int previous = keysHeld;
		keysHeld &= ~pendingReleases;
		keysHeld |= pendingPresses;
		// A release is kept for the next frame only if that key was also pressed this frame.
		// Releases without a press this frame are consumed now.
		pendingReleases &= pendingPresses;
		pendingPresses = 0;
		keysPressed = keysHeld & ~previous;
		keysReleased = previous & ~keysHeld;
	}

	static boolean wasPressed(int mask) {
		return (keysPressed & mask) != 0;
	}

	static boolean wasReleased(int mask) {
		return (keysReleased & mask) != 0;
	}

	static boolean isHeld(int mask) {
		return (keysHeld & mask) != 0;
	}

	/**
	 * Thresholds are inclusive: a score of 80 gives 4 stars. Any nonzero score below 30, including
	 * a negative one, gives 1 star.
	 */
	int starsFor(int score) {
		if (score >= 90) {
			return 5;
		}
		if (score >= 80) {
			return 4;
		}
		if (score >= 50) {
			return 3;
		}
		if (score >= 30) {
			return 2;
		}
		if (score != 0) {
			return 1;
		}
		return 0;
	}

	void updateMenu() {
		updateMenu2();
	}

	void updateCanComplete()
	{
		int i = 0;
		// Counts the levels of the current stage that have a best score above zero.
		for(int j = stageRanges[stage * 3 + 0]; j <= stageRanges[stage * 3 + 1]; j++) {
			if(bestScores2[j] > 0) {
				i++;
			}
		}

		// The target is last minus first of the maxWorld entry, for example 4 - 0 = 4 of a stage's
		// 5 levels. Until it is reached, the stage's last level is hidden and cannot be selected.
		if(i >= stageRanges[maxWorld * 3 + 1] - stageRanges[maxWorld * 3 + 0]) {
			canAdvance = 1;
		} else {
			canAdvance = 0;
		}
	}

	void drawLevelList() {
		int i = 0;
		int y2 = stageRanges[stage * 3 + 0] + scrollOffset;
		int y1 = cursor.getFrameHeight(0) + 3 + 5;
		// At most 3 rows are shown, starting scrollOffset levels into the stage.
		while(y2 <= stageRanges[stage * 3 + 1] && i < 3) {
			// In state 5 only the cursor row is drawn, but the other rows still take up their
			// space.
			if(gameState2 == 5 && y2 != cursor2) {
				y1 += sprites[1].getLineHeight() + (sprites[1].getSpacing() << 1) - 2 + sprites[3].getFrameHeight(11);

				y2++;
				i++;
				continue;
			}
			if(canAdvance != 0 || y2 != stageRanges[stage * 3 + 1]) {
				int fontIndex;
				// In state 5 the cursor row uses the highlight font only on frames where bit 1 of
				// frameCounter is set, so it blinks.
				if(y2 == cursor2 && (gameState2 != 5 || (frameCounter & 0x2) != 0)) {
					fontIndex = 1;
				} else {
					fontIndex = 0;
				}
				int stars;
				if(gameState2 == 2 && y2 == messageRow) {
					stars = starsFor(animTimer2);
					if(blinkPhase != 0) {
						stars--;
					}
				} else {
					stars = starsFor(bestScores2[y2]);
				}
				String s5;
				if(y2 == 0) {
					s5 = stringAt(279);
					drawFontText(fontIndex, sprites[1], s5, 160, y1, Graphics.TOP | Graphics.HCENTER);
					if(y2 == cursor2) {
						drawTextLine(s5, y1);
					}
				} else {
					s5 = stringAt(stageTable[y2 * 6 + 0] + 284);
					drawFontText(fontIndex, sprites[1], s5, 160, y1, Graphics.TOP | Graphics.HCENTER);
					if(y2 == cursor2) {
						drawTextLine(s5, y1);
					}
				}
				for(int i1 = -2; i1 <= 2; i1++) {
					// The five star slots are centered on x = 160. With 3 stars, slots -2, -1 and
					// 0 are drawn.
					if(stars >= i1 + 2 + 1) {
						sprites[3].drawFrame(11, 160 + i1 * sprites[3].getFrameWidth(11), y1 + (sprites[1].getLineHeight() + (sprites[1].getSpacing() << 1) - 2) + 1, 0);
					}
				}

				y1 += sprites[1].getLineHeight() + (sprites[1].getSpacing() << 1) - 2 + sprites[3].getFrameHeight(11);
			}
			y2++;
			i++;
		}
		if(gameState2 == 2) {
			advanceStars();
		}
		drawFooter();
	}

	void drawArrows() {
		if(gameState2 == 5 || gameState2 == 3) return;
		if (menuData[levelIndex].length == 4) return;
		if (maxWorld != 0 || cheatActive) {
			int blinkAdd = blinkPhase;
			if (stage != 0)
				sprites[3].drawFrame(9 + blinkAdd, 0, 120, 0);

			if ((!cheatActive && stage < maxWorld)
					|| (cheatActive && stage < stageRanges.length / 3 - 1))
				sprites[3].drawFrame(7 + blinkAdd, 320, 120, 0);

		}

	}

	void updateMenu2() {
		setScreenPhase(2);
		boolean blocked = gameState2 == 5;

		// right: soft key or 6
		if(wasPressed(8256) && !blocked) {
			stage++;
			if((!cheatActive && stage > maxWorld) || (cheatActive && stage >= stageRanges.length / 3)) {
				stage--;
			} else {
				cursor2 = stageRanges[stage * 3 + 0];
				cursorOffset = 0;
				bonusCount = 0;
				scrollOffset = 0;
			}
			updateCanComplete();
			colCount = 2;
			return;
		} else
		// left: soft key or 4
		if(wasPressed(4112) && !blocked) {
			stage--;
			if(stage < 0) {
				stage = 0;
			} else {
				bonusCount = 0;
				cursorOffset = 0;
				cursor2 = stageRanges[stage * 3 + 0];
				scrollOffset = 0;
			}
			updateCanComplete();
			colCount = 1;
			return;
		} else
		// down: soft key or 8
		if(wasPressed(2304) && !blocked) {
			cursorOffset++;
			// Past the last level the cursor wraps to the top. While canAdvance is 0, the hidden
			// last level is skipped as well.
			if(cursorOffset > stageRanges[stage * 3 + 1] - stageRanges[stage * 3 + 0]
			|| (cursorOffset == stageRanges[stage * 3 + 1] - stageRanges[stage * 3 + 0] && canAdvance == 0)) {
				cursorOffset = 0;
				scrollOffset = 0;
			}
			cursor2 = stageRanges[stage * 3 + 0] + cursorOffset;
			bonusCount = 0;
			// Keeps the cursor inside the 3-row window: a cursor at offset 3 scrolls the view to
			// offset 1.
			if(cursorOffset - scrollOffset >= 3) {
				scrollOffset = cursorOffset - 3 + 1;
			}
			enterPage(380 + cursor2);
		}
		// up: soft key or 2
		if(wasPressed(1028) && !blocked) {
			cursorOffset--;
			if(cursorOffset < 0) {
				cursorOffset = stageRanges[stage * 3 + 1] - stageRanges[stage * 3 + 0];
				if(canAdvance == 0) {
					cursorOffset = stageRanges[stage * 3 + 1] - stageRanges[stage * 3 + 0] - 1;
				}
				if(cursorOffset - scrollOffset >= 3) {
					scrollOffset = cursorOffset - 3 + 1;
				}
			}
			if(cursorOffset - scrollOffset < 0) {
				scrollOffset = cursorOffset;
			}
			cursor2 = stageRanges[stage * 3 + 0] + cursorOffset;
			bonusCount = 0;
			enterPage(380 + cursor2);
		}

		switch(gameState2) {
		case 1:
			if(advancePending) {
				advancePending = false;
				gameState2 = 3;
				enterSubState(1);
			}
			break;
		case 2:
			// The shown star count rises by 2 per frame until it passes the level's best score.
			animTimer2 += 2;

			if(animTimer2 > bestScores2[messageRow]) {
				if(isChapterComplete()) {
					advancePending = false;
					gameState2 = 3;
					enterSubState(1);
				}
				else {
					clearStars();
					gameState2 = 1;
				}
			}
			break;
		case 3:
			// advance to next stage
			if(animStep == 5) {
				gameState2 = 1;
				clearStars();
				maxWorld++;
				stage = maxWorld;
				cursor2 = stageRanges[stage * 3 + 0];
				setState(4);
				enterPage(405 + maxWorld);
				bonusCount = 0;
				onLoadDone();
			}
			break;

		case 4:
			if(bestScore == 4) {
				bonusCount = 1000;
				onLoadDone();
				gameState2 = 1;
			}
			break;
		case 5:
			setScreenPhase(20);
			if (bestScore == 4) {
				cursorDirection *= (-1);
				exitCode = 5;
			}
			break;
		default:
			break;
		}
	}

	void computePosition(int x, int y) {
		int textY = y + (sprites[1].getLineHeight() + (sprites[1].getSpacing() << 1) - 2 >> 1);
		int textX = x + sprites[3].getFrameWidth(3);
	}

	void drawFooter() {
		if(gameState2 == 5) return;
		int xx = 160;
		int yy = cursor.getFrameHeight(0) + 8 - 5;
		sprites[3].drawFrame(13 + blinkPhase, xx, yy, 0);
		sprites[3].drawFrame(15 + blinkPhase, 160, 167, 0);
	}

	void initStars() {
		bestScores = new int[10];
		seedStars();
	}

	// each entry packs x (bits 0-7), y (bits 8-15) and size (bits 16-23)
	void seedStars() {
		for(int i = 0; i < bestScores.length; i++) {
			bestScores[i] &= ~0xff;
			bestScores[i] |= (byte) randomRange(0, 160) & 0xff;
			bestScores[i] &= ~0xff00;
			bestScores[i] |= ((byte) randomRange(0, 120) & 0xff) << 8;
			bestScores[i] &= ~0xff0000;
			bestScores[i] |= ((byte) randomRange(1, 5) & 0xff) << 16;
		}
		rank = 15;

	}

	void clearStars() {
		bestScores = null;
	}

	void advanceStars() {
		// The first call only seeds the stars. Drawing starts on the next call.
		if(bestScores == null) {
			initStars();
			return;
		}
		for(int i = 0; i < bestScores.length; i++) {
			bestScores[i] &= ~0xff0000;
			bestScores[i] |= (((bestScores[i] & 0xff0000) >> 16) + 1) % 5 << 16;
		}
		drawStars();
	}

	void drawStars() {
		graphics.setColor(0xFFFFFF);
		for(int i = 0; i < bestScores.length; i++) {
			// Each star is a plus sign centered at (x + 80, y + 60), with each arm extending size
			// / 2 pixels; a size of 4 spans x + 78 to x + 82.
			graphics.drawLine((bestScores[i] &
				0xff) - ((bestScores[i] & 0xff0000) >> 16 >> 1) + 80, ((bestScores[i] &
				0xff00) >> 8) + 60, (bestScores[i] & 0xff) + ((bestScores[i] & 0xff0000) >> 16 >> 1) + 80, ((bestScores[i] & 0xff00) >> 8) + 60);
			graphics.drawLine((bestScores[i] & 0xff) + 80, ((bestScores[i] &
				0xff00) >> 8) - ((bestScores[i] & 0xff0000) >> 16 >> 1) + 60, (bestScores[i] & 0xff) + 80, ((bestScores[i] & 0xff00) >> 8) + ((bestScores[i] & 0xff0000) >> 16 >> 1) + 60);
		}

		rank--;
		if(rank <= 0) seedStars();
	}

	void clearAction() {
		activeSprite = null;
		allClear = false;
	}

	void updateIntro() {
		drawIntro();
		if (lastScore == 0) {
			idleTicks += (int) deltaMs;
			if (idleTicks >= 3000) {
				lastScore = 1;
				setScreenPhase(0);
			}
		}
	}

	void drawIntro() {
		int x = 106;
		buttons[buttonIndex].drawFrame(0, x, cursor.getFrameHeight(0) + 8, 0);
		activeSprite.drawAnimFrame(7, lives, 214 + (activeSprite.getFrameWidth(0) >> 1) + 20, cursor.getFrameHeight(0) + 8 + activeSprite.getFrameHeight(0) - 20, 0);
		// lives is used here as an animation frame index. It advances on odd frames only and then
		// holds on the last frame.
		lives += frameCounter & 1;
		if (activeSprite.getFrameCount(7) <= lives) {
			lives = activeSprite.getFrameCount(7) - 1;
		}
	}

	/**----------------------------------------------------------
	 * Loads sound by index
	 */
	static void loadSound(int snd) {
		currentSoundIndex = snd;
		// Sounds stay cached until released, so each one is loaded only once.
		if (soundData[snd] != null) {
			return;
		}
		int i = 0, j = 0;
		// Finds the pack holding snd from the running pack sizes. For example, snd 6 falls in pack
		// 2 (sounds 5-7), so it loads "/GILG/s3" entry 1.
		while (i < soundsPerPack.length) {
			if (snd < j + soundsPerPack[i])
				break;
			j += soundsPerPack[i++];
		}
		loadResource((new StringBuffer()).append("/GILG/s").append(
				i + 1).toString());
		byte[] data = takeResource(snd - j);
		releaseResources4();
		try {
			soundData[snd] = data;
			// Three milliseconds per byte serves as the clip's length estimate for isSoundPlaying.
			// If data is null, the exception is swallowed and the slot stays null, so the next
			// request loads it again.
			sfxOffsets[snd] = data.length * 3;
			onSoundDone(75);
		} catch (Exception e) {
		}
		System.gc();
	}

	static void setCurrentClip(int index) {
		if (clip != null) {
		}
		clip = createClip(index);
		currentClip = index;
	}

	static void releaseAllSounds() {
		for (int i = 0; i < 11; i++) {
			releaseSound(i);
		}
	}

	static void releaseSound(int index) {
		if (index < 0)
			return;
		if (soundData != null) {
			soundData[index] = null;
		}

		if (index == currentClip) {
			currentClip = -1;
			if (clip != null) {
			}
			clip = null;
		}
		System.gc();
	}

	/**
	 * The argument is not used. Playback is judged only by the time elapsed since the current clip
	 * started.
	 */
	static boolean isSoundPlaying(int index) {
		int clipIndex = currentClip;
		if (clipIndex >= 0) {
			long now = System.currentTimeMillis();
			if (now - soundStartTime <= sfxOffsets[clipIndex]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only one request is kept. While a request is pending, later requests are dropped unless
	 * noState is -1.
	 */
	static void requestSound(int pitch, int id) {
		if (id < 0 || !autoRepeat)
			return;
		if (pendingCredits && noState != -1)
			return;
		noState = id;
		pendingVolume = pitch;
		pendingCredits = true;
	}

	/**--------------------------------------------
	 * Creates sound clip
	 */
	static Clip createClip(int index) {
		Clip clip = null;
		try {
			if (soundData[index] == null)
				loadSound(index);
			clip = new Clip(soundData[index], mimeTypes[soundTypeIndex[index]], 0, 0);

		} catch (Exception ex) {
		}
		return clip;
	}

	/**--------------------------------------------------------------
	 * Playback pending sound
	 */
	static void playPendingSound() {
		if (!autoRepeat || noState < 0) return;
		stopSound(pendingVolume);

		// A different sound needs a new clip. Requesting the same sound again reuses the existing
		// clip.
		if(currentClip != noState)
			clearCurrentSound(pendingVolume);
		pendingCredits = false;
		try {
			if (clip == null)
				clip = createClip(noState);
			if (clip != null) {
				Player.play(clip, 0);

				soundStartTime = System.currentTimeMillis();
				fadeCounter = 75;
				currentClip = noState;

				soundPlayTime = System.currentTimeMillis();
				if (awaitingSound && (exitCode == 6 || exitCode == 10))
					awaitingSound = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static void stopSound(int pitch) {
		if (currentClip >= 0) {
			try {
				if (clip != null) {
					fadeCounter = 75;
					Player.stop();
					// Zeroing the start time makes isSoundPlaying report the clip as finished.
					soundStartTime = 0;
				}
			} catch (Exception ex) {
			}
		}
	}

	public static void clearCurrentSound(int pitch) {
		clip = null;
		currentClip = -1;
	}

	public static void stopMusic() {
		stopSound(0);
	}

	static void onSoundDone(int second) {
	}

	static void updateTime(int index, long delta) {
	}

	public static void pauseSound(int pitch) {
		if (currentClip >= 0) {
			try {
				if (clip != null) {
					fadeCounter = 75;
					Player.pause();
				}
			} catch (Exception ex) {
			}
		}
	}

	static final void resetSounds() {
		releaseSounds();
		fadeCounter = 0;
		// There are 11 slots, the same count that releaseAllSounds walks through.
		soundData = new byte[11][];
		sfxOffsets = new int[11];
	}

	static final void releaseSounds() {
		releaseAllSounds();
		clip = null;
		soundData = null;
	}

	static final void updateFade2() {
		// finalTick counts down in milliseconds and fires onSoundDone once, on the frame it
		// reaches zero or below.
		if (finalTick > 0) {
			finalTick -= deltaMs;
			if (finalTick <= 0) {
				onSoundDone(displayHeight);
			}
		}
	}
}
