package GILG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
	static String[] mediaTypes = { "audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi",
			"audio/amr" };
	static final int[] trackTiers = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2 };
	static int songIndex = 0;
	static int selection = 0;
	static final int[] songDurations = { 195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000 };
	static final int[] tutorialSongs = { 0, 2, 10, 16, 29 };
	/**
	 * Key bitmasks per fret, one row per keyLayout, so keyLayout must be 0 or 1.
	 */
	static final int[][] fretKeys = { { 2, 4112, 17444, 8256, 8 }, { 4240, 2, 17444, 8, 8768 } };
	static final int[] crowdAnimTimings = { 0, 5000, 1, 5000, 2, 7000 };
	static final int[] chapterStarts = { 0, 9, 18, 29 };
	static int loadCounter = 20;
	static int scrollX = 0;
	static int scrollY = 0;
	public static Graphics graphics = null;
	static boolean hidden;
	static int gameState;
	static boolean interrupted;
	Engine engine;
	public static Thread thread;
	int lastKey = -1;
	static long currentTime;
	static long frameTime;
	static boolean careerMode = false;
	static int menuOffset = 0;
	static int screenIndex;
	Sprite sprite;
	static int canvasWidth;
	static int canvasHeight;
	static int pauseFlag = 0;
	long scoreTime;
	static int dialogResult = 0;
	int returnMenu;
	static int loadProgress;
	static int blinkState = 0;
	static int blinkTimer;
	static boolean soundLoaded = false;
	boolean repaintNeeded = false;
	static final int[] textIds = { 280, 281, 282, 283, 284, 285, 286, 287, 288 };
	static int[] resourceIds;
	static int resourceCount;
	static int transitionState;
	static int scrollPosition;
	static int chartVariant;
	static int menuCursor;
	String message;
	public static Sprite fretSprite;
	static Sprite[] sprites = new Sprite[27];
	Sprite currentSprite;
	Sprite[] spriteSet;
	long startTime;
	int currentSound;
	int score;
	int missFret;
	int missTimer;
	long missSoundTime;
	int hitEffectTimer;
	int[] fretAnims;
	static boolean trackMuting = false;
	static boolean achievementShown = false;
	static boolean unlockedNew = false;
	int[] noteTimes;
	int[] noteFrets;
	int[] noteTypes;
	int[] noteDurations;
	int[] noteFlags;
	int noteCount;
	static int playPhase;
	int savedPhase;
	int phaseTimer;
	int countFrame;
	int countStep;
	static int keyLayout = 0;
	static int endStage;
	static int introState;
	int tutorialPage;
	int tutorialIndex;
	int tutorialActive;
	static boolean firstRun = true;
	static boolean pauseHandled = false;
	int laneX;
	int laneY;
	int laneWidth;
	int noteSize;
	int perspective;
	int bonusTimer;
	int bonusFrame;
	static long songTime;
	long failTime;
	boolean endReached;
	boolean endShown;
	static boolean starPowerActive;
	int laneBits;
	/**
	 * 160 highway rows, one packed short of fret codes each.
	 */
	short[] laneRows;
	int[] laneBuffer;
	byte[] hitResults;
	byte[] fretStates;
	byte[] fretQuality;
	byte[] fretTimers;
	byte[] fretFlags;
	byte[] chartData;
	int beatLength;
	int beatCounter;
	static int notesHit;
	int perfectCount;
	int greatCount;
	int goodCount;
	int missedNotes;
	int edgeHits;
	static int totalNotes;
	int maxCombo;
	int combo = 0;
	int meterLevel;
	int multiplier;
	int starMultiplier;
	static int rockMeter;
	int meterProgress;
	int starPower;
	int starTimer;
	static int starFlashTimer;
	static int effectIndex;
	int comboEffect;
	long crowdAnimTime;
	static int crowdAnimIndex;
	int crowdAnimSpeed;
	int crowdLevel;
	static boolean guitarAudible;
	static int restartFlag;
	int hasSpecialNotes;
	static int[] chartParams;
	int meterTrend;
	int meterBarOffset;
	static boolean starReady = false;
	static int crowdCount;
	static int fretLineY = -1;
	static int missStreak = 0;
	int animFrame;
	boolean lastHit;
	int pauseCursor;
	int effectFrame;
	int messageTimer;
	int effectId;
	int messageId;
	static int pauseMenu = 0;
	static int pauseSelection;
	boolean starLocked;
	int difficulty;
	int practiceSong;
	static int[] records;
	static int unlockBits = 0;
	static int tutorialSeen = 0;
	int lastNoteIndex;
	static int menuReturn;
	static boolean allCleared = false;
	static boolean musicEnabled = true;
	static int pauseSound;
	public static int loadedMusic;
	static int resumeCount;

	void saveResults() {
		tutorialSeen = 1;
		// Results are committed only once music slots 0 and 1 are both inactive. Until then this
		// only repaints, so it has to be called again.
		if (!isMusicActive(0) && !isMusicActive(1)) {
			playSound(currentSound);
			stopSound();
			// failTime stays -1 unless the meter emptied, so a failed run saves nothing.
			if (failTime == -1L) {
				if (careerMode) {
					if (records[songIndex] == 0 && songTable[songIndex * 6 + 4] != -1
							&& ((unlockBits & 1 << songTable[songIndex * 6 + 4]) != 0 ? 1 : 0) == 0) {
						unlockBits |= 1 << songTable[songIndex * 6 + 4];
						unlockedNew = true;
					}
					if (records[songIndex] == 0) {
						int cleared = 0;
						for (int song = 0; song < songTable.length / 6; song++) {
							if (records[song] > 0) {
								cleared++;
							}
						}
						// The current song's record is still 0 here, so N - 1 cleared songs means
						// this clear is the last one missing.
						if (cleared == songTable.length / 6 - 1) {
							allCleared = true;
						}
					}
					// Integer percentage, e.g. 45 of 60 notes gives 75. totalNotes excludes note
					// types 5 and 6 and must not be 0.
					if (records[songIndex] < notesHit * 100 / totalNotes) {
						records[songIndex] = notesHit * 100 / totalNotes;
					}
					if (records[songIndex + songTable.length / 6] < score) {
						records[songIndex + songTable.length / 6] = score;
					}
				} else if (records[(songTable.length / 6 << 1) + difficulty * 4 + practiceSong] < score) {
					records[(songTable.length / 6 << 1) + difficulty * 4 + practiceSong] = score;
				}
			}
			gameState = 100;
			requestRepaint();
			return;
		}
		requestRepaint();
	}

	void checkTutorial() {
		tutorialIndex = -1;
		tutorialPage = 0;
		if (careerMode) {
			for (int index = 0; index < tutorialSongs.length; index++) {
				if (tutorialSongs[index] == songIndex) {
					if (tutorialSeen == 0) {
						tutorialPage = -1;
						tutorialActive = 1;
					}
					tutorialIndex = index;
					tutorialSeen = 1;
					saveSettings();
					return;
				}
			}
		}
		if (tutorialSeen == 0) {
			tutorialActive = 1;
			tutorialPage = -1;
			tutorialIndex = 0;
			tutorialSeen = 1;
			saveSettings();
		}
	}

	void updateTutorial() {
		phaseTimer += (int) frameTime;
		// The tutorial advances a page every 3500 ms. After 4 pages the intro moves to the
		// countdown.
		if (phaseTimer >= 3500) {
			tutorialPage++;
			phaseTimer = 0;
			if (tutorialPage >= 4) {
				introState = 2;
			}
		}
	}

	void drawTutorial() {
		graphics.setColor(0);
		graphics.fillRect(0, 60, 320, 40);
		graphics.setColor(16777215);
		graphics.drawRect(0, 60, 319, 40);
		if (tutorialPage >= 4 && playPhase == 1) {
			return;
		}
		drawTextBox(0, getText(51 + tutorialPage), 160, 80, 316, 36, 0);
		if (playPhase == 1) {
			drawText(0, getText(56), 160, 100 + (sprites[0].getHeight() + sprites[0].getLineGap()), 3);
		}
	}

	// Fret buttons along the highway, with their key labels blinking below.
	void drawFretButtons() {
		for (int lane = -2; lane <= 2; lane++) {
			int frame = lane + 2;
			int pressedFrame = lane + 2 + 5;
			laneX = 160;
			// Without note types 3 or 4 in the chart, the outer lanes use an alternate sequence
			// and get no key label.
			if (hasSpecialNotes == 0 && (lane == -2 || lane == 2)) {
				fretSprite.setSequence(sprites[5].sequenceCount - 2);
				fretSprite.drawFrame(frame, laneX, 85, 0);
			} else {
				fretSprite.setSequence(lane + 2);
				fretSprite.drawFrame(frame, laneX, 85, 0);
				if (blinkState == 0) {
					Sprite font = sprites[1];
					// Text ids 62-66 for keyLayout 0 and 57-61 for keyLayout 1.
					String label = getText(57 + lane + 2 + 5 * (keyLayout + 1 & 1));
					int labelX = laneX + lane * 37;
					int labelY = fretLineY - 5;
					drawSpriteText(1, font, label, labelX, labelY, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
	}

	void drawFretLabel(int fret) {
		if (playPhase == 3) {
			return;
		}
		Sprite font = sprites[1];
		String label = getText(57 + fret + 5 * (keyLayout + 1 & 1));
		int labelY = fretLineY - 5;
		drawSpriteText(1, font, label, 160 + (fret - 2) * 37, labelY, Graphics.VCENTER | Graphics.HCENTER);
	}

	void updateIntro() {
		switch (introState) {
			case 1:
				updateTutorial();
				repaintAll();
				drawTutorial();
				drawFretButtons();
				if (!wasPressed(32768) && !isHeld(16416)) {
					break;
				}
				introState = 2;
				break;
			case 2:
				countFrame = 0;
				countStep = 1;
				phaseTimer = 0;
				introState = 3;
				sprites[1].setMode(0);
				repaintAll();
				break;
			case 3:
				repaintAll();
				break;
			case 4:
				phaseTimer += (int) frameTime;
				// The count frame rises 0 to 5 every 100 ms, then falls to -1, where it stops.
				if (countFrame != -1 && phaseTimer >= 100) {
					countFrame += countStep;
					if (countFrame == 5) {
						countStep = -1;
					}
					phaseTimer = 0;
				}
				updateNotes();
				drawStage();
				repaintAll();
				drawCountdownNumber();
				break;
			default:
				break;
		}
	}

	void drawFretFlash() {
		if (introState == 4) {
			for (int lane = -2; lane <= 2; lane++) {
				int frame = lane + 2;
				int pressedFrame = lane + 2 + 5;
				// Lanes light up while the count frame reaches them. On the way down, unlit lanes
				// are redrawn in their normal state.
				if (countFrame >= lane + 2) {
					laneX = 160;
					fretSprite.setSequence(lane + 2);
					fretSprite.drawFrame(pressedFrame, 160, 85, 0);
				} else if (countStep == -1) {
					laneX = 160;
					if (hasSpecialNotes == 0 && (lane == -2 || lane == 2)) {
						fretSprite.setSequence(sprites[5].sequenceCount - 2);
					} else {
						fretSprite.setSequence(lane + 2);
					}
					fretSprite.drawFrame(frame, laneX, 85, 0);
				}
			}
		}
	}

	void resumeGame() {
		clearKeys();
		for (int fret = 0; fret < 5; fret++) {
			hitResults[fret] = 0;
		}
		// Resuming from the intro restarts the lead-in. Play phases below 4 reload the music
		// because hiding the canvas closes it.
		if (savedPhase != 1) {
			if (musicEnabled) {
				if (currentSound > 0) {
					playSound(currentSound);
				}
				if (savedPhase < 4) {
					if (careerMode) {
						stopMusic();
						loadMusic(songTable[songIndex * 6 + 0]);
						startMusic(0, songTable[songIndex * 6 + 0]);
					} else {
						stopMusic();
						loadMusic(practiceSong);
						startMusic(0, practiceSong);
					}
					Thread.yield();
				}
			}
		} else {
			songTime = -1500L;
		}
		setCommandSet(4);
		playPhase = savedPhase;
		pauseHandled = false;
	}

	void updateGame() {
		if (gameState != 8) {
			return;
		}
		if (loadCounter == -1) {
			setCommandSet(4);
		}
		// Hiding or interruption closes music and pauses the game unless it is already in the
		// pause phase.
		if (hidden || interrupted) {
			System.gc();
			repaintAll();
			closeMusic();
			if (playPhase != 3) {
				pauseGame();
			}
			pauseHandled = true;
		}
		blinkTimer += (int) frameTime;
		if (blinkTimer >= 500) {
			// The key labels blink on a 500 ms toggle.
			blinkState = blinkState + 1 & 1;
			blinkTimer = 0;
		}
		if (transitionState == 0) {
			switch (playPhase) {
				case 1:
					updateIntro();
					break;
				case 2:
					updateNotes();
					drawStage();
					updateFretAnims();
					updateStarPower();
					drawHud();
					repaintAll();
					break;
				case 3:
					switch (pauseMenu) {
						case 1:
							updateOptions();
							drawOptions();
							drawOptionsFrame();
							if (wasPressed(32768)) {
								System.gc();
								setCommandSet(2);
								repaintAll();
								updateOptions();
								pauseMenu = 0;
							}
							break;
						case 2:
							updateConfirm();
							drawMenu();
							if (dialogResult == 2) {
								openConfirm(73);
								break;
							}
							if (dialogResult == 3) {
								saveSettings();
								changeScreen(7, -menuOffset);
								if (careerMode) {
									returnMenu = 2;
									menuReturn = 1;
								} else {
									returnMenu = 0;
								}
								return;
							}
							if (dialogResult == 4) {
								pauseMenu = 0;
								repaintAll();
								drawMenu();
							}
							break;
						case 3:
							updateConfirm();
							drawMenu();
							if (dialogResult == 2) {
								openConfirm(67);
								break;
							}
							if (dialogResult == 3) {
								gameState = 100;
								return;
							}
							if (dialogResult == 4) {
								pauseMenu = 0;
								repaintAll();
								drawMenu();
							}
							break;
						case 4:
							updateConfirm();
							drawMenu();
							if (dialogResult == 2) {
								openConfirm(68);
								break;
							}
							if (dialogResult == 3) {
								closeMusic();
								if (careerMode) {
									if (loadedMusic != 0) {
										loadMusic(songTable[songIndex * 6 + 0]);
									}
									prepareMusic(songTable[songIndex * 6 + 0]);
								} else {
									if (loadedMusic != practiceSong) {
										loadMusic(practiceSong);
									}
									prepareMusic(practiceSong);
								}
								clearKeys();
								resetSong();
								setMusicState(0);
								seekSong(0, 0L);
								restartFlag = 1;
								resumeCount = 0;
								playSound(75);
								setCommandSet(4);
								return;
							}
							if (dialogResult == 4) {
								pauseMenu = 0;
								repaintAll();
								drawMenu();
							}
							break;
						case 5:
							updateHelp();
							drawHelp();
							break;
						default:
							updatePauseMenu();
							drawMenu();
							break;
					}
					break;
				case 4:
				case 5:
					updateResults();
					drawStage();
					drawHud();
					repaintAll();
					drawResults();
					if (tutorialActive == 1 && endStage > 1 && endStage <= 6) {
						drawTutorial();
					}
					break;
				default:
					break;
			}
		}
		// The pause key is ignored while already paused.
		if (wasPressed(65536) && playPhase != 3) {
			pauseGame();
		}
	}

	void pauseGame() {
		pauseCursor = -1;
		pauseSelection = 0;
		savedPhase = playPhase;
		playPhase = 3;
		setCommandSet(2);
		clearKeys();
		pauseMenu = 0;
		currentSound = pauseSound;
		requestRepaint();
	}

	void computePerspective() {
		perspective = toFixed(151) / 155;
	}

	void computeLaneWidth() {
		// Width grows from 95 at laneY 0 to 200 at laneY 151 (95 + 151 * 105 / 151).
		laneWidth = 95 + laneY * 105 / 151;
	}

	// Projects a highway row onto the screen: sets laneX, laneY, laneWidth and noteSize.
	void projectNote(int lane, int row) {
		laneY = fromFixed(row * (perspective - (142 - row + 1)));
		computeLaneWidth();
		lane -= 2;
		// Lanes 0..4 are centred on lane 2 at x 160.
		laneX = lane * (laneWidth / 5) + 160;
		// Full size 13 at width 200, smaller for narrower rows. It is capped because widths over
		// 200 would exceed 13.
		noteSize = 13 - fromFixed(toFixed((200 - laneWidth) * 13) / 105);
		noteSize = noteSize > 13 ? 13 : noteSize;
		laneY += 89;
	}

	void initSong() {
		laneRows = new short[160];
		laneBuffer = new int[10];
		hitResults = new byte[5];
		fretStates = new byte[5];
		fretQuality = new byte[5];
		fretTimers = new byte[5];
		fretFlags = new byte[5];
		fretAnims = new int[10];
		openPack("/GILG/d2");
		chartVariant = 0;
		byte[] entry = readPackEntry(3 + chartVariant);
		chartParams = new int[entry.length / 2];
		// Little-endian 16-bit values
		for (int index = 0; index < entry.length / 2; index++) {
			// Pairs of bytes are read as signed 16-bit values, so the short cast sign-extends and
			// entries can be negative.
			chartParams[index] = (short) (entry[2 * index] & 0xff | (entry[2 * index + 1] & 0xff) << 8);
		}
		// This overrides whatever the pack stores, so the held-note window in countHeldNotes is
		// fixed.
		chartParams[0] = 200;
		Object resource = null;
		closePack();
		// Milliseconds per beat from songTable entry 5, e.g. 120 gives 500. A zero entry would
		// throw.
		beatLength = 60000 / songTable[songIndex * 6 + 5];
		computePerspective();
		tutorialActive = 0;
		resetSong();
		// fretLineY is static and computed only on the first song. Later songs reuse it.
		if (fretLineY == -1) {
			laneY = fromFixed(141 * (perspective - 2));
			laneY += 89;
			fretLineY = laneY;
		}
		buildNotes();
	}

	void resetSong() {
		pauseSelection = 0;
		pauseHandled = false;
		unlockedNew = false;
		endReached = false;
		starPowerActive = false;
		endShown = false;
		trackMuting = false;
		guitarAudible = true;
		beatCounter = 0;
		scoreTime = 0L;
		missSoundTime = 0L;
		hitEffectTimer = -20;
		missFret = -10;
		missTimer = 0;
		notesHit = 0;
		perfectCount = 0;
		greatCount = 0;
		goodCount = 0;
		missedNotes = 0;
		edgeHits = 0;
		maxCombo = 0;
		combo = 0;
		meterLevel = 1;
		starMultiplier = 1;
		score = 0;
		starPower = 0;
		starFlashTimer = 0;
		effectIndex = -1;
		comboEffect = 0;
		effectFrame = 0;
		messageTimer = 0;
		effectId = 0;
		playPhase = 1;
		checkTutorial();
		if (tutorialIndex != -1 && tutorialPage == -1) {
			tutorialPage = 0;
			introState = 1;
		} else {
			introState = 2;
		}
		// The song clock starts 1500 below zero.
		songTime = -1500L;
		bonusTimer = 0;
		bonusFrame = 0;
		crowdAnimTime = 0L;
		// Faster tempos get shorter crowd frames: up to 100 uses 125%, up to 129 uses 100%, up to
		// 300 uses 75%.
		if (songTable[songIndex * 6 + 5] <= 100) {
			crowdAnimSpeed = 125;
		} else if (songTable[songIndex * 6 + 5] <= 129) {
			crowdAnimSpeed = 100;
		} else if (songTable[songIndex * 6 + 5] <= 300) {
			crowdAnimSpeed = 75;
		} else {
			crowdAnimSpeed = 100;
		}
		messageId = -1;
		hasSpecialNotes = 0;
		totalNotes = 0;
		for (int note = 0; note < noteCount; note++) {
			if (noteTypes[note] == 3 || noteTypes[note] == 4) {
				hasSpecialNotes = 1;
			}
			if (noteTypes[note] != 5 && noteTypes[note] != 6) {
				totalNotes++;
			}
		}
		resetMeter();
		crowdAnimIndex = -1;
		applyCrowdAnim();
		crowdLevel = 6;
		seekSong(0, 0L);
		// chartParams[5] must not be 4, or this divides by zero.
		meterBarOffset = fromFixed(toFixed(1) / (chartParams[5] - 4) * (sprites[8].getFrameWidth(0) - 8));
		lastNoteIndex = -1;
		clearLaneRows();
		resetFretAnims();
		missStreak = 0;
		multiplier = 1;
		starReady = false;
		crowdCount = 6;
		resetCrowd();
	}

	void clearLaneRows() {
		for (int row = 159; row >= 0; row--) {
			laneRows[row] = 0;
		}
	}

	void resetMeter() {
		rockMeter = chartParams[1];
		meterProgress = 0;
		meterTrend = 0;
		failTime = -1L;
	}

	void updateMeter(boolean hit) {
		meterProgress += chartParams[3];
		if (!hit) {
			missStreak++;
			rockMeter -= (missStreak >> 1) - 1;
		} else {
			missStreak = 0;
			if (!starPowerActive) {
				meterProgress += chartParams[2];
			} else {
				// Under star power a hit fills progress to the threshold, so with the increment
				// below it raises the meter two steps per hit.
				meterProgress = chartParams[4];
				rockMeter++;
			}
		}
		// A full chartParams[4] of progress in either direction moves the meter one step and
		// restarts progress at 0.
		if (meterProgress >= chartParams[4]) {
			meterProgress = 0;
			meterTrend = 0;
			rockMeter++;
			if (rockMeter >= chartParams[5]) {
				rockMeter = chartParams[5];
			}
			updateMeterLevel();
		} else if (-meterProgress >= chartParams[4]) {
			meterProgress = 0;
			meterTrend = 0;
			rockMeter--;
			updateMeterLevel();
			if (rockMeter < 0) {
				rockMeter = 0;
				// The fail time is latched only once. Exceptions from stopping the guitar are
				// ignored so the fail is still recorded.
				if (failTime == -1L) {
					failTime = songTime;
					try {
						stopGuitar();
					} catch (Exception ignored) {}
					messageId = 44;
				}
			}
		}
	}

	static int meterHighThreshold() {
		return chartParams[7];
	}

	static int meterMidThreshold() {
		return chartParams[6];
	}

	void updateMeterLevel() {
		int previousLevel = this.meterLevel;
		if (rockMeter >= chartParams[7]) {
			this.meterLevel = 3;
		} else if (rockMeter >= chartParams[6]) {
			this.meterLevel = 2;
		} else {
			this.meterLevel = 1;
		}
	}

	void addStarPower(int amount) {
		if (starPowerActive) {
			return;
		}
		if (starLocked && amount < 0) {
			return;
		}
		// Kept within 0..6000. A full bar ignores further gains and losses until it is activated.
		if (starPower != 6000) {
			starPower += amount;
			if (starPower < 0) {
				starPower = 0;
			} else if (starPower > 6000) {
				starPower = 6000;
			}
		}
	}

	void updateStarPower() {
		if (starPowerActive) {
			starTimer -= (int) frameTime;
			// The bar drains in proportion to the time left: 5000 ms remaining gives 3000 of 6000.
			starPower = fromFixed(toFixed(6000) / 10000 * starTimer);
			if (starTimer <= 0) {
				starMultiplier = 1;
				starPowerActive = false;
				starPower = 0;
			}
		}
	}

	void releaseSong() {
		releaseImages();
		fretAnims = null;
		laneRows = null;
		fretFlags = null;
		fretQuality = null;
		fretTimers = null;
		laneBuffer = null;
		hitResults = null;
		fretStates = null;
		chartData = null;
		chartParams = null;
	}

	void setGuitarAudible(boolean audible) {
		if (isMusicActive(0) && guitarAudible != audible && trackMuting) {
			try {
				guitarAudible = audible;
			} catch (Exception ignored) {}
			return;
		}
	}

	void missNote(int fret) {
		hitResults[fret] = 0;
		if (missSoundTime < System.currentTimeMillis()) {
			missSoundTime = System.currentTimeMillis() + 500L;
		}
		vibrate(500);
		playMissSound();
		// Stored one above the fret index, so 0 cannot be mistaken for fret 0.
		missFret = fret + 1;
	}

	void resetFretAnims() {
		// Two ints per fret: sequence (-1 when idle) and current frame.
		for (int slot = 0; slot < 10; slot += 2) {
			fretAnims[slot] = -1;
			fretAnims[slot + 1] = 0;
		}
	}

	// Counts the held-note rows of a fret around the hit line; 0 if they do not end in a note head.
	int countHeldNotes(int fret) {
		int count = 0;
		// With chartParams[0] forced to 200, this scans rows 148 down to 131 (142 + 166/24 and 142
		// - 266/24), from below the hit row upward.
		for (int row = 142 + ((chartParams[0] >> 1) + chartParams[0] / 3) / 24; row >= 142 - (chartParams[0] + chartParams[0] / 3) / 24; row--) {
			// Each row packs a 2-bit code per fret, fret 0 in bits 12-13 down to fret 4 in bits
			// 4-5; fret 2 shifts by 8. Code 1 is a held-note row, and 2 or 3 ends the run.
			laneBits = laneRows[row] >> 12 - (fret << 1) & 3;
			if (laneBits == 1) {
				count++;
			} else if (count > 0) {
				if (laneBits != 2 && laneBits != 3) {
					return 0;
				}
				return count;
			}
		}
		return 0;
	}

	void updateFretAnims() {
		for (int slot = 0; slot < 10; slot += 2) {
			if (fretAnims[slot] != -1) {
				fretAnims[slot + 1]++;
				if (fretAnims[slot + 1] >= sprites[5].getSequenceLength(fretAnims[slot])) {
					// Sequence 0 frees its slot when it ends, while other sequences loop from
					// frame 0.
					if (fretAnims[slot] == 0) {
						fretAnims[slot] = -1;
					}
					fretAnims[slot + 1] = 0;
				}
			} else {
				fretAnims[slot + 1] = 0;
			}
		}
	}

	void startFretAnim(int fret) {
		// Sequence 1 (looping) is used when held rows or a code-2 head sit at the hit row.
		// Otherwise sequence 0 plays once.
		if (countHeldNotes(fret) <= 0 && (laneRows[142] >> 12 - (fret << 1) & 3) != 2) {
			fretAnims[fret << 1] = 0;
		} else {
			fretAnims[fret << 1] = 1;
		}
		fretAnims[(fret << 1) + 1] = 0;
	}

	void hitGreat(int fret) {
		if (playPhase == 2) {
			messageId = 46;
			messageTimer = 15;
		}
		setGuitarAudible(true);
		hitResults[fret] = 3;
		startFretAnim(fret);
		if (careerMode) {
			// Integer division by songTable entry 1, which must be non-zero. Small hits can round
			// down, e.g. 18 * 1 * 1 / 10 = 1.
			score += 18 * multiplier * starMultiplier / songTable[songIndex * 6 + 1];
		} else {
			score += 18 * multiplier * starMultiplier / (difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
		}
		addStarPower(18);
		greatCount++;
		registerHit(fret);
		fretStates[fret] = 5;
	}

	void hitGood(int fret) {
		if (playPhase == 2) {
			messageId = 46;
			messageTimer = 15;
		}
		setGuitarAudible(true);
		hitResults[fret] = 2;
		startFretAnim(fret);
		if (careerMode) {
			score += 15 * multiplier * starMultiplier / songTable[songIndex * 6 + 1];
		} else {
			score += 15 * multiplier * starMultiplier / (difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
		}
		addStarPower(15);
		goodCount++;
		registerHit(fret);
		fretStates[fret] = 5;
	}

	void hitPerfect(int fret) {
		if (playPhase == 2) {
			messageId = 45;
			messageTimer = 15;
		}
		setGuitarAudible(true);
		hitResults[fret] = 1;
		startFretAnim(fret);
		if (careerMode) {
			score += 20 * multiplier * starMultiplier / songTable[songIndex * 6 + 1];
		} else {
			score += 20 * multiplier * starMultiplier / (difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
		}
		addStarPower(20);
		perfectCount++;
		registerHit(fret);
		fretStates[fret] = 5;
	}

	void registerHit(int fret) {
		notesHit++;
		if (fret == 0 || fret == 4) {
			edgeHits++;
		}
		showHitFlame(true, fret);
		if (maxCombo < combo) {
			maxCombo = combo;
		}
	}

	void checkFret(int fret) {
		// fretStates 5 marks a fret already scored, which blocks a second score. Quality codes are
		// 1 perfect, 3 great and 2 good. A press with no quality counts as a miss only during
		// phase 2.
		if (wasPressed(fretKeys[keyLayout][fret]) && fretStates[fret] != 5) {
			if (fretQuality[fret] == 1) {
				hitPerfect(fret);
			} else if (fretQuality[fret] == 3) {
				hitGreat(fret);
			} else if (fretQuality[fret] == 2) {
				hitGood(fret);
			} else if (playPhase == 2) {
				missNote(fret);
				combo = 0;
				updateMeter(false);
				lastHit = false;
			}
		}
		// Activation needs a full bar and gives a 4x multiplier for 10000 ms.
		if (wasPressed(1) && starPower == 6000 && playPhase == 2) {
			starPowerActive = true;
			starMultiplier = 4;
			starTimer = 10000;
			showEffect(39);
			starFlashTimer = 10;
		}
	}

	void updateCrowdAnim() {
		long currentTimeMillis = System.currentTimeMillis();
		if (crowdAnimTime <= currentTimeMillis) {
			crowdAnimIndex += 2;
			if (crowdAnimIndex >= crowdAnimTimings.length) {
				crowdAnimIndex = 0;
			}
			// crowdAnimTimings holds (animation, duration) pairs. The duration is scaled by
			// crowdAnimSpeed percent, e.g. 5000 * 75 / 100 = 3750 ms.
			crowdAnimTime = currentTimeMillis + crowdAnimTimings[crowdAnimIndex + 1] * crowdAnimSpeed / 100;
			applyCrowdAnim();
		}
	}
}
