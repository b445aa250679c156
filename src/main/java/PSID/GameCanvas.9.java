/*
 * Runs one frame of a game drawn on a 240 by 320 canvas, as a state machine: runFrame switches on
 * gameState for boot and reload, the title menu, world loading, in-world play, the city map, the
 * status panels, the scrolling text pages, the settings screen and exit. All state lives in static
 * fields shared with the other game classes, so a branch hands over to the next by writing
 * gameState and subState, or, during play, by setting nextSubMode, which is copied into subMode at
 * the end of the frame while frameCount restarts at zero. subState serves as a per-state step
 * counter for loads that are spread over several frames, and many branches set it to -1 so that
 * their setup runs on the following frame. fullRedraw makes most branches rebuild or repaint what
 * they would otherwise only update.
 */
package PSID;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

//###########################################################
// Game Canvas Class
//###########################################################
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Filled in state 3 step 4 from entries 1 and 2 of the pack opened as "/22", together with the
     * location, item and shop tables that go to Person.
     */
    static byte[][] packTables;
    static byte[] packBytes;
    static byte[] scratchBytes = new byte[43];
    /**
     * Index 5 grows by 2 for each trip taken from the city map; no other index is touched in this
     * method.
     */
    static int[] statCounters;
    static int[] statValues;
    static long timeStamp;
    /**
     * Selects the branch of runFrame. State 33 asks the application to exit and then sets -1,
     * which no case handles, so nothing further runs.
     */
    static int gameState;
    /**
     * Per-state step counter. In the load states it is raised once per frame so that each frame
     * runs one step; the title and menus use -1 (and -2) for "rebuild on the next frame"; the city
     * map stores the highlighted district in it, encoded below -2 while a message is shown; the
     * credits use it as a pixel scroll offset.
     */
    static int subState;
    /**
     * While set, most branches restart their setup or repaint everything instead of drawing only
     * what changed; the load states go back to their first step.
     */
    static boolean fullRedraw;
    static int loadStep;
    static int[] scratch;
    static int[] auxValues;
    static byte[] flagBytes;
    /**
     * Index 0 is the player's animation. The boot sequence gives it two slots and the world loader
     * 64, and a person's attributes[5] holds the index of its own animation here.
     */
    static AnimInstance[] actorAnims;
    static Sprite[] characterSprites;
    static Sprite[][] spriteSets;
    /**
     * Per character sprite, frameMaps holds a table read from the pack and frameCounts counts how
     * often each frame index 0 to 5 occurs in it; negative entries are left out of the count.
     */
    static byte[][] frameMaps;
    static byte[][] frameCounts;
    /**
     * Index 0 is always the player, created by the world loader after the other people are set up;
     * the array holds 64 people.
     */
    static Person[] people;
    static AnimInstance[] playerAnims;
    static Sprite[] uiSprites;
    static AnimInstance[] uiAnims;
    static Sprite tempSprite;
    static int[] layoutValues;
    static boolean specialMessage;
    static int rewardValue;
    /**
     * Mode inside in-world play (gameState 7), or the visible tab in the panel state 15 and the
     * page number in the credits state 21.
     */
    static int subMode;
    /**
     * Mode requested for the next frame, or -1 for none. State 7 switches to it only after
     * drawing, which keeps the mode and its frameCount consistent for the whole frame.
     */
    static int nextSubMode;
    /**
     * The subMode of the frame before; the minigame branch also records its own mode here when it
     * ends.
     */
    static int prevSubMode;
    static int stateParam;
    /**
     * Highlighted option in the choice menus, recipe list and item lists; it doubles as an index
     * into World.itemIds.
     */
    static int selection;
    static int optionCount;
    static int pickCount;
    /**
     * Choices made in one conversation, up to three of them; pickCount is the number already
     * stored and the next free index.
     */
    static int[] picks;
    static int listValue;
    static int menuValue;
    /**
     * Index into people of the person the camera follows, or a negative value for none.
     */
    static int focusedPerson;
    static int currentLocation;
    static boolean inputLocked;
    /**
     * Frames spent in the current mode or state. Many branches do their one-time drawing or setup
     * when it is zero, and the credits reuse it to hold the height of the current page in pixels.
     */
    static int frameCount;
    /**
     * Milliseconds accumulated from frameDelta for transitions; the location view uses the values
     * 0 and 1 as two steps, and the credits add 83 per frame while a page is held.
     */
    static int timer;
    static Sprite font;
    static boolean pendingFlag;
    static boolean openScoreboard;
    static boolean openScoreboardLater;
    static Image backgroundImage;
    /**
     * String ids for the menu entries. Locations appear as 191 plus the location number and are
     * read back by subtracting 191; id 361 is put in the last slot of the location menus.
     */
    static int[] menuItems;
    static int[] menuItemStyles;
    static String[] menuTexts;
    /**
     * Index 0 holds the highlighted entry and index 1 the number of entries, which is why
     * menuState[1] - 1 is the last entry. Indexes 2 and 3 take string ids for the menu, index 5 a
     * mode value or -1, and index 6 a style copied from menuItemStyles.
     */
    static int[] menuState;
    static int[] visibleStats;
    static boolean quitToMenu;
    static boolean restarting;
    static boolean selectionChanged;
    static int[] menuOffsets;
    static String statusText;
    static String titleText;
    static int scoreValue;
    static short currentDay;
    /**
     * 0 turns the reminder off, 1 saves without asking, and higher values choose the dialog string
     * 596 + saveReminder - 1.
     */
    static int saveReminder;
    static boolean remindSave;
    static boolean settingsChanged;
    static boolean intermissionShown;
    static boolean assetsReloaded;
    static int bonusTimer;
    static boolean skipRender;
    static int auxCounter;
    static Sprite[] loaderSprites;
    static int scrollY;
    static final int[] constantTable;
    static byte[] dataBuffer;
    /**
     * Index 5254 is set to -1 when a session ends and when play has stayed in mode 0 for two
     * frames with no change pending.
     */
    static byte[] saveData;
    /**
     * Answer of the confirm dialogs: the code treats 0 as accepting the action and 1 as backing
     * out.
     */
    static int confirmChoice;
    static int dialogStyle;
    static boolean pausedState;
    static final short[] soundTable;
    static boolean replayMode;
    static int rangeStart;
    static int rangeEnd;
    static Person selectedPerson;
    static byte[] soundBuffer;
    static int[] layerOffsets;
    static int[] layerWidths;
    static int[] layerHeights;
    static int dirtyFlags;
    static int cellX;
    static int cellY;
    static boolean timePaused;
    static int hudX;
    static int hudY;
    static int menuScroll;
    static int hudWidth;
    static int hudHeight;
    static boolean messageModal;
    static int hudRefresh;
    static long helpUntil;
    static boolean helpDisabled;
    /**
     * Index 0 holds a person, index 1 an object, index 3 a location, index 4 a choice value, and
     * index 2 receives the current day or -1. Talking to the person or using the object at that
     * location clears the hint and progress flag 28.
     */
    static short[] questState;
    static boolean dialogFinished;
    static int musicIndex;
    static boolean extraItemEnabled;
    static int eventParam;
    static int eventId;
    static boolean eventFlag;
    static boolean extraItemForced;
    static int softkeyFrame;
    /**
     * Instance field, unlike the rest: set on the title screen by probing the save record, and
     * cleared when a new game wipes it.
     */
    boolean saveExists = false;
    static String loadingText;
    static Graphics graphics;
    /**
     * Indexed by key. Movement and help read values above zero as a key held down, one-shot
     * actions such as back, pause and list scrolling read values below zero, and the panel tabs
     * react only to the value 1.
     */
    static byte[] keys;
    /**
     * Milliseconds the current frame covers; game time, idle time and transition timers grow by
     * it.
     */
    static long frameDelta;
    static long now;
    static boolean confirmPressed;
    /**
     * Index 0 is the scroll position in the stats list or the row drawn in the score list; in the
     * score list index 4 is -1 on the first frame and 0 afterwards, and index 5 forces every row
     * to be drawn.
     */
    static int[] listCursor;
    static int savedFocus;
    public static String linkTarget;
    /**
     * A new game cannot start while this is zero; the title screen shows it after string 36.
     */
    public static byte playsLeft;
    /**
     * Receives linkTarget when the player picks the exit entry on the title or pause menu.
     */
    public static String pendingLink;

    // Per-frame update and drawing, driven by gameState.
    private void runFrame() {
        graphics.translate(0, 0);
        switch (gameState) {
            // One-frame handoff after start-up: it records the current track, drops any dialog and
            // moves to the press-to-start screen with subState 0, starting music 16.
            case 2:
                loaderSprites[0] = null;
                GloftPSID.selectedTrack = jukebox.Jukebox.current;
                frameCount++;
                Person.activeDialog = null;
                GameCanvas.subState = 0;
                gameState = 4;
                GloftPSID.playMusic(16, -1);
                return;
            // Boot and restart loader. Each frame runs the step that subState names and the shared
            // increment after the inner switch moves to the next one, so the sequence spans at
            // least six frames; a full redraw starts it again from step 0.
            case 3:
                if (GameCanvas.fullRedraw) {
                    GameCanvas.subState = 0;
                }
                switch (GameCanvas.subState) {
                    case 0:
                        {
                            // Drops every sprite and animation from a previous session and clears
                            // the sprite cache before new ones load, so that the old and new sets
                            // are never in memory at once.
                            GameCanvas.people = null;
                            characterSprites = null;
                            actorAnims = null;
                            spriteSets = (Sprite[][]) null;
                            tempSprite = null;
                            GameCanvas.playerAnims = null;
                            Person.portraits = null;
                            Person.portraitAnims = null;
                            Sprite.resetCache();
                            Person.messageLimit = 10;
                            characterSprites = new Sprite[2];
                            actorAnims = new AnimInstance[2];
                            fillScreen(255, 255, 255);
                            GloftPSID.openPack("/0");
                            // On a restart the loader animation is skipped: this increment plus
                            // the shared one after the switch take subState from 0 straight to 2.
                            if (restarting) {
                                font.drawString(graphics, GloftPSID.getString(525), 120, 151, 17, 0);
                                GameCanvas.subState++;
                                break;
                            }
                            loadSprite(1, loaderSprites, 0, false, false, -1, false, true);
                            loaderSprites[0].buildFrames(0);
                            actorAnims[0] = new AnimInstance(loaderSprites[0], 120, 160, null);
                            actorAnims[0].animation = -1;
                            actorAnims[0].setAnimation(0);
                            break;
                        }
                    case 1:
                        // While the loader animation runs, this decrement cancels the shared
                        // increment, so subState stays at 1 for as many frames as the animation
                        // needs.
                        if (!actorAnims[0].isFinished()) {
                            fillScreen(255, 255, 255);
                            actorAnims[0].draw(graphics);
                            actorAnims[0].update();
                            GameCanvas.subState--;
                        }
                        break;
                    case 2:
                        {
                            actorAnims = null;
                            World.cameraTarget = -1;
                            frameCount = 0;
                            byte[] imageData;
                            // The pack's first entry is decoded into the title background, which
                            // the title screen and the information screens draw.
                            backgroundImage = Image.createImage(imageData = GloftPSID.readEntry(0), 0, imageData.length);
                            GloftPSID.chunkData = GloftPSID.readChunk(2, 256);
                            break;
                        }
                    case 3:
                        World.loadTiles(true);
                        break;
                    case 4:
                        {
                            World.initMap();
                            GloftPSID.playMusic(currentMusic(), 2);
                            // Pack "/0" must be closed before "/22" is opened, since the reads
                            // that follow take entry numbers from whichever pack is open.
                            GloftPSID.closePack();
                            GloftPSID.openPack("/22");
                            Person.locationVisible = GloftPSID.readBytes(0);
                            packTables = GloftPSID.readByteTable(1);
                            packBytes = GloftPSID.readBytes(2);
                            Person.itemTable = GloftPSID.readBytes(3);
                            Person.shopTable = GloftPSID.readBytes(4);
                            GloftPSID.closePack();
                            Person.outfitFlags = new byte[2];
                            break;
                        }
                    case 5:
                        GloftPSID.finishLoading();
                        // The shared increment adds one to what is set here: a first boot lands on
                        // state 34 with subState 0, while a restart lands on the title state 5
                        // with subState -1, which makes it build its menu on the next frame.
                        GameCanvas.subState = -1;
                        if (restarting) {
                            GameCanvas.subState = -2;
                            gameState = 5;
                            GloftPSID.playMusic(16, -1);
                            restarting = false;
                            break;
                        }
                        dialogStyle = 1;
                        confirmChoice = 1;
                        menuScroll = 0;
                        gameState = 34;
                        break;
                    default:
                        break;
                }
                GameCanvas.subState++;
                return;
            case 4:
                // Press-to-start screen. Confirm goes to the title state with subState -1 so that
                // the menu is built there, not here.
                if (GameCanvas.subState <= 0) {
                    GameCanvas.subState = 1;
                }
                graphics.setClip(0, 0, 240, 320);
                // Repaints only one region of the background each frame instead of the whole
                // screen.
                drawImageRegion(backgroundImage, 1, 113, 280, 128, 276);
                if (confirmPressed) {
                    GameCanvas.subState = -1;
                    gameState = 5;
                    return;
                }
                break;
            // Title menu. fullRedraw and the -1 marker both cause the background, the save probe
            // and the menu to be rebuilt on this frame.
            case 5:
                frameCount++;
                if (GameCanvas.fullRedraw) {
                    GameCanvas.subState = -1;
                }
                // While a dialog is open the menu is not updated; the background is repainted
                // once, on the frame when subState is -1, and the dialog is drawn on top every
                // frame.
                if (Person.activeDialog != null) {
                    if (GameCanvas.subState == -1) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(backgroundImage, 120, 160, 3);
                        graphics.setClip(0, 0, 240, 320);
                        font.drawString(graphics, "\u00a9 2007 EXAMPLE GAMES", 121, 306, 17, 1);
                        font.drawString(graphics, "\u00a9 2007 EXAMPLE GAMES", 120, 305, 17, 0);
                        GameCanvas.subState = 0;
                    }
                    drawConfirmDialog(graphics, 29, 14, 2);
                    // Mode 89 marks the "overwrite the existing save?" question raised by the
                    // new-game entry. Accepting wipes progress, deletes the save record store and
                    // starts a new game; any failure while deleting is ignored.
                    if (subMode == 89) {
                        if (confirmPressed) {
                            if (confirmChoice == 0) {
                                resetProgress();
                                try {
                                    RecordStore.deleteRecordStore("American_Popstar0");
                                } catch (Exception ignored) {}
                                saveExists = false;
                                startNewGame();
                            } else {
                                GameCanvas.subState = -1;
                            }
                            Person.activeDialog = null;
                        }
                        return;
                    }
                    // The other dialog on this screen is the one opened by action 6: choice 1
                    // closes it and forces a rebuild, choice 0 goes to the exit state 33.
                    if (confirmPressed) {
                        if (confirmChoice == 1) {
                            Person.activeDialog = null;
                            GameCanvas.subState = -1;
                            return;
                        }
                        if (confirmChoice == 0) {
                            gameState = 33;
                        }
                    }
                    return;
                }
                if (GameCanvas.subState == -1) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(backgroundImage, 120, 160, 3);
                    // The first call checks whether a save can be read; only when it can is the
                    // second call made to load it, so the menu can offer the entry that needs a
                    // save.
                    saveExists = accessSave(false, true, true);
                    if (saveExists) {
                        accessSave(false, false, true);
                    }
                    // Entry count: 7, plus one, minus one with no save, minus one when the extra
                    // item is neither enabled nor forced. With a save and the extra item off, for
                    // instance, this gives 7.
                    GameCanvas.subState = 7;
                    if (!saveExists) {
                        GameCanvas.subState--;
                    }
                    GameCanvas.subState++;
                    if (!extraItemEnabled && !extraItemForced) {
                        GameCanvas.subState--;
                    }
                    initMenu(GameCanvas.subState, saveExists ? 1 : 0, false);
                    int count = 0;
                    // Fills the menu with ids 3, 4, 7, 9, 10 and 11, plus 8 when the extra item is
                    // enabled or forced; this loop never adds ids 5 or 6.
                    for (int itemId = 3; itemId <= 11; itemId++) {
                        if (itemId != 6 && itemId != 5 && (itemId != 8 || extraItemEnabled || extraItemForced)) {
                            menuItems[count] = itemId;
                            count++;
                        }
                    }
                    // The label strings 12 and 13 go with the menu, and -1 in slot 5 means no mode
                    // is attached to it.
                    menuState[2] = 12;
                    menuState[3] = 13;
                    menuState[5] = -1;
                    GameCanvas.subState = 0;
                }
                updateMenu(false);
                drawMenu(graphics, false, false, false);
                // The two increments turn the highlighted position into the action number used by
                // the switch. A list with lastIndex entries skips one action above position 1, and
                // without the extra item one more is skipped from position 3, so with the extra
                // item off position 3 becomes action 4, or 5 when the first shift also applied.
                if (confirmPressed) {
                    int choice = menuState[0];
                    int lastIndex = !extraItemEnabled && !extraItemForced ? 5 : 6;
                    if (menuState[1] == lastIndex && choice > 1) {
                        choice++;
                    }
                    if (!extraItemEnabled && !extraItemForced && choice >= 3) {
                        choice++;
                    }
                    graphics.drawImage(backgroundImage, 120, 160, 3);
                    switch (choice) {
                        case 0:
                            GloftPSID.requestExit();
                            pendingLink = linkTarget;
                            break;
                        case 1:
                            // Starting a game needs plays left; at zero the exit state is entered
                            // and the rest of the frame is skipped.
                            if (playsLeft == 0) {
                                gameState = 33;
                                return;
                            }
                            // With an existing save the player must confirm first; mode 89 makes
                            // the dialog branch above wipe the save on acceptance.
                            if (saveExists) {
                                dialogStyle = 1;
                                Person.showDialog(35);
                                subMode = 89;
                                break;
                            }
                            startNewGame();
                            break;
                        case 2:
                            {
                                // Sets state 19 and shows information screen 16 in mode 1; state
                                // 19 then calls it with mode 2 on later frames until it reports
                                // that it is done.
                                gameState = 19;
                                runInfoScreen(16, 1);
                                break;
                            }
                        case 4:
                            gameState = 22;
                            GameCanvas.subState = -1;
                            break;
                        case 5:
                            gameState = 21;
                            GameCanvas.subState = -1;
                            break;
                        case 6:
                            GameCanvas.subState = -1;
                            dialogStyle = 1;
                            Person.showDialog(28);
                            drawMenu(graphics, false, false, false);
                            break;
                        default:
                            break;
                    }
                }
                // Clips to the strip from y 270 to 294 so that only the softkey area is repainted:
                // the footer text while a dialog is open, otherwise the region of the background
                // picked by softkeyFrame.
                graphics.setClip(0, 270, 240, 24);
                if (Person.activeDialog != null) {
                    graphics.drawImage(backgroundImage, 120, 160, 3);
                    graphics.setClip(0, 0, 240, 320);
                    font.drawString(graphics, "\u00a9 2007 EXAMPLE GAMES", 121, 306, 17, 1);
                    font.drawString(graphics, "\u00a9 2007 EXAMPLE GAMES", 120, 305, 17, 0);
                } else {
                    drawImageRegion(backgroundImage, 27, 120, 280, softkeyFrame, 276);
                }
                graphics.setClip(0, 0, 240, 320);
                font.drawText(graphics, new StringBuffer().append(GloftPSID.getString(36)).append(playsLeft).toString(), 3, 3, 20, 0);
                return;
            case 6:
                // A missing loadingText marks the first frame of a world load: the music starts
                // and one of strings 668 to 693 is picked at random as the tip shown during the
                // load.
                if (loadingText == null) {
                    GloftPSID.playMusicTrack(currentMusic(), 1, -1);
                    loadingText = GloftPSID.getString(GloftPSID.randomInt(668, 693));
                }
                // A full redraw closes the open pack and sets -1, which the increment at the end
                // of this branch turns back into step 0, so the load starts over.
                if (GameCanvas.fullRedraw) {
                    GloftPSID.closePack();
                    GameCanvas.subState = -1;
                }
                try {
                    graphics.setClip(0, 0, 240, 320);
                    // Steps 0 to 9 run one per frame. Any exception thrown by a step is caught
                    // below, so the load goes on to the next step regardless.
                    if (GameCanvas.subState == 0) {
                        // Drops the back buffer, the background and the frame tables before tiles
                        // load, and asks for garbage collection so the memory can be reused for
                        // the world.
                        World.backBuffer = null;
                        World.backGraphics = null;
                        backgroundImage = null;
                        frameMaps = (byte[][]) null;
                        GameCanvas.frameCounts = (byte[][]) null;
                        World.tileCache = null;
                        if (GameCanvas.people != null) {
                            World.releaseMap();
                        }
                        World.loadTiles(false);
                        System.gc();
                    } else if (GameCanvas.subState != 1) {
                        if (GameCanvas.subState == 2) {
                            World.bufferWidth = 0;
                            actorAnims = new AnimInstance[64];
                            GameCanvas.playerAnims = new AnimInstance[1];
                            // The people, the animations and the single player animation are
                            // allocated before the people are created in step 6, which fills these
                            // arrays.
                            GameCanvas.people = new Person[64];
                        } else if (GameCanvas.subState != 3) {
                            if (GameCanvas.subState == 4) {
                                World.bufferWidth = 262;
                                World.bufferHeight = 262;
                            } else if (GameCanvas.subState == 5) {
                                // A new world: events, objects, doors, items, quests, messages,
                                // stats and every high score are reset before the people and
                                // objects are created.
                                resetWorld();
                                Person.lastEventIndex = -1;
                                Person.resetEvents();
                                World.resetObjects();
                                World.resetDoors();
                                World.resetItems();
                                Person.resetQuests();
                                Person.resetMessages();
                                Person.resetStats();
                                for (int i = 0; i < Person.highScores.length; i++) {
                                    Person.highScores[i] = 0;
                                }
                            } else if (GameCanvas.subState == 6) {
                                frameMaps = new byte[2][];
                                GameCanvas.frameCounts = new byte[2][];
                                // Loads the two character sprites from packs 8 and 10 into slots 0
                                // and 1, with their frame tables from the entries after them (9
                                // and 11).
                                for (int pack = 8; pack <= 10; pack += 2) {
                                    int slot = (pack - 8) / 2;
                                    loadSprite(pack + 0, characterSprites, slot, false, false, -1, false, false);
                                    frameMaps[slot] = GloftPSID.readEntry(pack + 1);
                                    GameCanvas.frameCounts[slot] = new byte[6];
                                    // Counts how often each frame index occurs in the table. A
                                    // table {0, 2, 2, -1} gives a count of 1 for frame 0 and 2 for
                                    // frame 2; entries must stay below 6, the size of the count
                                    // array.
                                    for (int index = 0; index < frameMaps[slot].length; index++) {
                                        byte frame;
                                        if ((frame = frameMaps[slot][index]) >= 0) {
                                            GameCanvas.frameCounts[slot][frame]++;
                                        }
                                    }
                                }
                                Sprite firstSprite;
                                // A sprite with 10 palettes is recoloured to 18, and the second
                                // sprite then shares the first one's palette array so both draw
                                // with the same set.
                                if ((firstSprite = characterSprites[0]).paletteCount == 10) {
                                    World.recolorSprite(12, firstSprite, false);
                                    firstSprite.paletteCount = 18;
                                    characterSprites[1].palettes = characterSprites[0].palettes;
                                    characterSprites[1].paletteCount = 18;
                                    characterSprites[0].setPalette(Sprite.defaultPalette);
                                    characterSprites[1].setPalette(Sprite.defaultPalette);
                                }
                                characterSprites[0].variant = 1;
                                characterSprites[1].variant = 2;
                                GloftPSID.closePack();
                                // People are created only for a new world; a resumed world skips
                                // this and relies on the save.
                                if (!World.resuming) {
                                    Person.initPeople(false);
                                }
                                GameCanvas.people[0] = new Person(-1, 0, 0, false, false);
                                GloftPSID.closePack();
                            } else if (GameCanvas.subState == 7) {
                                World.initObjects(false);
                                World.visitFlags = new byte[16];
                                World.progressFlags = GloftPSID.readEntry(6);
                                GloftPSID.closePack();
                            } else if (GameCanvas.subState == 8) {
                                World.placeObjects();
                                if (!World.resuming) {
                                    World.loadTiles(true);
                                }
                            } else if (GameCanvas.subState == 9) {
                                GloftPSID.closePack();
                                // On a fresh game this step waits for confirm: the decrement here
                                // and the increment at the end of the branch keep subState at 9
                                // while frameCount counts the waiting frames. A resumed or
                                // continued world leaves at once.
                                if (!confirmPressed && !World.resuming && !World.continuing) {
                                    frameCount++;
                                    GameCanvas.subState--;
                                } else {
                                    // A fresh game shows the intermission (state 17); a resumed
                                    // game loads its save and a continued one clears the resume
                                    // flag; both then enter play in mode 22 with the tip handed to
                                    // World.
                                    if (!World.resuming && !World.continuing) {
                                        intermissionShown = false;
                                        gameState = 17;
                                        frameCount = 0;
                                        loaderSprites[0] = null;
                                        clearScreen();
                                        font.drawString(graphics, GloftPSID.getString(525), 120, 151, 17, 0);
                                    } else {
                                        gameState = 7;
                                        if (!World.continuing) {
                                            accessSave(false, false, false);
                                        } else {
                                            World.resuming = false;
                                        }
                                        subMode = 22;
                                        timer = 0;
                                        nextSubMode = -1;
                                        World.loadingText = loadingText;
                                    }
                                    loadingText = null;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
                // The progress screen is drawn only while still loading. Its width is 240 *
                // subState divided by 8 on a fresh game or 33 on a resume, so step 4 gives 120
                // pixels fresh and 29 on a resume; on a fresh game the extra flag is set from step
                // 8, where the wait for confirm happens.
                if (gameState == 6) {
                    clearScreen();
                    font.drawString(graphics, Person.wrapText(loadingText, 216), 120, 129, 3, 0);
                    int longLoad = !World.resuming && !World.continuing ? 0 : 1;
                    drawProgressBar(graphics, 240 * GameCanvas.subState / (longLoad != 0 ? 33 : 8), GameCanvas.subState >= 8 && longLoad == 0);
                }
                if (GameCanvas.subState < 9) {
                    GameCanvas.subState++;
                    return;
                }
                break;
            // In-world play. The frame has three parts: a switch on subMode for logic, then
            // drawing of the world and a second switch for mode-specific overlays, and finally the
            // switch to nextSubMode.
            case 7:
                {
                    // Only the listed modes read general input through processInput; the others
                    // handle their own keys or none.
                    if (subMode == 0 || subMode == 4 || subMode == 88 || subMode == 9 || subMode == 10 || subMode == 13 || subMode == 3 || subMode == 2
                            || subMode == 5 || subMode == 24 || subMode == 17) {
                        processInput();
                    }
                    AnimInstance playerAnim = actorAnims[0];
                    Person player = GameCanvas.people[0];
                    // Game time runs only while walking, sleeping (5) or in the replay mode (16),
                    // and not while paused. It advances by frameDelta * timeScale / 100, so 50 ms
                    // at a scale of 200 adds 100; sleep never runs past dayEnd.
                    if ((subMode == 0 || subMode == 5 || subMode == 16) && !timePaused) {
                        World.gameTime += frameDelta * World.timeScale / 100L;
                        if (subMode == 5 && World.gameTime > World.dayEnd) {
                            World.gameTime = World.dayEnd;
                        }
                        player.updateMovement();
                    }
                    switch (subMode) {
                        case 0:
                            updateWorld();
                            Person.idleTime += frameDelta;
                            if (!timePaused) {
                                if (keys[6] > 0 && !helpDisabled) {
                                    helpUntil = now + 4000L;
                                }
                                // A screen-diagonal input (two keys, or keys 7 to 10) moves along
                                // one world axis by 721; a straight left or right moves along both
                                // axes by 512 with opposite signs, and up or down by 768 with the
                                // same sign. Up and down pass the animation's current direction
                                // rather than a fixed 0 or 1.
                                int left = keys[3] > 0 ? 1 : 0;
                                int right = keys[4] > 0 ? 1 : 0;
                                int up = keys[1] > 0 ? 1 : 0;
                                int down = keys[2] > 0 ? 1 : 0;
                                if (up != 0 && right != 0 || keys[8] > 0) {
                                    player.move(0, -721, 6, 0);
                                } else if (up != 0 && left != 0 || keys[7] > 0) {
                                    player.move(-721, 0, 6, 1);
                                } else if (down != 0 && right != 0 || keys[10] > 0) {
                                    player.move(721, 0, 4, 0);
                                } else if (down != 0 && left != 0 || keys[9] > 0) {
                                    player.move(0, 721, 4, 1);
                                } else if (right != 0) {
                                    player.move(512, -512, 4, 0);
                                } else if (left != 0) {
                                    player.move(-512, 512, 4, 1);
                                } else if (up != 0) {
                                    player.move(-768, -768, 7, playerAnim.direction);
                                } else if (down != 0) {
                                    player.move(768, 768, 5, playerAnim.direction);
                                }
                                Person.updatePeople();
                                // Confirm goes to the nearest person first, then an object, then
                                // an exit; pickCount is cleared so a new conversation starts with
                                // no choices made.
                                if (confirmPressed) {
                                    pickCount = 0;
                                    if (World.nearPerson >= 0) {
                                        Person talker = GameCanvas.people[World.nearPerson];
                                        // Reaching the person or object named in questState at its
                                        // location clears the hint and progress flag 28.
                                        if (questState[3] == GameCanvas.currentLocation && questState[0] >= 0 && questState[0] == World.nearPerson) {
                                            World.progressFlags[28] = 0;
                                            Person.setHint(false, 112);
                                        }
                                        // A query result of zero or below starts a conversation,
                                        // keeping the talker's facing in attributes[7] if none is
                                        // stored yet; a positive result only shows the person's
                                        // information.
                                        if (queryValue(9, World.nearPerson, 0) <= 0) {
                                            if (talker.attributes[7] == -1) {
                                                talker.attributes[7] = (byte) actorAnims[talker.attributes[5]].direction;
                                            }
                                            Person.startTalk(World.nearPerson);
                                            if (!timePaused && !Person.skipActionMenu) {
                                                World.openActionMenu(graphics, true);
                                            }
                                        } else {
                                            World.showPersonInfo(talker);
                                        }
                                    } else if (World.nearObject >= 0) {
                                        if (questState[3] == GameCanvas.currentLocation && questState[1] >= 0 && questState[1] == World.nearObject) {
                                            World.progressFlags[28] = 0;
                                            Person.setHint(false, 112);
                                        }
                                        World.openScreen(graphics, 3);
                                        triggerEvent(2, World.nearObject);
                                    } else if (World.nearExit >= 0) {
                                        triggerEvent(11, GameCanvas.currentLocation);
                                        short destination;
                                        // An exit with a negative destination opens the city map.
                                        // Otherwise a two-entry menu is built from the
                                        // destination's string (191 plus its number) and id 361;
                                        // mode 23 in slot 5 and the switch to mode 24 make the
                                        // menu run and then read the choice.
                                        if ((destination = World.exits[World.nearExit][5]) < 0) {
                                            GameCanvas.subState = -1;
                                            gameState = 14;
                                            break;
                                        }
                                        initMenu(2, 0, true);
                                        menuItems[0] = 191 + destination;
                                        menuItems[1] = 361;
                                        if (destination >= 0) {
                                            GameCanvas.subState = 0;
                                            menuState[2] = 362;
                                            menuState[3] = 492;
                                            menuState[5] = 23;
                                            nextSubMode = 24;
                                        }
                                    }
                                }
                            }
                            // The back key opens the panel state with its first tab (26), marks
                            // all seven dirty areas and clears bit 0x100 of the person state
                            // flags.
                            if (keys[13] < 0 && !confirmPressed) {
                                GloftPSID.playSound(2);
                                gameState = 15;
                                dirtyFlags |= 0x7f;
                                subMode = 26;
                                Person.stateFlags &= ~0x100;
                                frameCount = 0;
                                break;
                            }
                            // The pause key or a full redraw queues the pause menu. On a redraw
                            // subState is -2 instead of -1, which makes the menu restore the entry
                            // highlighted before.
                            if (keys[14] < 0 || GameCanvas.fullRedraw) {
                                nextSubMode = 32;
                                GloftPSID.playSound(3);
                                menuScroll = 0;
                                if (GameCanvas.fullRedraw) {
                                    GameCanvas.subState = -2;
                                } else {
                                    GameCanvas.subState = -1;
                                }
                            }
                            // Idle animations start once the previous one has finished. From 6 s
                            // idle the animation is 3 until 7 s; after that each finished
                            // animation rolls again: below 25 gives 3, below 50 gives 2, anything
                            // else 0. In the other case the walking state chooses between two
                            // animations, each with an alternative set when altIdleMode is on.
                            if (Person.idleTime > 0L && playerAnim.isFinished()) {
                                int altIdle;
                                if ((altIdle = Person.altIdleMode != 0 ? 1 : 0) == 0 && Person.idleTime >= 6000L) {
                                    if (Person.idleTime < 7000L && playerAnim.isFinished()) {
                                        playerAnim.setAnimation(3);
                                    } else if (Person.idleTime >= 7000L && playerAnim.isFinished()) {
                                        int roll;
                                        if ((roll = GloftPSID.randomInt(0, 100)) < 25) {
                                            playerAnim.setAnimation(3);
                                        } else if (roll < 50) {
                                            playerAnim.setAnimation(2);
                                        } else {
                                            playerAnim.setAnimation(0);
                                        }
                                    }
                                } else if (Person.isWalkingAnimation(playerAnim.animation)) {
                                    playerAnim.setAnimation(altIdle != 0 ? 9 : 1);
                                } else {
                                    playerAnim.setAnimation(altIdle != 0 ? 8 : 0);
                                }
                            }
                            // The visible area follows the player only when no mode change is
                            // queued, so a pending switch draws from the position it started with.
                            if (nextSubMode == -1) {
                                World.updateVisibility(player.position[0], player.position[1]);
                                if (!World.isInside(player.position[0], player.position[1])) {
                                    World.updateOutside(player.position[0], player.position[1]);
                                }
                            }
                            // Queued messages, or a pause outside replay, take precedence over an
                            // open dialog; a due save reminder is checked last and so wins over
                            // both. None of them fires on the first frame of the mode.
                            if (frameCount > 0 && !World.fadeOut && (Person.messages.size() > 0 || !replayMode && timePaused)) {
                                nextSubMode = 15;
                            } else if (Person.activeDialog != null) {
                                confirmChoice = 0;
                                nextSubMode = 33;
                            }
                            if (remindSave && GameCanvas.saveReminder != 0 && frameCount > 0 && !GameCanvas.fullRedraw && !replayMode && !timePaused) {
                                nextSubMode = 76;
                                remindSave = false;
                            }
                            break;
                        // Item purchase. The price is worked out from the price table at the
                        // item's offset and compared with stats[27] of the player; when it is too
                        // high string 395 is shown and play resumes.
                        case 2:
                            if (frameCount == 0) {
                                World.invalidate(false, true);
                            }
                            if (World.updateTransaction(false, false)) {
                                int itemType = World.getItemField(World.itemIds[GameCanvas.selection], 5);
                                int priceOffset = World.itemPriceOffsets[World.lookup(itemType, -1)];
                                int cost;
                                if ((cost = World.applyModifiers(GameCanvas.people[0], World.priceTable, priceOffset + 6, false, true)) > player.stats[27]) {
                                    Person.showMessage(GloftPSID.getString(395));
                                    nextSubMode = 0;
                                } else {
                                    int itemId;
                                    int itemKind;
                                    if (Person.canUse(itemKind = World.getItemField(itemId = World.itemIds[GameCanvas.selection], 5))) {
                                        int slot = World.lookup(itemKind, -1);
                                        int cooldown = World.lookup(itemKind, 4);
                                        long lastUsed;
                                        // A game minute counts as 1000 units of gameTime, as
                                        // minutes * 60 * 1000 / 60 shows. With a cooldown of 30
                                        // the item is ready 30000 units after its last use; an
                                        // item never used counts as ready.
                                        long readyAt = (lastUsed = World.lastUse[slot]) + cooldown * 60L * 1000L / 60L;
                                        World.useItem(itemId, lastUsed == 0L || World.gameTime >= readyAt);
                                    } else if (nextSubMode == -1) {
                                        nextSubMode = 0;
                                    }
                                }
                            }
                            break;
                        case 3:
                        case 4:
                        case 14:
                            // Recipe list. The picks (0, 0) and (0, 1) offer 7 choices; any other
                            // pair reads its count from the recipe table at the pair's record plus
                            // 5. Up and down wrap around, so 0 minus one becomes choiceCount - 1.
                            if (subMode == 14) {
                                int firstPick = picks[0];
                                int secondPick = picks[1];
                                int choiceCount;
                                if (firstPick == 0 && (secondPick == 0 || secondPick == 1)) {
                                    choiceCount = 7;
                                } else {
                                    choiceCount = World.recipeTable[World.recipeIndex(firstPick, secondPick) + 5] & 0xff;
                                }
                                if (keys[1] < 0) {
                                    GameCanvas.selection--;
                                    if (GameCanvas.selection < 0) {
                                        GameCanvas.selection += choiceCount;
                                    }
                                } else if (keys[2] < 0) {
                                    if (++GameCanvas.selection >= choiceCount) {
                                        GameCanvas.selection = 0;
                                    }
                                } else if (keys[13] < 0) {
                                    GloftPSID.playSound(2);
                                    pickCount--;
                                    World.openScreen(graphics, 4);
                                } else if (confirmPressed) {
                                    // For the two fixed pairs confirm ignores the cursor and rolls
                                    // 0 to 7: rolls 3 and 4 select 3, rolls 5 and 6 select 4, and
                                    // other rolls select themselves, so a roll of 5 stores 4.
                                    if (firstPick == 0 && (secondPick == 0 || secondPick == 1)) {
                                        int roll;
                                        if ((roll = GloftPSID.randomInt(0, 7)) >= 3 && roll <= 4) {
                                            GameCanvas.selection = 3;
                                        } else if (roll >= 5 && roll <= 6) {
                                            GameCanvas.selection = 4;
                                        } else {
                                            GameCanvas.selection = roll;
                                        }
                                    }
                                    picks[pickCount] = GameCanvas.selection;
                                    World.openActionMenu(graphics, false);
                                }
                            } else if (frameCount >= 3) {
                                if (keys[3] < 0 && optionCount >= 2) {
                                    if (GameCanvas.selection != 1) {
                                        selectionChanged = true;
                                        GameCanvas.selection = 1;
                                    }
                                } else if (keys[4] < 0 && optionCount >= 3) {
                                    if (GameCanvas.selection != 2) {
                                        GameCanvas.selection = 2;
                                        selectionChanged = true;
                                    }
                                } else if (keys[1] < 0) {
                                    if (GameCanvas.selection != 0) {
                                        GameCanvas.selection = 0;
                                        selectionChanged = true;
                                    }
                                } else if (keys[2] < 0 && optionCount >= 4) {
                                    if (GameCanvas.selection != 3) {
                                        GameCanvas.selection = 3;
                                        selectionChanged = true;
                                    }
                                } else if (keys[6] < 0 && !helpDisabled) {
                                    helpUntil = now + 4000L;
                                } else if (confirmPressed) {
                                    int i = 0;
                                    // Builds the pair from the stored picks and the cursor: with
                                    // one pick stored, picks[0] = 2 and the cursor on 0 give the
                                    // pair (2, 0); before any pick the second value is -1.
                                    int firstPick = pickCount == 0 ? GameCanvas.selection : picks[0];
                                    int secondPick = pickCount == 1 ? GameCanvas.selection : pickCount > 1 ? picks[1] : -1;
                                    int result;
                                    if (subMode == 3) {
                                        // A successful object action advances game time by the
                                        // item's minutes from lookup column 2, at 1000 units per
                                        // minute, and marks dirty area 2.
                                        if ((result = performAction(7, World.nearObject, firstPick, secondPick)) == 1 && firstPick >= 0) {
                                            int itemId;
                                            int minutes = World.lookup(World.getItemField(itemId = World.itemIds[firstPick], 5), 2);
                                            World.gameTime += minutes * 60L * 1000L / 60L;
                                            dirtyFlags |= 2;
                                        }
                                    } else {
                                        result = performAction(6, World.nearPerson, firstPick, secondPick);
                                    }
                                    // Any result other than 1 keeps the mode in subState and
                                    // queues mode 88, which plays the choice animation for that
                                    // mode before acting on it.
                                    if (result != 1) {
                                        GameCanvas.subState = subMode;
                                        nextSubMode = 88;
                                    }
                                } else if (keys[13] < 0 || replayMode) {
                                    GloftPSID.playSound(2);
                                    if (subMode == 3) {
                                        subMode = 0;
                                        GameCanvas.fullRedraw = true;
                                    } else if (pickCount <= 0) {
                                        nextSubMode = 13;
                                    } else {
                                        pickCount--;
                                        World.openScreen(graphics, 4);
                                    }
                                }
                            }
                            if (frameCount == 0) {
                                World.invalidate(false, true);
                            }
                            // Idle time is cleared every frame in these menus, so idle animations
                            // and the talk timer do not build up while a menu is open.
                            Person.idleTime = 0L;
                            break;
                        case 5:
                            if (frameCount == 0) {
                                World.invalidate(false, true);
                            }
                            World.updateSleep();
                            break;
                        case 8:
                            if (World.updateTransaction(false, false)) {
                                World.openScreen(graphics, 4);
                            }
                            break;
                        case 9:
                            {
                                // The event record for the spot in World.eventX and eventY
                                // supplies the animation at offset 5, the reward item at 6, its
                                // amount at 7 and the reward value at 8. Nothing is applied until
                                // both talk animations report done; both flags are then cleared
                                // for the next phase.
                                int eventIndex = Person.findEvent(World.eventX, World.eventY);
                                byte reward = Person.eventTable[eventIndex + 8];
                                if (World.talkAnimDone && World.listenAnimDone) {
                                    World.rewardItem = Person.eventTable[eventIndex + 6] & 0xff;
                                    World.rewardAmount = Person.eventTable[eventIndex + 7] & 0xff;
                                    playerAnim.animation = -1;
                                    playerAnim.setAnimation(Person.eventTable[eventIndex + 5] & 0xff);
                                    World.talkAnimDone = false;
                                    World.listenAnimDone = false;
                                    World.updateTalk();
                                    if (reward > 0) {
                                        Person.lastEventIndex = -1;
                                        Person.setHint(true, 76);
                                        GloftPSID.playSound(0);
                                    }
                                    nextSubMode = 10;
                                    break;
                                }
                                World.updateTalk();
                                break;
                            }
                        // After the second animation phase: if the action succeeds for the quest
                        // person with the quest choice the conversation ends at once (mode 13);
                        // otherwise the result screen (mode 12) follows, showing a pending message
                        // first.
                        case 10:
                            if (World.talkAnimDone && World.listenAnimDone) {
                                Person.setHint(false, 76);
                                hudRefresh = 5;
                                if (performAction(8, World.nearPerson, picks[0], picks[1]) == 1 && World.nearPerson == questState[0] && picks[0] == questState[4]) {
                                    pickCount = 0;
                                    nextSubMode = 13;
                                    break;
                                }
                                nextSubMode = 12;
                                if (Person.pendingMessage > 0) {
                                    Object o = null;
                                    short messageId;
                                    // repeatCount counts how many times in a row the same message
                                    // is shown by the same talker; a new message or a different
                                    // talker resets it to zero.
                                    if ((messageId = Person.messageIds[0]) == Person.lastMessageId) {
                                        Person.repeatCount++;
                                    } else {
                                        Person.lastMessageId = messageId;
                                        Person.repeatCount = 0;
                                    }
                                    Person.findEvent(World.eventX, World.eventY);
                                    int i = 0;
                                    if (Person.lastTalker != World.nearPerson) {
                                        Person.repeatCount = 0;
                                    }
                                    Person.lastMessageId = messageId;
                                    Person.showMessage(GloftPSID.getString(messageId));
                                    Person.pendingMessage = 0;
                                }
                                break;
                            }
                            World.updateTalk();
                            break;
                        // Applies the event's effects. The call with no person gives the offset
                        // used for the talker's block, while the player's block starts at offset
                        // 10 of the record. The reward value goes to the talker's stat 34, and the
                        // last option is selected before the result is shown.
                        case 12:
                            {
                                Person.talkTarget = null;
                                Person talker = GameCanvas.people[World.nearPerson];
                                int eventIndex = Person.findEvent(World.eventX, World.eventY);
                                int effectOffset = World.applyModifiers(null, Person.eventTable, eventIndex + 10, true, false);
                                World.applyModifiers(talker, Person.eventTable, effectOffset, false, false);
                                World.applyModifiers(player, Person.eventTable, eventIndex + 10, false, false);
                                rewardValue = Person.eventTable[eventIndex + 8];
                                talker.setStat(34, rewardValue);
                                GameCanvas.selection = optionCount - 1;
                                nextSubMode = 7;
                                break;
                            }
                        // Ends or continues a conversation. When picks were made and the person
                        // answers not busy, the talk is finished and the next step is the
                        // scoreboard, the message queue, play without the action menu, or the
                        // action menu again, in that order.
                        case 13:
                            {
                                Person talker = GameCanvas.people[World.nearPerson];
                                Person.lastTalker = World.nearPerson;
                                playerAnim.setAnimation(0);
                                World.syncView();
                                Person.talkTarget = null;
                                talker.talking = false;
                                int busy = queryValue(9, World.nearPerson, 0) > 0 ? 1 : 0;
                                if (pickCount > 0 && busy == 0) {
                                    Person.finishTalk(talker);
                                    pickCount = 0;
                                    if (openScoreboard) {
                                        talker.endTalk();
                                        gameState = 15;
                                        subMode = 28;
                                        openScoreboard = false;
                                        Person.skipActionMenu = false;
                                        break;
                                    }
                                    if (Person.messages.size() <= 0 && (replayMode || !timePaused)) {
                                        if (Person.skipActionMenu) {
                                            talker.endTalk();
                                            nextSubMode = 0;
                                            GameCanvas.fullRedraw = true;
                                            World.nearPerson = -1;
                                            Person.skipActionMenu = false;
                                            break;
                                        }
                                        World.openScreen(graphics, 4);
                                        break;
                                    }
                                    nextSubMode = 15;
                                    break;
                                }
                                // A conversation with no picks, or with a busy person, returns to
                                // play unless a busy person already queued another mode.
                                if (busy == 0 || nextSubMode == -1) {
                                    nextSubMode = 0;
                                }
                                GameCanvas.fullRedraw = true;
                                pickCount = 0;
                                talker.endTalk();
                                break;
                            }
                        // Message queue. During the first 8 frames a confirm only sets subState to
                        // 255, so a press made too early still counts once the delay has passed.
                        case 15:
                            {
                                if (timePaused) {
                                    break;
                                }
                                int size = Person.messages.size();
                                if (frameCount < 8 && size > 0) {
                                    if (confirmPressed) {
                                        GameCanvas.subState = 255;
                                    }
                                    break;
                                }
                                if (size > 0 && !confirmPressed && GameCanvas.subState != 255) {
                                    break;
                                }
                                GameCanvas.subState = 0;
                                // The message on screen is removed before the queue is processed
                                // again, which may queue another mode in place of play.
                                if (size > 0) {
                                    Person.messages.removeElementAt(0);
                                }
                                if (openScoreboardLater) {
                                    openScoreboardLater = false;
                                    gameState = 15;
                                    subMode = 28;
                                    Person.skipActionMenu = true;
                                    nextSubMode = -1;
                                    frameCount = 0;
                                    break;
                                }
                                nextSubMode = 0;
                                Person.processMessages(graphics, true);
                                if (nextSubMode == 0) {
                                    World.invalidate(false, true);
                                }
                                break;
                            }
                        case 24:
                            updateMenu(true);
                            if (nextSubMode >= 0) {
                                World.invalidate(false, true);
                            }
                            break;
                        // Pause menu. subState -3 first waits until the popup is done; -2 restores
                        // the highlighted entry from the last entry's style and position; any
                        // negative value rebuilds the seven entries.
                        case 32:
                            if (GameCanvas.subState < 0) {
                                if (GameCanvas.subState == -3) {
                                    if (!drawPopup(graphics)) {
                                        break;
                                    }
                                    GameCanvas.subState = -1;
                                    GameCanvas.fullRedraw = true;
                                }
                                int i = 0;
                                initMenu(7, 7, true);
                                if (GameCanvas.subState == -2) {
                                    menuState[6] = menuItemStyles[menuState[1] - 1];
                                    menuState[0] = menuState[1] - 1;
                                }
                                menuState[2] = 502;
                                menuState[3] = 503;
                                menuState[5] = 0;
                                menuItems[0] = 876;
                                menuItems[1] = 361;
                                menuItems[2] = 504;
                                menuItemStyles[2] = 117;
                                menuItems[3] = 579;
                                menuItems[4] = 832;
                                menuItems[5] = 506;
                                menuItems[6] = 507;
                                GameCanvas.subState = 0;
                                World.invalidate(false, true);
                            }
                            updateMenu(false);
                            if (GameCanvas.fullRedraw) {
                                GameCanvas.subState = -2;
                                break;
                            }
                            if (confirmPressed) {
                                menuScroll = 0;
                                int option;
                                // Entry 3 opens the information screen 579, entry 4 the settings,
                                // entry 1 the city map when progress flag 31 is clear and no event
                                // is running (string 592 is shown otherwise), entries 5 and 6 ask
                                // to quit with or without returning to the title, and entry 0
                                // exits the application.
                                if ((option = menuState[0]) == 3) {
                                    nextSubMode = 73;
                                    runInfoScreen(579, 1);
                                } else if (option == 4) {
                                    nextSubMode = 90;
                                } else if (option != 2) {
                                    if (option == 1) {
                                        if (World.progressFlags[31] == 0 && !replayMode && eventId == -1) {
                                            GameCanvas.subState = -1;
                                            gameState = 14;
                                        } else if (!replayMode && eventId == -1) {
                                            Person.showMessageId(592);
                                            nextSubMode = 0;
                                        }
                                    } else if (option == 5) {
                                        quitToMenu = true;
                                        nextSubMode = 74;
                                    } else if (option == 6) {
                                        quitToMenu = false;
                                        nextSubMode = 74;
                                    } else if (option == 0) {
                                        GloftPSID.requestExit();
                                        pendingLink = linkTarget;
                                    } else {
                                        GameCanvas.fullRedraw = true;
                                        resumeGame();
                                        if (replayMode) {
                                            subMode = 16;
                                        } else if (eventId >= 0) {
                                            startEvent(eventId, eventParam + 1, eventFlag);
                                        } else {
                                            subMode = 0;
                                        }
                                        GloftPSID.playSound(2);
                                        World.invalidate(true, true);
                                    }
                                }
                            }
                            break;
                        // Save with a question. While subState is below 2 the dialog asks (only in
                        // dialog style 0); choice 1 goes back to the pause menu, any other choice
                        // starts saving.
                        case 35:
                            if (frameCount == 0 && dialogStyle == 0) {
                                Person.showDialog(556);
                            }
                            if (GameCanvas.subState < 2 && dialogStyle == 0) {
                                drawConfirmDialog(graphics, 528, 246, 2);
                                if (confirmPressed) {
                                    menuScroll = 0;
                                    if (confirmChoice == 1) {
                                        GameCanvas.subState = 0;
                                        nextSubMode = 32;
                                    } else {
                                        GameCanvas.subState = 2;
                                        frameCount = 0;
                                    }
                                }
                            }
                            // Saving takes three frames: the first draws string 527 on a black
                            // band, the second performs the save, so the text is visible while it
                            // runs, and the third returns to replay, the running event or play.
                            if (GameCanvas.subState >= 2) {
                                if (frameCount == 0) {
                                    graphics.setClip(0, 0, 240, 320);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 159, 240, Sprite.lastHeight + 20);
                                    font.drawString(graphics, GloftPSID.getString(527), 120, 170, 17, 0);
                                } else if (frameCount == 1) {
                                    accessSave(true, false, false);
                                } else {
                                    confirmPressed = false;
                                    if (replayMode) {
                                        nextSubMode = 16;
                                    } else if (eventId >= 0) {
                                        startEvent(eventId, eventParam + 1, eventFlag);
                                    } else {
                                        nextSubMode = 0;
                                    }
                                    GameCanvas.fullRedraw = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // A mode that changed gameState ends the frame here, before any world drawing.
                    if (gameState != 7) {
                        return;
                    }
                    // The camera follows the focused person except during the location view, the
                    // conversation modes 9 to 14 and the result screen.
                    if (subMode != 22 && (subMode < 9 || subMode > 14) && subMode != 7 && focusedPerson >= 0) {
                        followPerson(GameCanvas.people[focusedPerson]);
                    }
                    int firstFrame = frameCount == 0 ? 1 : 0;
                    int redrawWorld = 0;
                    int fullScreenMode;
                    // Modes in fullScreenMode draw their own screen. The world is redrawn for
                    // other modes except the menus and dialogs listed, and most of those still get
                    // one redraw on their first frame; skipRender suppresses it entirely.
                    if ((fullScreenMode = subMode == 35 && !GameCanvas.fullRedraw || subMode == 22 || subMode == 67 || subMode == 19 || subMode == 75 || subMode == 68 ? 1
                            : 0) == 0 && subMode != 13 && subMode != 33 && subMode != 3 && subMode != 4 && subMode != 14 && subMode != 87
                            && !skipRender && (firstFrame != 0 || subMode != 7 && subMode != 15 && subMode != 88 && subMode != 32 && subMode != 73
                            && subMode != 74 && subMode != 91 && subMode != 81)) {
                        redrawWorld = 1;
                    }
                    // The message queue with another message pending redraws the world beneath the
                    // next message.
                    if (subMode == 15 && nextSubMode == 15) {
                        redrawWorld = 1;
                    }
                    if (redrawWorld != 0 || GameCanvas.fullRedraw && fullScreenMode == 0) {
                        if (GameCanvas.fullRedraw) {
                            clearScreen();
                        }
                        World.beginFrame();
                        World.drawWorld(graphics);
                        World.endFrame();
                    }
                    switch (subMode) {
                        case 0:
                            if (World.nearExit >= 0) {
                                World.drawExitPrompt(graphics, null, false, true, false, null);
                            }
                            break;
                        case 3:
                        case 4:
                            if (nextSubMode < 0) {
                                World.drawChoiceMenu(graphics, subMode);
                            }
                            break;
                        case 7:
                            World.drawResult(graphics);
                            break;
                        case 14:
                            if (nextSubMode < 0) {
                                World.drawRecipeMenu(graphics, false);
                            }
                            break;
                        case 16:
                            updateReplay();
                            break;
                        case 17:
                            drawIntermission(graphics);
                            break;
                        // Reward and news screen. On its first frame, or on a full redraw, it
                        // moves the first message that starts with '!', '%' or '$' to the front of
                        // the queue; if none does, mode 75 takes over at once.
                        case 19:
                            {
                                graphics.setClip(0, 0, 240, 320);
                                byte reward = player.attributes[17];
                                if (frameCount == 0 || GameCanvas.fullRedraw) {
                                    nextSubMode = -1;
                                    clearScreen();
                                    graphics.setClip(0, 38, 240, 240);
                                    graphics.setColor(1056849);
                                    graphics.fillRect(0, 38, 240, 240);
                                    Person.drawPanel(graphics, 3, 43, 229, 227, 2114469, 16777215, 16777215);
                                    graphics.setColor(1056849);
                                    graphics.fillRect(4, 44, 227, 127);
                                    font.drawString(graphics, GloftPSID.getString(472), 117, 73, 17, 0);
                                    String message = null;
                                    int index = 0;
                                    // move the first message marked with '!', '%' or '$' to the front
                                    while (index < Person.messages.size()) {
                                        char first;
                                        specialMessage = (first = (message = (String) Person.messages.elementAt(index)).charAt(0)) == '$';
                                        if (first != '!' && first != '%' && !specialMessage) {
                                            index++;
                                            continue;
                                        }
                                        if (index > 0) {
                                            Object o = Person.messages.elementAt(index);
                                            Person.messages.removeElementAt(index);
                                            Person.messages.insertElementAt(o, 0);
                                        }
                                        break;
                                    }
                                    if (index == Person.messages.size()) {
                                        subMode = 75;
                                        return;
                                    }
                                    // A '$' message shows the animation from UI sprite 11. Others
                                    // store the player's animation in attributes[16] (except on a
                                    // redraw) to be restored later, play one of animations 95 to
                                    // 99 and add two frame animations.
                                    if (specialMessage) {
                                        uiAnims[22] = new AnimInstance(uiSprites[11], 122, 158, null);
                                        AnimInstance anim;
                                        (anim = uiAnims[22]).animation = -1;
                                        anim.setAnimation(0);
                                    } else {
                                        AnimInstance anim = actorAnims[0];
                                        if (!GameCanvas.fullRedraw) {
                                            player.attributes[16] = (byte) anim.animation;
                                        }
                                        anim.animation = -1;
                                        anim.setAnimation(GloftPSID.randomInt(95, 99));
                                        anim.sprite.currentPalette = player.attributes[15];
                                        uiAnims[25] = new AnimInstance(uiSprites[1], 0, 0, null);
                                        uiAnims[26] = new AnimInstance(uiSprites[1], 0, 0, null);
                                        uiAnims[25].setAnimation(0);
                                        uiAnims[26].setAnimation(1);
                                    }
                                    // The first character is only the marker, so the text is drawn
                                    // from the second; it is placed lower (y 222 instead of 201)
                                    // when there is a reward to show.
                                    String body;
                                    String wrapped = Person.wrapText(body = message.substring(1, message.length()), 186);
                                    font.drawString(graphics, wrapped, 120, reward > 0 ? 222 : 201, 17, 0);
                                    if (!GameCanvas.fullRedraw) {
                                        GloftPSID.playSound(specialMessage ? 7 : GloftPSID.randomInt(6, 8));
                                    }
                                }
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 37);
                                graphics.fillRect(0, 278, 240, 42);
                                graphics.setColor(1056849);
                                graphics.fillRect(4, 44, 227, 139);
                                graphics.setColor(2114469);
                                graphics.fillRect(72, 44, 93, 108);
                                graphics.setColor(11452671);
                                graphics.fillArc(72, 137, 93, 30, 0, 360);
                                AnimInstance anim;
                                if (specialMessage) {
                                    anim = uiAnims[22];
                                } else {
                                    anim = actorAnims[0];
                                    AnimInstance frameLeft = uiAnims[25];
                                    AnimInstance frameRight = uiAnims[26];
                                    // Positions are in fixed point with 8 fraction bits, as the >>
                                    // 8 used when drawing shows: 29952 is x 117 and 38656 is y
                                    // 151.
                                    anim.x = 29952;
                                    frameRight.x = 29952;
                                    frameLeft.x = 29952;
                                    AnimInstance frameLeftRef = uiAnims[25];
                                    AnimInstance frameRightRef = uiAnims[26];
                                    anim.y = 38656;
                                    frameRightRef.y = 38656;
                                    frameLeftRef.y = 38656;
                                    uiAnims[25].draw(graphics);
                                    uiAnims[25].update();
                                    uiAnims[26].draw(graphics);
                                    uiAnims[26].update();
                                    Person self;
                                    (self = GameCanvas.people[0]).applyPalette(anim.sprite.palettes[self.stats[3]]);
                                }
                                anim.draw(graphics);
                                if (!anim.isFinished()) {
                                    anim.update();
                                } else {
                                    uiAnims[19].drawAt(graphics, 224, 286, 0);
                                    uiAnims[19].update();
                                }
                                uiSprites[1].drawFrame(graphics, 7, 117, 188, 0, 0, 0);
                                uiSprites[1].drawFrame(graphics, 8, 117, 188, 0, 0, 0);
                                if (reward > 0) {
                                    font.drawString(graphics, GloftPSID.getString(Person.getAttribute(reward, 0)), 120, 188, 17, 0);
                                    World.drawStars(graphics, reward, 82, 201, 64695);
                                }
                                // Confirm is honoured from the fifth frame. A pending stat change
                                // stores its value minus one: -3 sets stats[6] to 2 with the
                                // amount in stats[7], while 3 sets stats[8] to 2 with stats[9].
                                // That case then reloads assets through mode 68 instead of
                                // returning.
                                if (confirmPressed && frameCount >= 5) {
                                    uiAnims[22] = null;
                                    uiAnims[25] = null;
                                    uiAnims[26] = null;
                                    player.attributes[17] = 0;
                                    if (Person.pendingStatChange != 0) {
                                        if (Person.pendingStatChange < 0) {
                                            player.stats[6] = -Person.pendingStatChange - 1;
                                            player.stats[7] = Person.pendingStatAmount & 0xff;
                                        } else {
                                            player.stats[8] = Person.pendingStatChange - 1;
                                            player.stats[9] = Person.pendingStatAmount & 0xff;
                                        }
                                        Person.pendingStatChange = 0;
                                        nextSubMode = 68;
                                        GameCanvas.subState = 0;
                                        break;
                                    }
                                    nextSubMode = 75;
                                    if (Person.messages.size() > 0) {
                                        Person.messages.removeElementAt(0);
                                    }
                                    Person.drawMessages(graphics);
                                }
                                break;
                            }
                        // Location menu. The last entry closes it, the one before opens the city
                        // map, and any other entry reads its location back from the string id; a
                        // locked location shows its own string (397 plus the location) or string
                        // 557 when there is none.
                        case 23:
                            {
                                int chosen = menuState[0];
                                int location = menuItems[chosen] - 191;
                                if (chosen == menuState[1] - 1) {
                                    nextSubMode = 0;
                                    break;
                                }
                                if (chosen == menuState[1] - 2) {
                                    GameCanvas.subState = -1;
                                    gameState = 14;
                                    break;
                                }
                                if (Person.locationUnlocked[location] == 0) {
                                    String text;
                                    if ((text = GloftPSID.getString(397 + location)) != null) {
                                        Person.showMessage(text);
                                    } else {
                                        messageModal = true;
                                        Person.showMessageId(557);
                                    }
                                    nextSubMode = 0;
                                    break;
                                }
                                GameCanvas.currentLocation = location;
                                nextSubMode = 20;
                                timer = 0;
                                break;
                            }
                        case 24:
                        case 32:
                            // Draws the menu only once it is set up. On its first frame the pause
                            // menu invalidates the whole view and the other menu only part of it,
                            // and drawing is skipped while the information screen is queued.
                            if (GameCanvas.subState >= 0) {
                                Person.skipActionMenu = true;
                                if (frameCount == 0) {
                                    if (subMode == 32) {
                                        World.invalidate(true, true);
                                    } else {
                                        World.invalidate(false, true);
                                    }
                                }
                                if (nextSubMode != 73) {
                                    drawMenu(graphics, false, false, true);
                                }
                            }
                            break;
                        case 25:
                            if (menuState[0] == 0) {
                                GameCanvas.currentLocation = menuItems[2];
                                nextSubMode = 20;
                                timer = 0;
                                break;
                            }
                            nextSubMode = 0;
                            break;
                        case 33:
                            if (frameCount == 0) {
                                World.invalidate(false, true);
                            }
                            drawConfirmDialog(graphics, 528, 246, 2);
                            if (confirmPressed) {
                                if (World.nearPerson != -1) {
                                    GameCanvas.people[World.nearPerson].talking = false;
                                }
                                nextSubMode = 0;
                                World.invalidate(false, true);
                            }
                            break;
                        case 67:
                            {
                                Person.skipActionMenu = true;
                                nextSubMode = 0;
                                dirtyFlags |= 0x7f;
                                hudRefresh = 5;
                                triggerEvent(16, 0);
                                break;
                            }
                        // Asset reload, one step per frame: a loading message, then freeing the
                        // back buffer and sound caches and loading tiles, then changing the
                        // player's outfit, then rebuilding the back buffer, music and tiles. The
                        // last step runs on every frame from step 5 on, but it queues a new mode,
                        // so it runs once.
                        case 68:
                            if (GameCanvas.subState == 0) {
                                clearScreen();
                                font.drawString(graphics, GloftPSID.getString(525), 120, 160, 3, 0);
                            } else if (GameCanvas.subState == 1) {
                                World.backBuffer = null;
                                World.backGraphics = null;
                                GloftPSID.soundCache = null;
                                GloftPSID.musicCache = null;
                                World.loadTiles(false);
                            } else if (GameCanvas.subState != 2) {
                                if (GameCanvas.subState == 3) {
                                    int outfitSlot = GameCanvas.people[0].stats[0];
                                    Person.outfitFlags[outfitSlot] = 0;
                                    GameCanvas.people[0].changeOutfit(8 + outfitSlot * 2, 0, true);
                                } else if (GameCanvas.subState != 4) {
                                    assetsReloaded = true;
                                    World.backBuffer = Image.createImage(World.bufferWidth, World.bufferHeight);
                                    World.backGraphics = World.backBuffer.getGraphics();
                                    // A music index below 21 is passed as 3 plus the index; any
                                    // other index passes -1.
                                    GloftPSID.playMusicTrack(currentMusic(), 1, musicIndex < 21 ? 3 + musicIndex : -1);
                                    World.loadTiles(true);
                                    // With no further stat change the reward message is removed
                                    // and play resumes with a fade while the camera moves once to
                                    // the saved focus; otherwise mode 19 shows the next change.
                                    if (Person.pendingStatChange == 0) {
                                        nextSubMode = 75;
                                        if (Person.messages.size() > 0) {
                                            Person.messages.removeElementAt(0);
                                        }
                                        Person.drawMessages(graphics);
                                        World.focusIndex = savedFocus;
                                        World.fadeOut = true;
                                        followPerson(player);
                                        World.focusIndex = -1;
                                    } else {
                                        nextSubMode = 19;
                                    }
                                }
                            }
                            GameCanvas.subState++;
                            break;
                        case 73:
                            if (confirmPressed) {
                                World.drawWorld(graphics);
                            }
                            if (runInfoScreen(579, 2)) {
                                nextSubMode = 32;
                                GameCanvas.subState = -1;
                                menuScroll = 0;
                                // On the first visit hudRefresh is negative; the help popup is
                                // then shown, unless help is off, and subState -3 makes the pause
                                // menu wait for it. hudRefresh becomes 5, so this happens once.
                                if (hudRefresh < 0) {
                                    if (!helpDisabled) {
                                        messageModal = true;
                                        showPopup(GloftPSID.getString(595), 160, 0, false);
                                        GameCanvas.subState = -3;
                                    }
                                    hudRefresh = 5;
                                }
                            }
                            break;
                        // Quit confirmation. Choice 1 returns to the pause menu; any other choice
                        // ends the session through mode 82, stopping a replay first.
                        case 74:
                            if (Person.activeDialog == null) {
                                dialogStyle = 1;
                                Person.showDialog(556);
                            }
                            drawConfirmDialog(graphics, 528, 246, 2);
                            if (confirmPressed) {
                                Person.activeDialog = null;
                                menuScroll = 0;
                                if (confirmChoice == 1) {
                                    nextSubMode = 32;
                                    quitToMenu = false;
                                    break;
                                }
                                if (World.continuing) {
                                    nextSubMode = 82;
                                    World.continuing = false;
                                } else if (replayMode) {
                                    stopReplay();
                                }
                                nextSubMode = 82;
                            }
                            break;
                        // Closes the reward screen: the animation saved in attributes[16] is
                        // restored and the queue is processed again. A request for mode 4 or 20
                        // survives; every other request becomes 0, and replay always wins.
                        case 75:
                            {
                                AnimInstance anim;
                                (anim = actorAnims[0]).setAnimation(player.attributes[16] & 0xff);
                                if (Person.messages.size() > 0) {
                                    Person.messages.removeElementAt(0);
                                }
                                player.attributes[17] = 0;
                                nextSubMode = 0;
                                Person.processMessages(graphics, false);
                                if (nextSubMode != 4) {
                                    if (nextSubMode == 15) {
                                        nextSubMode = 0;
                                    } else if (nextSubMode != 20) {
                                        nextSubMode = 0;
                                    }
                                }
                                if (replayMode) {
                                    nextSubMode = 16;
                                } else if (nextSubMode == 20) {
                                    timer = 0;
                                    subMode = 22;
                                    nextSubMode = -1;
                                }
                                Person.idleTime = 0L;
                                dialogFinished = true;
                                dirtyFlags |= 0x7f;
                                break;
                            }
                        case 76:
                            if (GameCanvas.saveReminder == 1) {
                                accessSave(true, false, false);
                                nextSubMode = 0;
                                break;
                            }
                            // The reminder dialog is opened on the first frame but answered only
                            // after the third. Accepting goes to the save mode with subState 2,
                            // which skips its own question and saves straight away.
                            if (frameCount == 0) {
                                dialogStyle = 0;
                                Person.showDialog(596 + GameCanvas.saveReminder - 1);
                                break;
                            }
                            if (frameCount > 3) {
                                drawConfirmDialog(graphics, 528, 246, 2);
                                if (confirmPressed) {
                                    if (confirmChoice == 1) {
                                        nextSubMode = 0;
                                        break;
                                    }
                                    nextSubMode = 35;
                                    dialogStyle = 1;
                                    GameCanvas.subState = 2;
                                }
                            }
                            break;
                        // End-of-session question: choice 0 saves first through mode 83; otherwise
                        // a replay is stopped and the session ends through mode 82.
                        case 81:
                            if (Person.activeDialog == null) {
                                dialogStyle = 0;
                                Person.showDialog(608);
                            }
                            drawConfirmDialog(graphics, 528, 246, 2);
                            if (confirmPressed) {
                                Person.activeDialog = null;
                                if (confirmChoice == 0) {
                                    nextSubMode = 83;
                                    break;
                                }
                                if (replayMode) {
                                    stopReplay();
                                }
                                nextSubMode = 82;
                            }
                            break;
                        case 82:
                        case 91:
                            if (replayMode) {
                                stopReplay();
                            }
                            // The session is ended only when no event is running; a running event
                            // is cleared instead. Without a request to return to the title, and
                            // outside mode 91, the game exits through state 33.
                            if (eventId == -1) {
                                endSession();
                            }
                            eventId = -1;
                            if (saveData != null) {
                                saveData[5254] = -1;
                            }
                            if (!quitToMenu && subMode != 91) {
                                gameState = 33;
                                return;
                            }
                            // Returning to the title restarts the boot loader in restarting mode.
                            // Mode 91 skips drawing the location and releasing the map.
                            restarting = true;
                            if (subMode != 91) {
                                World.transitionStep = 0;
                                World.drawLocation(graphics, GameCanvas.currentLocation);
                                World.releaseMap();
                                World.clearObjects();
                            }
                            subMode = -1;
                            gameState = 3;
                            GameCanvas.subState = 0;
                            break;
                        case 83:
                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(0);
                            graphics.fillRect(0, 159, 240, Sprite.lastHeight + 20);
                            font.drawString(graphics, GloftPSID.getString(527), 120, 170, 17, 0);
                            if (frameCount == 1) {
                                accessSave(true, false, false);
                            }
                            if (frameCount > 1) {
                                nextSubMode = 82;
                            }
                            break;
                        // Minigame modes. They return before the fade, layer drawing and mode
                        // switch below, so frameCount does not advance while they run; when the
                        // minigame ends play or replay resumes with every dirty area marked.
                        case 85:
                        case 86:
                        case 87:
                            {
                                if (subMode == 85 || subMode == 86) {}
                                boolean done;
                                if (done = updateMinigame()) {
                                    prevSubMode = subMode;
                                    graphics.setClip(0, 0, 240, 320);
                                    if (replayMode) {
                                        subMode = 16;
                                        updateReplay();
                                    } else {
                                        subMode = 0;
                                    }
                                    nextSubMode = -1;
                                    World.fadeOut = false;
                                    dirtyFlags |= 0x7f;
                                }
                                return;
                            }
                        // Plays the choice animation for the mode kept in subState. When it ends,
                        // an object item of kind 20 or 26 goes to mode 67 and other objects
                        // continue the purchase; a conversation stores the pick, up to three.
                        case 88:
                            graphics.setClip(0, 38, 240, 240);
                            World.drawChoiceMenu(graphics, GameCanvas.subState);
                            if (uiAnims[4].isFinished()) {
                                if (GameCanvas.subState == 3) {
                                    int itemId;
                                    int itemKind;
                                    if ((itemKind = World.getItemField(itemId = World.itemIds[GameCanvas.selection], 5)) != 20 && itemKind != 26) {
                                        World.updateTransaction(true, false);
                                        break;
                                    }
                                    frameCount = 0;
                                    nextSubMode = 67;
                                    break;
                                }
                                if (pickCount < 3) {
                                    picks[pickCount++] = GameCanvas.selection;
                                    // A first pick that matches the quest person and quest choice,
                                    // other than choice 2, ends the conversation at once when the
                                    // action succeeds.
                                    if (pickCount == 1 && questState[0] == World.nearPerson && questState[4] == GameCanvas.selection && GameCanvas.selection != 2
                                            && performAction(8, World.nearPerson, picks[0], picks[1]) == 1) {
                                        hudRefresh = 5;
                                        pickCount = 0;
                                        nextSubMode = 13;
                                        break;
                                    }
                                    World.openScreen(graphics, 4);
                                }
                            }
                            break;
                        case 90:
                            if (runSettingsScreen()) {
                                GameCanvas.fullRedraw = true;
                                dirtyFlags |= 0x7f;
                                GameCanvas.subState = -1;
                                nextSubMode = 32;
                                menuScroll = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    if (subMode == -1) {
                        return;
                    }
                    // A fade covers the view with black except in the full-screen modes; it ends
                    // once no mode change is queued.
                    if (World.fadeOut && subMode != 22 && subMode != 67 && subMode != 19 && subMode != 68) {
                        graphics.setClip(0, 38, 240, 240);
                        graphics.setColor(0);
                        graphics.fillRect(0, 38, 240, 240);
                        if (nextSubMode == -1) {
                            World.fadeOut = false;
                        }
                    } else if (subMode == 20) {
                        // Transition out: the frame is drawn once, then the timer advances until
                        // playTransition reports done or a full redraw cuts it short, and the
                        // location view follows.
                        if (frameCount == 0) {
                            graphics.setClip(0, 0, 240, 320);
                            uiAnims[5].sprite.drawAnimFrame(graphics, 3, 0, uiAnims[5].x >> 8, uiAnims[5].y >> 8, 0, 0, 0);
                        }
                        if (!playTransition(timer, 0) && !GameCanvas.fullRedraw) {
                            timer += (int) frameDelta;
                        } else {
                            timer = 0;
                            nextSubMode = 22;
                        }
                    } else if (subMode == 22) {
                        // Timer 0 is a setup frame and timer 1 draws the location every frame
                        // after that; the view itself decides when to leave this mode.
                        if (timer == 0) {
                            skipRender = false;
                            World.transitionStep = 0;
                            timer = 1;
                        } else if (timer == 1) {
                            World.drawLocation(graphics, GameCanvas.currentLocation);
                        }
                    } else if (subMode == 21) {
                        // Transition into the location. When it ends play resumes, and a continued
                        // game arriving at location 4 starts a random event with type 2 to 4,
                        // parameter 1 to 6 and a random flag.
                        if (nextSubMode == -1) {
                            if (!playTransition(timer, 1) && !GameCanvas.fullRedraw) {
                                timer += (int) frameDelta;
                            } else {
                                nextSubMode = 0;
                                World.invalidate(true, true);
                                if (World.continuing && GameCanvas.currentLocation == 4) {
                                    startEvent(GloftPSID.randomInt(2, 4), GloftPSID.randomInt(1, 6), GloftPSID.randomInt(0, 2) == 0);
                                }
                            }
                        }
                    } else if (subMode != 67 && subMode != 90 && subMode != 19 && subMode != 68) {
                        if (GameCanvas.fullRedraw) {
                            dirtyFlags |= 0x7f;
                        }
                        drawBackgroundLayer(graphics);
                        drawPeopleLayer(graphics);
                        drawForegroundLayer(graphics);
                        drawOverlay(graphics);
                        if (subMode == 16) {
                            drawPopup(graphics);
                            drawReplayOverlay(graphics);
                        }
                        if (hudRefresh > 0) {
                            hudRefresh--;
                        }
                        if (subMode == 15) {
                            if (frameCount == 0) {
                                World.invalidate(false, true);
                            }
                            Person.drawMessages(graphics);
                        }
                        // The status bar is redrawn on even frames. The map is refreshed partly on
                        // frames whose number does not end in 0; every tenth frame it is refreshed
                        // fully only on multiples of 40 (frame 20 is partial, frame 40 full), and
                        // always fully while sleeping or on a redraw. Nothing is refreshed on
                        // those frames while a mode change is queued.
                        int phase = frameCount % 10;
                        if (GameCanvas.fullRedraw) {
                            World.invalidate(true, true);
                        }
                        graphics.setClip(0, 0, 240, 320);
                        if ((phase & 1) == 0 || GameCanvas.fullRedraw) {
                            World.drawStatus(graphics);
                        }
                        World.syncView();
                        if (phase != 0 && subMode != 5 && !GameCanvas.fullRedraw) {
                            World.refreshMap(true);
                        } else if (nextSubMode < 0) {
                            if (subMode != 5 && !GameCanvas.fullRedraw) {
                                World.refreshMap(frameCount % 40 != 0);
                            } else {
                                World.refreshMap(false);
                            }
                        }
                        if (subMode == 0) {
                            Person.drawIcons(graphics);
                        }
                        // The talk timer is drawn while talking to the nearby person, or when that
                        // person is near and the player has been idle; it is reset instead in
                        // plain play under 500 ms of idle, in the minigames, in replay, while
                        // paused, in mode 18 and right after replay.
                        if (World.nearPerson != -1 && (subMode == 9 || subMode == 10 || subMode == 12 || subMode == 7)
                                || Person.idleTime != 0L && World.nearPerson != -1 && subMode != 14 && subMode != 4 && subMode != 3 && subMode != 15) {
                            if (subMode == 0 && (World.nearPerson == -1 || Person.idleTime <= 500L) || subMode == 85 || subMode == 86 || replayMode || timePaused
                                    || subMode == 18 || prevSubMode == 16) {
                                Person.timerDisplay = 0L;
                            } else {
                                Person.drawTimer(graphics, 191, subMode == 0);
                            }
                        }
                        // For an object menu, panels show the highlighted item's time cost (from
                        // lookup column 2, formatted as minutes * 60) and its price, each only
                        // when above zero.
                        if (World.nearObject != -1 && subMode == 3) {
                            graphics.setClip(0, 38, 240, 240);
                            int itemId;
                            int itemKind;
                            int minutes;
                            if ((minutes = World.lookup(itemKind = World.getItemField(itemId = World.itemIds[GameCanvas.selection], 5), 2)) > 0) {
                                Person.drawPanel(graphics, 0, 41, 78, 21, 13092848, 16777215, 0);
                                uiSprites[3].drawAnimFrame(graphics, 25, 0, -2, 35, 0, 0, 0);
                                font.drawString(graphics, World.formatTime(minutes * 60L, false), 24, 47, 20, 1);
                            }
                            int priceOffset = World.itemPriceOffsets[World.lookup(itemKind, -1)];
                            int cost;
                            if ((cost = World.applyModifiers(GameCanvas.people[0], World.priceTable, priceOffset + 6, false, true)) > 0) {
                                Person.drawPanel(graphics, 78, 41, 78, 21, 16768667, 16777215, 0);
                                uiSprites[3].drawAnimFrame(graphics, 38, 0, 73, 38, 0, 0, 0);
                                font.drawString(graphics, new StringBuffer().append("-").append(World.formatMoney(cost)).toString(), 152, 47, 24,
                                        1);
                            }
                        }
                    }
                    finishFrame();
                    if (skipRender && (gameState != 7 || nextSubMode != 22)) {
                        skipRender = false;
                    }
                    // frameCount moves to the next frame first; a queued mode then replaces
                    // subMode, resets frameCount to 0 and invalidates part of the view.
                    if (gameState == 7) {
                        frameCount++;
                        if (saveData != null && saveData[5254] != -1 && subMode == 0 && prevSubMode == 0 && nextSubMode == -1) {
                            saveData[5254] = -1;
                        }
                        prevSubMode = subMode;
                        if (nextSubMode >= 0) {
                            subMode = nextSubMode;
                            nextSubMode = -1;
                            frameCount = 0;
                            World.invalidate(false, true);
                        }
                    }
                    break;
                }
            // City map. subState -1 loads the map image and stops music, -2 shows loading frames,
            // values of 0 and above are the highlighted district, and values of -3 and below hold
            // a district while a message is shown.
            case 14:
                {
                    AnimInstance mapAnim = uiAnims[7];
                    AnimInstance markerAnim = uiAnims[2];
                    if (GameCanvas.fullRedraw) {
                        mapAnim.setAnimation(mapAnim.animation);
                        mapAnim.draw(graphics);
                        drawSoftkeys(-21, 536);
                    }
                    if (GameCanvas.subState == -1) {
                        scratch[0] = 0;
                        scratch[1] = 0;
                        GameCanvas.subState = -2;
                        questState[2] = -1;
                        try {
                            backgroundImage = Image.createImage("/PSID/citymap");
                        } catch (Exception ignored) {}
                        GloftPSID.playMusic(-1, -1);
                    }
                    // Seven loading frames pass before the world is released; the highlighted
                    // district then starts at the current location's district.
                    if (GameCanvas.subState == -2) {
                        if (scratch[0] < 7) {
                            drawLoadingFrame(graphics);
                            scratch[0]++;
                            return;
                        }
                        World.clearObjects();
                        World.backBuffer = null;
                        World.backGraphics = null;
                        World.releaseMap();
                        tempSprite = null;
                        int i = 0;
                        GameCanvas.subState = Person.locationDistrict[GameCanvas.currentLocation];
                        subMode = 30;
                        mapAnim.setAnimation(32);
                        mapAnim.x = 30720;
                        mapAnim.y = 40960;
                        markerAnim.animation = -1;
                    } else if (GameCanvas.subState <= -3) {
                        mapAnim.draw(graphics);
                        drawMenu(graphics, false, true, false);
                        if (Person.drawMessages(graphics)) {
                            subMode = 30;
                            GameCanvas.subState = -GameCanvas.subState - 3;
                        }
                    } else {
                        menuState[2] = 494 + GameCanvas.subState;
                        // Back leaves the location list for the map, or leaves the map for the
                        // location view of the current location.
                        if (keys[13] < 0) {
                            GloftPSID.playSound(2);
                            if (subMode == 31) {
                                subMode = 30;
                            } else {
                                gameState = 7;
                                subMode = 22;
                                quitToMenu = true;
                                timer = 0;
                            }
                        } else if (keys[6] > 0 && !helpDisabled) {
                            helpUntil = now + 4000L;
                        }
                        if (subMode == 31) {
                            updateMenu(false);
                            drawMenu(graphics, false, true, true);
                            if (confirmPressed || keys[14] < 0) {
                                if (menuState[0] == menuState[1] - 1) {
                                    subMode = 30;
                                } else {
                                    int location = menuItems[menuState[0]] - 191;
                                    // A locked location shows message 557 and encodes the district
                                    // as -d - 3; district 2 becomes -5.
                                    if (Person.locationUnlocked[location] == 0) {
                                        messageModal = true;
                                        Person.showMessageId(557);
                                        GameCanvas.subState *= -1;
                                        GameCanvas.subState -= 3;
                                    } else {
                                        // Picking the current location stores the current day in
                                        // questState[2].
                                        if (location == GameCanvas.currentLocation) {
                                            questState[2] = currentDay;
                                        }
                                        triggerEvent(20, location);
                                        // Travel time comes from an 8 by 8 table indexed by source
                                        // district * 8 + target district, so a trip from district
                                        // 1 to 2 reads entry 10; it is added at 1000 units of
                                        // gameTime per minute.
                                        int minutes = Person.travelTimes[Person.locationDistrict[GameCanvas.currentLocation] * 8 + GameCanvas.subState] & 0xff;
                                        World.gameTime += minutes * 60L * 1000L / 60L;
                                        World.refreshMap(true);
                                        gameState = 7;
                                        enterLocation(location);
                                        statCounters[5] += 2;
                                    }
                                }
                            }
                            drawSoftkeys(-21, 536);
                        } else if (subMode == 30) {
                            mapAnim.draw(graphics);
                            drawSoftkeys(-21, 536);
                            // The first entry into map mode shows seven more loading frames,
                            // continuing the count from 7 up to 14, and then drops the loader
                            // sprite.
                            if (scratch[1] == 0) {
                                if (scratch[0] < 14) {
                                    drawLoadingFrame(graphics);
                                    scratch[0]++;
                                    return;
                                }
                                loaderSprites[0] = null;
                                scratch[1] = 1;
                            }
                            int left = keys[3] < 0 ? 1 : 0;
                            int right = keys[4] < 0 ? 1 : 0;
                            int up = keys[1] < 0 ? 1 : 0;
                            int down = keys[2] < 0 ? 1 : 0;
                            // neighbouring district for left, right, up and down, four entries per district
                            byte[] neighbours = {0, 5, 7, 0, 1, 2, 1, 7, 1, 2, 1, 5, -1, -1, -1, -1, -1, -1, -1, -1, 0, 2, 2, 5,
                                    -1, -1, -1, -1, 7, 5, 1, 0};
                            int previousDistrict;
                            int district = previousDistrict = GameCanvas.subState;
                            if (left != 0) {
                                district = neighbours[GameCanvas.subState << 2];
                            } else if (right != 0) {
                                district = neighbours[(GameCanvas.subState << 2) + 1];
                            } else if (up != 0) {
                                district = neighbours[(GameCanvas.subState << 2) + 2];
                            } else if (down != 0) {
                                district = neighbours[(GameCanvas.subState << 2) + 3];
                            }
                            if (district != previousDistrict) {
                                markerAnim.animation = -1;
                                GameCanvas.subState = district;
                            }
                            // The first pass counts the visible locations of the district so the
                            // menu can be sized, and appends id 361 after them; the second pass
                            // fills the entries in locationOrder, styling locked ones with 117.
                            int count = 0;
                            // first pass counts the district's locations, second pass fills the menu
                            for (int pass = 0; pass < 2; pass++) {
                                for (int slot = 0; slot < Person.locationDistrict.length; slot++) {
                                    byte location = Person.locationOrder[slot];
                                    if (Person.locationDistrict[location] == GameCanvas.subState && Person.locationVisible[location] == 1) {
                                        if (pass == 1) {
                                            menuItems[count] = 191 + location;
                                            if (Person.locationUnlocked[location] == 0) {
                                                menuItemStyles[count] = 117;
                                            }
                                        }
                                        count++;
                                    }
                                }
                                if (pass == 0) {
                                    initMenu(count, 0, true);
                                    menuItems[count] = 361;
                                    count = 0;
                                }
                            }
                            menuState[6] = menuItemStyles[0];
                            menuState[3] = 362;
                            menuState[5] = -1;
                            // Confirm opens the location list only when no direction key was
                            // pressed on the same frame.
                            if ((confirmPressed || keys[14] < 0) && left == 0 && up == 0 && right == 0 && down == 0) {
                                subMode = 31;
                            }
                            drawMenu(graphics, true, true, false);
                        }
                        // Shows the travel time from the current district to the highlighted one
                        // while it is above zero.
                        if (GameCanvas.subState >= 0 && subMode == 31 || subMode == 30) {
                            byte district = Person.locationDistrict[GameCanvas.currentLocation];
                            int minutes;
                            if ((minutes = Person.travelTimes[district * 8 + GameCanvas.subState] & 0xff) > 0) {
                                Person.drawPanel(graphics, 0, 2, 78, 21, 13092848, 16777215, 0);
                                uiSprites[3].drawAnimFrame(graphics, 25, 0, -2, -4, 0, 0, 0);
                                font.drawString(graphics, World.formatTime(minutes * 60L, false), 24, 8, 20, 1);
                            }
                        }
                    }
                    if (markerAnim.animation == -1) {
                        markerAnim.setAnimation(2);
                    }
                    // Leaving the map frees UI sprite 12 and the map image.
                    if (gameState != 14) {
                        uiSprites[12] = null;
                        backgroundImage = null;
                        System.gc();
                    }
                    frameCount++;
                    return;
                }
            // Status panels with three tabs, modes 26 to 28; mode -1 returns to play, setting idle
            // time to 1000 ms and clearing the selected object.
            case 15:
                {
                    long elapsed = 0L;
                    AnimInstance panelAnim = uiAnims[7];
                    switch (subMode) {
                        case -1:
                            GloftPSID.playSound(2);
                            gameState = 7;
                            subMode = 0;
                            World.invalidate(true, true);
                            Person.idleTime = 1000L;
                            World.selectedObject = null;
                            frameCount = 0;
                            break;
                        case 26:
                            if (frameCount == 0 || GameCanvas.fullRedraw) {
                                panelAnim.x = 30720;
                                panelAnim.y = 40960;
                                panelAnim.setAnimation(13);
                                panelAnim.draw(graphics);
                                World.invalidate(true, true);
                            }
                            // The panel stays up until back or confirm is pressed.
                            if (keys[13] >= 0 && !confirmPressed) {
                                break;
                            }
                            subMode = -1;
                            break;
                        case 27:
                            {
                                graphics.setClip(0, 0, 240, 320);
                                boolean redraw = GameCanvas.fullRedraw;
                                if (frameCount == 0) {
                                    redraw = true;
                                    listCursor[0] = 0;
                                }
                                // The list of visible stats is built once, in two passes: count
                                // the stats whose attribute 1 has bit 0 clear, allocate, then
                                // fill.
                                if (visibleStats == null) {
                                    int count = 0;
                                    for (int pass = 0; pass < 2; pass++) {
                                        for (int stat = 0; stat < GameCanvas.people[0].stats.length; stat++) {
                                            if ((Person.getAttribute(stat, 1) & 1) != 1) {
                                                if (pass == 1) {
                                                    visibleStats[count] = stat;
                                                }
                                                count++;
                                            }
                                        }
                                        if (pass == 0) {
                                            visibleStats = new int[count];
                                            count = 0;
                                        }
                                    }
                                }
                                if (keys[1] < 0) {
                                    redraw = true;
                                    listCursor[0] -= 2;
                                    if (listCursor[0] < 0) {
                                        listCursor[0] = 0;
                                    }
                                }
                                // The list scrolls by two and stops at length - 4, so with 10
                                // visible stats the highest start is 6.
                                if (keys[2] < 0) {
                                    redraw = true;
                                    listCursor[0] += 2;
                                    if (listCursor[0] >= visibleStats.length - 1 - 3) {
                                        listCursor[0] = visibleStats.length - 1 - 3;
                                    }
                                }
                                if (redraw) {
                                    panelAnim.x = 30720;
                                    panelAnim.y = 40960;
                                    panelAnim.setAnimation(18);
                                    panelAnim.draw(graphics);
                                    World.invalidate(true, true);
                                }
                                AnimInstance arrowAnim;
                                (arrowAnim = uiAnims[9]).setAnimation(19);
                                arrowAnim.x = 30720;
                                arrowAnim.y = 40960;
                                arrowAnim.draw(graphics);
                                arrowAnim.update();
                                if (keys[13] >= 0 && keys[6] >= 0) {
                                    break;
                                }
                                subMode = -1;
                                break;
                            }
                        // Score list. The first frame draws the empty panel and marks
                        // listCursor[4] with -1; later frames draw one row per stored score, up to
                        // 9 and stopping at the first below 1, alternating animations 22 and 23
                        // with rows one frame height apart.
                        case 28:
                            if (frameCount != 0 && !GameCanvas.fullRedraw) {
                                panelAnim.x = 30720;
                                panelAnim.y = 40960;
                                panelAnim.setAnimation(20);
                                int[] origin = panelAnim.getFramePoint(11);
                                panelAnim.x = origin[0] << 8;
                                int i = 0;
                                int column = 0;
                                int offsetX = 0;
                                int row = 0;
                                int entry;
                                for (entry = 0; entry < 9 && Person.highScores[entry] >= 1; entry++) {
                                    graphics.setClip(0, 0, 240, 320);
                                    panelAnim.setAnimation(22 + row % 2);
                                    int[] bounds = panelAnim.getBounds();
                                    listCursor[0] = entry;
                                    panelAnim.y = (origin[1] << 8) + row * (bounds[3] - bounds[1]);
                                    if (listCursor[0] == listCursor[1] || listCursor[0] == listCursor[4] || frameCount <= 3 || listCursor[4] == -1 || 0 != listCursor[5]) {
                                        panelAnim.draw(graphics);
                                    }
                                    row++;
                                }
                                listCursor[5] = 0;
                                if (listCursor[4] == -1) {
                                    listCursor[4] = 0;
                                }
                                // With no stored scores string 517 is shown instead.
                                if (entry == 0) {
                                    font.drawString(graphics, GloftPSID.getString(517), 120, 160, 3, 0);
                                }
                                if (keys[13] < 0 || keys[6] < 0) {
                                    subMode = -1;
                                }
                                AnimInstance arrowAnim;
                                (arrowAnim = uiAnims[9]).setAnimation(37);
                                arrowAnim.x = 30720;
                                arrowAnim.y = 40960;
                                arrowAnim.draw(graphics);
                                arrowAnim.update();
                                break;
                            }
                            panelAnim.x = 30720;
                            panelAnim.y = 40960;
                            panelAnim.setAnimation(20);
                            panelAnim.draw(graphics);
                            if (!GameCanvas.fullRedraw) {
                                menuState[1] = 0;
                            }
                            listCursor[4] = -1;
                            break;
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    // On the first frame, or a redraw, the map is refreshed with the panel
                    // animation centred, then its position and animation are restored.
                    if (gameState != 7 && (frameCount == 0 || GameCanvas.fullRedraw)) {
                        World.invalidate(true, true);
                        AnimInstance anim;
                        int savedX = (anim = uiAnims[7]).x;
                        int savedY = anim.y;
                        int savedAnimation = anim.animation;
                        anim.x = 30720;
                        anim.y = 40960;
                        World.highlight = -1;
                        World.refreshMap(false);
                        anim.x = savedX;
                        anim.y = savedY;
                        anim.animation = savedAnimation;
                    }
                    if (gameState != 7 && subMode >= 0 && subMode != 77 && subMode != 78 && subMode != 79) {
                        // The tab animation is 8 + 2 * (subMode - 26): 8 for the first tab, 10 for
                        // the second, 12 for the third.
                        if (subMode > 0) {
                            int tabAnimation = 8 + (subMode - 26 << 1);
                            uiAnims[8].setAnimation(tabAnimation);
                            uiAnims[8].x = 30720;
                            uiAnims[8].y = 40960;
                            uiAnims[8].sprite.drawAnimFrame(graphics, uiAnims[8].animation - 1, 0, 120, 160, 0, 0, 0);
                            uiAnims[8].draw(graphics);
                            uiAnims[8].update();
                        }
                        if (Person.activeDialog == null) {
                            // Left and right cycle through the three tabs, wrapping from 26 to 28
                            // and back, but only while no dialog is open.
                            if (keys[3] == 1) {
                                nextSubMode = subMode - 1;
                                if (nextSubMode < 26) {
                                    nextSubMode = 28;
                                }
                            }
                            if (keys[4] == 1) {
                                nextSubMode = subMode + 1;
                                if (nextSubMode > 28) {
                                    nextSubMode = 26;
                                }
                            }
                        }
                        if (nextSubMode >= 0) {
                            subMode = nextSubMode;
                            nextSubMode = -1;
                            frameCount = 0;
                        } else {
                            frameCount++;
                        }
                    }
                    drawOverlay(graphics);
                    return;
                }
            case 17:
                runIntermission(0);
                return;
            case 18:
                runIntermission(1);
                return;
            case 19:
                frameCount++;
                if (backgroundImage != null) {
                    graphics.drawImage(backgroundImage, 120, 160, 3);
                }
                // When the information screen finishes, the title is rebuilt, and changed settings
                // are written if a save exists.
                if (runInfoScreen(16, 2)) {
                    gameState = 5;
                    GameCanvas.subState = -1;
                    if (settingsChanged && saveExists) {
                        scratch[1] = helpDisabled ? 1 : 0;
                        scratch[2] = GameCanvas.saveReminder;
                        saveSettings();
                        helpDisabled = scratch[1] != 0;
                        GameCanvas.saveReminder = scratch[2];
                        saveSettings();
                        return;
                    }
                }
                break;
            case 20:
                frameCount++;
                if (runTextScreen(31, 2)) {
                    gameState = 5;
                    GameCanvas.subState = -1;
                    return;
                }
                break;
            // Scrolling text pages. subState is the scroll offset in pixels, and the page is drawn
            // into the back buffer at y = 320 - subState; the first frame starts at 640, which is
            // already past the end of a page, so page 0 is built at once.
            case 21:
                {
                    if (GameCanvas.subState == -1) {
                        GameCanvas.subState = 640;
                        subMode = -1;
                        timer = 0;
                        frameCount = 0;
                        GloftPSID.playMusic(currentMusic(), 24);
                        GloftPSID.closePack();
                        World.backBuffer = Image.createImage(240, 320);
                        World.backGraphics = World.backBuffer.getGraphics();
                    }
                    clearScreen();
                    Object o = null;
                    // A page has scrolled off once the offset reaches 320 plus its height. The
                    // next page is then built, and frameCount holds its height.
                    if (GameCanvas.subState >= 320 + frameCount) {
                        timer = 0;
                        GameCanvas.subState = 0;
                        subMode++;
                        if (0 + subMode == 1) {
                            keys[13] = -1;
                        }
                        Graphics pageGraphics;
                        (pageGraphics = World.backGraphics).setColor(0);
                        pageGraphics.fillRect(0, 0, 240, 320);
                        String page = GloftPSID.getString(0 + subMode);
                        if (subMode == 0) {
                            // '%' in the first page is replaced by the application version
                            int indexOf = page.indexOf(37);
                            page = new StringBuffer().append(page.substring(0, indexOf))
                                    .append(((MIDlet) GloftPSID.instance).getAppProperty("MIDlet-Version"))
                                    .append(page.substring(indexOf + 1)).toString();
                        }
                        font.layoutText(page);
                        frameCount = Sprite.lastHeight;
                        font.drawString(pageGraphics, page, 120, 4, 17, 0);
                    }
                    int holding = 0;
                    // The page holds while its centre reaches y 160: with a height of 200 that
                    // happens at an offset of 260, where it is pinned. The timer then gains 83 per
                    // frame until 5000, about 61 frames, and confirm ends the hold at once.
                    if (timer < 5000 && 320 - GameCanvas.subState + frameCount / 2 <= 160) {
                        if (confirmPressed) {
                            timer += 99999;
                        }
                        timer += 83;
                        GameCanvas.subState = 320 + (frameCount >> 1) - 160;
                        holding = 1;
                    }
                    drawSoftkeys(-21, -1);
                    graphics.setClip(0, 0, 240, 299);
                    graphics.drawImage(World.backBuffer, 0, 320 - GameCanvas.subState, 20);
                    // Outside the hold the page moves up 6 pixels per frame.
                    if (holding == 0) {
                        GameCanvas.subState += 6;
                    }
                    // Back returns to the title at any time and drops the page buffer.
                    if (keys[13] < 0) {
                        GameCanvas.subState = -1;
                        subMode = -1;
                        timer = -1;
                        gameState = 5;
                        GloftPSID.playMusic(currentMusic(), 2);
                        GloftPSID.closePack();
                        World.backBuffer = null;
                        World.backGraphics = null;
                        return;
                    }
                    break;
                }
            case 22:
                if (runSettingsScreen()) {
                    GameCanvas.subState = -1;
                    gameState = 5;
                    GloftPSID.playMusic(currentMusic(), 2);
                    GloftPSID.closePack();
                    return;
                }
                break;
            // Asks the application to exit and sets gameState to -1, which no case handles, so
            // later frames do nothing here.
            case 33:
                GloftPSID.requestExit();
                gameState = -1;
                return;
            case 34:
                runSplash();
                return;
            case 35:
                return;
            default:
                break;
        }
    }
}
