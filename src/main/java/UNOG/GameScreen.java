package UNOG;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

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

    public static int initStage;
    /**
     * -9999 matches no stage, so updateState only writes debug lines until a real stage is set.
     */
    public static int bonusStage = -9999;
    public static int counter2;
    public static boolean paused2;
    public static boolean stateEntering;
    public static int animTick2;
    public static int elapsedTicks;

    public static boolean running = true;

    public static int lastAction2;
    public static int transitionTick;
    public static int cardPosition;

    public static int cursorY2;
    public static int cursorX3;
    public static boolean isWaiting;
    public static boolean paused3;
    public static boolean transitionLocked;
    public static boolean isFading;
    public static boolean isSelecting;
    public static boolean isScoring;
    public static String statusText = "";
    public static int animFrame;


    public static boolean firstRun = true;

    public static int[] menuItemIds = {0, 2, 4, 5, 6, 13};
    public static int lastMenuItem = -1;
   
	public static int cursorIndex = -1;
    public static boolean dialogOpen = false;

   

    static Cursor cursorSprite;
	 static Cursor mainMenu;
	
    public static int[] cardCounts = new int[12];

    public static int[] cardSource;
    public static int[] cardValues = new int[30];

    public static int dealCount;

    public static int cursorIndex2;
    public static int scrollOffset;
    public static int cardCount;
    public static int menuScroll;
    
    public static int cellCost;

    public static int[] columnOffsets = {115, 111, 104, 94, 77};
   static Cursor leftArrow;
    static Cursor bannerLayer;
    public static int cardIndex;

   public static final int[] buttonIds = {41, 42, 63, 37, 66, 48, 49, 51, 53};
    public static final int[] altFrameIds = {63, 64};
    public static final int[] attackFrames = {134, 137, 140, 143, 68};
    public static final int[] coinSprites = {68, 65, 69};
    public static final int[] actionIds = {86, 65, 69};
    public static final int[] bonusIds = {415, 416};
    public static final int[] badgeSprites = {74, 75, 76};
    public static final int[] blockedCards = {41, 87, 48, 89, 49, 53};
    public static final int[] frameIds = {25, 26};
    public static final int[] arrowSprites = {20, 21};
    public static final int[] reverseCodes = {24, 394, 395};
    public static final int[] pairCodes = {24, 394};
    public static final int[] squadIds = {397, 398, 399, 400};
       public static int menuSpacing = 80;
    
	 static int minIndex = 1;
	    static int maxIndex = 1;
    static String messageText;
    public static boolean battleStarted;
    public static int buttonHeight = 15;
    public static int buttonWidth = 90;

    public static boolean showHints = true;

    public static int pendingRoute;
    
    
    public static int elapsedMs;

    public static boolean paused;
    public static boolean hasPendingRoute;
    public static long lastTickMs = 0L;
 public static long startTickMs = 0L;
    public static boolean forceDraw = false;
    public static boolean needsRefresh = false;
    public static int screenMode;
    public static int commandCode;
    
    public static String commandName;

    public static int selectedOption;
    public static boolean hasBonus;
    public static int lineHeight;
    public static int originalOption;
    public static boolean soundAllowed;
    public static long lastSoundTime;
    public static long lastSoundId;

    public static int keySeqAIndex = 0;
    public static int[] keySeqA = {7, 15, 13, 9};
    public static String[] achievementLabels = {"1 -- WIN", "2 -- LOSE", "*--UNLOCK ACHIEVE", "3--UNLOCK OTHER", "7/9ACHIEVEMENTINDEX"};
    public static boolean cheatUnlocked = false;
    public static boolean showDebugOverlay = false;
    public static int achievementIndex = 0;
    public static int keySeqBIndex = 0;
    public static int[] keySeqB = {7, 9, 13, 15};


    static int panelStep;
    public static int panelOffset;
    public static int[] panelBounds = new int[4];
    public static int[] savedSeatTypes = {0, 0, 0, 0};
    
 
	    public static boolean firstFrame = true;
	    public static boolean needsRedraw = true;
	
	
    public static int difficulty2;
    public static int scoreTotal;
    
    public static int textYOffset = 45;

    static int pageIndex = 1;
    static int pageCount = 0;

    static String[] labels;
    public static int scrollIndex;
   /**
    * Every row has four entries except row 13, which has eight, so code reading it by row must not
    * assume a fixed width.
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

 
  
 static Cursor countPanel;
 static Cursor detailCursorCursor;
    public static ActorList[] cardDecks = new ActorList[4];
    public static ActorList drawDeck;
    public static ActorList discardDeck;
    public static Actor activeDialog;
    
    // Buffer invisible i el seu Graphics
    public static Image backBuffer = Image.createImage(320, 240);
    public static Graphics backGraphics = null;
    public static Board[] players = new Board[4];
    public static int gameState;
    public static int cursorX;
    public static int chosenMove;
    public static int activePlayerIndex;
    public static boolean clockwise = true;
    public static boolean skipNextTurn = false;
    public static int animationTicks;
    public static Cursor commandBar;
    public static Cursor helpLayer;
    public static String notice;
    public static int noticeTimer;
    public static boolean turnEnded, canAct, gameOver;
    public static int difficulty;
    public static boolean confirmPending = false;
    public static boolean blocked = false;
    public  static boolean hasPlayerBlock = false;
    public  static boolean allowExtras = true;
    public static int[][] seatPositions = new int[4][2];
    public static int animPhase;
    public static int animTick;
    public static boolean hasNotice = false;
    public static Cursor noticeSprite;
    public static int usedMask;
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
    public static int cardIndex2 = 0;
    public static int lastAction = 0;
    public static boolean actionPending = false;
    public static int menuTimer;
    public static boolean flipSide;
    static int slotTimer = 0;
    static int lastPlayer = -1;
      static int activeUnitIndex = 0;
    public static int nextState;
    public static int rotationIndex;
    public static int[] playerCardLimits = new int[4];
    public static boolean pendingWarning;
    public static Cursor labelWidget;
    public static int cardTimer = -1;
    public static int movePoints = 0;
    public static final int[] teamColors = {808908, 377345, 13044486, 13285120};
    public static int countdown = -1;
    public static Cursor rightBar;
    public static int idleTimer = -1;
    public static int phase;
    public static int phaseTimer;

    public static Cursor bottomBar;

    public static int cooldown;
    public static boolean pendingLoad;
    public static int menuStep;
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
    static int cardLeft, cardRight;
    public static Board activePlayer;
    static Cursor statusBar;
    static int[] pendingScores = new int[4], prevScores = new int[4];
    static int[] playerOrder = {0, 1, 2, 3};
    public static boolean autoMode;
    public static int gameState2;
    public static int levelIndex;
    static int scoreLimit = 250;

    static int flags;

    static int moveCounter = 0;
    public static boolean moveDone = false;
    public static int selectedCard = -1, hoverCard = -1;
    static int maxDeal = 15, maxTries = 5, attempts;

    public static int[] difficultyTable = {
        8, 8, 16, 16, 17, 18, 20, 32, 33, 34, 36, 35, 38, 37, 39};
    static int inputPhase = -1;
    public static String[] playerNames = new String[4];
    public static int[] codes = new int[4];

    public static int[] iconIndex = new int[4];
    public static int cursorPos;
    public static Cursor cursorSprite2, okSprite;
    public static boolean wrongCode;
    public static String inputText = "";
    public static int maxInputLength = 6;
    /**
     * Six spaces, the same as maxInputLength.
     */
    public static String blankText = "      ";
    public static int inputKey = 0;
    /**
     * Static initialisers run in order, so columnOffsets is already set here: 115 + 1 = 116.
     */
    static int titleOffset = columnOffsets[0] + 1;

    static int pendingFlag;

    static boolean fastRequested;
    static int genericFocus2;
    static Cursor leftBar, rightBar2;
    static int pageIndex2;
    static boolean unoCalled = false;

    
    public static int[] cardStats = new int[27];
    public static char[] textBuffer;
    
    public static String textValue;
    public static int rowIndex;
     public static int textOffset;
     public static int rowOffset;
    static int tickWidth = 10; 
	
	public static int[] lineRanges = new int[400];
    
    public static int lineCount;
    
    public static String wrappedText;

    static int[] lineBreaks = new int[200];

    static int[] spacePositions = new int[200];

    static int wrapLimit = -1;

    static boolean drawingSprite = false;

    public static int[] tagPositions = {0, 0, 0};

    static int flagsA, flagsB, flagsC, flagsD, flagsE, flagsF;
    static int[][] eventLog = new int[10][2];

    public static int[] counters = new int[30];

    static boolean countersDirty = false;
    static int noticeCount = 0;

    static int noticeIndex = 0;

    static Cursor[] noticeSprites = new Cursor[5];
     static final int[] eventRequirements = {-1, -1, 1, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            1, -1, -1, -1, -1, -1, -1, -1};

     /**
      * Each row has five columns; the last row is -1 everywhere except column 3.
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

    static int eventCount = 0, eventIndex = 0;

    static byte[] saveBuffer = new byte[0x3AB];
    static byte colorChoice = 0;

    static byte itemCount;
    static int clearCount;

    public static boolean exitRequested = false;
    static String[] itemNames = new String[3];
    static int[] itemIconIds = new int[3];
    static int[] itemTypes = new int[3];
    static int[] itemCounts = new int[3];
    static int[] itemSubtypes = new int[3];
    static int[] itemRarities = new int[3];

    public static boolean keepWrap;

    public static Image[] backgrounds;
    public static Sprite[] sprites;

    static Cursor pointerTop;
  
    static Cursor bottomBar2;
    static Cursor cursor;
    public static String displayText;

    public static int gameSpeed;
   
    public static long phaseStartMs;
    static boolean useCustomFont = false;
    static int[] fontTable;

    public static boolean menuActive = false;
    public static int pendingIndex = -1;
    public static boolean pendingNotice;
    public static boolean listDrawn = false;

    static int[] pendingIds = null;

    public static MIDlet midlet;

    private Image offscreenImage;
    private Graphics offscreenGraphics;
    private boolean offscreenReady = false;

    /**
     * Si la pantalla està en vertical, pinta l'avís de rotar.
     * @param g
     * @return cert si està en vertical
     */
    public boolean paintIfPortrait(Graphics g) {
	// A square screen counts as landscape; only height strictly greater than width shows the
	// prompt. The return value lets the caller skip its normal paint.
	if (getHeight() > getWidth()) {
            portraitMode = true;
            Cursor.stopAll();
            paintRotatePrompt(g);
        } else {
            portraitMode = false;
            // rotatePromptShown is set by paintRotatePrompt, so the full repaint and the jump from
            // stage 14 to 13 happen once, on the first landscape frame after the prompt.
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
		    // The prompt uses the fixed 240x320 size, not getWidth/getHeight. Anchor 17 is
		    // HCENTER|TOP, and the lines are 15 px apart, starting at mid-height.
		    rotatePromptShown= true;
		    promptShown = true;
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
			// During name entry, lowercase letters 97..122 ('a'..'z') and -8 are stored raw and
			// returned before the mapping below; otherwise 'a', 'd', 'w', 'x', 's', 'c' and 'z'
			// would be turned into control codes.
			if((s>=97 && s<=122) || s==-8){
				inputKey = s;
				return;
			}
		}
		// Each control code has three sources: a negative key code from one range, one from
		// another range, and a letter. For example -4, -27 and 'd' (100) all give 4. Codes not
		// listed leave inputKey unchanged.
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
        
        // Any nonzero inputKey returns here, including one left over from an earlier press in the
        // same frame, so soft keys and '#'/'*' reach super.keyPressed only while no mapped key is
        // pending.
        if (inputKey != 0) {
			return;
		}

		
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
                break;
        }
	}
 
  
    /**
     * -1 in initStage and counter2 means no previous stage and no queued stage.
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
     * Only queues the change; the stage actually switches at the end of the current update, after
     * the old stage's exit phase.
     */
    public static void setNextState(int state) {
        counter2 = state;
        paused2 = true;
		if (state == 9) {
            resetTextBuffer();
        }
       
        // Stage 6 drops sprites 44..49 and loads sprite 7 from its pack only when it is not
        // already loaded, so the sprites array must hold at least 50 entries.
        if (state == 6) {
            for(int i=0;i<6;i++){
            sprites[44+i] = null;
        }
        if (sprites[7] == null) {
			BaseCanvas.openPack("/UNOG/7");
            // running stays false only while the pack is open and the sprite is loaded, and is set
            // back once the pack is closed.
            running = false;
            sprites[7] = createSprite(1, 1, true, true);
            sprites[7].setRegion(0, 0, -1, -1);
            sprites[7].load();
            BaseCanvas.closePack();
            running = true;    // continuem amb l'execució
        }
        }
    }
    public static void enterScreen(int a,int b,int customsState, int c,boolean lim){
         cellCost =  1;
         cursorX3  = a;
         cursorY2  = b;
        setGameState(customsState);
       addFlag(c,true);
      autoMode = lim;
             updateAnimation();
    }
    
     public static void createSpriteAt(int a,int b) {
          cursorX3  = a;
         cursorY2  = b;
		 	setNextState(4);
            updateAnimation();
        }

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
                dispatchPhase(p);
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
                // An unknown stage only writes debug lines; bonusStage is left as it was, so the
                // same lines repeat every call.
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
		// The enter phase runs before the first logic tick of a stage, so the stage initialises
		// before it updates. Both timers restart at zero for the new stage.
		if (stateEntering) {
            stateEntering = false;
            animTick2 = 0;
            elapsedTicks = 0;
            updateState(0);
        }
		  // While forceDraw is set, input is handled first, and the stage is painted under the
		  // pause background and menu only if forceDraw survives that and selectedOption is not 2.
		  if (forceDraw) {
            if (isEngineReady()) {
                selectedOption = 0;
            }
            handleInput();
            if (selectedOption != 2 && forceDraw) {
                updateState(2);
				setMenuActive(false);
                drawPauseBackground(BaseCanvas.screenGraphics);
                // The clip is reset to the full screen after the stage paint so the menu is not
                // cut by a clip the stage left behind.
                BaseCanvas.setClipRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                  drawMenu(BaseCanvas.screenGraphics);
              }
              // If handleInput cleared forceDraw, the clock is reset before the stage logic
              // resumes in the same frame.
              if (!forceDraw) {
                  BaseCanvas.resetClock();
				updateState(1);
              }
          } else {
            updateState(1);

            // The logic phase can set forceDraw; when it does, this frame skips the stage paint.
            if (!forceDraw) {
                 // forceDraw pot haver canviat en processar el teclat
                 updateState(2);
                drawPendingMenus(BaseCanvas.screenGraphics);
            }
          }
        // The exit phase (3) runs while bonusStage still holds the old stage. Only after that does
        // initStage keep the previous stage and bonusStage take the queued one, and stateEntering
        // makes the next update run the enter phase (0).
        if (paused2) {
            updateState(3);
            paused2 = false;

            stateEntering = true;
            initStage = bonusStage;
            bonusStage = counter2;
            counter2 = -1;
            // Entering stage 7 picks the mode from clearCount: 0 gives mode 0, 1 gives 2, and 2 or
            // more gives 4. A negative clearCount calls no setMode at all.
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
        // elapsedTicks adds frameMillis each frame, so it counts milliseconds, not frames;
        // animTick2 counts frames.
        elapsedTicks += BaseCanvas.frameMillis;
        /*
         * S'esborra el buffer de teclat
         */
        Cursor.updateAll();
	    // inputKey is cleared once per update, so a mapped key is seen for exactly one frame;
	    // several presses between two updates overwrite each other and the last one wins.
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
        // Values outside 0..7 leave cardPosition unchanged; for example 2 gives 2 and 0 gives 14.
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
        isSelecting = true;
        isScoring = true;
        isFading = true;
    }
      public static boolean checkTransition() {
        // Fires once: isWaiting is cleared and the target in cursorX3 is set to -1 after the
        // change is queued.
        if (isWaiting && paused3) {
            setNextState(cursorX3);
            isWaiting = false;
            cursorX3 = -1;

            // Scores are kept only when gameState2 is 1 and levelIndex is nonzero; any other
            // gameState2 also resets levelIndex to 0. The result is true whenever the change
            // fired.
            if (gameState2 != 1)
                levelIndex = 0;
            if (gameState2 == 1 && levelIndex != 0)
                return true;
	
            clearScores();

            return true;
        }
        return false;

    }
	
	

}
