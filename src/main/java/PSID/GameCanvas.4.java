/*
 * Plays back byte-coded scripts stored in mapCells, one track per slot in the current section,
 * moving the camera, actors and effect layers and raising text, sounds, music and events.
 * updateWait is the per-tick entry. It first honours a wait on input or a timer set by command
 * 100, then a wait on focusActor, and otherwise calls stepAllTracks. stepAllTracks steps every
 * track from sectionStart through sectionSize slots and calls endLevel once all of them report the
 * end. stepTrack counts ticks per track, runs the command block whose tick has come, and
 * precomputes 8.8 fixed-point per-tick steps toward the next block's first target. The steps are
 * then applied on the ticks in between.
 */
package PSID;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas
implements Runnable
{

	static byte[][] tableData;

	static byte[] colorTable;

	static byte[] actionBytes = new byte[43];

	static int[] bonusTable;

	static int[] backupCounts;

	static long startTime;

	static int screenState;

	static int[] actionVars;

	static Sprite2[] backgroundSprites;

	static Sprite[] sprites;

	static Actor[] actors;

	static Sprite background;

	static int[] cellColors;

	static int actionTimer;

	static int cameraX;

	static int camY;

	static int[] cellPos;

	static int focusedActor;

	static boolean selectionChanged;

	static int colorPhase;

	static boolean paused;

	static int phase;

	static boolean clearBackground;

	static int backgroundColor;

	static int menuMode;

	static int scrollOffset;

	static byte[] cycleIndices;

	static int[] entryIndexes;

	static final short[][] actorCache;

	static int controlMode;

	static int controlTimer;

	static Actor focusActor;

	static short[] slotOffsetsTable;

	/**
	 * Script bytes; every multi-byte value in it is read little-endian through readShort and
	 * readInt.
	 */
	static byte[] mapCells;

	/**
	 * Per-track tick counter, compared against the 16-bit tick stored at the head of the track's
	 * next command block.
	 */
	static int[] slotTypes;

	static byte[] slotKinds;

	static byte[] slotFlags;

	/**
	 * Per-track read offset of the next block in mapCells; -1 marks a track that has ended.
	 */
	static int[] slotPositions;

	/**
	 * Per-track x step (8.8 fixed point) added each tick between blocks; slotCounts holds the
	 * matching y step.
	 */
	static int[] cellTypes;

	static int[] slotCounts;

	static Sprite2[] effectLayers;

	static Actor[] slotCards;

	static int sectionSize;

	static int sectionStart;

	/**
	 * Camera position; the per-tick glide works on it in 8.8 fixed point and writes it back to
	 * Engine.viewX/viewY shifted right by 8.
	 */
	static int curX;

	static int curY;

	static int[] queuedIndex;

	static int[] queuedX;

	static int[] flags;

	static int[] queuedFlags;

	static int queuePos;

	static boolean finished;

	static Graphics screenGraphics;

	static byte[] keyStates;

	static boolean selectPressed;

	/**
	 * Advances one script track by a tick; runs its commands when the tick count is reached.
	 * Returns true once the track has ended.
	 */
	private static boolean stepTrack(int param0) {
		// An ended track reports true, so stepAllTracks can tell when every track is done.
		if (slotPositions[param0] == -1) {
			return true;
		}
		slotTypes[param0] += 1;
		short s = readShort(mapCells, slotPositions[param0]);
		// A block is laid out as a 2-byte tick, a 1-byte command count, then that many commands,
		// each an opcode byte followed by its own arguments.
		if (slotTypes[param0] == s) {
			int offset = slotPositions[param0] + 2;
			int count = mapCells[offset++] & 0xFF;
			// Scratch pair filled by Engine.toWorld, Engine.toMap and Engine.objectPosition.
			int[] arr = new int[] {
				0, 0
			};
			for (int i = 0; i < count; i++) {
				int action = mapCells[offset++] & 0xFF;
				switch (action) {
					default:
					break;
					case 11:
					case 12: {
						int i2 = readShort(mapCells, offset);
						offset += 2;
						int i3 = readShort(mapCells, offset);
						offset += 2;
						// A negative x names a marker by its negated id, and the position comes
						// from entries 2 and 3 of that marker. Otherwise opcode 12 shifts both
						// coordinates by -120.
						if (i2 < 0) {
							int index = Engine.indexOfMarker(-i2);
							i2 = Engine.markers[index][2];
							i3 = Engine.markers[index][3];
						} else if (action == 12) {
							i2 -= 120;
							i3 -= 120;
						}
						Engine.viewX = i2;
						Engine.viewY = i3;
						curX = i2;
						curY = i3;
						focusedActor = -1;
						if (actionTimer == 1) {
							actionTimer = -1;
						}
					break;
					}
					case 13:
						// The slot byte is relative to sectionStart; the two bytes after it are
						// skipped unread.
						focusedActor = slotCards[sectionStart + readByte(mapCells, offset++)].attrs[13];
						offset += 2;
					break;
					case 21: {
						short i2 = readShort(mapCells, offset);
						offset += 2;
						short i3 = readShort(mapCells, offset);
						offset += 2;
						if ((slotCards[param0] != null) || (effectLayers[param0] != null)) {
							// Layer positions are 8.8 fixed point, so the map coordinates are
							// shifted left by 8.
							effectLayers[param0].posX = (i2 << 8);
							effectLayers[param0].posY = (i3 << 8);
							if (slotCards[param0] != null) {
								Engine.toWorld(i2, i3, arr);
								slotCards[param0].setPosition(arr[0], arr[1]);
							} else {
								int index;
								for (index = 0; (index < Engine.layers.length) && (Engine.layers[index] != effectLayers[param0]); index++) {}
								if (index < Engine.layers.length) {
									// Records the layer's index, position and frame at queuePos
									// without advancing queuePos.
									queuedIndex[queuePos] = index;
									queuedX[queuePos] = effectLayers[param0].posX;
									flags[queuePos] = effectLayers[param0].posY;
									queuedFlags[queuePos] = effectLayers[param0].frame;
								}
							}
						}
					break;
					}
					case 22: {
						short i4 = readShort(mapCells, offset);
						offset += 2;
						if ((slotCards[param0] != null) || (effectLayers[param0] != null)) {
							// The frame is reset to -1 before setAnimation.
							effectLayers[param0].frame = -1;
							effectLayers[param0].setAnimation(i4);
							if (slotCards[param0] != null) {
								// Animations 48 to 52 on an actor slot also play sound 11.
								if ((i4 >= 48) && (i4 <= 52)) {
									GloftPSID.playSound(11);
								}
								slotCards[param0].moving = true;
							} else {
								queuedFlags[queuePos] = effectLayers[param0].frame;
								if ((effectLayers[param0].anim.frameFlags[i4] & 0xFF) == 1) {
									Engine.layerTimer = -10000;
								}
							}
						}
					break;
					}
					case 23: {
						int i3 = readInt(mapCells, offset);
						offset += 4;
						if ((slotCards[param0] != null) || (effectLayers[param0] != null)) {
							effectLayers[param0].flags |= i3;
						}
					break;
					}
					case 24: {
						int i3 = readInt(mapCells, offset);
						offset += 4;
						if ((slotCards[param0] != null) || (effectLayers[param0] != null)) {
							// XOR with all ones inverts the mask, so this clears exactly the bits
							// that opcode 23 sets.
							effectLayers[param0].flags &= (i3 ^ 0xFFFFFFFF);
						}
					break;
					}
					case 100: {
						controlMode = readByte(mapCells, offset++);
						short i4 = readShort(mapCells, offset);
						offset += 2;
						// A tick count of zero or less leaves controlTimer at -1, so only input
						// can end the wait that updateWait applies.
						controlTimer = (i4 > 0 ? i4 : -1);
					break;
					}
					case 101: {
						int i2 = readByte(mapCells, offset++);
						if (slotCards[sectionStart + i2] != null) {
							focusActor = slotCards[sectionStart + i2];
						}
					break;
					}
					case 102: {
						short i4 = readShort(mapCells, offset);
						offset += 2;
						int i3 = readByte(mapCells, offset++);
						showBanner(GloftPSID.getString(i4));
						if (i3 == 0) {
							finished = false;
						}
					break;
					}
					case 103: {
						short i4 = readShort(mapCells, offset);
						offset += 2;
						int i3 = readByte(mapCells, offset++);
						int i2 = Actor.colorFor(readByte(mapCells, offset++));
						// The style byte picks the position argument: 0 gives 220, 2 gives 121,
						// anything else gives 160.
						enqueueMessage(GloftPSID.getString(i4), (i3 == 0 ? 220 : (i3 == 2 ? 121 : 160)), i2, false);
					break;
					}
					case 104: {
						short i4 = readShort(mapCells, offset);
						offset += 2;
						int i2 = Actor.colorFor(readByte(mapCells, offset++));
						queueMessageWithSound(GloftPSID.getString(i4), i2);
					break;
					}
					case 105: {
						short i4 = readShort(mapCells, offset);
						offset += 2;
						String str = GloftPSID.getString(i4);
						i4 = readShort(mapCells, offset);
						offset += 2;
						// A negative second string id means no second string; otherwise the two
						// strings are joined with a blank line.
						if (i4 >= 0) {
							str = (new StringBuffer().append(str).append("\n\n")).append(GloftPSID.getString(i4)).toString();
						}
						int i2 = Actor.colorFor(readByte(mapCells, offset++));
						Actor.showDialog(str, i2, readByte(mapCells, offset++) > 0);
					break;
					}
					case 106: {
						int i3 = readByte(mapCells, offset++);
						setBlinking(i3 > 0);
					break;
					}
					case 107: {
						Actor hero = actors[0];
						// statPairs holds two copies of each hero stat, so it is sized at twice
						// the stat count.
						if (Engine.statPairs == null) {
							Engine.statPairs = new int[hero.stats.length << 1];
						}
						int i2;
						for (i2 = 0; i2 < Engine.bonusSlots.length; i2++) {
							Engine.bonusSlots[i2] = null;
						}
						for (i2 = 0; i2 < hero.stats.length; i2++) {
							Engine.statPairs[i2 << 1] = hero.stats[i2];
							Engine.statPairs[(i2 << 1) + 1] = hero.stats[i2];
						}
						// Three 3-byte modifier records follow: a type byte and a 16-bit value.
						// The offset moves by 3 even when the type is 0 and the record is ignored.
						for (i2 = 0; i2 < 3; i2++) {
							byte i3 = readByte(mapCells, offset);
							if (i3 > 0) {
								int i4 = readShort(mapCells, offset + 1);
								// Types above 36 pick a source actor by type (2 for type 100, 12
								// otherwise). The hero takes that actor's stat 34, the source gets
								// the new value, and the modifier is applied as type 34.
								if (i3 > 36) {
									int i5 = (i3 == 100 ? 2 : 12);
									int i6 = Actor.indexOfType(i5);
									Actor source = actors[i6];
									actors[0].stats[34] = source.stats[34];
									i3 = 34;
									cellPos[0] = 0;
									cellPos[1] = 0;
									source.setStat(34, i4);
								} else if (i3 == 26) {
									// Type 26 treats the value as a power of two; for example, 3
									// becomes scaleLevel(8).
									i4 = scaleLevel(1 << i4);
								} else if (i3 == 27) {
									// Type 27 maps 127 to 1 and -127 to -1, and scales any other
									// value by 5; for example, 4 becomes 20.
									if (i4 == 127) {
										i4 = 1;
									} else if (i4 == -127) {
										i4 = -1;
									} else {
										i4 *= 5;
									}
								}
								Engine.setModifier(i2, i3, i4, false);
							}
							offset += 3;
						}
						colorPhase = -1;
						actionTimer = 7;
					break;
					}
					case 108:
						// Skips the five argument bytes of opcode 108 without acting on them.
						offset++;
						offset += 2;
						offset += 2;
					break;
					case 109: {
						short i4 = readShort(mapCells, offset);
						offset += 2;
						String str = GloftPSID.getString(i4);
						// Any string not starting with '$' gets a '!' prefix before it is shown.
						if (str.charAt(0) != '$') {
							str = (new StringBuffer().append("!").append(str)).toString();
						}
						Actor.showText(str);
						Actor.textActive = true;
						actionTimer = 19;
						colorPhase = 0;
					break;
					}
					case 110: {
						int index = readByte(mapCells, offset++);
						// Masked to 0..255 before it is narrowed back to a byte for findObject.
						int arg = readByte(mapCells, offset++) & 0xFF;
						Engine.objectPosition(arg = Engine.findObject(83, (byte)arg), arr);
						Actor actor = slotCards[sectionStart + index];
						// Inside the switch, continue moves straight to the next command, which
						// acts the same as break here.
						if (actor == null) continue;
						actor.setPosition(arr[0], arr[1]);
						cellTypes[sectionStart + index] = 0;
						slotCounts[sectionStart + index] = 0;
					break;
					}
					case 111: {
						int index = readByte(mapCells, offset++);
						int arg = readByte(mapCells, offset++);
						Actor actor = slotCards[sectionStart + index];
						if (actor == null) continue;
						actor.attrs[18] = (byte) (arg & 0xFF);
						actor.setAction(61, 0, 0);
						actor.moving = false;
						Engine.objectPosition(arg = Engine.findObject(83, (byte)arg), arr);
						Engine.moveActor(actor, arr[0], arr[1], true);
						cellTypes[sectionStart + index] = 0;
						slotCounts[sectionStart + index] = 0;
					break;
					}
					case 112: {
						int index = readByte(mapCells, offset++);
						Actor actor = slotCards[sectionStart + index];
						short i4 = readShort(mapCells, offset);
						offset += 2;
						Actor other = Engine.actorById(i4);
						if ((actor == null) || (other == null)) continue;
						int i2 = 0;
						Engine.toMap(actor.pos[0], actor.pos[1], arr);
						i2 = arr[0];
						Engine.toMap(other.pos[0], other.pos[1], arr);
						// Asks for a point beside the other actor on the side where this actor
						// stands, by comparing their map x values. If no such point is found,
						// action 20 is set instead of moving.
						actor.target = Engine.pointBeside(other, Engine.reachOf(actor), i2 > arr[0]);
						if (actor.target != null) {
							actor.attrs[18] = -2;
							actor.setAction(61, 0, 0);
							actor.moving = false;
						} else {
							actor.setAction(20, 0, 0);
						}
						// Clears the slot's pending glide so the script's interpolation does not
						// fight the move started here.
						cellTypes[sectionStart + index] = 0;
						slotCounts[sectionStart + index] = 0;
					break;
					}
					case 113: {
						int index = readByte(mapCells, offset++);
						Actor actor = slotCards[sectionStart + index];
						short i4 = readShort(mapCells, offset);
						offset += 2;
						int i3 = readShort(mapCells, offset);
						offset += 2;
						if (actor == null) continue;
						if (actor.target == null) {
							actor.target = new int[2];
						}
						Engine.toWorld(i4, i3, actor.target);
						actor.attrs[18] = -2;
						actor.setAction(61, 0, 0);
						actor.moving = false;
						Engine.moveActor(actor, actor.target[0], actor.target[1], true);
						cellTypes[sectionStart + index] = 0;
						slotCounts[sectionStart + index] = 0;
					break;
					}
					case 114: {
						short i4 = readShort(mapCells, offset);
						offset += 2;
						Actor actor = Engine.actorById(i4);
						byte arg = readByte(mapCells, offset++);
						if (actor == null) continue;
						actor.attrs[20] = arg;
					break;
					}
					case 115: {
						int index = readByte(mapCells, offset++);
						Actor actor = slotCards[sectionStart + index];
						short i4 = readShort(mapCells, offset);
						offset += 2;
						Actor other = Engine.actorById(i4);
						int arg = readByte(mapCells, offset++);
						if ((actor == null) || (other == null)) continue;
						Engine.linkActors(actor, other, arg == 0);
					break;
					}
					case 116: {
						int index = readByte(mapCells, offset++);
						Actor actor = slotCards[sectionStart + index];
						int arg = readByte(mapCells, offset++);
						if (actor == null) continue;
						int i2 = actor.pos[0];
						int i3 = actor.pos[1];
						// Direction 0 moves up, 1 left, 2 right, and anything else down; the
						// horizontal step is twice the vertical one.
						if (arg == 0) {
							i3 -= 5632;
						} else if (arg == 1) {
							i2 -= 11264;
						} else if (arg == 2) {
							i2 += 11264;
						} else {
							i3 += 5632;
						}
						Engine.moveActor(actor, i2, i3, true);
					break;
					}
					case 117: {
						short i4 = readShort(mapCells, offset);
						offset += 2;
						Actor actor = Engine.actorById(i4);
						byte arg = readByte(mapCells, offset++);
						if (actor == null) continue;
						// The direction argument is bit 0 of the flags of the background sprite
						// that attrs[5] indexes.
						actor.setAction(arg, backgroundSprites[actor.attrs[5]].flags & 0x1, 0);
						actor.attrs[4] = -1;
						actor.attrs[3] = 0;
						actor.moving = false;
					break;
					}
					case 118: {
						byte arg = readByte(mapCells, offset++);
						// A positive value starts a countdown of that length; zero or a negative
						// value clears counter 28 and stops the countdown.
						if (arg > 0) {
							Actor.setCountdown(true, arg);
						} else {
							Engine.counters[28] = 0;
							Actor.setCountdown(false, Actor.countdown);
						}
					break;
					}
					case 119: {
						int index = readByte(mapCells, offset++);
						// Skips four unused 16-bit arguments; only the index byte selects the view
						// shift or turns off background clearing.
						offset += 2;
						offset += 2;
						offset += 2;
						offset += 2;
						switch (index) {
							case 1:
								shiftView(-1);
							break;
							case 2:
								shiftView(1);
							break;
							case 3:
								shiftView(-1);
							break;
							case 4:
								shiftView(1);
							break;
							case 5:
								shiftView(1);
							break;
							case 6:
								clearBackground = false;
						}
					break;
					}
					case 120: {
						short i2 = readShort(mapCells, offset);
						offset += 2;
						// An event id of zero or less is passed as -1; the third byte is passed
						// less one.
						prepareEvent((i2 > 0 ? i2 : -1), readByte(mapCells, offset++), readByte(mapCells, offset++), readByte(mapCells, offset++) - 1);
						short i3 = readShort(mapCells, offset);
						offset += 2;
						selectEvent(i3);
					break;
					}
					case 121: {
						int index = readByte(mapCells, offset++);
						setEventStatus(index);
					break;
					}
					case 122: {
						byte i2 = readByte(mapCells, offset++);
						byte i3 = readByte(mapCells, offset++);
						// A negative track id stops music instead of playing it.
						if (i2 >= 0) {
							GloftPSID.playMusic(i2, i3);
						} else {
							GloftPSID.stopMusic();
						}
					break;
					}
					case 123:
						offset++;
					break;
				}
			}
			// Clears the glide so a block without a new target leaves the camera or slot still.
			cellTypes[param0] = 0;
			slotCounts[param0] = 0;
			// slotOffsetsTable[param0 + 1] is where the next track starts, so reaching it ends
			// this track.
			if (offset >= slotOffsetsTable[param0 + 1]) {
				slotPositions[param0] = -1;
				if (slotCards[param0] != null) {
					slotCards[param0].moving = false;
				}
			} else {
				slotPositions[param0] = offset;
				int i2 = slotTypes[param0];
				short s2 = readShort(mapCells, offset);
				// Precompute per-tick steps towards the next command's target (8.8 fixed point)
				switch (slotKinds[param0]) {
					default:
					break;
					case 1:
						// The camera glide is set up only when no actor is focused, or when the
						// tick counter is 0 and the block just run was empty.
						if ((focusedActor < 0) || ((i2 == 0) && (count == 0))) {
							// offset + 3 is the first opcode of the next block, after its 2-byte
							// tick and count byte; offsets + 4 and + 6 are that command's x and y.
							if ((mapCells[(offset + 3)] == 11) || (mapCells[(offset + 3)] == 12)) {
								short s3 = readShort(mapCells, offset + 6);
								if (s3 >= 0) {
									int i3;
									int i4;
									short s4 = readShort(mapCells, offset + 4);
									if (s4 < 0) {
										int index = Engine.indexOfMarker(-s4);
										i3 = Engine.markers[index][2] << 8;
										i4 = Engine.markers[index][3] << 8;
									} else {
										i3 = s4 << 8;
										i4 = readShort(mapCells, offset + 6) << 8;
									}
									// Steps cover the ticks left until the next block. For
									// example, with view x at 100, target x 164, tick 10 and next
									// tick 42: (41984 - 25600) / 32 = 512, so 2 pixels per tick.
									int i5 = s2 - i2;
									// Camera position is restarted in 8.8 fixed point from the
									// current view, so the glide starts from where the view
									// actually is.
									curX = (Engine.viewX << 8);
									curY = (Engine.viewY << 8);
									if (mapCells[(offset + 3)] == 11) {
										cellTypes[param0] = ((i3 - curX) / i5);
										slotCounts[param0] = ((i4 - curY) / i5);
									} else {
										// Mirrors the 120 shift of opcode 12, but only for literal
										// coordinates, not marker positions.
										i3 -= (s4 < 0 ? 0 : 120 << 8);
										i4 -= (s4 < 0 ? 0 : 120 << 8);
										cellTypes[param0] = ((i3 - curX) / i5);
										slotCounts[param0] = ((i4 - curY) / i5);
									}
								} else {
									cellTypes[param0] = 0;
									slotCounts[param0] = 0;
								}
							}
						}
					break;
					case 2:
						if ((slotCards[param0] != null) || (effectLayers[param0] != null)) {
							if (mapCells[(offset + 3)] == 21) {
								short s4 = readShort(mapCells, offset + 4);
								short s5 = readShort(mapCells, offset + 6);
								int i3 = s2 - i2;
								if (slotCards[param0] == null) {
									cellTypes[param0] = (((s4 << 8) - effectLayers[param0].posX) / i3);
									slotCounts[param0] = (((s5 << 8) - effectLayers[param0].posY) / i3);
								} else {
									Engine.toWorld(s4, s5, arr);
									cellTypes[param0] = ((arr[0] - slotCards[param0].pos[0]) / i3);
									slotCounts[param0] = ((arr[1] - slotCards[param0].pos[1]) / i3);
									// The actor is flagged as moving only when there is a step to
									// make.
									if ((cellTypes[param0] != 0) || (slotCounts[param0] != 0)) {
										slotCards[param0].moving = true;
									}
								}
							}
						}
					break;
				}
			}
		} else if ((slotFlags[param0] & 0x1) != 0) {
			switch (slotKinds[param0]) {
				default:
				break;
				case 2:
					if ((slotCards[param0] != null) || (effectLayers[param0] != null)) {
						effectLayers[param0].posX += cellTypes[param0];
						effectLayers[param0].posY += slotCounts[param0];
						if (slotCards[param0] != null) {
							int i2 = slotCards[param0].pos[0] + cellTypes[param0];
							int i3 = slotCards[param0].pos[1] + slotCounts[param0];
							slotCards[param0].setPosition(i2, i3);
						}
					}
				break;
				case 1:
					if ((cellTypes[param0] != 0) || (slotCounts[param0] != 0)) {
						curX += cellTypes[param0];
						curY += slotCounts[param0];
						// Shifting right by 8 drops the fraction, so sub-pixel steps build up in
						// curX and curY.
						Engine.viewX = (curX >> 8);
						Engine.viewY = (curY >> 8);
					}
				break;
			}
		}
		return false;
	}

	private static boolean stepAllTracks() {
		boolean done = true;
		// Clears the 240 by 240 area starting at y = 38 before the tracks draw, unless opcode 119
		// turned clearing off.
		if (clearBackground) {
			screenGraphics.setColor(backgroundColor);
			screenGraphics.fillRect(0, 38, 240, 240);
		}
		for (int i = 0; i < sectionSize; i++) {
			// &= does not short-circuit, so every track steps each tick even after one has not
			// finished.
			done &= stepTrack(sectionStart + i);
		}
		return done;
	}

	private static void updateWait() {
		if ((controlMode > 0) || (controlTimer >= 0)) {
			// Mode 1 ends only on select. Mode 2 also ends on any of key states 1 to 4 and 7 to
			// 10.
			if (((controlMode == 1) && (selectPressed)) || ((controlMode == 2) && ((selectPressed) || (keyStates[3] > 0) || (keyStates[4] > 0) || (keyStates[1] > 0) || (keyStates[2] > 0) || (keyStates[7] > 0) || (keyStates[8] > 0) || (keyStates[9] > 0) || (keyStates[10] > 0)))) {
				controlMode = 0;
				controlTimer = -1;
			}
			// The post-decrement clears the mode on the tick the timer reaches 0. For example, a
			// timer of 2 ends the wait on the third tick and leaves it at -1.
			if ((controlTimer >= 0) && (controlTimer-- == 0)) {
				controlMode = 0;
			}
		} else {
			if (finished) return;
			if (focusActor != null) {
				// Waits while the focused actor's attrs[2] is 61, the action number that opcodes
				// 111 to 113 pass to setAction. Otherwise the focus is dropped and scripts resume.
				if (focusActor.attrs[2] != 61) {
					focusActor = null;
				} else {
					return;
				}
			}
			if (stepAllTracks()) {
				endLevel();
			}
		}
	}

	private static byte readByte(byte[] param0, int param1) {
		// The result is signed, so callers needing 0..255 mask it with 0xFF themselves.
		return (byte) (param0[param1]&0xFF);
	}

	// little-endian 16-bit value
	private static short readShort(byte[] param0, int param1) {
		return (short) (param0[(param1++)] & 0xFF | (param0[param1] & 0xFF) << 8);
	}

	// little-endian 32-bit value
	private static int readInt(byte[] param0, int param1) {
		return (param0[(param1++)] & 0xFF | (param0[(param1++)] & 0xFF) << 8 | (param0[(param1++)] & 0xFF) << 16 | (param0[param1] & 0xFF) << 24);
	}

}
