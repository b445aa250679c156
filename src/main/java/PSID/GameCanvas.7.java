/*
 * Turns script notifications for the current level and mission into (group, flag) number pairs,
 * passing some straight to fireEvent and appending others to a shared int queue that flushEvents
 * drains later. What onEvent does depends on shared static state: level, mission, missionFlags,
 * answer, variant, the actors, and Level's flags and objects. A pending level transition or
 * disabled scripting is checked first and sends the call to finishTransition or showHint instead.
 * startMinigame resets the minigame fields, loads its sprites and per-level data, and positions
 * its animation objects before it marks the minigame active.
 */
package PSID;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	static byte[][] byteTables;
	static int[] intTable;
	static int state;
	static boolean stateFlag;
	static boolean redrawFlag;
	static int counter;
	static int[] values;
	static Sprite2[] animations;
	static Actor[] actors;
	static Sprite2[] extraAnimations;
	static Sprite[] spriteSheets;
	static Sprite sprite;
	static int stateParam;
	static int subState;
	static int tick;
	static int index;
	static int count;
	static int total;
	static int level;
	static int step;
	static String text;
	static int variant;
	static short currentEvent;
	static int mode;
	static boolean modeActive;
	static int pendingAction;
	static byte[] buffer;
	static boolean hintsDisabled;
	static int limit;
	static byte[] data;
	static int[] table;
	static int dirtyFlags;
	/**
	 * Holds the player's last yes/no choice. The script code compares it with 0 (type 15 and type
	 * 1 branches) and with 1 (type 18).
	 */
	static int answer;
	static boolean answeredYes;
	static int mission;
	static int missionFlags;
	static boolean repaintNeeded;
	/**
	 * Counted up by type 19 events in areas 24 to 26 and reset to 0 by a type 0 event with id 3.
	 * Only the values 1, 2 and 3 queue anything.
	 */
	static byte hitCount;
	/**
	 * Set to -1 once actor 0's stat 25 reaches requiredAmount(0) at a level 5 type 82 object;
	 * secondGoal does the same with stat 24 and requiredAmount(1).
	 */
	static int firstGoal;
	static int secondGoal;
	/**
	 * A type 18 event acts only while this is 1, and it clears it back to 0 before checking the
	 * answer, so each confirmation is used once.
	 */
	static int pendingConfirm;
	static String[] messages;
	/**
	 * A flat list of pairs: each even index holds a group and the next index holds its flag.
	 * eventQueueSize counts ints, not pairs, and the code here changes it in steps of two.
	 */
	static int[] eventQueue;
	static int eventQueueSize;
	static boolean minigameActive;
	static int[] minigameData;
	static int minigameScore;
	static int minigameTime;
	static int minigameLevel;
	static boolean minigameDone;
	static int minigameStep;
	static Sprite[] minigameSprites;
	static Sprite2[] minigameAnims;
	static int minigameSelection;
	static boolean[] minigameKeys;
	static boolean minigameWon;
	static boolean minigameLost;
	static int minigameType;
	static boolean minigameMirrored;
	static int minigameResult;
	static Graphics graphics;

	// Handles a script event for the current level and mission.
	// Returns 1 when an event fired or got queued, -1 when the event is not handled.
	public static int onEvent(int type, int id, int param, int value) {
		// This check comes before all the others, so while a transition is pending, every event
		// goes to finishTransition and gets -1.
		if (Level.transitionPending) {
			return finishTransition(type);
		}
		if (!Level.scriptEnabled) {
			return showHint(type, id);
		}
		// Missions 21 and above skip all script handling.
		if (mission >= 21) {
			return -1;
		}
		switch (type) {
		case 0:
			if (mission > 0) {
				// modeActive is recomputed only when a mission is running; with mission 0 it keeps
				// its old value.
				modeActive = GameCanvas.mode == 1;
			}
			// The id picks which groups get flag 1 queued. For example, id 0 queues groups 2, 5,
			// 14 and 20 and sets Level.flags[31]. An id that no branch matches returns -1.
			if (id == 4) {
				queueEvent(6, 1);
				queueEvent(19, 1);
				break;
			}
			if (id == 1) {
				queueEvent(0, 1);
				queueEvent(3, 1);
				break;
			}
			if (id == 2) {
				queueEvent(1, 1);
				queueEvent(13, 1);
				break;
			}
			if (id == 0) {
				queueEvent(2, 1);
				queueEvent(5, 1);
				queueEvent(14, 1);
				queueEvent(20, 1);
				Level.flags[31] = 1;
				// Only slots 0, 1 and 3 are overwritten. Slot 2 is left alone because a null test
				// on it picks a branch in the level 0 type 7 handler.
				if (mission == 20) {
					messages[0] = GloftPSID.getString(35);
					messages[1] = GloftPSID.getString(36);
					messages[3] = GloftPSID.getString(37);
				}
				break;
			}
			if (id == 3) {
				hitCount = 0;
				queueEvent(4, 1);
				queueEvent(18, 1);
				break;
			}
			if (id == 5) {
				queueEvent(7, 1);
				queueEvent(10, 1);
				queueEvent(12, 1);
				break;
			}
			if (id == 7) {
				queueEvent(8, 1);
				queueEvent(11, 1);
				break;
			}
			if (id == 6) {
				queueEvent(9, 1);
				break;
			}
			if (id == 8) {
				queueEvent(15, 1);
				queueEvent(17, 1);
				break;
			}
			if (id == 9) {
				queueEvent(16, 1);
				break;
			}
			return -1;
		case 1:
			{
				// Column 1 of the object row is used as the object type, so id must be a valid row
				// index into Level.objects.
				short objectType = Level.objects[id][1];
				if (level == 2) {
					if (objectType == 33) {
						queueEvent(1, 8);
					}
					break;
				}
				if (level == 8) {
					if (objectType == 21) {
						if (answer == 0) {
							queueEvent(17, 128);
							break;
						}
						queueEvent(17, 256);
					}
					break;
				}
				if (level == 4) {}
				break;
			}
		case 2:
			{
				short objectType = Level.objects[id][1];
				if (level == 2) {
					if (objectType == 60) {
						queueEvent(13, 4);
					}
					break;
				}
				if (level == 8 && objectType == 24) {
					queueEvent(17, 8);
					queueEvent(17, 32);
				}
				break;
			}
		case 3:
			if (level == 1) {
				if (id == 14) {
					queueEvent(0, 128);
					break;
				}
				if (id == 13) {
					queueEvent(0, 32);
					break;
				}
				if (id == 19) {
					queueEvent(3, 16);
					break;
				}
				if (id == 20) {
					queueEvent(3, 8);
					break;
				}
				return -1;
			}
			if (level == 0) {
				if (id == 15) {
					queueEvent(2, 4);
					break;
				}
				if (id == 10) {
					queueEvent(2, 16);
					queueEvent(5, 128);
					queueEvent(14, 32);
					break;
				}
				if (id == 16) {
					queueEvent(5, 4);
					break;
				}
				if (id == 24) {
					queueEvent(14, 8);
					break;
				}
				return -1;
			}
			if (level == 5) {
				if (id == 27) {
					queueEvent(12, 16);
					break;
				}
				if (id == 28) {
					queueEvent(12, 32);
					break;
				}
				if (id == 29) {
					queueEvent(12, 64);
					break;
				}
				return -1;
			}
			if (level == 4) {
				if (id == 6) {
					queueEvent(19, 2048);
					break;
				}
				return -1;
			}
			if (level == 8) {
				if (id != 26 && id != 43) {
					if (id == 61) {
						queueEvent(17, 512);
						break;
					}
					if (id == 30) {
						queueEvent(17, 1024);
						break;
					}
					return -1;
				}
				queueEvent(17, 16);
				break;
			}
			return -1;
		case 5:
			if (level == 1) {
				if (id == 1) {
					queueEvent(0, 8);
					break;
				}
				return -1;
			}
			if (level == 2) {
				// && binds tighter than ||, so this matches id 2 with variant 0 or id 3 with
				// variant 1.
				if (id == 2 && variant == 0 || id == 3 && variant == 1) {
					queueEvent(1, 8);
					break;
				}
				if (id == 4) {
					queueEvent(1, 16);
					break;
				}
				return -1;
			}
			if (level == 7) {
				if (id == 12) {
					queueEvent(11, 8);
					break;
				}
				return -1;
			}
			return -1;
		case 6:
			if (level == 5) {
				// The result of the first fireEvent is ignored. Only a successful fire of flag 4
				// makes this return 1; every other outcome breaks and returns 0.
				if (id == Actor.indexOf(8) && param == 3 && value == -1) {
					fireEvent(12, 8);
					if (fireEvent(12, 4)) {
						return 1;
					}
				}
				break;
			}
			if (level == 7 && (id == Actor.indexOf(12) && param == 0 && value == 3 && actors[0].stats[16] >= requiredAmount(2))) {
				queueEvent(11, 128);
			}
			break;
		case 7:
			{
				short objectType = Level.objects[id][1];
				if (level == 8) {
					if (objectType == 21) {
						// Mission 17 shows dialog 108 instead when param is nonzero, bit 0x80 is
						// clear and bit 0x200 is set.
						if (mission == 17 && param != 0 && (missionFlags & 0x80) == 0 && (missionFlags & 0x200) != 0) {
							showDialog(108);
							return 1;
						}
						if (fireEvent(17, 64)) {
							return 1;
						}
					}
					break;
				}
				if (level == 0) {
					if (objectType == 18) {
						queueEvent(14, 4);
						break;
					}
					if (objectType == 97 && param == 1 && value == -1) {
						// messages[2] is set to null or "" by the level 8 type 15 id 112 branch,
						// depending on answer. Null picks flag 4 here; non-null picks flag 8.
						if (messages[2] == null) {
							if (fireEvent(20, 4)) {
								return 1;
							}
							break;
						}
						if (fireEvent(20, 8)) {
							return 1;
						}
					}
					break;
				}
				if (level == 7) {
					if (objectType == 33 && param == 1) {
						if (fireEvent(11, 512)) {
							return 1;
						}
						break;
					}
					if (objectType == 16 && param == 1) {
						if (fireEvent(11, 64)) {
							return 1;
						}
						if (fireEvent(11, 256)) {
							return 1;
						}
					}
					break;
				}
				if (level == 3) {
					if (objectType == 44 && param == 0 && fireEvent(4, 32)) {
						return 1;
					}
					break;
				}
				if (level == 4) {
					if (objectType == 25 && fireEvent(19, 512)) {
						return 1;
					}
					break;
				}
				if (level == 5) {
					if (objectType == 82) {
						// If actor 0's stat 25 has reached the required amount, flag 16 is queued
						// and the goal is marked done with -1. Otherwise flag 8 is queued.
						if (actors[0].stats[25] >= requiredAmount(0)) {
							queueEvent(7, 16);
							firstGoal = -1;
							break;
						}
						queueEvent(7, 8);
						break;
					}
					if (objectType == 77) {
						if (actors[0].stats[24] >= requiredAmount(1)) {
							queueEvent(7, 128);
							secondGoal = -1;
							break;
						}
						queueEvent(7, 64);
					}
				}
				break;
			}
		case 8:
			{
				// The queue size is saved so the handler can return 1 only when a branch really
				// appended a pair. A call to queueEvent that repeats the last pair adds nothing
				// and leaves the result at 0.
				int queuedBefore = GameCanvas.eventQueueSize;
				if (level == 1) {
					if (id == 1 && param == 2) {
						queueEvent(0, 16);
					}
				} else if (level == 0) {
					int actorIndex = Actor.indexOf(13);
					if (id == actorIndex && param == 2 && value != 2) {
						queueEvent(5, 32);
					} else if (id == actorIndex && param == 1) {
						queueEvent(5, 16);
					}
				} else if (level == 4 && id == 16 && param == 3 && value == 3 && !fireEvent(19, 32) && !fireEvent(19, 64)) {
					fireEvent(19, 128);
				}
				if (GameCanvas.eventQueueSize > queuedBefore) {
					return 1;
				}
				break;
			}
		case 9:
			if (level == 0) {
				int actorIndex = Actor.indexOf(13);
				if (id == actorIndex) {
					if (fireEvent(14, 256)) {
						return 1;
					}
					// Flag 8 is tried only when the actor's stat 34 is at least 40. The same
					// threshold gates the level 5 and level 7 branches below.
					if (actors[actorIndex].stats[34] >= 40 && fireEvent(5, 8)) {
						return 1;
					}
					return -1;
				}
				if (id == Actor.indexOf(15)) {
					if (fireEvent(14, 256)) {
						return 1;
					}
					return -1;
				}
				return -1;
			}
			if (level == 5) {
				int actorIndex = Actor.indexOf(14);
				if (id == actorIndex) {
					if (actors[actorIndex].stats[34] >= 40 && fireEvent(7, 1024)) {
						return 1;
					}
					return -1;
				}
				int otherIndex = Actor.indexOf(9);
				if (id == otherIndex) {
					if (actors[otherIndex].stats[34] >= 40 && fireEvent(7, 2048)) {
						return 1;
					}
					return -1;
				}
				return -1;
			}
			if (level == 7) {
				int actorIndex = Actor.indexOf(12);
				if (id == actorIndex) {
					if (fireEvent(11, 8)) {
						return 1;
					}
					if (actors[actorIndex].stats[34] >= 40 && fireEvent(11, 16)) {
						return 1;
					}
					return -1;
				}
				return -1;
			}
			if (level == 4) {
				if (id == 16) {
					queueEvent(19, 4);
					break;
				}
				// Only ids 24 and 26 reach the flag 256 queue. Any other id breaks without
				// queueing.
				if (id != 24 && id != 26) {
					break;
				}
				queueEvent(19, 256);
			}
			break;
		case 10:
			if (level == 0 && id == 76) {
				queueEvent(2, 8);
				queueEvent(5, 64);
			}
			break;
		case 20:
			// A type 20 event whose id equals the current level is handled here. Any other type 20
			// event runs the type 11 code below.
			if (id == level) {
				if (id == 5) {
					queueEvent(10, 4);
				}
				break;
			}
			// falls through
		case 11:
			// The handler needs bit 2 of missionFlags. If firing (mission, 2) succeeds, actors 1
			// to 63 that have levelId -2 are moved to the current level, the mission flags are
			// cleared and currentEvent is reset. Actor 0 is never touched, and actors must have at
			// least 64 slots.
			if ((missionFlags & 2) != 0) {
				int cleared = 0;
				if (fireEvent(mission, 2)) {
					for (int n = 1; n < 64; n++) {
						if (actors[n] != null && actors[n].levelId == -2) {
							actors[n].levelId = level;
						}
					}
					missionFlags = 0;
					if (id == 0) {
						Level.flags[31] = 0;
					}
					currentEvent = -1;
				}
			}
			break;
		case 12:
			if (level == 2) {
				if (id == 0) {
					queueEvent(1, 4);
				}
				break;
			}
			if (level == 5) {
				if (id == 0) {
					queueEvent(7, 4);
					break;
				}
				if (id == 1) {
					queueEvent(7, 32);
					break;
				}
				if (id == 2) {
					queueEvent(7, 16384);
					queueEvent(12, 128);
					break;
				}
				if (id == 3) {
					queueEvent(7, 65536);
					break;
				}
				if (id == 9) {
					queueEvent(7, 32768);
				}
				break;
			}
			if (level == 7) {
				if (id == 0) {
					queueEvent(11, 4);
					break;
				}
				if (id == 1) {
					queueEvent(11, 32);
				}
				break;
			}
			if (level == 0) {
				if (id == 0) {
					queueEvent(14, 512);
					queueEvent(14, 16);
				}
				break;
			}
			if (level == 8) {
				if (id == 0) {
					queueEvent(17, 4);
				}
				break;
			}
			if (level == 4) {
				if (id == 0) {
					queueEvent(19, 8);
					break;
				}
				if (id == 1) {
					queueEvent(19, 16);
					break;
				}
				if (id == 2) {
					// When the mission 19 flag condition fails, id 2 and id 7 fall back to
					// showHint and return -1.
					if (mission == 19 && (missionFlags & 0x400) != 0) {
						queueEvent(19, 1024);
						break;
					}
					return showHint(type, id);
				}
				if (id == 7) {
					if (mission == 19 && (missionFlags & 0x2000) == 0 && (missionFlags & 0x4000) != 0) {
						queueEvent(19, 16384);
						break;
					}
					return showHint(type, id);
				}
			}
			break;
		case 13:
			if (level == 5) {
				if (id == 25 && value >= requiredAmount(0)) {
					fireEvent(7, 256);
					break;
				}
				if (id == 24 && value >= requiredAmount(1)) {
					fireEvent(7, 512);
				}
				break;
			}
			if (level == 7 && id == 16 && value >= requiredAmount(2)) {
				queueEvent(11, 128);
			}
			break;
		case 15:
			if (level == 1) {
				if (id == 20) {
					queueEvent(0, 4);
				} else if (id == 71) {
					// answeredYes is stored for later use. Here it picks flag 32 (nonzero answer)
					// or flag 64 (zero answer).
					answeredYes = answer != 0;
					if (answeredYes) {
						queueEvent(3, 32);
					} else {
						queueEvent(3, 64);
					}
				}
			} else if (level == 2) {
				if (id == 17) {
					queueEvent(1, 32);
				} else if (id == 131) {
					if (answer == 0) {
						queueEvent(13, 8);
					} else {
						queueEvent(13, 16);
					}
				}
			} else if (level == 0) {
				if (id == 4) {
					fireEvent(2, 2);
				} else if (id == 159) {
					queueEvent(2, 32);
				} else if (id == 114) {
					fireEvent(5, 2);
				} else if (id == 140) {
					fireEvent(14, 2);
				} else if (mission == 20 && (id == 148 || id == 149)) {
					// This sets stateParam to 91. flushEvents drains the queue only while
					// stateParam is 0 or 21, so pairs queued from now on wait until stateParam
					// changes.
					state = 7;
					stateParam = 91;
					startMission(21);
					refreshMission();
					missionFlags = 0;
					step = 0;
				} else if (id == 112) {
					pendingAction = 11;
				}
			} else if (level == 4) {
				if (id == 15) {
					fireEvent(6, 2);
				} else if (id == 161) {
					queueEvent(19, 2);
				}
			} else if (level == 5) {
				if (id == 132) {
					queueEvent(7, 4096);
				} else if (id == 133) {
					queueEvent(7, 8192);
				} else if (id != 135 && id != 31) {
					if (id == 137) {
						dispatchEvent(176, 0, 0, -1);
					} else if (id == 146) {
						queueEvent(10, 4);
					}
				} else {
					queueEvent(7, 131072);
				}
			} else if (level == 8) {
				if (id == 112) {
					if (answer == 0) {
						messages[2] = null;
					} else {
						messages[2] = "";
					}
				}
			} else if (level == 7 && id == 123) {
				queueEvent(11, 256);
			}
			// This runs after every type 15 event, whatever branch was taken, and redraws layer 3
			// when repaintNeeded is set.
			if (repaintNeeded) {
				Level.draw(graphics, 3);
			}
			break;
		case 16:
			queueEvent(3, 4);
			queueEvent(17, 8192);
			break;
		case 17:
			// A negative id queues one set of seven pairs. Any other id queues the seven pairs
			// from queueEndEvents.
			if (id < 0) {
				queueEvent(2, 64);
				queueEvent(5, 256);
				queueEvent(14, 64);
				queueEvent(16, 8192);
				queueEvent(17, 2048);
				queueEvent(18, 512);
				queueEvent(19, 4096);
				break;
			}
			queueEndEvents();
			break;
		case 18:
			{
				if (pendingConfirm != 1) {
					break;
				}
				pendingConfirm = 0;
				if (answer == 1) {
					queueEndEvents();
					break;
				}
				// This fires seven pairs directly rather than queueing them. It covers the same
				// groups as queueEndEvents but with different flags.
				fireEvent(2, 32);
				fireEvent(5, 128);
				fireEvent(14, 32);
				fireEvent(16, 4096);
				fireEvent(17, 1024);
				fireEvent(18, 256);
				fireEvent(19, 2048);
				break;
			}
		case 19:
			if (id > 0 && Level.currentArea >= 24 && Level.currentArea <= 26) {
				hitCount++;
				if (hitCount == 1) {
					queueEvent(4, 2048);
				}
				if (hitCount == 2) {
					queueEvent(4, 4096);
				}
				if (hitCount == 3) {
					queueEvent(4, 8192);
				}
			}
			break;
		default:
			break;
		}
		// Every branch that ends with break returns 0, including ones that queued pairs.
		return 0;
	}

	/**
	 * Queues the same seven pairs in a fixed order. Type 17 with a non-negative id uses it, and so
	 * does type 18 when the answer is 1.
	 */
	private static void queueEndEvents() {
		queueEvent(2, 128);
		queueEvent(5, 512);
		queueEvent(14, 128);
		queueEvent(16, 16384);
		queueEvent(17, 4096);
		queueEvent(18, 1024);
		queueEvent(19, 8192);
	}

	private static int showHint(int type, int id) {
		// Dialogs are shown only for type 12 events with hints enabled, on level 0 or level 4. The
		// result is -1 whether or not a dialog opened.
		if (type == 12 && !hintsDisabled) {
			if (level == 0) {
				if (id == 0) {
					showDialog(160);
				} else if (id == 1) {
					showDialog(161);
				}
			} else if (level == 4) {
				if (id == 6) {
					showDialog(163);
				} else if (id == 2) {
					showDialog(162);
				} else if (id == 0) {
					showDialog(150);
				} else if (id == 1) {
					showDialog(151);
				}
			}
		}
		return -1;
	}

	// Adds an event pair to the queue unless it repeats the last queued pair.
	private static void queueEvent(int group, int flag) {
		// Only the last pair is compared. For example, queueing (17,8), (17,32), (17,8) keeps all
		// three, but (17,8) twice in a row keeps one.
		if (eventQueueSize > 1 && eventQueue[eventQueueSize - 2] == group && eventQueue[eventQueueSize - 1] == flag) {
			return;
		}
		eventQueue[eventQueueSize++] = group;
		eventQueue[eventQueueSize++] = flag;
	}

	// Fires all queued event pairs, only while the state parameter is 0 or 21.
	private static void flushEvents() {
		if (stateParam != 0 && stateParam != 21) {
			return;
		}
		// The loop bound is read again on each pass, so any pairs added during the loop are also
		// fired before the size is reset to 0.
		for (int n = 0; n < eventQueueSize; n += 2) {
			fireEvent(eventQueue[n], eventQueue[n + 1]);
		}
		eventQueueSize = 0;
	}

	/**
	 * This always sets mission to 0 and returns -1. Only types 17 and 19 clear transitionPending,
	 * so other event types keep coming here.
	 */
	private static int finishTransition(int type) {
		mission = 0;
		if (type == 0) {
			if (level == 4) {
				actors[0].setPosition(4864, 2048);
				Level.focusCamera(actors[0], 4864, 2816, true);
				Level.cameraMoved = true;
				// Setting all seven low bits of dirtyFlags marks every tracked area as needing a
				// redraw after the player and camera move.
				dirtyFlags |= 0x7f;
			} else if (level == 3) {
				actors[0].setPosition(3199, 2431);
				Level.focusCamera(actors[0], 2816, 2560, true);
				Level.cameraMoved = true;
				dirtyFlags |= 0x7f;
			}
		} else if (type == 17 || type == 19) {
			state = 7;
			subState = 91;
			Level.transitionPending = false;
		}
		return -1;
	}

	private static void startMinigame(int type, int levelNumber, boolean mirrored) {
		GloftPSID.beginLoading();
		// levelNumber is 1-based, and the data record read is 3 + minigameLevel. For example,
		// levelNumber 1 reads record 3.
		minigameLevel = levelNumber - 1;
		minigameMirrored = mirrored;
		GameCanvas.minigameType = type;
		minigameKeys[0] = false;
		minigameKeys[1] = false;
		minigameKeys[2] = false;
		minigameScore = 0;
		minigameTime = 0;
		minigameStep = 0;
		// Sprites and level data are read between openPack and closePack. Both loads must stay
		// inside this pair.
		GloftPSID.openPack("/19");
		minigameSprites[1] = null;
		loadSprites(1, minigameSprites, 0, true, true, -1, false, true);
		minigameData = GloftPSID.readInts(3 + minigameLevel);
		GloftPSID.closePack();
		if (mirrored) {
			// swap sides 0 and 2 in every entry
			for (int n = minigameData.length - 2; n >= 0; n -= 3) {
				if (minigameData[n] == 0) {
					minigameData[n] = 2;
				} else if (minigameData[n] == 2) {
					minigameData[n] = 0;
				}
			}
		}
		GloftPSID.playMusic(17);
		minigameWon = false;
		minigameLost = false;
		minigameDone = false;
		minigameResult = -1;
		// All eight animation slots are built from sheet 0. Slot 6 is then rebuilt from sheet 1,
		// and slots 3 and 7 keep their default animation and position.
		for (int n = 0; n < 8; n++) {
			minigameAnims[n] = new Sprite2(minigameSprites[0], 0, 0, null);
		}
		minigameAnims[6] = new Sprite2(minigameSprites[1], 0, 0, null);
		minigameAnims[2].setAnimation(2);
		minigameAnims[2].x = 38400;
		minigameAnims[2].y = 47104;
		minigameAnims[4].setAnimation(12);
		// Slots 4 and 5 share slot 2's y, and slot 1 copies slot 0's position, so later moves of
		// slots 2 or 0 are not followed automatically.
		minigameAnims[4].y = minigameAnims[2].y;
		minigameAnims[5].x = 0;
		minigameAnims[5].y = minigameAnims[2].y;
		minigameAnims[0].setAnimation(0);
		minigameAnims[0].x = 30720;
		minigameAnims[0].y = 63488;
		minigameAnims[1].setAnimation(1);
		minigameAnims[1].x = minigameAnims[0].x;
		minigameAnims[1].y = minigameAnims[0].y;
		minigameAnims[6].x = 0;
		minigameAnims[6].y = 25600;
		minigameSelection = -1;
		// The substate and minigameActive are set last, so the minigame is marked active only
		// after all of its data and sprites are in place.
		subState = 17;
		Actor.prepare(true, 108);
		animations[0].setAnimation(27);
		graphics.setClip(0, 38, 240, 240);
		minigameActive = true;
	}
}
