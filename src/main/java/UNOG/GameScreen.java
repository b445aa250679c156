/*
 * Runs a four-seat shedding card game on a MIDP canvas: each screen is a numbered state in
 * bonusStage, and update() calls that state's handler with phase 0 on entry, 1 for logic, 2 for
 * drawing and 3 on exit. setNextState only queues the next state in counter2, so a state always
 * changes at the end of a frame. A round lives in static fields shared by all methods: startGame
 * builds a 108-card draw pile and four Board seats, handleEvent feeds updateInput, which
 * dispatches on gameState, and moveUnit, applyTile and advanceTurn carry each play. Menus share
 * one list engine (setCards, moveSelection, drawCardList) and one modal dialog (startChoice,
 * handleInput, handleTimer). Options, progress and up to three profiles are packed by saveState
 * into a 939-byte buffer that saveRecordStore keeps in the MIDP record store.
 */
package UNOG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas implements HudLayout, Layout {

    private Image imageBack = null;
    private Image imageFront = null;
    private Image imageCard = null;
    private boolean imageLoaded = false;
    private Image imageTable = null;

    public static boolean pendingLayout = false;
    /** Estat del canvi d'orientació. */
    public static boolean portraitMode, rotatePromptShown;
    /** Amplada i alçada de la pantalla. */
    private int canvasWidth = 240, canvasHeight = 320;

    private boolean promptShown;

    static int pendingCount = 0;

    /**
     * Screen state left at the last transition. update() copies bonusStage here before switching,
     * so a phase 0 handler can tell where it came from; runGamePhase, for example, frees the
     * paging widgets when this is 15.
     */
    public static int initStage;
    /**
     * Current screen state and the key of the switch in updateState. It holds -9999 until the
     * constructor sets 1; a value without a case only logs a message on every frame.
     */
    public static int bonusStage = -9999;
    /**
     * Queued next state for update(), or -1 when none is queued. setNextState writes it and raises
     * paused2.
     */
    public static int counter2;
    /**
     * True once a state change is queued. update() then runs phase 3 of the old state, swaps the
     * states and clears the flag, all at the end of the same frame.
     */
    public static boolean paused2;
    /**
     * When true, the next update() first zeroes the per-state timers and runs phase 0 of
     * bonusStage.
     */
    public static boolean stateEntering;
    /**
     * Frames spent in the current state, also reset by setState. Several prompts use it as a blink
     * clock; animTick2 / 4 % 2, for instance, flips a palette every four frames.
     */
    public static int animTick2;
    /**
     * Milliseconds spent in the current state, summed from BaseCanvas.frameTime. runScenePhase
     * times its splash steps against 2000, 6000 and 10000.
     */
    public static int elapsedTicks;

    /**
     * While false, createSpriteXY leaves the cache mode of a new sprite unset. Callers clear it
     * around buildCache/finishCache and set it back afterwards.
     */
    public static boolean running = true;

    /**
     * Loading mode set by setMenuMode. runMenuStep picks its list of steps from it: 0 start-up, 1
     * round assets, 2 free round assets, 3 reload the menu sprites.
     */
    public static int lastAction2;
    /**
     * Step index of the running load. runMenuStep performs the step for this value and then
     * advances it.
     */
    public static int transitionTick;
    /**
     * Last step index of the current load, chosen per mode by setMenuMode. runMenuStep stops
     * transitionTick here, and drawCardStack treats it as the full length of the progress bar.
     */
    public static int cardPosition;

    /**
     * Loading mode requested by enterScreen or createSpriteAt. runMenuPhase passes it to
     * setMenuMode and sets it to 8 on exit.
     */
    public static int cursorY2;
    /**
     * State entered when the load finishes. checkTransition queues it and then resets it to -1.
     */
    public static int cursorX3;
    /**
     * True from setMenuMode until checkTransition has queued the target, so the transition fires
     * only once even though it is polled every frame.
     */
    public static boolean isWaiting;
    /**
     * Set by runMenuStep once every step of the load has run.
     */
    public static boolean paused3;
    public static boolean transitionLocked;
    public static boolean isFading;
    public static boolean isSelecting;
    public static boolean isScoring;
    public static String statusText = "";
    public static int animFrame;


    public static boolean firstRun = true;

    /**
     * stateTable rows shown as loading tips when animFrame is 5 to 10; runMenuPhase reads
     * menuItemIds[animFrame - 5].
     */
    public static int[] menuItemIds = {0, 2, 4, 5, 6, 13};
    /**
     * String id of the left softkey label for drawPendingMenus. -1 hides it, and -2 draws a fixed
     * icon frame in its place.
     */
    public static int lastMenuItem = -1;
   
	/**
	 * String id of the right softkey label. -1 hides it, and -2 draws the icon frame at the right
	 * edge.
	 */
	public static int cursorIndex = -1;
    /**
     * When true, drawPendingMenus draws the softkey bar background (frame 1 of sprites[8]) under
     * the labels.
     */
    public static boolean dialogOpen = false;

   

    /**
     * Press animation for whichever softkey shows string 16; key 19 starts its animation 9.
     */
    static Cursor cursorSprite;
	 /**
	  * Press animation for a softkey whose label is not string 16; key 18 starts its animation 10,
	  * or 12 in some level screen modes.
	  */
	 static Cursor mainMenu;
	
    /**
     * Remembered cursor row per list, indexed by the first argument of setCards; adjustScroll
     * restores it only in states 6 and 13. Slot 2 also holds the chosen profile action, and slot 4
     * holds the pause menu row.
     */
    public static int[] cardCounts = new int[12];

    /**
     * Id array the current list was built from. It is null for numbered lists made by
     * setCardsFromNew, which switches drawCardList to numbered labels.
     */
    public static int[] cardSource;
    /**
     * Entries of the current list. The low 28 bits are a string id, a set top bit marks an entry
     * the cursor skips, and a top nibble of 4 draws the entry in palette 4.
     */
    public static int[] cardValues = new int[30];

    /**
     * String id used as the label prefix of numbered lists; the third row reads that string
     * followed by " 3".
     */
    public static int dealCount;

    /**
     * Index of the selected entry in cardValues.
     */
    public static int cursorIndex2;
    /**
     * Index of the first visible row. moveSelection keeps cursorIndex2 inside scrollOffset ..
     * scrollOffset + menuScroll - 1.
     */
    public static int scrollOffset;
    public static int cardCount;
    /**
     * Number of rows the list shows at once.
     */
    public static int menuScroll;
    
    /**
     * Action handleTimer runs when its delay ends: 1 queues loading state 4, 2 opens the modal
     * dialog, 3 closes it, 4 queues state cursorX3, and 0 does nothing.
     */
    public static int cellCost;

    /**
     * Left x of each visible list row. drawCardList reads columnOffsets[5 / menuScroll - 1 + i],
     * so a five-row list uses all five values and a two-row list (5 / 2 - 1 = 1) starts at the
     * second.
     */
    public static int[] columnOffsets = {115, 111, 104, 94, 77};
   static Cursor leftArrow;
    static Cursor bannerLayer;
    public static int cardIndex;

   /**
    * String ids of the main menu in state 6, in display order; runGamePhase matches the selected
    * id against them.
    */
   public static final int[] buttonIds = {41, 42, 63, 37, 66, 48, 49, 51, 53};
    public static final int[] altFrameIds = {63, 64};
    /**
     * Seat setup list of state 6 mode 5. Its first four entries are rewritten at run time to 134 +
     * seat * 3 + seat type, and the last one starts the game, so the array is not constant despite
     * being final.
     */
    public static final int[] attackFrames = {134, 137, 140, 143, 68};
    /**
     * Level menu of state 7 while no level of the series has been played yet; actionIds replaces
     * it once progress exists.
     */
    public static final int[] coinSprites = {68, 65, 69};
    public static final int[] actionIds = {86, 65, 69};
    /**
     * Two-entry list built by state 7 mode 16.
     */
    public static final int[] bonusIds = {415, 416};
    /**
     * Difficulty list: ids 74, 75 and 76 select difficulty 0, 1 and 2.
     */
    public static final int[] badgeSprites = {74, 75, 76};
    /**
     * Pause menu of state 13.
     */
    public static final int[] blockedCards = {41, 87, 48, 89, 49, 53};
    public static final int[] frameIds = {25, 26};
    public static final int[] arrowSprites = {20, 21};
    /**
     * Options list opened from the main menu: the sound, hasPlayerBlock and allowExtras toggles.
     */
    public static final int[] reverseCodes = {24, 394, 395};
    /**
     * Options list opened from the pause menu; it leaves out the allowExtras toggle, so that rule
     * cannot change during a round.
     */
    public static final int[] pairCodes = {24, 394};
    /**
     * Profile menu of state 11: select, edit and delete a profile, and create a new one.
     */
    public static final int[] squadIds = {397, 398, 399, 400};
       /**
        * Y position of the first text block on the exit screen of state 20.
        */
       public static int menuSpacing = 80;
    
	 static int minIndex = 1;
	    static int maxIndex = 1;
    static String messageText;
    public static boolean battleStarted;
    /**
     * Remaining seconds at or below which drawTimeRemaining starts blinking the counter.
     */
    public static int buttonHeight = 15;
    /**
     * Length in seconds of the timed game started from main menu entry 42.
     */
    public static int buttonWidth = 90;

    public static boolean showHints = true;

    /**
     * Length of the timed session in seconds; updateTimer ends the session once elapsedMs / 1000
     * reaches it.
     */
    public static int pendingRoute;
    
    
    /**
     * Milliseconds counted by updateTimer while paused is false.
     */
    public static int elapsedMs;

    /**
     * Stops elapsedMs from counting and makes runGameState return at once; enableFlag sets it and
     * disableFlag clears it.
     */
    public static boolean paused;
    /**
     * True once startRoute has armed the timed session.
     */
    public static boolean hasPendingRoute;
    public static long lastTickMs = 0L;
 public static long startTickMs = 0L;
    /**
     * True while the modal dialog of startDialog/startChoice is on screen. update() then hands the
     * keys to handleInput instead of running the state's phase 1.
     */
    public static boolean forceDraw = false;
    /**
     * Set when the dialog has been answered. The state that opened it reads commandCode and
     * selectedOption and then clears the flag.
     */
    public static boolean needsRefresh = false;
    /**
     * 0 for a message dialog, 1 for a two-option question.
     */
    public static int screenMode;
    /**
     * String id of the question, or -1 for a message dialog.
     */
    public static int commandCode;
    
    public static String commandName;

    /**
     * Answer of the question dialog: 1 for the first option (string 20), 0 for the second (string
     * 21), 2 when it was left with key 19.
     */
    public static int selectedOption;
    /**
     * Lets key 19 close the question dialog, and gives the dialog a right softkey.
     */
    public static boolean hasBonus;
    public static int lineHeight;
    public static int originalOption;
    public static boolean soundAllowed;
    /**
     * Time the last sound started; playSound uses it to drop fast repeats of sounds 0, 1 and 5.
     */
    public static long lastSoundTime;
    public static long lastSoundId;

    /**
     * Progress through keySeqA; any other key except -1 resets it.
     */
    public static int keySeqAIndex = 0;
    public static int[] keySeqA = {7, 15, 13, 9};
    public static String[] achievementLabels = {"1 -- WIN", "2 -- LOSE", "*--UNLOCK ACHIEVE", "3--UNLOCK OTHER", "7/9ACHIEVEMENTINDEX"};
    /**
     * Set by completing keySeqB. It enables the debug overlay toggle on key 17 and the level
     * selector of state 7.
     */
    public static boolean cheatUnlocked = false;
    public static boolean showDebugOverlay = false;
    /**
     * Item index that key 16 unlocks in the debug overlay, kept within 0 to 29.
     */
    public static int achievementIndex = 0;
    public static int keySeqBIndex = 0;
    public static int[] keySeqB = {7, 9, 13, 15};


    /**
     * Step of the splash sequence in runScenePhase: 0 loading and logo, 1 and 2 text pages.
     */
    static int panelStep;
    /**
     * Y position of long scrolling text in drawDialogText. It moves up one pixel a frame and wraps
     * back below the panel.
     */
    public static int panelOffset;
    /**
     * Left, top, width and height of the last drawn panel frame, relative to the screen centre, as
     * returned by getFrameRegion. Handlers add CENTER_X/CENTER_Y to place text inside it.
     */
    public static int[] panelBounds = new int[4];
    /**
     * Seat control types used when autoMode is on: 0 keyboard, 1 computer, 2 seat left out of the
     * round.
     */
    public static int[] savedSeatTypes = {0, 0, 0, 0};
    
 
	    /**
	     * True until sound 10 has played. runGamePhase starts that sound on entry only while it is
	     * set, and handleEvent sets it again at the start of each round.
	     */
	    public static boolean firstFrame = true;
	    /**
	     * Tells the options and rules screens where they were opened: true from the main menu
	     * (back goes to state 6), false from the pause menu (back goes to state 13).
	     */
	    public static boolean needsRedraw = true;
	
	
    /**
     * Saved with each profile and reset to 2 for a new game.
     */
    public static int difficulty2;
    /**
     * Selected table 0 to 5. Its image is kept in sprites[44 + scoreTotal] and drawn into
     * backBuffer.
     */
    public static int scoreTotal;
    
    public static int textYOffset = 45;

    static int pageIndex = 1;
    static int pageCount = 0;

    static String[] labels;
    /**
     * Page 0 to 20 of the rules viewer; each page is one row of stateTable.
     */
    public static int scrollIndex;
   /**
    * Rules pages, one row each: a title string id, then either a sprites[6] frame (-1 for none), a
    * heading id and a body id, or, for row 13 only, a count of 6 followed by six value string ids
    * (-1 shows no value) drawn as a list by drawBannerText.
    */
   public static final int[][] stateTable = {
        {269, -1, -1, 270},
        {271, -1, -1, 272},
        {273, -1, -1, 274},
        {273, -1, -1, 275},
        {273, -1, -1, 276},
        {277, -1, -1, 278},
        {277, -1, -1, 279},
        {277, -1, -1, 280},
        {281, 3, 282, 283},
        {281, 1, 284, 285},
        {281, 2, 286, 287},
        {281, 4, 288, 289},
        {281, 5, 290, 291},
        {292, 6, 293, 293, 293, 294, 294, -1},
        {302, -1, -1, 303},
        {306, -1, -1, 307},
        {306, -1, -1, 308},
        {306, -1, -1, 309},
        {316, -1, -1, 317},
        {318, -1, -1, 319},
        {318, -1, -1, 320}
    };

 
  
 /**
  * Previous-page arrow (animation 10 of sprites[12]) of the paged screens.
  */
 static Cursor countPanel;
 /**
  * Next-page arrow (animation 11 of sprites[12]) of the paged screens.
  */
 static Cursor detailCursor;
    /**
     * Hand of each seat index. swapDecks and the kind 0 rotation in updateSwapState move these
     * lists between seats, so cardDecks[i], players[i].hand and the list's owner must always be
     * updated together.
     */
    public static ActorList[] cardDecks = new ActorList[4];
    /**
     * Face-down pile, filled and shuffled by createDecks.
     */
    public static ActorList drawDeck;
    /**
     * Face-up pile; its tail is the card every play must match.
     */
    public static ActorList discardDeck;
    /**
     * While non-null, tutorial panels wait, and checkTurnEnd holds the turn while this actor is
     * moving.
     */
    public static Actor activeDialog;
    
    // Buffer invisible i el seu Graphics
    public static Image backBuffer = Image.createImage(320, 240);
    /**
     * Graphics of backBuffer. Null means the table image has not yet been drawn into the buffer;
     * renderBackground then draws it once, so clearing this forces a redraw.
     */
    public static Graphics backGraphics = null;
    /**
     * Board of each seat, rebuilt by createPlayers for every round.
     */
    public static Board[] players = new Board[4];
    /**
     * Step of the running round, set through setState: 0 dealing, 1 turns, 2 result, 4 colour
     * choice, 5 countdown, 6 draw decision, 7 hand swap, 8 seat rotation, 9 reward panels.
     */
    public static int gameState;
    /**
     * Kind of the card that must be matched, copied from the last card played.
     */
    public static int cursorX;
    /**
     * Colour slot (1 to 4) that must be matched; state 4 also stores the picked colour here.
     */
    public static int chosenMove;
    public static int activePlayerIndex;
    /**
     * Turn order, read by nextIndexForward and previousIndexBackward.
     */
    public static boolean clockwise = true;
    /**
     * Makes advanceTurn give the same seat one more turn.
     */
    public static boolean skipNextTurn = false;
    /**
     * Frames tickTurnTimer waits before the current seat acts. advanceTurn sets 10, or 30 when
     * extras are on and the seat is ready.
     */
    public static int animationTicks;
    public static Cursor commandBar;
    public static Cursor helpLayer;
    /**
     * Text shown after dealing while scores from earlier rounds exist; it is cleared after 15
     * frames.
     */
    public static String notice;
    public static int noticeTimer;
    /**
     * gameOver marks that the human yes/no choice of state 6 is on screen; canAct marks the short
     * window in which the human may act on a two-card hand.
     */
    public static boolean turnEnded, canAct, gameOver;
    public static int difficulty;
    public static boolean confirmPending = false;
    public static boolean blocked = false;
    /**
     * Option saved per profile: left/right jump between playable cards (previousTarget/nextTarget)
     * instead of stepping through the hand.
     */
    public  static boolean hasPlayerBlock = false;
    /**
     * Option saved per profile. It enables the state 6 draw decision, the computer catch chance in
     * tickTurnTimer, the pendingWarning penalty and tutorial actions 8 and 9.
     */
    public  static boolean allowExtras = true;
    /**
     * Screen x, y of each seat position 0 to 3, set by layoutButtons.
     */
    public static int[][] seatPositions = new int[4][2];
    public static int animPhase;
    public static int animTick;
    public static boolean hasNotice = false;
    public static Cursor noticeSprite;
    /**
     * One bit per tutorial action already shown. It is saved per profile, so each tutorial appears
     * once.
     */
    public static int usedMask;
    /**
     * stateTable rows shown for each tutorial action, in order; handleEvent steps through a row
     * with cardIndex2.
     */
    public static final int[][] cardLayout = {
        {0, 2},
        {8},
        {9},
        {10},
        {11},
        {12},
        {3},
        {4},
        {5},
        {6, 7},
        {13}
    };
    /**
     * Position within the tutorial row being shown.
     */
    public static int cardIndex2 = 0;
    public static int lastAction = 0;
    /**
     * True while a tutorial panel is on screen; the round logic waits until it is cleared.
     */
    public static boolean actionPending = false;
    /**
     * Step 0 to 2 of the draw decision in state 6.
     */
    public static int menuTimer;
    /**
     * Option picked in the state 6 yes/no choice; true runs the decision.
     */
    public static boolean flipSide;
    /**
     * Step of state 7: 0 waits for the swap, 1 returns to turns.
     */
    static int slotTimer = 0;
    /**
     * Seat that played the card handled in state 7, or -1 when none.
     */
    static int lastPlayer = -1;
      /**
       * Seat the hand swap goes to. For the human it moves with left/right and skips seat 0.
       */
      static int activeUnitIndex = 0;
    /**
     * State that checkTurnEnd and state 8 enter once the turn has moved on.
     */
    public static int nextState;
    /**
     * Seat that receives the next card while dealing.
     */
    public static int rotationIndex;
    /**
     * Starting hand size per seat: 7, or 0 for a seat out of the round. Dealing stops when every
     * hand holds exactly this many.
     */
    public static int[] playerCardLimits = new int[4];
    /**
     * Set while the previous computer seat is ready and down to one card; key 16 then makes that
     * seat draw 2.
     */
    public static boolean pendingWarning;
    public static Cursor labelWidget;
    /**
     * Frames left in state 5; updateCountdown ends the state when it reaches 0.
     */
    public static int cardTimer = -1;
    /**
     * Cards the next forced draw takes, summed by addMoveCost and cleared by resetMoveCost.
     */
    public static int movePoints = 0;
    /**
     * Banner colour for each colour slot, read as teamColors[chosenMove - 1], so chosenMove must
     * be 1 to 4.
     */
    public static final int[] teamColors = {808908, 377345, 13044486, 13285120};
    /**
     * Frames the colour banner of state 4 stays on screen; -1 means it has not started.
     */
    public static int countdown = -1;
    public static Cursor rightBar;
    public static int idleTimer = -1;
    /**
     * Step of state 4: 0 shows the colour wheel, 1 picks a colour, 2 shows the result.
     */
    public static int phase;
    /**
     * Frames spent in step 0 of state 4.
     */
    public static int phaseTimer;

    public static Cursor bottomBar;

    /**
     * Frames left before a highlighted colour is taken. Each new direction key restarts it at 20.
     */
    public static int cooldown;
    /**
     * Makes state 4 play sound 8 once when it starts.
     */
    public static boolean pendingLoad;
    /**
     * Result screen step: 0 win or loss animation, 1 score list.
     */
    public static int menuStep;
    /**
     * Set by anyPlayerReachedTarget from the winner's control type.
     */
    public static boolean winnerIsHuman;
    static final int[] colorPalette = {0xFFFFFF, 0x00FFFF, 0x00FF00, 0xFF0000, 0xFFFF00};
    static final String[] rankLabels = {"R", "S", "d", "W", "D"};
    static final String[] seatLabels = {"S", "W", "N", "E"};
    static int scrollX = 0, scrollY = 0, cursorX2 = 0, cursorY = 0;
    static String titleText = "";
    static String subtitleText = "";
    static String bodyText = "";
    static String footerText = "";
    static String hintText = "";
    static int boxX = 0, boxY = 0, centerMessageX = 0, centerMessageY = 0;
    static int boxWidth = 0, boxHeight = 0, messageWidth = 0, messageHeight = 0;
public static Cursor effects;
    /**
     * Heights of frames 6 and 1 of sprites[8], read after loading; cardLeft serves as the title
     * bar height of most screens.
     */
    static int cardLeft, cardRight;
    /**
     * Seat whose hand became empty. A non-null value ends the round in updateInput.
     */
    public static Board activePlayer;
    static Cursor statusBar;
    /**
     * pendingScores are the running totals. prevScores are the values shown, which drawResultList
     * raises by 1 a frame towards the totals.
     */
    static int[] pendingScores = new int[4], prevScores = new int[4];
    /**
     * Seat order of the score list, sorted by drawResultList and reset by clearScores.
     */
    static int[] playerOrder = {0, 1, 2, 3};
    /**
     * When on, seats take their control types from savedSeatTypes, and seats are rotated so the
     * active keyboard seat sits at position 0.
     */
    public static boolean autoMode;
    /**
     * Game type set by setGameState: 0 quick game, 1 level series, 3 the game started from the
     * seat setup; runGameState also handles 2.
     */
    public static int gameState2;
    /**
     * Current level of the series, 0 based, at most maxDeal - 1.
     */
    public static int levelIndex;
    /**
     * Score that ends a quick game, set to 250 times (difficulty + 1), so 250, 500 or 750.
     */
    static int scoreLimit = 250;

    /**
     * Rule bits of the round, set by prepareCard: 1 answering a draw card with the same kind, 2
     * hand swap on kinds 7 and 0, 4 playing out of turn, 8 seats 1 and 3 left out, 16 seat 1 left
     * out, 64 elimination scoring.
     */
    static int flags;

    /**
     * Frames left in the response window opened by enterPlayer; advanceTurn(Board) counts it down.
     */
    static int moveCounter = 0;
    /**
     * Set when tryPlayCard found a hand holding a copy of the card just played.
     */
    public static boolean moveDone = false;
    /**
     * selectedCard is the seat that played and hoverCard the seat holding the matching card;
     * resetMove sets both to -1.
     */
    public static int selectedCard = -1, hoverCard = -1;
    /**
     * Number of levels in the series, tries per level before the series ends, and tries used on
     * the current level.
     */
    static int maxDeal = 15, maxTries = 5, attempts;

    /**
     * Rule bits for each of the 15 levels, passed to prepareCard; the length must stay equal to
     * maxDeal.
     */
    public static int[] difficultyTable = {
        8, 8, 16, 16, 17, 18, 20, 32, 33, 34, 36, 35, 38, 37, 39};
    /**
     * Step of the profile editor: 0 name, 1 avatar grid, 2 colour; -1 elsewhere.
     */
    static int inputPhase = -1;
    /**
     * Seat 0 holds the profile name; seats 1 to 3 get names from pickDifficultyLabels.
     */
    public static String[] playerNames = new String[4];
    /**
     * Avatar index of each seat, used as the animation of sprites[33].
     */
    public static int[] codes = new int[4];

    /**
     * Colour index of each seat, used as a palette for its avatar, name and score.
     */
    public static int[] iconIndex = new int[4];
    /**
     * Cursor of the avatar grid (0 to 15) or of the colour ring (0 to 3).
     */
    public static int cursorPos;
    public static Cursor cursorSprite2, okSprite;
    /**
     * Set once a colour has been picked in step 2; only then does confirming finish the profile.
     */
    public static boolean wrongCode;
    public static String inputText = "";
    /**
     * Longest name; matches the 6 bytes the save format reserves for it.
     */
    public static int maxInputLength = 6;
    public static String blankText = "      ";
    /**
     * Logical key mapped by keyPressed for this frame. update() sets it back to 0 after the frame,
     * and handlers fall back to BaseCanvas.readKey when it is 0.
     */
    public static int inputKey = 0;
    static int titleOffset = columnOffsets[0] + 1;

    static int pendingFlag;

    /**
     * Set by key 16 in state 7 while cheats are on; it shows the level selector until a level is
     * confirmed.
     */
    static boolean fastRequested;
    static int genericFocus2;
    static Cursor leftBar, rightBar2;
    static int pageIndex2;
    static boolean unoCalled = false;

    
    /**
     * Statistics shown in the album and saved per profile: 0 to 15 cards played in four colour
     * groups of four, 16 and 17 plays of kinds 13 and 14, 18 last score, 25 tables open, 26
     * avatars open.
     */
    public static int[] cardStats = new int[27];
    public static char[] textBuffer;
    
    public static String textValue;
    public static int rowIndex;
     public static int textOffset;
     public static int rowOffset;
    static int tickWidth = 10; 
	
	/**
	 * Start and end index of each wrapped line, two ints per line; -2, -2 marks an empty line.
	 */
	public static int[] lineRanges = new int[400];
    
    /**
     * Number of ints in lineRanges, so the number of lines is lineCount / 2.
     */
    public static int lineCount;
    
    /**
     * Text of the last wrapText call. A call with the same text returns at once without
     * rewrapping, whatever width it passes.
     */
    public static String wrappedText;

    /**
     * Positions of the hard breaks (newline or '^') found by findDelimiters, starting with the
     * start position minus one.
     */
    static int[] lineBreaks = new int[200];

    static int[] spacePositions = new int[200];

    /**
     * Characters a line may show during the letter-by-letter reveal; -1 turns the reveal off.
     */
    static int wrapLimit = -1;

    /**
     * Enables parsing of '<' colour tags and the '~' icon in drawWrappedText and measureWord.
     */
    static boolean drawingSprite = false;

    public static int[] tagPositions = {0, 0, 0};

    /**
     * Saved progress bits: flagsA unlocked items, flagsB open tables, flagsC open avatars, flagsE
     * bit 2 set when the hardest difficulty is open, flagsF tables already played.
     */
    static int flagsA, flagsB, flagsC, flagsD, flagsE, flagsF;
    /**
     * Rewards earned this round as (type, value) pairs, shown one per page by drawEventPanel.
     */
    static int[][] eventLog = new int[10][2];

    /**
     * Achievement counters, saved per profile; progressEvent raises them and resetCounter clears
     * them.
     */
    public static int[] counters = new int[30];

    /**
     * Set when a counter changed; updateInput then calls setPaused(true) to check item rewards.
     */
    static boolean countersDirty = false;
    static int noticeCount = 0;

    static int noticeIndex = 0;

    /**
     * Animation of each queued item notice, up to five.
     */
    static Cursor[] noticeSprites = new Cursor[5];
     /**
      * Game type each counter needs in order to count, -1 for any: counters 2 and 23 count only in
      * type 1, counter 5 only in type 3.
      */
     static final int[] eventRequirements = {-1, -1, 1, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            1, -1, -1, -1, -1, -1, -1, -1};

     /**
      * Reward rules, one per row: counter id, threshold, extra condition (difficulty for tables,
      * game type for counter 4), reward type (0 item, 1 table, 2 avatar, 4 hardest difficulty) and
      * reward index.
      */
     static final int[][] eventTable = {
        {0, 1, -1, 0, 0},
        {0, 4, -1, 0, 1},
        {0, 10, -1, 0, 2},
        {1, 4, -1, 0, 3},
        {1, 10, -1, 0, 4},
        {2, 15, -1, 0, 5},
        {3, 10, -1, 0, 6},
        {4, 1, 2, 0, 7},
        {5, 1, -1, 0, 8},
        {6, 5, -1, 0, 9},
        {7, 5, -1, 0, 10},
        {8, 5, -1, 0, 11},
        {9, 4, -1, 0, 12},
        {10, 1, -1, 0, 13},
        {11, 1, -1, 0, 14},
        {12, 1, -1, 0, 15},
        {13, 1, -1, 0, 16},
        {14, 1, -1, 0, 17},
        {15, 1, -1, 0, 18},
        {16, 1, -1, 0, 19},
        {17, 1, -1, 0, 20},
        {18, 1, -1, 0, 21},
        {19, 8, -1, 0, 22},
        {20, 1, -1, 0, 23},
        {21, 20, -1, 0, 24},
        {22, 300, -1, 0, 25},
        {23, 5000, -1, 0, 26},
        {24, 1, -1, 0, 27},
        {25, 3, -1, 0, 28},
        {26, 1, -1, 0, 29},
        {27, 5, -1, 1, 1},
        {27, 10, -1, 1, 2},
        {27, 15, 0, 1, 3},
        {27, 15, 1, 1, 4},
        {27, 15, 2, 1, 5},
        {28, -1, -1, 2, -1},
        {29, -1, -1, 3, -1},
        {-1, -1, -1, 4, -1}
    };

    /**
     * Number of rewards in eventLog, and the one on screen.
     */
    static int eventCount = 0, eventIndex = 0;

    /**
     * Save image: 3 header bytes and three 312-byte profile blocks, 3 + 3 * 312 = 939 bytes.
     */
    static byte[] saveBuffer = new byte[0x3AB];
    /**
     * Index of the current profile slot, saved in the header.
     */
    static byte colorChoice = 0;

    /**
     * Number of profiles in use, 0 to 3.
     */
    static byte itemCount;
    /**
     * Progress of the level screen: 0 intro not seen, 1 first page seen, 2 difficulty chosen, 3
     * series started. update() picks the entry mode of state 7 from it.
     */
    static int clearCount;

    /**
     * Set whenever a profile has been loaded.
     */
    public static boolean exitRequested = false;
    /**
     * Summary of each profile for the list in state 11, filled by loadSlots.
     */
    static String[] itemNames = new String[3];
    static int[] itemIconIds = new int[3];
    static int[] itemTypes = new int[3];
    static int[] itemCounts = new int[3];
    static int[] itemSubtypes = new int[3];
    static int[] itemRarities = new int[3];

    public static boolean keepWrap;

    public static Image[] backgrounds;
    /**
     * Sprite slots, 56 of them once runInitPhase has run; loaders fill and free fixed indexes.
     */
    public static Sprite[] sprites;

    static Cursor pointerTop;
  
    static Cursor bottomBar2;
    /**
     * Pointer drawn next to the selected list row (sprites[16]).
     */
    static Cursor cursor;
    public static String displayText;

    /**
     * Drives handleTimer: above 0 arms a 300 ms delay, below 0 counts it down, 0 is idle.
     */
    public static int gameSpeed;
   
    /**
     * Milliseconds left on the handleTimer delay.
     */
    public static long phaseStartMs;
    static boolean useCustomFont = false;
    static int[] fontTable;

    /**
     * Requests a redraw of the menu list; isPaused and setPaused2 read and write this same flag.
     */
    public static boolean menuActive = false;
    public static int pendingIndex = -1;
    public static boolean pendingNotice;
    public static boolean listDrawn = false;

    static int[] pendingIds = null;

    public static MIDlet midlet;

    private Image offscreenImage;
    private Graphics offscreenGraphics;
    private boolean offscreenReady = false;
    public static int prevState;
    public static int stateParam;
    static String menuTitle;
    public static int tick;
    public static boolean GAME_EXIT_REQUESTED = true;
    public static boolean stateFlag;

 public static int auxCounter;

 public static boolean bossReady;

 public static boolean hasItem;

 static int cursorSub = 1;
	public static int         nextScreen;
	public static boolean     isEnabled                                         = true;
	public static int         tickCount;
	public static int         screenState;
	public static boolean     pauseRequested;
	public static boolean     soundMuted;
	public static boolean     hintVisible;
	public static boolean     dealing;
	public static boolean     skipTurn;
	public static boolean     drawPending;
	public static int         selectedIndex                                     = -1;
	public static boolean     menuOpen                                          = false;
	static Cursor         backgroundSprite;
	public static int[]       statValues                                        = new int[ 12 ];
	public static int         highlightIndex;
	public static int         mode;
	public static final int[] mainMenuStrings                                   = { 41, 42, 63, 37, 66, 48, 49, 51, 53 };
	public static final int[] confirmStrings                                    = { 63, 64 };
	public static final int[] optionStrings                                     = { 134, 137, 140, 143, 68 };
	public static final int[] pauseMenuStrings                                  = { 68, 65, 69 };
	public static final int[] endMenuStrings                                    = { 86, 65, 69 };
	public static final int[] yesNoStrings                                      = { 415, 416 };
	public static final int[] levelStrings                                      = { 74, 75, 76 };
	public static final int[] toggleStrings                                     = { 20, 21 };
	public static int         frameCounter;
    static int selectionX = 0;
    static int bottomMessageTimer = 0;
    static int infoX = 0;
    static int centerMessageTimer = 0;
    static String messageA = "";
    static String bottomMessage = "";
    static String actionName = "";
    static String centerMessage = "";
	public static int frameCount;
	public static int roundCount;
	public static boolean soundOn = true;
	public static int[] menuStates = {0, 2, 4, 5, 6, 13};
	public static int pendingState = -1;
	public static int pendingPlayer = -1;
	public static int menuIndex;
	public static int[] menuTextIds = {115, 111, 104, 94, 77};
	static Cursor titleWidget;
	public static final int[] helpTextIds = {134, 137, 140, 143, 68};
	public static final int[] optionTextIds = {68, 65, 69};
	public static final int[] extraTextIds = {415, 416};
	public static final int[] effectSoundIds = {25, 26};
    public static int stateCode;
    public static String stateLabel = "";
    static Cursor menuCursor;
    static Cursor listCursor;
    static String statusMessage = "";
    public static int frameTick;
    public static boolean soundEnabled = true;
    public static int menuSelection;
    public static boolean dataLoaded;
    public static int messageTimer;
    public static boolean vibrationEnabled = true;
    public static boolean redrawRequested = false;
    public static int[] levelRecords;
    public static int[] unlockFlags = new int[30];
    public static int stageNumber;
    public static int scrollLimit;
    public static int listTop;
    public static int[] titleFrames = {115, 111, 104, 94, 77};
    static Cursor itemCursor;
    public static final int[] hudFrames = {41, 42, 63, 37, 66, 48, 49, 51, 53};
    public static final int[] arrowFrames = {63, 64};
    public static final int[] buttonFrames = {134, 137, 140, 143, 68};
    public static final int[] panelFrames = {68, 65, 69};
    public static final int[] dialogFrames = {86, 65, 69};
    public static final int[] logoFrames = {415, 416};
    public static final int[] digitFrames = {74, 75, 76};
    public static final int[] markerFrames = {25, 26};
    public static final int[] badgeFrames = {20, 21};
    public static int statusTimer;
    static int borderX = 0;
    static int borderY = 0;
    static int animX = 0;
    static int animY = 0;
    public static int status;
    public static boolean enabled = true;
    public static int counter;
    public static boolean active;
    public static int selectionMode;
    public static final int[] optionItems = {41, 87, 48, 89, 49, 53};
    public static final int[] shortItems = {25, 26};
    public static final int[] pairItems = {20, 21};
    public static final int[] tripleItems = {24, 394, 395};
    static int maxCount;
    public static int frame;
    public static int menuCount;
    public static int menuFirst;
    public static int menuLast;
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
    /**
     * Its state is checked by setPaused before an avatar reward is granted.
     */
    public static Round round = new Round();
    /**
     * Sound to restart when the canvas is shown again, or -1 when none.
     */
    public static int pendingSound = -1;
    public static boolean resumePending;

    /**
     * Si la pantalla està en vertical, pinta l'avís de rotar.
     * @param g
     * @return cert si està en vertical
     */
    public boolean paintIfPortrait(Graphics g) {
	// A canvas taller than wide counts as portrait; the game then stops every sound and shows only
	// the rotate prompt, and updateTick skips the frame.
	if (getHeight() > getWidth()) {
            portraitMode = true;
            Cursor.stopAll();
            paintRotatePrompt(g);
        } else {
            portraitMode = false;
            // Coming back to landscape after the prompt forces a full repaint, and a round in
            // progress (state 14 with no tutorial panel, not in result state 2 or end state 9) is
            // sent to the pause menu.
            if (rotatePromptShown) {
                BaseCanvas.fullRepaint = true;
                
                if(bonusStage == 14 && !actionPending && gameState != 2 && gameState != 9){
                setNextState(13);
                }
            }
            rotatePromptShown = false;
        }
	return portraitMode;
    }
    
   
    /***
     * Pinta el missatge que demana obrir el teclat.
     * @param g 
     */
	 void paintRotatePrompt(Graphics g){
		    // Both flags are set: rotatePromptShown lets paintIfPortrait react when the screen
		    // turns back.
		    rotatePromptShown= true;
		    promptShown = true;
		    // The prompt uses the fixed canvasWidth/canvasHeight, not the live canvas size; anchor
		    // 17 is Graphics.TOP | Graphics.HCENTER.
		    g.setColor(0xFBFBFB);
		    g.fillRect(0,0,canvasWidth,canvasHeight);
		    g.setColor(0);
		    g.drawString("Please open the keyboard",canvasWidth>>1,canvasHeight>>1,17);
		    g.drawString("to continue playing",canvasWidth>>1,(canvasHeight>>1)+15,17);
		    g.drawString("\"UNO MOBILE\"",canvasWidth>>1,(canvasHeight>>1)+30,17); 
	}
    
    public void keyPressed(int s) {
    
		// Entrada de lletres a la pantalla de noms
		if(bonusStage==9 && inputPhase==0){
			// While a name is typed (state 9, step 0), codes 97 to 122 (lower-case letters) and -8
			// are stored raw so takeInputText can append or delete.
			if((s>=97 && s<=122) || s==-8){
				inputKey = s;
				return;
			}
		}
		// Three raw codes map to each direction value: 1 moves up in lists, 2 down, 3 left, 4
		// right. Code 115 maps to 5, 99 to 16 and 122 to 17.
		switch (s) {
            case -27:
            case -4:
            case 100:
                inputKey = 4;
                break;
            case -26:
            case -3:
            case 97:
                inputKey = 3;
                break;
            case -25:
            case -2:
            case 120:
                inputKey= 2;
                break;
            case -24:
            case -1:
            case 119:
                inputKey = 1;
                break;
            case 99:
                inputKey = 16;
                break;
            case 115:
                inputKey = 5;
                break;
            case 122:
                inputKey = 17;
                break;

			default:
			break;
        }
        
        // A mapped key stays in inputKey and is not passed to BaseCanvas. A key already buffered
        // this frame also keeps later unmapped keys from reaching BaseCanvas.
        if (inputKey != 0) {
			return;
		}

		
        // Both branches hand the raw code to BaseCanvas, so every unmapped key, including digits
        // and the letters bound in the constructor, is seen by readKey.
        switch (s) {
            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
            case 35:
            case 42:
                super.keyPressed(s);
                break;

            default:
                // Digits and the letters bound in the constructor reach BaseCanvas too.
                super.keyPressed(s);
                break;
        }
	}
 
  
    /**
     * Prepares the first frame: no previous or queued state, and stateEntering set so update()
     * runs phase 0 at once.
     */
    public static void resetStateTimers() {
        initStage = -1;
        counter2 = -1;
        paused2 = false;
        stateEntering = true;
        animTick2 = 0;
        elapsedTicks = 0;
    }

    /**
     * Only records the request; update() performs the switch at the end of the frame, after phase
     * 3 of the current state.
     */
    public static void setNextState(int state) {
        counter2 = state;
        paused2 = true;
		// The name editor always starts from a blank six-character buffer.
		if (state == 9) {
            resetTextBuffer();
        }
       
        // Entering the main menu frees the six table images in sprites[44..49], and loads the
        // background sprite 7 if missing. running is false while its cache is built so
        // createSpriteXY leaves the cache mode alone.
        if (state == 6) {
            for(int i=0;i<6;i++){
            sprites[44+i] = null;
        }
        if (sprites[7] == null) {
			BaseCanvas.openPack("/UNOG/7");
            running = false;
            sprites[7] = createSprite(1, 1, true, true);
            sprites[7].buildCache(0, 0, -1, -1);
            sprites[7].load();
            BaseCanvas.closePack();
            running = true;    // continuem amb l'execució
        }
        }
    }
    /**
     * Sets up a round or screen behind the loading screen: a is the state to enter after loading,
     * b the loading mode, customsState the game type, c the rule bits and lim the autoMode flag.
     * cellCost 1 makes the next handleTimer queue state 4, and updateAnimation picks the loading
     * tip.
     */
    public static void enterScreen(int a,int b,int customsState, int c,boolean lim){
         cellCost =  1;
         cursorX3  = a;
         cursorY2  = b;
        setGameState(customsState);
       prepareCard(c,true);
      autoMode = lim;
             updateAnimation();
    }
    
     /**
      * Same as enterScreen without game settings: it queues loading state 4 at once with target a
      * and loading mode b; createSpriteAt(6, 2), for example, frees the round sprites and returns
      * to the main menu.
      */
     public static void createSpriteAt(int a,int b) {
          cursorX3  = a;
         cursorY2  = b;
		 	setNextState(4);
            updateAnimation();
        }

      /**
       * p is the phase: 0 entry, 1 logic, 2 drawing, 3 exit. A state without a case only logs
       * three debug lines.
       */
      public void updateState(int p) throws Exception {
        switch (bonusStage) {
            case 1:
                runInitPhase(p);
                break;
            case 2:
                runScenePhase(p);
                break;
            case 3:
                runIntroPhase(p);
                break;
            case 4:
                runMenuPhase(p);
                break;
            case 6:
                runGamePhase(p);
                break;
            case 7:
                handleStage(p);
                break;
            case 9:
                runStage(p);
                break;
            case 11:
                runShopScreen(p);
                break;
            case 12:
                runSquadScreen(p);
                break;
             case 13:
                runMainScreen(p);
                break;
            case 14:
              
                handleEvent(p);
                break;
            
            case 15:
                runResultPages(p);
                break;
            case 16:
               runSkillGrid(p);
                break;
            case 19:
              onIdle(p);
                break;
           case 20:
              onKeyAction(p);
                break;
            default:
                BaseCanvas.debug(new StringBuffer().append("State [").append(bonusStage).append("] is undefined.").toString());
                BaseCanvas.debug("Please make sure to register any state");
                BaseCanvas.debug("Going to Main Menu");
                break;
        }
    }
    /**
     * Actualitza la lògica i el dibuix d'un frame i gestiona el canvi d'estat.
     */
    public void update() throws Exception {
		// Phase 0 runs once on the first frame of a state, before any logic or drawing of that
		// frame.
		if (stateEntering) {
            stateEntering = false;
            animTick2 = 0;
            elapsedTicks = 0;
            updateState(0);
        }
		  // With the dialog open, handleInput takes the keys and the state's own logic is skipped;
		  // the state is drawn, dimmed by drawPauseBackground, and the dialog box is drawn on top.
		  if (forceDraw) {
            if (isEngineReady()) {
                selectedOption = 0;
            }
            handleInput();
            // An answer of 2 (left with key 19) skips drawing for that frame.
            if (selectedOption != 2 && forceDraw) {
                updateState(2);
				setPaused2(false);
                drawPauseBackground(BaseCanvas.graphics);
                BaseCanvas.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                  drawMenu(BaseCanvas.graphics);
              }
              // When handleInput closed the dialog this frame, the clock is reset and the state's
              // logic runs at once, so it can read needsRefresh.
              if (!forceDraw) {
                  BaseCanvas.resetClock();
				updateState(1);
              }
          } else {
            // Normal frame: logic first, then drawing, unless the logic has just opened a dialog.
            updateState(1);

            if (!forceDraw) {
                 // forceDraw pot haver canviat en processar el teclat
                 updateState(2);
                drawPendingMenus(BaseCanvas.graphics);
            }
          }
        // The queued transition: exit phase of the old state, then swap; initStage keeps the state
        // that was left.
        if (paused2) {
            updateState(3);
            paused2 = false;

            stateEntering = true;
            initStage = bonusStage;
            bonusStage = counter2;
            counter2 = -1;
            // Entering the level screen picks its start mode from clearCount: 0 shows the intro
            // (mode 0), 1 builds the difficulty list (mode 2), 2 or more builds the level menu
            // (mode 4).
            if (bonusStage == 7) {
                if (clearCount == 0) {
                    setMode(0);
                } else if (clearCount == 1) {
                    setMode(2);
                } else if (clearCount >= 2) {
                    setMode(4);
                }
            } else if (initStage == 9 && bonusStage == 11) {
                setMode(2);
            } else {
                setMode(0);
            }
        }
        animTick2++;
        elapsedTicks += BaseCanvas.frameTime;
        /*
         * S'esborra el buffer de teclat
         */
        Cursor.updateAll();
	    // Clearing the mapped key here makes every key press last exactly one frame.
	    inputKey = 0;
        
		
	}
    
     /**
     * @param aCursorY The cursorY to set
     */
    public static void setCursorY(int aCursorY) {
        cursorY2 = aCursorY;
    }

    /**
     * @param aCursorX The cursorX to set
     */
    public static void setCursorX(int aCursorX) {
        cursorX3 = aCursorX;
    }
      // Inicia una transició i tria la seva durada segons el mode
      public static void setMenuMode(int value) {
        paused3 = false;
         isWaiting = true;
        transitionTick = 0;
        lastAction2 = value;
        // cardPosition is the last step index, so mode 0 takes 15 calls (ticks 0 to 14) before
        // paused3 is set, even though only ticks 0 to 9 load anything.
        switch (lastAction2) {
            case 0:
                cardPosition = 14;
                break;
            case 1:
                cardPosition = 11;
                break;
            case 2:
                cardPosition = 2;
                break;
            case 3:
                cardPosition = 6;
                break;
            case 4:
                cardPosition = 1;
                break;
            case 5:
                cardPosition = 5;
                break;
            case 6:
                cardPosition = 12;
                break;
            case 7:
                cardPosition = 1;
                break;
        }
        // These three flags are set for every mode.
        isSelecting = true;
        isScoring = true;
        isFading = true;
    }
      /**
       * Polled each frame; acts only once the load has finished and the transition is still
       * pending.
       */
      public static boolean checkTransition() {
        if (isWaiting && paused3) {
            setNextState(cursorX3);
            isWaiting = false;
            cursorX3 = -1;

            // Any game type but the level series restarts at level 0.
            if (gameState2 != 1)
                levelIndex = 0;
            // Inside the level series, past the first level, the scores are kept, so totals carry
            // from one level to the next.
            if (gameState2 == 1 && levelIndex != 0)
                return true;
	
            // Every other case starts the next screen with zeroed scores and default seat order.
            clearScores();

            return true;
        }
        return false;

    }

    /**
     * Performs one loading step per call, chosen by the loading mode and transitionTick, so the
     * load is spread over frames and the progress bar can be drawn between steps.
     */
    public void runMenuStep() {
        // Mode 0 is the first load: sounds and string table, fonts from pack 2, two background
        // images from pack 5, interface sprites from pack 7 and the avatar icons from pack 4.
        if (lastAction2 == 0) {
            switch (transitionTick) {
                case 0:
                    loadResources();
                    break;

                case 1:
                    // A missing string table is ignored so the load can go on.
                    try {
                        BaseCanvas.loadStrings("/UNOG/EN", 0);
                    } catch (Exception e) {
                    }
                    break;

                case 2:
                    // Each pack stays open across frames: steps that open a pack are followed by
                    // steps that read from it and a step that closes it.
                    BaseCanvas.openPack("/UNOG/2");
                    break;
                case 3:
                    sprites[1] = createSprite(3, 2, true, false);
                    sprites[2] = createSprite(2, 2, true, false);
                    sprites[3] = createSprite(7, 0, false, false);
                    sprites[4] = createSprite(6, 0, false, false);
                    sprites[5] = createSprite(5, 0, false, false);

                    break;
                    
                case 4:
                    // The five font sprites share one character map, read once from object 0 of
                    // the pack.
                    short[] frames = (short[])BaseCanvas.readPackObject(0);
                    sprites[1].setCharMap(frames);
                    sprites[2].setCharMap(frames);
                    sprites[4].setCharMap(frames);
                    sprites[5].setCharMap(frames);
                    sprites[3].setCharMap(frames);
                    sprites[5].setSpacing(5);

                    break;
                    
                case 5:
                    BaseCanvas.closePack();
                    break;

                case 6: {
                    BaseCanvas.openPack("/UNOG/5");
                    // Both background images are decoded from raw pack bytes; dropping arr
                    // releases each byte array early.
                    byte[] arr = BaseCanvas.readPackData(0);
                    backgrounds[0] = Image.createImage(arr, 0, arr.length);
                    arr = null;
                    arr = BaseCanvas.readPackData(1);
                    backgrounds[1] = Image.createImage(arr, 0, arr.length);
                    arr = null;
                    BaseCanvas.closePack();
                    break;
                }

                case 7:
                    BaseCanvas.openPack("/UNOG/7");
                    break;

                case 8:

                    // sprites[7] may already exist because setNextState(6) loads it.
                    if (sprites[7] != null) {

                    } else {
                        running = false;
                        sprites[7] = createSprite(1, 1, false, false);
                        sprites[7].buildCache(0, 0, -1, -1);
                        sprites[7].finishCache();
                        running = true;
                    }
                    sprites[8] = createSprite(2, 0, false, false);
                    sprites[9] = createSprite(3, 1, true, true);
                    sprites[10] = createSprite(4, 1, true, true);
                    sprites[11] = createSprite(6, 0, false, false);
                    sprites[12] = createSprite(5, 1, true, false);
                    sprites[6] = createSprite(8, 1, true, true);
                    sprites[16] = createSprite(10, 0, false, false);
                    break;

                case 9:
                    BaseCanvas.closePack();

                    // The avatar icons in sprites[33] survive mode 2, so they are only loaded when
                    // missing.
                    if (sprites[33] == null) {
                        BaseCanvas.openPack("/UNOG/4");
                        sprites[33] = createSprite(12, 0, false, false);
                        BaseCanvas.closePack();
                    }
                    // These heights position title bars and score panels on every later screen, so
                    // this step must run before those screens draw.
                    cardLeft = sprites[8].getFrameHeight(6);
                    cardRight = sprites[8].getFrameHeight(1);

                    break;
            }
        } else if (lastAction2 == 3) {
            // Mode 3 reloads only the menu sprites that are missing, using a three-step load
            // (open, create, close).
            switch (transitionTick) {
                case 0:
                    BaseCanvas.openPack("/UNOG/7");
                    break;
                case 1:
                            if (sprites[7] == null) {
                                running = false;
                                sprites[7] = createSprite(1, 1, true, true);
                                sprites[7].buildCache(0, 0, -1, -1);
                                sprites[7].finishCache();
                                running = true;
                            }
                            if (sprites[8] == null) {
                                sprites[8] = createSprite(2, 0, false, false);
                            }
                            if (sprites[9] == null) {
                                sprites[9] = createSprite(3, 1, true, true);
                            }
                            if (sprites[10] == null) {
                                sprites[10] = createSprite(4, 1, true, true);
                            }
                            if (sprites[11] == null) {
                                sprites[11] = createSprite(6, 0, false, false);
                            }
                            if (sprites[12] == null) {
                                sprites[12] = createSprite(5, 1, true, false);
                            }
                            if (sprites[16] == null) {
                                sprites[16] = createSprite(10, 0, false, false);
                            }

                    break;
                case 2:
                    BaseCanvas.closePack();
                    break;
            }
        } else if (lastAction2 == 4) {
            switch (transitionTick) {
            }
        } else if (lastAction2 == 1) {
            // Mode 1 loads the round: sound 10 is stopped first and stop errors are ignored.
            try {
                Cursor.stopSound(10);
            } catch (Exception e) {
            }

            switch (transitionTick) {
                case 0:

            // keep only the selected character's sprite loaded
            for (int i = 0; i < 6; i++) {
                // Only the chosen table image may stay in memory; the other five slots are freed
                // before loading.
                if (i != scoreTotal && sprites[44 + i] != null) {
                    sprites[44 + i] = null;
                }
            }
            if (sprites[44 + scoreTotal] == null) {
                BaseCanvas.openPack("/UNOG/8");
                running = false;
                // Table t comes from pack entry t / 3 with palette t % 3; table 4, for example,
                // uses entry 1 with palette 1.
                sprites[44 + scoreTotal] = createSprite(0 + scoreTotal / 3, 0, false, true);
                sprites[44 + scoreTotal].buildCache(scoreTotal % 3, 0, -1, -1);
                sprites[44 + scoreTotal].setPalette(scoreTotal % 3);
                sprites[44 + scoreTotal].finishCache();
                running = true;
                BaseCanvas.closePack();
            }

            break;
                case 1:
                    BaseCanvas.openPack("/UNOG/4");
                    break;
                case 2:

                    // Round sprites from pack 4 are created one group per step, keeping each
                    // frame's work short.
                    sprites[17] = createSprite(0, 0, false, false);
                    sprites[20] = createSprite(2, 1, false, true);
                    break;
                case 3:
                    if (sprites[21] == null) {
                        running = false;
                        sprites[21] = createSprite(3, 1, false, false);
                        sprites[21].buildCache(0, 0, -1, -1);
                        sprites[21].finishCache();
                        running = true;
                    }
                    if (sprites[22] == null) {
                        running = false;
                        // sprites[22] caches two frame ranges before finishCache is called.
                        sprites[22] = createSprite(4, 255, false, false);
                        sprites[22].buildCache(0, 0, -1, -1);
                        sprites[22].buildCache(1, 1, 2, -1);
                        sprites[22].finishCache();
                        running = true;
                    }
                    if (sprites[23] == null) {
                        sprites[23] = createSprite(5, 255, false, true);
                    }
                    sprites[25] = createSprite(6, 1, false, false);

                    break;
                case 4:
                    sprites[27] = createSprite(7, 0, false, true);
                    break;
                case 6:

                    sprites[33] = createSprite(12, 0, false, true);
                    sprites[34] = createSprite(13, 0, false, true);
                    sprites[38] = createSprite(14, 0, false, false);
                    sprites[39] = createSprite(15, 0, false, false);
                    sprites[40] = createSprite(16, 0, false, false);
                    sprites[41] = createSprite(17, 0, false, false);
                    sprites[51] = createSprite(18, 0, false, false);
                    // sprites[53] is the same object as sprites[20]; drawDamageNumber draws score
                    // digits from it.
                    sprites[53] = sprites[20];
                    break;
                case 7:
                    BaseCanvas.closePack();
            // The menu font in sprites[4] is released, and sprites[5] is rebuilt with character
            // map 1 for the round.
            sprites[4] = null;
            BaseCanvas.openPack("/UNOG/2");
            sprites[5] = createSprite(5, 0, false, false);

            short[] framesT = (short[])BaseCanvas.readPackObject(1);
            sprites[5].setCharMap(framesT);
            sprites[5].setSpacing(5);

            BaseCanvas.closePack();
                    break;
            }

        } else if (lastAction2 == 2) {
            // Mode 2 frees every round sprite from 17 to 55 in one step, keeping the avatar icons
            // in sprites[33].
            switch (transitionTick) {
                case 1:
                    for (int i = 17; i <= 55; i++) {
                        if (i != 33) {
                            sprites[i] = null;
                        }
                    }
                    break;
            }
        }
        else if (lastAction2 == 7) {
                    switch (transitionTick) {
                        case 0:
                            
                            break;
                    }
                }
        // The loading text is redrawn after every step.
        BaseCanvas.showLoadingText(statusText);

        if (!paused3) {
            transitionTick += 1;
            // After the step for cardPosition has run, paused3 is set and transitionTick stays at
            // cardPosition, so later calls repeat that step.
            if (transitionTick >= cardPosition + 1) {
                paused3 = true;
                transitionTick = cardPosition;
            }
        }
    }

    /**
     * Draws a progress bar of 20 overlapping card icons. counter / maxCards of them use the filled
     * frame 7: counter 7 of 14 gives 7 * 20 / 14 = 10 filled cards.
     */
    public static void drawCardStack(int counter, int maxCards, int yOffset, int yPos) {
        int cardWidth = sprites[6].getFrameWidth(6);
        int filledCards = (counter * 20) / maxCards;
        final int spacing = cardWidth >> 1;
        final int stackWidth = spacing * 19 + cardWidth;
        // Cards sit half a card width apart, and the row starts one spacing to the right of a
        // centred position.
        int xPos = (Layout.CENTER_X - (stackWidth >> 1)) + (spacing);
        for (int i = 0; i < 20; i++) {

            if (i < filledCards) {
                sprites[6].drawFrame(graphics, 7, xPos + (i * spacing), yPos, 0);
            } else {
                sprites[6].drawFrame(graphics, 6, xPos + i * (spacing), yPos, 0);
            }
        }
    }

    /**
     * Picks the loading tip for runMenuPhase: tip 9 on the very first run, otherwise elapsedTicks
     * % 11, a value from 0 to 10.
     */
    public static void updateAnimation() {
        if (firstRun) {
            animFrame = 9;
        } else {
            animFrame = elapsedTicks % 11;
        }

        // On the very first run the current profile is loaded from the buffer, firstRun is
        // cleared, and the profile is saved back and written to the record store so the flag stays
        // off.
        if (firstRun) {
                manageRecord(1, colorChoice, false);
                firstRun = false;
                manageRecord(0, colorChoice, true);
        }
    }

    /**
     * Creates a sprite from entry id of the pack that is open now, so it must be called between
     * openPack and closePack.
     */
    static Sprite createSprite(int id, int mode, boolean flagA, boolean flagB) {
        return createSpriteXY(id, mode, 0, 0, flagA, flagB);
    }

    static Sprite createSpriteXY(int id, int mode, int posX, int posY, boolean flagA, boolean flagB) {
        Sprite sprite = new Sprite();
        // The sprite data is read from the pack entry straight away.
        sprite.load(BaseCanvas.readPackData(id), 0);

        int shift = 0;

        while (mode >> shift != 0) {
            ++shift;
        }

        // Cache mode is set only while running is true: 1 for pack entry 5, 0 for any other.
        if (running) {
            if (5 == id) {
                sprite.setCacheMode(1);
            } else {
                sprite.setCacheMode(0);
            }
        }

        return sprite;
    }

    static final void clearSprite(int index) {
        sprites[index] = null;
    }

    /**
     * Opens the pack index and loads 14 sounds at volume 100; any failure is ignored so start-up
     * continues without sound.
     */
    void loadResources() {
        try {
            BaseCanvas.initPack("/UNOG/0");
            Cursor.initSounds(14);
            Cursor.setVolume(100);
            for (int i = 0; i < 14; i++) {
                Cursor.loadSound("/UNOG/3", i);
            }
        } catch (Exception e) {
        }
        BaseCanvas.showLoadingText(statusText);
    }

    /**
     * Sets the softkey labels: cursor is the right label id, cost the left one and screenSize
     * draws the bar. It needs sprites[8] loaded, because the two press animations are created on
     * first use from it.
     */
    public static void setPendingMenus(int cursor, int cost, boolean screenSize) {
        lastMenuItem = cost;
        cursorIndex = cursor;
        dialogOpen = screenSize;


        // The press animations are created once and reused; the labels only decide which one is
        // drawn.
        if (cursorSprite == null) {
            cursorSprite = new Cursor();
            cursorSprite.setSprite(sprites[8]);
        }
        if (mainMenu == null) {
            mainMenu = new Cursor();
            mainMenu.setSprite(sprites[8]);
        }
        
        cursorSprite.setAnimation(-1, -1);
        mainMenu.setAnimation(-1, -1);

    }

    public static void drawPendingMenus(Graphics g) {
        // While a tutorial panel is up during a round, no softkeys are drawn.
        if (bonusStage == 14 && actionPending && activeDialog == null) {
            return;
        }
        
        // Key 19 starts the press animation of the string 16 softkey, key 18 the other one; in
        // some level screen modes key 18 uses animation 12.
        if (cursorSprite != null && sprites[8] != null) {
            
            if (BaseCanvas.isKeyPressed(19)) {

                cursorSprite.setAnimation(9, 1);
            } else if (BaseCanvas.isKeyPressed(18)) {

                if (bonusStage == 7 && !unoCalled) {
                    if ((getMode() == 8 || getMode() == 9 || getMode() == 10 || getMode() == 11)) {
                        mainMenu.setAnimation(12, 1);
                    } else {
                        mainMenu.setAnimation(10, 1);
                    }
                } else {
                    mainMenu.setAnimation(10, 1);
                }
            }
        }

        // Left softkey: -2 draws a fixed icon; otherwise the label id picks the animated button.
        if (lastMenuItem != -1) {
            
            if (lastMenuItem == -2) {
                sprites[25].drawFrame(g, 7, 5, BaseCanvas.screenHeight(), 0);
            } else {
                
                if (dialogOpen) {
                    sprites[8].drawFrame(g, 1, 0, ScreenSize.softkeyBarY, 0);
                }
                // The label is compared by text with string 16, which decides between frame 2 and
                // frame 3 of sprites[8].
                String keyL = getString(lastMenuItem);
                if (keyL.equals(getString(16))) {

                    // A running press animation is drawn until it finishes and is then switched
                    // off, so the static frame shows again.
                    if (cursorSprite.getAnimation() >= 0) {
                        cursorSprite.setPosition(0, Layout.SCREEN_HEIGHT);
                        cursorSprite.update(BaseCanvas.frameTime);
                        cursorSprite.paint();
                        if (cursorSprite.isFinished()) {
                            cursorSprite.setAnimation(-1, -1);
                        }
                    } else {
                        
                        sprites[8].drawFrame(g, 2, 0, Layout.SCREEN_HEIGHT, 0);
                    }
                } else {
                    if (mainMenu.getAnimation() >= 0) {
                        mainMenu.setPosition(0, Layout.SCREEN_HEIGHT);
                        mainMenu.update(BaseCanvas.frameTime);
                        mainMenu.paint();
                        if (mainMenu.isFinished()) {
                            mainMenu.setAnimation(-1, -1);
                        }
                    } else {
                        sprites[8].drawFrame(g, 3, 0, Layout.SCREEN_HEIGHT, 0);
                    }


                    // Confirm keys click (sound 5), except while a name is typed, and except on
                    // list entry 24, the sound toggle, which plays its own sound.
                    if ((BaseCanvas.isKeyPressed(18) || BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(11)) && (bonusStage != 9 || inputPhase != 0) && (cardValues[cursorIndex2] & 268435455) != 24) {
                        playSound(0, 5, false);
                    }
                }
            }

        }

        if (cursorIndex != -1) {
            if (cursorIndex == -2) {
                sprites[25].drawFrame(g, 7, BaseCanvas.screenWidth() - 5, BaseCanvas.screenHeight(), 0);
            } else {
                
                // The bar is drawn by the right softkey only when the left one is hidden, so it is
                // never drawn twice.
                if (lastMenuItem == -1 && dialogOpen) {
                    sprites[8].drawFrame(g, 1, 0, ScreenSize.softkeyBarY, 0);
                }

                // The right button is placed so its right edge meets the screen edge.
                int width = sprites[8].getFrameWidth(2);
                if (getString(cursorIndex).equals(getString(16))) {

                    if (cursorSprite.getAnimation() >= 0) {
                        cursorSprite.setPosition(Layout.SCREEN_WIDTH - width, Layout.SCREEN_HEIGHT);
                        cursorSprite.update(BaseCanvas.frameTime);
                        cursorSprite.paint();
                        if (cursorSprite.isFinished()) {
                            cursorSprite.setAnimation(-1, -1);
                        }
                    } else {
                        sprites[8].drawFrame(g, 2, Layout.SCREEN_WIDTH - width, Layout.SCREEN_HEIGHT, 0);
                    }
                } else {
                    if (mainMenu.getAnimation() >= 0) {
                        mainMenu.setPosition(Layout.SCREEN_WIDTH - width, Layout.SCREEN_HEIGHT);
                        mainMenu.update(BaseCanvas.frameTime);
                        mainMenu.paint();
                        if (mainMenu.isFinished()) {
                            mainMenu.setAnimation(-1, -1);
                        }
                    } else {
                        sprites[8].drawFrame(g, 3, Layout.SCREEN_WIDTH - width, Layout.SCREEN_HEIGHT, 0);
                    }


                    if ((BaseCanvas.isKeyPressed(18) || BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(11)) && (bonusStage != 9 || inputPhase != 0) && (cardValues[cursorIndex2] & 268435455) != 24) {
                        playSound(0, 5, false);
                    }
                }

            }

        }
    }

    void clearPending() {
        cursorIndex = -1;
        lastMenuItem = -1;
        dialogOpen = false;
    }

    /**
     * Builds a list from string ids, dropping every id equal to 36. maxCards is the cursor memory
     * slot, menuSize the visible rows; the main menu (slot 0) also restarts the timed session
     * clock.
     */
    public static void setCards(int maxCards, final int[] newArray, int menuSize) {
        cardSource = newArray;
        cardCount = 0;

        // entries equal to 36 are skipped
        for (int i = 0; i < newArray.length; i++) {
            if (newArray[i] != 36) {

                cardValues[cardCount++] = newArray[i];
            }
        }

        // The cursor is placed before the arrows are set, because the arrows depend on the visible
        // row count.
        adjustScroll(maxCards, menuSize);

        // Scroll arrows exist only for lists longer than their visible rows.
        if (menuScroll < cardCount) {
            if (leftArrow == null) {
                leftArrow = new Cursor();
                leftArrow.setSprite(sprites[12]);
            }
            leftArrow.setAnimation(12, -1);
            leftArrow.setPosition(Layout.CENTER_X, Layout.CENTER_Y);

            if (bannerLayer == null) {
                bannerLayer = new Cursor();
                bannerLayer.setSprite(sprites[12]);
            }
            bannerLayer.setAnimation(14, -1);
            bannerLayer.setPosition(Layout.CENTER_X, Layout.CENTER_Y);
        }
        // Slot 0 is the main menu list.
        if (maxCards == 0) {
            resetCounter();
        }
    }

    /**
     * Copies cardCount entries of array back into the list, keeping the cursor; used after the
     * seat setup rewrites its labels.
     */
    public static void copyCards(final int[] array) {
        for (int i = 0; i < cardCount; cardValues[i] = array[i++]) {
        }
    }

    /**
     * Builds a numbered list of maxCards entries, all with value 0, labelled by string cardValue
     * and a row number; cardIndex is the cursor memory slot.
     */
    public static void setCardsFromNew(int cardIndex, int cardValue, int maxCards, int menuSize) {
        cardSource = null;
        cardCount = maxCards;
        dealCount = cardValue;

        for (int i = 0; i < cardCount; cardValues[i] = 0, i++) {
        }

        adjustScroll(cardIndex, menuSize);
    }

    /**
     * Sets the visible rows and places the cursor: states 6 and 13 restore it from cardCounts,
     * others start at 0. It then scrolls so the cursor is visible.
     */
    public static void adjustScroll(int maxCards, int menuSize) {
        scrollOffset = 0;
        menuScroll = menuSize;

        // A negative slot gives row 0.
        if (bonusStage == 6 || bonusStage == 13) {

            cursorIndex2 = (maxCards < 0) ? 0 : cardCounts[maxCards];
        } else {

            cursorIndex2 = 0;
        }
        // A remembered row beyond the list is dropped.
        if (cursorIndex2 > cardCount) {
            cursorIndex2 = 0;
        }
        // The cursor is brought into view from below: cursor row 6 with 5 visible rows gives
        // scrollOffset 6 - 4 = 2.
        if (cursorIndex2 > menuScroll - 1) {
            scrollOffset = cursorIndex2 - (menuScroll - 1);
        }
    }

    /**
     * Moves the list cursor on keys 1/8 (up) and 2/14 (down); the cursor stops at either end of
     * the list.
     */
    public void moveSelection() {
        int key = inputKey;
        if (key == 1 || key == 8) {
            // move up, skipping entries whose top bit marks them disabled
            do {
                // The cursor stops at row 0, and the view scrolls up one row when the cursor
                // leaves the top.
                if (cursorIndex2 > 0) {
                    cursorIndex2--;
                }
                if (cursorIndex2 < scrollOffset) {
                    scrollOffset--;
                }
                if (cursorIndex2 < 0) {
                    cursorIndex2 = cardCount - 1;
                    scrollOffset = 0 > cardCount - menuScroll ? 0 : cardCount - menuScroll;
                }
            } while ((cardValues[cursorIndex2] & 0x80000000) == Integer.MIN_VALUE);
            // Any move requests a redraw and sets the pointer animation: 8 next to entries 63, 37
            // and 66, 0 next to others.
            menuActive = true;
            if ((cardValues[cursorIndex2] & 268435455) != 63 && (cardValues[cursorIndex2] & 268435455) != 37 && (cardValues[cursorIndex2] & 268435455) != 66) {
                cursor.setAnimation(0, -1);
            } else {
                cursor.setAnimation(8, -1);
            }
            // The upper arrow plays its press animation unless the cursor reached the first row.
            if (leftArrow != null && cursorIndex2 != 0) {
                leftArrow.setAnimation(13, 1);
            }
        }
        if (key == 2 || key == 14) {
            // move down, stepping back from entries that cannot be chosen
            do {
                // The cursor stops at the last row, and the view scrolls down when the cursor
                // passes the bottom.
                if (cursorIndex2 < cardCount - 1) {
                    cursorIndex2++;
                }
                if (cursorIndex2 > scrollOffset + menuScroll - 1) {
                    scrollOffset++;
                }
                if (cursorIndex2 == cardCount) {
                    cursorIndex2 = 0;
                    scrollOffset = 0;
                }
                // Entries that cannot be chosen send the cursor back one row: new profile (400)
                // with three profiles, and in the level screen the hardest difficulty while locked
                // or level menu row 2 before the series started.
                if (bonusStage == 11 && (cardValues[cursorIndex2] & 268435455) == 400 && itemCount == 3 || bonusStage == 7
                        && (getMode() == 3 && cursorIndex2 == 2 && isDisabledClear(2) || getMode() == 5 && cursorIndex2 == 2 && levelIndex == 0 && attempts == 0 && clearCount < 3)) {
                    cursorIndex2--;
                }
            } while ((cardValues[cursorIndex2] & 0x80000000) == Integer.MIN_VALUE);
            menuActive = true;
            if ((cardValues[cursorIndex2] & 268435455) != 63 && (cardValues[cursorIndex2] & 268435455) != 37 && (cardValues[cursorIndex2] & 268435455) != 66) {
                cursor.setAnimation(0, -1);
            } else {
                cursor.setAnimation(8, -1);
            }
            // The lower arrow plays its press animation unless the cursor reached the last row.
            if (bannerLayer != null && cursorIndex2 != cardCount - 1) {
                bannerLayer.setAnimation(15, 1);
            }
        }
    }

    /**
     * Runs delayed actions. cellCost names the action, gameSpeed above 0 arms a 300 ms delay and
     * below 0 counts it down; when it reaches 0 the action runs if applyAction is true. Returns
     * true on a frame that arms or finishes the delay.
     */
    public static boolean handleTimer(boolean applyAction) {

            // A pending action on an idle timer starts the countdown from the time still left.
            if (cellCost != 0 && gameSpeed == 0) {
                gameSpeed = -1;
            }

            // Arming always sets 300 ms, whatever phaseStartMs held.
            if (gameSpeed > 0) {

                    phaseStartMs += BaseCanvas.frameTime;
                    menuActive = true;
                    phaseStartMs = 300L;
                    gameSpeed = 0;
                    return true;
            } else if (gameSpeed < 0) {
                phaseStartMs -= BaseCanvas.frameTime;
                menuActive = true;
                if (phaseStartMs <= 0) {

                    phaseStartMs = 0;
                    gameSpeed = 0;
                    if (applyAction) {

                        // 4 queues the stored target state, 1 the loading state; 2 opens the
                        // dialog and 3 closes it, both re-arming the delay so the next call only
                        // starts a fresh 300 ms.
                        if (cellCost == 4) {

                                setNextState(cursorX3);

                        } else if (cellCost == 1) {

                            setNextState(4);
                        } else if (cellCost == 2) {

                            forceDraw = true;
                            
                            gameSpeed = 1;
                        } else if (cellCost == 3) {
                            forceDraw = false;
                            
                            gameSpeed = 1;
                        }

                    }
                    // The action is consumed, so it runs once.
                    cellCost = 0;
                    return true;
                }
            }
            return false;
        
    }

    /**
     * Draws the current list centred on y (xPos) under a title with string id maxCards, plus the
     * scroll arrows, the bars and the pointer.
     */
    public static void drawCardList(Graphics g, int xPos, int maxCards) {
        drawStatusPanel(maxCards, -1);

        // Rows are 28 pixels apart and centred on xPos: five visible rows at 160 put the first row
        // at 160 - 4 * 14 = 104.
        int firstCardY = xPos - (((cardCount < menuScroll) ? cardCount : menuScroll) - 1) * 14;

        int cardWidth = sprites[10].getFrameWidth(0);
        int centerX = (BaseCanvas.screenWidth() >> 1) + (cardWidth >> 1);
        int selectedRectFrame = 4;

        // The upper arrow shows only when rows are hidden and the cursor is not on the first row;
        // it is frozen while the dialog is open.
        if (menuScroll < cardCount && cursorIndex2 != 0) {

            if (leftArrow != null && !forceDraw) {
                if (leftArrow.getAnimation() == 13 && leftArrow.isFinished()) {
                    leftArrow.setAnimation(12, -1);
                }
                leftArrow.paint();
                leftArrow.update(BaseCanvas.frameTime);
            }
        }
        int outputX = 0;
        int outputY = 0;
        for (int i = 0; i < ((cardCount < menuScroll) ? cardCount : menuScroll); i++) {
            // The modulo keeps the index inside the list.
            int cardIndex = (scrollOffset + i) % cardCount;
            if (cardIndex >= 0) {
                String nextLine;

                // Lists built from ids show the string; numbered lists show the prefix string and
                // the row number counted from 1.
                if (cardSource != null) {
                    nextLine = getString(cardValues[cardIndex] & 268435455);
                } else {
                    nextLine = new StringBuffer().append(getString(dealCount)).append(" ").append(cardIndex + 1).toString();
                }

                // The options screen puts On or Off (strings 25 and 26) into the first 'X' of the
                // first three rows, from the sound, hasPlayerBlock and allowExtras settings.
                if (bonusStage == 11) {

                    if (cardIndex == 0) {

                        nextLine = replaceFirstX(getString(cardValues[cardIndex]), isSoundAllowed() ? getString(25) : getString(26));
                    } else if (cardIndex == 1) {
                        nextLine = replaceFirstX(getString(cardValues[cardIndex]), hasPlayerBlock ? getString(25) : getString(26));
                    } else if (cardIndex == 2) {
                        nextLine = replaceFirstX(getString(cardValues[cardIndex]), allowExtras ? getString(25) : getString(26));
                    }
                }

                // Row x comes from columnOffsets, chosen by the visible row count.
                int frame = 5 / menuScroll - 1;
                int textOffset = columnOffsets[frame + i];
                int textX = (textOffset) + (11);
                int textY = firstCardY;
                sprites[1].prepareText(nextLine);
                // entries with the top bit set are disabled
                if ((cardValues[cardIndex] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {

                    // Palettes: 1 for the selected row, 0 for others, 3 for rows that cannot be
                    // chosen, and 4 for rows with top nibble 4 or id 41.
                    if (i + scrollOffset == cursorIndex2) {

                        if (bonusStage == 11 && (cardValues[cardIndex] & 268435455) == 400 && itemCount == 3) {

                            sprites[1].setPalette(3);
                        } else if (bonusStage == 7 && ((getMode() == 3 && cardIndex == 2 && isDisabledClear(2)) || (getMode() == 5 && cardIndex == 2 && levelIndex == 0 && attempts == 0 && clearCount < 3))) {
                            sprites[1].setPalette(3);
                        } else {
                            sprites[1].setPalette(1);
                        }

                        selectedRectFrame = 5;
                        cursor.setPosition((textX + Sprite.getCharSpacing() + 2), textY);
                    } else {
                        if (bonusStage == 11 && (cardValues[cardIndex] & 268435455) == 400 && itemCount == 3) {

                            sprites[1].setPalette(3);
                        } else if (bonusStage == 7 && ((getMode() == 3 && cardIndex == 2 && isDisabledClear(2)) || (getMode() == 5 && cardIndex == 2 && levelIndex == 0 && attempts == 0 && clearCount < 3))) {
                            sprites[1].setPalette(3);
                        } else {
                            sprites[1].setPalette(0);
                        }

                        // A top nibble of 4 marks a highlighted entry.
                        if ((cardValues[cardIndex] & 0xf0000000) == 1073741824) {
                            sprites[1].setPalette(4);
                        }
                        if ((cardValues[cardIndex] & 268435455) == 41) {

                            sprites[1].setPalette(4);

                        }

                        selectedRectFrame = 4;
                    }
                }
                // The last highlighted row's position is kept in locals but not drawn.
                if ((cardValues[cardIndex] & 0xf0000000) == 1073741824) {
                    outputX = textX - 2;
                    outputY = textY + 1;
                }
                // Highlight bar under the row: frame 5 for the selected row, 4 for others.
                sprites[8].drawFrame(g, selectedRectFrame, BaseCanvas.screenWidth() - 50, textY, 0);

                if (bonusStage == 6 || bonusStage == 13) {
                    sprites[1].drawString(g, nextLine, textX, textY, 36);
                } else {
                    sprites[1].drawString(g, nextLine, textX, textY, 36);
                    if (bonusStage == 7 && getMode() == 3 && cardIndex == 2 && isDisabledClear(2)) {
                        sprites[8].drawFrame(g, 8, textX, textY, 0);
                    }
                }
            }
            // The next row is 28 pixels lower.
            firstCardY += 28;
        }

        firstCardY -= 28;
        sprites[1].setPalette(0);
        BaseCanvas.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
        // The bars and the pointer animate one frame per call.
        bottomBar2.setPosition(11, 0);
        bottomBar2.update(BaseCanvas.frameTime);
        bottomBar2.paint();
        sprites[10].drawFrame(g, 0, 11, -32, 0);
        pointerTop.setPosition(11, 0);
        pointerTop.update(BaseCanvas.frameTime);
        pointerTop.paint();
        cursor.update(BaseCanvas.frameTime);
        cursor.paint();
        listDrawn = false;
        // The lower arrow shows only when rows are hidden and the cursor is not on the last row.
        if (menuScroll < cardCount && cursorIndex2 != cardCount - 1) {

            if (bannerLayer != null && !forceDraw) {
                if (bannerLayer.getAnimation() == 15 && bannerLayer.isFinished()) {
                    bannerLayer.setAnimation(14, -1);
                }
                bannerLayer.paint();
                bannerLayer.update(BaseCanvas.frameTime);
            }

        }

    }

    /**
     * The sub-mode of the current state is kept in cardIndex; setMode and getMode are its only
     * writer and reader by name.
     */
    public static void setMode(int mode) {
        cardIndex = mode;
    }

    public static int getMode() {
        return cardIndex;
    }

    /**
     * Exit screen (state 20). battleStarted means the timed session is over: key 19 then closes
     * the application, otherwise it returns to the main menu. Keys 18 and 5 open the address from
     * the application properties.
     */
    public void onKeyAction(int action) throws Exception {
        final String k;

        // Phase 0 hides the softkeys and picks the heading: string 44 after the timed session, 43
        // otherwise.
        if (action == 0) {

            setPendingMenus(-1, -1, false);
            if (battleStarted) {
                menuTitle = getString(44);

            } else {
                menuTitle = getString(43);

            }
        }
        if (action == 1) {

            // The mapped key wins over the polled one.
            int key = inputKey != 0 ? inputKey : BaseCanvas.readKey();
            if (key == 19) {

                if (battleStarted) {
                    ((MIDlet) GloftUNOG.midlet).notifyDestroyed();

                } else {

                    // The main menu cursor starts on row 1 when coming back.
                    cardCounts[0] = 1;
                    setNextState(6);
                }
            }
            if (key == 18 || key == 5) {

                openFullVersion();
            }
        }
        // Phase 2 draws the softkey texts, the heading and two text blocks.
        if (action == 2) {
            drawStatusPanel(-1, -1);
            BaseCanvas.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
            sprites[1].drawString(graphics, getString(47), 5, Layout.SCREEN_HEIGHT - 20, 20);

            sprites[1].drawString(graphics, getString(46), Layout.SCREEN_WIDTH - 5, Layout.SCREEN_HEIGHT - 20, 24);

            k = menuTitle;
            drawWrappedText(graphics, sprites[1], k, BaseCanvas.screenWidth() >> 1, menuSpacing, 17, 0, Layout.SCREEN_WIDTH, 0, 150, 4);

            drawWrappedText(graphics, sprites[1], getString(29), BaseCanvas.screenWidth() >> 1, menuSpacing + 45, 17, 1, Layout.SCREEN_WIDTH, 0, 150, 4);
            if (battleStarted) {
                drawWrappedText(graphics, sprites[1], "TO GET THE FULL VERSION", BaseCanvas.screenWidth() >> 1, menuSpacing + 75, 17, 0, Layout.SCREEN_WIDTH, 0, 150, 4);

            } else {

                drawWrappedText(graphics, sprites[1], getString(45), BaseCanvas.screenWidth() >> 1, menuSpacing + 75, 17, 0, Layout.SCREEN_WIDTH, 0, 150, 4);
            }
        }
        // Leaving the exit screen clears the session end flag.
        if (action == 3) {

            battleStarted = false;
        }
    }

    /**
     * Reads an address from the application descriptor, asks the platform to open it if it is not
     * empty, and then ends the application; any exception is printed.
     */
    public static void openFullVersion() {
        try {

            String fromUrl = GloftUNOG.midlet.getAppProperty("MIDLET-FULLVERSION-URL-UNOG");

            if (fromUrl != null && fromUrl.length() > 0) {
                GloftUNOG.midlet.platformRequest(fromUrl);
            }

            Thread.yield();
            GloftUNOG.midlet.notifyDestroyed();

            ((MIDlet) GloftUNOG.midlet).notifyDestroyed();
        } catch (Exception exception) {

            exception.printStackTrace();
        }

    }

    /**
     * Arms the timed session of route seconds. The clock stays paused until handleEvent's phase 0
     * calls disableFlag at the start of a round.
     */
    public static void startRoute(int route) {
        enableFlag();
        
        pendingRoute = route;

        elapsedMs = 0;
        hasPendingRoute = true;
    }

    /**
     * Pauses the session clock; runGameState also does nothing while it is paused.
     */
    public static void enableFlag() {
        paused = true;
    }
    
    public static void disableFlag() {
        paused = false;
    }

    public static void resetCounter() {
        elapsedMs = 0;
    }




    /**
     * Called every frame of a round. Once the remaining seconds reach 0 (route 90 at 90000 ms), it
     * pauses the clock, marks the session over and queues the exit screen; it then adds frame time
     * while the clock runs. It always returns false.
     */
    public static boolean updateTimer() {
        if (pendingRoute - elapsedMs / 1000 <= 0 && hasPendingRoute) {
            enableFlag();
            battleStarted = true;
            setNextState(20);
        }
        if (!paused) {
            elapsedMs += BaseCanvas.frameTime;
        }
        return false;
    }

    public static void drawTimeRemaining(Graphics g) {
        // Remaining seconds, never shown below 0.
        int timeLeft = pendingRoute - elapsedMs / 1000;
        if (timeLeft < 0) {
            timeLeft = 0;
        }
        // the counter blinks during the last seconds
        boolean stopBlink = timeLeft <= buttonHeight && showHints && (elapsedMs & 512) == 0;
        sprites[1].setPalette(1);
        // In the last buttonHeight seconds the text is hidden while bit 512 of elapsedMs is clear,
        // so it blinks about once a second.
        if (!stopBlink) {
            sprites[1].drawString(g, new StringBuffer().append("Time Remaining: ").append(timeLeft).toString(), Layout.CENTER_X + 20, 0, 20);
        }
    }

    /**
     * Opens a message dialog with text str. The text is wrapped to the width of panel frame 81
     * minus 10, and its line height is measured for drawMenu.
     */
    public static void startDialog(String str) {
        screenMode = 0;
        commandCode = -1;
        commandName = str;
        // The wrap width comes from the dialog panel frame.
        int dw = sprites[12].getFrameWidth(81) - 10;
        displayText = sprites[1].wrapText(commandName, dw);
        sprites[1].measure(displayText);
        lineHeight = Sprite.getFontHeight();
        menuActive = true;
    }

    /**
     * Opens a question dialog with string cmd and preset answer defaultOpt; hasBonus lets key 19
     * close it. The dialog only appears once handleTimer runs cellCost 2 or forceDraw is set
     * directly.
     */
    public static void startChoice(int cmd, int defaultOpt, boolean hasBonus) {
        screenMode = 1;
        GameScreen.hasBonus = hasBonus;
        commandCode = cmd;
        commandName = getString(cmd);
        selectedOption = defaultOpt;
        originalOption = defaultOpt;
        int dw = sprites[12].getFrameWidth(81) - 10;
        displayText = sprites[1].wrapText(commandName, dw);
        sprites[1].measure(displayText);
        lineHeight = Sprite.getFontHeight();
        menuActive = true;
        // The pointer cursor is created on first use and reused after that.
        if (cursor == null) {
            cursor = new Cursor();
            cursor.setSprite(sprites[16]);
        }
        cursor.setAnimation(0, -1);
    }

    /**
     * Keys of the open dialog: up/down flip the answer, confirm closes it with that answer, and
     * key 19 closes it with answer 2 when allowed. The close waits for the handleTimer delay.
     */
    public static void handleInput() {
        // The pause menu under the dialog is redrawn every frame.
        if (bonusStage == 13) {
            menuActive = true;
        }
        int key = inputKey;
        if (key == 0) {
            key = BaseCanvas.readKey();
        }
        // Any up or down key flips between 0 and 1: (1 + 1) % 2 = 0.
        if (screenMode == 1) {
            if (key == 2 || key == 14 || key == 1 || key == 8) {
                selectedOption = (selectedOption + 1) % 2;
                menuActive = true;
            }
        }
        // Key 18 confirms only a question; keys 5 and 11 confirm either kind. The pause menu
        // cursor memory is reset.
        if ((screenMode == 1 && key == 18) || ((screenMode == 0 || screenMode == 1) && (key == 5 || key == 11))) {
            playSound(0, 5, false);
            cellCost = 3;
            needsRefresh = true;
            cardCounts[4] = 0;
        }
        // Key 19 answers 2 only when hasBonus allows it.
        if (GameScreen.screenMode == 1 && GameScreen.hasBonus && key == 19) {
            needsRefresh = true;
            cellCost = 3;
            selectedOption = 2;
        }
        // The timer then closes the dialog after the delay, so the state reads needsRefresh on a
        // later frame.
        handleTimer(true);
    }

    /**
     * Draws the dialog. A message uses the panel of drawDialogText with the wrapped text; a
     * question draws panel 81 with the text and the two options, string 20 for answer 1 above
     * string 21 for answer 0.
     */
    public static void drawMenu(Graphics g) {
        sprites[1].setPalette(4);
        int centerY = HudLayout.HALF_HEIGHT;
        int panelHeight = lineHeight + 32;
        if (screenMode == 0) {
            // In the main menu after the cheat code, the message sits in panel 81.
            if (bonusStage == 6 && cheatUnlocked) {
                sprites[12].drawFrame(g, 81, Layout.CENTER_X, Layout.CENTER_Y, 0);
                sprites[1].drawLines(g, displayText, Layout.CENTER_X, centerY, 3);
            } else {
                drawDialogText();
                panelBounds = getFrameRegion(sprites[12], 14);
                // The text is centred between the panel top and the title bar height; shift binds
                // after addition, so the whole sum is halved.
                int midY = Layout.CENTER_Y + panelBounds[1] + cardLeft >> 1;
                // The message with string id 202 flashes between palettes 0 and 1 every four
                // frames.
                if (commandCode == 202) {
                    sprites[1].setPalette(animTick2 / 4 % 2);
                }
                sprites[1].drawLines(g, displayText, Layout.CENTER_X, midY + 5, 3);
                drawBlinkPrompt(0, Layout.SCREEN_HEIGHT, 33);
            }
        } else if (screenMode == 1) {
            // Question layout: the panel height grows by 88 and the text block is centred in it.
            sprites[12].drawFrame(g, 81, Layout.CENTER_X, Layout.CENTER_Y, 0);
            panelHeight += 88;
            int top = centerY - (panelHeight >> 1) + 16 + (lineHeight >> 1);
            sprites[1].setPalette(0);
            // The reset question of the level menu moves its text 10 pixels lower once the series
            // has progress.
            if ((cardValues[cursorIndex2] & 0x0fffffff) == 69 && (levelIndex != 0 || attempts != 0 || clearCount >= 3)) {
                sprites[1].drawLines(g, displayText, BaseCanvas.screenWidth() >> 1, top + 10, 3);
            } else {
                sprites[1].drawLines(g, displayText, BaseCanvas.screenWidth() >> 1, top, 3);
            }
            // The first option sits 28 pixels below the text and the second 28 pixels further.
            int cy = top + ((lineHeight >> 1) + 8 + 28);
            sprites[1].measure(getString(20));
            int lineHeight2 = Sprite.getFontHeight();
            // The selected option is drawn in palette 4, and the pointer is placed 50 pixels left
            // of the centre.
            sprites[1].setPalette(selectedOption == 1 ? 4 : 0);
            sprites[1].drawString(g, getString(20), BaseCanvas.screenWidth() >> 1, cy, 3);
            if (selectedOption == 1) {
                cursor.setPosition(Layout.CENTER_X - 50, cy + (lineHeight2 >> 1));
            }
            cy += 28;
            sprites[1].setPalette(selectedOption == 0 ? 4 : 0);
            sprites[1].drawString(g, getString(21), BaseCanvas.screenWidth() >> 1, cy, 3);
            if (selectedOption == 0) {
                cursor.setPosition(Layout.CENTER_X - 50, cy + (lineHeight2 >> 1));
            }
            cursor.update(BaseCanvas.frameTime);
            cursor.draw();
        }
        sprites[1].setPalette(0);
    }

    /**
     * Draws the softkeys the dialog needs and then puts the saved labels back, so the state's own
     * labels return after the dialog.
     */
    public static void drawScreen(Graphics g) {
        int lastMenuItem2 = lastMenuItem;
        int backupCursorIndex = cursorIndex;
        boolean backupDialogOpen = dialogOpen;
        // A closable question shows both labels; in state 3 the question shows only the left one
        // without the bar.
        if (screenMode == 1) {
            if (hasBonus) {
                setPendingMenus(16, 14, true);
            } else if (bonusStage == 3) {
                setPendingMenus(-1, 14, false);
            } else {
                setPendingMenus(-1, 14, true);
            }
        } else {
            setPendingMenus(-1, -1, true);
        }
        drawPendingMenus(g);
        setPendingMenus(backupCursorIndex, lastMenuItem2, backupDialogOpen);
    }

    /**
     * Replaces %s0 in pattern with value.
     */
    public static String formatPattern(String pattern, String value) {
        return formatPatternArgs(pattern, new String[] {value});
    }

    /**
     * Builds a string from str with each "%s" followed by a digit N replaced by args[N]: "Version
     * %s0" with {"1.0.0"} gives "Version 1.0.0". A text without '%' comes back unchanged.
     */
    public static String formatPatternArgs(String str, String[] args) {
        String result = "";
        int last = 0;
        int index = 0;
        int argIdx;
        if (str.indexOf('%') < 0) {
            return str;
        }
        while (true) {
            index = str.indexOf('%', index);
            // A '%' at the very end is copied as plain text.
            if (index >= 0 && index != str.length() - 1) {
                // A '%' not followed by 's' is logged, but the digit after it is still read.
                if (str.charAt(index + 1) != 's') {
                    BaseCanvas.log(new StringBuffer().append("Invalid string format pattern '").append(str).append("'").toString());
                }
                // The digit two places after '%' selects the argument; anything else only skips
                // the '%'.
                argIdx = str.charAt(index + 2) - 48;
                if (argIdx >= 0 && argIdx <= 9) {
                    result = new StringBuffer().append(result).append(str.substring(last, index)).toString();
                    result = new StringBuffer().append(result).append(args[argIdx]).toString();
                    index += 3;
                    last = index;
                } else {
                    index++;
                }
            } else {
                // The rest of the text after the last pattern is appended and the loop ends.
                result = new StringBuffer().append(result).append(str.substring(last)).toString();
                index = -1;
            }
            if (index < 0) {
                break;
            }
        }
        return result;
    }

    static String getString(int resId) {
        return BaseCanvas.getText(resId);
    }

    void setSoundAllowed(boolean allowed) {
        soundAllowed = allowed;
    }

    static boolean isSoundAllowed() {
        return soundAllowed;
    }

    /**
     * Starts sound id on channel 0 once, stopping any sound before it. Nothing plays when sound is
     * off, and any exception is ignored.
     */
    public static void playSound(int tone, int id, boolean loop) {
        try {
            if (!soundAllowed) {
                return;
            }
            // A sound with id below 10 never interrupts a sound playing on channel 0 with an id of
            // 0 or more.
            if (Cursor.isPlaying(0) && Cursor.getPlayingId(0) >= 0 && id < 10) {
                return;
            }
            // Sound 10 marks the first-play flag as used.
            if (id == 10) {
                firstFrame = false;
            }
            // short sounds are not restarted within 800 ms
            if (id != lastSoundId || id != 0 && id != 1 && id != 5 || System.currentTimeMillis() - lastSoundTime >= 800L) {
                // The same id 0, 1 or 5 within 800 ms is dropped; a different id, any other id or
                // a later repeat always restarts.
                Cursor.stopAll();
                Cursor.play(tone, id, 1, 100, 0);
                lastSoundId = id;
                lastSoundTime = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            // sound errors are ignored
        }
    }

    /**
     * Stops a channel only when sound is on.
     */
    public static void stopSound(int channel) {
        if (soundAllowed) {
            Cursor.stop(channel);
        }
    }

    // two hidden key sequences, each opens a dialog when completed
    public static boolean checkCheatCodes() {
        // Compares this frame's key with two four-key sequences; a completed sequence opens a
        // dialog through the cellCost 2 delay. It returns true on that frame only.
        int key = inputKey;
        if (key == 0) {
            key = BaseCanvas.readKey();
        }
        // Each correct key advances the index; completing the sequence resets it and shows message
        // 82.
        if (key == keySeqA[keySeqAIndex]) {
            keySeqAIndex++;
            if (keySeqAIndex == keySeqA.length) {
                keySeqAIndex = 0;
                cellCost = 2;
                startDialog(getString(82));
                return true;
            }
        } else if (key != -1) {
            // Any other key restarts the sequence, while -1 (no key) leaves it as it is.
            keySeqAIndex = 0;
        }
        if (key == keySeqB[keySeqBIndex]) {
            keySeqBIndex++;
            if (keySeqBIndex == keySeqB.length) {
                keySeqBIndex = 0;
                // The second sequence also turns the cheats on before showing message 83.
                cheatUnlocked = true;
                cellCost = 2;
                startDialog(getString(83));
                return true;
            }
        } else if (key != -1) {
            keySeqBIndex = 0;
        }
        return false;
    }

    /**
     * State 1: phase 0 prepares the engine (two sprite pools of 70 and 30, string table, UTF-8,
     * two background slots and 56 sprite slots) with sound off; the first logic frame moves on to
     * state 2.
     */
    public void runInitPhase(int phase) throws Exception {
        if (phase == 0) {
            Sprite.setPoolSize(2);
            Sprite.setPoolShare(0, 70);
            Sprite.setPoolShare(1, 30);
            BaseCanvas.log("Init application");
            BaseCanvas.loadStrings("/UNOG/1", 0, 1);
            BaseCanvas.setEncoding("UTF-8");
            backgrounds = new Image[2];
            // Sprite index constants throughout the class assume 56 slots.
            sprites = new Sprite[56];
            setSoundAllowed(false);
            exitRequested = false;
        }
        if (phase == 1) {
            setNextState(2);
        }
    }

    public void runScenePhase(int phase) throws Exception {
        if (phase == 0) {
            // Splash (state 2): phase 0 loads the logo and starts loading mode 0 with state 3 as
            // its target.
            BaseCanvas.openPack("/UNOG/7");
            sprites[0] = createSprite(0, 1, true, true);
            BaseCanvas.closePack();
            setPaused2(true);
            BaseCanvas.loadStrings("/UNOG/1", 0, 1);
            setCursorX(3);
            setCursorY(0);
            // cursorY2 is 0 here, so the full start-up load runs.
            setMenuMode(cursorY2);
            panelStep = 0;
        }
        if (phase == 1) {
            // Step 0 loads one step per frame; once 2000 ms have passed and loading is done, the
            // saved profile is read from the record store and the timer is held at 2000.
            switch (panelStep) {
                case 0:
                    runMenuStep();
                    setPaused2(true);
                    if (elapsedTicks > 2000 && isWaiting && paused3) {
                        // Slot -1 loads the current profile slot from the header.
                        manageRecord(1, -1, true);
                        panelStep++;
                        elapsedTicks = 2000;
                    }
                    break;
                case 1:
                    // Text page 1 shows until 6000 ms and page 2 until 10000 ms; then the queued
                    // transition to state 3 fires.
                    if (elapsedTicks > 6000) {
                        panelStep++;
                    }
                    break;
                case 2:
                    if (elapsedTicks > 10000) {
                        checkTransition();
                    }
                    break;
            }
        }
        if (phase == 2) {
            switch (panelStep) {
                case 0:
                    // The whole screen with the centred logo is drawn on a full redraw; otherwise
                    // only the bottom 20-pixel strip is refreshed.
                    if (isPaused() || isEngineReady()) {
                        BaseCanvas.setColor(-1);
                        BaseCanvas.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                        sprites[0].drawFrame(BaseCanvas.graphics, 0, (BaseCanvas.screenWidth() - sprites[0].getFrameWidth(0)) >> 1, (BaseCanvas.screenHeight() - sprites[0].getFrameHeight(0)) >> 1, 0);
                        setPaused2(false);
                    } else {
                        BaseCanvas.setClip(0, BaseCanvas.screenHeight() - 20, BaseCanvas.screenWidth(), 20);
                        BaseCanvas.setColor(-1);
                        BaseCanvas.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                    }
                    BaseCanvas.setColor(0);
                    BaseCanvas.outlineRect(Layout.MENU_X, BaseCanvas.screenHeight() - 20, 100, 10);
                    BaseCanvas.setColor(0xff0000);
                    // The red bar is transitionTick * 100 / cardPosition pixels long: tick 7 of 14
                    // gives 50.
                    BaseCanvas.fillRect(Layout.MENU_X + 1, BaseCanvas.screenHeight() - 20 + 1, ((transitionTick * 100) / cardPosition) - 1, 9);
                    break;
                case 1:
                case 2:
                    BaseCanvas.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                    BaseCanvas.setColor(0);
                    BaseCanvas.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                    // Pages 1 and 2 show strings 392 and 393.
                    drawWrappedText(BaseCanvas.graphics, sprites[1], getString(392 + panelStep - 1), Layout.CENTER_X, Layout.CENTER_Y, 3, 0, Layout.SCREEN_WIDTH - 10, 0, 20, 4);
                    break;
            }
        }
        if (phase == 3) {
            clearSprite(0);
        }
    }

    /**
     * Loading screen (state 4): it loads in the mode chosen by enterScreen, shows a tip and a
     * progress bar, and waits for confirmation; a round target also shows the round rules before
     * leaving.
     */
    public void runMenuPhase(int phase) throws Exception {
        if (phase == 0) {
            setPendingMenus(-1, -1, false);
            setMenuMode(cursorY2);
            stopSound(0);
        }
        // On exit the requested mode is set to 8.
        if (phase == 3) {
            transitionLocked = false;
            cursorY2 = 8;
        }
        if (phase == 1) {
            int key = inputKey;
            if (key == 0) {
                key = BaseCanvas.readKey();
            }
            // Mode 0 loads until done, mode 1 waits for a key, and mode 2 shows the round rules.
            switch (getMode()) {
                case 0:
                    runMenuStep();
                    if (paused3) {
                        setMode(1);
                    }
                    break;
                case 1:
                    if (key == 5 || key == 11) {
                        // A round (target 14) is built here, so drawDialogText can show its rules
                        // while the player reads them; the scroll starts at CENTER_Y / 2 * 3.
                        if (cursorX3 == 14) {
                            setMode(2);
                            panelOffset = Layout.CENTER_Y / 2 * 3;
                            startGame();
                        } else {
                            checkTransition();
                        }
                    }
                    break;
                case 2:
                    if (key == 5 || key == 11) {
                        checkTransition();
                    }
                    break;
            }
        }
        // Drawing: a tip from stateTable for animFrame 5 to 10, or a sprites[6] picture with
        // strings 203 + animFrame and 208 + animFrame for 0 to 4.
        if (phase == 2) {
            switch (getMode()) {
                case 0:
                case 1:
                    drawStatusPanel(178, 19);
                    int panelW = panelBounds[2];
                    int panelH = panelBounds[3];
                    int maxW = panelW - 10;
                    int cy = Layout.CENTER_Y + panelBounds[1];
                    int cx = Layout.CENTER_X + panelBounds[0];
                    sprites[1].setPalette(2);
                    if (animFrame >= 5) {
                        int itemId = menuItemIds[animFrame - 5];
                        int alt = stateTable[itemId][0];
                        sprites[1].drawString(BaseCanvas.graphics, getString(alt), Layout.CENTER_X, cy + 17 + 16, 3);
                        drawBannerText(itemId, cx, cy, cy + 34 + 16 + 5, panelW, panelH);
                    } else {
                        int iw = sprites[6].getFrameWidth(animFrame + 1) >> 1;
                        int ih = sprites[6].getFrameHeight(animFrame + 1);
                        sprites[1].drawString(BaseCanvas.graphics, getString(203 + animFrame), Layout.CENTER_X, cy + 17 + 16, 3);
                        sprites[6].drawFrame(BaseCanvas.graphics, animFrame + 1, Layout.CENTER_X - iw, cy + 34 + 4 + 16, 0);
                        drawWrappedText(BaseCanvas.graphics, sprites[1], getString(208 + animFrame), Layout.CENTER_X, cy + ((panelH + 34 + ih) >> 1) + 16, 3, 0, maxW, 0, 20, 4);
                    }
                    // While loading, the progress bar; after loading, the blinking prompt.
                    if (getMode() == 0) {
                        drawCardStack(transitionTick, cardPosition, Layout.CENTER_X, BaseCanvas.screenHeight() - 20);
                    } else if (getMode() == 1) {
                        drawBlinkPrompt(0, Layout.SCREEN_HEIGHT, 33);
                    }
                    break;
                case 2:
                    drawDialogText();
                    drawBlinkPrompt(0, Layout.SCREEN_HEIGHT, 33);
                    break;
            }
        }
    }

    /**
     * Sound question (state 3): answer 1 turns sound on and plays sound 10, answer 0 keeps it off.
     * Confirm then goes to the main menu, first creating a new game when there is no profile.
     */
    public void runIntroPhase(int phase) throws Exception {
        if (phase == 0) {
            setPendingMenus(-1, -1, false);
            startChoice(23, 0, false);
            // The question is shown at once, without waiting for the timer.
            forceDraw = true;
            gameSpeed = 1;
            phaseStartMs = 0;
        }
        if (phase == 1) {
            // The answer is read once when the dialog has closed.
            if (needsRefresh) {
                needsRefresh = false;
                if (commandCode == 23) {
                    if (selectedOption == 1) {
                        setSoundAllowed(true);
                        playSound(0, 10, false);
                    } else {
                        setSoundAllowed(false);
                    }
                }
            }
            int key = inputKey;
            if (key == 0) {
                key = BaseCanvas.readKey();
            }
            if (key == 5 || key == 11) {
                // With no profile, a fresh game is written to slot 0.
                if (itemCount <= 0) {
                    resetNewGame(itemCount);
                }
                setNextState(6);
            }
        }
        if (phase == 2) {
            if (backgrounds[0] != null) {
                BaseCanvas.graphics.drawImage(backgrounds[0], 0, 0, 0);
            } else {
                BaseCanvas.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                BaseCanvas.setColor(0);
                BaseCanvas.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
            }
            if (!forceDraw) {
                drawBlinkPrompt(4, Layout.MENU_BOTTOM_Y, 3);
            }
        }
        // The start background is released on exit.
        if (phase == 3) {
            backgrounds[0] = null;
        }
    }

    /**
     * Main menu (state 6) with sub-modes: 1 main list, 4 and 5 seat setup, 6 quick game, 7
     * difficulty list, 8 and 9 numbered item list. The chosen row of the main list is remembered
     * in cardCounts[0].
     */
    public void runGamePhase(int phase) throws Exception {
        if (phase == 0) {
            // Scores and seat order start cleared on each visit.
            clearScores();
            Cursor.loadSounds("/UNOG/3", 10);
            if (firstFrame) {
                playSound(0, 10, false);
            }
            setCards(0, buttonIds, 5);
            // Coming from the about pages frees their pages and arrows.
            if (initStage == 15) {
                labels = null;
                countPanel = null;
                detailCursor = null;
            }
            setPendingMenus(-1, 14, true);
            if (pointerTop == null) {
                pointerTop = new Cursor();
                pointerTop.setSprite(sprites[9]);
                pointerTop.setPosition(0, 0);
            }
            pointerTop.setAnimation(0, 1);
            if (bottomBar2 == null) {
                bottomBar2 = new Cursor();
                bottomBar2.setSprite(sprites[9]);
                bottomBar2.setPosition(0, 0);
            }
            bottomBar2.setAnimation(2, 1);
            if (cursor == null) {
                cursor = new Cursor();
                cursor.setSprite(sprites[16]);
            }
            cursor.setAnimation(0, -1);
            menuActive = true;
            // sprites[5] (round font) is freed and sprites[4] (menu font) reloaded if needed.
            sprites[5] = null;
            if (sprites[4] == null) {
                BaseCanvas.openPack("/UNOG/2");
                sprites[4] = createSprite(6, 0, false, false);
                short[] chunkRef = (short[]) BaseCanvas.readPackObject(1);
                sprites[4].setCharMap(chunkRef);
                BaseCanvas.closePack();
            }
        }
        if (phase == 1) {
            int key = inputKey;
            if (key == 0) {
                key = BaseCanvas.readKey();
            }
            switch (cardIndex) {
                case 0:
                    setCards(0, buttonIds, 5);
                    setPendingMenus(-1, 14, true);
                    setMode(1);
                    break;
                case 1:
                    // The quit question (30) answered yes marks the session over and goes to the
                    // exit screen.
                    if (needsRefresh) {
                        needsRefresh = false;
                        phaseStartMs = 0;
                        gameSpeed = 1;
                        if (commandCode == 30 && selectedOption == 1) {
                            battleStarted = true;
                            setNextState(20);
                            return;
                        }
                        break;
                    }
                    // Cheat keys are checked before the cursor moves.
                    checkCheatCodes();
                    moveSelection();
                    if (key == 18 || key == 5 || key == 11) {
                        // Entry 41 opens the address and ends the application.
                        if ((cardValues[cursorIndex2] & 0x0fffffff) == 41) {
                            openFullVersion();
                        }
                        if ((cardValues[cursorIndex2] & 0x0fffffff) == 42) {
                            // Entry 42 arms the timed session and starts a quick game through mode
                            // 6.
                            startRoute(buttonWidth);
                            setMode(6);
                            manageRecord(1, colorChoice, false);
                        } else if ((cardValues[cursorIndex2] & 0x0fffffff) == 63) {
                            setNextState(20);
                        } else if ((cardValues[cursorIndex2] & 0x0fffffff) == 37) {
                            setNextState(20);
                        } else if ((cardValues[cursorIndex2] & 0x0fffffff) == 66) {
                            setNextState(20);
                        } else if ((cardValues[cursorIndex2] & 0x0fffffff) == 48) {
                            setNextState(11);
                            needsRedraw = true;
                        } else if ((cardValues[cursorIndex2] & 0x0fffffff) == 49) {
                            setNextState(16);
                            needsRedraw = true;
                        } else if ((cardValues[cursorIndex2] & 0x0fffffff) == 51) {
                            setNextState(15);
                        } else if ((cardValues[cursorIndex2] & 0x0fffffff) == 53) {
                            cellCost = 2;
                            startChoice(30, 0, true);
                        } else {
                            setNextState(19);
                            stopSound(0);
                        }
                        cardCounts[0] = cursorIndex2;
                    }
                    break;
                // Mode 4 builds the seat setup list with the right softkey.
                case 4:
                    setPendingMenus(16, 14, true);
                    setCards(7, attackFrames, 5);
                    setMode(5);
                    break;
                case 5:
                    moveSelection();
                    if (key == 18 || key == 5 || key == 11) {
                        // The last entry starts a game with the chosen seat types, all names and
                        // colours preset; keyboard seats get string 146 as name, the others
                        // strings 354 to 357.
                        if ((cardValues[cursorIndex2] & 0x0fffffff) == 68) {
                            // Game type 3 with rule bits 32 and autoMode on.
                            enterScreen(14, 1, 3, 32, true);
                            initLevelSlots();
                            for (int i = 0; i < 4; i++) {
                                if (savedSeatTypes[i] == 1) {
                                    playerNames[i] = getString(146);
                                } else {
                                    playerNames[i] = getString(354 + i);
                                }
                                iconIndex[i] = i;
                            }
                        } else {
                            // at least three seats must keep type 0
                            if (savedSeatTypes[cursorIndex2] == 0) {
                                // A keyboard seat may only change while three or more seats are
                                // keyboard seats: from {0,0,0,0} two changes give {0,1,1,0}, and a
                                // third is refused, so at least two keyboard seats remain.
                                int defaultSeats = 0;
                                for (int i = 0; i < 4; i++) {
                                    if (savedSeatTypes[i] == 0) {
                                        defaultSeats++;
                                    }
                                }
                                if (defaultSeats < 3) {
                                    break;
                                }
                            }
                            // Seat type cycles 0, 1, 2, 0; the label becomes 134 + seat * 3 +
                            // type, so seat 2 as computer shows string 141.
                            savedSeatTypes[cursorIndex2] = (savedSeatTypes[cursorIndex2] + 1) % 3;
                            attackFrames[cursorIndex2] = 134 + cursorIndex2 * 3 + savedSeatTypes[cursorIndex2];
                            copyCards(attackFrames);
                        }
                    } else if (key == 19) {
                        setMode(0);
                    }
                    break;
                case 6:
                    // Mode 6 is a quick game at difficulty 1 with target 500.
                    setDifficulty(1);
                    enterScreen(14, 1, 0, 32, false);
                    initLevelSlots();
                    // Target is 250 times (difficulty + 1).
                    setScoreTarget(250 * (difficulty + 1));
                    break;
                // Difficulty 0, 1 or 2 from entries 74, 75 and 76, then the same game set-up as
                // mode 6.
                case 7:
                    moveSelection();
                    if (key == 18 || key == 5 || key == 11) {
                        if ((cardValues[cursorIndex2] & 0x0fffffff) == 74) {
                            setDifficulty(0);
                        } else if ((cardValues[cursorIndex2] & 0x0fffffff) == 75) {
                            setDifficulty(1);
                        } else if ((cardValues[cursorIndex2] & 0x0fffffff) == 76) {
                            setDifficulty(2);
                        }
                        enterScreen(14, 1, 0, 32, false);
                        initLevelSlots();
                        setScoreTarget(250 * (difficulty + 1));
                    } else if (key == 19) {
                        setMode(0);
                    }
                    break;
                case 8:
                    if (leftBar == null) {
                        leftBar = new Cursor();
                        leftBar.setSprite(sprites[12]);
                    }
                    if (rightBar2 == null) {
                        rightBar2 = new Cursor();
                        rightBar2.setSprite(sprites[12]);
                    }
                    leftBar.setPosition(Layout.CENTER_X, Layout.CENTER_Y);
                    leftBar.setAnimation(4, -1);
                    rightBar2.setAnimation(3, -1);
                    // Mode 8 builds a numbered list of 30 rows with 2 visible rows.
                    setCardsFromNew(-1, 0, 30, 2);
                    setMode(9);
                    setPendingMenus(16, -1, true);
                    break;
                case 9:
                    moveSelection();
                    if (key == 19) {
                        setMode(0);
                        setCards(0, buttonIds, 5);
                        setPendingMenus(-1, 14, true);
                    }
                    break;
            }
            handleTimer(true);
        }
        if (phase == 2) {
            // A list frame that asked for a redraw keeps the next frame redrawing.
            if (listDrawn) {
                menuActive = true;
                listDrawn = false;
            }
            if (cardIndex == 9) {
                // Item list layout: each visible row shows icon idx from sprites[14] and string
                // 464 + idx, 74 pixels apart.
                drawStatusPanel(10, 4);
                int cardW = sprites[12].getFrameWidth(5);
                int cx = Layout.CENTER_X + panelBounds[0];
                int right0 = cx + panelBounds[2];
                int cy = Layout.CENTER_Y + panelBounds[1];
                int panelH2 = panelBounds[3];
                leftBar.setPosition(Layout.CENTER_X + 140, cy + 40);
                rightBar2.setPosition(Layout.CENTER_X + 140, cy + panelH2 - 10);
                if (cursorIndex2 != 0) {
                    leftBar.draw();
                    leftBar.update(BaseCanvas.frameTime);
                }
                if (cursorIndex2 != cardCount - 1) {
                    rightBar2.draw();
                    rightBar2.update(BaseCanvas.frameTime);
                }
                int rowY = cy + 62;
                int drawn = 0;
                for (int i = 0; i < (cardCount < menuScroll ? cardCount : menuScroll); i++) {
                    int idx = (scrollOffset + i) % cardCount;
                    if (idx >= 0) {
                        if (idx == cursorIndex2) {
                            sprites[12].drawFrame(BaseCanvas.graphics, 5, Layout.CENTER_X, rowY, 0);
                        }
                        // A blocked item shows icon 30.
                        if (isItemBlocked(idx)) {
                            sprites[14].drawFrame(BaseCanvas.graphics, 30, cx + 48, rowY + drawn, 0);
                        } else {
                            sprites[14].drawFrame(BaseCanvas.graphics, idx, cx + 48, rowY + drawn, 0);
                        }
                        drawWrappedText(BaseCanvas.graphics, sprites[4], getString(464 + idx), cx + 143, rowY + drawn, 3, 0, cardW - 96, 0, 20, 2);
                    }
                    rowY += 74;
                }
                // Scroll thumb: the free height is divided into cardCount - 2 positions; with 30
                // rows there are 28 positions, and the thumb is clamped to the bottom.
                int scrollSpace = panelH2 - 60 - (sprites[12].getFrameHeight(103) - 35);
                int sliderHeight = scrollSpace / (cardCount - 2);
                int scrollY = cy + 30 + (scrollOffset * scrollSpace) / (cardCount - 2);
                if (scrollY + sliderHeight > cy + panelH2 - 30 - (sprites[12].getFrameHeight(103) - 35)) {
                    scrollY = cy + panelH2 - 30 - (sprites[12].getFrameHeight(103) - 35);
                }
                sprites[12].drawFrame(BaseCanvas.graphics, 103, Layout.SCREEN_WIDTH - 50, scrollY, 0);
            } else {
                // Title string of the list: 33 for the main list, 2 for the seat setup, 12 for the
                // difficulty list.
                int prompt = 33;
                switch (cardIndex) {
                    case 1:
                        prompt = 33;
                        break;
                    case 5:
                        prompt = 2;
                        break;
                    case 7:
                        prompt = 12;
                        break;
                }
                drawCardList(BaseCanvas.graphics, HudLayout.PANEL_SPAN + (HudLayout.PANEL_Y >> 1), prompt);
            }
        }
    }


 /**
  * Options and profiles (state 11). Modes 0/1 are the options list, 2/3 the profile menu, 4/5 the
  * profile list, where the action stored in cardCounts[2] (0 select, 1 edit, 2 delete) is applied.
  */
 public void runShopScreen(int phase) throws Exception {
  if (phase == 0) {
   menuActive = true;

   if (cursor == null) {
    cursor = new Cursor();
    cursor.setSprite(sprites[16]);

   }
   cursor.setAnimation(0, -1);

  }

  if (phase == 1) {

   // The delete question (80) answered yes removes the selected profile; with none left, a new
   // game is made and the name editor opens.
   if (needsRefresh) {
    needsRefresh = false;
    phaseStartMs = 0L;
    gameSpeed = 1;

    if (commandCode == 80 && selectedOption == 1) {

     manageRecord(2, cursorIndex2, true);

     if (itemCount == 0) {

      setNextState(9);
      resetNewGame(itemCount);

     } else {

      // Otherwise the profile summaries are reloaded and the cursor goes to the first row.
      loadSlots();

      cursorIndex2 = 0;

     }

    }

   } else {
    int keyCode = inputKey;

    if (keyCode == 0) {
     keyCode = readKey();
    }

    switch (getMode()) {
    case 0:

     // From the main menu the list has three options; from the pause menu it has two.
     if (needsRedraw) {
      setCards(1, reverseCodes, 5);
     } else {
      setCards(1, pairCodes, 4);
     }

     setPendingMenus(16, 14, true);

     setMode(1);
     break;

    case 1:

     moveSelection();

     if (keyCode == 18 || keyCode == 5 || keyCode == 11) {

      // the low 28 bits of a menu entry hold its item id
      if ((cardValues[cursorIndex2] & 0xfffffff) == 24) {

       // Entry 24 toggles sound; turning it on plays sound 10 from the main menu, sound 5 from the
       // pause menu.
       if (isSoundAllowed()) {
        stopSound(0);
        setSoundAllowed(false);
       } else {
        setSoundAllowed(true);

        if (needsRedraw) {

         playSound(0, 10, false);

        } else {

         playSound(0, 5, false);

        }

       }

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 394) {

       // Entries 394 and 395 flip an option and save it to the buffer without writing the store.
       hasPlayerBlock = !hasPlayerBlock;

       manageRecord(0, colorChoice, false);

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 395) {

       allowExtras = !allowExtras;

       manageRecord(0, colorChoice, false);

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 396) {

       setMode(2);

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 401) {

       setNextState(12);

      }

     } else if (keyCode == 19) {

      // Back returns to the screen that opened the options and writes the profile to the record
      // store.
      if (needsRedraw) {

       setNextState(6);

      } else {

       setNextState(13);

      }

      manageRecord(0, colorChoice, true);
     }

     break;

    case 2:

     setCards(2, squadIds, 5);

     setPendingMenus(16, 14, true);

     setMode(3);
     break;

    case 3:

     moveSelection();

     // With three profiles, the new profile row has no right softkey.
     if ((cardValues[cursorIndex2] & 0xfffffff) == 400) {
      if (itemCount == 3) {
       setPendingMenus(16, -1, true);
      } else {
       setPendingMenus(16, 14, true);
      }
     } else {
      setPendingMenus(16, 14, true);
     }

     if (keyCode == 18 || keyCode == 5 || keyCode == 11) {

      // Select (397), edit (398) and delete (399) go to the profile list; the row index is the
      // action.
      if ((cardValues[cursorIndex2] & 0xfffffff) == 397) {

       setMode(4);

       cardCounts[2] = cursorIndex2;

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 398) {

       setMode(4);

       cardCounts[2] = cursorIndex2;

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 399) {

       setMode(4);

       cardCounts[2] = cursorIndex2;

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 400) {

       // New profile (400) with fewer than three profiles opens the name editor as action 3,
       // starting from a fresh game.
       if (itemCount < 3) {

        setNextState(9);

        cardCounts[2] = cursorIndex2;

        resetNewGame(itemCount);

       }

      }

     } else if (keyCode == 19) {

      setMode(0);

     }

     break;

    case 4:

     // The profile list has one row per slot, 3 visible, and reads the summaries.
     setCardsFromNew(-1, 0, 3, 3);

     setPendingMenus(16, 14, true);

     setMode(5);

     loadSlots();
     break;

    case 5:

     // The cursor stops at the ends and never goes past the last used slot.
     if (keyCode == 1 || keyCode == 8) {

      if (cursorIndex2 > 0) {
       cursorIndex2--;
      }

     } else if (keyCode == 2 || keyCode == 14) {

      if (cursorIndex2 < itemCount - 1) {
       cursorIndex2++;
      }

     } else if (keyCode == 18 || keyCode == 5 || keyCode == 11) {

      // Select loads the slot, makes it current and writes it to the record store.
      if (cardCounts[2] == 0) {

       manageRecord(1, cursorIndex2, false);

       colorChoice = ((byte) cursorIndex2);

       manageRecord(0, colorChoice, true);

       setMode(2);

       setCards(2, squadIds, 5);

      } else if (cardCounts[2] == 1) {

       // Edit loads the slot and opens the name editor on it.
       manageRecord(1, cursorIndex2, false);

       setNextState(9);

      } else if (cardCounts[2] == 2) {

       // Delete asks question 80 first.
       cellCost = 2;

       startChoice(80, 0, true);

      }

     } else if (keyCode == 19) {

      setMode(2);

      setCards(2, squadIds, 5);

      // Back reloads the current profile, because loadSlots left the globals holding the last
      // slot.
      manageRecord(1, colorChoice, false);

     }

     break;
    }

   }

   handleTimer(true);

  }

  if (phase == 2) {

   // Profile list: one 50-pixel row per slot with avatar in its colour, name, difficulty label
   // (only once clearCount is 2 or more) and score; the pointer marks the current slot.
   if (getMode() == 5) {
    drawStatusPanel(6, 16);
    int x = Layout.CENTER_X + panelBounds[0];
    int right = x + panelBounds[2];
    int y = Layout.CENTER_Y + panelBounds[1];
    int h = panelBounds[3];
    int horzInnerMargin = 46;
    int vertInnerMargin = 36;
    int verGap = 50;
    int horzGap = 50;
    int listY = y;
    listY += (h >> 1) - horzGap;
    for (int i = 0; i < itemCount; i++) {
     if (i == cursorIndex2) {
      sprites[12].drawFrame(graphics, 17, Layout.CENTER_X, listY + horzGap * i, 0);
     }
     int iconY = y + vertInnerMargin + verGap * i;
     int iconX = x + horzInnerMargin;
     sprites[33].setPalette(itemTypes[i]);
     sprites[33].drawFrame(graphics, itemIconIds[i], iconX, iconY, 0);
     int ch = sprites[33].getFrameHeight(itemIconIds[i]);
     sprites[3].setPalette(itemTypes[i]);
     sprites[3].drawString(graphics, itemNames[i].trim(), iconX, iconY + ch, 33);
     if (itemRarities[i] >= 2) {
      sprites[1].drawString(graphics, getString(74 + itemSubtypes[i]), iconX + 100, iconY - 2, 3);
     }
     sprites[1].setPalette(4);
     sprites[1].drawString(graphics, "" + itemCounts[i], iconX + 100, iconY + 21, 3);
     sprites[1].setPalette(0);
     if (i == colorChoice) {
      cursor.setPosition(60, listY + i * horzGap - (sprites[16].getFrameHeight(0) >> 1) + 10);
      cursor.update(frameTime);
      cursor.paint();
     }
    }

   } else {

    // Options and profile menu lists use titles 3 and 6.
    if (getMode() >= 2) {
     cursor.setAnimation(0, -1);
     drawCardList(graphics, HudLayout.PANEL_SPAN + (HudLayout.PANEL_Y >> 1), 6);
    } else {
     cursor.setAnimation(0, -1);
     drawCardList(graphics, HudLayout.PANEL_SPAN + (HudLayout.PANEL_Y >> 1), 3);
    }

   }
  }

 }


 /**
  * Table picker (state 12): six tables on a 3 by 2 grid, locked ones shown as frame 9. Confirm
  * makes the table current and marks it played, and only the preview of the selected table is kept
  * loaded.
  */
 public void runSquadScreen(int phase) throws Exception {
  if (phase == 0) {
   // The cursor starts on the current table; tables 6 and up would be on a second page through
   // rowOffset.
   rowIndex = scoreTotal % 6;
   if (scoreTotal >= 6) {
    rowOffset = 6;
   } else {
    rowOffset = 0;
   }

   setPendingMenus(16, 14, true);

   // The grid frames of sprites[50] are loaded with their cache.
   openPack("/UNOG/8");

   running = false;

   sprites[50] = createSprite(1, 0, false, false);
   sprites[50].buildCache(0, 0, -1, -1);
   sprites[50].finishCache();

   running = true;

   closePack();

   if (countPanel == null) {
    countPanel = new Cursor();
    countPanel.setSprite(sprites[12]);
    countPanel.setAnimation(10, -1);

   }
   if (detailCursor == null) {
    detailCursor = new Cursor();
    detailCursor.setSprite(sprites[12]);
    detailCursor.setAnimation(11, -1);

   }

  }

  if (phase == 3) {

   sprites[50] = null;
   countPanel = null;
   detailCursor = null;

  }

  if (phase == 1) {
   int keyCode = inputKey;

   if (keyCode == 0) {
    keyCode = readKey();
   }

   // Each move steps back again when it lands on a locked table. Up and down move by 3, left and
   // right by 1.
   if (keyCode == 1 || keyCode == 8) {

    if (rowIndex >= 3) {
     rowIndex -= 3;
    }

    if (isStageUndone(rowIndex + rowOffset)) {
     rowIndex += 3;
    }

   } else if (keyCode == 2 || keyCode == 14) {

    if (rowIndex < 3) {
     rowIndex += 3;
    }

    if (isStageUndone(rowIndex + rowOffset)) {
     rowIndex -= 3;
    }

   } else if (keyCode == 3 || keyCode == 10) {

    if (rowIndex > 0) {
     rowIndex--;
    }

    if (isStageUndone(rowIndex + rowOffset)) {
     rowIndex++;
    }

   } else if (keyCode == 4 || keyCode == 12) {

    if (rowIndex < 5) {
     rowIndex++;
    }

    // Moving right onto a locked table steps back, and from row 0 it jumps to table 5 of the first
    // page.
    if (isStageUndone(rowIndex + rowOffset)) {

     if (rowIndex == 0) {
      rowOffset = 0;
      rowIndex = 5;
     } else {
      rowIndex--;
     }

    }

   } else if (keyCode == 18 || keyCode == 5 || keyCode == 11) {

    // Confirm stores the table and records counter 19, which sets the table's bit in flagsF.
    scoreTotal = (rowIndex + rowOffset);

    setNextState(11);

    progressEvent(19, scoreTotal);

   } else if (keyCode == 19) {

    setNextState(11);

   }

   int count = 0;

   // While leaving, the confirmed table counts; otherwise the highlighted one does.
   int idx = (counter2 == 11 ? scoreTotal : (rowIndex + rowOffset));

   // keep only the preview image of the selected stage loaded
   if (sprites[44 + idx] == null) {
    // Every other preview is freed before one is loaded.
    for (int i = 0; i < 6; i++) {
     if (sprites[44 + i] != null && i != idx) {
      sprites[44 + i] = null;
     }
    }

    openPack("/UNOG/8");

    running = false;

    // Preview t uses pack entry t / 3 with palette t % 3.
    sprites[44 + rowIndex] = createSprite(0 + rowIndex / 3, 0, false, false);
    sprites[44 + rowIndex].buildCache(rowIndex % 3, 0, -1, -1);
    sprites[44 + rowIndex].setPalette(rowIndex % 3);
    sprites[44 + rowIndex].finishCache();

    running = true;

    closePack();

   }

   handleTimer(true);

  }

  if (phase == 2) {

   if (sprites[44 + rowIndex + rowOffset] != null) {
    sprites[44 + rowIndex + rowOffset].drawFrame(graphics, 0, 0, 0, 0);
   }

   sprites[8].drawFrame(graphics, 6, 120, 0, 0);

   // Table names use strings 189 + {1,4,9,6,3,2}[cell] + rowOffset.
   int[] names = {1, 4, 9, 6, 3, 2};
   sprites[2].drawString(graphics, getString(189 + names[rowIndex] + rowOffset), 10, cardLeft >> 1, 6);

   int w = sprites[50].getFrameWidth(0);
   int h = sprites[50].getFrameHeight(0);
   int s = 10;
   int cols = 3;
   int rows = 2;
   // The grid is centred with 10-pixel gaps: three columns take 3 * w + 20 pixels.
   int totalWidth = cols * w + (s << 1);
   int totalHeight = rows * h + s * (rows - 1);
   int startX = (Layout.SCREEN_WIDTH - totalWidth) >> 1;
   int startY = (Layout.SCREEN_HEIGHT - totalHeight) >> 1;
   for (int i = 0; i < 6; i++) {
    int seq = rowOffset + i;
    int sx = startX + (i % cols) * (w + s);
    int sy = startY + (i / cols) * (h + s);
    // A locked table shows frame 9 and the selected cell gets frame 10 on top.
    if (isStageUndone(seq)) {
     sprites[50].drawFrame(graphics, 9, sx, sy, 0);
    } else {
     sprites[50].drawFrame(graphics, 0 + seq, sx, sy, 0);
    }

    if (i == rowIndex) {
     sprites[50].drawFrame(graphics, 10, sx, sy, 0);

    }

   }

  }

 }


 /**
  * Pause menu (state 13): it stops the timed session clock and shows the round menu; restart (88)
  * and quit answers come back through the dialog flags. The chosen row is remembered in
  * cardCounts[4], except for resume and restart.
  */
 public void runMainScreen(int phase) throws Exception {
  if (phase == 0) {

   enableFlag();

   // cardCounts[4] restores the last row.
   setCards(4, blockedCards, 5);

   setPendingMenus(16, 14, true);

   menuActive = true;

   bottomBar2.setAnimation(2, 1);

   pointerTop.setAnimation(0, 1);

   resetCounters();

   // Sound group 0 is started.
   Cursor.startGroup(0);

  }

  if (phase == 1) {

   if (needsRefresh) {
    needsRefresh = false;
    phaseStartMs = 0L;
    gameSpeed = 1;

    // Answer 1 to question 462 returns to the main menu through loading mode 2 and saves; 463
    // saves and goes to the exit screen; 31 restarts the round.
    if (commandCode == 462 && selectedOption == 1) {

     createSpriteAt(6, 2);

     manageRecord(0, colorChoice, true);

    } else if (commandCode == 463 && selectedOption == 1) {

     manageRecord(0, colorChoice, true);

     battleStarted = true;

     setNextState(20);

    } else if (commandCode == 31 && selectedOption == 1) {

     setNextState(14);

     startGame();

    }

   } else {
    int keyCode = inputKey;

    if (keyCode == 0) {
     keyCode = readKey();
    }

    switch (getMode()) {
    case 0:

     setCards(4, blockedCards, 5);

     setPendingMenus(16, 14, true);

     setMode(1);
     break;

    case 1:

     moveSelection();

     if (keyCode == 18 || keyCode == 5 || keyCode == 11) {

      if ((cardValues[cursorIndex2] & 0xfffffff) == 41) {

       openFullVersion();

      }

      // Resume (87) goes back to the round and stops channel 0.
      if ((cardValues[cursorIndex2] & 0xfffffff) == 87) {

       setNextState(14);

       Cursor.stop(0);

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 422) {

       setMode(2);

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 88) {

       cellCost = 2;

       startChoice(31, 0, true);

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 89) {

       // Quit (89) saves, frees the round sprites through loading mode 2 and returns to the main
       // menu.
       createSpriteAt(6, 2);

       manageRecord(0, colorChoice, true);

       resetCounters();

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 90) {

       setMode(4);

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 49) {

       // Rules and options come back here because needsRedraw is false.
       setNextState(16);

       needsRedraw = false;

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 48) {

       setNextState(11);

       needsRedraw = false;

      } else if ((cardValues[cursorIndex2] & 0xfffffff) == 53) {

       // Entry 53 saves and goes to the exit screen.
       manageRecord(0, colorChoice, true);

       battleStarted = true;

       setNextState(20);

      }

      // Resume and restart leave the cursor memory at row 0.
      if ((cardValues[cursorIndex2] & 0xfffffff) != 87
       && (cardValues[cursorIndex2] & 0xfffffff) != 88) {
       cardCounts[4] = cursorIndex2;
      } else {
       cardCounts[4] = 0;
      }

     } else if (keyCode == 19) {
      // Back resumes the round.
      setNextState(14);
      Cursor.stop(0);
      cardCounts[4] = 0;
     }

     handleTimer(true);

     break;

    case 2:

     setPendingMenus(16, -1, true);

     setMode(3);
     break;

    case 3:

     if (keyCode == 19) {
      setMode(0);
     }
     break;
    }

   }

  }

  // The list is redrawn on request or on a full redraw; the remaining time is drawn on every
  // frame.
  if (phase == 2) {

   if (menuActive || isEngineReady()) {
    if (getMode() == 3) {
     drawDialogText();
    } else {
     drawCardList(graphics, HudLayout.PANEL_SPAN + (HudLayout.PANEL_Y >> 1), 84);
    }

   }

   drawTimeRemaining(graphics);

  }

 }


 /**
  * About pages (state 15): string 132 with the version from the application properties replacing
  * %s0 ("1.0.0" when missing), cut into pageCount pages of up to ten hard lines.
  */
 public void runResultPages(int phase) throws Exception {
  if (phase == 0) {

   displayText = getString(132);
   String version = midlet.getAppProperty("MIDlet-Version");
   if (version == null) {
    version = "1.0.0";
   }
   displayText = formatPattern(displayText, version);

   setPendingMenus(16, -1, true);

   sprites[1].prepareText(displayText);
   // wrapText fills lineBreaks, which the page cutting reads.
   wrapText(displayText, Layout.SCREEN_WIDTH, sprites[1]);

   pageCount = 1;

   labels = new String[pageCount];

   for (int i = 0; i < pageCount; i++) {
    int startIndex;
    int endIndex;

    // Page i starts at hard break 10 * i; -1 means the text start.
    startIndex = (lineBreaks[i * 10] == -1 ? 0 : lineBreaks[i * 10]);

    // The end is break 10 * (i + 1), or the break at lineCount / 2 on the last page; a 0 entry is
    // walked back to an earlier break.
    endIndex = ((i + 1) * 10 > (lineCount >> 1) ? lineBreaks[lineCount >> 1] : lineBreaks[(i + 1) * 10]);

    // walk back to the last recorded line break
    int n = lineCount >> 1;
    while (endIndex == 0) {
     endIndex = lineBreaks[n];
     n--;
    }

    labels[i] = displayText.substring(startIndex, endIndex);

   }

   if (countPanel == null) {
    countPanel = new Cursor();
    countPanel.setSprite(sprites[12]);
    countPanel.setAnimation(10, -1);

   }

   if (detailCursor == null) {
    detailCursor = new Cursor();
    detailCursor.setSprite(sprites[12]);
    detailCursor.setAnimation(11, -1);

   }

   pageIndex = 1;

   Sprite.resetState(-1, -1);
  }

  if (phase == 1) {

   int keyCode = inputKey;
   if (keyCode == 0) {
    keyCode = readKey();
   }

   // Back goes to the main menu; left and right turn pages within 1 to pageCount.
   if (keyCode == 19) {

    setNextState(6);

   } else if (keyCode == 4 || keyCode == 12) {
    if (pageIndex < pageCount) {
     pageIndex++;
    }
   } else if (keyCode == 3 || keyCode == 10) {
    if (pageIndex > 1) {
     pageIndex--;
    }
   }

  }

  if (phase == 2) {

   drawStatusPanel(5, -1);
   setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
   sprites[1].setPalette(0);

   // Colour tags are parsed while the page is drawn.
   drawingSprite = true;

   drawWrappedText(graphics, sprites[1], labels[pageIndex - 1], (screenWidth() >> 1), textYOffset, 17, 0, Layout.SCREEN_WIDTH, 0, 150, 4);

   StringBuffer sb = new StringBuffer();
   sb.append(pageIndex);
   sb.append('/');
   sb.append(pageCount);

   sprites[1].drawString(graphics, sb.toString(), Layout.SCREEN_WIDTH - 10, 5, 17);

   drawingSprite = false;

   // The left arrow shows from page 2 on, the right arrow until the last page.
   if (pageIndex != 1) {
    countPanel.setPosition(10, Layout.CENTER_Y);
    countPanel.paint();
    countPanel.update(frameTime);
   }
   if (pageIndex != pageCount) {
    detailCursor.setPosition(118, Layout.CENTER_Y);
    detailCursor.paint();
    detailCursor.update(frameTime);
   }

  }

 }

 /**
  * Rules viewer (state 16): 21 pages from stateTable, turned with left and right. Back returns to
  * the main menu or the pause menu depending on needsRedraw.
  */
 public void runSkillGrid(int phase) throws Exception {
  if (phase == 0) {

   setPendingMenus(16, -1, true);

   if (countPanel == null) {
    countPanel = new Cursor();
    countPanel.setSprite(sprites[12]);
    countPanel.setAnimation(10, -1);

   }

   if (detailCursor == null) {
    detailCursor = new Cursor();
    detailCursor.setSprite(sprites[12]);
    detailCursor.setAnimation(11, -1);

   }

   scrollIndex = 0;

  }

  if (phase == 3) {

   countPanel = null;
   detailCursor = null;

  }

  if (phase == 1) {

   int keyCode = inputKey;
   if (keyCode == 0) {
    keyCode = readKey();
   }

   if (keyCode == 3 || keyCode == 10) {

    if (scrollIndex > 0) {
     scrollIndex--;
    }

   } else if (keyCode == 4 || keyCode == 12) {

    // Pages stop at 0 and 20.
    if (scrollIndex < 20) {
     scrollIndex++;
    }

   } else if (keyCode == 19) {

    if (needsRedraw) {

     setNextState(6);

    } else {
     setNextState(13);
    }

   }

   handleTimer(true);

  }

  if (phase == 2) {

   drawStatusPanel(4, 19);
   int panelLeft = Layout.CENTER_X + panelBounds[0];
   int panelRight = panelLeft + panelBounds[2];
   int contentStartY = Layout.CENTER_Y + panelBounds[1] + 16;
   int headerY = Layout.CENTER_Y + panelBounds[1] + 17 + 16;
   int bodyY = contentStartY + 34;
   int contentWidth = panelBounds[2];
   int panelHeight = panelBounds[3];
   // The page title comes from column 0 of its row.
   int titleId = stateTable[scrollIndex][0];

   sprites[1].setPalette(2);
   sprites[1].drawString(graphics, getString(titleId), Layout.CENTER_X, headerY, 3);

   sprites[1].setPalette(0);
   drawBannerText(scrollIndex, panelLeft, contentStartY, bodyY, contentWidth, panelHeight);

   // Page counter reads "n/21".
   StringBuffer sb = new StringBuffer();
   sb.append(scrollIndex + 1);
   sb.append('/');
   sb.append(21);

   sprites[1].setPalette(2);
   sprites[1].drawString(graphics, sb.toString(), Layout.CENTER_X + 104, headerY, 3);
   sprites[1].setPalette(0);

   if (scrollIndex != 0) {
    countPanel.setPosition(0, Layout.CENTER_Y);
    countPanel.paint();
    countPanel.update(frameTime);
   }
   if (scrollIndex != 20) {
    detailCursor.setPosition(Layout.SCREEN_WIDTH, Layout.CENTER_Y);
    detailCursor.paint();
    detailCursor.update(frameTime);
   }

  }

 }



	/**
	 * Round screen (state 14). Phase 0 clears the back buffer, starts the session clock and sets
	 * an icon for the left softkey; phase 1 runs either the tutorial pager or the round logic;
	 * phase 2 draws by gameState.
	 */
	public void handleEvent( int eventType ) throws Exception {
		if ( eventType == 0 ) {
			GameScreen.backGraphics = null;
			disableFlag();
			setPendingMenus( -1, -2, false );
			screenState = 8;
			GameScreen.firstFrame = true;
		}

		// On exit the back buffer is dropped too, so the table is redrawn next time.
		if ( eventType == 3 ) GameScreen.backGraphics = null;

		// The demo timer runs while the round is played.
		if ( eventType == 1 ) updateTimer();

		// While a tutorial panel is shown, each confirm moves one page; after the last page the
		// round resumes. A row of two pages, for example, needs two presses (0 >= 1 fails, then 1
		// >= 1).
		if ( eventType == 1 ) if ( actionPending && activeDialog == null ) {
			if ( BaseCanvas.isKeyPressed( 11 ) || BaseCanvas.isKeyPressed( 5 ) ) if ( cardIndex2++ >= cardLayout[ GameScreen.lastAction ].length - 1 ) GameScreen.actionPending = false;
		} else {
			// Otherwise the round logic runs, and key 18 opens the pause menu except in the result
			// and end states.
			updateInput();
			int key = inputKey == 0 ? BaseCanvas.readKey()
				:	inputKey;
			if ( key == 18 ) if ( gameState != 2 && gameState != 9 ) setNextState( 13 );
		}

		if ( eventType == 2 ) {
			// A tutorial panel is drawn over the table or, in the result state, over the status
			// panel.
			if ( actionPending && activeDialog == null ) {
				if ( gameState == 2 ) GameScreen.drawStatusPanel( 58, -1 );
				else {
					renderBackground();
					drawDeck.refresh();
					for ( int i = 0; i < 4; i++ )
						players[ i ].draw();
				}

				drawCardSelection();
				return;
			}

			switch ( gameState ) {
				case 0:
				case 1:
				case 4:
				case 5:
				case 6:
				case 7:
					renderBackground();
					updateAll();
					// After dealing, when scores from earlier rounds exist, the notice shows for
					// 15 frames, then each seat's score; the prompt appears once every hand is
					// full.
					if ( gameState == 0 ) {
						int found = 0;
						for ( int k = 0; k < 4; k++ )
							if ( pendingScores[ k ] > 0 ) {
								found = 1;
								break;
							}

						if ( found != 0 ) if ( notice != null ) {
							GameScreen.noticeTimer++;
							sprites[ 5 ].setPalette( 0 );
							sprites[ 5 ].drawString( graphics, notice, Layout.CENTER_X, Layout.CENTER_Y, 3 );

							if ( noticeTimer > 15 ) {
								notice = null;
								noticeTimer = 0;
							}
						} else {
							for ( int k = 0; k < 4; k++ )
								drawDamageNumber( pendingScores[ k ], players[ k ] );

							if ( ( players[ 0 ].hand.size() == playerCardLimits[ 0 ] ) && ( players[ 1 ].hand.size() == playerCardLimits[ 1 ] ) && ( players[ 2 ].hand.size() == playerCardLimits[ 2 ] ) && ( players[ 3 ].hand.size() == playerCardLimits[ 3 ] ) ) drawBlinkPrompt( 2, Layout.CENTER_Y, 3 );
						}
					}

					// debug overlay: lists the cheat keys and every seat's hand
					if ( showDebugOverlay ) {
						// Debug overlay: a black box with the help lines, the item index and every
						// hand in text, colour from colorPalette by slot and kinds 10 to 14 as
						// letters.
						int k = 15;
						int l = 5;
						BaseCanvas.setClip( 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT );
						graphics.setColor( 0 );
						graphics.fillRect( 0, 0, Layout.CENTER_X, 160 );
						int idx;
						for ( idx = 0; idx < achievementLabels.length; ++idx, l += k ) {
							graphics.setColor( 65_535 );
							graphics.drawString( achievementLabels[ idx ], 2, l, 0 );
						}

						graphics.drawString( new StringBuffer().append( "AchievementIndex=" ).append( achievementIndex ).toString(), 2, l, 0 );
						l += k;
						for ( idx = 0; idx < 4; ++idx, l += k ) {
							graphics.setColor( 16_777_215 );
							graphics.drawString( new StringBuffer().append( seatLabels[ players[ idx ].seat ] ).append( " -- " ).toString(), 5, l, 0 );
							// Hands of seats out of the round are not listed.
							if ( players[ idx ].controlType != 2 ) for ( int card = 0; card < players[ idx ].hand.size(); ++card ) {
								int color = players[ idx ].hand.getAt( card ).slot;
								int value = players[ idx ].hand.getAt( card ).kind;
								graphics.setColor( colorPalette[ color ] );
								if ( value < 10 ) graphics.drawString( new StringBuffer().append( value ).append( "  " ).toString(), 25 + card * 10, l, 0 );
								else graphics.drawString( new StringBuffer().append( rankLabels[ value - 10 ] ).append( " " ).toString(), 25 + card * 10, l, 0 );
							}
						}

						// Key 7 makes seat 0 the round winner and key 8 a random playing computer
						// seat; setState(1) lets updateInput end the round on the next frame.
						if ( BaseCanvas.isKeyPressed( 7 ) ) {
							activePlayer = players[ 0 ];
							setState( 1 );
						} else if ( BaseCanvas.isKeyPressed( 8 ) ) {
							do {
								activePlayerIndex = BaseCanvas.randomInt( 1, 3 );
							} while ( players[ activePlayerIndex ].controlType == 2 );
							activePlayer = players[ activePlayerIndex ];
							setState( 1 );
						} else if ( BaseCanvas.isKeyPressed( 9 ) ) {
							// Key 9 opens every table, avatar and the hardest difficulty, with the
							// profile reloaded before and saved after.
							manageRecord( 1, colorChoice, true );
							setClearCount( 3 );
							for ( idx = 0; idx < 6; ++idx )
								if ( GameScreen.isStageUndone( idx ) ) setStageDone( idx );

							for ( idx = 0; idx < 16; ++idx )
								if ( GameScreen.isUnlockClear( idx ) ) setUnlockBit( idx );

							GameScreen.setDisabledBit( 2 );
							manageRecord( 0, colorChoice, true );
						} else if ( BaseCanvas.isKeyPressed( 13 ) ) {
							if ( achievementIndex > 0 ) --achievementIndex;
						} else if ( BaseCanvas.isKeyPressed( 15 ) ) {
							if ( achievementIndex < 29 ) ++achievementIndex;
						} else if ( BaseCanvas.isKeyPressed( 16 ) || inputKey == 16 ) {
							// Key 16 unlocks item achievementIndex and saves.
							manageRecord( 1, colorChoice, true );
							resetNoticeQueue();
							unlockItem( achievementIndex );
							manageRecord( 0, colorChoice, true );
							resetNoticeQueue();
						}
					}
					break;
				case 2:
					drawResultList();
					break;

				case 8:
					drawTrickView();
					break;

				case 9:
					drawEventPanel( 0 );
			}

			drawTimeRemaining( graphics );
		}
	}

	/**
	 * Builds the 108-card draw pile: four each of kinds 13 and 14 with slot 0, then for each
	 * colour slot 1 to 4 one kind 0 and two each of kinds 1 to 12 (4 * 25 + 8 = 108). The four
	 * hands are made empty.
	 */
	public static void createDecks() {
		if( drawDeck == null ) drawDeck = new ActorList();

		if( discardDeck == null ) discardDeck = new ActorList();

		for( int i = 0; i < 4; i++ )
			cardDecks[ i ] = new ActorList();

		// Sides 4 and 5 mark the two piles for drawing.
		drawDeck.side = 4;
		discardDeck.side = 5;

		for( int i = 0; i < 4; i++ ) {
			drawDeck.addActor( 13, 0 );
			drawDeck.addActor( 14, 0 );
		}

		for( int j = 1; j < 5; j++ ) {
			drawDeck.addActor( 0, j );

			for( int k = 1; k <= 12; k++ ) {
				drawDeck.addActor( k, j );
				drawDeck.addActor( k, j );
			}
		}

		// The pile is shuffled once it is complete.
		drawDeck.shuffle();
	}


	/**
	 * Creates the four seats on the hands from createDecks, so createDecks must run first. Control
	 * types come from savedSeatTypes in autoMode or from the rule bits; type 2 seats get no cards
	 * and are skipped in turn order.
	 */
	public static void createPlayers() {
		for( int i = 0; i < 4; i++ ) {
			players[ i ] = new Board();
			players[ i ].hand = cardDecks[ i ];
			cardDecks[ i ].owner = players[ i ];
			players[ i ].seat = 0 + i;
			players[ i ].hand.side = players[ i ].seat;
			players[ i ].level = difficulty;
			players[ i ].selection = -1;
			if( autoMode )
				players[ i ].controlType = savedSeatTypes[ i ];
			else if( isFlag64() ) {
				// Elimination scoring leaves out every computer seat above scoreLimit.
				if( i == 0 )
					players[ i ].controlType = 0;
				else if( pendingScores[ i ] > scoreLimit )
					players[ i ].controlType = 2;
				else
					players[ i ].controlType = 1;
			} else if( isFlag8() ) {
				// Rule bit 8 keeps seats 0 and 2 in play.
				if( i == 0 )
					players[ i ].controlType = 0;
				else if( i == 2 )
					players[ i ].controlType = 1;
				else
					players[ i ].controlType = 2;
			} else if( isFlag16() ) {
				// Rule bit 16 leaves out seat 1.
				if( i == 0 )
					players[ i ].controlType = 0;
				else if( i == 1 )
					players[ i ].controlType = 2;
				else
					players[ i ].controlType = 1;
			} else {
				if( i == 0 )
					players[ i ].controlType = 0;
				else
					players[ i ].controlType = 1;
			}

			players[ i ].name = playerNames[ i ];
			// clipY is the seat's colour index.
			players[ i ].clipY = iconIndex[ i ];
			// Avatars are created once and keep their Cursor between rounds.
			if( players[ i ].avatar == null ) {
				players[ i ].avatar = new Cursor();
				players[ i ].avatar.setSprite( sprites[ 33 ] );
			}

			players[ i ].avatar.setAnimation( codes[ i ], -1 );
			players[ i ].avatar.setPosition( seatPositions[ players[ i ].seat ][ 0 ], seatPositions[ players[ i ].seat ][ 1 ] );
		}
	}


	public static void setDifficulty( int level ) {
		difficulty = level;
	}


	/**
	 * Starts a round: clears the previous one, builds the layout, piles and seats, gives each
	 * playing seat 7 cards to deal and sets gameState 0 (dealing).
	 */
	public static void startGame() {
		resetGame();

		if( GameScreen.getGameState() == 1 ) {
			// The first start of the level series sets clearCount 3 once, with fresh opponents,
			// and saves.
			if( ( levelIndex == 0 ) && ( attempts == 0 ) ) if( GameScreen.clearCount != 3 ) {
				initLevelSlots();
				setClearCount( 3 );
				manageRecord( 0, colorChoice, true );
			}
		}

		clockwise = true;

		layoutButtons();
		createDecks();
		createPlayers();

		rotationIndex = 0;

		resetMove();
		resetMoveCost();

		int activeCount = 0;

		for( int p = 0; p < 4; p++ )
			if( players[ p ].controlType == 2 )
				playerCardLimits[ p ] = 0;
			else {
				playerCardLimits[ p ] = 7;
				activeCount++;
			}

		// With only two seats in play, rule bit 8 is added, so a kind 10 card also gives the
		// player another turn.
		if( activeCount == 2 )
			prepareCard( 8, false );

		cursorX = cursorY2 = 0;

		if( labelWidget == null ) labelWidget = new Cursor();
		labelWidget.setSprite( sprites[ 20 ] );

		if( bottomBar == null ) bottomBar = new Cursor();
		bottomBar.setSprite( sprites[ 17 ] );
		bottomBar.setPosition( Layout.CENTER_X, Layout.CENTER_Y );

		if( rightBar == null ) rightBar = new Cursor();
		rightBar.setSprite( sprites[ 34 ] );
		rightBar.setPosition( Layout.CENTER_X, Layout.CENTER_Y );

		if( commandBar == null ) commandBar = new Cursor();
		commandBar.setSprite( sprites[ 38 ] );
		commandBar.setPosition( Layout.QUARTER_X, Layout.THREE_QUARTER_Y );

		setScrollPos( Layout.CENTER_X, Layout.CENTER_Y );
		setCursorPos( Layout.CENTER_X, Layout.CENTER_Y );

		if( helpLayer == null ) helpLayer = new Cursor();
		helpLayer.setSprite( sprites[ 39 ] );
		helpLayer.setPosition( Layout.CENTER_X, Layout.CENTER_Y );

		// The notice after dealing uses string 517 in upper case.
		notice = GameScreen.getString( 517 ).toUpperCase();

		if( effects == null ) effects = new Cursor();
		effects.setSprite( sprites[ 21 ] );
		effects.setPosition( Layout.CENTER_X, Layout.CENTER_Y );
		effects.setAnimation( -1, -1 );

		gameState = 0;
		activePlayerIndex = 0;

		// When seat 0 is out of the round, avatars are rotated so the next seat is drawn at
		// position 0, and the first turn starts at once.
		if( players[ 0 ].controlType == 2 ) {
			for( int i = 0; i < 4; i++ ) {
				players[ ( nextUnitIndex() + i ) % 4 ].avatar.x = seatPositions[ 0 + i ][ 0 ];
				players[ ( nextUnitIndex() + i ) % 4 ].avatar.y = seatPositions[ 0 + i ][ 1 ];
			}

			advanceTurn();
		}

		turnEnded  = false;
		canAct     = false;
		gameOver   = false;
	}


	/**
	 * Win panel of the end state: animation 5 of sprites[12] played once.
	 */
	public static void initWinLayer() {
		if( statusBar == null ) statusBar = new Cursor();
		statusBar.setSprite( sprites[ 12 ] );
		statusBar.setPosition( Layout.CENTER_X, Layout.CENTER_Y );
		statusBar.setAnimation( 5, 1 );
	}


	/**
	 * Drops every object of the last round (piles, hands, seats, widgets, messages, winner) so
	 * startGame can rebuild them.
	 */
	public static void resetGame() {
		int i;

		drawDeck = null;
		discardDeck = null;

		for( i = 0; i < 4; i++ ) {
			cardDecks[ i ] = null;
			players[ i ] = null;
		}

		// The shared actor slots are cleared as well.
		for( i = 0; i < Actor.slots.length; i++ )
			Actor.slots[ i ] = null;

		activeDialog = null;
		lastPlayer = -1;
		labelWidget = effects = rightBar = commandBar = bottomBar = helpLayer = null;
		clearBackdrop();
		messageA = bottomMessage = centerMessage = actionName = "";
		bottomMessageTimer = 0;
		centerMessageTimer = 0;
		selectionX = infoX = 0;
		activePlayer = null;
	}


	/**
	 * Round logic for one frame. While another seat plays, the keyboard seat may still move its
	 * selection; then the step for gameState runs, and key 17 toggles the debug overlay when
	 * cheats are on.
	 */
	public static void updateInput() {
		// This pre-selection works only outside autoMode and with hasPlayerBlock off.
		if( ( ( GameScreen.gameState == 1 ) || ( GameScreen.gameState == 4 ) || ( GameScreen.gameState == 6 ) ) && !GameScreen.autoMode && ( GameScreen.activePlayerIndex != 0 ) && !GameScreen.hasPlayerBlock ) {
			if( ( BaseCanvas.isKeyPressed( 3 ) || BaseCanvas.isKeyPressed( 10 ) || ( GameScreen.inputKey == 3 ) ) && ( GameScreen.players[ 0 ].selection > 0 ) ) {
				GameScreen.players[ 0 ].selection--;
				Actor.compact = true;
			} else if( ( BaseCanvas.isKeyPressed( 4 ) || BaseCanvas.isKeyPressed( 12 ) || ( GameScreen.inputKey == 4 ) ) && ( GameScreen.players[ 0 ].selection < GameScreen.players[ 0 ].hand.size() - 1 ) ) {
				GameScreen.players[ 0 ].selection++;
				Actor.compact = true;
			}
		}

		switch( GameScreen.gameState ) {
			case 0:
				GameScreen.placeRandomTile();
				break;

			case 1:
				// Turn step: each check may hold the frame, the message and animation wait first,
				// then the turn timer.
				if( GameScreen.checkTurnEnd() ) return;

				if( GameScreen.isAnimating() ) return;

				if( GameScreen.tickTurnTimer() ) return;

				// A winner ends the round: statistics 20 or 21, win-related counters, reward
				// checks, then the result state.
				if( GameScreen.activePlayer != null ) {
					if( GameScreen.activePlayer.controlType == 0 ) {
						updateStat( 20, 1 );
						progressEvent( 0, -1 );
						progressEvent( 1, -1 );
						progressEvent( 2, -1 );
						progressEvent( 24, -1 );
					} else {
						updateStat( 21, 1 );

						resetCounter( 1 );
						resetCounter( 2 );
					}

					progressEvent( 5, -1 );
					progressEvent( 3, -1 );

					resetCounter( 6 );
					resetCounter( 7 );
					resetCounter( 8 );
					resetCounter( 9 );
					resetCounter( 21 );
					resetCounter( 22 );
					// Changed counters are checked for item rewards before leaving.
					if( GameScreen.countersDirty ) {
						GameScreen.setPaused( true );
						GameScreen.countersDirty = false;
					}

					GameScreen.setState( 2 );
					GameScreen.setPendingMenus( -1, -1, false );
					return;
				} else {
					// No winner yet, so the current seat acts.
					if( GameScreen.activePlayer == null ) GameScreen.refreshUnitPosition();

					if( GameScreen.countersDirty ) {
						GameScreen.setPaused( true );
						GameScreen.countersDirty = false;
					}
				}
				break;

			case 2:
				GameScreen.updateCutscene();
				break;

			case 5:
				GameScreen.updateCountdown();
				break;

			case 6:
				GameScreen.updateTurnState();
				break;

			case 7:
				GameScreen.updateSwapState();
				break;

			case 8:
				GameScreen.updateDealAnimation();
				break;

			case 9:
				GameScreen.handleSelectRelease();
		}

		if( cheatUnlocked && BaseCanvas.isKeyPressed( 17 ) ) showDebugOverlay = !showDebugOverlay;
	}


	/**
	 * Enters round step state with its set-up, then resets animTick2.
	 */
	public static void setState( int state ) {
		if ( state == 4 ) {
			GameScreen.phaseTimer = 0;
			// Colour choice starts on the wheel for keyboard seats and on the pick step for
			// computer seats.
			if ( players[ activePlayerIndex ].controlType == 0 ) GameScreen.phase = 0;
			else GameScreen.phase = 1;
			GameScreen.pendingLoad = true;
		} else if ( state == 5 ) GameScreen.cardTimer = 50;
		else if ( state == 6 ) GameScreen.menuTimer = 0;
		else if ( state == 7 ) {
			// A human swap starts on the next seat after seat 0.
			GameScreen.slotTimer = 0;
			if ( players[ lastPlayer ].controlType == 0 ) GameScreen.activeUnitIndex = nextIndexForward( 0 );
		} else if ( state == 8 ) GameScreen.animPhase = GameScreen.animTick = 0;
		else if ( state == 2 ) {
			// Entering the result totals the round, records the level, checks all rewards and
			// saves.
			GameScreen.tallyScores();
			progressEvent( 27, GameScreen.levelIndex+1 );
			GameScreen.setPaused( false );
			GameScreen.manageRecord( 0, GameScreen.colorChoice, true);
			GameScreen.menuStep = 0;
		} else if ( state == 9 ) {
			GameScreen.setMode( 0 );
			GameScreen.initWinLayer();
		}

		GameScreen.gameState = state;
		animTick2 = 0;
	}




	/**
	 * Places the four seat positions: 0 bottom right (the screen width minus the width of six
	 * 'W'), 1 left, 2 top, 3 right, around a 184-pixel span.
	 */
	public static void layoutButtons() {
		int cardWidth = sprites[ 33 ].getFrameWidth( 0 ), cardHeight = sprites[ 33 ].getFrameHeight( 0 ), span = 184;

		seatPositions[ 0 ][ 0 ] = Layout.SCREEN_WIDTH - GameScreen.measureWord( sprites[ 3 ], "WWWWWW", 0, 4 );

		Sprite.setSubstring( -1, -1 );

		// yourself
		seatPositions[ 0 ][ 1 ] = BaseCanvas.screenHeight() - cardHeight;

		// left
		seatPositions[ 1 ][ 0 ] = cardWidth;
		// Shift binds after addition: a 240-pixel high screen gives (240 + 184) >> 1 = 212, minus
		// the avatar height.
		seatPositions[ 1 ][ 1 ] = ( BaseCanvas.screenHeight() + span >> 1 ) - cardHeight;

		// top
		seatPositions[ 2 ][ 0 ] = BaseCanvas.screenWidth() - span >> 1;
		// Likewise (width - 184) >> 1: 68 on a 320-pixel wide screen.
		seatPositions[ 2 ][ 1 ] = cardHeight;

		// right
		seatPositions[ 3 ][ 0 ] = BaseCanvas.screenWidth() - cardWidth;
		seatPositions[ 3 ][ 1 ] = ( BaseCanvas.screenHeight() - span >> 1 ) - 5;
	}

	/**
	 * Seat rotation (state 8): avatars glide for 20 frames to positions rotated so the next seat
	 * is at position 0, then the turn advances, and confirm enters the next step.
	 */
	public static void updateDealAnimation() {
		switch( animPhase ) {
			case 0:
				if( animTick == 0 ) {
					// Each step is a twentieth of the distance; integer division can leave a
					// remainder, which the snap at frame 20 removes.
					for( int i = 0; i < 4; i++ ) {
						players[ ( nextUnitIndex() + i ) % 4 ].x = seatPositions[ 0 + i ][ 0 ];
						players[ ( nextUnitIndex() + i ) % 4 ].y = seatPositions[ 0 + i ][ 1 ];
						players[ ( nextUnitIndex() + i ) % 4 ].stepX = ( players[ ( nextUnitIndex() + i ) % 4 ].x - players[ ( nextUnitIndex() + i ) % 4 ].avatar.x ) / 20;
						players[ ( nextUnitIndex() + i ) % 4 ].stepY = ( players[ ( nextUnitIndex() + i ) % 4 ].y - players[ ( nextUnitIndex() + i ) % 4 ].avatar.y ) / 20;
					}
				} else if( animTick < 20 ) {
					for( int i = 0; i < 4; i++ ) {
						players[ i ].avatar.x += players[ i ].stepX;
						players[ i ].avatar.y += players[ i ].stepY;
					}
				} else if( animTick >= 20 ) {
					for( int i = 0; i < 4; i++ ) {
						players[ i ].avatar.x = players[ i ].x;
						players[ i ].avatar.y = players[ i ].y;
					}

					// The snap finishes the glide.
					animPhase++;
				}
				break;

			case 1:
				advanceTurn();
				animPhase++;
				break;

			case 2:
				// A key press enters the step advanceTurn chose.
				if( BaseCanvas.isKeyPressed( 11 ) || BaseCanvas.isKeyPressed( 5 ) ) GameScreen.setState( GameScreen.nextState );
				break;
		}

		animTick++;
	}

	/**
	 * Seat rotation drawing: table, piles, seats and, once waiting, a banner with the next
	 * player's name (string 245) and prompt string 247.
	 */
	public static void drawTrickView() {
		renderBackground();

		discardDeck.refresh();
		drawDeck.refresh();

		for( int i = 0; i < 4; i++ )
			players[ i ].draw();

		if( animPhase == 2 ) {
			graphics.setColor( 15_387_952 );
			graphics.fillRect( 0, Layout.MID_Y, Layout.SCREEN_WIDTH, 50 );

			graphics.setColor( 0 );
			graphics.fillRect( 0, Layout.MID_Y + 1, Layout.SCREEN_WIDTH, 48 );

			String message = replaceFirstX( GameScreen.getString( 245 ), players[ activePlayerIndex ].name );

			sprites[ 1 ].drawString( graphics, message, Layout.CENTER_X, Layout.CENTER_Y + 16, 3 );
			sprites[ 1 ].drawString( graphics, GameScreen.getString( 247 ), Layout.CENTER_X, Layout.CENTER_Y + 37, 3 );
		}
	}

	/**
	 * Draws one stateTable row inside a panel: row 13 as a list of labels (strings 295 on) with
	 * values right-aligned, other rows as optional picture, heading and body. Colour tags are
	 * parsed while it runs.
	 */
	public static void drawBannerText( int entryId, int x, int y, int top, int width, int height ) {
		GameScreen.drawingSprite = true;
		int lineHeight = 0;

		if ( entryId == 13 ) {
			int right = x + width;
			int rowCount = stateTable[ entryId ][ 1 ];
			int startY = top + 10;
			// In a round the list starts 15 pixels lower.
			if ( bonusStage == 14 ) startY = top + 25;

			int xLeft = x + 20;
			int xRight = right - 20;

			for ( int idx = 0; idx < rowCount; idx++ ) {
				int valueId = stateTable[ entryId ][ 2+idx ];
				drawWrappedText( graphics, sprites[ 1 ], getString( 295+idx ), xLeft, startY, 20, 0, width-40, 0, 20, 4 );
				if ( valueId >= 0 ) {
					sprites[ 1 ].setPalette( 4 );
					sprites[ 1 ].drawString( graphics, getString( valueId ), xRight, startY, 24 );
				}

				startY += 15;
			}
		} else {
			int frameIndex = stateTable[ entryId ][ 1 ];
			int titleId = stateTable[ entryId ][ 2 ];
			int bodyId = stateTable[ entryId ][ 3 ];
			int textY = top;

			// With a picture, the heading goes under it; with only a heading, it goes 8 pixels
			// below the top.
			if ( frameIndex >= 0 ) {
				lineHeight = sprites[ 1 ].getLineHeight();
				int frameWidth = sprites[ 6 ].getFrameWidth( frameIndex );
				int frameHeight = sprites[ 6 ].getFrameHeight( frameIndex );
				textY = ( top + 8 ) - 7;
				textY += frameHeight + 8 - 5;
				sprites[ 6 ].drawFrame( graphics, frameIndex, Layout.CENTER_X - ( frameWidth >> 1 ), top + 8 - 7, 0 );
				sprites[ 1 ].setPalette( 4 );
				sprites[ 1 ].drawString( graphics, getString( titleId ), Layout.CENTER_X, textY, 17 );
			} else if ( titleId >= 0 ) {
				lineHeight = sprites[ 1 ].getLineHeight();
				textY = top + 8;
				sprites[ 1 ].setPalette( 4 );
				sprites[ 1 ].drawString( graphics, getString( titleId ), Layout.CENTER_X, textY, 17 );
			}

			// The body is centred between the heading and the panel bottom: (textY + y + height +
			// lineHeight) / 2.
			int bodyY = ( textY + y + height + lineHeight ) >> 1;
			sprites[ 1 ].setPalette( 0 );
			drawWrappedText( graphics, sprites[ 1 ], getString( bodyId ), Layout.CENTER_X, bodyY, 3, 0, width-20, 0, 20, 4 );
		}

		GameScreen.drawingSprite = false;
	}

	/**
	 * Draws the tutorial panel for the current action and page.
	 */
	public static void drawCardSelection() {
		int[] region = GameScreen.getFrameRegion( sprites[ 12 ], 82 );

		int left = Layout.CENTER_X + region[ 0 ];
		int top = Layout.CENTER_Y + region[ 1 ];
		int bottom = top + region[ 3 ];
		int width = region[ 2 ];
		int height = region[ 3 ];

		sprites[ 1 ].getLineHeight();

		// The first page of action 10 is drawn 20 pixels lower.
		if ( lastAction == 10 && cardIndex2 == 0 ) sprites[ 12 ].drawFrame( graphics, 82, Layout.CENTER_X, Layout.CENTER_Y + 20, 0 );
		else sprites[ 12 ].drawFrame( graphics, 82, Layout.CENTER_X, Layout.CENTER_Y, 0 );

		drawBannerText( cardLayout[ lastAction ][ cardIndex2 ], left, top, top, width, height );
		drawBlinkPrompt( 0, Layout.MENU_BOTTOM_Y, 3 );
	}


	/**
	 * Draw decision (state 6) after a kind 14 card. Step 0 asks: computers decide by chance, the
	 * keyboard seat picks yes or no. Step 1 makes one seat draw, and step 2 waits for the message
	 * before returning to turns.
	 */
	public static void updateTurnState()
	{
		switch (menuTimer) {
		case 0: // offer the extra move
			// With extras off there is no decision.
			if (!allowExtras) {
				setState(1);
				return;
			}

			if (players[activePlayerIndex].controlType == 1) {
				boolean chance;
				// A computer accepts with hitChance when the previous seat had no card of the
				// needed colour, otherwise with escapeChance, both by level.
				if (players[previousUnitIndex()].noPlayable) {
					chance = randomInt(0, 100) < Board.hitChance[players[activePlayerIndex].level];
				} else {
					chance = randomInt(0, 100) < Board.escapeChance[players[activePlayerIndex].level];
				}
				if (chance) {
					messageA = getString(495);
					selectionX = 0;
					menuTimer++;
					playSound(0, 2, false);
				} else {
					setState(1);
				}
				return;
			}

			// the player picks yes or no
			gameOver = true;

			// Left and right flip the choice.
			if (isKeyPressed(3) || isKeyPressed(4) ||
			        isKeyPressed(10) || isKeyPressed(12) ||
			        inputKey == 3 || inputKey == 4) {
				flipSide = !flipSide;
			}

			if (isKeyPressed(5) || isKeyPressed(11)) {
				gameOver = false;
				if (flipSide) {
					messageA = getString(495);
					selectionX = 0;
					menuTimer++;
					updateStat(24, 1);
					playSound(0, 2, false);
				} else
					setState(1);
			}
		break;
		case 1: // apply the choice once the message was shown
			// Waits while the message of step 0 has been shown for 1 to 15 frames; updateAll
			// advances selectionX.
			if (selectionX < 16 && selectionX != 0) {
				return;
			}

			// If the player of the card lacked the colour, the current seat draws movePoints plus
			// 6; otherwise the player of the card draws movePoints plus 4 and the current seat
			// plays on.
			if (players[previousUnitIndex()].noPlayable) {
				addMoveCost(discardDeck, true); // set move cost
				players[activePlayerIndex].playAction(movePoints);
				players[activePlayerIndex].pendingDraw = false;
				setPlayerActive(players[activePlayerIndex], false);
				messageA = getString(498);
				selectionX = 0;
				menuTimer = 2;
				players[activePlayerIndex].actionDone = true;
			} else {
				addMoveCost(discardDeck, false); // set move cost
				players[previousUnitIndex()].playAction(movePoints);
				players[activePlayerIndex].pendingDraw = false;
				players[activePlayerIndex].selectedNow = true;
				players[activePlayerIndex].moveTo(cursorX, chosenMove);
				setPlayerActive(players[activePlayerIndex], false);
				messageA = getString(497);
				selectionX = 0;
				menuTimer = 2;

				if (players[activePlayerIndex].seat == 0) {
					updateStat(22, 1);
					progressEvent(17, -1);
				}
			}

			// The stacked count is spent.
			resetMoveCost();
		break;
		case 2: // wait until the message was read
			if (selectionX < 16 && selectionX != 0) {
				return;
			}

			selectionX = 0;
			messageA = "";
			setState(1);
		break;
		}
	}

	/**
	 * Hand swap (state 7) after kind 7 or 0 with rule bit 2: kind 7 swaps two hands, kind 0 passes
	 * every hand on by one seat.
	 */
	public static void updateSwapState()
	{
		// Nothing happens without a discard or a recorded player.
		if (discardDeck.tail == null)
			return;

		if (lastPlayer == -1)
			return;

		int kind = discardDeck.tail.kind;

		switch (slotTimer) {
		case 0:
			if (kind == 7) {
				// The keyboard seat moves the target with left/right (never seat 0) and confirms
				// with 5 or 11; other keys wait.
				if (players[lastPlayer].controlType == 0) { // the player picks whom to swap with
					int chosen = inputKey;
					if (chosen == 0)
						chosen = readKey();

					if (chosen == 3 || chosen == 10) {
						activeUnitIndex = previousIndexBackward(activeUnitIndex);
						while (activeUnitIndex == 0)
							activeUnitIndex = previousIndexBackward(activeUnitIndex);
						return;
					} else if (chosen == 4 || chosen == 12) {
						activeUnitIndex = nextIndexForward(activeUnitIndex);
						while (activeUnitIndex == 0)
							activeUnitIndex = nextIndexForward(activeUnitIndex);
						return;
					} else if (chosen == 5 || chosen == 11) {

					} else {
						return;
					}

					// After the swap each card animates for 30 frames from its old owner.
					swapDecks(lastPlayer, activeUnitIndex);
					Actor t = cardDecks[lastPlayer].head;
					while (t != null) {
						t.activate(true, 30, activeUnitIndex, cardDecks[lastPlayer]);
						t = t.next;
					}
					t = cardDecks[activeUnitIndex].head;
					while (t != null) {
						t.activate(true, 30, lastPlayer, cardDecks[activeUnitIndex]);
						t = t.next;
					}

					slotTimer++;
					activeUnitIndex = 0;
					playSound(0, 3, false);
				} else { // the computer takes the smallest deck
					// A computer swaps with the playing seat holding the fewest cards, the first
					// one on ties.
					int min = 100;
					for (int i = 0; i < 4; i++) {
						if (i != lastPlayer && players[i].controlType != 2 && cardDecks[i].size() < min) {
							min = cardDecks[i].size();
							activeUnitIndex = i;
						}
					}

					swapDecks(lastPlayer, activeUnitIndex);
					Actor t = cardDecks[lastPlayer].head;
					while (t != null) {
						t.activate(true, 30, activeUnitIndex, cardDecks[lastPlayer]);
						t = t.next;
					}
					t = cardDecks[activeUnitIndex].head;
					while (t != null) {
						t.activate(true, 30, activePlayerIndex, cardDecks[activeUnitIndex]);
						t = t.next;
					}

					slotTimer++;
					activeUnitIndex = 0;
					playSound(0, 3, false);

				}
			} else if (kind == 0) {
				// every deck moves on by one player
				int[] indexDone = new int[4];
				// Each playing seat takes the hand of the seat before it in turn order.
				ActorList[] oldDecks = new ActorList[4];
				for (int i = 0; i < 4; i++) {
					oldDecks[i] = cardDecks[i];
					if (players[i].controlType != 2)
						cardDecks[i] = null;
				}

				for (int i = 0; i < 4; i++) {
					if (players[i].controlType != 2) {
						cardDecks[i] = oldDecks[previousIndexBackward(i)];
						players[i].hand = cardDecks[i];
						cardDecks[i].owner = players[i];
						cardDecks[i].side = players[i].seat;
						// Cards animate from the seat they came from.
						indexDone[i] = previousIndexBackward(i);
					}
				}

				for (int i = 0; i < 4; i++) {
					Actor t = cardDecks[i].head;
					while (t != null) {
						t.activate(true, 30, indexDone[i], cardDecks[i]);
						t = t.next;
					}
				}

				slotTimer++;
			}
		break;
		case 1:
			setState(1);
			lastPlayer = -1;
		break;
		}
	}

	/**
	 * Swaps the hands of two seats, rebinding owner and side so each hand is drawn at its new
	 * seat.
	 */
	static void swapDecks(int i1, int i2)
	{
		// swap the decks of two players
		ActorList temp = cardDecks[i1];
		cardDecks[i1] = cardDecks[i2];
		players[i1].hand = cardDecks[i1];
		cardDecks[i1].owner = players[i1];
		cardDecks[i1].side = cardDecks[i1].owner.seat;
		cardDecks[i2] = temp;
		players[i2].hand = cardDecks[i2];
		cardDecks[i2].owner = players[i2];
		cardDecks[i2].side = cardDecks[i2].owner.seat;	
	}

	/**
	 * Countdown (state 5): 50 frames. Confirm resets the seat's choice; running out marks the seat
	 * ready. Both return to turns.
	 */
	public static void updateCountdown()
	{
		if (isKeyPressed(5) || isKeyPressed(11))
		{
			players[activePlayerIndex].selection = 0;
			players[activePlayerIndex].resetChoice();
			canAct = false;
			setState(1);
		}

		cardTimer--;

		if (cardTimer == 0) {
			players[activePlayerIndex].ready = true;
			canAct = false;
			setState(1);
		}
	}

	/**
	 * Returns true when the turn must wait or has just ended. Waits for a moving actor and for the
	 * messages, then moves the turn on when the current seat has finished acting.
	 */
	public static boolean checkTurnEnd()
	{
		if (activeDialog != null && activeDialog.moving)
			return true;

		if (!isTurnReady())
			return true;

		if (players[activePlayerIndex].actionDone) {
			players[activePlayerIndex].actionDone = false;

			// In autoMode, when the next seat is a keyboard seat, the seats first rotate (state
			// 8).
			if (!skipNextTurn && autoMode && players[nextUnitIndex()].controlType == 0 && activePlayer == null) {
				setState(8);
			} else {
				advanceTurn();
				setState(nextState);
			}
			return true;
		}

		return false;
	}

	/**
	 * Moves the turn on and decides the next step in nextState: 6 for a pending draw, 1 otherwise.
	 */
	public static void advanceTurn()
	{
		// start the next turn
		nextState = gameState;
		// 10 frames of pause, or 30 when extras are on and the seat is ready.
		animationTicks = 10;

		if (allowExtras && players[activePlayerIndex].ready)
			animationTicks = 30;

		// A skip-next-turn gives the same seat another turn.
		if (skipNextTurn) {
			players[activePlayerIndex].endTurn();
			players[activePlayerIndex].beginTurn();
			skipNextTurn = false;
			return;
		}

		players[activePlayerIndex].endTurn();
		// After an out-of-turn match, the turn goes to the seat holding the copy; for seat 0, the
		// response window opens.
		if (isMoveDone()) {
			activePlayerIndex = getHoverCard();
			if (activePlayerIndex == 0) {
				enterPlayer(50, players[0]);
			}
		}
		else
			activePlayerIndex = nextUnitIndex();

		players[activePlayerIndex].beginTurn();
		// A pending draw goes to the decision state, unless the keyboard seat holds a kind 14 and
		// may answer it under rule bit 1.
		if (players[activePlayerIndex].pendingDraw &&
				(activePlayerIndex != 0 || !checkPanelHit(players[activePlayerIndex].hand, 14))) {
			nextState = 6;
		} else {
			nextState = 1;
		}

		// set cursor display
		for (int i = 0; i < 4; i++) {
			// Only the active seat's avatar plays its animation once; the others loop.
			if (i == activePlayerIndex)
				players[i].avatar.setAnimation(codes[i], 1);
			else
				players[i].avatar.setAnimation(codes[i], -1);
		}

		// In autoMode the seats are renumbered so the active keyboard seat sits at position 0.
		if (autoMode && players[activePlayerIndex].controlType == 0) {
			for (int i = 0; i < 4; i++) {
				players[(activePlayerIndex+i)%4].seat = i;
				players[(activePlayerIndex+i)%4].hand.side = players[(activePlayerIndex+i)%4].seat;
				players[(activePlayerIndex+i)%4].hand.applySide();
			}
		}
	}

	public static boolean isAnimating()
	{
		return false;
	}

	/**
	 * Counts down the turn pause; returns true while it runs. It shortens the pause to 1 frame for
	 * the keyboard seat or a seat with a pending skip or message, when the previous seat is not
	 * ready.
	 */
	public static boolean tickTurnTimer()
	{
		if (animationTicks > 0) {
			if (players[activePlayerIndex].controlType == 0 && !players[previousUnitIndex()].ready) {
				if (animationTicks > 1)
					animationTicks = 1;
			}
			if ((players[activePlayerIndex].pendingSkip || players[activePlayerIndex].showMessage) &&
					  !players[previousUnitIndex()].ready) {
				if (animationTicks > 1)
					animationTicks = 1;
			}
			// At frame 5, a ready previous seat with one card left is caught with stealChance and
			// draws 2.
			if (allowExtras && !autoMode && animationTicks == 5 && players[previousUnitIndex()].ready && !players[previousUnitIndex()].finished) {
				if (players[previousUnitIndex()].hand.size() < 2) {
					if (randomInt(0,100) < Board.stealChance[players[activePlayerIndex].level]) {
						players[previousUnitIndex()].playAction(2);
						playSound(0, 2, false);
						bottomMessage = getString(495);
					}
				}
			}

			// A ready computer seat with one card left allows the keyboard catch with key 16.
			if (allowExtras && !autoMode && players[previousUnitIndex()].controlType != 0 && players[previousUnitIndex()].ready) {
				if (!players[previousUnitIndex()].finished) {
					if (players[previousUnitIndex()].hand.size() < 2) {
						pendingWarning = true;
					}
				}
			}
			animationTicks--;
			return true;
		}
		else {
			if (pendingWarning) {
				pendingWarning = false;
			}
			return false;
		}
	}

	/**
	 * Dealing (state 0): one card a frame round-robin until every hand holds its limit; then a
	 * random card with kind below 10 from the draw pile is turned up and the first turn starts.
	 */
	public static void placeRandomTile()
	{
		// deal one card per call until every hand is full, then turn up the first card
		boolean run = false;
		if (animTick2 % 1 == 0) {
			run = true;
		}

		// Full hands are skipped.
		if (run && players[rotationIndex].hand.size() < playerCardLimits[rotationIndex]) {
			players[rotationIndex].playAction(1);
			rotationIndex++;
			rotationIndex %= 4;
		} else if (players[rotationIndex].hand.size() >= playerCardLimits[rotationIndex])
		{
			rotationIndex++;
			rotationIndex %= 4;
		}

		if (players[0].hand.size() != playerCardLimits[0] || players[1].hand.size() != playerCardLimits[1]||
				players[2].hand.size() != playerCardLimits[2] || players[3].hand.size() != playerCardLimits[3])
			return;


		{
			boolean chk = false;
			for (int i = 0; i < 4; i++) {
				if (pendingScores[i] > 0) {
					chk = true;
					break;
				}
			}

			// With scores from earlier rounds, dealing waits for confirm and for the notice to
			// clear.
			if (chk && (!isKeyPressed(11) && !isKeyPressed(5) || notice != null)) {
				return;
			}
		}

		int random = -1;
		Actor card = null;
		// Action and wild cards (kind 10 and up) are never turned up first.
		do {
			random = randomInt(0, drawDeck.size());
			random %= drawDeck.size();
			card = drawDeck.getAt(random);
		} while (card.kind >= 10);

		cursorX = card.kind;
		chosenMove = card.slot;

		card.visible = 1;

		// The card moves to the top of the discard pile and becomes the card to match.
		ActorList.moveActor(drawDeck, random, discardDeck, discardDeck.size());
		card.placed = true;
		Actor.slots[5] = card;

		players[activePlayerIndex].beginTurn();

		triggerAction(0);
		setState(1);

		players[activePlayerIndex].moveTo(cursorX, chosenMove);
	}

	/**
	 * Draws a seat's score in digits from sprites[53], right to left; seats out of the round are
	 * skipped.
	 */
	public static void drawDamageNumber(int score, Board forP)
	{
		if (forP.controlType == 2)
			return;
		final int w = sprites[53].getFrameWidth(0);
		final int h = sprites[53].getFrameHeight(0);
		final int xa = 0;
		int n = score;
		int zeroX = 0;
		int cw = 0;
		// The number's width is the sum of its digit frame widths: 305 adds the widths of 5, 0 and
		// 3.
		while (n != 0) {
			cw += sprites[53].getFrameWidth(n % 10) + xa;
			n /= 10;
		}

		if (score == 0) {
			cw = sprites[53].getFrameWidth(0);
		}

		int cx = 0;
		int cy = 0;
		// Seat 0 below centre, seat 2 above, 3 at the right edge, 1 at the left.
		if (forP.seat == 0) {
			cx = CENTER_X + (cw / 2);
			cy = SCREEN_HEIGHT / 2 + (h * 2);
		} else if (forP.seat == 2) {
			cx = CENTER_X + (cw / 2);
			cy = SCREEN_HEIGHT / 2 - (h * 3);
		} else if (forP.seat == 3) {
			cx = SCREEN_WIDTH - (w / 4);
			cy = CENTER_Y - (h / 2);
		} else {
			cx = (w/4) + cw;
			cy = CENTER_Y - (h / 2);
		}

		// Digits are drawn in the seat's colour.
		sprites[53].setFrame(forP.clipY);
		if (score == 0) {
			zeroX = cx - (sprites[53].getFrameWidth(0) + xa);
			sprites[53].draw(graphics, 0, zeroX, cy, 0);
			return;
		}
		// digits are drawn from right to left
		while (score != 0) {
			// Each digit is drawn left of the previous one.
			cx -= sprites[53].getFrameWidth(score % 10) + xa;
			sprites[53].draw(graphics, score % 10, cx, cy, 0);
			score /= 10;
		}
	}

	/**
	 * Runs the current seat's turn step and its messages.
	 */
	public static void refreshUnitPosition()
	{
		players[activePlayerIndex].moveTo(cursorX, chosenMove);
		if (activePlayerIndex == 0) {
		}

		drawUnitMessage(players[activePlayerIndex], activePlayerIndex);
	}
	public static void drawUnitMessage(Board forP, int p)
	{
		// A seat that lost its turn (kind 11) shows message 508 near its position and ends its
		// turn.
		if (forP.showMessage) {
			// Messages are compared with "" by reference, so they must be cleared with the literal
			// "".
			if (centerMessage == "") {
				final int linex = 20, liney = 0;
				centerMessage = getString(508);

				if (forP.seat == 0)
					setClipPos(CENTER_X, (SCREEN_HEIGHT * 3 / 4) - liney);
				else if (forP.seat == 1)
					setClipPos(SCREEN_WIDTH / 4 + linex, CENTER_Y);
				else if (forP.seat == 2)
					setClipPos(CENTER_X, SCREEN_HEIGHT / 4 + liney);
				else if (forP.seat == 3)
					setClipPos(SCREEN_WIDTH * 3 / 4 - linex, CENTER_Y);
			}

			forP.actionDone = true;
			forP.showMessage = false;
			playSound(0, 6, false);
			return;
		}

		// A pending kind 12 draw: with no answering card under rule bit 1, or when forced, the
		// seat draws the stack and its turn ends; the keyboard seat otherwise gets the response
		// window.
		if (forP.pendingSkip && !forP.locked) {
			if (!checkPanelHit(forP.hand, 12) || forP.forced) {
				forP.playAction(movePoints);
				resetMoveCost();
				setPlayerActive(forP, false);
				forP.actionDone = true;
				forP.pendingSkip = false;
				return;
			}
			if (activePlayerIndex == 0) {
				forP.moveTo(12, -1);
				enterPlayer(50, forP);
			}
		}

		if (forP.pendingDraw && !forP.locked) {
			addMoveCost(discardDeck, false);
			// A pending kind 14 draw works the same way; a computer answers only when it has the
			// colour and passes blockChance.
			if (!checkPanelHit(forP.hand, 14) || forP.forced || (activePlayerIndex != 0 && (!forP.hand.hasSlot(chosenMove, 0, false) || randomInt(0,100) >= Board.blockChance[forP.level]))) {
				forP.playAction(movePoints);
				resetMoveCost();
				setPlayerActive(forP, false);
				forP.actionDone = true;
				forP.pendingDraw = false;
				return;
			}
			if (activePlayerIndex == 0) {
				forP.moveTo(14, -1);
				enterPlayer(50, forP);
			}
		}

		// After a play, an empty hand makes this seat the winner.
		if (moveUnit(forP)) {
			if (forP.hand.size() == 0) {
				activePlayer = forP;
				return;
			}
			forP.actionDone = true;
			forP.active = false;

			// Kind 7 or 0 under rule bit 2 records the player for the swap state.
			if (!isMoveDone() && isFlag2() && activeDialog != null && (activeDialog.kind == 7 || activeDialog.kind == 0)) {
				lastPlayer = activePlayerIndex;
				if (activePlayerIndex != 0)
					progressEvent(26, -1);
			}
		}
	}

	/**
	 * Starts the marker animation at a seat's edge, using half of points as animation; ignored
	 * while one is running.
	 */
	public static void drawPlayerMarker(int i, int points)
	{
		int height = points;
		int off = height / 2;

		if (labelWidget.getAnimation() < 0) {
			labelWidget.sprite.setFrame(iconIndex[i]);
			labelWidget.setAnimation(off, 1);
			if (i == 0)
				labelWidget.setLocation(CENTER_X, SCREEN_HEIGHT - (Actor.height >> 1));
			else if (i == 1)
				labelWidget.setLocation(Actor.height >> 1, CENTER_Y);
			else if (i == 2)
				labelWidget.setLocation(CENTER_X, Actor.height >> 1);
			else if (i == 3)
				labelWidget.setLocation(SCREEN_WIDTH - (Actor.height >> 1), CENTER_Y);
		}
	}

	// key input for the human player, card choice for the computer
	public static boolean moveUnit(final Board forP)
	{
		if (forP.controlType == 0) {
			canAct = false;
			if (forP.hand.size() == 2 && forP.remainingMoves > 0 && !forP.finished)
				canAct = true;

			int chosen = inputKey;
			if (chosen == 0)
				chosen = readKey();

			if (forP.active && forP.selection != -1 && (chosen == 1 || chosen == 8)) {
				// store it
				forP.savedSelection = forP.selection;
				forP.selection = -1;
			} else if (forP.active && forP.selection == -1 && (chosen == 2 || chosen == 14)) {
				forP.selection = forP.savedSelection;
			} else if (chosen == 3 || chosen == 10) {
				if (forP.selection == 0 && (forP.active || canAct)) {
					forP.selection--;
					Actor.compact = true;
				} else if (hasPlayerBlock) {
					if (forP.previousTarget() != -1) {
						forP.selection = forP.previousTarget();
						Actor.compact = true;
					}
				} else if (forP.selection > 0) {
					forP.selection--;
					Actor.compact = true;
				}
			}
			else if (chosen == 4 || chosen == 12) {
				if (hasPlayerBlock && !canAct) {
					if (forP.nextTarget() != -1) {
						forP.selection = forP.nextTarget();
						Actor.compact = true;
					}
				} else if (forP.selection < forP.hand.size() - 1) {
					forP.selection++;
					Actor.compact = true;
				}
			} else if (forP.selection == -1 && forP.active && (chosen == 5 || chosen == 11)) {
				// draw a card
				forP.playAction(1);
				if (blocked) {
					canAct = false;
					return true;
				}

				forP.selectedNow = true;
				forP.hasMoved = true;
				forP.moveTo(cursorX, chosenMove);
				canAct = false;
				if (forP.hand.size() == 2 && forP.remainingMoves > 0 && !forP.finished) {
					canAct = true;
				}

				if (forP.remainingMoves > 0)
					return false;
				return true;
			} else if (forP.selection != -1 && (chosen == 5 || chosen == 11)) {
				// play the selected card
				if (forP.hand.getAt(forP.selection).visible > 0 && !forP.hand.getAt(forP.selection).moving) {
					if (isMoveDone())
						showBanner(0);
					closeColumn(forP);
					forP.pendingDraw = false;
					resetMove();
					forP.targetIndex = forP.selection;

					applyTile(forP, forP.hand.getAt(forP.targetIndex));

					forP.targetIndex = -1;

					if (canAct && gameState != 4) {
						forP.selection = -1;
						setState(5);
					} else {
						if (forP.selection > 0)
							forP.selection--;
					}
					return true;
				}
				playSound(0, 4, false);
			} else if (canAct && (chosen == 1 || chosen == 8)) {
				forP.selection = -1;
			} else if (canAct && forP.selection == -1 && (chosen == 14 || chosen == 2)) {
				forP.selection = 0;
			} else if (canAct && forP.selection == -1 && (chosen == 5 || chosen == 11)) {
				canAct = false;
				forP.selection = 0;
				forP.resetChoice();
			}

			if (forP.locked)
				advanceTurn(forP);
		} else {
			if (forP.targetIndex == -1)
				forP.targetIndex = forP.hitTest(cursorX, chosenMove);

			if (forP.targetIndex >= 0) {
				if (forP.hand.getAt(forP.targetIndex).moving)
					return false;

				applyTile(forP, forP.hand.getAt(forP.targetIndex));
				forP.targetIndex = -1;
				if (forP.hand.size() == 1 && !forP.finished) {
					if (randomInt(0,100) >= Board.dodgeChance[forP.level] && !autoMode) {
						forP.ready = true;
						triggerAction(8);
					} else
						forP.resetChoice();
				}
				return true;
			} else {
				// no card fits, draw one
				forP.playAction(1);

				if (blocked)
					return true;

				forP.moveTo(cursorX, chosenMove);

				if (forP.remainingMoves > 0)
					return false;
				return true;
			}
		}

		return false;
	}

	public static void applyTile(Board forP, Actor cardTile)
	{
		switch (cardTile.kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				cursorX = cardTile.kind;
				chosenMove = cardTile.slot;
				forP.setCard(cardTile);

				if (forP.hand.size() != 0) {
					tryPlayCard(activePlayerIndex);
				}

				if (forP.seat == 0)
					updateStat((cardTile.slot - 1) * 4, 1);

				resetCounter(25);
			break;
			case 10: // reverses the turn order
				cursorX = cardTile.kind;
				chosenMove = cardTile.slot;

				forP.setCard(cardTile);
				if (!tryPlayCard(activePlayerIndex) && forP.hand.size() != 0) {
					clockwise = !clockwise;
					if (isFlag8())
						skipNextTurn = true;
					effects.setAnimation(2, 1);
				}
				if (forP.seat == 0) {
					updateStat(1 + (cardTile.slot - 1) * 4, 1);
					progressEvent(6, -1);
					progressEvent(25, -1);
				}

				triggerAction(2);
			break;
			case 11: // the next player loses the turn
				cursorX = cardTile.kind;
				chosenMove = cardTile.slot;

				forP.setCard(cardTile);
				if (!tryPlayCard(activePlayerIndex) && forP.hand.size() != 0) {
					players[nextUnitIndex()].showMessage = true;
				}

				if (forP.seat == 0) {
					updateStat(2 + (cardTile.slot - 1) * 4, 1);
					progressEvent(8, -1);
				}

				triggerAction(3);
				resetCounter(25);
			break;
			case 12:
				cursorX = cardTile.kind;
				chosenMove = cardTile.slot;

				forP.setCard(cardTile);
				players[activePlayerIndex].pendingSkip = false;
				if (forP.hand.size() == 0) {
					players[nextUnitIndex()].playAction(movePoints+2);
				} else {
					if (tryPlayCard(activePlayerIndex)) {
						if (isFlag1()) {
							addMoveCost(discardDeck, false);
						}
					} else {
						players[nextUnitIndex()].pendingSkip = true;
						addMoveCost(discardDeck, false);
					}

				}

				if (forP.seat == 0) {
					updateStat(3 + (cardTile.slot - 1) * 4, 1);
					progressEvent(7, -1);
				}

				triggerAction(1);
				resetCounter(25);
			break;
			case 13:
				cursorX = cardTile.kind;
				chosenMove = cardTile.slot;

				forP.setCard(cardTile);

				if (!tryPlayCard(activePlayerIndex) && forP.hand.size() != 0) {
					setState(4);
				}

				if (forP.seat == 0) {
					updateStat(16, 1);
					progressEvent(9, -1);
				}

				triggerAction(4);
				resetCounter(25);
			break;
			case 14:
				// the last card with a slot decides whether the player could have played another card
				Actor removed;
				for (removed = discardDeck.tail; removed != null && removed.slot <= 0;)
					removed = removed.prev;
				forP.noPlayable = !forP.hand.hasSlot(removed.slot, 0, false);

				cursorX = cardTile.kind;
				chosenMove = cardTile.slot;

				forP.setCard(cardTile);

				if (forP.hand.size() == 0) {
					players[nextUnitIndex()].playAction(movePoints+4);
				} else {
					if (tryPlayCard(activePlayerIndex)) {
						if (isFlag1()) {
							addMoveCost(discardDeck, false);
						}
					} else {
						setState(4);
						players[nextUnitIndex()].pendingDraw = true;
						players[nextUnitIndex()].moveTo(14, -1);
					}
				}

				if (forP.seat == 0) {
					updateStat(17, 1);
					progressEvent(9, -1);
				} else
					triggerAction(9);

				triggerAction(5);
				resetCounter(25);
			break;
			default:
			break;
		}
	}
	public static void addMoveCost(ActorList actorList, boolean first)
	{
		if (actorList.tail == null) {
			resetMoveCost();
			return;
		}

		// only the draw cards carry a cost
		if (actorList.tail.kind != 12 && actorList.tail.kind != 14) {
			resetMoveCost();
			return;
		} else {
			if (actorList.tail.kind == 12) {
				movePoints += 2;
			} else {
				if (first) {
					movePoints += 6;
				} else {
					movePoints += 4;
				}
			}
		}
	}

	public static void reduceMoveCost(int since)
	{
		movePoints -= since;
	}

	public static void resetMoveCost()
	{
		movePoints = 0;
	}

	public static int nextUnitIndex()
	{
		return nextIndexForward(activePlayerIndex);
	}

	public static int nextIndexForward(int o)
	{
		int i = 0;
		if (clockwise)
			i = (o + 1) % 4;
		else
			i = (o + 4 - 1) % 4;
		if (players[i].controlType == 2)
			return nextIndexForward(i);
		return i;
	}

	public static int previousUnitIndex()
	{
		return previousIndexBackward(activePlayerIndex);
	}

	public static int previousIndexBackward(int o)
	{
		int i = 0;
		if (!clockwise)
			i = (o + 1) % 4;
		else
			i = (o + 4 - 1) % 4;
		if (players[i].controlType == 2)
			return previousIndexBackward(i);
		return i;
	}



    public static void drainStageA() {
        while (GameScreen.discardDeck.tail.prev != null) {
            ActorList.moveActor(GameScreen.discardDeck, 0, GameScreen.drawDeck, 0);
        }
    }

    public static void updateMainPhase() {
        if (GameScreen.pendingLoad && GameScreen.activeDialog == null) {
            try {
                if (!Cursor.isPlaying(0)) {
                    GameScreen.playSound(0, 8, false);
                }
            }
            catch (Exception exception) {
            }
            GameScreen.pendingLoad = false;
        }
        switch (GameScreen.phase) {
            case 0: {
                if (GameScreen.players[GameScreen.activePlayerIndex].choice == 0) {
                    for (int i = 1; i <= 4; ++i) {
                        GameScreen.sprites[17].draw(BaseCanvas.graphics, i, Layout.CENTER_X, Layout.CENTER_Y, 0);
                    }
                } else {
                    GameScreen.sprites[17].draw(BaseCanvas.graphics, 0, Layout.CENTER_X, Layout.CENTER_Y, 0);
                    GameScreen.sprites[17].draw(BaseCanvas.graphics, 0 + GameScreen.players[GameScreen.activePlayerIndex].choice, Layout.CENTER_X, Layout.CENTER_Y, 0);
                }
                GameScreen.sprites[5].setPalette(3);
                GameScreen.sprites[5].drawText(BaseCanvas.graphics, GameScreen.getString(504).toUpperCase(), Layout.CENTER_X, Layout.CENTER_Y, 3);
                if (GameScreen.phaseTimer++ < 10 || GameScreen.actionPending) break;
                GameScreen.phase = 1;
                GameScreen.phaseTimer = 0;
                break;
            }
            case 1: {
                if (GameScreen.players[GameScreen.activePlayerIndex].seat == 0) {
                    if (GameScreen.players[GameScreen.activePlayerIndex].choice == 0) {
                        for (int i = 1; i <= 4; ++i) {
                            GameScreen.sprites[17].draw(BaseCanvas.graphics, i, Layout.CENTER_X, Layout.CENTER_Y, 0);
                        }
                        GameScreen.bottomBar.setState(5, -1);
                    } else {
                        GameScreen.sprites[17].draw(BaseCanvas.graphics, 0, Layout.CENTER_X, Layout.CENTER_Y, 0);
                        GameScreen.bottomBar.setState(6 + GameScreen.players[GameScreen.activePlayerIndex].choice - 1, -1);
                    }
                    GameScreen.bottomBar.advance();
                    GameScreen.bottomBar.tick(BaseCanvas.frameTime);
                    int n2 = GameScreen.inputKey != 0 ? GameScreen.inputKey : BaseCanvas.readKey();
                    switch (n2) {
                        case 8: 
                        case 1: {
                            GameScreen.players[GameScreen.activePlayerIndex].choice = 3;
                            GameScreen.cooldown = 20;
                            break;
                        }
                        case 12: 
                        case 4: {
                            GameScreen.players[GameScreen.activePlayerIndex].choice = 1;
                            GameScreen.cooldown = 20;
                            break;
                        }
                        case 14: 
                        case 2: {
                            GameScreen.players[GameScreen.activePlayerIndex].choice = 2;
                            GameScreen.cooldown = 20;
                            break;
                        }
                        case 10: 
                        case 3: {
                            GameScreen.players[GameScreen.activePlayerIndex].choice = 4;
                            GameScreen.cooldown = 20;
                        }
                    }
                    if (GameScreen.players[GameScreen.activePlayerIndex].choice != 0 && GameScreen.cooldown == 0) {
                        GameScreen.chosenMove = GameScreen.players[GameScreen.activePlayerIndex].choice;
                        GameScreen.players[GameScreen.activePlayerIndex].choice = 0;
                        GameScreen.phase = 2;
                        GameScreen.phaseTimer = 0;
                        GameScreen.discardDeck.tail.slot = GameScreen.chosenMove;
                        GameScreen.discardDeck.tail.playAction(GameScreen.discardDeck.side);
                        GameScreen.bottomBar.setState(-1, -1);
                        break;
                    }
                    if (GameScreen.cooldown > 0) {
                        GameScreen.cooldown--;
                        break;
                    }
                    break;
                }
                if (GameScreen.players[GameScreen.activePlayerIndex].choice > 0) {
                    GameScreen.chosenMove = GameScreen.players[GameScreen.activePlayerIndex].choice;
                } else {
                    GameScreen.chosenMove = BaseCanvas.randomInt(1, 5);
                }
                GameScreen.discardDeck.tail.slot = GameScreen.chosenMove;
                GameScreen.discardDeck.tail.playAction(GameScreen.discardDeck.side);
                GameScreen.phase = 2;
                GameScreen.phaseTimer = 0;
                break;
            }
            case 2: {
                if (GameScreen.countdown < 0) {
                    GameScreen.countdown = 10;
                }
                BaseCanvas.graphics.setColor(teamColors[GameScreen.chosenMove - 1]);
                BaseCanvas.graphics.fillRect(Layout.CENTER_X - 100, Layout.CENTER_Y - 20, 200, 40);
                GameScreen.sprites[1].drawText(BaseCanvas.graphics, GameScreen.getString(499), Layout.CENTER_X, Layout.CENTER_Y - 10, 3);
                GameScreen.sprites[1].drawText(BaseCanvas.graphics, GameScreen.getString(499 + GameScreen.chosenMove), Layout.CENTER_X, Layout.CENTER_Y + 10, 3);
                --GameScreen.countdown;
                if (GameScreen.countdown >= 0) break;
                if (GameScreen.canAct) {
                    GameScreen.players[GameScreen.activePlayerIndex].selection = -1;
                    GameScreen.setState(5);
                    break;
                }
                GameScreen.setState(1);
                break;
            }
        }
    }

    public static void handleKeyAction(int n2, int n3) {
        try {
            if (!Cursor.isPlaying(0) && (n2 == 12 || n2 == 11 || n2 == 10)) {
                GameScreen.playSound(0, 8, false);
            }
        }
        catch (Exception exception) {
        }
    }

    public static void updateCutscene() {
        if (GameScreen.menuStep == 0) {
            if (GameScreen.helpLayer.getAnimation() == -1) {
                if (GameScreen.activePlayer.seat == 0) {
                    GameScreen.helpLayer.setSprite(GameScreen.sprites[39]);
                    GameScreen.helpLayer.setState(0, 1);
                    GameScreen.playSound(0, 11, false);
                } else {
                    GameScreen.helpLayer.setSprite(GameScreen.sprites[40]);
                    GameScreen.helpLayer.setState(1, 1);
                    GameScreen.playSound(0, 12, false);
                }
            }
            if ((BaseCanvas.isKeyPressed(11) || BaseCanvas.isKeyPressed(5)) && GameScreen.helpLayer.isFinished()) {
                GameScreen.menuStep = 1;
                GameScreen.triggerAction(10);
                GameScreen.playSound(0, 13, false);
            }
        } else if (GameScreen.menuStep == 1) {
            GameScreen.battleStarted = true;
            GameScreen.createSpriteAt(20, 2);
        }
    }

    public static void handleSelectRelease() {
        if (GameScreen.getMode() != 3) return;
        if (!BaseCanvas.isKeyPressed(11) && !BaseCanvas.isKeyPressed(5)) return;
        if (GameScreen.eventIndex == GameScreen.eventCount - 1) {
            if (GameScreen.activePlayer != null) {
                GameScreen.runGameState();
            }
            GameScreen.activePlayer = null;
            return;
        }
        ++GameScreen.eventIndex;
    }

    public static boolean isTurnReady() {
        if (centerMessage != "") {
            return false;
        }
        if (labelWidget.getAnimation() >= 0) {
            return false;
        }
        if (rightBar.getAnimation() >= 0) {
            return false;
        }
        if (actionName != "") {
            return false;
        }
        if (bottomMessage != "") {
            return false;
        }
        return true;
    }

    public static void updateAll() {
        GameScreen.discardDeck.refresh();
        GameScreen.drawDeck.refresh();
        int i = 0;
        while (i < 4) {
            GameScreen.players[i].draw();
            ++i;
        }
        if (GameScreen.gameState == 4) {
            GameScreen.updateMainPhase();
        }
        if (centerMessage != "") {
            if (GameScreen.activePlayerIndex == 0) {
                GameScreen.sprites[5].setPalette(3);
            } else {
                GameScreen.sprites[5].setPalette(0);
            }
            GameScreen.sprites[5].drawText(BaseCanvas.graphics, centerMessage.toUpperCase(), centerMessageX, centerMessageY, 3);
            ++centerMessageTimer;
            if (centerMessageTimer == 15) {
                centerMessage = "";
                centerMessageTimer = 0;
            }
        }
        if (GameScreen.labelWidget != null && GameScreen.labelWidget.getAnimation() >= 0) {
            GameScreen.labelWidget.advance();
            GameScreen.labelWidget.tick(BaseCanvas.frameTime);
            if (GameScreen.labelWidget.isFinished()) {
                GameScreen.labelWidget.setState(-1, -1);
            }
        }
        if (actionName != "") {
            GameScreen.sprites[5].setPalette(0);
            GameScreen.sprites[5].drawText(BaseCanvas.graphics, actionName.toUpperCase(), boxX, boxY, 3);
            ++infoX;
            if (infoX == 15) {
                actionName = "";
                infoX = 0;
            }
        }
        if (GameScreen.rightBar.getAnimation() >= 0) {
            GameScreen.rightBar.advance();
            GameScreen.rightBar.tick(BaseCanvas.frameTime);
            if (GameScreen.rightBar.isFinished()) {
                GameScreen.rightBar.setState(-1, -1);
                if (GameScreen.players[GameScreen.activePlayerIndex].seat == 0) {
                    GameScreen.updateStat(19, 1);
                    GameScreen.progressEvent(16, -1);
                }
            }
        }
        if (messageA != "") {
            GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[5], messageA.toUpperCase(), Layout.CENTER_X, Layout.CENTER_Y, 3, 3, Layout.SCREEN_WIDTH - 10, 0, 2, 10);
            ++selectionX;
        }
        if (bottomMessage != "") {
            GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[5], bottomMessage.toUpperCase(), Layout.CENTER_X, Layout.CENTER_Y, 3, 0, Layout.SCREEN_WIDTH - 10, 0, 2, 10);
            ++bottomMessageTimer;
            if (bottomMessageTimer == 15) {
                bottomMessage = "";
                bottomMessageTimer = 0;
            }
        }
        if (GameScreen.players[GameScreen.activePlayerIndex].seat == 0 && GameScreen.animationTicks <= 0) {
            if (GameScreen.canAct && !GameScreen.players[GameScreen.activePlayerIndex].placed) {
                GameScreen.triggerAction(7);
                if (GameScreen.cardDecks[GameScreen.activePlayerIndex].owner.selection == -1) {
                    GameScreen.commandBar.setState(0, -1);
                    GameScreen.commandBar.advance();
                    GameScreen.sprites[25].draw(BaseCanvas.graphics, 0, Layout.INFO_X_LEFT - 28, Layout.THREE_QUARTER_Y - 15, 0);
                } else {
                    GameScreen.commandBar.setState(1, -1);
                    GameScreen.commandBar.advance();
                }
                GameScreen.commandBar.tick(BaseCanvas.frameTime);
            }
            if (GameScreen.gameState == 1 && !GameScreen.players[GameScreen.activePlayerIndex].stunned && !GameScreen.players[GameScreen.activePlayerIndex].frozen && !GameScreen.players[GameScreen.activePlayerIndex].locked && !GameScreen.players[GameScreen.activePlayerIndex].hidden && GameScreen.activeDialog == null) {
                if (GameScreen.players[GameScreen.activePlayerIndex].placed) {
                    GameScreen.triggerAction(6);
                    if (GameScreen.players[GameScreen.activePlayerIndex].selection == -1) {
                        GameScreen.sprites[27].draw(BaseCanvas.graphics, 0, GameScreen.animTick2 / 5 % GameScreen.sprites[27].frameCount(0), Layout.INFO_X_LEFT, Layout.THREE_QUARTER_Y, 0);
                    } else {
                        GameScreen.sprites[27].draw(BaseCanvas.graphics, 0, Layout.INFO_X_LEFT, Layout.THREE_QUARTER_Y, 0);
                    }
                }
                if (GameScreen.players[GameScreen.activePlayerIndex].selection != -1) {
                    Actor actor = GameScreen.cardDecks[GameScreen.activePlayerIndex].getAt(GameScreen.players[GameScreen.activePlayerIndex].selection);
                    if (actor != null) {
                        GameScreen.sprites[25].draw(BaseCanvas.graphics, 0, actor.posX, actor.posY + 0, 0);
                    }
                }
            }
        }
        if (!(GameScreen.autoMode || GameScreen.activePlayerIndex == 0 || GameScreen.hasPlayerBlock || GameScreen.players[0].selection == -1)) {
            Actor actor = GameScreen.cardDecks[0].getAt(GameScreen.players[0].selection);
            if (actor != null) {
                GameScreen.sprites[25].draw(BaseCanvas.graphics, 0, actor.posX, actor.posY + 0, 0);
            }
        }
        if (GameScreen.gameOver && GameScreen.gameState == 6) {
            if (GameScreen.flipSide) {
                GameScreen.sprites[27].draw(BaseCanvas.graphics, 1, GameScreen.animTick2 / 5 % GameScreen.sprites[27].frameCount(1), Layout.LEFT_QUARTER_X, Layout.THREE_QUARTER_Y, 0);
                GameScreen.sprites[27].draw(BaseCanvas.graphics, 0, Layout.TWO_THIRDS_X, Layout.THREE_QUARTER_Y, 0);
            } else {
                GameScreen.sprites[27].draw(BaseCanvas.graphics, 0, GameScreen.animTick2 / 5 % GameScreen.sprites[27].frameCount(0), Layout.TWO_THIRDS_X, Layout.THREE_QUARTER_Y, 0);
                GameScreen.sprites[27].draw(BaseCanvas.graphics, 2, Layout.LEFT_QUARTER_X, Layout.THREE_QUARTER_Y, 0);
            }
        }
        if (GameScreen.gameState == 7 && GameScreen.lastPlayer == 0 && GameScreen.discardDeck.tail.kind == 7) {
            GameScreen.sprites[12].draw(BaseCanvas.graphics, 5, Layout.CENTER_X, Layout.CENTER_Y, 0);
            GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], GameScreen.getString(413), Layout.CENTER_X, Layout.CENTER_Y, 3, 0, 190, 0, 20, 4);
            int n2 = 0;
            int n3 = 0;
            int n4 = GameScreen.players[GameScreen.activeUnitIndex].avatar.sprite.getWidth(0);
            switch (GameScreen.activeUnitIndex) {
                case 1: 
                case 2: {
                    n2 = GameScreen.players[GameScreen.activeUnitIndex].avatar.x + (n4 >> 1);
                    n3 = GameScreen.players[GameScreen.activeUnitIndex].avatar.y - (n4 >> 2);
                    GameScreen.sprites[25].draw(BaseCanvas.graphics, 0, n2, n3, 1);
                    break;
                }
                case 3: {
                    n2 = GameScreen.players[GameScreen.activeUnitIndex].avatar.x - (n4 >> 1);
                    n3 = GameScreen.players[GameScreen.activeUnitIndex].avatar.y - (n4 >> 2);
                    GameScreen.sprites[25].draw(BaseCanvas.graphics, 0, n2, n3, 0);
                }
            }
        }
        if (GameScreen.pendingWarning) {
            if (BaseCanvas.isKeyPressed(16) || GameScreen.inputKey == 16) {
                GameScreen.players[GameScreen.previousUnitIndex()].playAction(2);
                GameScreen.playSound(0, 2, false);
                bottomMessage = GameScreen.getString(495);
                GameScreen.updateStat(23, 1);
                GameScreen.progressEvent(18, -1);
            }
            if (!GameScreen.allowExtras || !GameScreen.players[GameScreen.previousUnitIndex()].canPick || GameScreen.players[GameScreen.previousUnitIndex()].finished || GameScreen.players[GameScreen.previousUnitIndex()].hand.size() >= 2) {
                GameScreen.pendingWarning = false;
            }
            GameScreen.sprites[25].draw(BaseCanvas.graphics, 6, Layout.SCREEN_WIDTH / 2, Layout.SCREEN_HEIGHT * 2 / 3, 0);
            GameScreen.sprites[1].setPalette(2);
            GameScreen.sprites[1].drawText(BaseCanvas.graphics, "C", Layout.SCREEN_WIDTH / 2 - 5, Layout.SCREEN_HEIGHT * 2 / 3 + 10, 0);
            GameScreen.sprites[1].setPalette(0);
        }
    }

    public static void renderBackground() {
        BaseCanvas.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
        BaseCanvas.setColor(0xFF0000);
        BaseCanvas.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
        if (GameScreen.backGraphics == null) {
            GameScreen.backGraphics = GameScreen.backBuffer.getGraphics();
            GameScreen.sprites[44 + GameScreen.scoreTotal].draw(GameScreen.backGraphics, 0, 0, 0, 0);
        }
        BaseCanvas.graphics.drawImage(GameScreen.backBuffer, 0, 0, 0);
        if (GameScreen.gameState == 1 || GameScreen.gameState == 8) {
            if (GameScreen.effects.getAnimation() == 2 && GameScreen.effects.isFinished() || GameScreen.effects.getAnimation() != 2) {
                if (GameScreen.clockwise) {
                    GameScreen.effects.setState(0, -1);
                } else {
                    GameScreen.effects.setState(1, -1);
                }
            }
            GameScreen.effects.advance();
            GameScreen.effects.tick(BaseCanvas.frameTime);
        }
    }

    public static void drawStatusPanel(int n2, int n3) {
        BaseCanvas.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
        if (GameScreen.bonusStage == 13) {
            BaseCanvas.setColor(1073328);
        } else if (GameScreen.bonusStage == 14 && GameScreen.gameState == 9) {
            BaseCanvas.setColor(4745728);
        } else {
            BaseCanvas.setColor(941240);
        }
        BaseCanvas.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
        if (GameScreen.sprites[7] != null) {
            if (GameScreen.bonusStage == 14 && GameScreen.gameState == 2 && GameScreen.menuStep == 0) {
                if (GameScreen.helpLayer.getAnimation() == 0) {
                    GameScreen.sprites[7].setPalette(1);
                } else {
                    GameScreen.sprites[7].setPalette(0);
                }
                GameScreen.sprites[7].draw(BaseCanvas.graphics, 0, 0, 0, 0);
            } else {
                GameScreen.sprites[7].setPalette(0);
                GameScreen.sprites[7].draw(BaseCanvas.graphics, 0, 0, 0, 0);
                GameScreen.sprites[8].draw(BaseCanvas.graphics, 6, 120, 0, 0);
            }
            if (n3 >= 0) {
                if (GameScreen.bonusStage == 13 && GameScreen.getMode() == 3) {
                    GameScreen.sprites[12].draw(BaseCanvas.graphics, n3, Layout.CENTER_X, Layout.CENTER_Y, 0);
                } else {
                    GameScreen.sprites[12].draw(BaseCanvas.graphics, n3, Layout.CENTER_X, Layout.CENTER_Y + 16, 0);
                }
                panelBounds = GameScreen.getFrameRegion(GameScreen.sprites[12], n3);
            }
            if (n2 != -1) {
                String string = GameScreen.getString(n2);
                if (n2 == 179) {
                    string = GameScreen.replaceFirstX(string, "" + (GameScreen.levelIndex + 1));
                }
                GameScreen.sprites[2].setText(string);
                if (Sprite.getTextWidth() > Layout.SCREEN_WIDTH - 20) {
                    GameScreen.sprites[2].drawText(BaseCanvas.graphics, string, Layout.CENTER_X, cardLeft >> 1, 3);
                } else {
                    GameScreen.sprites[2].drawText(BaseCanvas.graphics, string, 10, cardLeft >> 1, 6);
                }
                if (GameScreen.bonusStage == 7 && GameScreen.getMode() == 5) {
                    GameScreen.sprites[2].drawText(BaseCanvas.graphics, "" + (GameScreen.levelIndex + 1) + "/" + GameScreen.maxDeal, Layout.SCREEN_WIDTH - 10, cardLeft >> 1, 10);
                }
            }
        }
    }

    public static void drawDialogText() {
        int n2;
        StringBuffer stringBuffer;
        drawingSprite = true;
        GameScreen.drawStatusPanel(61, 15);
        int n3 = 0;
        int n4 = panelBounds[1] + Layout.CENTER_Y;
        int n5 = panelBounds[2];
        int n6 = panelBounds[3];
        int n7 = n5 - 30;
        String string = "";
        if (GameScreen.getGameState() == 1) {
            string = GameScreen.getString(213 + levelIndex);
            stringBuffer = new StringBuffer();
            n2 = 0;
            while (n2 < 4) {
                if (players[n2].seat != 2) {
                    stringBuffer.append(players[n2].name);
                    stringBuffer.append("   ");
                }
                ++n2;
            }
            string = GameScreen.replaceFirstX(string, stringBuffer.toString().trim());
        } else if (GameScreen.getGameState() == 3) {
            string = GameScreen.getString(438);
        } else {
            string = GameScreen.getString(435 + difficulty);
        }
        GameScreen.wrapText(string, n7, GameScreen.sprites[1]);
        Sprite.setClip(-1, -1);
        // Long texts scroll upwards inside the clipped panel area
        if (lineCount >> 1 > 9) {
            BaseCanvas.setClip(0, n4 + 20, Layout.SCREEN_WIDTH, n6 - 40);
            --panelOffset;
            n2 = GameScreen.measureLine(GameScreen.sprites[1], 4, lineCount >> 1);
            if (GameScreen.getGameState() == 1 || GameScreen.getGameState() == 2) {
                if (panelOffset + (n2 >> 1) < n4) {
                    panelOffset = n4 + n6 - 20 + (n2 >> 1);
                }
                GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], string, panelBounds[0] + Layout.CENTER_X + 20, panelOffset + 14, 6, 0, n7, 0, 20, 4);
            } else {
                if (panelOffset + n2 < n4) {
                    panelOffset = n4 + n6 - 20;
                }
                GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], string, Layout.CENTER_X, panelOffset, 17, 0, n7, 0, 20, 4);
            }
            BaseCanvas.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        } else if (GameScreen.getGameState() == 1 || GameScreen.getGameState() == 2) {
            if (GameScreen.bonusStage == 13 && GameScreen.getMode() == 3) {
                GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], string, panelBounds[0] + Layout.CENTER_X + 20, n4 + (n6 >> 1) - 2, 6, 0, n7, 0, 20, 4);
            } else {
                GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], string, panelBounds[0] + Layout.CENTER_X + 20, n4 + (n6 >> 1) + 14, 6, 0, n7, 0, 20, 4);
            }
        } else {
            GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], string, Layout.CENTER_X, n4 + (n6 >> 1), 3, 0, n7, 0, 20, 4);
        }
        drawingSprite = false;
    }

    public static void drawBlinkPrompt(int n2, int n3, int n4) {
        if ((System.currentTimeMillis() & 0x200) != 0) {
            GameScreen.sprites[1].setPalette(n2);
            if (n3 < Layout.SCREEN_WIDTH * 2 / 3) {
                GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], GameScreen.getString(29), Layout.CENTER_X, n3, n4, n2, 128, 0, 20, 4);
            } else {
                GameScreen.sprites[1].drawText(BaseCanvas.graphics, GameScreen.getString(29), Layout.CENTER_X, n3, n4);
            }
            GameScreen.sprites[1].setPalette(0);
        }
    }

    public static int[] getFrameRegion(Sprite sprite, int n2) {
        int[] nArray = new int[4];
        if (Platform.supportsAltFrames) {
            if ((sprite.flags & 0x400) == 0) {
                int n3 = 0;
                while (n3 < nArray.length) {
                    nArray[n3] = sprite.frames[(n2 << 2) + n3];
                    ++n3;
                }
            } else {
                int n4 = 0;
                while (n4 < nArray.length) {
                    nArray[n4] = sprite.altFrames[(n2 << 2) + n4];
                    ++n4;
                }
            }
        } else {
            sprite.readRegion(nArray, n2, 0, 0, 0);
        }
        return nArray;
    }

    // Replaces the first 'X' in the text with the given value
    public static String replaceFirstX(String string, String string2) {
        int n2 = string.indexOf(88);
        if (n2 < 0) {
            return string;
        }
        String string3 = string.substring(0, n2);
        String string4 = string.substring(n2 + 1);
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(string3);
        stringBuffer.append(string2);
        stringBuffer.append(string4);
        return stringBuffer.toString();
    }

    public static void drawResultList() {
        if (GameScreen.menuStep == 1) {
            GameScreen.drawStatusPanel(58, 1);
            GameScreen.sprites[1].drawText(BaseCanvas.graphics, GameScreen.getString(59), 145, 40, 3);
            GameScreen.sprites[1].drawText(BaseCanvas.graphics, GameScreen.getString(60), 230, 40, 3);
            int n2 = 77;
            if (!GameScreen.isFlag64() && activePlayer != null) {
                int n3 = 3;
                while (n3 > 0) {
                    if (prevScores[playerOrder[n3]] > prevScores[playerOrder[n3 - 1]]) {
                        int n4 = playerOrder[n3];
                        playerOrder[n3] = playerOrder[n3 - 1];
                        playerOrder[n3 - 1] = n4;
                    }
                    --n3;
                }
            }
            int n5 = 0;
            while (n5 < 4) {
                Board board = players[playerOrder[n5]];
                if (board.seat != 2) {
                    if (GameScreen.isFlag64() && pendingScores[playerOrder[n5]] > GameScreen.scoreLimit) {
                        GameScreen.sprites[33].setPalette(4);
                    } else {
                        GameScreen.sprites[33].setPalette(board.clipY);
                    }
                    GameScreen.sprites[33].draw(BaseCanvas.graphics, codes[playerOrder[n5]], 94, n2, 0);
                    GameScreen.sprites[33].setPalette(0);
                    GameScreen.sprites[3].setPalette(board.clipY);
                    GameScreen.sprites[3].drawText(BaseCanvas.graphics, board.name, 145, n2, 3);
                    GameScreen.sprites[3].setPalette(0);
                    if (GameScreen.isFlag64()) {
                        GameScreen.sprites[3].drawText(BaseCanvas.graphics, GameScreen.formatScore(pendingScores[playerOrder[n5]]), 230, n2, 3);
                    } else if (activePlayer != null && playerOrder[n5] == activePlayerIndex) {
                        GameScreen.sprites[3].drawText(BaseCanvas.graphics, GameScreen.formatScore(prevScores[playerOrder[n5]]), 230, n2, 3);
                        int n6 = playerOrder[n5];
                        prevScores[n6] = prevScores[n6] + 1;
                        if (prevScores[playerOrder[n5]] >= pendingScores[playerOrder[n5]]) {
                            prevScores[playerOrder[n5]] = pendingScores[playerOrder[n5]];
                        }
                    } else {
                        GameScreen.sprites[3].drawText(BaseCanvas.graphics, GameScreen.formatScore(prevScores[playerOrder[n5]]), 230, n2, 3);
                    }
                    n2 += 38;
                }
                ++n5;
            }
            if (activePlayer == null) return;
            if (GameScreen.autoMode) {
                GameScreen.sprites[2].drawText(BaseCanvas.graphics, activePlayer.name + " " + GameScreen.getString(516), Layout.CENTER_X, Layout.SCREEN_HEIGHT, 33);
            } else if (activePlayer.seat == 0) {
                GameScreen.sprites[2].drawText(BaseCanvas.graphics, GameScreen.getString(510), Layout.CENTER_X, Layout.SCREEN_HEIGHT, 33);
            } else {
                GameScreen.sprites[2].drawText(BaseCanvas.graphics, GameScreen.getString(509), Layout.CENTER_X, Layout.SCREEN_HEIGHT, 33);
            }
            if (GameScreen.forceDraw) return;
            GameScreen.drawBlinkPrompt(0, Layout.MENU_BOTTOM_Y, 3);
        } else if (GameScreen.helpLayer.getAnimation() >= 0) {
            GameScreen.drawStatusPanel(-1, -1);
            GameScreen.helpLayer.advance();
            GameScreen.helpLayer.tick(BaseCanvas.frameTime);
            if (!GameScreen.helpLayer.isFinished()) return;
            if (GameScreen.helpLayer.getAnimation() == 0) {
                GameScreen.drawParticles(BaseCanvas.graphics);
            }
            GameScreen.drawBlinkPrompt(0, Layout.MENU_BOTTOM_Y, 3);
        }
    }

    public static void drawEventPanel(int n2) {
        int n3 = GameScreen.getMode() - n2;
        GameScreen.drawStatusPanel(181, -1);
        switch (n3) {
            case 0: {
                if (!statusBar.isFinished()) break;
                statusBar.setState(6, -1);
                statusMessage = GameScreen.getString(507);
                GameScreen.setMode(n2 + 1);
                break;
            }
            case 1: {
                statusBar.setState(7, 1);
                statusMessage = GameScreen.getString(507);
                GameScreen.setMode(n2 + 2);
                break;
            }
            case 2: {
                if (!statusBar.isFinished()) break;
                statusBar.setState(8, -1);
                GameScreen.setMode(n2 + 3);
            }
        }
        if (statusBar != null && statusBar.getAnimation() != -1) {
            statusBar.advance();
            statusBar.tick(BaseCanvas.frameTime);
        }
        if (statusMessage != "") {
            GameScreen.sprites[5].setPalette(0);
            GameScreen.sprites[5].drawText(BaseCanvas.graphics, statusMessage.toUpperCase(), Layout.CENTER_X, Layout.CENTER_Y - 56, 1);
        }
        if (n3 != 3) {
            return;
        }
        int n4;
        GameScreen.panelBounds = GameScreen.getFrameRegion(GameScreen.sprites[12], 12);
        int n5 = panelBounds[1] + Layout.CENTER_Y;
        int n6 = panelBounds[1] + Layout.CENTER_Y + panelBounds[3];
        int n7 = panelBounds[2];
        int n8 = panelBounds[3];
        int n9 = n7 - 10;
        int n10 = eventLog[eventIndex][0];
        int n11 = eventLog[eventIndex][1];
        int n12 = 0;
        if (n10 == 0) {
            if (GameScreen.sprites[14] != null) {
                GameScreen.sprites[14].draw(BaseCanvas.graphics, n11, Layout.CENTER_X, Layout.CENTER_Y, 0);
                n12 = GameScreen.sprites[14].getHeight(n11);
            }
        } else if (n10 == 1) {
            if (GameScreen.sprites[50] == null) {
                BaseCanvas.openPack("/UNOG/8");
                GameScreen.sprites[50] = GameScreen.createSprite(1, 0, false, false);
                BaseCanvas.closePack();
            }
            int n13 = GameScreen.sprites[50].getWidth(n11);
            int n14 = GameScreen.sprites[50].getHeight(n11);
            GameScreen.sprites[50].draw(BaseCanvas.graphics, n11, Layout.CENTER_X - (n13 >> 1), Layout.CENTER_Y - (n14 >> 1), 0);
            n12 = n14;
        } else if (n10 == 2 && GameScreen.sprites[33] != null) {
            GameScreen.sprites[33].draw(BaseCanvas.graphics, n11, Layout.CENTER_X, Layout.CENTER_Y, 0);
            n12 = GameScreen.sprites[33].getHeight(n11);
        }
        GameScreen.sprites[1].setPalette(5);
        if (n10 == 4) {
            GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], GameScreen.getString(418), Layout.CENTER_X, n5 + (n8 >> 1) + 17, 3, 0, n9, 0, 20, 4);
        } else {
            n4 = n6 + Layout.CENTER_Y + (n12 >> 1) >> 1;
            GameScreen.drawWrappedText(BaseCanvas.graphics, GameScreen.sprites[1], GameScreen.getString(182 + n10), Layout.CENTER_X, n4, 3, 0, n9, 0, 20, 4);
        }
        n4 = Layout.SCREEN_HEIGHT;
        GameScreen.drawBlinkPrompt(0, n4, 33);
    }



    public static void tallyScores() {
        prevScores[activePlayerIndex] = pendingScores[activePlayerIndex];

        int oldP = pendingScores[0];
        for (int i = 0; i < 4; i++) {
            if (i != activePlayerIndex) {
                for (Actor card = cardDecks[i].head; card != null; card = card.next) {
                    if (isFlag64()) {
                        pendingScores[i] += cardScore(card.kind);
                    } else {
                        pendingScores[activePlayerIndex] += cardScore(card.kind);
                    }
                }
                prevScores[i] = pendingScores[i];
            }
        }
        progressEvent(22, pendingScores[0] - oldP);
        progressEvent(23, pendingScores[0]);
    }
    public static void resetScores() { for(int i=1; i<4; i++) pendingScores[i] = pendingScores[0]; }

    public static void clearScores() {
        for(int i=0; i<4; i++) {
            pendingScores[i] = 0;
            playerOrder[i] = i;
        }
    }

    public static void runGameState() {
        if (paused) return;

        switch (gameState2) {
            case 0:
                if (anyPlayerReachedTarget()) {
                    createSpriteAt(6, 2);
                } else {
                    startGame();
                    setPendingMenus(-1, -2, false);
                }

                break;

            case 1:
                if (isRoundWon()) {
                    levelIndex++;
                    attempts = 0;

                    if (levelIndex >= maxDeal) {
                        createSpriteAt(6, 2);
                        // Stay on the last level
                        levelIndex--;
                        attempts = 0;
                        resetScores();
                    } else {
                        resetScores();
                        enterScreen(14, 7, 1, difficultyTable[levelIndex], false);
                        initLevelSlots();
                        gameSpeed = -1;
                        handleTimer(true);
                    }
                } else {
                    attempts++;

                    if (attempts >= maxTries) {
                        createSpriteAt(6, 2);
                        attempts = 0;
                        resetScores();
                    } else {
                        // Replay the same level
                        prepareCard(difficultyTable[levelIndex], true);
                        startGame();
                        setPendingMenus(-1, -2, false);
                    }
                }

                updateStat(18, pendingScores[0]);
                break;

            case 2:
                if (isFlag64()) {
                    if (players[0].controlType == 2) {
                        createSpriteAt(6, 2);
                    } else if (players[1].controlType == 2 && players[2].controlType == 2 && players[3].controlType == 2) {
                        createSpriteAt(6, 2);
                    } else {
                        startGame();
                        setPendingMenus(-1, -2, false);
                    }
                } else {
                    if (anyPlayerReachedTarget()) {
                        createSpriteAt(6, 2);
                    } else {
                        startGame();
                        setPendingMenus(-1, -2, false);
                    }
                }
                break;

            case 3:
                createSpriteAt(6, 2);
                break;
        }

        manageRecord(0, colorChoice, true);
    }

    public static boolean anyPlayerReachedTarget() {
        boolean victory = false;
        for (int i = 0; i < 4; i++) {
            if (pendingScores[i] >= scoreLimit) {
                winnerIsHuman = players[i].controlType == 0;
                victory = true;
                break;
            }
        }
        return victory;
    }

    public static void setScoreTarget(int target) {
        scoreLimit = target;
    }

    // The player must score strictly higher than every opponent
 public static boolean isRoundWon() {
    if (getGameState() != 1) return false;
    boolean winnerIsHuman = true;
    for (int i = 1; i < 4; i++) {
            if (pendingScores[i] >= pendingScores[0]) {
            winnerIsHuman = false;
            break;
        }
    }
    return winnerIsHuman;
}

    public static void setGameState(int state) {
        gameState2 = state;
        if (gameState2 != 1) {
             levelIndex = 0;
        }
        if (gameState2 != 2) {
            confirmPending = false;
            blocked = false;
        }
        if (gameState2 != 1 || levelIndex == 0) {
             clearScores();
        }
    }
    public static int getGameState() { return gameState2; }
    public static void prepareCard(int flag, boolean clear) {
        if (clear) clearFlags();
        flags |= flag;
    }
    public static void clearFlags() { flags = 0; }
    public static boolean isFlag1() { return (flags & 1) != 0; }
    public static boolean checkPanelHit(ActorList deck, int kind) {
        return isFlag1() && deck.hasKind(kind, 0, true);
    }
    public static boolean isFlag2() { return (flags & 2) != 0; }
    public static boolean isFlag4() { return (flags & 4) != 0; }
    public static boolean isFlag8() { return (flags & 8) != 0; }
    public static boolean isFlag16() { return (flags & 16) != 0; }
    public static boolean isFlag32() { return (flags & 32) != 0; }
    public static boolean isFlag64() { return (flags & 64) != 0; }
    public static void enterPlayer(int p, Board b) {
        moveCounter = p; b.active = true; b.selectedSide = 0;
        ActorList list = b.hand;
        b.moveTo(cursorX, chosenMove);
        for(int i=0; i<list.size(); i++) {
            Actor a = list.getAt(i);
        if (isMoveDone()) {
                if(a.kind == discardDeck.tail.kind && a.slot == discardDeck.tail.slot) {
                    if(a.overlay == null) { a.overlay = new Cursor(); a.overlay.setSprite(sprites[41]); a.overlay.setFrame(0, -1); }
                    b.selectedSide = a.side;
                }
            } else {
            if(a.kind == discardDeck.tail.kind) {
                     if(a.overlay == null) { a.overlay = new Cursor(); a.overlay.setSprite(sprites[41]); a.overlay.setFrame(0, -1); }
                     b.selectedSide = a.side;
                 }
            }
        }
    }

    public static void closeColumn(Board b) {
        moveCounter = 0; b.active = false;
        ActorList list = b.hand;
        for(int i=0; i<list.size(); i++) {
            Actor a = list.getAt(i);
            if(a.overlay != null) { a.overlay = null; }
        }
    }

    public static void setPlayerActive(Board b, boolean active) {
        b.active = active;
    }

    public static void advanceTurn(Board b) {
        moveCounter--; if(moveCounter <= 0) {
            if (isMoveDone()) {
            if (discardDeck.tail.kind <= 9) {
                // Cards 0 and 7 pass the turn to the chosen player when flag 2 is set
                if ((discardDeck.tail.kind == 7 || discardDeck.tail.kind == 0) && isFlag2()) {
                     animationTicks = 10; players[activePlayerIndex].endTurn(); activePlayerIndex = getSelectedCard(); players[activePlayerIndex].beginTurn(); lastPlayer = activePlayerIndex; if(activePlayerIndex!=0) progressEvent(26, -1); setState(7); players[activePlayerIndex].turnStarted = true; players[activePlayerIndex].waiting = false;
                 } else {
                     animationTicks = 10; players[activePlayerIndex].endTurn(); activePlayerIndex = nextIndexForward(getSelectedCard()); players[activePlayerIndex].beginTurn();
                 }
            }
            else if (discardDeck.tail.kind == 11) {
                 animationTicks = 10; players[activePlayerIndex].endTurn(); activePlayerIndex = nextIndexForward(getSelectedCard()); players[activePlayerIndex].beginTurn(); players[activePlayerIndex].showMessage = true;
            }
            else if (discardDeck.tail.kind == 10) {
                 clockwise = !clockwise;
                 animationTicks = 10;
                 if (isFlag8()) {
                     skipNextTurn = true;
                 } else {
                     players[activePlayerIndex].endTurn(); activePlayerIndex = nextIndexForward(getSelectedCard()); players[activePlayerIndex].beginTurn();
                 }
                 effects.setFrame(2, 1);
            }
            else if (discardDeck.tail.kind == 12) {
                 animationTicks = 10; players[activePlayerIndex].endTurn(); activePlayerIndex = nextIndexForward(getSelectedCard()); players[activePlayerIndex].beginTurn(); players[activePlayerIndex].pendingSkip = true;
                 if (!isFlag1()) addMoveCost(discardDeck, false);
            }
            else if (discardDeck.tail.kind == 13) {
                 players[activePlayerIndex].endTurn(); activePlayerIndex = getSelectedCard(); players[activePlayerIndex].beginTurn();
            setState(4);
                 players[activePlayerIndex].turnStarted = true; players[activePlayerIndex].waiting = false;
            }
            else if (discardDeck.tail.kind == 14) {
                 players[activePlayerIndex].endTurn(); activePlayerIndex = getSelectedCard(); players[activePlayerIndex].beginTurn();
                 setState(4); players[nextIndexForward(activePlayerIndex)].pendingDraw = true;
                 players[nextIndexForward(activePlayerIndex)].moveTo(14, -1); players[activePlayerIndex].turnStarted = true; players[activePlayerIndex].waiting = false;
                 if (isFlag1()) { addMoveCost(4); setPlayerActive(b, true); }
            }
            closeColumn(b);
            resetMove();
            } else {
            if (discardDeck.tail.kind == 14) {
                animationTicks = 10; setState(6);
                addMoveCost(4);
            }
            closeColumn(b);
            setPlayerActive(b, true);
            }
        }
    }

    // Looks for the hand under the cursor, starting after the given player
    public static boolean tryPlayCard(int player) {
        if (!isFlag4()) return false;

        setSelectedCard(player);
        int target;
        for (target = nextIndexForward(player); target != player; target = nextIndexForward(target)) {
            if (cardDecks[target].containsAt(cursorX, chosenMove)) {
                setHoverCard(target);
                moveDone = true;
                if (target != 0) showBanner(target);
                return true;
            }
        }
        if (cardDecks[player].containsAt(cursorX, chosenMove)) {
            setHoverCard(player);
            moveDone = true;
            if (target != 0) showBanner(player);
            return true;
        }
        return false;
    }
    public static boolean isMoveDone() { return moveDone; }
    public static void resetMove() { moveDone = false; setSelectedCard(-1); setHoverCard(-1); }
    public static void showBanner(int p) {
        actionName = getString(505);
        if(p==0) setBoxPos(CENTER_X, SCREEN_HEIGHT*3/4);
        else if(p==1) setBoxPos(SCREEN_WIDTH/3, CENTER_Y);
        else if(p==2) setBoxPos(CENTER_X, SCREEN_HEIGHT/4);
        else if(p==3) setBoxPos(SCREEN_WIDTH*2/3, CENTER_Y);
    }

public static void setSelectedCard(int c) { selectedCard = c; }
    public static int getSelectedCard() { return selectedCard; }
    public static void setHoverCard(int c) { hoverCard = c; }
    public static int getHoverCard() { return hoverCard; }
public static int cardScore(int kind) {
    int score = 0;
    if(kind <= 9) score = kind;
    else if(kind <= 12) score = 20;
    else if(kind <= 14) score = 50;
    return score;
}

    public static String formatScore(int score) {
        String tt = score+"";
        if(score>=1000) {
            StringBuffer s = new StringBuffer();
            s.append(score/1000); s.append(",");
            int r = score%1000;
            s.append(r/100); r = r%100; s.append(r/10); s.append(r%10);
            tt = s.toString();
        }
        return tt;
    }
static void setScrollPos(int x, int y) { borderX = x; borderY = y; }
static void setCursorPos(int x, int y) { animX = x; animY = y; }
static void setBoxPos(int x, int y) { boxX = x; boxY = y; }
static void setClipPos(int x, int y) { centerMessageX = x; centerMessageY = y; }

    // Keyboard input for name entry
    public static String takeInputText() {
        String temp = inputText;
        // Key 17 or the raw back key (-8) deletes the last character
        if((inputKey==17 || inputKey==-8) && temp.length()>0) {
            String ret = temp.substring(0, temp.length()-1);
            inputKey = 0;
            return ret.trim();
        }
        if (temp.length()>=maxInputLength) {
        inputKey=0;
        }
        int key = inputKey;
        // Anything but a letter or digit becomes a space, which trim() drops
        if ((key<65 || key>90) && (key<97 || key>122) && (key<48 || key>57)) {
        key=32;
        }
        String ret = (temp + ((char)key)).toUpperCase();
        inputKey = 0;
        return ret.trim();
    }

    static void drawNameLine(Sprite sp, String name) {
        sp.drawString(graphics, name, CENTER_X, 55, Graphics.BOTTOM|Graphics.HCENTER);
        drawCursorLine(CENTER_X - Sprite.charWidth()/2+Sprite.charWidth(), 55);
    }

    public void runStage(int code) throws Exception {
        if (code == 0) {
            exitRequested = false;

            if(sprites[33] == null) { openPack("/UNOG/4"); sprites[33] = createSprite(12, 0, false, false); closePack(); }
            if(sprites[11] == null) { openPack("/UNOG/7"); sprites[11] = createSprite(6, 0, false, false); closePack(); }
            if(sprites[13] == null) { openPack("/UNOG/7"); if(sprites[13] == null) sprites[13] = createSprite(9, 0, false, false); closePack(); }

            if(cursorSprite2 == null) { cursorSprite2 = new Cursor(); cursorSprite2.setSprite(sprites[11]); cursorSprite2.setPosition(0, 0); }
            if(okSprite == null) { okSprite = new Cursor(); okSprite.setSprite(sprites[13]); okSprite.setFrame(5, -1); }

        resetScreen();
            if(itemCount==0) setPendingMenus(-1, 14, true); else setPendingMenus(16, 14, true);

            cursorPos = 0; inputPhase = 0; inputText="";
        }
        if(code == 3) { sprites[13] = null; sprites[11] = null; cursorSprite2 = null; okSprite = null; manageRecord(1, colorChoice, false); }

        if (code == 1) {
             int key = inputKey; if(key==0) key = readKey();
             if(inputPhase == 0) {
                 inputText = takeInputText(); inputText.toUpperCase();
                 if(key == 18 && inputText.trim().length()>0) {
                     playerNames[0] = inputText.trim();
                     inputPhase++; setPendingMenus(16, 14, true);
                 }
                 if(itemCount != 0) {
                     if(key == 19) { setNextState(11); manageRecord(1, colorChoice, false); }
                 }


                    } else if(inputPhase == 1) {
                        // Move on the 4x4 grid, skipping cells that are taken
                        if(key==1||key==8) { if(cursorPos>=4) { cursorPos-=4; if(isUnlockClear(cursorPos)) { int cand=-1; for(int i=cursorPos-4;i>=0;i-=4) if(!isUnlockClear(i)) {cand=i;break;} if(cand!=-1) cursorPos=cand; else cursorPos+=4; } } }
                        else if(key==2||key==14) { if(cursorPos<=11) { cursorPos+=4; if(isUnlockClear(cursorPos)) { int cand=-1; for(int i=cursorPos+4;i<=15;i+=4) if(!isUnlockClear(i)) {cand=i;break;} if(cand!=-1) cursorPos=cand; else cursorPos-=4; } } }
                        else if(key==3||key==10) { if(cursorPos>0) { cursorPos--; if(isUnlockClear(cursorPos)) { int cand=-1; for(int i=cursorPos-1;i>=0;i--) if(!isUnlockClear(i)) {cand=i;break;} if(cand!=-1) cursorPos=cand; else cursorPos++; } } }
                        else if(key==4||key==12) { if(cursorPos<15) { cursorPos++; if(isUnlockClear(cursorPos)) { int cand=-1; for(int i=cursorPos+1;i<=15;i++) if(!isUnlockClear(i)) {cand=i;break;} if(cand!=-1) cursorPos=cand; else cursorPos--; } } }
                        else if(key==18||key==5||key==11) {
                playSound(0, 5, false);
                setSlotIfSet(codes, cursorPos);
                        inputPhase++; wrongCode=false; setPendingMenus(16, -1, true);
                        } else if(key==19) { inputPhase--; resetTextBuffer(); if(itemCount==0) setPendingMenus(-1, 14, true); else setPendingMenus(16, 14, true); }
                 } else {
                     if(key==1||key==8) { wrongCode=true; cursorPos=2; setPendingMenus(16, 14, true); }
                     else if(key==2||key==14) { wrongCode=true; cursorPos=0; setPendingMenus(16, 14, true); }
                     else if(key==3||key==10) { wrongCode=true; cursorPos=1; setPendingMenus(16, 14, true); }
                     else if(key==4||key==12) { wrongCode=true; cursorPos=3; setPendingMenus(16, 14, true); }
                     else if(wrongCode && (key==18||key==5||key==11)) {
                setSlotIfSet(iconIndex, cursorPos);
                         if(itemCount==0) {
                             itemCount++; colorChoice=0; manageRecord(0, colorChoice, true);
                             if (cardCounts[2]==2) setNextState(11);
                             else setNextState(6);
                         } else {
                             if (cardCounts[2]==1) { colorChoice=(byte)cursorIndex2; manageRecord(0, colorChoice, true); }
                             else if (cardCounts[2]==3) { itemCount++; colorChoice=(byte)(itemCount-1); manageRecord(0, colorChoice, true); }
                             setNextState(11);
                         }
                         playSound(0, 5, false);
                     } else if(key==19) { inputPhase--; cursorPos=0; setPendingMenus(16, 14, true); }
                 }
        handleTimer(true);
        }
        if (code == 2) {
            if(inputPhase == 0) {
                drawStatusPanel(54+inputPhase, 2);
                drawWrappedText(graphics, sprites[1], "INPUT YOUR USER NAME.\nUSE A-Z.\nBACK TO DELETE.", CENTER_X, CENTER_Y, 3, 0, panelBounds[2] - 10, 0, 3, 4);
                sprites[13].drawFrame(graphics, 4, CENTER_X, CENTER_Y, 0);
                drawNameLine(sprites[2], inputText);
                graphics.setColor(0xff0000);
            } else if (inputPhase == 1) {
                drawStatusPanel(54+inputPhase, 3);
                int rows = 4; int width = panelBounds[2], height = panelBounds[3]; int cx = panelBounds[0] + CENTER_X;int cy = panelBounds[1] + CENTER_Y;
                int tile_w = (width - 176) / 5; int tile_h = (height - 44 * rows) / (rows+1);
                int startX = cx + tile_w + 22;int startY = cy + tile_h + 22+15;
                // Grid of 4 rows of 4 choices drawn from sprites[11]
                int spacing_x = tile_w+44;
                int spacing_y = tile_h+44;
                for (int i=0;i<16;i++) {
                    if (cursorPos==i) {
                        cursorSprite2.setFrame(0+cursorPos, -1);
                        cursorSprite2.setPosition(startX + i % 4 * spacing_x, startY + i / 4 * spacing_y);
                        cursorSprite2.update(); cursorSprite2.paint(graphics);
                    } else {
                        if (isUnlockClear(i)) {
                            if (sprites[11]!=null) sprites[11].drawFrame(graphics, 16, startX + i % 4 * spacing_x, startY + i / 4 * spacing_y, 0);
                        } else {
                            if (sprites[11]!=null) sprites[11].drawFrame(graphics, i, startX + i % 4 * spacing_x, startY + i / 4 * spacing_y, 0);
                        }
                    }
                }
        } else {
                drawStatusPanel(54+inputPhase, 3);
                if (wrongCode) {
                     sprites[13].drawFrame(graphics, 5, CENTER_X, 140, 0);
                     sprites[13].drawFrame(graphics, 11+cursorPos, CENTER_X, 140, 0);
            } else {
                     for(int i=0;i<4;i++) sprites[13].drawFrame(graphics, 11+i, CENTER_X, 140, 0);
                     okSprite.setPosition(CENTER_X, 140); okSprite.update(); okSprite.paint(graphics);
                 }
                 sprites[11].drawFrame(graphics, codes[0]+85, CENTER_X, 140, 0);
                drawWrappedText(graphics, sprites[1], getString(57), CENTER_X, 60, 3, 0, panelBounds[2] - 10, 0, 20, 4);
            }
        }
    }


    /* Stage handler: event 0 = init, 3 = release, 1 = input, 2 = draw */
    public void handleStage(int event) throws Exception {
        if (event == 0) {
            /* Init: load sprite 54, create the scroll cursors */
            if (sprites[0x36] == null) {
                openPack("/UNOG/7");
                sprites[0x36] = createSprite(11, 0, false, false);
                closePack();
            }

            titleOffset = (columnOffsets[0] + 1);
            pendingFlag = 0;

            if (leftBar == null) {
                leftBar = new Cursor();
                leftBar.setSprite(sprites[0xC]);
            }

            if (rightBar2 == null) {
                rightBar2 = new Cursor();
                rightBar2.setSprite(sprites[0xC]);
            }

            resetCounters();
            setPendingMenus(-1, -1, false);
        }

        if (event == 3) {
            /* Release: free sprite 54 */
            sprites[0x36] = null;
        }

        if (event == 1) {
            /* Key code from the buffered input, else polled */
            int key = inputKey;
            if (key == 0) {
                key = readKey();
            }

            switch (cardIndex) {
                case 0:
                    /* Keys 5/11 go to stage 1 */
                    if (key == 5 || key == 11) {
                        setMode(1);
                        setClearCount(1);
                        manageRecord(0, colorChoice, true);
                    }
                    break;

                case 1:
                    /* Keys 5/11 go to stage 2 */
                    if (key == 5 || key == 11) {
                        setMode(2);
                    }
                    break;

                case 2:
                    /* Build the difficulty menu */
                    setCards(8, badgeSprites, 3);
                    setMode(3);
                    setPendingMenus(16, 14, true);
                    break;

                case 3:
                    /* Difficulty select */
                    moveSelection();
                    if (key == 18 || key == 5 || key == 11) {
                        setClearCount(2);

                        if ((cardValues[cursorIndex2] & 0xfffffff) == 74) {
                            setDifficulty(0);
                            setMode(4);
                            manageRecord(0, colorChoice, true);
                        } else if ((cardValues[cursorIndex2] & 0xfffffff) == 75) {
                            setDifficulty(1);
                            setMode(4);
                            manageRecord(0, colorChoice, true);
                        } else if ((cardValues[cursorIndex2] & 0xfffffff) == 76 && !isDisabledClear(2)) {
                            /* Third entry only when not disabled */
                            setDifficulty(2);
                            setMode(4);
                            manageRecord(0, colorChoice, true);
                        }
                    } else if (key == 0x13) {
                        setNextState(6);
                    }
                    break;

                case 4:
                    /* Build the main menu; the first entry depends on progress */
                    if (levelIndex == 0 && attempts == 0 && clearCount < 3) {
                        setCards(9, coinSprites, 4);
                    } else {
                        setCards(9, actionIds, 4);
                    }

                    setMode(5);
                    setPendingMenus(16, 14, true);
                    break;

                case 5:
                    /* Main menu */
                    if (cheatUnlocked && key == 0x10) {
                        fastRequested = true;
                    }

                    if (fastRequested) {
                        /* Debug level selector: keys 3/10 and 4/12 change the level, 18/5/11 confirm */
                        if (key == 3 || key == 0xa) {
                            if (maxCount > 0) {
                                maxCount--;
                            }
                        } else if (key == 4 || key == 0xc) {
                            if (maxCount < 14) {
                                maxCount++;
                            }
                        } else if (key == 0x12 || key == 5 || key == 0xb) {
                            levelIndex = maxCount;
                            fastRequested = false;
                        }
                    } else if (needsRefresh) {
                        /* Answer of the pending dialog; 417 with choice 1 resets progress */
                        needsRefresh = false;
                        phaseStartMs = 0L;
                        gameSpeed = 1;

                        int pending = commandCode;
                        if (pending == 417 && selectedOption == 1) {
                            levelIndex = 0;
                            attempts = 0;
                            clearScores();
                            resetCounter(2);
                            setClearCount(1);
                            manageRecord(0, colorChoice, true);
                            setMode(2);
                        }
                    } else {
                        moveSelection();
                        if (key == 0x12 || key == 5 || key == 0xb) {
                            if ((cardValues[cursorIndex2] & 0xfffffff) == 65) {
                                setMode(6);
                            } else if ((cardValues[cursorIndex2] & 0xfffffff) == 68 || (cardValues[cursorIndex2] & 0xfffffff) == 86) {
                                enterScreen(14, 1, 1, difficultyTable[levelIndex], false);
                            } else if ((cardValues[cursorIndex2] & 0xfffffff) == 69 && (levelIndex != 0 || attempts != 0 || clearCount >= 3)) {
                                /* Ask for confirmation with dialog 417 */
                                cellCost = 2;
                                startChoice(417, 0, true);
                            }
                        } else if (key == 0x13) {
                            setNextState(6);
                        }
                    }
                    break;

                case 6:
                    /* Open the album on its first page */
                    setMode(7);
                    setPendingMenus(16, -1, true);
                    pageIndex2 = 0;
                    scrollOffset = 0;
                    leftBar.setAnimation(4, -1);
                    rightBar2.setAnimation(3, -1);
                    if (countPanel == null) {
                        countPanel = new Cursor();
                        countPanel.setSprite(sprites[0xC]);
                        countPanel.setAnimation(10, -1);
                    }
                    if (detailCursor == null) {
                        detailCursor = new Cursor();
                        detailCursor.setSprite(sprites[0xC]);
                        detailCursor.setAnimation(11, -1);
                    }
                    break;

                case 7:
                    /* Album: keys 3/10 and 4/12 change the page, 1/8 and 2/14 scroll the last page, 19 goes back */

                    if (key == 3 || key == 0xa) {
                        if (pageIndex2 > 0) {
                            pageIndex2--;
                            scrollOffset = 0;
                        }
                    } else if (key == 4 || key == 0xc) {
                        if (pageIndex2 < 5) {
                            pageIndex2++;
                            scrollOffset = 0;
                        }
                    }

                    if (pageIndex2 == 5) {
                        if (key == 1 || key == 8) {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                        } else if (key == 2 || key == 14) {
                            if (scrollOffset < 5) {
                                scrollOffset++;
                            }
                        }
                    }

                    if (key == 0x13) {
                        setMode(4);
                        countPanel = null;
                        detailCursor = null;
                    }
                    break;

                case 0x10:
                    /* Build the confirmation menu */
                    setCards(10, bonusIds, 4);
                    setMode(17);
                    setPendingMenus(16, 14, true);
                    break;

                case 0x11:
                    /* Confirmation menu */
                    if (needsRefresh) {
                        needsRefresh = false;
                        phaseStartMs = 0L;
                        gameSpeed = 1;

                        int pending = commandCode;
                        if (pending == 417 && selectedOption == 1) {
                            levelIndex = 0;
                            attempts = 0;
                            for (int i = 0; i < 4; i++) {
                                pendingScores[i] = 0;
                            }
                            manageRecord(0, colorChoice, true);
                            setMode(2);
                        }
                    } else {
                        moveSelection();
                        if (key == 0x12 || key == 5 || key == 0xb) {
                            if ((cardValues[cursorIndex2] & 0xfffffff) == 415) {
                                setMode(4);
                            } else if ((cardValues[cursorIndex2] & 0xfffffff) == 416) {
                                cellCost = 2;
                                startChoice(417, 0, true);
                            }
                        } else if (key == 0x13) {
                            setMode(4);
                            setNextState(6);
                        }
                    }
                    break;

                default:
                    break;
            }
            handleTimer(true);
        }

        if (event == 2) {
            sprites[0xC].getFrameWidth(0);
            switch (cardIndex) {
                case 0:
                    {
                        /* Panel 13 with text 420 centred in it */
                        drawStatusPanel(0x1a7, 0xd);
                        int spaceW = sprites[0xC].getFrameWidth(0xd) - 0xa;
                        int splashY = panelBounds[1] + CENTER_Y;
                        int splashH = panelBounds[3];
                        drawWrappedText(graphics, sprites[0x1], getString(0x1a4),
                                CENTER_X, splashY + (splashH >> 1), 3, 0, spaceW, 0, 0x14, 4);
                        drawBlinkPrompt(0, SCREEN_HEIGHT, 0x21);
                        break;
                    }

                case 1:
                    {
                        /* Panel 14 with text 421, tags enabled */
                        drawStatusPanel(0x3d, 0xe);
                        int spaceW = sprites[0xC].getFrameWidth(0xe) - 0xa;
                        int splashY = panelBounds[1] + CENTER_Y;
                        int splashH = panelBounds[3];
                        drawingSprite = true;
                        drawWrappedText(graphics, sprites[0x1], getString(0x1a5),
                                CENTER_X, splashY + (splashH >> 1) + 5, 3, 0, spaceW, 0, 0x14, 4);
                        drawingSprite = false;
                        drawBlinkPrompt(0, SCREEN_HEIGHT, 0x21);
                        break;
                    }

                case 3:
                    drawCardList(graphics, LIST_TOP + (LIST_HEIGHT >> 1), 12);
                    break;

                case 5:
                    {
                        /* Main menu with the record panel: code, name, difficulty and score */
                        drawCardList(graphics, LIST_TOP + (LIST_HEIGHT >> 1), 62);
                        panelBounds = getFrameRegion(sprites[0xC], 0x12);
                        int boxX = CENTER_X + panelBounds[0];
                        int boxY = cardLeft;
                        int codeH = sprites[0x21].getFrameHeight(codes[0]);
                        int rowY = boxY + (codeH % 2 == 0 ? codeH >> 1 : (codeH >> 1) + 1);

                        sprites[0xC].drawFrame(graphics, 0x12, CENTER_X, boxY, 0);
                        sprites[0x21].setFrame(iconIndex[0]);
                        sprites[0x21].drawFrame(graphics, codes[0], boxX + 0x26, rowY, 0);
                        sprites[0x3].setFrame(iconIndex[0]);
                        sprites[0x3].drawString(graphics, playerNames[0].trim(), boxX + 0x26, rowY + codeH, 0x21);
                        sprites[0x2].setFrame(0);
                        String dlgText = getString(0x4a + difficulty);
                        sprites[0x1].drawString(graphics, dlgText, boxX + 0x8d, boxY + 0x10, 3);
                        sprites[0x1].setFrame(4);
                        sprites[0x1].drawString(graphics, "" + pendingScores[0], boxX + 0x8d, boxY + 0x25, 3);
                        sprites[0x1].setFrame(0);

                        if (fastRequested) {
                            /* Debug level selector box */
                            setColor(0);
                            fillRect(0, 0, 0x32, 0x32);
                            setColor(0xff0000);
                            sprites[0x2].drawString(graphics, "" + maxCount, 0x19, 0x19, 3);
                        }
                        break;
                    }

                case 7:
                    {
                        int dispAlbum2Size = sprites[1].getLineHeight();

                        if (pageIndex2 == 5) {
                            /*
                             * Panel 77: 4 rows of text and value (stats 18..26),
                             * spaced 0x2c apart, scrolled by scrollOffset
                             */
                            drawStatusPanel(9, 0x4d);
                            int boxX = CENTER_X + panelBounds[0];
                            int boxY = CENTER_Y + panelBounds[1];
                            int boxH = panelBounds[3];

                            int rowY = boxY + (boxH >> 1) - 0x42 + 0xf;
                            for (int i = 0; i < 4; i++) {
                                int var = (scrollOffset + i) % 9;

                                if (var >= 0) {
                                    sprites[1].drawString(graphics, getString(0x16a + var),
                                            CENTER_X,
                                            rowY - ((dispAlbum2Size * 3) / 5), 3);
                                    sprites[1].setFrame(4);
                                    sprites[1].drawString(graphics, "" + cardStats[var + 0x12],
                                            CENTER_X,
                                            rowY + ((dispAlbum2Size * 6) / 7), 3);
                                    sprites[1].setFrame(0);
                                }
                                rowY += 0x2c;
                            }

                            /* Scroll arrows, hidden at either end */
                            leftBar.setPosition(CENTER_X + 0x8f, boxY + 0x28);
                            rightBar2.setPosition(CENTER_X + 0x8f, boxY + boxH - 0xa);
                            if (scrollOffset != 0) {
                                leftBar.refresh();
                                leftBar.setHighlight(frameTime);
                            }
                            if (scrollOffset != 5) {
                                rightBar2.refresh();
                                rightBar2.setHighlight(frameTime);
                            }

                        } else if (pageIndex2 == 4) {
                            /*
                             * Panel 78: 2 rows of icon, text, value and
                             * rating icon, spaced 0x50 apart
                             */
                            drawStatusPanel(9, 0x4e);
                            int rowY = CENTER_Y + panelBounds[1]
                                            + (panelBounds[3] >> 1)
                                            - 0x28 + 0x13;
                            int dispAlbum3Col2 = CENTER_X + panelBounds[0] + 0x2d;
                            int dispAlbum3Col3 = CENTER_X + panelBounds[0] + panelBounds[2] - 0x2d;
                            for (int i = 0; i < 2; i++) {
                                int var = (pageIndex2 * 4) + i;

                                sprites[0x36].drawFrame(graphics, 0 + var, dispAlbum3Col2, rowY, 0);
                                sprites[0x4].drawString(graphics, getString(0x17b), CENTER_X,
                                        rowY - ((dispAlbum2Size * 3) / 4), 3);
                                sprites[1].setFrame(4);
                                sprites[1].drawString(graphics, "" + cardStats[var], CENTER_X,
                                        rowY + ((dispAlbum2Size * 3) / 4), 3);
                                sprites[1].setFrame(0);

                                /* Rating icon: first row needs 100/50, the others 20/10 */
                                if ((i == 0 && cardStats[var] >= 100)
                                        || (i > 0 && cardStats[var] >= 20)) {
                                    sprites[0x36].drawFrame(graphics, 0x13, dispAlbum3Col3, rowY, 0);
                                } else if ((i == 0 && cardStats[var] >= 50)
                                        || (i > 0 && cardStats[var] >= 10)) {
                                    sprites[0x36].drawFrame(graphics, 0x12, dispAlbum3Col3, rowY, 0);
                                } else {
                                    sprites[0x36].drawFrame(graphics, 0x14, dispAlbum3Col3, rowY, 0);
                                }

                                rowY += 0x50;
                            }

                        } else {
                            /*
                             * Panel 77 (pages 0-3): 4 rows of icon, text, value and
                             * rating icon, spaced 0x2c apart
                             */
                            drawStatusPanel(9, 0x4d);
                            int rowY = CENTER_Y + panelBounds[1]
                                            + (panelBounds[3] >> 1) - 0x42 + 0xf;
                            int dispAlbum3Col2 = CENTER_X + panelBounds[0] + 0x2d;
                            int dispAlbum3Col3 = CENTER_X + panelBounds[0] + panelBounds[2] - 0x2d;

                            for (int i = 0; i < 4; i++) {
                                int var = (pageIndex2 * 4) + i;

                                sprites[0x36].drawFrame(graphics, 0 + var, dispAlbum3Col2, rowY, 0);
                                sprites[0x4].drawString(graphics, getString(0x17b), CENTER_X,
                                        rowY - ((dispAlbum2Size * 3) / 4), 3);
                                sprites[1].setFrame(4);
                                sprites[1].drawString(graphics, "" + cardStats[var], CENTER_X,
                                        rowY + ((dispAlbum2Size * 3) / 4), 3);
                                sprites[1].setFrame(0);

                                if ((i == 0 && cardStats[var] >= 100)
                                        || (i > 0 && cardStats[var] >= 20)) {
                                    sprites[0x36].drawFrame(graphics, 0x13, dispAlbum3Col3, rowY, 0);
                                } else if ((i == 0 && cardStats[var] >= 50)
                                        || (i > 0 && cardStats[var] >= 10)) {
                                    sprites[0x36].drawFrame(graphics, 0x12, dispAlbum3Col3, rowY, 0);
                                } else {
                                    sprites[0x36].drawFrame(graphics, 0x14, dispAlbum3Col3, rowY, 0);
                                }

                                rowY += 0x2c;
                            }
                        }

                        /* Next-page cursor, hidden on the last page */
                        if (pageIndex2 != 5) {
                            detailCursor.setPosition(SCREEN_WIDTH, CENTER_Y);
                            detailCursor.refresh();
                            detailCursor.setHighlight(frameTime);
                        }
                        /* Previous-page cursor, hidden on the first page */
                        if (pageIndex2 != 0) {
                            countPanel.setPosition(0, CENTER_Y);
                            countPanel.refresh();
                            countPanel.setHighlight(frameTime);
                        }
                        break;
                    }

                case 0x11:
                    drawCardList(graphics, LIST_TOP + (LIST_HEIGHT >> 1), 1);
                    break;

                default:
                    break;
            }
        }
    }

    /* Updates album statistics and grants a group reward once all of its thresholds are met */
    public static void updateStat(int statId, int amount) {
        if (statId == 25) {
            cardStats[25] = 0;
            for (int i = 0; i < 6; i++) {
                if (!isStageUndone(i)) {
                    cardStats[25]++;
                }
            }
        } else if (statId == 26) {
            cardStats[26] = 0;
            for (int i = 0; i < 16; i++) {
                if (!isUnlockClear(i)) {
                    cardStats[26]++;
                }
            }
        }
        if (getGameState() != 1) {
            return;
        }
        if (statId == 18) {
            cardStats[statId] = amount;
        } else if (statId < 25) {
            cardStats[statId] += amount;
            if (statId >= 0 && statId <= 17) {
                int first = 0;
                int last = 0;
                int reward = 0;
                if (statId <= 3) {
                    first = 0;
                    last = 3;
                    reward = 10;
                } else if (statId <= 7) {
                    first = 4;
                    last = 7;
                    reward = 11;
                } else if (statId <= 11) {
                    first = 8;
                    last = 11;
                    reward = 12;
                } else if (statId <= 15) {
                    first = 12;
                    last = 15;
                    reward = 13;
                }
                /* First stat of a group needs 100, the others 20 */
                for (int i = first; statId <= 15 && i < last + 1 && (i != first || cardStats[i] >= 100) && (i <= first || cardStats[i] >= 20); i++) {
                    if (i == last) {
                        progressEvent(reward, -1);
                    }
                }
                if (statId >= 16 && statId <= 16 && cardStats[16] >= 20 && cardStats[17] >= 20) {
                    progressEvent(14, -1);
                }
            }
        }
    }

    public void onIdle(int event) throws Exception {}

    public static void resetCounters() {
        rowIndex = 0;
        textOffset = 0;
        rowOffset = 0;
    }

    public static void resetTextBuffer() {
        textBuffer = "      ".toCharArray();
        textValue = new String(textBuffer);
        rowIndex = textValue.trim().length() - 1;
        if (rowIndex < 0)
            rowIndex = 0;
        textOffset = 48;
    }

    /* Blinking horizontal cursor line at cursor position */
    static void drawCursorLine(int x, int y) {
        if (frameCounter % 10 > 5) {
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(x, y, x + tickWidth, y);
        }
    }

    static void setSlotIfSet(int[] slots, int value) {
        if (value != -1)
            slots[0] = value;
    }

    static void initLevelSlots() {
        /* Fill the code and icon slots, then pick the name labels */
        fillRandomSlots(codes, cardStats[26], 16);
        fillRandomSlots(iconIndex, 4, 4);
        pickDifficultyLabels();
    }

    static void fillRandomSlots(int[] slots, int from, int to) {
        /* Fill slots 1..3 with random values, skipping slots blocked by flags */
        for (int i = 1; i < 4; i++)
            slots[i] = -1;

        if (getGameState() == 1 && from < to) {
            int pick = randomInt(0, 4);
            if (pick > 0) {
                /* Re-roll if slot is blocked by flag */
                for (; (isFlag8() && (pick == 1 || pick == 3))
                                || (isFlag16() && pick == 1); pick = randomInt(1, 4)) {
                }
                /* Re-roll until isUnlockClear holds for the value */
                do {
                    slots[pick] = randomInt(6, to);
                } while (!isUnlockClear(slots[pick]));
            }
        }

        for (int i = 1; i <= 3; i++) {
            if (slots[i] != -1) {
                continue;
            }
            if ((isFlag8() && (i == 1 || i == 3)) || (isFlag16() && i == 1)) {
                continue;
            }
            slots[i] = randomInt(0, to);
            /* Re-roll until isUnlockClear fails for the value and it is unique */
            for (int j = i - 1; j >= 0;) {
                if (!isUnlockClear(slots[i]) && slots[i] != slots[j]) {
                    j--;
                } else {
                    slots[i] = randomInt(0, to);
                    j = i - 1;
                }
            }
        }
    }

    static void pickDifficultyLabels() {
        /* Pick 3 distinct random text IDs for the current difficulty, store the strings in playerNames[1..3] */
        int[] picks = {-1, -1, -1};
        int low;
        int high;

        if (difficulty == 0) {
            low = 0x93;
            high = 0xa2;
        } else if (difficulty == 1) {
            low = 0xa2;
            high = 0xac;
        } else {
            low = 0xac;
            high = 0xb1;
        }

        for (int i = 0; i < picks.length; i++) {
            picks[i] = randomInt(low, high);
            /* Reject duplicate picks */
            for (int j = i - 1; j >= 0;) {
                if (picks[i] == picks[j]) {
                    picks[i] = randomInt(low, high);
                    j = i - 1;
                } else {
                    j--;
                }
            }
        }

        for (int i = 0; i < picks.length; i++) {
            playerNames[i + 1] = getString(picks[i]);
            if (playerNames[i + 1] == null) {
                playerNames[i + 1] = "";
            }
        }
    }

    /* Draw text with auto word-wrapping; supports <N...> colour tags and ~ for a leading icon */
    static boolean drawWrappedText(Graphics graphics, Sprite font, String text,
                                         int x, int y, int flags, int defaultColor,
                                         int wrapWidth, int startLine, int maxLines,
                                         int lineSpacing) {
        if (text == null) {
            return true;
        }

        wrapText(text, wrapWidth, font);
        if (lineCount <= 0) {
            return true;
        }

        int lineH = font.getAscent() + font.getDescent();
        if ((flags & 2) != 0) {
            y = y - ((((lineH + lineSpacing) * lineCount) / 2) - lineSpacing) / 2
                            + ((lineH + lineSpacing) >> 1);
        } else if ((flags & 32) != 0) {
            y -= (((lineH + lineSpacing) * lineCount) / 2) - lineSpacing;
        }

        int startIdx = lineRanges[startLine << 1];
        int endIdx = Math.min((startLine + maxLines - 1) << 1, lineCount - 2);
        int drawState = 0;
        int tagCount = 0;

        for (int i = startLine << 1; i <= endIdx; i += 2) {
            int txtEnd = lineRanges[i + 1];
            if (txtEnd >= lineRanges[lineCount - 1]) {
                txtEnd = lineRanges[lineCount - 1] - 1;
            }
            if (wrapLimit >= 0 && txtEnd - startIdx > wrapLimit) {
                txtEnd = startIdx + wrapLimit;
                drawState = 1;
            }
            int txtStart = lineRanges[i];

            /* Parse color/icon codes for this line */
            if (drawingSprite && txtStart <= txtEnd) {
                int[] colorStart = new int[20];
                byte colorCount = 0;
                int[] colorIndex = new int[10];
                int totalWidth = 0;
                String src = text.substring(txtStart, txtEnd);
                char[] chars = src.toCharArray();
                int hasColor = 0;
                int hasIcon = 0;

                for (int ci = 0; ci < chars.length; ci++) {
                    if (chars[ci] == '<') {
                        colorStart[colorCount * 2] = ci + 2;
                        colorIndex[colorCount] = chars[ci + 1] - 48;
                        chars[ci] = '^';
                        chars[ci + 1] = '^';
                        if (src.charAt(ci) == '<') {
                            hasColor = 1;
                        } else {
                            tagPositions[tagCount++ % 3] = y - 7;
                        }
                    } else if (src.charAt(ci) == '>') {
                        colorStart[colorCount * 2 + 1] = ci - 1;
                        colorCount++;
                        chars[ci] = '^';
                    } else if (chars[ci] == '~') {
                        hasIcon = 1;
                        chars[ci] = '^';
                    } else if (chars[ci] != '\n' && chars[ci] != '^') {
                        totalWidth += font.charWidth(
                                src.charAt(ci));
                    }
                    if (totalWidth > wrapWidth && chars[ci] == ' ') {
                        chars[ci] = '\n';
                    }
                }

                /* Calculate draw position */
                int drawX = x;
                int alignment = flags;
                if ((alignment & 1) != 0) {
                    drawX = x - CENTER_X + (SCREEN_WIDTH - totalWidth) / 2;
                    alignment &= ~1;
                } else if ((alignment & 8) != 0) {
                    drawX = x - totalWidth;
                    alignment &= ~8;
                }
                alignment |= 4;

                if (hasIcon != 0) {
                    sprites[8].drawFrame(graphics, 0xd, drawX, y, 0);
                }

                byte segment = 0;
                for (int ci = 0; ci < chars.length; ci++) {
                    if (hasColor != 0) {
                        if (ci >= colorStart[segment * 2]
                                        && ci <= colorStart[segment * 2 + 1]) {
                            font.setFrame(colorIndex[segment]);
                        } else {
                            if (ci == colorStart[segment * 2 + 1] + 1
                                            && colorStart[segment * 2 + 1] != 0) {
                                segment++;
                            }
                            font.setFrame(defaultColor);
                        }
                    } else {
                        font.setFrame(defaultColor);
                    }

                    if (chars[ci] != '^') {
                        Sprite.setSubstring(ci, ci + 1);
                        font.drawChars(graphics, null, chars, drawX, y, alignment,
                                true);
                        Sprite.setSubstring(-1, -1);
                        drawX += font.charWidth(chars[ci]);
                    }
                }
            } else {
                drawText(font, defaultColor, text, x, y, flags,
                        txtStart, txtEnd);
            }

            if (drawState != 0) {
                break;
            }
            y += lineH + lineSpacing;
        }

        /* Scrolling wrap: animate char-by-char reveal */
        if (!keepWrap && wrapLimit >= 0) {
            if (drawState != 0) {
                wrapLimit++;
            } else {
                wrapLimit = -1;
            }
        }

        Sprite.setSubstring(-1, -1);
        return startLine + maxLines >= lineCount / 2;
    }

    /* Total height of the given number of text lines */
    static int measureLine(Sprite font, int lineHeight, int lines) {
        return (font.getAscent() + font.getDescent() + lineHeight) * lines;
    }



    // Stores the positions of the delimiters between start and end; returns the number of segments
    static int findDelimiters(String text, int start, int end, char[] delimiters, int[] positions) {
        int k = 0;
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
        if (wrappedText != null && wrappedText.equals(s) || s == null)
            return;
        wrappedText = s;
        char[] lineChars = {'\n', '^'};
        int j = findDelimiters(s, 0, s.length(), lineChars, lineBreaks);
        int k = 0;
        for (int i1 = 0; i1 < j; i1++)
            if (lineBreaks[i1 + 1] - lineBreaks[i1] == 0) {
                lineRanges[k++] = -2;
                lineRanges[k++] = -2;
            } else {
                int j1 = lineBreaks[i1] + 1;
                char[] wordChars = {' ', '^'};
                int k1 = findDelimiters(s, lineBreaks[i1] + 1, lineBreaks[i1 + 1], wordChars, spacePositions);
                int l1 = 0;
                for (int i2 = 0; i2 < k1; i2++) {
                    int j2 = spacePositions[i2 + 1];
                    boolean flag1 = false;
                    if (j2 < s.length() && j2 >= 0) {
                        char c1 = s.charAt(j2);
                        if (c1 != ' ' && c1 != '\n' && c1 != '^') {
                            flag1 = true;
                            j2++;
                        }
                    }
                    l1 += sprite.charWidth(' ') + measureWord(sprite, s, spacePositions[i2] + 1, spacePositions[i2 + 1]);
                    if (i2 < k1 - 1) {
                        if (l1 + sprite.charWidth(' ') + measureWord(sprite, s, spacePositions[i2 + 1] + 1, spacePositions[i2 + 2]) > width) {
                            l1 = 0;
                            lineRanges[k++] = j1;
                            lineRanges[k++] = j2;
                            j1 = j2 + 1;
                            if (flag1)
                                j1--;
                        }
                    } else {
                        j2++;
                        lineRanges[k++] = j1;
                        lineRanges[k++] = j2;
                    }
                }

            }

        lineCount = k;
    }

    private static int measureWord(Sprite sprite, String s, int i, int j) {
        if (drawingSprite && s.substring(i, j).indexOf("<") == 0) {
            i += 2;
            j--;
        }
        Sprite.setSubstring(i, j);
        sprite.measureString(s, null);
        return Sprite.getTextWidth();
    }

    static void drawText(Sprite sprite, int palette, String s, int x, int y, int anchor, int start,
                         int end) {
        if (useCustomFont) {
            BaseCanvas.setColor(fontTable[palette]);
            BaseCanvas.drawSystemString(s, x, y, anchor);
        } else {
            Sprite.setSubstring(start, end);
            sprite.setPalette(palette);
            sprite.drawString(BaseCanvas.graphics, s, x, y, anchor);
        }
    }

    static void resetState() {
        flagsA = 0;
        flagsB = 1;
        flagsC = 63;
        flagsD = 0;
        flagsE = 3;
        flagsF = 1;
        for (int i = 0; i < 30; i++)
            counters[i] = 0;

        updateStat(26, -1);
        updateStat(25, -1);
    }

    static void recordEvent(int i, int j) {
        eventLog[eventCount][0] = i;
        eventLog[eventCount][1] = j;
        eventCount++;
    }

    static void clearEvents() {
        eventCount = 0;
        eventIndex = 0;
        for (int k = 0; k < 10; k++) {
            for (int i = 0; i < 2; i++)
                eventLog[k][i] = -1;

        }
    }

    static void progressEvent(int i, int j) {
        if (eventRequirements[i] == -1 || getGameState() == eventRequirements[i]) {
            if (i == 5) {
                counters[i]++;
                countersDirty = true;
            }
            if (getGameState() == 3)
                return;
            countersDirty = true;
            if (i == 27)
                counters[i] = j;
            else if (i == 23 || i == 22)
                counters[i] = j;
            else if (i == 19)
                flagsF |= 1 << j;
            else if (i == 24) {
                if (isPerfectRound())
                    counters[i]++;
            } else if (i == 26) {
                if (players[0].getRank() == 1
                        && isMatchWon())
                    counters[i]++;
            } else if (i == 21) {
                int k = players[0].getRank();
                counters[i] = k;
            } else if (i >= 10 && i <= 14) { // 10-14
                counters[i]++;
                for (int l = 10; l <= 14 && counters[l] != 0; l++)
                    if (l == 14)
                        progressEvent(15, -1);

            } else {
                counters[i]++;
            }
        }
    }

    static void resetCounter(int i) {
        if (eventRequirements[i] == -1 || getGameState() == eventRequirements[i])
            counters[i] = 0;
    }

    private static void unlockItem(int i) {
        flagsA |= 1 << i;
        if (noticeSprites[noticeCount] == null) {
            noticeSprites[noticeCount] = new Cursor();
            noticeSprites[noticeCount].setSprite(sprites[14]);
        }
        noticeSprites[noticeCount].setAnimation(i, 1);
        noticeCount++;
        if (noticeSprite == null) {
            noticeSprite = new Cursor();
            noticeSprite.setSprite(sprites[12]);
            noticeSprite.setPosition(Layout.CENTER_X, Layout.CENTER_Y);
        }
        noticeSprite.setAnimation(16, 1);
        hasNotice = true;
    }

    static void resetNoticeQueue() {
        noticeCount = 0;
        noticeIndex = 0;
    }

    private static boolean isItemBlocked(int i) {
        return false;
    }

    private static void setStageDone(int i) {
        flagsB |= 1 << i;
        updateStat(25, -1);
    }

    private static boolean isStageUndone(int i) {
        return (flagsB & 1 << i) == 0;
    }

    private static void setUnlockBit(int i) {
        flagsC |= 1 << i;
        updateStat(26, -1);
        if (cardStats[26] != 16)
            return;
        progressEvent(20, 1);
        unlockItem(23);
    }

    private static boolean isUnlockClear(int i) {
        return (flagsC & 1 << i) == 0;
    }

    private static void setDisabledBit(int i) {
        flagsE |= 1 << i;
    }

    private static boolean isDisabledClear(int i) {
        return (flagsE & 1 << i) == 0;
    }

    private static void triggerAction(int i) {
        if (isBitSet(i) || getGameState() == 3)
            return;
        if ((i == 9 || i == 8) && allowExtras == false)
            return;
        usedMask |= 1 << i;
        lastAction = i;
        cardIndex2 = 0;
        actionPending = true;
    }

    private static boolean isBitSet(int i) {
        return (usedMask & 1 << i) != 0;
    }

    static void setPaused(boolean flag) {
        clearEvents();
        for (int i = 0; i < eventTable.length; i++) {
            int j = eventTable[i][0];
            int k = eventTable[i][1];
            int l = eventTable[i][2];
            int i1 = eventTable[i][3];
            int j1 = eventTable[i][4];
            if (i1 == 0 && isItemBlocked(j1)) {
                if (j == 19) {
                    int k1 = 6;
                    for (int l1 = 0; l1 < k1
                            && (flagsF & 1 << l1) != 0; l1++)
                        if (l1 == k1 - 1)
                            unlockItem(j1);

                } else if (j == 4) {
                    if (counters[j] >= k && getGameState() == l)
                        unlockItem(j1);
                } else if (counters[j] >= k)
                    unlockItem(j1);
            }
            if (flag)
                continue;
            if (i1 == 1 && counters[j] == k && isRoundWon()
                    && (l == -1 || difficulty == l)
                    && isStageUndone(j1)) {
                setStageDone(j1);
                recordEvent(i1, j1);
            } else if (i1 == 2 && round.state == 0 && findFreeSlot() != -1) {
                recordEvent(i1, findFreeSlot());
                setUnlockBit(findFreeSlot());
            } else if (i1 == 4 && isRoundWon() && levelIndex == maxDeal - 1
                    && isDisabledClear(2)) {
                setDisabledBit(2);
                recordEvent(i1, 2);
            }
        }

        resetNoticeQueue();
    }

    static int findFreeSlot() {
        for (int i = 1; i < 4; i++)
            if (isUnlockClear(codes[i]) && codes[i] != -1)
                return codes[i];

        return -1;
    }

    public static void setClearCount(int i) {
        clearCount = i;
    }

    private static final void resetNewGame(int i) {
        difficulty2 = 2;
        scoreTotal = 0;
        hasPlayerBlock = false;
        allowExtras = true;
        usedMask = 0;
        clearCount = 0;
        difficulty = 0;
        levelIndex = 0;
        attempts = 0;
        resetPlayers();
        for (int j = 0; j < 27; j++)
            cardStats[j] = 0;

        resetState();
        setGameState(1);
        saveState(saveBuffer, i);
        setGameState(0);
    }

    // Layout: 3 header bytes, then one 312-byte block per save slot
    public static final void saveState(byte[] data, int slot) {
        int pos = 0;
        data[pos++] = (byte) (firstRun ? 1 : 0);
        data[pos++] = colorChoice;
        data[pos++] = itemCount;
        int j1 = pos + slot * 312;
        data[j1++] = (byte) difficulty2;
        writeInt(data, j1, scoreTotal);
        j1 += 4;
        data[j1++] = (byte) (hasPlayerBlock ? 1 : 0);
        data[j1++] = (byte) (allowExtras ? 1 : 0);
        writeInt(data, j1, usedMask);
        j1 += 4;
        if (bonusStage == 9) {
            if (playerNames[0] == null)
                writeString(data, j1, "      ", 6);
            else
                writeString(data, j1, playerNames[0], 6);
        }
        j1 += 6;
        if (bonusStage == 9)
            data[j1] = (byte) codes[0];
        j1++;
        if (bonusStage == 9)
            data[j1] = (byte) iconIndex[0];
        j1++;
        writeInt(data, j1, flagsA);
        j1 += 4;
        writeInt(data, j1, flagsB);
        j1 += 4;
        writeInt(data, j1, flagsC);
        j1 += 4;
        writeInt(data, j1, flagsD);
        j1 += 4;
        writeInt(data, j1, flagsF);
        j1 += 4;
        for (int k = 0; k < 30; k++) {
            writeInt(data, j1, counters[k]);
            j1 += 4;
        }

        for (int l = 0; l < 27; l++) {
            writeInt(data, j1, cardStats[l]);
            j1 += 4;
        }

        data[j1++] = (byte) clearCount;
        if (getGameState() == 1) {
            data[j1++] = (byte) flagsE;
            data[j1++] = (byte) difficulty;
            data[j1++] = (byte) levelIndex;
            data[j1++] = (byte) attempts;
            for (int i1 = 1; i1 < 4; i1++) {
                if (playerNames[i1] != null)
                    writeString(data, j1, playerNames[i1], 6);
                else
                    writeString(data, j1, "      ", 6);
                j1 += 6;
                data[j1++] = (byte) codes[i1];
                data[j1++] = (byte) iconIndex[i1];
            }

            for (int j2 = 0; j2 < 4; j2++) {
                writeInt(data, j1, pendingScores[j2]);
                j1 += 4;
            }

        }
    }

    public static final void loadState(byte[] data, int slot) {
        int pos = 0;
        int j1;
        firstRun = data[pos++] == 1;
        colorChoice = data[pos++];
        itemCount = data[pos++];
        if (slot == -1)
            j1 = pos + colorChoice * 312;
        else
            j1 = pos + slot * 312;
        difficulty2 = data[j1++];
        scoreTotal = readInt(data, j1);
        j1 += 4;

        hasPlayerBlock = data[j1++] == 1;

        allowExtras = data[j1++] == 1;

        usedMask = readInt(data, j1);
        j1 += 4;

        playerNames[0] = readString(data, j1, 6);
        playerNames[0] = playerNames[0].trim();
        j1 += 6;

        codes[0] = data[j1++];

        iconIndex[0] = data[j1++];

        flagsA = readInt(data, j1);
        j1 += 4;

        flagsB = readInt(data, j1);
        j1 += 4;

        flagsC = readInt(data, j1);
        j1 += 4;

        flagsD = readInt(data, j1);
        j1 += 4;

        flagsF = readInt(data, j1);
        j1 += 4;

        for (int k = 0; k < 30; k++) {
            counters[k] = readInt(data, j1);
            j1 += 4;
        }

        for (int l = 0; l < 27; l++) {
            cardStats[l] = readInt(data, j1);
            j1 += 4;
        }

        clearCount = data[j1++];
        flagsE = data[j1++];
        difficulty = data[j1++];
        levelIndex = data[j1++];
        attempts = data[j1++];
        for (int i1 = 1; i1 < 4; i1++) {
            playerNames[i1] = readString(data, j1, 6);
            playerNames[i1] = playerNames[i1].trim();
            j1 += 6;
            codes[i1] = data[j1++];
            iconIndex[i1] = data[j1++];
        }

        for (int j2 = 0; j2 < 4; j2++) {
            pendingScores[j2] = readInt(data, j1);
            j1 += 4;
        }
    }

    // action 0 saves a slot, 1 loads a slot, 2 deletes a slot
    public static void manageRecord(int action, int slot, boolean flag) {
        if (action == 0) {
            saveState(saveBuffer, slot);
            if (flag)
                saveRecordStore(true);
        } else if (action == 1) {
            if (flag)
                saveRecordStore(false);
            loadState(saveBuffer, slot);
            exitRequested = true;
        } else if (action == 2) {
            if (slot < itemCount - 1)
                System.arraycopy(saveBuffer, 3 + (slot + 1) * 312, saveBuffer,
                        3 + slot * 312,
                        312 * ((itemCount - 1) - slot));
            manageRecord(1, 0, false);
            if (colorChoice >= slot && colorChoice > 0)
                colorChoice--;
            if (itemCount > 0)
                itemCount--;
            manageRecord(0, 0, true);
        }
    }

    public static void loadSlots() {
        for (int i = 0; i < itemCount; i++) {
            manageRecord(1, i, false);
            itemNames[i] = playerNames[0];
            itemIconIds[i] = codes[0];
            itemTypes[i] = iconIndex[0];
            itemCounts[i] = pendingScores[0];
            itemSubtypes[i] = difficulty;
            itemRarities[i] = clearCount;
        }

    }

    static void writeByte(byte[] data, int i, byte value) {
        data[i] = (byte) (value & 255);
    }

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
            if (store.getNumRecords() <= 0) {

                if (!flag)
                    resetNewGame(0);
                store.addRecord(saveBuffer, 0, 939);

            } else if (flag) {

                store.setRecord(1, saveBuffer, 0, 939);

            } else {

                saveBuffer = store.getRecord(1);
            }
        } catch (Exception exception) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
    }

    public static void setPaused2(boolean flag) {
        menuActive = flag;
    }

    public static boolean isPaused() {
        return menuActive;
    }

    public static boolean isEngineReady() {
        return BaseCanvas.engineReady;
    }

    public void pauseGame() {
        if (bonusStage == 14 && !actionPending && gameState != 2 && gameState != 9) {
            setNextState(13);
        } else {
            stopSound(0);
        }
        super.pauseGame();
    }

    public void resumeGame() {
        super.resumeGame();
        if (bonusStage == 13) {
            return;
        }
        if (resumePending) {
            if (!ScreenSize.active) {
                Cursor.stop(0);
            } else if (pendingSound >= 0) {
                playSound(0, pendingSound, false);
                pendingSound = -1;
            }
            resumePending = false;
        }
        if (bonusStage == 3 || bonusStage == 6 || bonusStage == 5) {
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
        bonusStage = 1;
    }

    public void enterFullScreen() {
        ((Canvas) GloftUNOG.game).setFullScreenMode(true);
        ((Canvas) this).repaint();
        super.enterFullScreen();
    }

    public void paint(Graphics g) {
        if (bonusStage < 2) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 320, 320);
            if (!offscreenReady) {
                offscreenImage = Image.createImage(320, 320);
                offscreenReady = true;
            }
            offscreenGraphics = offscreenImage.getGraphics();
            paintIfPortrait(g);
        } else {
            offscreenGraphics = g;
        }
        super.paint(offscreenGraphics);
    }

    public void updateTick() throws Exception {
        if (paintIfPortrait(BaseCanvas.graphics)) {
            return;
        }
        update();
        postUpdate();

    }


    public static void drawParticles(Graphics g) {
        if (Effects.cursor == null) {
            Effects.cursor = new Cursor();
        }
        Effects.cursor.sprite = sprites[51];
        if (Effects.list == null) {
            Effects.list = new Effects[5];
            for (int i = 0; i < 5; i++) {
                Effects.list[i] = new Effects(i % 4);
            }
        }
        int x = (Effects.nextRandom(1800) >> 2) + 150 + 1;
        int y = (Effects.nextRandom(64) >> 1) + 32 + 1;
        Effects.count++;
        for (int i = 0; i < 5; i++) {
            if (Effects.list[i].done && Effects.count > 4) {
                Effects.list[i].start(x, y, Effects.nextRandom(3) == 0);
                Effects.count = 0;
            }
            Effects.list[i].update();
        }
        Effects.cursor.update(BaseCanvas.frameTime);
        if (Effects.cursor.isFinished()) {
            int animation = Effects.nextRandom(13);
            Effects.cursor.setAnimation(animation, 1);
        }
        for (int i = 0; i < 5; i++) {
            Effects.list[i].draw(g);
        }
    }

    public static void clearBackdrop() {
        Effects.cursor = null;
    }


	
	


    /** Seat of the board that went out last (Board.resetChoice). */
    static int finishedSeat = -1;

    /** Draws one frame at once, the last one before the MIDlet is destroyed. */
    public void forceDraw() {
        repaint();
        serviceRepaints();
    }

    /** Dims the stage under the pause menu with dark scanlines. */
    static void drawPauseBackground(Graphics g) {
        g.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
        g.setColor(0);
        for (int y = 0; y < Layout.SCREEN_HEIGHT; y += 2) {
            g.drawLine(0, y, Layout.SCREEN_WIDTH, y);
        }
    }

    /** Adds n to the stacked draw cost. */
    public static void addMoveCost(int n) {
        movePoints += n;
    }

    /** The player has reached the target score. */
    static boolean isMatchWon() {
        return pendingScores[0] >= scoreLimit;
    }

    /** The player won the match in one round, from no score. */
    static boolean isPerfectRound() {
        return isMatchWon() && prevScores[0] == 0;
    }

    /** A new game starts every seat from no score. */
    static void resetPlayers() {
        for (int i = 0; i < 4; i++) {
            pendingScores[i] = 0;
            prevScores[i] = 0;
        }
    }

    /** The next frame redraws the whole screen. */
    static void resetScreen() {
        BaseCanvas.fullRepaint = true;
    }
}
