package GILG;

import SellaNia.GloftGLMH;

import com.sprintpcs.media.Clip;
import com.sprintpcs.media.Vibrator;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that owns the game loop thread, screen-state dispatch and pause/resume handling. Most
 * state is static, and the single live canvas is kept in instance.
 */
public class GameCanvas extends Canvas implements Runnable
{
    public static GloftGLMH gameApp;
    /**
     * Stays true when GILG.GloftGILG cannot be loaded, so shutdown then goes through the GloftGLMH
     * cast.
     */
    private static boolean isGlApp = true;
    static GameCanvas instance;
    public static Thread gameThread;

    static boolean resumePending;
    static boolean musicPending;
    static boolean paused;

    static long deltaMs;
    static long startTime;
    static boolean dirty2 = false;
    static boolean dirty = false;

    static int pageState = 0;
    static int pageIndex = 0;
    static int lang = 0;

    private static RecordStore saveStore;

    private static int pendingDown;
    private static int pendingUp;

    int lastTick;

    static int resourceCount;
    static byte[][] resourceBlocks;
    static int musicVolume;
    static int bgmVolume;

    private static long sessionStamp = 0;

    final static int[] sectionStarts = {245, 252, 256, 261, 265, 268, 273, 276, 279};
    static String loadedResource;
    public static byte[][] bitmapData = new byte[1][];
    public static short[][] shortTables = new short[1][];

    static int[] bestScores;

    static String[] mimeTypes =
        {
            "audio/x-tone-seq", "audio/mp3", "audio/x-wav",
            "audio/midi", "audio/amr"
        };

    static int soundId = -1;
    static byte[][] soundData = null;

    static final int[] bonusKeys =
        {
            280, 281, 282, 283, 284, 285, 286, 287, 288
        };
  
    static int counter = 0;
    static boolean pieceSettled = false;
    static final int[] animSteps =
        {
            0, 5000, 1, 5000, 2, 7000
        };
    static int sfxIndex;
    static long soundStartTime = 0;

    public static Graphics graphics = null;
    static int exitCode;

    static int cursor = 0;
    int cursorDirection;


    static byte[][] pageData = new byte[3][];
    Sprite titleSprite;
    static boolean fadeFlag = false;
    Sprite[] extraSprites;
    static boolean musicOn = true;
    static int levelNumber;

    static int frameCounter;
    long lastTick2;

    String lastMessage;

    private static boolean vibrationOn = true;

    static Sprite activeSprite = null;


    static Clip clip;
    int frameIndex;

    static int backdropOffset = 0;

    CountdownTimer timer;
    static int gameState;
    static int delayTimer = 0;
    static int blinkTimer;
    static int fadeCounter;

    static Image logoImage = null;

    static int gameTimer;
    byte[] data;

    Sprite cursorSprite;

    static boolean soundOn = false;

    static int hasItemFlags;
    static int soundPlayTime = 0;

    /**
     * Six ints per entry, read as levels[cursor * 6 + k]. There are 45 entries, matching indices 0
     * to 44 in chapterRanges. Field 0 is added to 284 to pick a string. Field 3 is tested for 0
     * and 3 in adjustLoop. Field 5 divides 8000 in initTimer, so it must never be zero.
     */
    static final int[] levels =
        {
            2,
            10,
            60000,
            0,
            0,
            150,
            0,
            10,
            74000,
            0,
            -1,
            116,
            1,
            10,
            82000,
            0,
            -1,
            120,
            2,
            10,
            120000,
            0,
            -1,
            150,
            8,
            10,
            123000,
            1,
            1,
            122,
            3,
            10,
            80000,
            0,
            -1,
            123,
            4,
            10,
            81000,
            1,
            2,
            150,
            1,
            10,
            120000,
            0,
            3,
            120,
            0,
            10,
            120000,
            1,
            -1,
            116,
            9,
            10,
            120000,
            0,
            4,
            145,
            5,
            5,
            80000,
            2,
            -1,
            120,
            7,
            10,
            120000,
            0,
            -1,
            100,
            3,
            5,
            81000,
            3,
            5,
            123,
            6,
            5,
            82000,
            1,
            -1,
            140,
            10,
            10,
            120000,
            1,
            6,
            120,
            2,
            5,
            120000,
            2,
            -1,
            150,
            1,
            5,
            83000,
            1,
            7,
            120,
            4,
            5,
            82000,
            2,
            8,
            150,
            7,
            5,
            120000,
            1,
            -1,
            120,
            8,
            5,
            187000,
            3,
            9,
            122,
            0,
            5,
            120000,
            0,
            10,
            116,
            5,
            5,
            120000,
            1,
            -1,
            120,
            3,
            5,
            125000,
            0,
            11,
            123,
            2,
            5,
            186000,
            2,
            -1,
            150,
            9,
            5,
            120000,
            1,
            12,
            145,
            0,
            1,
            77000,
            2,
            -1,
            116,
            4,
            5,
            198000,
            3,
            13,
            150,
            6,
            1,
            82000,
            3,
            -1,
            140,
            1,
            1,
            83000,
            2,
            14,
            120,
            10,
            5,
            120000,
            3,
            -1,
            120,
            5,
            1,
            80000,
            0,
            15,
            120,
            3,
            1,
            134000,
            1,
            16,
            123,
            2,
            1,
            120000,
            2,
            -1,
            150,
            6,
            1,
            126000,
            1,
            -1,
            140,
            8,
            1,
            130000,
            1,
            17,
            122,
            7,
            1,
            179000,
            3,
            -1,
            100,
            4,
            1,
            198000,
            3,
            18,
            150,
            0,
            1,
            77000,
            2,
            -1,
            116,
            6,
            1,
            120000,
            1,
            -1,
            140,
            9,
            1,
            120000,
            1,
            19,
            122,
            2,
            1,
            81000,
            0,
            20,
            150,
            3,
            1,
            135000,
            1,
            -1,
            123,
            4,
            1,
            198000,
            2,
            21,
            150,
            5,
            1,
            185000,
            2,
            -1,
            120,
            10,
            1,
            180000,
            3,
            22,
            122
        };
    static int combo;
    static int bannerIndex;
    static AnimationTrack[] effects = new AnimationTrack[40];
    static int count;
    Sprite[] itemSprites;
    static int lastAction2 = -2;
    static int comboCount;
    int lastAction = -1;
    int chainCount2;
    static int cash;
    long elapsed;

    /**
     * Groups of three: a first and last entry index covering the 45 levels entries in blocks of
     * five, then a third value that rises by one per block.
     */
    final static int[] chapterRanges =
        {
            0, 4, 298, 5, 9, 299, 10, 14, 300, 15, 19, 301, 20, 24, 302, 25, 29, 303, 30, 34, 304,
            35, 39, 305, 40, 44, 306
        };
    final static int[] downloadSizes =
        {
            195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000
        };

    static int currentSoundIndex;

    static final int[] soundFormats = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    static final int[] mimeRemap = {3, 2, 3, 3, 4};
    static int selectedIndex = 0;
    static final int[] stepMarks = {0, 2, 10, 16, 29};
    static final int[][] keyMaskSets = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    static final int[] sectionOffsets = {0, 9, 18, 29};
    static final int[] layoutCoords = {0, 0, 0, 32, 120, 164, -1, 22, 187, 35, 106, 28, 190, 132, -1, 0, 181, 8, 0, 0, 0, 70, 120,
            169, 51, 70, 158, 70, 115, 65, 118, 128, 26, 0, 141, 1, 56, 0, 74, 84, 242, 200, 147, 118, 272, 94, 206, 88,
            238, 157, 116, 6, 234, 1};
    static int defaultBankSize = 20;
    static int animOffset = 0;
    static int animFrame = 0;
    static final int[][] menuDefs = {{-1, 116, 0, 85, -1, 86, -1, -1, -1, 82, 10, 80, 12, 81, 11, 84, -1},
            {0, 76, 1, 89, -1, 90, -1, 91, -1, 92, -1, 93, -1}, {0, 88, 2}, {-1, 313, 3}, {0, 329, 4}, {0, 331, 5},
            {-1, 326, 6}, {1, 79, 7}, {0, 79, 0, 398, 1, 399, 1, 400, 1},
            {7, 79, 0, 307, -1, 308, -1, 309, -1, 310, -1}, {0, 82, 10}, {0, 81, 11}, {0, 80, 12}, {0, 440, 13}};
    static boolean hasSave = false;
    static int scoreValue = 0;
    static int bestValue = 0;
    int bankSize;
    static boolean hasItems = false;
    Sprite selectedSprite;
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    static int menuCount;
    static int menuSelection = -1;
    static int menuTop;
    static int menuScroll = 0;
    static int spriteIndex;
    boolean spriteVisible;
    static int spriteFrame;
    boolean sceneDrawn = false;
    static int[] bonusValues;
    static int bonusCount;
    static int bonusIndex;
    static int bonusTimer;
    static int bonusScore;
    static int bonusState;
    static int highlightIndex;
    public static Sprite mainSprite;
    static Sprite[] sprites = new Sprite[27];
    Sprite overlaySprite;
    Sprite[] overlaySprites;
    long overlayTime;
    int overlayX;
    int overlayY;
    int overlayFrame;
    long frameTime;
    int frameCount;
    int[] frameData;
    static boolean soundLoaded = false;
    static boolean soundReady = false;
    int[] gridCells;
    int[] gridColors;
    int[] gridFlags;
    int[] gridMarks;
    int[] gridTimers;
    int gridWidth;
    int gridHeight;
    int gridX;
    int gridY;
    int gridCount;
    static final int[] bounceOffsets = {0, 18, 36, 18, 0};
    static final int[] bounceHeights = {17, 35, 37, 35, 17};
    int bounceIndex;
    int pieceX;
    int pieceY;
    int pieceType;
    int pieceRotation;
    int pieceColor;
    int nextPieceType;
    int nextPieceColor;
    int dropTimer;
    int dropSpeed;
    int moveTimer;
    static long lastDropTime;
    boolean canHold;
    boolean holdUsed;
    static boolean gameOver;
    int boardSize;
    short[] boardLinks;
    int[] boardValues;
    byte[] boardTypes;
    byte[] boardColors;
    byte[] boardFlags;
    byte[] boardStates;
    byte[] boardMarks;
    byte[] boardTimers;
    int boardWidth;
    int boardHeight;
    int boardOffset;
    static int linesCleared;
    int lineTimer;
    int lineCount;
    int lineIndex;
    int lineFlash;
    int lineY;
    static int score;
    int scoreShown;
    int scoreDelta = 0;
    int scoreX;
    int scoreY;
    int scoreTimer;
    static int level;
    int levelTimer;
    int levelGoal;
    int levelProgress;
    static int totalCash;
    int cashShown;
    long cashTime;
    int bannerTimer;
    int timerMode;
    static boolean comboActive;
    static int[] chainScores;
    int chainTimer;
    int chainX;
    static boolean chainActive = false;
    static int screenMode;
    static int musicId = -1;
    static int musicLoops = 0;
    static long musicStart = 0L;
    int effectTimer;
    boolean effectOn;
    boolean effectDone;
    int effectX;
    int effectY;
    int effectType;
    int effectFrame;
    int effectCount;
    int effectIndex;
    static int shakeX = 0;
    static int shakeY = 0;
    byte[] saveBuffer;
    static int statGames;
    static int statLines;
    static int statScore;
    static int statTime;
    static Sprite hudSprite;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    static int hudValue;
    static int hudTimer;
    static int hudFrame;
    boolean tutorialShown;
    boolean tutorialDone;
    int tutorialStep;
    int tutorialPage = 1;
    int tutorialTimer;
    int difficulty4;
    int difficultyIndex;
    int difficultyLevel;
    static int[] unlockFlags;
    static int unlockCount;
    static Sprite[] iconSprites;
    int iconIndex;
    static int pageCount = 0;
    static Random random = new Random(System.currentTimeMillis());
    static int sfxVolume;
    int inputX;
    int inputY;
    static int inputKey;
    int inputTimer;
    int bestIndex;
    static boolean recordSet = false;
    int sfxTimer;
    static boolean autoRepeat = true;
    static boolean pendingCredits = false;
    static int soundVolume;
    static int[] soundLengths;
    static long soundStopTime = 0L;
    static long soundPauseTime = 0L;
    static int soundState = 0;
    public static int displayMode;
    static int soundQueue;
    static int finalTick;

    public GameCanvas()
    {
        instance = this;
        timer = new CountdownTimer();
        setFullScreenMode(true);
        Class appClass;
        try
        {
            appClass = Class.forName("GILG.GloftGILG");
            if (appClass != null)
            {
                // isGlApp ends up false only when the app instance really is a GloftGILG. Any
                // failure here keeps the default of true.
                isGlApp = !appClass.isInstance(GloftGILG.instance);
            }
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    public void paint(Graphics g)
    {
        // The counter is bumped before the update, so state 0 sees 1 on the first paint and starts
        // loading on the second.
        frameCounter++;
        GameCanvas.updateKeys();
        graphics = g;
        Sprite.setTarget(g);
        // A failing frame is swallowed so one bad update does not stop later paints.
        try
        {
            updateState2();
        }
        catch (Exception localException)
        {
        }
        // Reduces to: keep musicPending only while autoRepeat is on and the state is 6 or 10.
        // State 10 reads it in updateIntro2 to restart music.
        if ((!autoRepeat) || ((autoRepeat) && (exitCode != 6) && (exitCode != 10)))
        {
            musicPending = false;
        }
    }

    public void startThread()
    {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void show()
    {
        Display.getDisplay(GloftGILG.instance).setCurrent(this);
    }

    public void pause()
    {
        paused = true;
    }

    public void restart()
    {
        GameCanvas.stopMusicHelper();
        releaseAll();
    }

    public void hideNotify()
    {
        // Remembers which sound to resume only if sound 0 was still playing. Otherwise -1 is
        // stored.
        if (GameCanvas.safeSoundPlaying(0))
        {
            lastAction = lastAction2;
        }
        else
        {
            lastAction = -1;
        }
        GameCanvas.pauseSound(0);

        clearKeyState();

        // The two-way panel choice in sub-state 2 is reset so a resume never lands on the second
        // option.
        if (animStep == 2)
        {
            panelVariant = 0;
        }
        // paused is set under monitorB so the run loop sees it before its next wait check.
        synchronized (Monitors.monitorB)
        {
            paused = true;
        }
        // Consumed by showNotify, which turns it into musicPending for a single resume.
        resumePending = true;
    }

    public static void notifyShown()
    {
        instance.showNotify();
    }

    public static void notifyHidden()
    {
        instance.hideNotify();
    }

    public void showNotify()
    {
        Thread.yield();

        paused = false;

        if (resumePending)
        {
            resumePending = false;
            musicPending = true;
        }

        // notifyAll wakes the run loop, which may be blocked in monitorB.wait().
        synchronized (Monitors.monitorB)
        {
            paused = false;
            Monitors.monitorB.notifyAll();
        }
    }

    public void run()
    {
        exitCode = 0;
        frameCounter = 0;

        startTime = System.currentTimeMillis();
        deltaMs = 0;
        
        // The loop ends only when exitCode is -1, and then the app is destroyed below.
        while (exitCode != -1)
        {
            Thread.yield();

            // A negative or huge delta means the clock jumped; fall back to one frame
            deltaMs = System.currentTimeMillis() - startTime;
            if ((deltaMs < 0) || (10000 * 60 * 60 < deltaMs))
            {
                deltaMs = 111;
                startTime = System.currentTimeMillis() - deltaMs;
            }
            try
            {
                // Busy-waits with yields until at least 111 ms have passed since the last frame
                // mark, which caps the loop at about 9 frames per second.
                while (deltaMs < 111)
                {
                    Thread.yield();
                    deltaMs = System.currentTimeMillis() - startTime;
                    // 10000 * 60 * 60 is 36,000,000 ms, so any gap over 10 hours counts as a clock
                    // jump.
                    if ((deltaMs < 0) || (10000 * 60 * 60 < deltaMs))
                    {
                        deltaMs = 111;
                        startTime = System.currentTimeMillis() - deltaMs;
                    }
                }
            }
            catch (Exception localException)
            {
            }
            // Advances the mark by the measured delta instead of resetting it to now, so the time
            // spent in update and paint falls inside the next frame's budget. For example, a 130
            // ms delta moves the mark by 130 ms.
            startTime += deltaMs;

            synchronized (Monitors.monitorB)
            {
                // Blocks here until showNotify notifies. paused is then cleared even if the wait
                // threw.
                if (paused)
                {
                    try
                    {
                        Monitors.monitorB.wait();
                    }
                    catch (Exception localException)
                    {
                    }
                    paused = false;
                }
            }

            // Skips the repaint for this pass if paused was set again after the wake.
            if (paused)
            {
                continue;
            }
            repaint();
            serviceRepaints();
            
            if (finalTick > 0)
            {
                GameCanvas.waitFrame(0);
            }
            else
            {
                GameCanvas.waitFrame(75);
            }
            
            if (pendingCredits)
            {
                playPendingSound();
            }
        }

        if (isGlApp)
        {
            ((GloftGLMH) GloftGILG.instance).destroyApp(true);
        }
        else
        {
            ((GloftGILG) GloftGILG.instance).destroyApp(true);
        }
    }

    void updateState2()
    {
        pollKeys();

        switch (exitCode)
        {
            case 100:
            {
                // The full-version screen draws into a fixed 320x240 area.
                graphics.setClip(0, 0, 320, 240);

                drawBackdrop();
                setScreenPhase(20);

                drawFontText(0, sprites[1], "THANKS FOR", 160, 95, 3);
                drawFontText(0, sprites[1], "PLAYING!!!", 160, 115, 3);

                drawFontText(0, sprites[1], "PRESS 5", 160, 145, 3);
                drawFontText(0, sprites[1], "TO GET THE", 160, 165, 3);
                drawFontText(0, sprites[1], "FULL VERSION", 160, 185, 3);

                drawFontText(0, sprites[1], "GET IT!", 5, 240 - 25, 4);
                drawFontText(0, sprites[1], "LATER", 320 - 5, 240 - 25, 8);

                if (wasPressed(16416) || wasPressed(65536))
                {
                    String urlString = GloftGILG.instance.getAppProperty("MIDLET-FULLVERSION-URL-GILG");

                    // A missing or too short property (5 characters or fewer) leaves the prompt on
                    // screen.
                    if ((urlString == null) || (urlString.length() <= 5))
                    {
                        break;
                    }
                    try
                    {
                        GloftGILG.instance.platformRequest(urlString);

                        // Set before destroyApp so the run loop also stops if control returns
                        // here.
                        GameCanvas.exitCode = -1;
                        Thread.yield();

                        if (isGlApp)
                        {
                            ((GloftGLMH) GloftGILG.instance).destroyApp(true);
                        }
                        else
                        {
                            ((GloftGILG) GloftGILG.instance).destroyApp(true);
                        }
                    }
                    catch (Exception localException)
                    {
                    }
                }
                else if (wasPressed(32768))
                {
                    exitCode = -1;
                }
                break;
            }
            case 0:
            {
                // The first paint only clears to black. Loading starts on the second.
                if (frameCounter > 1)
                {
                    // Set first so the splash state runs from the next frame even though loading
                    // follows in this one.
                    exitCode = 11;

                    GameCanvas.loadResources2();

                    // The block is taken and decoded before releaseResources4 is called.
                    GameCanvas.loadResource("/GILG/d1");
                    sprites[3] = new Sprite();
                    sprites[3].load(GameCanvas.takeResource(2), 0);
                    cursorDirection = -1;
                    GameCanvas.releaseResources4();
                    sprites[3].setRegion(0, 0, -1, -1);

                    loadSplash();

                }
                else
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 240);
                }
                break;
            }
            case 1:
            {
                initProgress();
                resetInput();
                loadGame();

                exitCode = 12;

                clearSplash();

                GameCanvas.resetSounds();

                loadTitle();

                GameCanvas.loadResource("/GILG/str");
                loadStringTable(0, GameCanvas.takeResource(0), GameCanvas.takeResource(1));
                GameCanvas.releaseResources4();

                highlightIndex = -1;
                break;
            }
            case 5:
            {
                setScreenPhase(-1);

                if (stage < 0)
                {
                    shutdownGame();
                    clearText();
                    handleMusicStop();
                    return;
                }
                else
                {
                    tickLoading();
                    stage = runAction(stage);
                    // 35 is the last step of state 5, the same maximum that drawLoading uses for
                    // its bar. The first time through goes to the intro (state 10) and sets
                    // hasItems. Later times go straight to state 6.
                    if (stage >= 35)
                    {
                        if (!hasItems)
                        {
                            exitCode = 10;
                            hasItems = true;
                            setScreenPhase(20);
                        }
                        else
                        {
                            exitCode = 6;
                            setScreenPhase(-1);
                        }
                    }
                }
                break;
            }
            case 9:
            {
                updateMenu();

                break;
            }
            case 6:
            {
                updateLoading();

                break;
            }
            case 7:
            {
                // A negative stage ends loading, and control returns to state 5 from step 0.
                if (stage < 0)
                {
                    releaseResources3();
                    clearText();
                    setState(5, 0);
                    return;
                }
                else
                {
                    tickLoading();
                    stage = runLoadStep(stage);
                }
                break;
            }
            case 8:
            {
                runFrame();
                break;
            }
            case 10:
            {
                updateIntro2();

                break;
            }
            case 11:
            {
                updateSplash();
                break;
            }
            case 12:
            {
                handleKeys();
                break;
            }
        }

        drawButtonHints();

        GameCanvas.releaseResources4Sound();
    }

    /**
     * Input is a run of records. Each record is a count byte followed by that many 16-bit
     * little-endian values. For example, bytes 02 34 12 05 00 give one track built from 0x1234 and
     * 0x0005.
     */
    static void loadSprites(byte[] data)
    {
        // Holds at most 20 values per record. The same buffer is reused for every record.
        short[] item = new short[20];
        int index = 0;

        clearSprites();

        count = 0;

        while (index < data.length)
        {
            int itemCount = data[index++] & 0xFF;

            // A zero count consumes only its count byte and produces no track.
            if (itemCount == 0)
            {
                continue;
            }

            for (int i = 0; i < itemCount; i++)
            {
                item[i] = (short) ((data[index++] & 0xFF) | ((data[index++] & 0xFF) << 8));
            }

            // effects holds at most 40 tracks.
            effects[count++] = new AnimationTrack(item);
        }
    }

    static void clearSprites()
    {
        while (count > 0)
        {
            effects[--count] = null;
        }
    }

    static void updateSprites()
    {
        for (int i = 0; i < count; i++)
        {
            effects[i].selectSequence();
        }
    }

    static void drawSprites()
    {
        for (int i = 0; i < count; i++)
        {
            effects[i].render();
        }
    }

    void releaseResources5()
    {
        extraSprites = null;

        sprites[11] = null;
        sprites[14] = null;
        sprites[12] = null;
        sprites[10] = null;

        cursorSprite = null;

        clearSprites();

        for (int i = 0; i < 3; i++)
        {
            pageData[i] = null;
        }

        // Clears indices 10 to 26, the last slot of the 27-entry sprites array.
        for (int i = 10; i < 26 + 1; i++)
        {
            sprites[i] = null;
        }
    }


    void initTimer()
    {
        timerMode = 6;
        // Divides 8000 by field 5 of the current levels entry in fixed point. For example, a value
        // of 150 gives about 53.
        gameTimer = fromFixed(toFixed(8000) / levels[cursor * 6 + 5]);
    }

    void loadSound()
    {
        // In game states 4 and 1, and in screen mode 6, loading proceeds only when bannerIndex is
        // negative, and then starts from 0.
        if ((gameState == 4) || (gameState == 1))
        {
            if (bannerIndex < 0)
            {
                bannerIndex = 0;
            }
            else
            {
                return;
            }
        }
        else if (screenMode == 6)
        {
            if (bannerIndex < 0)
            {
                bannerIndex = 0;
            }
            else
            {
                return;
            }
        }

        // animSteps holds pairs, so bannerIndex >> 1 below picks the matching one of the three
        // pageData pages.
        levelNumber = animSteps[bannerIndex];

        // When hasItemFlags is set, value 2 is skipped by restarting from index 0. That recursion
        // ends because animSteps[0] is 0.
        if ((hasItemFlags != 0) && (levelNumber == 2))
        {
            bannerIndex = 0;
            loadSound();
            return;
        }

        combo = 0;
        loadSprites(pageData[bannerIndex >> 1]);
    }

    void adjustLoop()
    {
        if (gameState == 3)
        {
            return;
        }

        // The setting comes from field 3 of the levels entry when hasSave is set, and from
        // difficultyLevel otherwise. 0 means no adjustment.
        if ((hasSave && levels[cursor * 6 + 3] == 0) ||
            (!hasSave && difficultyLevel == 0))
        {
            return;
        }

        // Only on even frames while levelNumber is 2. With setting 3, the decrement is undone once
        // frameIndex is above 1.
        if ((levelNumber == 2) && ((frameIndex & 1) == 0))
        {
            combo--;

            if ((hasSave && levels[cursor * 6 + 3] == 3) ||
                (!hasSave && difficultyLevel == 3))
            {
                if (frameIndex > 1)
                {
                    combo++;
                }
            }
        }
    }

    void drawOverlay2()
    {
        cursorSprite.draw(0, 320 / 2, 240, 0);
    }

    void enterSpecialMode()
    {
        gameState = 5;
    }

    void onPause()
    {
    }

    void drawFrame()
    {
        // In game state 3 the tracks are drawn without being advanced, so the picture holds still.
        if (gameState != 3)
        {
            updateSprites();
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);

        drawSprites();
    }

    void vibrate(int duration)
    {
        if (vibrationOn)
        {
            // Rate limit: after a vibration of d ms, no new one starts for 2d ms. For example, 200
            // ms blocks the next one for 400 ms.
            if (elapsed < System.currentTimeMillis())
            {
                try
                {
                    Vibrator.vibrate(duration);
                }
                catch (Exception e)
                {
                }
                elapsed = System.currentTimeMillis() + duration * 2;
            }
        }
    }

    void loadTitle()
    {
        GameCanvas.loadResource("/GILG/d5");
        titleSprite = new Sprite();
        titleSprite.load(GameCanvas.takeResource(1), 0);
        GameCanvas.releaseResources4();
        titleSprite.setRegion(0, 0, -1, -1);
        titleSprite.start();
    }

    void clearTitle()
    {
        titleSprite = null;
    }

    int offset;

    void updateIntro2()
    {
        // Sound 0 is requested with parameter 2 only on the first intro entry. After that, a
        // resume replays it with the remembered lastAction.
        if (firstRun)
        {
            GameCanvas.requestSound(0, 2);
            firstRun = false;
        }
        if (musicPending)
        {
            GameCanvas.requestSound(0, lastAction);
        }

        offset++;

        if (wasPressed(16416))
        {
            clearKeyState();
            exitCode = 6;
            setScreenPhase(0);
            clearTitle();
            return;
        }

        drawTitle3();
    }

    void drawTitle3()
    {
        titleSprite.draw(0, 320 / 2, 240 / 2, 0);

        // "press key" prompt blinks every four frames
        if ((offset >> 2 & 1) == 0)
        {
            drawTextLine(0, GameCanvas.stringAt(5), 160, 210, 3);
        }
    }

    static boolean firstRun = true;


    Image image;

    int imageIndex;

    void loadSplash()
    {
        // The same resource file also supplies block 1 for the title sprite in loadTitle. The
        // splash uses block 2.
        loadResourceBlocks("/GILG/d5", 4L);

        byte[] imageBytes = GameCanvas.takeResource(2);

        image = Image.createImage(imageBytes, 0, imageBytes.length);

        GameCanvas.releaseResources4();

        imageIndex = 0;
        graphics.setColor(0);
    }

    void clearSplash()
    {
        image = null;
    }

    void updateSplash()
    {
        // deltaMs is at least 111 per run-loop frame, so the 3500 ms splash lasts about 32 frames.
        imageIndex += deltaMs;

        if (imageIndex > 3500)
        {
            exitCode = 1;
        }

        drawSplash();
    }

    void drawSplash()
    {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 320, 240);
        graphics.drawImage(image, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
    }

    static int stage = 0;

    String header;
    String subtitle;
    public static String statusMessage = "";

    String footer;

    void setState(int newState, int param)
    {
        setScreenPhase(-1);

        clearText();

        exitCode = newState;
        stage = param;

        // Only a fresh entry to state 7 (step 0) picks new texts. The header is one of strings 429
        // to 438, chosen by frameCounter.
        if ((exitCode == 7) && (stage == 0))
        {
            header = GameCanvas.stringAt(429 + frameCounter % 10);
            subtitle = GameCanvas.stringAt(439);
            if (hasSave)
            {
                // Entry 0 uses a fixed string. Other entries offset field 0 of their levels entry
                // from 284, as the difficulty index does when there is no save.
                if (cursor == 0)
                {
                    footer = GameCanvas.stringAt(279);
                }
                else
                {
                    footer = GameCanvas.stringAt(levels[cursor * 6 + 0] + 284);
                }
            }
            else
            {
                footer = GameCanvas.stringAt(284 + difficulty4);
            }
        }
    }

    void clearText()
    {
        header = null;
        subtitle = null;
        footer = null;
        // Called after dropping the three strings so their memory can be reclaimed between
        // screens.
        System.gc();
    }

    void checkTransition()
    {
        // Play starts only once loading has reached step 52 and the key is released rather than
        // pressed.
        if ((exitCode == 7) && (stage >= 52) && (wasReleased(16416)))
        {
            timer.start();
            clearText();
            exitCode = 8;
        }
    }

    void logMessage(String msg)
    {
    }

    void drawLoading()
    {
        // These must match the completion steps checked in updateState2 (35) and checkTransition
        // (52). For example, stage 26 of 52 fills 160 of the 320 pixels.
        int max = exitCode == 5 ? 35 : 52;
        if ((hasItems) && (sprites[4] != null) && (sprites[4].text != null))
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            sprites[4].draw(0, 320 / 2, 240 / 2, 0);
        }
        else
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
        }

        graphics.setColor(0xFF);
        graphics.fillRect(0, 215, stage * 320 / max, 5);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(0, 215, 319, 5);
        logMessage("loadingStep:" + stage);

        graphics.setColor(0xFFFFFF);
        if (sprites[0] != null)
        {
            if (header != null)
            {
                if ((exitCode == 7) && (stage >= 52))
                {
                    // Shifts the ready text by 0 to 3 pixels each frame so it jitters.
                    drawTextLine(0, subtitle, 160 + (frameCounter & 3), 210 + (frameCounter & 3) - 9, 3);
                }
                else
                {
                    drawTextLine(0, GameCanvas.stringAt(75), 160, 180, 3);
                }

                drawTextLine(0, footer, 160, 60, Graphics.HCENTER | Graphics.VCENTER);
                sprites[0].setText(header, 320, 240);
                sprites[0].layoutText(header, null, 160, 120, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
            }
            else
            {
                drawTextLine(0, GameCanvas.stringAt(75), 160, 120, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    void tickLoading()
    {
        drawLoading();

        setScreenPhase(-1);
        checkTransition();
    }

    static int animStep = 0;
    static int panelVariant = 0;

    /**
     * Every sub-state entry resets the panel choice, the scroll and the bank size. The scene is
     * drawn at once except in state 6.
     */
    void enterSubState(int mode)
    {
        animStep = mode;
        panelVariant = 0;

        resetScroll();
        bankSize = defaultBankSize;
        setScreenPhase(0);

        clearKeyState();
        if (exitCode != 6)
        {
            drawScene();
        }
    }
   
    void updateSubState()
    {
        if (resumePending)
        {
            panelVariant = 0;
        }

        updateSlide();

        switch (animStep)
        {
            case 1:
            {
                if ((wasReleased(16416)) || (wasPressed(65536)))
                {
                    animStep = 5;
                    setScreenPhase(bankSize);
                }
                break;
            }
            case 2:
            {
                updateSlide();

                if (wasPressed(3332))
                {
                    // Toggles between 0 and 1. 1 leads to sub-state 3 on confirm, and 0 leads to
                    // 4.
                    panelVariant = (panelVariant + 1 & 1);
                }
                else if (wasReleased(81952))
                {
                    if (panelVariant != 0)
                    {
                        animStep = 3;
                        setScreenPhase(bankSize);
                    }
                    else
                    {
                        animStep = 4;
                        setScreenPhase(bankSize);
                    }
                }
                break;
            }
            // Steps 3, 4 and 5 only keep applying the bank size phase.
            case 3:
            case 4:
            case 5:
            {
                setScreenPhase(bankSize);
            }
        }
    }
}
