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
import com.sprintpcs.media.Player;
import java.io.InputStream;
import javax.microedition.rms.RecordStoreException;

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

    static int cursor2 = 0;
    int stepDirection;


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

    static boolean careerMode = false;

    static int hasItemFlags;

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
    static int infoScroll;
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
    static int bankSize = 20;
    static int animOffset = 0;
    static int animFrame = 0;
    static final int[][] menuData = {{-1, 116, 0, 85, -1, 86, -1, -1, -1, 82, 10, 80, 12, 81, 11, 84, -1},
            {0, 76, 1, 89, -1, 90, -1, 91, -1, 92, -1, 93, -1}, {0, 88, 2}, {-1, 313, 3}, {0, 329, 4}, {0, 331, 5},
            {-1, 326, 6}, {1, 79, 7}, {0, 79, 0, 398, 1, 399, 1, 400, 1},
            {7, 79, 0, 307, -1, 308, -1, 309, -1, 310, -1}, {0, 82, 10}, {0, 81, 11}, {0, 80, 12}, {0, 440, 13}};
    static int scoreValue = 0;
    static int bestValue = 0;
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
        // Making the current canvas current again would queue a hideNotify that pauses the loop
        // after the resume.
        if (Display.getDisplay(GloftGILG.instance).getCurrent() != this)
        {
            Display.getDisplay(GloftGILG.instance).setCurrent(this);
        }
    }

    public void pause()
    {
        paused = true;
    }

    public void restart()
    {
        GameCanvas.stopMusic();
        releaseSounds();
    }

    public void hideNotify()
    {
        // Remembers which sound to resume only if sound 0 was still playing. Otherwise -1 is
        // stored.
        if (GameCanvas.isSoundPlaying(0))
        {
            lastAction = lastAction2;
        }
        else
        {
            lastAction = -1;
        }
        GameCanvas.pauseSound(0);

        resetKeys();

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

    public static void onShow()
    {
        instance.showNotify();
    }

    public static void onHide()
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
        handleCheatInput();

        switch (exitCode)
        {
            case 100:
            {
                // The full-version screen draws into a fixed 320x240 area.
                graphics.setClip(0, 0, 320, 240);

                drawBackground();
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

                    loadResources2();

                    // The block is taken and decoded before releaseResources4 is called.
                    GameCanvas.loadResource("/GILG/d1");
                    sprites[3] = new Sprite();
                    sprites[3].load(GameCanvas.takeResource(2), 0);
                    stepDirection = -1;
                    GameCanvas.releaseResources4();
                    sprites[3].prepareFrames(0, 0, -1, -1);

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
                initRecords();
                resetCheatInput();
                loadGame();

                exitCode = 12;

                clearSplash();

                GameCanvas.resetSounds();

                loadTitle();

                GameCanvas.loadResource("/GILG/str");
                loadStrings(0, GameCanvas.takeResource(0), GameCanvas.takeResource(1));
                GameCanvas.releaseResources4();

                highlightIndex = -1;
                break;
            }
            case 5:
            {
                setScreenPhase(-1);

                if (cursorDirection < 0)
                {
                    shutdownGame();
                    clearText();
                    startSongLoad();
                    return;
                }
                else
                {
                    tickLoading();
                    cursorDirection = runAction(cursorDirection);
                    // 35 is the last step of state 5, the same maximum that drawLoading uses for
                    // its bar. The first time through goes to the intro (state 10) and sets
                    // hasItems. Later times go straight to state 6.
                    if (cursorDirection >= 35)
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
                if (cursorDirection < 0)
                {
                    unloadLevel();
                    clearText();
                    setState(5, 0);
                    return;
                }
                else
                {
                    tickLoading();
                    cursorDirection = runLoadStep(cursorDirection);
                }
                break;
            }
            case 8:
            {
                updateGame();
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

        GameCanvas.updateFade2();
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
        gameTimer = fromFixed(toFixed(8000) / levels[cursor2 * 6 + 5]);
    }

    void applyCrowdAnim()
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
        else if (bannerIndex < 0)
        {
            bannerIndex = 0;
        }

        // animSteps holds pairs, so bannerIndex >> 1 below picks the matching one of the three
        // pageData pages.
        levelNumber = animSteps[bannerIndex];

        // When hasItemFlags is set, value 2 is skipped by restarting from index 0. That recursion
        // ends because animSteps[0] is 0.
        if ((hasItemFlags != 0) && (levelNumber == 2))
        {
            bannerIndex = 0;
            applyCrowdAnim();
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

        // The setting comes from field 3 of the levels entry in career mode, and from
        // difficultyLevel otherwise. 0 means no adjustment.
        if ((careerMode && levels[cursor2 * 6 + 3] == 0) ||
            (!careerMode && difficultyLevel == 0))
        {
            return;
        }

        // Only on even frames while levelNumber is 2. With setting 3, the decrement is undone once
        // frameIndex is above 1.
        if ((levelNumber == 2) && ((frameIndex & 1) == 0))
        {
            combo--;

            if ((careerMode && levels[cursor2 * 6 + 3] == 3) ||
                (!careerMode && difficultyLevel == 3))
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
        cursorSprite.drawFrame(0, 320 / 2, 240, 0);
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
        titleSprite.prepareFrames(0, 0, -1, -1);
        titleSprite.finishLoading();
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
            resetKeys();
            exitCode = 6;
            setScreenPhase(0);
            clearTitle();
            return;
        }

        drawTitle3();
    }

    void drawTitle3()
    {
        titleSprite.drawFrame(0, 320 / 2, 240 / 2, 0);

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

    static int cursorDirection = 0;

    String header;
    String subtitle;
    public static String statusMessage = "";

    String footer;

    void setState(int newState, int param)
    {
        setScreenPhase(-1);

        clearText();

        exitCode = newState;
        cursorDirection = param;

        // Only a fresh entry to state 7 (step 0) picks new texts. The header is one of strings 429
        // to 438, chosen by frameCounter.
        if ((exitCode == 7) && (cursorDirection == 0))
        {
            header = GameCanvas.stringAt(429 + frameCounter % 10);
            subtitle = GameCanvas.stringAt(439);
            if (careerMode)
            {
                // Entry 0 uses a fixed string. Other entries offset field 0 of their levels entry
                // from 284, as the difficulty index does when there is no save.
                if (cursor2 == 0)
                {
                    footer = GameCanvas.stringAt(279);
                }
                else
                {
                    footer = GameCanvas.stringAt(levels[cursor2 * 6 + 0] + 284);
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
        if ((exitCode == 7) && (cursorDirection >= 52) && (wasReleased(16416)))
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
            sprites[4].drawFrame(0, 320 / 2, 240 / 2, 0);
        }
        else
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
        }

        graphics.setColor(0xFF);
        graphics.fillRect(0, 215, cursorDirection * 320 / max, 5);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(0, 215, 319, 5);
        logMessage("loadingStep:" + cursorDirection);

        graphics.setColor(0xFFFFFF);
        if (sprites[0] != null)
        {
            if (header != null)
            {
                if ((exitCode == 7) && (cursorDirection >= 52))
                {
                    // Shifts the ready text by 0 to 3 pixels each frame so it jitters.
                    drawTextLine(0, subtitle, 160 + (frameCounter & 3), 210 + (frameCounter & 3) - 9, 3);
                }
                else
                {
                    drawTextLine(0, GameCanvas.stringAt(75), 160, 180, 3);
                }

                drawTextLine(0, footer, 160, 60, Graphics.HCENTER | Graphics.VCENTER);
                sprites[0].wrapText(header, 320, 240);
                sprites[0].drawWrappedString(header, null, 160, 120, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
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
        backdropOffset = bankSize;
        setScreenPhase(0);

        resetKeys();
        if (exitCode != 6)
        {
            repaintAll();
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
                    setScreenPhase(backdropOffset);
                }
                break;
            }
            case 2:
            {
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
                        setScreenPhase(backdropOffset);
                    }
                    else
                    {
                        animStep = 4;
                        setScreenPhase(backdropOffset);
                    }
                }
                break;
            }
            // Steps 3, 4 and 5 only keep applying the bank size phase.
            case 3:
            case 4:
            case 5:
            {
                setScreenPhase(backdropOffset);
            }
        }
    }


    static int stage = 0;

    static int levelIndex = 0;

    static int cursorOffset = 0;

    public static GloftGLMH glMidlet;

    static boolean stateFlag;

    static int loadStep;

    Sprite tempSprite;

    static int pendingState;

    static int pendingParam;

    Sprite[] spriteSet;

    static int spriteCount;

    static int scoreTotal = 0;

    static int scoreBonus = 0;

    Image backBuffer;

    int bufferState;

    int focusIndex;

    Sprite[] buttons;

    Sprite cursor;

    static int scrollOffset;

    static int gauge;

    static int blinkPhase = 0;

    static int blinkElapsed;

    static int combo2 = 0;

    static int fadeLevel2;

    static boolean advancing = false;

    static int chooseIndex;

    static int levelScore;

    static int careerGuitarist;

    static boolean itemUnlocked = false;

    long bestTime;

    boolean hasBest;

    int selectedOption;

    static int notesHit;

    static int totalNotes;

    int listTop;

    int listSize;

    int detailIndex;

    static int loadedBlocks;

    int scrollY;

    static int scrollTarget;

    int scrollSpeed;

    static int pendingSound = -1;

    boolean needsRedraw;

    static Sprite activeSprite2;

    static int infoTextId;

    static int keyCount;

    static int barHeight;

    boolean cheatActive;

    int difficulty;

    int practiceGuitarist;

    static int[] bestScores2;

    static int maxWorld;

    static Sprite[] itemArray;

    static int badgeMask = 0;

    static boolean hasBonus = false;

    static int bonusValue = 0;

    static int carryScore = 0;

    int messageRow;

    static int gameState2;

    int animTimer2;

    static int fadeStep = 0;

    static boolean allClear = false;

    static int lastScore;

    int idleTicks;

    void drawFooter(int textId, boolean d) {
        int dy, dh;
        if (d) {
            dy = 120 - (sprites[0].getFontHeight() + sprites[0].getLineSpacing());
            // Shifts bind looser than + and -, so this is (lineHeight + 2 * lineSpacing - 2) * 2.
            // With height 12 and spacing 2 it gives 28.
            dh = (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2 << 1)
                    + (sprites[0].getFontHeight() + sprites[0].getLineSpacing());
        } else {
            dy = 240 - 56;
            dh = 0 - 9;
        }

        graphics.setColor(0x000000);
        graphics.fillRect(0, dy, 320, barHeight + dh);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(0, dy, 320 - 1, barHeight + dh);

        // The bar is filled and framed at every height, but its text is drawn only once barHeight
        // reaches 40.
        if (barHeight != 40 || textId == -1) return;

        if (d && (animStep == 2 || animStep == 3 || animStep == 4)) {
            drawCenteredText(0, formatMessage(textId), 320 >> 1, dy + sprites[0].getFontHeight() + sprites[0].getLineSpacing() + 4, 320 - 4, 40 - 4, 0x00);
        } else {
            // The shift applies after the addition, so this halves barHeight + dh to centre the
            // text in the bar.
            drawCenteredText(0, formatMessage(textId), 320 >> 1, dy + (barHeight + dh >> 1) - (barHeight == 40 ? 0 : 7), 320 - 4, barHeight + dh, 0x00);
        }
    }

    void drawDialog(int value) {
        if (animStep != 3) drawFooter(value, true);
        if (barHeight != 40) return;

        int sy = 120 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2);

        if (animStep == 2) {
            int y1, x2;
            String s1 = null;
            String s2 = null;

            // x2 is used as the width of the option's text. The arrows land at (320 - x2 - width)
            // / 2 and (320 + x2 + width) / 2, so with x2 = 100 and width 10 they sit at 105 and
            // 215.
            if (panelVariant == 0) {
                y1 = sy + (sprites[0].getFontHeight() + sprites[0].getLineSpacing() << 1)
                        + (sprites[0].getFontHeight() + sprites[0].getLineSpacing() >> 2);
                x2 = loadAsset(stringAt(312), sprites[0]);
            } else {
                y1 = sy + (sprites[0].getFontHeight() + sprites[0].getLineSpacing()) * 3
                        + (sprites[0].getFontHeight() + sprites[0].getLineSpacing() >> 2);
                x2 = loadAsset(stringAt(311), sprites[0]);
            }

            // Arrows on both sides of the highlighted option
            sprites[3].drawFrame(3 + blinkPhase, 320 - x2 - sprites[3].getFrameWidth(3) >> 1, y1, 0);
            sprites[3].drawFrame(5 + blinkPhase, 320 + x2 + sprites[3].getFrameWidth(5) >> 1, y1, 0);

            // The rows sit 2.25 and 3.25 line heights below sy, with the >> 2 adding a quarter
            // line. These are the same formulas as y1, so the arrows line up with the chosen row.
            int firstRowY = sy + (sprites[0].getFontHeight() + sprites[0].getLineSpacing() << 1)
                    + (sprites[0].getFontHeight() + sprites[0].getLineSpacing() >> 2);
            int secondRowY = sy + (sprites[0].getFontHeight() + sprites[0].getLineSpacing()) * 3
                    + (sprites[0].getFontHeight() + sprites[0].getLineSpacing() >> 2);

            if (exitCode == 6) {
                s1 = stringAt(312);
                drawTextLine(0, s1, 320 >> 1, firstRowY, 2 | 1);

                s2 = stringAt(311);
                drawTextLine(0, s2, 320 >> 1, secondRowY, 2 | 1);
            } else {
                s1 = stringAt(71);
                drawTextLine(0, s1, 320 >> 1, firstRowY, 2 | 1);

                s2 = stringAt(70);
                drawTextLine(0, s2, 320 >> 1, secondRowY, 2 | 1);
            }
        }
    }

    void handleKeys() {
        // Back leaves with autoRepeat off, while the other keys leave with it on. Both return
        // before drawTitle, so the title is drawn only on frames where neither was pressed.
        if (wasPressed(1 << 15)) {
            exitCode = 5;
            autoRepeat = false;
            return;
        }
        if (wasPressed((1 << 16) | (1 << 14) | (1 << 5))) {
            exitCode = 5;
            autoRepeat = true;
            return;
        }

        drawSoundPrompt();
    }

    void drawSoundPrompt() {
        graphics.setColor(0x00);
        graphics.fillRect(0, 0, 320, 240);

        drawTextLine(0, stringAt(6), 320 >> 1, 240 >> 1, 2 | 1);
        drawTextLine(0, stringAt(7), 0, 240 - 3, 32 | 4);
        drawTextLine(0, stringAt(8), 320, 240 - 3, 32 | 8);
    }

    void resetCursor() {
        exitCode = 7;
        cursorDirection = 0;
    }

    void onFocusChanged() {
        // Previews the focused song: the career list's row, the training list's item, else the
        // practice song.
        requestSound(0, levelIndex == 2 ? levels[cursor2 * 6 + 0] : levelIndex == 7 ? cursorOffset : difficulty4);
    }

    void onBeforeMove() {
    }

    void updateMenu() {
        if (wasPressed((1 << 11) | (1 << 8))) {
            onBeforeMove();
            cursor2++;
            // The cursor wraps within the current stage's level range from cScroll; stage 0 covers
            // levels 0 to 4.
            if (cursor2 > chapterRanges[stage * 3 + 1])
                cursor2 = chapterRanges[stage * 3 + 0];
            onFocusChanged();
        } else if (wasPressed((1 << 10) | (1 << 2))) {
            onBeforeMove();
            cursor2--;
            if (cursor2 < chapterRanges[stage * 3 + 0])
                cursor2 = chapterRanges[stage * 3 + 1];
            onFocusChanged();
        } else if (wasPressed((1 << 13) | (1 << 6))) {
            stage++;
            // There are nine stages (27 ints / 3). Changing stage wraps around and puts the cursor
            // on the new stage's first level.
            if (stage >= chapterRanges.length / 3)
                stage = 0;
            onBeforeMove();
            cursor2 = chapterRanges[stage * 3 + 0];
            onFocusChanged();
        } else if (wasPressed((1 << 12) | (1 << 4))) {
            stage--;
            if (stage < 0)
                stage = chapterRanges.length / 3 - 1;
            onBeforeMove();
            cursor2 = chapterRanges[stage * 3 + 0];
            onFocusChanged();
        } else if (wasReleased((1 << 14) | (1 << 5))
                || wasPressed((1 << 15))) {
            onBeforeMove();
            resetCursor();
        }

        if (wasPressed(1 << 16)) {
            // Negation flips the direction's sign. A direction of 0, as left by resetCursor, stays
            // 0.
            cursorDirection *= -1;
            exitCode = 5;
            onBeforeMove();
            return;
        }

        if (exitCode == 9)
            drawMenuList();
    }

    void drawMenuList() {
        int c = 320;
        int h = graphics.getFont().getHeight();
        // The rows are centred on y = 120. For five levels and a 16-pixel font the list is 80 high
        // and starts at y = 80.
        int height = h * (chapterRanges[stage * 3 + 1] - chapterRanges[stage * 3 + 0] + 1);
        int y = 120 - (height >> 1);
        int rWidth = 310;
        int rHeight = height + (h >> 1);
        int rX = (c - rWidth) >> 1;
        int rY = y - h;
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(0x000000);
        graphics.fillRect(rX, rY, rWidth, rHeight);
        // The title box sits two font heights above the list box and is 1.5 heights tall.
        graphics.fillRect(rX, rY - h * 2, rWidth, (h * 3) / 2);

        graphics.setColor(0xFF00FF);
        graphics.drawRect(rX, rY, rWidth, rHeight);
        graphics.drawRect(rX, rY - h * 2, rWidth, (h * 3) / 2);

        graphics.setColor(0xFFFFFF);
        graphics.drawString(stringAt(chapterRanges[stage * 3 + 2]), 320 >> 1, rY - h, 32 | 1);

        for (int i = chapterRanges[stage * 3 + 0]; i <= chapterRanges[stage * 3 + 1]; i++) {
            if (i == cursor2)
                graphics.setColor(0xFFFF00);
            else
                graphics.setColor(0xFFFFFF);
            // Entry 0 of a level plus 284 gives the string id of its name.
            graphics.drawString(stringAt(levels[i * 6 + 0] + 284), 320 >> 1, y, 32 | 1);
            y += h;
        }

        sprites[3].drawFrame(5, sprites[3].getFrameWidth(3), 120, 0);

        sprites[3].drawFrame(3, 320 - sprites[3].getFrameWidth(5), 120, 0);
    }

    // Runs one loading step and returns the next step
    int runAction(int l) {
        switch (l) {
            case 1:
                if (sprites[4] != null)
                    l += 2;
                loadResourceBlocks("/GILG/d5", 1L);
                break;
            case 2:
                sprites[4] = new Sprite();
                sprites[4].load(takeResource(0), 0);
                break;
            case 3:
                sprites[4].prepareFrames(0, 0, -1, -1);
                sprites[4].finishLoading();
                releaseResources4();
                break;
            case 4:
                loadResource("/GILG/d0");
                break;
            case 5:
                sprites[1] = new Sprite();
                sprites[2] = new Sprite();
                data = takeResource(0);
                sprites[1].load(takeResource(2), 0);
                sprites[1].setSharedData(data);
                // centerX is shared by all sprites and is set to half the 320-pixel width after
                // each load.
                Sprite.textWidth = 160;
                sprites[2].load(takeResource(3), 0);
                sprites[2].setSharedData(data);
                Sprite.textWidth = 160;
                sprites[2].setSpacing(2);

                releaseResources4();
                break;
            case 6:
                if (buttons != null) {
                    System.out.println("lg should go to finish! ");
                    l = 33;
                    break;
                }
                loadResource("/GILG/d5");
                // A menuTable row holds three header ints (back state, page for enterPage, screen
                // type) followed by (label id, target state) pairs, so there is one button per
                // pair.
                buttons = new Sprite[(menuData[1].length - 3) >> 1];
                break;
            case 7:
            case 8:
            case 9:
                // The three steps split the buttons into thirds using integer division, so every
                // index is built exactly once. With 5 buttons the ranges are 0..0, 1..2 and 3..4.
                for (int i = (buttons.length * (l - 7)) / 3; i < (buttons.length * (l + 1 - 7)) / 3; i++) {
                    buttons[i] = new Sprite();
                    buttons[i].load(takeResource(3 + i), 0);
                    buttons[i].prepareFrames(0, 0, -1, -1);
                    buttons[i].finishLoading();
                }
                break;
            case 10:
                cursor = new Sprite();
                cursor.load(takeResource(8), 0);
                break;
            case 11:
                cursor.prepareFrames(0, 0, -1, -1);
                cursor.finishLoading();
                onNewGame();
                releaseResources4();
                break;
            case 12:
                itemArray = new Sprite[5 + 18];
                loadResource("/GILG/d7");
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                // This is the same split in fifths over the 23 item sprites, with bounds 0, 4, 9,
                // 13, 18 and 23.
                for (int i = (itemArray.length * (l - 13)) / 5; i < (itemArray.length * (l + 1 - 13)) / 5; i++) {
                    itemArray[i] = new Sprite();
                    itemArray[i].load(takeResource(0 + i), 0);
                }
                break;
            case 18:
                releaseResources4();
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                // Levels are split into fifths like the items. The level array holds six ints per
                // level.
                for (int i = ((levels.length / 6) * (l - 19)) / 5; i < ((levels.length / 6) * (l + 1 - 19)) / 5; i++) {
                    // Entry 4 of a level is an item index, and -1 means the level has no item.
                    if (levels[i * 6 + 4] != -1) {
                        itemArray[levels[i * 6 + 4]].prepareFrames(1, 0, -1, -1);
                        itemArray[levels[i * 6 + 4]].prepareFrames(0, 0, -1, -1);
                        // Unlocked items use the first palette
                        if ((badgeMask & (1 << levels[i * 6 + 4])) != 0)
                            itemArray[levels[i * 6 + 4]].setPalette(0);
                        else
                            itemArray[levels[i * 6 + 4]].setPalette(1);
                        itemArray[levels[i * 6 + 4]].finishLoading();
                    }
                }
                break;
            case 24:
                sprites[1].prepareFrames(0, 0, -1, -1);
                sprites[1].prepareFrames(1, 0, -1, -1);
                scrollOffset = 0;
                bonusCount = -1;
                delayTimer = -1;
                blinkPhase = 0;
                blinkElapsed = 0;
                dirty = false;
                activeSprite = null;
                break;
            case 25:
                loadResourceBlocks("/GILG/d5", 1L << 9);
                break;
            case 26:
                activeSprite2 = new Sprite();

                // A failure to read or load resource 9 is ignored, and step 27 still runs.
                try {
                    byte[] sd = takeResource(9);
                    int len = sd.length;
                    activeSprite2.load(sd, 0);
                } catch (Exception e) {
                }
                break;
            // Errors while building are ignored; barHeight and infoTextId are set even if
            // activeSprite2 did not load.
            case 27:
                try {
                    activeSprite2.prepareFrames(0, 0, -1, -1);

                    activeSprite2.finishLoading();

                    keyCount = -activeSprite2.getFrameWidth(0);

                    releaseResources4();
                } catch (Throwable e) {
                }

                barHeight = 2;
                infoTextId = -1;
                break;
            case 28:
                if (!allClear) {
                    l += 3;
                    break;
                }
                // Only the block for the chosen guitarist is loaded, bit 8 + careerGuitarist,
                // matching the resource taken in step 29.
                loadResourceBlocks("/GILG/d1", (long) (1 << (8 + careerGuitarist)));
                break;
            case 29:
                activeSprite = new Sprite();
                activeSprite.load(takeResource(8 + careerGuitarist), 0);
                releaseResources4();
                break;
            case 30:
                activeSprite.prepareFrames(0, 0, -1, -1);
                activeSprite.finishLoading();
                lastScore = 0;
                break;
            case 31:
                idleTicks = 0;
                break;
            case 33:
                if (!hasItems) {
                    if (currentSoundIndex != 2) {
                        loadSound(2);
                    }
                    setCurrentClip(2);
                } else {
                    if (currentSoundIndex != 0)
                        loadSound(levels[cursor2 * 6 + 0]);

                    setCurrentClip(levels[cursor2 * 6 + 0]);
                }
                break;
            case 34:
                // A focusIndex of -1 means no state was chosen, so loading ends on state 0. It is
                // reset so the next run defaults again.
                try {
                    if (focusIndex == -1)
                        setState(0);
                    else
                        setState(focusIndex);
                    focusIndex = -1;
                    if (!hasItems)
                        break;

                    requestSound(0, levels[cursor2 * 6 + 0]);
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
                break;
            default:
                break;
        }

        // Every step returns l + 1, so a case that adds to l skips steps. Case 1 with sprites[4]
        // already loaded returns 4. Case 6 with buttons already built returns 34. Case 28 without
        // allClear returns 32, which hits the default and then leads to 33.
        l++;

        return l;
    }

    void shutdownGame() {
        onHook();
        onBeforeMove();
        System.gc();
        stopMusic();
    }

    void startSongLoad() {
        switch (levelIndex) {
            case 2:
            case 3:
            case 9:
                // Level 9 turns career mode off, level 2 turns it on and level 3 leaves it; all
                // three go to state 7.
                if (levelIndex == 9)
                    careerMode = false;
                else if (levelIndex == 2)
                    careerMode = true;
                setState(7, 0);
                break;
            default:
                break;
        }
    }

    void updateLoading() {
        // Loading advances only while exitCode is 6.
        if (exitCode != 6)
            return;

        update();
    }

    void onHook() {
    }

    void setState(int s) {
        levelIndex = s;

        cursorOffset = 0;
        scrollOffset = 0;
        fadeLevel2 = 0;

        resetKeys();
        resetScroll();

        // Rows whose first int is -1 skip this block, and only with exitCode 6 do they reset the
        // screen phase to 0.
        if (menuData[levelIndex][0] != -1) {
            setScreenPhase(2);
            if (stage == -1) {
                stage = 0;
                cursor2 = 0;
            }
            if (levelIndex == 5 || levelIndex == 12 || levelIndex == 11) {
                setScreenPhase(3);
            }
            if (levelIndex == 8)
                careerMode = false;
            if (cursor2 == -1)
                cursor2 = 0;
            if (levelIndex == 1) {
                cursorOffset = 0;

                if (bonusCount == -1)
                    bonusCount = 0;

                combo2 = 0;

                activeSprite = null;
            }
            if (levelIndex == 2 && maxWorld == 0 && !cheatActive) {
                cursorOffset = 0;
            }

            if (levelIndex == 2) {
                updateCanComplete();

                int num = chapterRanges[maxWorld * 3 + 0];

                // Select the first unfinished level of the furthest stage
                if (stage == maxWorld) {
                    for (int i = num; i <= chapterRanges[maxWorld * 3 + 1]; i++) {
                        if (bestScores2[i] == 0) {
                            cursor2 = i;
                            break;
                        }
                    }
                }
                // cursorOffset is relative to the stage's first level. scrollOffset was reset to 0
                // above, so it only needs moving forward to keep the cursor in the three visible
                // rows; a cursorOffset of 4 gives a scrollOffset of 2.
                cursorOffset = cursor2 - chapterRanges[stage * 3 + 0];

                if (cursorOffset - scrollOffset >= 3)
                    scrollOffset = cursorOffset - 3 + 1;

                // tickTimer fires the focus callbacks once bonusCount reaches 1000, so this makes
                // them run on the next tick. A value of 0 instead waits one second of summed
                // deltaMs.
                bonusCount = 1000;
                setScreenPhase(2);
            }

        } else if (exitCode == 6)
            setScreenPhase(0);

        if (levelIndex == 4) {
            if (!hasBonus || bonusValue == 0)
                enterPage(405);

            // Pages 405 to 413 are kept as they are. Any other infoTextId picks one of pages 414 to
            // 417 from frameCounter.
            if (infoTextId < 405 || infoTextId > 405 + 8)
                enterPage(405 + 9 + frameCounter % 4);

        } else if (levelIndex == 11) {
            initHelp();
            setScreenPhase(3);
        } else if (levelIndex == 12) {
            initEntryList();
            setScreenPhase(3);
        } else if (levelIndex == 10)
            enterPage(-1);
        else {
            if (levelIndex == 1 || levelIndex == 3 || levelIndex == 5 || levelIndex == 0
                    || levelIndex == 2 || levelIndex == 8) {
                if (levelIndex == 2)
                    enterPage(0);
                else {
                    blinkTimer = 0;
                    enterPage(-1);

                    if (levelIndex == 3) {
                        if (bestTime != -1) {
                            score = 0;

                            // A levelScore of 2 blocks the bonus collection in updateScreen, which
                            // needs levelScore to be at most 1.
                            levelScore = 0x2;

                        } else {
                            // This is an integer percentage, and totalCount must be nonzero.
                            // Finding 45 of 50 gives 90 and a gauge of 4; anything under 30 gives
                            // 0.
                            int hS = notesHit * 100 / Math.max(1, totalNotes);
                            chooseIndex = score;
                            levelScore = 0;
                            if (hS >= 90) {
                                gauge = 4;
                            } else if (hS >= 80) {
                                gauge = 3;
                            } else if (hS >= 50) {
                                gauge = 2;
                            } else if (hS >= 30) {
                                gauge = 1;
                            } else {
                                gauge = 0;
                            }
                        }
                    }
                }

            } else
                enterPage(menuData[levelIndex][1]);
        }

        // Setting -1 here turns off the shortcut in confirmSelection.
        if (levelIndex == 0)
            careerGuitarist = -1;
    }

    void tickTimer() {
        if ((levelIndex == 2 || levelIndex == 7 || levelIndex == 9) && bonusCount > -1) {
            bonusCount += (int) deltaMs;

            // bonusCount counts milliseconds, and -1 stops the count until it is set again.
            if (bonusCount >= 1000) {
                bonusCount = -1;

                onBeforeMove();

                onFocusChanged();
            }
        }
    }

    void confirmSelection() {
        if (levelIndex == 8) {
            difficulty = cursorOffset;
        }

        // With a guitarist chosen in career mode, a label leading to state 1 opens state 4 instead,
        // at the first unfinished level of the furthest stage.
        if (careerGuitarist != -1
                && menuData[levelIndex][3 + (cursorOffset << 1) + 1] == 1
                && careerMode) {

            int num = chapterRanges[maxWorld * 3 + 0];

            for (int i = num; i <= chapterRanges[maxWorld * 3 + 1]; i++) {
                if (bestScores2[i] == 0) {
                    cursor2 = i;
                    break;
                }
            }

            // If no level there is unfinished, cursor2 keeps its old value. On the last stage, a
            // value before that stage's first level moves to its last level.
            if (cursor2 < chapterRanges[maxWorld * 3 + 0]
                    && maxWorld == chapterRanges.length / 3 - 1)
                cursor2 = chapterRanges[maxWorld * 3 + 1];

            // The stage only moves forward to maxWonder, never back.
            if (maxWorld > stage)
                stage = maxWorld;
            setState(4);
        } else
            setState(menuData[levelIndex][3 + (cursorOffset << 1) + 1]);
    }

    void handleAction() {
        switch (levelIndex) {
            case 0:
                if (menuData[levelIndex][3 + (cursorOffset << 1) + 0] == 84) {
                    if ((animStep != 2) && (animStep != 1)) {
                        enterSubState(2);
                    }

                } else if (menuData[levelIndex][3 + (cursorOffset << 1) + 0] == 85) {
                    String s = GloftGILG.instance.getAppProperty("MIDLET-FULLVERSION-URL-GILG");
                    // The property must be longer than five characters. After the request the
                    // MIDlet is destroyed, and any exception is ignored.
                    if ((s != null) && (s.length() > 5)) {
                        try {
                            GloftGILG.instance.platformRequest(s);
                            exitCode = -1;
                            Thread.yield();
                            if (isGlApp) {
                                ((GloftGLMH) GloftGILG.instance).destroyApp(true);
                            } else {
                                ((GloftGILG) GloftGILG.instance).destroyApp(true);
                            }
                        } catch (Exception localException) {
                        }
                    }
                } else if (menuData[levelIndex][3 + (cursorOffset << 1) + 0] == 86) {
                    timer.reset();
                    setState(8);
                }
                break;
            case 1:
                releaseSplash();

                if (careerMode) {
                    int num = chapterRanges[maxWorld * 3 + 0];
                    for (int i = num; i <= chapterRanges[maxWorld * 3 + 1]; i++) {
                        if (bestScores2[i] == 0) {
                            cursor2 = i;
                            break;
                        }
                    }

                    if (cursor2 < chapterRanges[maxWorld * 3 + 0]
                            && maxWorld == chapterRanges.length / 3 - 1)
                        cursor2 = chapterRanges[maxWorld * 3 + 1];

                    if (maxWorld > stage)
                        stage = maxWorld;
                    careerGuitarist = cursorOffset;
                    setState(4);
                } else {
                    practiceGuitarist = cursorOffset;

                    bonusCount = 0;

                    setState(7);
                }
                break;
            case 2:
                if (gameState2 != 5) {
                    fadeStep = 0;
                    setScreenPhase(-2);
                    gameState2 = 5;
                }
                break;

            // States 6 and 3 share this path. With a best time set, option 0 flips the direction
            // and leaves, and any other option returns to state 0.
            case 6:
            case 3:
                if (bestTime != -1) {
                    if (cursorOffset == 0) {
                        cursorDirection *= -1;
                        exitCode = 5;
                        break;
                    }

                    setState(0);
                    break;
                }
                if (!careerMode) {
                    setState(0);
                } else {
                    // itemUnlocked is cleared after its page is shown, so each unlock shows once.
                    // These returns skip onLoadDone.
                    if (itemUnlocked) {
                        setState(6);
                        enterPage(355 + levels[cursor2 * 6 + 4]);
                        itemUnlocked = false;
                        return;
                    } else if (allClear) {
                        setState(13);
                        barHeight = 40;
                        keyCount = 0;
                        setupPage(99, true);
                        setScreenPhase(20);
                        return;
                    } else {
                        if (bestTime == -1) {
                            messageRow = cursor2;
                            animTimer2 = 0;
                            gameState2 = 2;
                            if (isChapterComplete()) {
                                advancing = true;
                            }
                        } else {
                            gameState2 = 1;
                        }

                        setState(2);
                    }
                }
                saveGame();
                break;
            case 4:
                gameState2 = 1;

                setState(2);
                break;
            case 7:
                gameOver = true;

                difficulty4 = cursorOffset;

                setState(9);
                break;
            case 9:
                if (cursorOffset == 0) {
                    difficultyLevel = cursorOffset;
                    cursorDirection *= -1;
                    exitCode = 5;
                }
                break;
            case 13:
                saveGame();
                clearAction();
                setState(0);
                break;
            case 10:
                toggleOption();
                break;
            default:
                break;
        }
    }

    void moveSelection() {
        if (wasPressed((1 << 11) | (1 << 8))) {
            cursorOffset++;
            // The option count is (row length - 3) / 2. Moving down past the last option wraps to
            // 0 and resets the scroll.
            if (cursorOffset >= (menuData[levelIndex].length - 3) >> 1) {
                cursorOffset = 0;
                scrollOffset = 0;
            }
            // The window shows seven rows, since scrollOffset trails the cursor by at most 6.
            if (cursorOffset - scrollOffset >= 6) {
                scrollOffset = cursorOffset - 6;
            }
        }
        if (wasPressed((1 << 10) | (1 << 2))) {
            cursorOffset--;
            if (cursorOffset < 0) {
                // Moving up from 0 wraps to the last option.
                cursorOffset = (menuData[levelIndex].length - 3) >> 1;
                cursorOffset--;
            }
            if (cursorOffset - scrollOffset >= 6)
                scrollOffset = cursorOffset - 6;
            if (cursorOffset < scrollOffset)
                scrollOffset = cursorOffset;
        }
    }

    void updateScreen() {
        switch (menuData[levelIndex][2]) {
            case 0:
                if (gameOver) {
                    if (currentSoundIndex != 2) {
                        loadSound(2);
                    }
                    requestSound(0, 2);
                    gameOver = false;
                }
                moveSelection();
                // An entry with label -1 is passed over by moving again in the same direction.
                if (menuData[levelIndex][3 + (cursorOffset << 1) + 0] == -1)
                    updateScreen();
                break;
            case 1:
                gameOver = true;
                cursorOffset = 1;
                break;
            case 2:
                gameOver = true;
                updateMenu2();
                if (gameState2 == 5)
                    return;
                break;
            case 3:
                updateResults();
                break;
            case 5:
                gameOver = true;
                updateRewardGallery();
                break;
            case 6:
                gameOver = true;
                updateGalleryExtras();
                break;
            case 7:
                gameOver = true;
                updateTrainingMenu();
                break;
            case 10:
                gameOver = true;
                moveOptionCursor();
                break;
            case 11:
                gameOver = true;
                scrollHelp();
                break;
            case 12:
                gameOver = true;
                moveEntryCursor();
                break;
            case 13:
                gameOver = true;
                if (lastScore == 0)
                    return;
                break;
            default:
                gameOver = true;
                break;
        }

        // The else branch runs only on a confirm key while infoTextId is -1 and the screen type is
        // not 5.
        if (!(wasPressed(1 << 16)
                || wasReleased((1 << 14) | (1 << 5)))
                || infoTextId != -1
                || menuData[levelIndex][2] == 5) {
            if (wasPressed(1 << 15)
                    && (bankSize == 2 || bankSize == 3)) {
                if (menuData[levelIndex][0] != -1) {
                    if (menuData[levelIndex][2] == 1 && !careerMode)
                        setState(8);
                    else
                        setState(menuData[levelIndex][0]);
                }
            } else if (cursorOffset <= 0 || menuData[levelIndex][2] != 7) {
                updateWaitInput();
            }
        } else {
            // Collect the pending bonus before leaving the result screen
            if (menuData[levelIndex][2] == 3
                    && (chooseIndex != 0) && bestTime == -1
                    && levelScore <= 1) {
                carryScore += chooseIndex;
                chooseIndex = 0;
                // A levelScore of 2 makes the next confirm skip the collection and navigate.
                levelScore = 0x2;
                return;
            }
            // Options past the first on levels 8 and 9 do not navigate; they are marked BLOCKED
            // below.
            if (cursorOffset <= 0 || levelIndex != 8 && levelIndex != 9)
                selectMenuItem();
        }

        if (cursorOffset > 0 && (levelIndex == 8 || levelIndex == 9 || menuData[levelIndex][2] == 7)) {
            setScreenPhase(3);
            drawTextLine(0, "BLOCKED", 320 >> 1, 240 - 15, 2 | 1);
        } else if (levelIndex == 8 || levelIndex == 9 || menuData[levelIndex][2] == 7) {
            setScreenPhase(2);
        }
    }

    static boolean suspended;
    static long lastFrameTime;
    static int pressedKeys;
    long frameStartTime;
    int loadingProgress;
    int screenWidth;
    String leftSoftKeyText;
    String rightSoftKeyText;
    String messageText;
    public static String statusText = "";
    static int transitionTimer = 0;
    int messageLines;
    static boolean messageShown = false;
    int messageScroll;
    byte[] saveData;
    static int scrollDirection;
    static int fadeTimer;
    static int tallyTimer;
    static int fadeLevel = 0;
    static Sprite splashSprite = null;
    static int splashFrame;
    boolean fadeDone;
    /**
     * Entry i and entry i + 1 bound help section i, so the last entry only serves as an end
     * marker.
     */
    static final int[] helpSectionStarts = {245, 252, 256, 261, 265, 268, 273, 276, 279};
    static final int[] helpSectionTitles = {280, 281, 282, 283, 284, 285, 286, 287, 288};
    /**
     * Start line of each help page; -1 means not measured yet. The array is kept across visits, so
     * each boundary is measured once.
     */
    static int[] helpPageStarts;
    static int helpPage;
    static int bonusRemaining;
    static int tallyState;
    static int continueIndex;
    static int difficulty2 = 0;
    int panelIndex;
    static boolean dialogOpen;
    int popupTimer;
    int modeCursor;
    int modeScroll;
    int scoreCursor;
    int scoreScroll;
    int infoPage = 0;
    static int savedOption;
    int introTimer;
    int introStep;
    int levelCursor;
    static boolean levelsUnlocked;
    static int confirmChoice = 0;
    int animationFrame;
    boolean animationDone;
    static int entryIndex = 0;
    static int hintTimer;
    int modeIndex;
    static boolean saveExists = false;
    static int saveProgress = 0;
    static int displayedScore = 0;
    int tallyHighlight;
    static int blinkCount = 0;

    // A menu row holds its title text at [1] and its type at [2], then pairs of
    // (item text, target menu); a target of -1 runs an action instead.
    void selectMenuItem() {
        if (menuData[levelIndex].length > 4) {
            // Text id 76 is the continue item. Selecting it makes continue visible, which changes
            // the title and lets type 1 screens record the choice.
            if (menuData[levelIndex][3 + cursorOffset * 2 + 0] == 76) {
                careerMode = true;
            }
            if (menuData[levelIndex][2] == 1 && careerMode) {
                continueIndex = cursorOffset;
            }
            if (menuData[levelIndex][3 + cursorOffset * 2 + 1] == -1) {
                handleAction();
            } else {
                confirmSelection();
            }
        } else {
            handleAction();
        }
    }

    void drawBackground() {
        sprites[4].drawFrame(0, 160, 120, 0);
        cursor.drawFrame(0, 160, 0, 0);
        cursor.drawFrame(1, 0, 240, 0);
        // The score is shown only on screen types 2 and 5, anchored bottom-right at (296, 234).
        if (menuData[levelIndex][2] == 2 || menuData[levelIndex][2] == 5) {
            Sprite font = sprites[1];
            String score = formatMoney(displayedScore);
            drawFontText(1, font, score, 296, 234, 0x20 | 8);
        }
        graphics.setColor(0);
        graphics.drawLine(0, 240 - cursor.frameHeight(1), 320, 240 - cursor.frameHeight(1));
    }

    void drawTitle() {
        String title;
        if (menuData[levelIndex][2] == 4) {
            // Level titles show levelNumber + 1, so level 0 reads as 1.
            title = new StringBuffer().append(stringAt(402)).append(" ").append(stage + 1).toString();
        } else if (menuData[levelIndex][2] != 2 && menuData[levelIndex][2] != 7) {
            if (menuData[levelIndex][2] == 1 && !careerMode) {
                title = stringAt(79);
            } else {
                title = stringAt(menuData[levelIndex][1]);
            }
        } else if (menuData[levelIndex][2] == 7) {
            title = stringAt(398 + modeIndex);
        } else {
            // The third value of each levelTextRanges triple is the level's title text id.
            title = stringAt(chapterRanges[stage * 3 + 2]);
        }
        drawTextBlock(0, title, 160, 2, 318, 15, 0, 0x10 | 1);
    }

    void drawMenuItems() {
        int row = 0;
        // Item count is (length - 3) >> 1. At most 6 rows are drawn from scrollTop, and pairs
        // whose text id is -1 are skipped without using a row.
        for (int item = scrollOffset; item < menuData[levelIndex].length - 3 >> 1 && row < 6; item++) {
            if (menuData[levelIndex][3 + item * 2 + 0] != -1) {
                String text;
                if (menuData[levelIndex][3 + item * 2 + 0] == 76) {
                    if (saveExists && saveProgress != 0) {
                        text = new StringBuffer().append(stringAt(menuData[levelIndex][3 + item * 2 + 0])).append(" ")
                                .append(saveProgress).append("%").toString();
                    } else {
                        text = stringAt(77);
                    }
                    // Frame 11 is drawn on both sides of the centred text. Its width is included
                    // so the pair stays symmetric around x = 160.
                    int width = loadAsset(text, sprites[1]) + sprites[3].getFrameWidth(11);
                    sprites[3].drawFrame(11, 320 - width >> 1,
                            row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                                    + (cursor.frameHeight(0) + 8) + (sprites[3].frameHeight(11) >> 1) + 0, 0);
                    sprites[3].drawFrame(11, 320 - (320 - width >> 1),
                            row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                                    + (cursor.frameHeight(0) + 8) + (sprites[3].frameHeight(11) >> 1) + 0, 0);
                } else {
                    text = stringAt(menuData[levelIndex][3 + item * 2 + 0]);
                }
                if (item == cursorOffset) {
                    Sprite font = sprites[1];
                    int y = row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                            + (cursor.frameHeight(0) + 8) + 0;
                    drawFontText(1, font, text, 160, y, 0x10 | 1);
                } else {
                    int style = 0;
                    // Text id 85 uses style 2 when it is not selected.
                    if (menuData[levelIndex][3 + item * 2 + 0] == 85) {
                        style = 2;
                    }
                    Sprite font = sprites[1];
                    int y = row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                            + (cursor.frameHeight(0) + 8) + 0;
                    drawFontText(style, font, text, 160, y, 0x10 | 1);
                }
                // Scroll arrows only appear when there are more than 6 items; blinkFrame
                // alternates between the two arrow frames.
                if (menuData[levelIndex].length - 3 >> 1 > 6) {
                    sprites[3].drawFrame(13 + blinkPhase, 160,
                            cursor.frameHeight(0) + 8 - sprites[3].frameHeight(13) - -5, 0);
                    sprites[3].drawFrame(15 + blinkPhase, 160, 240 - cursor.frameHeight(1) - 12, 0);
                }
                row++;
            }
        }
    }

    void updateFade() {
        // -1 means no fade is running; the fade ends after 1000 ms of accumulated frame time.
        if (fadeTimer != -1) {
            fadeTimer += (int) deltaMs;
            if (fadeTimer >= 1000) {
                fadeTimer = -1;
                fadeStep = 0;
                fadeLevel = 0;
                fadeDone = true;
            }
        }
    }

    void releaseSplash() {
        fadeLevel = 20;
        splashSprite = null;
        System.gc();
    }

    void drawPictureScreen() {
        int bottom = 184;
        updateFade();
        // Scrolls back up by 6 per frame until it reaches 0.
        scrollOffset -= 6;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (cursorOffset < buttons.length) {
            buttons[cursorOffset].drawFrame(0, 64, cursor.frameHeight(0) + 8 + 10, 0);
            // Text is centred between the picture's horizontal midpoint and the right edge.
            // Example: a frame width of 64 gives 96 + 112 = 208.
            int textLeft = 64 + (buttons[cursorOffset].getFrameWidth(0) >> 1);
            drawFontText(1, sprites[1], stringAt(menuData[levelIndex][3 + cursorOffset * 2 + 0]),
                    textLeft + (320 - textLeft >> 1),
                    cursor.frameHeight(0) + 8 + 10 + (bottom - (cursor.frameHeight(0) + 8 + 10) >> 1), 33);
            hintTimer = 40;
            if (infoTextId != 94 + cursorOffset) {
                setupPage(94 + cursorOffset, false);
            }
        }
    }

    void drawScreenContent() {
        switch (menuData[levelIndex][2]) {
            case 0:
                drawMenuItems();
                break;
            case 1:
                // Type 1 screens always show picture 1, whatever was selected before.
                cursorOffset = 1;
                drawPictureScreen();
                break;
            case 2:
                drawLevelList();
                break;
            case 3:
                drawStats();
                break;
            case 4:
                drawChapterTitle();
                break;
            case 5:
                drawRewardGallery();
                break;
            case 6:
                drawStageReward();
                break;
            case 7:
                drawTrainingMenu();
                break;
            case 10:
                drawOptions();
                break;
            case 11:
                drawHelpPage(true);
                break;
            case 12:
                drawEntryScreen();
                break;
            case 13:
                updateEnding();
                break;
            default:
                break;
        }
    }

    void drawMenuCursor() {
        // Menu 0 and menus with no item pairs have no cursor. It is also hidden while transition
        // state 1 or 2 shows a dialog.
        if (levelIndex == 0) {
            return;
        }
        if (menuData[levelIndex].length == 4) {
            return;
        }
        if (animStep != 2 && animStep != 1) {
            String text;
            if (menuData[levelIndex][3 + cursorOffset * 2 + 0] == 76) {
                if (saveExists && saveProgress != 0) {
                    text = new StringBuffer().append(stringAt(menuData[levelIndex][3 + cursorOffset * 2 + 0])).append(" ")
                            .append(saveProgress).append("%").toString();
                } else {
                    text = stringAt(77);
                }
            } else {
                text = stringAt(menuData[levelIndex][3 + cursorOffset * 2 + 0]);
            }
            int y = (cursorOffset - scrollOffset) * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2 >> 1)
                    + (cursor.frameHeight(0) + 8) + 0;
            int width = loadAsset(text, sprites[1]) + sprites[3].getFrameWidth(3);
            if (menuData[levelIndex][3 + cursorOffset * 2 + 0] == 76) {
                // The continue item is wider by one and a half side icons, so the cursor clears
                // them.
                width += sprites[3].getFrameWidth(11) + (sprites[3].getFrameWidth(11) >> 1);
            }
            // The left x is (320 - width) >> 1 and the right x is 320 minus that, mirroring around
            // the centre.
            sprites[3].drawFrame(3 + blinkPhase, 320 - width >> 1, y, 0);
            sprites[3].drawFrame(5 + blinkPhase, 320 - (320 - width >> 1), y, 0);
            return;
        }
    }

    void drawScreenCursor() {
        switch (menuData[levelIndex][2]) {
            case 0:
                drawMenuCursor();
                break;
            case 2:
                drawArrows();
                break;
            case 3:
                placeSprites();
                break;
            case 4:
                drawIntroCursor();
                break;
            case 5:
                drawGalleryArrows();
                break;
            case 7:
                drawTrainingCursor();
                break;
            default:
                break;
        }
    }

    void drawMenu() {
        drawBackground();
        drawTitle();
        drawScreenContent();
        drawSoftKeys();
        drawInfoBar();
        drawScreenCursor();
    }

    void update() {
        // A loadingStep of -1 reloads menu resources; menus 2 and 7 also need set 2.
        if (bankSize == -1) {
            setScreenPhase(0);
            if (levelIndex == 2 || levelIndex == 7) {
                setScreenPhase(2);
            }
        }
        if (musicPending) {
            stopMusic();
            loadSound(2);
            requestSound(0, 2);
        }
        blinkTimer += (int) deltaMs;
        // Level screen state 2 blinks every 250 ms, and every other screen every 500 ms. Only
        // level screen state 5 counts the blinks.
        if (menuData[levelIndex][2] == 2 && gameState2 == 2) {
            if (blinkTimer >= 250) {
                blinkPhase = blinkPhase + 1 & 1;
                blinkTimer = 0;
            }
        } else if (blinkTimer >= 500) {
            blinkPhase = blinkPhase + 1 & 1;
            blinkTimer = 0;
            if (menuData[levelIndex][2] == 2 && gameState2 == 5) {
                blinkCount++;
            }
        }
        tickTimer();
        drawMenu();
        // musicDelay counts down in ms, and -1 means idle. Types 2 and 7 resume the paused music;
        // other types restart sound 2.
        if (delayTimer > 0) {
            delayTimer -= (int) deltaMs;
            if (delayTimer <= 0) {
                if (menuData[levelIndex][2] != 2 && menuData[levelIndex][2] != 7) {
                    loadSound(2);
                    requestSound(0, 2);
                } else {
                    onFocusChanged();
                }
                delayTimer = -1;
            }
        }
        // Menu keys are ignored while transition state 1 or 2 is active; the transition and its
        // dialog run instead.
        if (animStep != 2 && animStep != 1) {
            updateScreen();
        } else {
            updateSubState();
            if (menuData[levelIndex][2] == 0) {
                drawDialog(427);
                if (animStep == 3) {
                    // Returning here skips the scrollDirection reset below for this frame.
                    exitCode = 100;
                    stopMusic();
                    return;
                }
            } else if (menuData[levelIndex][2] == 10) {
                if (animStep == 2) {
                    drawDialog(426);
                } else if (animStep == 1) {
                    drawDialog(428);
                    cursorOffset = 0;
                }
                if (animStep == 3) {
                    // The save is reset once the transition reaches state 3, then transition 1
                    // shows the follow-up dialog.
                    resetGame();
                    saveGame();
                    enterSubState(1);
                }
            } else if (menuData[levelIndex][2] == 2) {
                drawDialog(403);
            }
        }
        // scrollDirection is a one-frame signal, cleared after drawing.
        scrollDirection = 0;
    }

    void initHelp() {
        resetKeys();
        helpPage = 0;
        if (helpPageStarts == null) {
            helpPageStarts = new int[30];
            helpPageStarts[0] = 0;
            for (int page = 1; page < 30; page++) {
                helpPageStarts[page] = -1;
            }
        }
    }

    void scrollHelp() {
        if (wasPressed(2304)) {
            // Forward paging stops once page 1 is reached.
            if (helpPage == 1) {
                return;
            }
            helpPage++;
            cursorOffset = helpPageStarts[helpPage];
            // Measures the next page boundary without drawing, so the clamp below sees a filled-in
            // start.
            drawHelpPage(false);
            // Lines per page is the usable height divided by one line height. Example: a usable
            // height of 174 and a line height of 12 give 14, so selection is held below 125 + 8 *
            // 14 = 237. That keeps the section index at 7 or less, because the last entry of
            // helpSectionStarts only marks the end of section 7.
            if (cursorOffset >= 125 + (helpSectionStarts.length - 1)
                    * ((240 - cursor.frameHeight(1) - sprites[3].frameHeight(15) - (cursor.frameHeight(0) + 8)
                            - 10) / (sprites[0].getFontHeight() + sprites[0].getLineSpacing()))) {
                cursorOffset = 125 + (helpSectionStarts.length - 1)
                        * ((240 - cursor.frameHeight(1) - sprites[3].frameHeight(15)
                                - (cursor.frameHeight(0) + 8) - 10)
                                / (sprites[0].getFontHeight() + sprites[0].getLineSpacing())) - 1;
                helpPage--;
            }
            scrollDirection = 2;
        } else if (wasPressed(1028)) {
            helpPage--;
            if (helpPage < 0) {
                helpPage = 0;
            }
            cursorOffset = helpPageStarts[helpPage];
            scrollDirection = 1;
        }
    }

    void drawHelpSection(int section) {
        int y = cursor.frameHeight(0) + 8;
        String title = stringAt(helpSectionTitles[section]);
        drawTextLine(1, title, 160, y, 0x10 | 1);
        int textTop = y + (sprites[0].getFontHeight() + sprites[0].getLineSpacing());
        String text = "";
        int count = 0;
        // Section text runs from its own start id up to, but not including, the next section's
        // start id.
        for (int id = helpSectionStarts[section]; id < helpSectionStarts[section + 1]; id++) {
            text = new StringBuffer().append(text).append(stringAt(id)).append(" ").toString();
        }
        sprites[0].wrapText(text, 318, 240);
        // Operator precedence makes this (line height + spacing) << 1, two lines tall.
        int height = sprites[0].getFontHeight() + sprites[0].getLineSpacing() << 1;
        Graphics screen2 = graphics;
        Graphics target2 = graphics;
        drawFormattedText(0, text, 160, textTop, 320, height, 0, 0x10 | 1);
    }

    // Lines 117..241 are wrapped text lines; beyond them the page shows one help section.
    void drawHelpPage(boolean draw) {
        // A selection below 125 indexes wrapped text lines; from 125 on, each block of
        // lines-per-page values maps to one help section.
        if (cursorOffset + 117 < 242) {
            int y = cursor.frameHeight(0) + 8;
            int count = 0;
            int lastLine = 0;
            int line = cursorOffset;
            short[] lines;
            for (; y < cursor.frameHeight(0) + 8 + (240 - cursor.frameHeight(1) - sprites[3].frameHeight(15)
                    - (cursor.frameHeight(0) + 8) - 10) && line + 117 < 242; y += (sprites[0].getFontHeight()
                    + sprites[0].getLineSpacing()) * lines[0], line++) {
                String text = formatMessage(line + 117);
                lines = sprites[0].wrapText(text, 310, sprites[0].getFontHeight() + sprites[0].getLineSpacing() << 1);
                if (y + lines[0] * (sprites[0].getFontHeight() + sprites[0].getLineSpacing())
                        >= cursor.frameHeight(0) + 8 + (240 - cursor.frameHeight(1)
                                - sprites[3].frameHeight(15) - (cursor.frameHeight(0) + 8) - 10)) {
                    lastLine = line;
                    break;
                }
                // While the next page start is still -1, no line is drawn because every line index
                // is at least 0. The measuring block below fills in the start, so text appears
                // from the next call.
                if (draw && line < helpPageStarts[helpPage + 1]) {
                    Sprite font = sprites[0];
                    font.drawWrappedString(text, lines, 160, y, 0, 3, 0x10 | 1);
                }
            }
            if (helpPageStarts[helpPage + 1] == -1) {
                String text;
                // Walks back from the first line that did not fit to the nearest string of at most
                // one character, then steps past it, so the next page begins after that short
                // line. The walk stops at the page's own start.
                for (text = stringAt(line + 117); text.length() > 1 && line > helpPageStarts[helpPage]; text = stringAt(line + 117)) {
                    line--;
                }
                if (text.length() <= 1) {
                    line++;
                }
                helpPageStarts[helpPage + 1] = line;
                // If stepping back gained nothing, or dropped more than two lines that would fit,
                // the page breaks at the first line that did not fit instead.
                if (helpPageStarts[helpPage] == helpPageStarts[helpPage + 1] || lastLine - line > 2) {
                    helpPageStarts[helpPage + 1] = lastLine;
                }
            }
        } else {
            if (draw) {
                drawHelpSection((cursorOffset + 117 - 242)
                        / ((240 - cursor.frameHeight(1) - sprites[3].frameHeight(15)
                                - (cursor.frameHeight(0) + 8) - 10)
                                / (sprites[0].getFontHeight() + sprites[0].getLineSpacing())));
            }
            if (helpPageStarts[helpPage + 1] == -1) {
                // Section pages each span exactly one page worth of lines, so their starts are
                // spaced evenly.
                helpPageStarts[helpPage + 1] = helpPageStarts[helpPage]
                        + (240 - cursor.frameHeight(1) - sprites[3].frameHeight(15)
                                - (cursor.frameHeight(0) + 8) - 10)
                                / (sprites[0].getFontHeight() + sprites[0].getLineSpacing());
            }
        }
        drawHelpArrows();
    }

    void drawHelpArrows() {
        if (cursorOffset != 0) {
            sprites[3].drawFrame(13 + blinkPhase, 160, cursor.frameHeight(0) + 8 - sprites[3].frameHeight(13), 0);
        }
        if (helpPage == 0) {
            sprites[3].drawFrame(15 + blinkPhase, 160,
                    240 - cursor.frameHeight(1) - sprites[3].frameHeight(15) + 0, 0);
        }
    }

    void initEntryList() {
        entryIndex = 0;
        resetKeys();
    }

    // Entries are text ids 103..115; id 109 is skipped.
    void moveEntryCursor() {
        // Entries are indices 0..12, and index 6 is skipped both ways. Example: forward from 5
        // lands on 7, and back from 0 wraps to 12.
        if (!wasPressed(8256) && !wasPressed(64)) {
            if (wasPressed(4112) || wasPressed(16)) {
                entryIndex--;
                if (entryIndex + 103 == 109) {
                    entryIndex--;
                }
                if (entryIndex < 0) {
                    entryIndex = 12;
                }
            }
        } else {
            entryIndex++;
            if (entryIndex + 103 == 109) {
                entryIndex++;
            }
            if (entryIndex + 103 > 115) {
                entryIndex = 0;
            }
        }
    }

    void drawEntryScreen() {
        drawHelpScreen();
    }

    /**
     * Option rows are 0 music, 1 vibration, 2 difficulty, 3 hints and 4 reset. Reset only starts
     * transition 2 while a save exists and no transition is running.
     */
    void toggleOption() {
        if (cursorOffset == 4) {
            if (saveExists && animStep != 2 && animStep != 1) {
                enterSubState(2);
            }
        } else if (cursorOffset == 2) {
            // Difficulty alternates between 0 and 1 and is shown as 1 or 2.
            difficulty2 = difficulty2 + 1 & 1;
        } else if (cursorOffset == 0) {
            autoRepeat = !autoRepeat;
            if (autoRepeat) {
                // Music does not start at once; updateMenu restarts it after 1500 ms.
                delayTimer = 1500;
            } else {
                stopMusic();
            }
        } else if (cursorOffset == 3) {
            musicOn = !musicOn;
        } else if (cursorOffset == 1) {
            vibrationOn = !vibrationOn;
            if (vibrationOn) {
                // A short vibration when turning it on confirms the setting.
                vibrate(100);
            }
        }
        saveGame();
    }

    // The last option is only reachable while a save exists.
    void moveOptionCursor() {
        if (wasPressed(2304)) {
            cursorOffset++;
            if (!saveExists && cursorOffset == 4) {
                cursorOffset++;
            }
            if (cursorOffset >= 5) {
                cursorOffset = 0;
            }
        } else if (wasPressed(1028)) {
            cursorOffset--;
            if (!saveExists && cursorOffset == 4) {
                cursorOffset--;
            }
            if (cursorOffset < 0) {
                if (saveExists) {
                    cursorOffset = 4;
                } else {
                    cursorOffset = 3;
                }
            }
        }
    }

    void drawOptions() {
        // Precedence makes this (100 - 4 * rowPitch) >> 1. Example: a pitch of 12 gives 26; a
        // pitch above 25 makes it negative.
        int top = 100 - 4 * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2) >> 1;
        int row = 0;
        String musicLabel;
        if (autoRepeat) {
            musicLabel = new StringBuffer().append(stringAt(421)).append(" ").append(stringAt(424)).toString();
        } else {
            musicLabel = new StringBuffer().append(stringAt(421)).append(" ").append(stringAt(425)).toString();
        }
        if (cursorOffset == row) {
            Sprite font = sprites[1];
            int y = row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (cursor.frameHeight(0) + 8) + top;
            drawFontText(1, font, musicLabel, 160, y, 0x10 | 1);
            drawOptionCursor(musicLabel, row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (cursor.frameHeight(0) + 8) + top);
        } else {
            Sprite font = sprites[1];
            int y = row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (cursor.frameHeight(0) + 8) + top;
            drawFontText(0, font, musicLabel, 160, y, 0x10 | 1);
        }
        row++;
        String vibrationLabel;
        if (vibrationOn) {
            vibrationLabel = new StringBuffer().append(stringAt(422)).append(" ").append(stringAt(424)).toString();
        } else {
            vibrationLabel = new StringBuffer().append(stringAt(422)).append(" ").append(stringAt(425)).toString();
        }
        if (cursorOffset == row) {
            Sprite font = sprites[1];
            int y = row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (cursor.frameHeight(0) + 8) + top;
            drawFontText(1, font, vibrationLabel, 160, y, 0x10 | 1);
            drawOptionCursor(vibrationLabel, row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (cursor.frameHeight(0) + 8) + top);
        } else {
            Sprite font = sprites[1];
            int y = row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (cursor.frameHeight(0) + 8) + top;
            drawFontText(0, font, vibrationLabel, 160, y, 0x10 | 1);
        }
        row++;
        String difficultyLabel = new StringBuffer().append(stringAt(420)).append(" ").append(difficulty2 + 1)
                .toString();
        if (cursorOffset == row) {
            Sprite font = sprites[1];
            int y = row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (cursor.frameHeight(0) + 8) + top;
            drawFontText(1, font, difficultyLabel, 160, y, 0x10 | 1);
            drawOptionCursor(difficultyLabel, row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (cursor.frameHeight(0) + 8) + top);
        } else {
            Sprite font = sprites[1];
            int y = row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (cursor.frameHeight(0) + 8) + top;
            drawFontText(0, font, difficultyLabel, 160, y, 0x10 | 1);
        }
        row++;
        String hintsLabel;
        if (musicOn) {
            // Hints use ": " where the other labels use a space; id 424 is used when on and 425
            // when off.
            hintsLabel = new StringBuffer().append(stringAt(87)).append(": ").append(stringAt(424)).toString();
        } else {
            hintsLabel = new StringBuffer().append(stringAt(87)).append(": ").append(stringAt(425)).toString();
        }
        if (cursorOffset == row) {
            Sprite font = sprites[1];
            int y = row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (cursor.frameHeight(0) + 8) + top;
            drawFontText(1, font, hintsLabel, 160, y, 0x10 | 1);
            drawOptionCursor(hintsLabel, row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (cursor.frameHeight(0) + 8) + top);
        } else {
            Sprite font = sprites[1];
            int y = row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (cursor.frameHeight(0) + 8) + top;
            drawFontText(0, font, hintsLabel, 160, y, 0x10 | 1);
        }
        row++;
        String resetLabel = stringAt(423);
        // The reset row is hidden without a save, matching moveOptionCursor skipping row 4.
        if (cursorOffset == row) {
            Sprite font = sprites[1];
            int y = row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (cursor.frameHeight(0) + 8) + top;
            drawFontText(1, font, resetLabel, 160, y, 0x10 | 1);
            drawOptionCursor(resetLabel, row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (cursor.frameHeight(0) + 8) + top);
        } else if (saveExists) {
            Sprite font = sprites[1];
            int y = row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    + (cursor.frameHeight(0) + 8) + top;
            drawFontText(0, font, resetLabel, 160, y, 0x10 | 1);
        }
    }

    void drawOptionCursor(String label, int y) {
        if (animStep != 2 && animStep != 1) {
            computePosition(loadAsset(label, sprites[1]), y);
            return;
        }
    }

    void updateResults() {
        updateScoreTally();
        if (wasPressed(8256) || wasPressed(4112)) {
            // Selection alternates between 0 and 1.
            cursorOffset = cursorOffset + 1 & 1;
        }
    }

    // Waits a moment, then moves the remaining bonus into the displayed score step by step.
    void updateScoreTally() {
        // State 0 waits 1200 ms, state 1 moves one chunk of bonus per frame, and state 2 is done.
        // A bonus of zero on entering state 1 leaves the state at 1.
        switch (tallyState) {
            case 0:
                tallyTimer += (int) deltaMs;
                if (tallyTimer >= 1200) {
                    tallyHighlight = -1;
                    tallyState = 1;
                }
                break;
            case 1:
                if (bonusRemaining > 0) {
                    tallyTimer = 0;
                    // Finds the largest power of ten, from 1000000 down, that fits in the
                    // remaining bonus, and adds a quarter of it (or 1 when the power is 1).
                    // Example: 5000 gives 1000, so 250 is added; 3 gives 1 per frame. The step
                    // never exceeds the remainder, so the remainder never goes below zero.
                    for (int step = 1000000; step > 0; step /= 10) {
                        if (bonusRemaining / step >= 1) {
                            if (step != 1) {
                                step >>= 2;
                            }
                            displayedScore += step;
                            bonusRemaining -= step;
                            if (bonusRemaining == 0) {
                                bonusRemaining = 0;
                                tallyState = 2;
                            }
                            // Only one chunk per frame; returning also stops the loop from
                            // dividing the already quartered step.
                            return;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private static final int STATS_MARGIN = 20;
    private static final int TIME_MAX = 5000;

    // Game states
    public static final int STATE_PLAYING = 4;
    public static final int STATE_FINISHED = 5;

    // Stats strings
    private static final int STR_COORD_FACTOR = 314;
    private static final int STR_TIMENOTES = 315;
    private static final int STR_MULTSHOT = 316;
    private static final int STR_LONGTAIL = 317;
    private static final int STR_ALPHA = 318;
    private static final int STR_SPEEDY = 319;
    private static final int STR_IQTEST = 320;
    private static final int STR_IQTEST_SUB = 321;
    private static final int STR_YES_YES = 311;
    private static final int STR_YES_NO = 312;
    private static final int STR_ENDLESS = 404;

    private static final int SCORE_SHAKE = -20;
    private static final int COMEBACK = 1;
    private static final int VICTORY_TIME = 1250;
    private static final int MAX_BLADES = 4;
    private static final int MAX_PLANES = 8;
    static {
        mimeTypes = new String[]{"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    }

    static final int[] stepCounts = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};

    static final int[] IMAGES_PER_LEVEL = {0, 5000, 1, 5000, 2, 7000};

    static final int[] centerRanges = {0, 9, 18, 29};
    static int groundLevel;
    String footerText;
    static int scrollX;
    boolean armed;
    static boolean advancePending = false;
    boolean phaseMode = false;
    static int[] gridOffsets;
    static int menuIndex;
    static int chapterIndex;
    public static Sprite activeScreen;
    Sprite currentSprite;
    long lastTick;
    int animTimer;
    int shakeOffset;
    int sceneTimer;
    int[] pageOffsets;

    /* Level data */
    int[] gridRows;
    int[] gridHeights;
    int[] blockTypes;
    int[] blockRotations;
    int[] blockOffsets;
    int blockCount;
    int columnCount;
    static final int[] frameDelaysJump = {0, 18, 36, 18, 0};
    static final int[] jumpHeights = {17, 35, 37, 35, 17};
    int flashTimer;
    int itemWidth;
    int queuedItem;
    int boxLeft;
    int cardDelta;
    int bulletX;
    static int shotCooldown;
    static int cwIndex;
    static int cheatMode;


    void drawStats() {
        // Starting at -3 puts the first row at cursor.frameHeight(0) + 5.
        int y = -3;

        drawFontText(0, sprites[1], stringAt(STR_COORD_FACTOR), STATS_MARGIN, cursor.frameHeight(0) + 8 + y, 0);
        if (bestTime == -1L) {
            drawFontText(1, sprites[1], "100%", 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);
        } else {
            // Long arithmetic avoids overflow. Example: bestTime 97500 against 195000 shows 50%.
            drawFontText(1, sprites[1], "" + (bestTime * 100) / (careerMode ? levels[(cursor2 * 6) + 2] : downloadSizes[difficulty4]) + "%", 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);
        }

        // Each row is one font height plus twice the padding, less 2.
        y += (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2);
        if (bestTime == -1L) {
            drawFontText(0, sprites[1], stringAt(STR_TIMENOTES), STATS_MARGIN, cursor.frameHeight(0) + 8 + y, 0);
            drawFontText(1, sprites[1], "" + (int) notesHit + "/" + (int) totalNotes, 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);
        }

        y += (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2);
        if (bestTime == -1L) {
            drawFontText(0, sprites[1], stringAt(STR_MULTSHOT), STATS_MARGIN, cursor.frameHeight(0) + 8 + y, 0);
            drawFontText(1, sprites[1], "" + (int) bulletX + "/" + (int) notesHit, 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);
        }

        y += (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2);
        drawFontText(0, sprites[1], stringAt(STR_LONGTAIL), STATS_MARGIN, cursor.frameHeight(0) + 8 + y, 0);
        // activeSlots must be nonzero here, or the division throws ArithmeticException.
        drawFontText(1, sprites[1], "" + (int) (bulletX * 100) / Math.max(1, totalNotes) + "%", 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);

        y += (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2);
        if (levelScore >= 1) {
            if (bestTime == -1L) {
                drawFontText(0, sprites[1], stringAt(STR_ALPHA), STATS_MARGIN, cursor.frameHeight(0) + 8 + y, 0);
                drawFontText(1, sprites[1], formatMoney(score), 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);
            }

            y += (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2);
            if (bestTime == -1L) {
                drawFontText(0, sprites[1], stringAt(STR_ENDLESS), STATS_MARGIN, cursor.frameHeight(0) + 8 + y, 0);
                drawFontText(1, sprites[1], formatMoney(carryScore), 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);
            }

            if (levelScore >= 2) {
                if (bestTime != -1L) {
                    // Moves back half a row so the question sits centred at x 160.
                    y -= ((sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2) / 2);
                    drawFontText(0, sprites[1], stringAt(STR_IQTEST), 160, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.HCENTER);

                    y += ((sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2) << 1);
                    // Font 1 marks the selected choice. cursorOffset 0 selects the first.
                    if (cursorOffset == 0) {
                        drawFontText(1, sprites[1], stringAt(STR_YES_YES), 80, cursor.frameHeight(0) + 8 + y, Graphics.VCENTER | Graphics.HCENTER);
                        drawFontText(0, sprites[1], stringAt(STR_YES_NO), 240, cursor.frameHeight(0) + 8 + y, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        drawFontText(0, sprites[1], stringAt(STR_YES_YES), 80, cursor.frameHeight(0) + 8 + y, Graphics.VCENTER | Graphics.HCENTER);
                        drawFontText(1, sprites[1], stringAt(STR_YES_NO), 240, cursor.frameHeight(0) + 8 + y, Graphics.VCENTER | Graphics.HCENTER);
                    }
                } else if (chapterIndex == 0) {
                    y += ((sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2) << 1) - 12;
                    drawFontText(0, sprites[1], stringAt(STR_SPEEDY), STATS_MARGIN, cursor.frameHeight(0) + 8 + y, 0);
                    drawFontText(1, sprites[1], stringAt(STR_IQTEST_SUB + gauge), 300, cursor.frameHeight(0) + 8 + y, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
    }

    void placeSprites() {
        if (bestTime == -1L) {
            return;
        }
        // Repeats the y that drawStats reaches for the yes/no row: five rows down, half a row
        // back, two forward, plus the cursor frame offset, but without drawStats' -3 start.
        int btnY = 4 * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2) + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2) + ((sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2) << 1) + (cursor.frameHeight(0) + 8) - (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2) / 2 + 0;
        int btnX = 0;
        if (cursorOffset == 0) {
            btnX = 80;
        } else {
            btnX = 240;
        }
        // Arrows go two frame widths to each side of the selected choice, at 80 or 240. blinkPhase
        // shifts the frame used.
        sprites[3].drawFrame(3 + blinkPhase, btnX - (sprites[3].getFrameWidth(3) << 1), btnY, 0);
        sprites[3].drawFrame(5 + blinkPhase, btnX + (sprites[3].getFrameWidth(5) << 1), btnY, 0);
    }


    /**
     * Loads the platform data (x, type, size triples) of the current level
     * and compacts it. */
    void loadLevelSegments() {
        loadResource("/GILG/d4");
        int resId;
        int songId;
        if (careerMode) {
            resId = cursor2 + 11;
            songId = levels[(cursor2 * 6) + 0];
        } else {
            // Example: songIndex 2 at difficultyLevel 1 reads resource 56 + 2 + 4 = 62.
            resId = 56 + difficulty4 + difficulty * 4;
            songId = difficulty4;
        }

        /* Split the triples into separate arrays */
        gridRows = decodeIntArray(resId, true);
        int currentIndex = 0;
        int nextIndex = 0;
        // Any trailing values short of a full triple are ignored.
        blockCount = gridRows.length / 3;
        gridHeights = new int[blockCount];
        blockTypes = new int[blockCount];
        blockRotations = new int[blockCount];
        for (int i = 0; i < blockCount; i++) {
            gridHeights[i] = gridRows[(i * 3) + 0];
            blockTypes[i] = gridRows[(i * 3) + 1];
            blockRotations[i] = gridRows[(i * 3) + 2];
        }
        // The raw triples are no longer needed once split.
        gridRows = null;

        // Must be read before closeResource below.
        blockOffsets = decodeIntArray(songId, true);

        releaseResources4();

        /* Find the first two platforms of type 4 or lower */
        while (blockTypes[currentIndex] > 4) {
            currentIndex++;
        }

        nextIndex = currentIndex + 1;
        while (blockTypes[nextIndex] > 4) {
            nextIndex++;
        }

        // Everything before rI, including the first kept platform and any entries ahead of it,
        // stays where it is.
        int rI = nextIndex;
        /* Copy the entries down, dropping or trimming overlapping platforms */
        for (; nextIndex < blockCount; nextIndex++) {
            if (blockTypes[nextIndex] <= 4) {
                /* Drop a platform that lies entirely inside the previous one */
                if ((gridHeights[currentIndex] <= gridHeights[nextIndex]) && (gridHeights[currentIndex] + blockRotations[currentIndex] >= gridHeights[nextIndex] + blockRotations[nextIndex])) {
                    continue;
                }

                // The next platform starts inside the previous one and ends past it.
                if ((gridHeights[currentIndex] <= gridHeights[nextIndex]) && (gridHeights[nextIndex] < gridHeights[currentIndex] + blockRotations[currentIndex])) {
                    int dy = gridHeights[nextIndex] - gridHeights[currentIndex];

                    // The next platform starts within 300 of the previous start. The previous size
                    // becomes 301 and the next one is pushed to start 302 past the previous start,
                    // keeping its end. Example: previous at 1000, next at 1100 with size 500 gives
                    // dy 100, so next moves to 1302 with size 298.
                    if (dy <= 300) {
                        blockRotations[rI + currentIndex - nextIndex] = 301;
                        gridHeights[nextIndex] += (302 - dy);
                        blockRotations[nextIndex] -= (302 - dy);
                    } else {
                        // Otherwise the previous platform is cut short to end where the next one
                        // starts.
                        blockRotations[rI + currentIndex - nextIndex] = dy;
                    }
                }

                currentIndex = nextIndex;
            }
            gridHeights[rI] = gridHeights[nextIndex];
            blockTypes[rI] = blockTypes[nextIndex];
            blockRotations[rI] = blockRotations[nextIndex];
            rI++;
        }

        /* Keep only the compacted entries */
        blockCount = rI;
    }

    void clearSegments() {
        gridHeights = null;
        blockTypes = null;
        blockRotations = null;
        blockOffsets = null;
    }

    /**
     * Runs one loading step and returns the number of the next one. Steps without a case (1, 8, 9,
     * 37, 48) only advance. The order matters: each takeResource reads from the file opened by the
     * last loadResource, and sprites are prepared only after the step that loads them.
     */
    int runLoadStep(int lI) {
        switch (lI) {
            case 0:
                releaseAllSounds();
                break;

            case 2:
                loadLevelSegments();
                break;

            case 3:
                loadResource("/GILG/d1");
                break;

            case 4:
                sprites[5] = new Sprite();
                sprites[5].load(takeResource(0), 0);
                activeScreen = new Sprite();
                activeScreen.load(takeResource(1), 0);
                break;

            case 5:
                sprites[7] = new Sprite();
                sprites[7].load(takeResource(3), 0);
                sprites[8] = new Sprite();
                sprites[8].load(takeResource(4), 0);
                break;

            case 6:
                sprites[6] = new Sprite();
                sprites[6].load(takeResource(5), 0);
                releaseResources4();
                break;

            case 7:
                loadResource("/GILG/d0");
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                /* Each of these steps prepares one seventh of the images */
                for (int i = (sprites[5].imageCount * (lI - 10) / 7); i < (sprites[5].imageCount * (lI - 9) / 7); i++) {
                    // The second-to-last image gets only frame 8, and the last image gets no
                    // frames.
                    if (i == sprites[5].imageCount - 2) {
                        sprites[5].prepareFrames(i, 8, 8, -1);
                    } else if (i != sprites[5].imageCount - 1) {
                        sprites[5].prepareFrames(i, 0, 21, -1);
                        sprites[5].prepareFrames(i, 24, 29, -1);
                        sprites[5].prepareFrames(i, 30, 32, -1);
                        sprites[5].prepareFrames(i, 33, -1, -1);
                    }
                }

                for (int i = 0; i < activeScreen.imageCount; i++) {
                    if (i < 5) {
                        for (int k = 0; k < 2; k++) {
                            activeScreen.prepareFrames(i, k, k, -1);
                        }
                        activeScreen.prepareFrames(i, i + 2, i + 2, -1);
                    } else {
                        activeScreen.prepareFrames(i, 0, -1, -1);
                    }
                }
                activeScreen.finishLoading();
                break;
            case 17:
                sprites[5].finishLoading();
                break;
            case 18:
            case 19:
            case 20:
                for (int i = 0; i < sprites[6].imageCount; i++) {
                    if (i < 5) {
                        sprites[6].prepareFrames(i, frameDelaysJump[i], jumpHeights[i], -1);
                    } else {
                        sprites[6].prepareFrames(i, 0, -1, -1);
                    }
                }
                break;
            case 21:
                sprites[6].finishLoading();
                for (int i = 0; i < MAX_BLADES; i++) {
                    sprites[7].prepareFrames(0, i, i, -1);
                }
                break;
            case 22:
                for (int i = 0; i < sprites[7].imageCount; i++) {
                    for (int k = 4; k < MAX_PLANES; k++) {
                        sprites[7].prepareFrames(i, k, k, -1);
                    }
                }

                sprites[7].finishLoading();
                break;
            case 23:
                sprites[8].prepareFrames(0, 0, -1, -1);
                sprites[8].finishLoading();
                pageOffsets = new int[4];
                break;
            case 24:
                loadResource("/GILG/d2");
                break;

            case 25:
                statusMessage += "STR25";
                logMessage(statusMessage);
                extraSprites = new Sprite[2];
                for (int i = 0; i < extraSprites.length; i++) {
                    extraSprites[i] = new Sprite();
                    extraSprites[i].load(takeResource(1 + i), 0);
                    extraSprites[i].prepareFrames(0, 0, -1, -1);
                    extraSprites[i].finishLoading();
                }
                releaseResources4();
                statusMessage += "END25";
                logMessage(statusMessage);
                break;

            case 26:
                statusMessage += "STR26";
                logMessage(statusMessage);
                loadResource("/GILG/d1");
                statusMessage += "END26";
                logMessage(statusMessage);
                break;

            case 27:
                statusMessage += "STR27";
                logMessage(statusMessage);
                sprites[12] = new Sprite();
                sprites[12].load(takeResource(8 + (careerMode ? careerGuitarist : practiceGuitarist)), 0);
                statusMessage += "END27";
                logMessage(statusMessage);
                break;

            case 28:
                sprites[12].prepareFrames(0, 0, -1, -1);
                sprites[12].finishLoading();
                break;

            case 29:
                sprites[10] = new Sprite();
                sprites[10].load(takeResource(6), 0);
                break;

            case 30:
                sprites[10].prepareFrames(0, 0, -1, -1);
                sprites[10].finishLoading();
                break;

            case 31:
                sprites[11] = new Sprite();
                sprites[11].load(takeResource(7), 0);
                break;

            case 32:
                sprites[11].prepareFrames(0, 0, -1, -1);
                sprites[11].finishLoading();
                break;

            case 33:
                sprites[14] = new Sprite();
                sprites[14].load(takeResource(14), 0);
                break;

            case 34:
                sprites[14].prepareFrames(0, 0, -1, -1);
                sprites[14].finishLoading();
                break;

            case 35:
                sprites[13] = new Sprite();
                sprites[13].load(takeResource(13), 0);
                break;

            case 36:
                sprites[13].prepareFrames(0, 0, -1, -1);
                sprites[13].finishLoading();
                break;

            case 38:
                releaseResources4();
                break;

            case 39:
                loadResource("/GILG/d6");
                break;
            case 40: {
                statusMessage += "STR40";
                logMessage(statusMessage);
                // Takes three consecutive entries per chapter. Example: chapter 2 takes entries 6,
                // 7 and 8.
                int i2 = ((careerMode ? levels[(cursor2 * 6) + 3] : difficultyLevel) * 3) + 0;
                for (int k = 0; k < 3; k++) {
                    pageData[k] = takeResource(i2 + k);
                }
                statusMessage += "MID40";
                logMessage(statusMessage);
                releaseResources4();
                statusMessage += "END40";
                logMessage(statusMessage);
            }
            break;

            case 41:
                statusMessage += "STR41";
                logMessage(statusMessage);
                loadResource("/GILG/d3");
                statusMessage += "END41";
                logMessage(statusMessage);
                break;
            case 42:
            case 43:
            case 44: {
                /* Each of these steps loads one third of the current range of images */
                int chapter = (careerMode ? levels[(cursor2 * 6) + 3] : difficultyLevel);
                int j = centerRanges[chapter];
                // The last chapter's range ends at 38.
                int k = chapter < (centerRanges.length + (-1)) ? centerRanges[chapter + 1] : 38;
                // Splits the chapter's range j..k into thirds. Example: chapter 2 covers 18-28, so
                // step 42 loads 18-20, step 43 loads 21-24 and step 44 loads 25-28.
                for (int n = (j + ((k - j) * (lI - 42) / 3)); n < (j + ((k - j) * (lI - 41) / 3)); n++) {
                    // Slots start at 16. The widest range in centerRanges is 11, which reaches
                    // index 26, the last slot of sprites.
                    int imgIndex = 16 + n - j;
                    sprites[imgIndex] = new Sprite();
                    sprites[imgIndex].load(takeResource(n), 0);
                    sprites[imgIndex].prepareFrames(0, 0, -1, -1);
                    sprites[imgIndex].finishLoading();
                }
            }
            break;
            case 45:
                releaseResources4();
                break;

            case 46:
                loadResource("/GILG/d2");
                break;
            case 47: {
                int c[] = {0, 50, 1, 50, 2, 50, 3, 50, 4, 50};
                cursorSprite = new Sprite();
                cursorSprite.load(takeResource(0), 0);
                // The timing table is switched on only around this sprite's prepareFrames and
                // reset right after.
                Sprite.setTiming(true, c);
                cursorSprite.prepareFrames(0, 0, -1, -1);
                Sprite.setTiming(false, null);
                cursorSprite.finishLoading();
                releaseResources4();
            }
            break;

            case 49:
                if (careerMode) {
                    // A clip is loaded only when currentSoundIndex is nonzero, but the current
                    // clip is set either way.
                    if (currentSoundIndex != 0) {
                        loadSound(levels[(cursor2 * 6) + 0]);
                    }
                    setCurrentClip(levels[(cursor2 * 6) + 0]);
                } else {
                    if (currentSoundIndex != 0) {
                        loadSound(difficulty4);
                    }
                    setCurrentClip(difficulty4);
                }
                break;
            case 50:
                initSong();
                break;
            case 51:
                // Taken just before the holding step, so the loading time is not counted in the
                // first frame's delta.
                lastTick = System.currentTimeMillis();
                break;
            case 52:
                // Stays on this step
                lI--;
                break;
            default:
                break;

        }

        lI++;
        return lI;
    }

    void unloadLevel() {
        sprites[1] = null;
        sprites[5] = null;
        sprites[7] = null;
        sprites[8] = null;
        sprites[6] = null;
        sprites[1] = null;
        sprites[2] = null;
        extraSprites = null;
        currentSprite = null;
        activeScreen = null;
        clearSegments();
        releaseSong();

        onBeforeMove();

        // The sound is stopped and cleared only if it is playing.
        if (isSoundPlaying(0)) {
            stopSound(0);
            clearCurrentSound(0);
        }
        stopMusic();

        pieceSettled = false;
        footerText = null;
        lastMessage = null;
    }

    void repaintAll() {
        // Resets the clip to the full 320x240 screen before drawing.
        graphics.setClip(0, 0, 320, 240);
        drawFrame();

        // Only the overlay and board are shifted. The translate must be undone before the HUD is
        // drawn so the HUD stays still.
        applyShake();
        drawOverlay2();
        drawBoard();
        revertShake();

        drawIntroText();
        drawStreakMeter();
        drawStarMeter();
        drawLanes();
        drawProgress();
        drawFloatingText();
        drawHitMarkers();

        if ((counter == 6 && gameState == STATE_PLAYING) || gameState == STATE_FINISHED) {
            onPause();
        }

        drawHud();
        drawHudMessages();

        drawFontText(0, sprites[1], "TIME: " + timer.getRemaining() / 1000, 35, 25, Graphics.HCENTER | Graphics.VCENTER);

        // The timer is still drawn on the frame where it runs out.
        if (timer.getRemaining() < 0) {
            exitCode = 100;
            stopMusic();
            return;
        }
    }

    void drawLanes() {
        for (int i = -2; i <= 2; i++) {
            // The two outer buttons are only drawn when autoMode is set
            if (musicOn && pieceSettled && (hasSpecialNotes != 0 || (i != -2 && i != 2))) {
                drawFretLabel(i + 2);
            }
        }
    }

    void startShake() {
        // Starting from 2, successive updates give 2, -2, 1, -1 and then stop.
        shakeOffset = 2;
    }

    void updateShake() {
        // SCORE_SHAKE marks that no shake is running
        if (shakeOffset == SCORE_SHAKE) {
            return;
        }

        // Flip the offset to the other side, shrinking it toward zero
        shakeOffset = -shakeOffset;
        if (shakeOffset > 0) {
            shakeOffset--;
        }

        // The shrinking offset never gets near -20, so that value is free to mark an idle shake.
        if (shakeOffset == 0) {
            shakeOffset = SCORE_SHAKE;
        }
    }

    void applyShake() {
        if (shakeOffset != SCORE_SHAKE) {
            graphics.translate(shakeOffset, 0);
        }
    }

    void revertShake() {
        if (shakeOffset != SCORE_SHAKE) {
            graphics.translate(-shakeOffset, 0);
        }
    }


    void resetLevel() {
        gameState = STATE_PLAYING;
        shotCooldown = -1;

        resetFretAnims();

        levelNumber = cheatMode;
        if (bestTime != -1L) {
            cwIndex = 8;
        }

        flashTimer = 0;
        if (queuedItem != -1) {
            itemWidth = 4;
        }
        // Starts the after-level sequence in updateState at phase 1.
        counter = COMEBACK;
    }


    /**
     * Advances the sequence shown after a level, stepping through the
     * phases kept in counter. */
    void updateState() {
        if (gameState == STATE_FINISHED) {
            saveResults();
            return;
        }

        // In phase 1, checkSongEnd and advanceTick are skipped.
        if (counter != 1) {
            checkSongEnd();
            advanceTick();
        }

        switch (counter) {
            case 1: {
                updateSong();
                // flashTimer is an int. The compound assignment narrows the long delta without a
                // cast.
                flashTimer += deltaMs;
                // Waits up to TIME_MAX (5000 ms) or until keys 16416 are released, whichever comes
                // first.
                if (flashTimer <= TIME_MAX && !wasReleased(16416)) {
                    break;
                }
                counter = 2;
            }
            break;

            case 2:
                showResults();
                sceneTimer = -1;
                if (bestTime == -1L) {
                    cwIndex = 7;
                }
                counter = 3;
                break;

            // Nothing in this method leaves phase 3. It only holds flashTimer at 0.
            case 3:
                flashTimer = 0;
                break;

            case 4: {
                if (isSoundPlaying(0) && cheatMode > 0) {
                    onSoundDone(cheatMode - 1);
                }

                flashTimer += deltaMs;
                // The wait is 5000 ms when bestTime is -1 and 2500 ms otherwise. It ends at once
                // when cheatMode is 0 or the keys are released.
                if ((bestTime == -1L && flashTimer >= TIME_MAX) || (bestTime != -1L && flashTimer >= 2500) || cheatMode == 0 || wasReleased(16416)) {
                    onSoundDone(0);
                    if (bestTime == -1L) {
                        sceneTimer = 45;
                        counter = 5;
                        flashTimer = 0;
                    } else {
                        flashTimer = -1;
                        counter = 6;
                    }
                }
            }
            break;

            case 5:
                flashTimer += deltaMs;
                if (flashTimer <= VICTORY_TIME && !wasReleased(16416)) {
                    break;
                }
                counter = 6;
                sceneTimer = -1;
                flashTimer = 0;
                break;

            case 6:
                // The check comes before adding delta, so it fires one frame after the timer
                // passes 1250. It keeps firing each frame while the condition holds.
                if (flashTimer > VICTORY_TIME || wasReleased(16416)) {
                    enterSpecialMode();
                }
                flashTimer += deltaMs;
                break;

            default:
                break;
        }
    }

	static boolean hidden;
	public static Thread thread;
	int lastKey = -1;
	static int screenIndex;
	Sprite sprite;
	static int canvasWidth;
	static int canvasHeight;
	static int pauseFlag = 0;
	long scoreTime;
	int returnMenu;
	static int loadProgress;
	boolean repaintNeeded = false;
	static final int[] textIds = { 280, 281, 282, 283, 284, 285, 286, 287, 288 };
	static int[] resourceIds;
	static int transitionState;
	static int scrollPosition;
	static int chartVariant;
	static int menuCursor;
	String message;
	int currentSound;
	int missFret;
	int missTimer;
	long missSoundTime;
	int hitEffectTimer;
	int[] frameDelays;
	static boolean trackMuting = false;
	static boolean achievementShown = false;
	static boolean unlockedNew = false;
	int[] noteFrets;
	int savedPhase;
	int phaseTimer;
	int countFrame;
	int countStep;
	static int endStage;
	int tutorialIndex;
	int tutorialActive;
	static boolean pauseHandled = false;
	int hp;
	int ammo;
	int laneWidth;
	int layoutHeight;
	int bonusFrame;
	static long cashAmount;
	boolean endReached;
	boolean endShown;
	int laneBits;
	/**
	 * 160 highway rows, one packed short of fret codes each.
	 */
	short[] grid;
	int[] intBuf;
	byte[] hitResults;
	byte[] hitState;
	byte[] laneCueA;
	byte[] laneCueB;
	byte[] laneCueC;
	byte[] chartData;
	int beatLength;
	int beatCounter;
	int perfectCount;
	int greatCount;
	int goodCount;
	int missedNotes;
	int edgeHits;
	int maxCombo;
	int streak = 0;
	int meterLevel;
	int comboCount2;
	int starMultiplier;
	static int highlight;
	int meterProgress;
	int starTimer;
	static int starFlashTimer;
	int comboEffect;
	long crowdAnimTime;
	int crowdAnimSpeed;
	int crowdLevel;
	static boolean guitarAudible;
	static int restartFlag;
	int hasSpecialNotes;
	static int[] hitWindow;
	int meterTrend;
	int meterBarOffset;
	static boolean starReady = false;
	static int crowdCount;
	static int fretLineY = -1;
	static int missStreak = 0;
	boolean lastHit;
	int pauseCursor;
	int armorLevel;
	int effectId;
	int fireRate;
	boolean starLocked;
	static int tutorialSeen = 0;
	int lastNoteIndex;
	static int menuReturn;
	static boolean allCleared = false;
	static int pauseSound;
	static int resumeCount;

	void saveResults() {
		tutorialSeen = 1;
		// Results are committed only once music slots 0 and 1 are both inactive. Until then this
		// only repaints, so it has to be called again.
		if (!isSoundPlaying(0) && !isSoundPlaying(1)) {
			onSoundDone(currentSound);
			stopMusic();
			// failTime stays -1 unless the meter emptied, so a failed run saves nothing.
			if (bestTime == -1L) {
				if (careerMode) {
					if (bestScores2[cursor2] == 0 && levels[cursor2 * 6 + 4] != -1
							&& ((badgeMask & 1 << levels[cursor2 * 6 + 4]) != 0 ? 1 : 0) == 0) {
						badgeMask |= 1 << levels[cursor2 * 6 + 4];
						unlockedNew = true;
					}
					if (bestScores2[cursor2] == 0) {
						int cleared = 0;
						for (int song = 0; song < levels.length / 6; song++) {
							if (bestScores2[song] > 0) {
								cleared++;
							}
						}
						// The current song's record is still 0 here, so N - 1 cleared songs means
						// this clear is the last one missing.
						if (cleared == levels.length / 6 - 1) {
							allCleared = true;
						}
					}
					// Integer percentage, e.g. 45 of 60 notes gives 75. totalNotes excludes note
					// types 5 and 6 and must not be 0.
					if (bestScores2[cursor2] < notesHit * 100 / Math.max(1, totalNotes)) {
						bestScores2[cursor2] = notesHit * 100 / Math.max(1, totalNotes);
					}
					if (bestScores2[cursor2 + levels.length / 6] < score) {
						bestScores2[cursor2 + levels.length / 6] = score;
					}
				} else if (bestScores2[(levels.length / 6 << 1) + difficulty * 4 + difficulty4] < score) {
					bestScores2[(levels.length / 6 << 1) + difficulty * 4 + difficulty4] = score;
				}
			}
			saveGame();
			exitCode = 100;
			requestRepaint();
			return;
		}
		requestRepaint();
	}

	void checkTutorial() {
		tutorialIndex = -1;
		tutorialPage = 0;
		if (careerMode) {
			for (int index = 0; index < stepMarks.length; index++) {
				if (stepMarks[index] == cursor2) {
					if (tutorialSeen == 0) {
						tutorialPage = -1;
						tutorialActive = 1;
					}
					tutorialIndex = index;
					tutorialSeen = 1;
					saveGame();
					return;
				}
			}
		}
		if (tutorialSeen == 0) {
			tutorialActive = 1;
			tutorialPage = -1;
			tutorialIndex = 0;
			tutorialSeen = 1;
			saveGame();
		}
	}

	void updateTutorial() {
		phaseTimer += (int) deltaMs;
		// The tutorial advances a page every 3500 ms. After 4 pages the intro moves to the
		// countdown.
		if (phaseTimer >= 3500) {
			tutorialPage++;
			phaseTimer = 0;
			if (tutorialPage >= 4) {
				groundLevel = 2;
			}
		}
	}

	void drawTutorial() {
		graphics.setColor(0);
		graphics.fillRect(0, 60, 320, 40);
		graphics.setColor(16777215);
		graphics.drawRect(0, 60, 319, 40);
		if (tutorialPage >= 4 && gameState == 1) {
			return;
		}
		drawCenteredText(0, stringAt(51 + tutorialPage), 160, 80, 316, 36, 0);
		if (gameState == 1) {
			drawTextLine(0, stringAt(56), 160, 100 + (sprites[0].getFontHeight() + sprites[0].getLineSpacing()), 3);
		}
	}

	// Fret buttons along the highway, with their key labels blinking below.
	void drawFretButtons() {
		for (int lane = -2; lane <= 2; lane++) {
			int frame = lane + 2;
			hp = 160;
			// Without note types 3 or 4 in the chart, the outer lanes use an alternate sequence
			// and get no key label.
			if (hasSpecialNotes == 0 && (lane == -2 || lane == 2)) {
				activeScreen.setPalette(sprites[5].imageCount - 2);
				activeScreen.drawFrame(frame, hp, 85, 0);
			} else {
				activeScreen.setPalette(lane + 2);
				activeScreen.drawFrame(frame, hp, 85, 0);
				if (blinkPhase == 0) {
					Sprite font = sprites[1];
					// Text ids 62-66 for keyLayout 0 and 57-61 for keyLayout 1.
					String label = stringAt(57 + lane + 2 + 5 * (difficulty2 + 1 & 1));
					int labelX = hp + lane * 37;
					int labelY = fretLineY - 5;
					drawFontText(1, font, label, labelX, labelY, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
	}

	void drawFretLabel(int fret) {
		if (gameState == 3) {
			return;
		}
		Sprite font = sprites[1];
		String label = stringAt(57 + fret + 5 * (difficulty2 + 1 & 1));
		int labelY = fretLineY - 5;
		drawFontText(1, font, label, 160 + (fret - 2) * 37, labelY, Graphics.VCENTER | Graphics.HCENTER);
	}

	void updateIntro() {
		switch (groundLevel) {
			case 1:
				updateTutorial();
				repaintAll();
				drawTutorial();
				drawFretButtons();
				if (!wasPressed(32768) && !isHeld(16416)) {
					break;
				}
				groundLevel = 2;
				break;
			case 2:
				countFrame = 0;
				countStep = 1;
				phaseTimer = 0;
				groundLevel = 3;
				sprites[1].setPalette(0);
				repaintAll();
				break;
			case 3:
				repaintAll();
				break;
			case 4:
				phaseTimer += (int) deltaMs;
				// The count frame rises 0 to 5 every 100 ms, then falls to -1, where it stops.
				if (countFrame != -1 && phaseTimer >= 100) {
					countFrame += countStep;
					if (countFrame == 5) {
						countStep = -1;
					}
					phaseTimer = 0;
				}
				updateSong();
				updateShake();
				repaintAll();
				drawIntroText();
				break;
			default:
				break;
		}
	}

	void drawFretFlash() {
		if (groundLevel == 4) {
			for (int lane = -2; lane <= 2; lane++) {
				int frame = lane + 2;
				int pressedFrame = lane + 2 + 5;
				// Lanes light up while the count frame reaches them. On the way down, unlit lanes
				// are redrawn in their normal state.
				if (countFrame >= lane + 2) {
					hp = 160;
					activeScreen.setPalette(lane + 2);
					activeScreen.drawFrame(pressedFrame, 160, 85, 0);
				} else if (countStep == -1) {
					hp = 160;
					if (hasSpecialNotes == 0 && (lane == -2 || lane == 2)) {
						activeScreen.setPalette(sprites[5].imageCount - 2);
					} else {
						activeScreen.setPalette(lane + 2);
					}
					activeScreen.drawFrame(frame, hp, 85, 0);
				}
			}
		}
	}

	void resumeGame() {
		resetKeys();
		for (int fret = 0; fret < 5; fret++) {
			hitResults[fret] = 0;
		}
		// Resuming from the intro restarts the lead-in. Play phases below 4 reload the music
		// because hiding the canvas closes it.
		if (savedPhase != 1) {
			if (autoRepeat) {
				if (currentSound > 0) {
					onSoundDone(currentSound);
				}
				if (savedPhase < 4) {
					if (careerMode) {
						stopMusic();
						loadSound(levels[cursor2 * 6 + 0]);
						requestSound(0, levels[cursor2 * 6 + 0]);
					} else {
						stopMusic();
						loadSound(difficulty4);
						requestSound(0, difficulty4);
					}
					Thread.yield();
				}
			}
		} else {
			cashAmount = -1500L;
		}
		setScreenPhase(4);
		gameState = savedPhase;
		pauseHandled = false;
	}

	void updateGame() {
		if (exitCode != 8) {
			return;
		}
		if (bankSize == -1) {
			setScreenPhase(4);
		}
		// Hiding or interruption closes music and pauses the game unless it is already in the
		// pause phase.
		if (hidden || musicPending) {
			System.gc();
			repaintAll();
			stopMusic();
			if (gameState != 3) {
				pauseGame();
			}
			pauseHandled = true;
		}
		blinkTimer += (int) deltaMs;
		if (blinkTimer >= 500) {
			// The key labels blink on a 500 ms toggle.
			blinkPhase = blinkPhase + 1 & 1;
			blinkTimer = 0;
		}
		if (transitionState == 0) {
			switch (gameState) {
				case 1:
					updateIntro();
					break;
				case 2:
					updateSong();
					scanLanes();
					updateShake();
					updateFretAnims();
					updateStarPower();
					drawHud();
					repaintAll();
					break;
				case 3:
					switch (nextState) {
						case 1:
							moveEntryCursor();
							drawPanelBackground();
							drawHelpScreen();
							if (wasPressed(32768)) {
								System.gc();
								setScreenPhase(2);
								repaintAll();
								moveEntryCursor();
								nextState = 0;
							}
							break;
						case 2:
							updateSubState();
							drawMainMenu();
							if (animStep == 2) {
								drawDialog(73);
								break;
							}
							if (animStep == 3) {
								saveGame();
								setState(7, -cursorDirection);
								if (careerMode) {
									returnMenu = 2;
									menuReturn = 1;
								} else {
									returnMenu = 0;
								}
								return;
							}
							if (animStep == 4) {
								nextState = 0;
								repaintAll();
								drawMainMenu();
							}
							break;
						case 3:
							updateSubState();
							drawMainMenu();
							if (animStep == 2) {
								drawDialog(67);
								break;
							}
							if (animStep == 3) {
								exitCode = 100;
								return;
							}
							if (animStep == 4) {
								nextState = 0;
								repaintAll();
								drawMainMenu();
							}
							break;
						case 4:
							updateSubState();
							drawMainMenu();
							if (animStep == 2) {
								drawDialog(68);
								break;
							}
							if (animStep == 3) {
								stopMusic();
								if (careerMode) {
									if (currentSoundIndex != 0) {
										loadSound(levels[cursor2 * 6 + 0]);
									}
									setCurrentClip(levels[cursor2 * 6 + 0]);
								} else {
									if (currentSoundIndex != difficulty4) {
										loadSound(difficulty4);
									}
									setCurrentClip(difficulty4);
								}
								resetKeys();
								resetSong();
								stopSound(0);
								updateTime(0, 0L);
								restartFlag = 1;
								resumeCount = 0;
								onSoundDone(75);
								setScreenPhase(4);
								return;
							}
							if (animStep == 4) {
								nextState = 0;
								repaintAll();
								drawMainMenu();
							}
							break;
						case 5:
							handleOptionsInput();
							drawOptionsMenu2();
							break;
						default:
							handleMainMenuInput();
							drawMainMenu();
							break;
					}
					break;
				case 4:
				case 5:
					updateState();
					updateShake();
					drawHud();
					repaintAll();
					drawBanner();
					if (tutorialActive == 1 && endStage > 1 && endStage <= 6) {
						drawTutorial();
					}
					break;
				default:
					break;
			}
		}
		// The pause key is ignored while already paused.
		if (wasPressed(65536) && gameState != 3) {
			pauseGame();
		}
	}

	void pauseGame() {
		pauseCursor = -1;
		cursorDelay = 0;
		savedPhase = gameState;
		gameState = 3;
		setScreenPhase(2);
		resetKeys();
		nextState = 0;
		currentSound = pauseSound;
		requestRepaint();
	}

	void computePerspective() {
		boxLeft = toFixed(151) / 155;
	}

	void computeLaneWidth() {
		// Width grows from 95 at laneY 0 to 200 at laneY 151 (95 + 151 * 105 / 151).
		laneWidth = 95 + ammo * 105 / 151;
	}

	// Projects a highway row onto the screen: sets laneX, laneY, laneWidth and noteSize.
	void projectNote(int lane, int row) {
		ammo = fromFixed(row * (boxLeft - (142 - row + 1)));
		computeLaneWidth();
		lane -= 2;
		// Lanes 0..4 are centred on lane 2 at x 160.
		hp = lane * (laneWidth / 5) + 160;
		// Full size 13 at width 200, smaller for narrower rows. It is capped because widths over
		// 200 would exceed 13.
		layoutHeight = 13 - fromFixed(toFixed((200 - laneWidth) * 13) / 105);
		layoutHeight = layoutHeight > 13 ? 13 : layoutHeight;
		ammo += 89;
	}

	void initSong() {
		grid = new short[160];
		intBuf = new int[10];
		hitResults = new byte[5];
		hitState = new byte[5];
		laneCueA = new byte[5];
		laneCueB = new byte[5];
		laneCueC = new byte[5];
		frameDelays = new int[10];
		loadResource("/GILG/d2");
		chartVariant = 0;
		byte[] entry = takeResource(3 + chartVariant);
		hitWindow = new int[entry.length / 2];
		// Little-endian 16-bit values
		for (int index = 0; index < entry.length / 2; index++) {
			// Pairs of bytes are read as signed 16-bit values, so the short cast sign-extends and
			// entries can be negative.
			hitWindow[index] = (short) (entry[2 * index] & 0xff | (entry[2 * index + 1] & 0xff) << 8);
		}
		// This overrides whatever the pack stores, so the held-note window in countHeldNotes is
		// fixed.
		hitWindow[0] = 200;
		Object resource = null;
		releaseResources4();
		// Milliseconds per beat from songTable entry 5, e.g. 120 gives 500. A zero entry would
		// throw.
		dropInterval = 60000 / levels[cursor2 * 6 + 5];
		computePerspective();
		tutorialActive = 0;
		resetSong();
		// fretLineY is static and computed only on the first song. Later songs reuse it.
		if (fretLineY == -1) {
			ammo = fromFixed(141 * (boxLeft - 2));
			ammo += 89;
			fretLineY = ammo;
		}
		buildNotes();
	}

	void resetSong() {
		cursorDelay = 0;
		pauseHandled = false;
		unlockedNew = false;
		endReached = false;
		dirty2 = false;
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
		streak = 0;
		meterLevel = 1;
		starMultiplier = 1;
		score = 0;
		bonusTimer = 0;
		starFlashTimer = 0;
		effectIndex = -1;
		comboEffect = 0;
		effectFrame = 0;
		armorLevel = 0;
		effectId = 0;
		gameState = 1;
		checkTutorial();
		if (tutorialIndex != -1 && tutorialPage == -1) {
			tutorialPage = 0;
			groundLevel = 1;
		} else {
			groundLevel = 2;
		}
		// The song clock starts 1500 below zero.
		cashAmount = -1500L;
		bonusTimer = 0;
		bonusFrame = 0;
		crowdAnimTime = 0L;
		// Faster tempos get shorter crowd frames: up to 100 uses 125%, up to 129 uses 100%, up to
		// 300 uses 75%.
		if (levels[cursor2 * 6 + 5] <= 100) {
			crowdAnimSpeed = 125;
		} else if (levels[cursor2 * 6 + 5] <= 129) {
			crowdAnimSpeed = 100;
		} else if (levels[cursor2 * 6 + 5] <= 300) {
			crowdAnimSpeed = 75;
		} else {
			crowdAnimSpeed = 100;
		}
		fireRate = -1;
		hasSpecialNotes = 0;
		totalNotes = 0;
		for (int note = 0; note < blockCount; note++) {
			if (blockTypes[note] == 3 || blockTypes[note] == 4) {
				hasSpecialNotes = 1;
			}
			if (blockTypes[note] != 5 && blockTypes[note] != 6) {
				totalNotes++;
			}
		}
		resetMeter();
		bannerIndex = -1;
		applyCrowdAnim();
		crowdLevel = 6;
		updateTime(0, 0L);
		// chartParams[5] must not be 4, or this divides by zero.
		meterBarOffset = fromFixed(toFixed(1) / Math.max(1, hitWindow[5] - 4) * (sprites[8].getFrameWidth(0) - 8));
		lastNoteIndex = -1;
		clearLaneRows();
		resetFretAnims();
		missStreak = 0;
		comboCount2 = 1;
		starReady = false;
		crowdCount = 6;
		initTimer();
	}

	void clearLaneRows() {
		for (int row = 159; row >= 0; row--) {
			grid[row] = 0;
		}
	}

	void resetMeter() {
		highlight = hitWindow[1];
		meterProgress = 0;
		meterTrend = 0;
		bestTime = -1L;
	}

	void updateMeter(boolean hit) {
		meterProgress += hitWindow[3];
		if (!hit) {
			missStreak++;
			highlight -= (missStreak >> 1) - 1;
		} else {
			missStreak = 0;
			if (!dirty2) {
				meterProgress += hitWindow[2];
			} else {
				// Under star power a hit fills progress to the threshold, so with the increment
				// below it raises the meter two steps per hit.
				meterProgress = hitWindow[4];
				highlight++;
			}
		}
		// A full chartParams[4] of progress in either direction moves the meter one step and
		// restarts progress at 0.
		if (meterProgress >= hitWindow[4]) {
			meterProgress = 0;
			meterTrend = 0;
			highlight++;
			if (highlight >= hitWindow[5]) {
				highlight = hitWindow[5];
			}
			updateMeterLevel();
		} else if (-meterProgress >= hitWindow[4]) {
			meterProgress = 0;
			meterTrend = 0;
			highlight--;
			updateMeterLevel();
			if (highlight < 0) {
				highlight = 0;
				// The fail time is latched only once. Exceptions from stopping the guitar are
				// ignored so the fail is still recorded.
				if (bestTime == -1L) {
					bestTime = cashAmount;
					try {
						stopMusic();
					} catch (Exception ignored) {}
					fireRate = 44;
				}
			}
		}
	}

	static int getHighThreshold() {
		return hitWindow[7];
	}

	static int getMidThreshold() {
		return hitWindow[6];
	}

	void updateMeterLevel() {
		int previousLevel = this.meterLevel;
		if (highlight >= hitWindow[7]) {
			this.meterLevel = 3;
		} else if (highlight >= hitWindow[6]) {
			this.meterLevel = 2;
		} else {
			this.meterLevel = 1;
		}
	}

	void addStarPower(int amount) {
		if (dirty2) {
			return;
		}
		if (starLocked && amount < 0) {
			return;
		}
		// Kept within 0..6000. A full bar ignores further gains and losses until it is activated.
		if (bonusTimer != 6000) {
			bonusTimer += amount;
			if (bonusTimer < 0) {
				bonusTimer = 0;
			} else if (bonusTimer > 6000) {
				bonusTimer = 6000;
			}
		}
	}

	void updateStarPower() {
		if (dirty2) {
			starTimer -= (int) deltaMs;
			// The bar drains in proportion to the time left: 5000 ms remaining gives 3000 of 6000.
			bonusTimer = fromFixed(toFixed(6000) / 10000 * starTimer);
			if (starTimer <= 0) {
				starMultiplier = 1;
				dirty2 = false;
				bonusTimer = 0;
			}
		}
	}

	void releaseSong() {
		releaseResources5();
		frameDelays = null;
		grid = null;
		laneCueC = null;
		laneCueA = null;
		laneCueB = null;
		intBuf = null;
		hitResults = null;
		hitState = null;
		chartData = null;
		hitWindow = null;
	}

	void setGuitarAudible(boolean audible) {
		if (isSoundPlaying(0) && guitarAudible != audible && trackMuting) {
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
		startShake();
		// Stored one above the fret index, so 0 cannot be mistaken for fret 0.
		missFret = fret + 1;
	}

	void resetFretAnims() {
		// Two ints per fret: sequence (-1 when idle) and current frame.
		for (int slot = 0; slot < 10; slot += 2) {
			frameDelays[slot] = -1;
			frameDelays[slot + 1] = 0;
		}
	}

	// Counts the held-note rows of a fret around the hit line; 0 if they do not end in a note head.
	int countHeldNotes(int fret) {
		int count = 0;
		// With chartParams[0] forced to 200, this scans rows 148 down to 131 (142 + 166/24 and 142
		// - 266/24), from below the hit row upward.
		for (int row = 142 + ((hitWindow[0] >> 1) + hitWindow[0] / 3) / 24; row >= 142 - (hitWindow[0] + hitWindow[0] / 3) / 24; row--) {
			// Each row packs a 2-bit code per fret, fret 0 in bits 12-13 down to fret 4 in bits
			// 4-5; fret 2 shifts by 8. Code 1 is a held-note row, and 2 or 3 ends the run.
			laneBits = grid[row] >> 12 - (fret << 1) & 3;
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
			if (frameDelays[slot] != -1) {
				frameDelays[slot + 1]++;
				if (frameDelays[slot + 1] >= sprites[5].getFrameCount(frameDelays[slot])) {
					// Sequence 0 frees its slot when it ends, while other sequences loop from
					// frame 0.
					if (frameDelays[slot] == 0) {
						frameDelays[slot] = -1;
					}
					frameDelays[slot + 1] = 0;
				}
			} else {
				frameDelays[slot + 1] = 0;
			}
		}
	}

	void startFretAnim(int fret) {
		// Sequence 1 (looping) is used when held rows or a code-2 head sit at the hit row.
		// Otherwise sequence 0 plays once.
		if (countHeldNotes(fret) <= 0 && (grid[142] >> 12 - (fret << 1) & 3) != 2) {
			frameDelays[fret << 1] = 0;
		} else {
			frameDelays[fret << 1] = 1;
		}
		frameDelays[(fret << 1) + 1] = 0;
	}

	void hitGreat(int fret) {
		if (gameState == 2) {
			fireRate = 46;
			armorLevel = 15;
		}
		setGuitarAudible(true);
		hitResults[fret] = 3;
		startFretAnim(fret);
		if (careerMode) {
			// Integer division by songTable entry 1, which must be non-zero. Small hits can round
			// down, e.g. 18 * 1 * 1 / 10 = 1.
			score += 18 * comboCount2 * starMultiplier / levels[cursor2 * 6 + 1];
		} else {
			score += 18 * comboCount2 * starMultiplier / (difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
		}
		addStarPower(18);
		greatCount++;
		registerHit(fret);
		hitState[fret] = 5;
	}

	void hitGood(int fret) {
		if (gameState == 2) {
			fireRate = 46;
			armorLevel = 15;
		}
		setGuitarAudible(true);
		hitResults[fret] = 2;
		startFretAnim(fret);
		if (careerMode) {
			score += 15 * comboCount2 * starMultiplier / levels[cursor2 * 6 + 1];
		} else {
			score += 15 * comboCount2 * starMultiplier / (difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
		}
		addStarPower(15);
		goodCount++;
		registerHit(fret);
		hitState[fret] = 5;
	}

	void hitPerfect(int fret) {
		if (gameState == 2) {
			fireRate = 45;
			armorLevel = 15;
		}
		setGuitarAudible(true);
		hitResults[fret] = 1;
		startFretAnim(fret);
		if (careerMode) {
			score += 20 * comboCount2 * starMultiplier / levels[cursor2 * 6 + 1];
		} else {
			score += 20 * comboCount2 * starMultiplier / (difficulty == 0 ? 10 : difficulty == 1 ? 5 : 1);
		}
		addStarPower(20);
		perfectCount++;
		registerHit(fret);
		hitState[fret] = 5;
	}

	void registerHit(int fret) {
		notesHit++;
		if (fret == 0 || fret == 4) {
			edgeHits++;
		}
		registerHit(true, fret);
		if (maxCombo < streak) {
			maxCombo = streak;
		}
	}

	void checkFret(int fret) {
		// fretStates 5 marks a fret already scored, which blocks a second score. Quality codes are
		// 1 perfect, 3 great and 2 good. A press with no quality counts as a miss only during
		// phase 2.
		if (wasPressed(keyMaskSets[difficulty2][fret]) && hitState[fret] != 5) {
			if (laneCueA[fret] == 1) {
				hitPerfect(fret);
			} else if (laneCueA[fret] == 3) {
				hitGreat(fret);
			} else if (laneCueA[fret] == 2) {
				hitGood(fret);
			} else if (gameState == 2) {
				missNote(fret);
				streak = 0;
				updateMeter(false);
				lastHit = false;
			}
		}
		// Activation needs a full bar and gives a 4x multiplier for 10000 ms.
		if (wasPressed(1) && bonusTimer == 6000 && gameState == 2) {
			dirty2 = true;
			starMultiplier = 4;
			starTimer = 10000;
			showFloatingText(39);
			starFlashTimer = 10;
		}
	}

	void updateCrowdAnim() {
		long currentTimeMillis = System.currentTimeMillis();
		if (crowdAnimTime <= currentTimeMillis) {
			bannerIndex += 2;
			if (bannerIndex >= animSteps.length) {
				bannerIndex = 0;
			}
			// crowdAnimTimings holds (animation, duration) pairs. The duration is scaled by
			// crowdAnimSpeed percent, e.g. 5000 * 75 / 100 = 3750 ms.
			crowdAnimTime = currentTimeMillis + animSteps[bannerIndex + 1] * crowdAnimSpeed / 100;
			applyCrowdAnim();
		}
	}

    int dropTicks;
    int cellX;
    int cellY;
    int cellW;
    int bestCombo;
    static final int[] jumpOffsets = {0, 18, 36, 18, 0};
    int animTicks;
    int animPhase;
    int cell;
    int dropInterval;
    int colCount2;
    int cellSize;
    int bulletDy;
    static int cheatLevel;
    int chainCount;
    static int cursorMode;
    int blinkTimer2;
    int barWidth;
    static boolean debugMode = false;
    static int eventType;
    static int baselineY = -1;
    boolean hasLives;
    int dropChance;
    boolean clearOnly;

    /**
     * While a hold is kept down, this adds a per-frame bonus. The hold is dropped when the hit row
     * is empty in this lane and no head cue is present. Multiplying before the integer divide
     * keeps precision, e.g. 10*2*3/10 = 6.
     */
    void updateHold(int i) {
        if (isHeld(keyMaskSets[difficulty2][i])) {
            if (this.hitResults[i] > 0) {
                // The shift is by 12 - 2i because additive operators bind tighter than shifts, so
                // lane 0 reads bits 12-13 and lane 4 reads bits 4-5.
                if (((grid[142] >> 12 - (i << 1)) & 3) == 0) {
                    if (this.laneCueA[i] == 0) {
                        this.hitResults[i] = 0;
                        return;
                    }
                }
                if (careerMode) {
                    this.score += (10 * this.comboCount2) * this.starMultiplier / levels[(cursor2 * 6) + 1];
                } else {
                    this.score += (10 * this.comboCount2) * this.starMultiplier / (this.difficulty == 0 ? 10 : this.difficulty == 1 ? 5 : 1);
                }
                addStarPower(10);
                return;
            }
            this.hitResults[i] = 0;
        }
    }

    /**
     * Releasing while the hold end sits on the hit line (state 3) earns the same bonus once. The
     * timer is cleared on any release.
     */
    void releaseHold(int i) {
        if (wasReleased(keyMaskSets[difficulty2][i])) {
            if (((grid[142] >> 12 - (i << 1)) & 3) == 3) {
                if (careerMode) {
                    this.score += (comboCount2 * 10) * starMultiplier / levels[(cursor2 * 6) + 1];
                } else {
                    this.score += (comboCount2 * 10) * starMultiplier / (this.difficulty == 0 ? 10 : this.difficulty == 1 ? 5 : 1);
                }
            }
            this.hitResults[i] = 0;
        }
    }

    /**
     * Lanes 0 and 4 are read only when autoMode is nonzero; the middle three are always read.
     */
    void scanLanes() {
        cardDelta = 0;
        for (int i = 0; i < 5; i++) {
            if ((i != 0 && i != 4) || hasSpecialNotes != 0) {
                updateHold(i);
                checkFret(i);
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
        int songLength = careerMode ? levels[(cursor2 * 6) + 2] : downloadSizes[this.difficulty4];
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
        updateCrowdAnim();
        adjustLoop();
        checkSongEnd();
        // The first frame the clock reaches zero starts playback and rewinds the clock to -500 as
        // a lead-in. pieceSettled keeps this to once.
        if (!pieceSettled && cashAmount >= 0) {
            gameState = 2;
            if (careerMode) {
                requestSound(0, levels[(cursor2 * 6) + 0]);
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
                    applyCrowdAnim();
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
                addStarPower(2000);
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
                    setGuitarAudible(false);
                    this.bulletDy++;
                    this.armed = false;
                    this.hitResults[i] = 0;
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
        updateMeter(hit);
        if (hit) {
            if (this.hasBest) {
                this.chainCount++;
            }
            this.streak++;
            if (this.streak - ((this.streak / 8) * 8) == 0) {
                // By precedence this is (20*hudX) << 1, i.e. 40*hudX.
                this.score += 20 * this.hudX << 1;
                addStarPower(20 * ((this.streak / 8) + 1));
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
                    if (this.hitResults[slot >> 1] > 0) {
                        frame = 10 + slot + (this.frameIndex > 1 ? 0 : 1);
                        bottom = 240;
                        cursorMode = cursorMode != 2 ? 1 : 2;
                    } else if (((grid[142] >> 12 - (slot >> 1 << 1)) & 3) != 0 && this.laneCueC[slot >> 1] == 0) {
                        if (this.hitState[slot >> 1] == 5 || this.laneCueA[slot >> 1] != 0) {
                            // continue skips the reset below, so this lane's pair stays set for
                            // the next call.
                            continue;
                        }
                        palette = sprites[6].imageCount - 1;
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
                computeLaneWidth();
                this.ammo += 89;
                if (prev != -1) {
                    graphics.setColor(9408399);
                    if (prev + (prev - row) >= 160 && ((grid[prev] >> 2) & 3) == 1) {
                        this.ammo = fromFixed((prev + ((prev - row) >> 1)) * (this.boxLeft - ((142 - (prev + ((prev - row) >> 1))) + 1)));
                        computeLaneWidth();
                        this.ammo += 89;
                    }
                    this.ammo = fromFixed((prev - ((prev - row) >> 1)) * (this.boxLeft - ((142 - (prev - ((prev - row) >> 1))) + 1)));
                    computeLaneWidth();
                    this.ammo += 89;
                    if (row - (prev - row) < 0) {
                        this.ammo = fromFixed((row - ((prev - row) >> 1)) * (this.boxLeft - ((142 - (row - ((prev - row) >> 1))) + 1)));
                        computeLaneWidth();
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
            setGuitarAudible(true);
        } else if (cursorMode == 2) {
            setGuitarAudible(false);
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
                if (this.hasSpecialNotes != 0 || (lane != -2 && lane != 2)) {
                    activeScreen.setPalette(lane + 2);
                } else {
                    activeScreen.setPalette(sprites[5].imageCount - 2);
                }
                activeScreen.drawFrame(lane + 2, this.hp, 85, 0);
                if (gameState != 4 && gameState != 3 && isHeld(keyMaskSets[difficulty2][lane + 2])) {
                    activeScreen.drawFrame(lane + 7, this.hp, 85, 0);
                }
            }
        } else {
            drawFretFlash();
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
                    projectNote(lane, row);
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
            if (this.hasSpecialNotes == 0 && (lane == -2 || lane == 2)) {
                sprites[5].setPalette(sprites[5].imageCount - 2);
            } else {
                sprites[5].setPalette(lane + 2);
            }
            if (this.frameDelays[lane + 2 << 1] != -1 && gameState == 2) {
                sprites[5].drawAnimFrame(this.frameDelays[lane + 2 << 1], this.frameDelays[(lane + 2 << 1) + 1], 160 + lane * 37, baselineY, 0);
            }
            if (musicOn && pieceSettled && this.hasSpecialNotes == 0 && lane != -2 && lane != 2) {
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
        graphics.fillRect(0, 0, 320, sprites[8].frameHeight(0));
        graphics.setColor(13986304);
        graphics.drawLine(0, sprites[8].frameHeight(0), 320, sprites[8].frameHeight(0));
        drawFontText(0, sprites[1], new StringBuffer().append("$").append(this.score).toString(), 318, 0, 24);
        drawFontText(0, sprites[1], new StringBuffer().append("").append(notesHit).toString(), 200 - ((sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1)) - 2), 0, 17);
        sprites[8].drawFrame(0, 0, 0, 0);
        if (highlight <= 3 && this.blinkTimer2 > highlight) {
            graphics.setColor(16711680);
            graphics.drawRoundRect(0, 0, sprites[8].getFrameWidth(0) - 2, sprites[8].frameHeight(0) - 2, 2, 2);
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
            markerY = 55 + (sprites[8].frameHeight(2) - 4);
        } else if (careerMode) {
            markerY = 55 + (sprites[8].frameHeight(2) - 4) - fromFixed((toFixed((int) cashAmount) / levels[(cursor2 * 6) + 2]) * (sprites[8].frameHeight(2) - 4));
        } else {
            markerY = 55 + (sprites[8].frameHeight(2) - 4) - fromFixed((toFixed((int) cashAmount) / downloadSizes[this.difficulty4]) * (sprites[8].frameHeight(2) - 4));
        }
        if (markerY < 55) {
            markerY = 55;
        }
        sprites[8].drawFrame(2, sprites[8].getFrameWidth(3), 55, 0);
        sprites[8].drawFrame(3, sprites[8].getFrameWidth(3) - 1, markerY + 2, 0);
    }

    void drawStarMeter() {
        int x = 288;
        if (this.bonusTimer == 6000 || dirty2) {
            // Jitter offsets are 0, 1, -1 and -2 over frameIndex 0..3.
            x += this.frameIndex > 1 ? -this.frameIndex + 1 : this.frameIndex;
        }
        this.extraSprites[0].drawFrame(0, x, 85, 0);
        // With bonusTimer 3000 and an 80 px frame, this gives 40 px, revealed upward from y 85 +
        // h/2.
        int fillHeight = (this.bonusTimer * this.extraSprites[1].frameHeight(0)) / 6000;
        graphics.setClip(0, 85 + (this.extraSprites[1].frameHeight(0) >> 1) + -fillHeight, 320, fillHeight);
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
            int textY = (60 - (sprites[2].getFontHeight() << 1)) + 30;
            Graphics g3 = graphics;
            Graphics g4 = graphics;
            drawWrappedFontText(0, promptFont, promptText, 160, textY, 2 | 1);
            return;
        }
        this.dropChance = -1;
    }

    public static GloftGLMH midlet;
    static boolean quitRequested;
    static int tickCount;
    static int selectionTimer;
    static int currentLevel;
    static int selectedCharacter;
    static long timeLimit;
    boolean needsRepaint;
    static boolean inputLocked;
    int tileCount;
    short[] mapTiles;
    int[] mapOffsets;
    byte[] layerBack;
    byte[] layerFront;
    byte[] layerCollision;
    byte[] layerObjects;
    byte[] layerItems;
    byte[] layerFlags;
    int mapWidth;
    int mapHeight;
    int mapSize;
    static int timerStart;
    int cameraX;
    int cameraY;
    int targetX;
    int targetY;
    static int currentTime;
    int tileOffset;
    int hitCount;
    int missCount;
    static int resultCode;
    int animState;
    static int messageTimer;
    static int messageState;
    static int infoTick;
    static int infoTextWidth;
    static int infoTextX;
    static int infoSpriteOffset;
    boolean allUnlocked;
    int cheatCode;
    int cheatModulus = 1;
    int trainingLevel;
    int trainingCourse;
    int previousSelection;
    static int progressPercent = 0;
    static int difficultyLevel2 = 0;
    static int maxLevel = 0;
    static int infoMode;

    void drawInfoPanel() {
        if (infoTextId != -1 && (menuData[levelIndex][2] != 2 || infoMode == 1)) {
            graphics.setColor(0);
            graphics.fillRect(0, 177, 320, barHeight);
            graphics.setColor(16777215);
            graphics.drawRect(0, 177, 319, barHeight);
            if (barHeight == 40 && keyCount == 0) {
                if (menuData[levelIndex][2] != 2 && menuData[levelIndex][2] != 7) {
                    drawCenteredText(0, formatMessage(infoTextId), infoTextX, 197, infoTextWidth, 36, infoScroll);
                    updateInfoBlink();
                } else {
                    if (infoMode == 3) {
                        return;
                    }
                    // Text sits half a line below the panel top. The x offset used below is a
                    // quarter of a line height.
                    int textY = 177 + (sprites[0].getFontHeight() + sprites[0].getLineSpacing() >> 1) - 3;
                    if (careerMode) {
                        int titleId;
                        if (cursor2 == 0) {
                            titleId = 279;
                        } else {
                            titleId = levels[cursor2 * 6 + 0] + 380;
                        }
                        drawTextLine(0, stringAt(titleId), sprites[0].getFontHeight() + sprites[0].getLineSpacing() >> 2,
                                textY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawTextLine(0, stringAt(384 + cursorOffset),
                                sprites[0].getFontHeight() + sprites[0].getLineSpacing() >> 2, textY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    int levelY = textY + (sprites[0].getFontHeight() + sprites[0].getLineSpacing() + 2);
                    int levelIndex;
                    if (careerMode) {
                        // stageTable column 1 picks the level label: 10 gives the first, 5 the
                        // second, anything else the third.
                        if (levels[cursor2 * 6 + 1] == 10) {
                            levelIndex = 0;
                        } else if (levels[cursor2 * 6 + 1] == 5) {
                            levelIndex = 1;
                        } else {
                            levelIndex = 2;
                        }
                    } else {
                        levelIndex = trainingLevel;
                    }
                    drawTextLine(0, stringAt(levelIndex + 398),
                            sprites[0].getFontHeight() + sprites[0].getLineSpacing() >> 2, levelY,
                            Graphics.TOP | Graphics.LEFT);
                    int recordY = levelY + (sprites[0].getFontHeight() + sprites[0].getLineSpacing() + 2);
                    drawTextLine(0, stringAt(401), sprites[0].getFontHeight() + sprites[0].getLineSpacing() >> 2,
                            recordY, Graphics.TOP | Graphics.LEFT);
                    if (careerMode) {
                        // Story records live at bestScores2[N + stage], where N is the stage
                        // count. Training records start at 2N, four per training level. For
                        // example, trainingLevel 2 with selection 3 reads slot 2N + 11, the last
                        // one.
                        drawTextLine(0, formatMoney(bestScores2[cursor2 + levels.length / 6]), 319, recordY,
                                Graphics.TOP | Graphics.RIGHT);
                    } else {
                        drawTextLine(0, formatMoney(
                                bestScores2[(levels.length / 6 << 1) + trainingLevel * 4 + cursorOffset]), 319,
                                recordY, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
            return;
        }
    }

    void drawInfoBar() {
        if (infoTextId == -1) {
            return;
        }
        if (menuData[levelIndex][2] != 2 && menuData[levelIndex][2] != 7 && menuData[levelIndex][2] != 13) {
            activeSprite2.drawFrame(0, keyCount - infoSpriteOffset, 217, 0);
        }
        drawInfoPanel();
    }

    void updateInfoBlink() {
        if (infoTick > 500 && blinkPhase == 0) {
            graphics.setColor(16711680);
        }
    }

    void resetCheatInput() {
        cheatActive = false;
        allUnlocked = false;
        cheatCode = 0;
        cheatModulus = 1;
        // Cheat codes are five digits long
        for (int i = 1; i < 5; i++) {
            cheatModulus *= 10;
        }
    }

    void cheatRestoreTime() {
        // Only acts while a round is running (mainState 8, subState 2). It refills the timer to
        // the full limit for the current stage or training course.
        if (exitCode == 8 && gameState == 2) {
            if (careerMode) {
                timeLimit = levels[cursor2 * 6 + 2];
            } else {
                timeLimit = downloadSizes[trainingCourse];
            }
            timerStart = currentTime;
        }
    }

    void cheatFinishRound() {
        if (exitCode == 8 && gameState == 2) {
            resultCode = -1;
            resetLevel();
        }
    }

    void enableCheat() {
        cheatActive = true;
    }

    void disableCheat() {
        cheatActive = false;
    }

    void appendCheatDigit(int digit) {
        // Keeps only the last four digits before appending, so the code is always the last five
        // digits entered. For example, 12345 followed by 6 gives 2345 * 10 + 6 = 23456.
        cheatCode %= cheatModulus;
        cheatCode = cheatCode * 10 + digit;
    }

    void applyCheatCode() {
        switch (cheatCode) {
            case 77777:
                disableCheat();
                cheatCode = 0;
                break;
            case 77997:
                cheatRestoreTime();
                cheatCode = 0;
                break;
            case 79797:
                allUnlocked = true;
                // Marks every stage except the last one as cleared.
                for (int i = 0; i < levels.length / 6 - 1; i++) {
                    bestScores2[i] = 1;
                }
                cheatCode = 0;
                break;
            case 99779:
                cheatFinishRound();
                cheatCode = 0;
                break;
            case 99999:
                enableCheat();
                cheatCode = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Several key bits map to the same digit. If more keys are pressed in one frame, digits are
     * appended in ascending order. Key bit 262144 applies whatever code has been built.
     */
    void handleCheatInput() {
        if (cheatModulus == 0) {
            return;
        }
        if (wasPressed(1)) {
            appendCheatDigit(0);
        }
        if (wasPressed(2)) {
            appendCheatDigit(1);
        }
        if (wasPressed(4) || wasPressed(1024)) {
            appendCheatDigit(2);
        }
        if (wasPressed(8)) {
            appendCheatDigit(3);
        }
        if (wasPressed(16) || wasPressed(4096)) {
            appendCheatDigit(4);
        }
        if (wasPressed(32)) {
            appendCheatDigit(5);
        }
        if (wasPressed(64) || wasPressed(8192)) {
            appendCheatDigit(6);
        }
        if (wasPressed(128)) {
            appendCheatDigit(7);
        }
        if (wasPressed(256) || wasPressed(2048)) {
            appendCheatDigit(8);
        }
        if (wasPressed(512)) {
            appendCheatDigit(9);
        }
        if (wasPressed(262144)) {
            applyCheatCode();
        }
    }

    void updateTrainingMenu() {
        // 2304 combines the two key bits that also map to digit 8 in the cheat input.
        if (wasPressed(2304)) {
            cursorOffset++;
            if (cursorOffset >= 4) {
                cursorOffset = 0;
                scrollOffset = 0;
            }
            if (cursorOffset - scrollOffset >= 4) {
                scrollOffset = cursorOffset - 4 + 1;
            }
            selectionTimer = 0;
            enterPage(380 + cursorOffset);
        } else if (wasPressed(1028)) {
            cursorOffset--;
            if (cursorOffset < 0) {
                cursorOffset = 3;
            }
            selectionTimer = 0;
            enterPage(380 + cursorOffset);
        }
        // Keeps the selection inside the four-row window. The selection wraps at 4 items.
        if (cursorOffset - scrollOffset >= 3) {
            scrollOffset = cursorOffset - 4 + 1;
        }
        if (cursorOffset < scrollOffset) {
            scrollOffset = cursorOffset;
        }
    }

    void drawTrainingMenu() {
        int item = scrollOffset;
        for (int row = 0; item < 4 && row < 4; row++, item++) {
            if (item == cursorOffset) {
                drawFontText(1, sprites[1], stringAt(284 + item), 160,
                        row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                                + (cursor.frameHeight(0) + 8) + 1,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                drawFontText(0, sprites[1], stringAt(284 + item), 160,
                        row * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                                + (cursor.frameHeight(0) + 8) + 1,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawTrainingExtras();
    }

    void drawTrainingCursor() {
        stringAt(284 + cursorOffset);
        int cursorY = (cursorOffset - scrollOffset + 1) * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                - (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2 >> 1)
                + (cursor.frameHeight(0) + 8) + 1 - 1;
        sprites[3].getFrameWidth(5);
        if (cursorOffset - scrollOffset == 4) {
            int lastY = (cursorOffset - scrollOffset) * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2)
                    - (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2 >> 1)
                    + (cursor.frameHeight(0) + 8) + 1 - 1;
        }
    }

    void drawTrainingExtras() {}

    void initRecords() {
        // Three sections: N clear flags, N stage records, then 12 training records. loadGame and
        // drawInfoPanel depend on this layout.
        bestScores2 = new int[(levels.length / 6 << 1) + 12];
        for (int i = 0; i < bestScores2.length; i++) {
            bestScores2[i] = 0;
        }
        maxWorld = 0;
    }

    boolean isChapterComplete() {
        // Returns false for the last chapter, so callers never advance maxWorld beyond it.
        if (maxWorld >= chapterRanges.length / 3 - 1) {
            return false;
        }
        int cleared = 0;
        for (int i = chapterRanges[maxWorld * 3 + 0]; i <= chapterRanges[maxWorld * 3 + 1]; i++) {
            if (bestScores2[i] > 0) {
                cleared++;
            }
        }
        // Complete means every stage in the chapter's inclusive range has a positive clear flag.
        // For example, range 5..9 needs 5 cleared stages.
        return cleared == chapterRanges[maxWorld * 3 + 1] - chapterRanges[maxWorld * 3 + 0] + 1;
    }

    void updateRewardGallery() {
        // 8256 and 4112 each combine two key bits. There are 23 rewards, each with its own bit in
        // badgeMask.
        if (wasPressed(8256)) {
            previousSelection = cursorOffset;
            cursorOffset++;
            if (cursorOffset >= 23) {
                cursorOffset = 0;
            }
            scrollDirection = 2;
        }
        if (wasPressed(4112)) {
            previousSelection = cursorOffset;
            cursorOffset--;
            if (cursorOffset < 0) {
                cursorOffset = 22;
            }
            scrollDirection = 1;
        }
    }

    void drawRewardGallery() {
        drawGalleryBackground();
        int descriptionId;
        // Earned rewards show their own title and description. Locked ones show shared placeholder
        // strings.
        if ((badgeMask & 1 << cursorOffset) != 0) {
            descriptionId = 355 + cursorOffset;
            drawTextLine(0, stringAt(332 + cursorOffset), 160, cursor.frameHeight(0) + 8,
                    Graphics.TOP | Graphics.HCENTER);
        } else {
            descriptionId = 378;
            drawTextLine(0, stringAt(379), 160, cursor.frameHeight(0) + 8, Graphics.TOP | Graphics.HCENTER);
        }
        itemArray[cursorOffset].drawFrame(0, 160, 120, 0);
        drawTextBlock(0, stringAt(descriptionId), 160, 240 - (cursor.frameHeight(0) + 8), 294,
                (sprites[0].getFontHeight() + sprites[0].getLineSpacing()) * 10, 0, Graphics.TOP | Graphics.HCENTER);
        drawTextLine(0, "" + (cursorOffset + 1) + "/" + 23, 160,
                240 - (sprites[0].getFontHeight() + sprites[0].getLineSpacing()) - cursor.frameHeight(1),
                Graphics.TOP | Graphics.HCENTER);
    }

    void drawGalleryArrows() {
        sprites[3].drawFrame(5 + blinkPhase, 80, 120, 0);
        sprites[3].drawFrame(3 + blinkPhase, 240, 120, 0);
    }

    void drawGalleryBackground() {}

    void updateGalleryExtras() {}

    void drawStageReward() {
        drawTextLine(0, stringAt(327), 160, cursor.frameHeight(0) + 8, Graphics.TOP | Graphics.HCENTER);
        // stageTable column 4 is the index of the stage's reward sprite.
        itemArray[levels[cursor2 * 6 + 4]].drawFrame(0, 155, cursor.frameHeight(0) + 8
                + (buttons[selectedCharacter].frameHeight(0) >> 1)
                + (itemArray[levels[cursor2 * 6 + 4]].frameHeight(0) >> 1) - 15, 0);
        buttons[selectedCharacter].drawFrame(0,
                213 + (buttons[selectedCharacter].getFrameWidth(0) >> 2) + 40,
                cursor.frameHeight(0) + 8 + (buttons[selectedCharacter].frameHeight(0) >> 2) - 18,
                0);
    }

    private static void closeStore() {
        if (saveStore == null) {
            return;
        }
        try {
            // Close failures are ignored; the field is cleared either way.
            saveStore.closeRecordStore();
        } catch (RecordStoreException recordstoreexception) {}
        saveStore = null;
    }

    private static void openStore(String s) throws RecordStoreException {
        saveStore = RecordStore.openRecordStore(s, true);
    }

    static byte[] loadSave(String s) {
        byte[] abyte0 = null;
        try {
            openStore(s);
            // Only record id 1 is read. A store that did not exist is created empty and yields
            // null.
            if (saveStore.getNumRecords() > 0) {
                abyte0 = saveStore.getRecord(1);
            }
        } catch (RecordStoreException recordstoreexception) {
            abyte0 = null;
        }
        // The store is closed on both the success and the failure path.
        closeStore();
        return abyte0;
    }

    // Save layout: 14 header bytes, one clear flag per stage, one 4-byte record per stage,
    // then 12 4-byte training records
    void loadGame() {
        byte[] abyte0 = loadSave("GLEGENDS");
        // The save is accepted only at its exact size: 14 header bytes, one clear flag per stage,
        // four bytes per stage record and 48 bytes for the 12 training records. Any other length,
        // or no record at all, falls through to resetGame.
        if (abyte0 != null && abyte0.length == 14 + levels.length / 6 + levels.length / 6 * 4 + 48) {
            saveExists = true;
            // hasBonus becomes true once the save differs from a fresh one. That means any nonzero
            // byte except 1 and 4, or byte 1 (vibration) being zero. Byte 4 holds the key hints.
            for (int i = 0; i < abyte0.length; i++) {
                if (abyte0[i] != 0) {
                    if (i != 1 && i != 4) {
                        hasBonus = true;
                        break;
                    }
                } else if (i == 1) {
                    hasBonus = true;
                    break;
                }
            }
            vibrationOn = abyte0[1] == 1;
            musicOn = abyte0[4] == 1;
            difficultyLevel2 = abyte0[2];
            cursor2 = abyte0[3];
            carryScore = abyte0[5] & 0xff;
            carryScore |= (abyte0[6] & 0xff) << 8;
            carryScore |= (abyte0[7] & 0xff) << 16;
            carryScore |= (abyte0[8] & 0xff) << 24;
            badgeMask = abyte0[9] & 0xff;
            badgeMask |= (abyte0[10] & 0xff) << 8;
            badgeMask |= (abyte0[11] & 0xff) << 16;
            badgeMask |= (abyte0[12] & 0xff) << 24;
            difficulty2 = abyte0[13];
            for (int i = 0; i < chapterRanges.length / 3; i++) {
                // If cursor2 lies in no chapter range, stage keeps its previous value.
                if (cursor2 >= chapterRanges[i * 3 + 0] && cursor2 <= chapterRanges[i * 3 + 1]) {
                    stage = i;
                    break;
                }
            }
            for (int i = 0; i < levels.length / 6; i++) {
                bestScores2[i + levels.length / 6] = abyte0[14 + levels.length / 6 + i * 4] & 0xff;
                bestScores2[i + levels.length / 6] |= (abyte0[14 + levels.length / 6 + i * 4 + 1] & 0xff) << 8;
                bestScores2[i + levels.length / 6] |= (abyte0[14 + levels.length / 6 + i * 4 + 2] & 0xff) << 16;
                bestScores2[i + levels.length / 6] |= (abyte0[14 + levels.length / 6 + i * 4 + 3] & 0xff) << 24;
            }
            for (int i = 0; i < 12; i++) {
                bestScores2[i + (levels.length / 6 << 1)] =
                        abyte0[14 + levels.length / 6 + levels.length / 6 * 4 + i * 4] & 0xff;
                bestScores2[i + (levels.length / 6 << 1)] |=
                        (abyte0[14 + levels.length / 6 + levels.length / 6 * 4 + i * 4 + 1] & 0xff) << 8;
                bestScores2[i + (levels.length / 6 << 1)] |=
                        (abyte0[14 + levels.length / 6 + levels.length / 6 * 4 + i * 4 + 2] & 0xff) << 16;
                bestScores2[i + (levels.length / 6 << 1)] |=
                        (abyte0[14 + levels.length / 6 + levels.length / 6 * 4 + i * 4 + 3] & 0xff) << 24;
            }
            // Clear flags are read last. maxWorld ends up as the chapter of the highest-numbered
            // cleared stage, because later matches overwrite earlier ones.
            for (int i = 0; i < levels.length / 6; i++) {
                bestScores2[i] = abyte0[i + 14];
                if (bestScores2[i] > 0) {
                    for (int j = 0; j < chapterRanges.length / 3; j++) {
                        if (i >= chapterRanges[j * 3 + 0] && i <= chapterRanges[j * 3 + 1]) {
                            maxWorld = j;
                            break;
                        }
                    }
                }
            }
            // isChapterComplete refuses to advance past the final chapter, so maxWorld stays a
            // valid index into chapterRanges for the loop below.
            if (isChapterComplete()) {
                maxWorld++;
            }
            // maxLevel becomes the largest column-3 value among all stages up to the end of
            // maxWorld's chapter, minus one.
            for (int i = 0; i <= chapterRanges[maxWorld * 3 + 1]; i++) {
                if (maxLevel < levels[i * 6 + 3]) {
                    maxLevel = levels[i * 6 + 3];
                }
            }
            maxLevel--;
            computeProgress();
            return;
        }
        resetGame();
    }

    void onRestore() {}

    void computeProgress() {
        int cleared = levels.length / 6;
        for (int i = 0; i < levels.length / 6; i++) {
            if (bestScores2[i] == 0) {
                cleared--;
            }
        }
        // Integer division truncates. For example, 12 of 45 stages cleared gives 1200 / 45 = 26
        // percent.
        progressPercent = cleared * 100 / (levels.length / 6);
    }

    void resetGame() {
        if (bestScores2 != null) {
            for (int i = 0; i < bestScores2.length; i++) {
                bestScores2[i] = 0;
            }
        }
        musicOn = true;
        maxWorld = 0;
        maxLevel = 0;
        cursor2 = 0;
        stage = 0;
        currentLevel = 0;
        carryScore = 0;
        selectedCharacter = -1;
        difficulty2 = 0;
        difficultyLevel2 = 0;
        vibrationOn = true;
        badgeMask = 0;
        // badgeMask has just been zeroed, so every reward sprite gets palette 1 (not earned).
        // Stages whose column 4 is -1 have no reward.
        if (itemArray != null) {
            for (int i = 0; i < levels.length / 6; i++) {
                if (levels[i * 6 + 4] != -1) {
                    if ((badgeMask & 1 << levels[i * 6 + 4]) != 0) {
                        itemArray[levels[i * 6 + 4]].setPalette(0);
                    } else {
                        itemArray[levels[i * 6 + 4]].setPalette(1);
                    }
                }
            }
        }
        onRestore();
        hasBonus = false;
    }

    void onNewGame() {}

    void drawChapterTitle() {
        drawTextBlock(0, stringAt(chapterRanges[stage * 3 + 2]), 160, 80, 320, 15, 0,
                Graphics.TOP | Graphics.HCENTER);
    }

    void onTick() {}

    void onResume() {}

    // 24.8 fixed point conversions
    public static final int toFixed(int i) {
        return i << 8;
    }

    public static final int fromFixed(int i) {
        // Adding 128, half of 256, rounds to the nearest whole value. For example, 384 (1.5) gives
        // 2. The arithmetic shift sends -384 (-1.5) to -1.
        return i + 128 >> 8;
    }

    public static int randomRange(int min, int max) {
        if (max != min) {
            int k = random.nextInt();
            if (k < 0) {
                k *= -1;
            }
            // For max above min the offset is k modulo the span. For example, randomRange(2, 5)
            // yields 2, 3 or 4. Equal bounds return max.
            return min + k % (max - min);
        }
        return max;
    }

    static void loadResource(String s) {
        loadResourceBlocks(s, -1L);
    }

    // Loads the blocks of a resource pack whose bits are set in the mask; the others are skipped
    static void loadResourceBlocks(String s, long l) {
        // A name contained in the current resource name counts as already loaded. The mask is then
        // ignored and nothing is re-read.
        if (loadedResource != null && loadedResource.indexOf(s) != -1) {
            return;
        }
        releaseResources4();
        // The name is recorded before reading. If an exception is swallowed, a later call with the
        // same name returns early and keeps whatever blocks were read so far.
        loadedResource = s;
        try {
            InputStream inputstream = GameCanvas.class.getResourceAsStream(s);
            // Header: a 2-byte little-endian count, then count 4-byte little-endian offsets. Block
            // j spans offsets[j] to offsets[j + 1], so the last offset only marks the end and the
            // last slot is never filled.
            resourceCount = inputstream.read() & 0xff;
            resourceCount += (inputstream.read() & 0xff) << 8;
            int[] offsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                offsets[i] = inputstream.read() & 0xff;
                offsets[i] += (inputstream.read() & 0xff) << 8;
                offsets[i] += (inputstream.read() & 0xff) << 16;
                offsets[i] += (inputstream.read() & 0xff) << 24;
            }
            resourceBlocks = new byte[resourceCount][];
            for (int j = 0; j < resourceCount - 1; j++) {
                int k = offsets[j + 1] - offsets[j];
                if (k > 0) {
                    // Java masks a long shift distance to 6 bits, so block 64 reuses bit 0 of the
                    // mask. Passing -1L loads every block.
                    if ((l & 1L << j) != 0L) {
                        resourceBlocks[j] = new byte[k];
                        for (int i1 = 0; i1 < k; i1++) {
                            byte value = (byte) inputstream.read();
                            resourceBlocks[j][i1] = value;
                        }
                    } else {
                        skipFully(inputstream, k);
                    }
                }
            }
            inputstream.close();
        } catch (Exception exception) {}
        System.gc();
    }

    static long skipFully(InputStream inputstream, long l) throws Exception {
        long l1;
        // skip may move fewer bytes than requested, so it is called again until the whole length
        // is consumed.
        for (l1 = l; l1 > 0L; l1 -= inputstream.skip(l1)) {}
        return l - l1;
    }

    static void releaseResources4() {
        loadedResource = null;
        resourceBlocks = null;
        resourceCount = 0;
        System.gc();
    }

    static byte[] takeResource(int i) {
        // The slot is cleared, so the caller owns the array and a second take of the same index
        // returns null.
        byte[] abyte0 = resourceBlocks[i];
        resourceBlocks[i] = null;
        return abyte0;
    }

    // Values are stored as 7-bit varints; with delta set, every third value is relative to the one three before
    static int[] decodeIntArray(int i, boolean flag) {
        int pos = 0;
        byte[] abyte1 = takeResource(i);
        // The element count is 2 bytes, little-endian.
        int count = abyte1[pos++] & 0xff | (abyte1[pos++] & 0xff) << 8;
        int[] values = new int[count];
        for (int i1 = 0; i1 < count; i1++) {
            int value = abyte1[pos++] & 0xff;
            // A set high bit means more bytes follow, with 7 bits each and the most significant
            // group first. For example, 0x81 0x05 gives (1 << 7) + 5 = 133.
            if ((value & 0x80) != 0) {
                value &= 0x7f;
                int next;
                do {
                    next = abyte1[pos++] & 0xff;
                    value = (value << 7) + (next & 0x7f);
                } while ((next & 0x80) != 0);
            }
            // For example, with 10 at index 0 and a stored 4 at index 3, index 3 becomes 14.
            if (flag && i1 > 0 && i1 % 3 == 0) {
                values[i1] = value + values[i1 - 3];
            } else {
                values[i1] = value;
            }
        }
        return values;
    }

	int selectedSlot = -1;
	static long frameStart;
	static int objectCount;
	static int originX;
	static int originY;
	Sprite[] spriteList;
	static int colCount;
	static int lives;
	static int buttonIndex;
	int chapterValue;
	static int resourceId;
	int keyDelay;
	long lastKeyTime;
	static int menuTimer;
	static boolean menuVisible;
	static int menuResult;
	int footerY;
	static int[] tempValues;
	static boolean introDone = false;
	static int stateTimer = 0;
	static long stateStartTime = 0L;
	int selectionX;
	boolean selectionActive;
	boolean selectionLocked;
	int selectionY;
	int selectionWidth;
	int selectionHeight;
	public static byte[][] stringData = new byte[1][];
	public static short[][] stringOffsets = new short[1][];
	static int keysHeld;
	static int keysPressed;
	static int keysReleased;
	private static int pendingPresses;
	private static int pendingReleases;
	int canAdvance;
	int rank;
	static int pendingVolume;
	static int currentClip = -1;
	static int[] sfxOffsets;
	static long soundPlayTime = 0L;
	static int displayHeight;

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

	void updateCanComplete()
	{
		int i = 0;
		// Counts the levels of the current stage that have a best score above zero.
		for(int j = chapterRanges[stage * 3 + 0]; j <= chapterRanges[stage * 3 + 1]; j++) {
			if(bestScores2[j] > 0) {
				i++;
			}
		}

		// The target is last minus first of the maxWorld entry, for example 4 - 0 = 4 of a stage's
		// 5 levels. Until it is reached, the stage's last level is hidden and cannot be selected.
		if(i >= chapterRanges[maxWorld * 3 + 1] - chapterRanges[maxWorld * 3 + 0]) {
			canAdvance = 1;
		} else {
			canAdvance = 0;
		}
	}

	void drawLevelList() {
		int i = 0;
		int y2 = chapterRanges[stage * 3 + 0] + scrollOffset;
		int y1 = cursor.frameHeight(0) + 3 + 5;
		// At most 3 rows are shown, starting scrollOffset levels into the stage.
		while(y2 <= chapterRanges[stage * 3 + 1] && i < 3) {
			// In state 5 only the cursor row is drawn, but the other rows still take up their
			// space.
			if(gameState2 == 5 && y2 != cursor2) {
				y1 += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2 + sprites[3].frameHeight(11);

				y2++;
				i++;
				continue;
			}
			if(canAdvance != 0 || y2 != chapterRanges[stage * 3 + 1]) {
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
						drawOptionCursor(s5, y1);
					}
				} else {
					s5 = stringAt(levels[y2 * 6 + 0] + 284);
					drawFontText(fontIndex, sprites[1], s5, 160, y1, Graphics.TOP | Graphics.HCENTER);
					if(y2 == cursor2) {
						drawOptionCursor(s5, y1);
					}
				}
				for(int i1 = -2; i1 <= 2; i1++) {
					// The five star slots are centered on x = 160. With 3 stars, slots -2, -1 and
					// 0 are drawn.
					if(stars >= i1 + 2 + 1) {
						sprites[3].drawFrame(11, 160 + i1 * sprites[3].getFrameWidth(11), y1 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2) + 1, 0);
					}
				}

				y1 += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2 + sprites[3].frameHeight(11);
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
					|| (cheatActive && stage < chapterRanges.length / 3 - 1))
				sprites[3].drawFrame(7 + blinkAdd, 320, 120, 0);

		}

	}

	void updateMenu2() {
		setScreenPhase(2);
		boolean blocked = gameState2 == 5;

		// right: soft key or 6
		if(wasPressed(8256) && !blocked) {
			stage++;
			if((!cheatActive && stage > maxWorld) || (cheatActive && stage >= chapterRanges.length / 3)) {
				stage--;
			} else {
				cursor2 = chapterRanges[stage * 3 + 0];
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
				cursor2 = chapterRanges[stage * 3 + 0];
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
			if(cursorOffset > chapterRanges[stage * 3 + 1] - chapterRanges[stage * 3 + 0]
			|| (cursorOffset == chapterRanges[stage * 3 + 1] - chapterRanges[stage * 3 + 0] && canAdvance == 0)) {
				cursorOffset = 0;
				scrollOffset = 0;
			}
			cursor2 = chapterRanges[stage * 3 + 0] + cursorOffset;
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
				cursorOffset = chapterRanges[stage * 3 + 1] - chapterRanges[stage * 3 + 0];
				if(canAdvance == 0) {
					cursorOffset = chapterRanges[stage * 3 + 1] - chapterRanges[stage * 3 + 0] - 1;
				}
				if(cursorOffset - scrollOffset >= 3) {
					scrollOffset = cursorOffset - 3 + 1;
				}
			}
			if(cursorOffset - scrollOffset < 0) {
				scrollOffset = cursorOffset;
			}
			cursor2 = chapterRanges[stage * 3 + 0] + cursorOffset;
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
				cursor2 = chapterRanges[stage * 3 + 0];
				setState(4);
				enterPage(405 + maxWorld);
				bonusCount = 0;
				saveGame();
			}
			break;

		case 4:
			if(badgeMask == 4) {
				bonusCount = 1000;
				saveGame();
				gameState2 = 1;
			}
			break;
		case 5:
			setScreenPhase(20);
			if (badgeMask == 4) {
				cursorDirection *= (-1);
				exitCode = 5;
			}
			break;
		default:
			break;
		}
	}

	void computePosition(int x, int y) {
		int textY = y + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2 >> 1);
		int textX = x + sprites[3].getFrameWidth(3);
		sprites[3].drawFrame(3 + blinkPhase, 320 - textX >> 1, textY, 0);
		sprites[3].drawFrame(5 + blinkPhase, 320 - (320 - textX >> 1), textY, 0);
	}

	void drawFooter() {
		if(gameState2 == 5) return;
		int xx = 160;
		int yy = cursor.frameHeight(0) + 8 - 5;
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

	void updateEnding() {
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
		buttons[buttonIndex].drawFrame(0, x, cursor.frameHeight(0) + 8, 0);
		activeSprite.drawAnimFrame(7, lives, 214 + (activeSprite.getFrameWidth(0) >> 1) + 20, cursor.frameHeight(0) + 8 + activeSprite.frameHeight(0) - 20, 0);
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
		while (i < mimeRemap.length) {
			if (snd < j + mimeRemap[i])
				break;
			j += mimeRemap[i++];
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
		for (int i = 0; i < soundFormats.length; i++) {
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
		if (pendingCredits && lastAction2 != -1)
			return;
		lastAction2 = id;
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
			clip = new Clip(soundData[index], mimeTypes[soundFormats[index]], 0, 0);

		} catch (Exception ex) {
		}
		return clip;
	}

	/**--------------------------------------------------------------
	 * Playback pending sound
	 */
	static void playPendingSound() {
		if (!autoRepeat || lastAction2 < 0) return;
		stopSound(pendingVolume);

		// A different sound needs a new clip. Requesting the same sound again reuses the existing
		// clip.
		if(currentClip != lastAction2)
			clearCurrentSound(pendingVolume);
		pendingCredits = false;
		try {
			if (clip == null)
				clip = createClip(lastAction2);
			if (clip != null) {
				Player.play(clip, 0);

				soundStartTime = System.currentTimeMillis();
				fadeCounter = 75;
				currentClip = lastAction2;

				soundPlayTime = System.currentTimeMillis();
				if (musicPending && (exitCode == 6 || exitCode == 10))
					musicPending = false;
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
		// One slot per sound, the count soundFormats covers.
		soundData = new byte[soundFormats.length][];
		sfxOffsets = new int[soundFormats.length];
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

    int itemSpacing;
    int layoutWidth;
    boolean confirmPending;
    int cursorDelay;
    int buttonCount;
    int messageId;
    static int nextState = 0;
    static int infoWaitTime;
    static int pageFrames;
    static  int infoLineCount;
    static int iconX;
    static int doorCount;
    static  int offsetBase;

    void drawStreakMeter() {
        int level = streak / 8;
        int split = 8 - (streak - level * 8);
        ammo = 151;
        int prevLevel = level > 0 ? level - 1 : level;
        for (int i = 0; i < 3; i++) {
            ammo -= sprites[7].frameHeight(i) >> 1;
        }
        // eight segments, drawn in pairs from the right and left edges
        for (int i = 0; i < 8; i++) {
            int frameIndex = (i >> 1) + (i < split && streak < 8 ? 0 : 5);
            int palette;
            if (i >= split && prevLevel + 1 < sprites[7].imageCount && streak > 8) {
                palette = prevLevel + 1;
            } else {
                palette = prevLevel;
            }
            if (palette >= sprites[7].imageCount) {
                palette = sprites[7].imageCount - 1;
            }
            if ((i & 1) == 0) {
                if (i == 6 || streak < 8 && i < split) {
                    sprites[7].setPalette(0);
                    sprites[7].drawFrame(i >> 1, 320, 240, 0);
                }
                if (streak >= 8 || i >= split) {
                    sprites[7].setPalette(palette);
                    sprites[7].drawFrame(i + 8 >> 1, 320, 240, 0);
                }
            } else {
                if (i == 7 || streak < 8 && i < split) {
                    sprites[7].setPalette(0);
                    sprites[7].drawFrame(i >> 1, 0, 240, 1);
                }
                if (streak >= 8 || i >= split) {
                    sprites[7].setPalette(palette);
                    sprites[7].drawFrame(i + 8 >> 1, 0, 240, 1);
                }
            }
        }
    }

    void drawHitMarkers() {
        if (gameState == 3) {
            return;
        }
        if (cheatLevel > 0) {
            int frame = cheatLevel % sprites[5].getFrameCount(2);
            if (dirty2) {
                for (int slot = 0; slot < 5; slot++) {
                    if ((10 - cheatLevel < 5 || slot == 2) && (10 - cheatLevel == slot || 10 - cheatLevel >= 5) && cheatLevel > 8) {
                        projectNote(slot, 141);
                        sprites[5].setPalette(slot);
                        sprites[5].drawAnimFrame(2, frame, hp, ammo, 0);
                    }
                }
            } else {
                int baseText = 34;
                if (frameDelays[cheatMode << 1] != -1 && cheatLevel > 8) {
                    projectNote(cheatMode, 141);
                    sprites[5].setPalette(cheatMode);
                    sprites[5].drawAnimFrame(2, frame, hp, ammo, 0);
                }
                int textId = baseText + (streak / 8 - 1);
                if (textId > 37) {
                    textId = 37;
                }
                if (textId < 34) {
                    textId = 34;
                }
                if (bonusTimer == 6000) {
                    drawFontText(0, sprites[1], stringAt(textId), 160, sprites[8].frameHeight(0) + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2), 3);
                } else {
                    drawFontText(0, sprites[1], stringAt(textId), 160, 60, 3);
                }
            }
            cheatLevel--;
        } else {
            cheatMode = -1;
        }
    }

    void handleOptionsInput() {
        this.timer.pause();
        if (wasPressed(32768)) {
            nextState = 0;
        } else if (wasPressed(65536) || wasReleased(16416)) {
            if (cursorOffset == 2) {
                difficulty2 = (difficulty2 + 1) & 1;
            } else if (cursorOffset == 0) {
                autoRepeat = !autoRepeat;
                if (autoRepeat) {
                    delayTimer = 1500;
                }
            } else if (cursorOffset == 3) {
                musicOn = !musicOn;
            } else if (cursorOffset == 1) {
                vibrationOn = !vibrationOn;
                if (vibrationOn) {
                    vibrate(100);
                }
            }
        }
        if (wasPressed(2304)) {
            cursorOffset++;
            if (cursorOffset == 4) {
                cursorOffset++;
            }
            if (cursorOffset >= 5) {
                cursorOffset = 0;
            }
        } else if (wasPressed(1028)) {
            cursorOffset--;
            if (cursorOffset == 4) {
                cursorOffset--;
            }
            if (cursorOffset < 0) {
                cursorOffset = 3;
            }
        }
    }

    void drawOptionsMenu2() {
        drawPanelBackground();
        int y = (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1)) - 2)) / 2;
        int x = 0 + 80;
        drawFontText(cursorOffset == 0 ? 1 : 0, sprites[1], new StringBuffer().append(stringAt(26)).append(" ").append(autoRepeat ? stringAt(22) : stringAt(23)).toString(), sprites[3].getFrameWidth(3) + x, y, 20);
        y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
        drawFontText(cursorOffset == 1 ? 1 : 0, sprites[1], new StringBuffer().append(stringAt(27)).append(" ").append(vibrationOn ? stringAt(22) : stringAt(23)).toString(), sprites[3].getFrameWidth(3) + x, y, 20);
        y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
        drawFontText(cursorOffset == 2 ? 1 : 0, sprites[1], new StringBuffer().append(stringAt(25)).append(" ").append(difficulty2 + 1).toString(), sprites[3].getFrameWidth(3) + x, y, 20);
        y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
        drawFontText(cursorOffset == 3 ? 1 : 0, sprites[1], musicOn ? new StringBuffer().append(stringAt(72)).append(": ").append(stringAt(22)).toString() : new StringBuffer().append(stringAt(72)).append(": ").append(stringAt(23)).toString(), sprites[3].getFrameWidth(3) + x, y, 20);
        y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
        sprites[3].drawFrame(3 + blinkPhase, 0 + 80, (((240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) / 2) + (cursorOffset * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) + (sprites[3].frameHeight(3) >> 1), 0);
    }

    void handleMainMenuInput() {
        timer.pause();
        if (wasPressed(32768) || ((wasPressed(65536) || wasReleased(16416)) && this.cursorDelay == 0)) {
            timer.resume();
            resumeGame();
        } else if (wasPressed(65536) || wasReleased(16416)) {
            if (this.cursorDelay == 5) {
                nextState = 3;
                enterSubState(2);
            } else if (this.cursorDelay == 3) {
                enterSubState(2);
                nextState = 4;
            } else if (this.cursorDelay == 4) {
                nextState = 2;
                enterSubState(2);
            } else if (this.cursorDelay == 2) {
                nextState = 5;
                cursorOffset = 0;
            } else if (this.cursorDelay == 1) {
                setScreenPhase(3);
                drawPanelBackground();
                cursorOffset = 0;
                pageState = 0;
                entryIndex = 0;
                System.gc();
                backdropOffset = bankSize;
                nextState = 1;
            } else if (this.cursorDelay == -1) {
                String url = GloftGILG.instance.getAppProperty("MIDLET-FULLVERSION-URL-GILG");
                if (!(url == null || url.length() <= 5)) {
                    try {
                        GloftGILG.instance.platformRequest(url);
                        exitCode = -1;
                        Thread.yield();
                        if (isGlApp) {
                            ((GloftGLMH) GloftGILG.instance).destroyApp(true);
                        } else {
                            ((GloftGILG) GloftGILG.instance).destroyApp(true);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        if (wasPressed(1028)) {
            this.cursorDelay = this.cursorDelay == -1 ? 5 : this.cursorDelay - 1;
            if (this.cursorDelay == 3) {
                this.cursorDelay--;
            }
        } else if (wasPressed(2304)) {
            this.cursorDelay = this.cursorDelay == 5 ? -1 : this.cursorDelay + 1;
            if (this.cursorDelay == 3) {
                this.cursorDelay++;
            }
        }
    }

	void drawPanelBackground() {
		repaintAll();

		graphics.setColor(5767168);
		graphics.fillRect(0, (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) / 2 - (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2), 320, 8 * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2));
		graphics.setColor(16777215);
		graphics.drawRect(0, (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) / 2 - (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2), 319, 8 * (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2));
	}

    void drawMainMenu() {
        if (nextState != 1) {
            if (nextState != 5) {
                drawPanelBackground();
                int y = (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1)) - 2)) / 2;
                int x = 0 + 80;
                drawFontText(this.cursorDelay == -1 ? 1 : 2, sprites[1], stringAt(33), sprites[3].getFrameWidth(3) + x, y, 20);
                y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
                drawFontText(this.cursorDelay == 0 ? 1 : 0, sprites[1], stringAt(28), sprites[3].getFrameWidth(3) + x, y, 20);
                y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
                drawFontText(this.cursorDelay == 1 ? 1 : 0, sprites[1], stringAt(32), sprites[3].getFrameWidth(3) + x, y, 20);
                y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
                drawFontText(this.cursorDelay == 2 ? 1 : 0, sprites[1], stringAt(24), sprites[3].getFrameWidth(3) + x, y, 20);
                y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
                drawFontText(this.cursorDelay == 4 ? 1 : 0, sprites[1], stringAt(74), sprites[3].getFrameWidth(3) + x, y, 20);
                y += sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2;
                drawFontText(this.cursorDelay == 5 ? 1 : 0, sprites[1], stringAt(31), sprites[3].getFrameWidth(3) + x, y, 20);
            }
        }
    }

    void showFloatingText(int messageId) {
        buttonCount = 60;
        this.messageId = messageId;
    }

    void drawFloatingText() {
        if (gameState == 3) {
            return;
        }
        if (buttonCount > 0) {
            projectNote(2, 142);
            // the text rises as the countdown runs out
            drawFontText(0, sprites[1], stringAt(messageId), hp, ammo - (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2) - (30 - buttonCount), 3);
            buttonCount -= 2;
        }
    }

    void drawBanner() {
        if (fireRate == -1) {
            return;
        }
        int y;
        if (counter == 5 && gameState == 4) {
            y = 160;
        } else {
            y = 80;
        }
        drawFontText(0, sprites[2], stringAt(fireRate), 160, y, 3);
    }

    void drawIntroText() {
        if (-cashAmount > 300L) {
            int y = 48;
            sprites[2].drawString(stringAt(42), 160, y, 3);
            y += (sprites[2].getFontHeight() + sprites[2].getLineSpacing()) << 1;
            sprites[2].drawString(stringAt(41), 160, y, 3);
            y += (sprites[2].getFontHeight() + sprites[2].getLineSpacing()) << 1;
            sprites[2].drawString(stringAt(40), 160, y, 3);
        } else {
            sprites[2].drawString(stringAt(43), 160, 80, 3);
        }
    }

    void drawHudMessages() {
        if (armorLevel > 0 && fireRate != -1) {
            sprites[1].setPalette(0);
            sprites[1].drawString(stringAt(fireRate), 319, 85 + (extraSprites[0].frameHeight(0) >> 1) - 0, 9);
            armorLevel--;
        } else if (bestTime == -1L && gameState != 4) {
            fireRate = -1;
        }
        // multiplier grows by one every 8 streak points, up to 5
        comboCount2 = streak / 8 + 1;
        comboCount2 = Math.min(comboCount2, 5);
        if (comboCount2 > 1) {
            Sprite font = sprites[1];
            String label = new StringBuffer().append("X").append(comboCount2).toString();
            int y = 85 + (extraSprites[0].frameHeight(0) >> 1) - 0 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2);
            drawFontText(0, font, label, 319, y, 8 | 1);
        }
    }

    void drawHelpScreen() {
        if (entryIndex + 103 < 110) {
            String title = stringAt(102);
            int y = (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) / 2 + 15;
            drawTextLine(1, title, 160, y, 2 | 1);
        } else {
            String title = stringAt(109);
            int y = (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) / 2 + 15;
            drawTextLine(1, title, 160, y, 2 | 1);
        }
        drawCenteredText(0, stringAt(entryIndex + 103), 160, 120, 320, (sprites[0].getFontHeight() + sprites[0].getLineSpacing()) << 1, 0);
        drawPageArrows();
    }

    void drawPageArrows() {
        sprites[3].drawFrame(3 + blinkPhase, 320 - sprites[3].getFrameWidth(3), (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) / 2 + 15, 0);
        sprites[3].drawFrame(5 + blinkPhase, sprites[3].getFrameWidth(5), (240 - (60 + (sprites[1].getFontHeight() + (sprites[1].getLineSpacing() << 1) - 2))) / 2 + 15, 0);
    }

    void loadResources2() {
        if (sprites[0] != null) {
            return;
        }
        sprites[0] = new Sprite();
        loadResourceBlocks("/GILG/d0", 3L);
        saveBuffer = takeResource(0);
        sprites[0].load(takeResource(1), 0);
        releaseResources4();
        sprites[0].setSharedData(saveBuffer);
        sprites[0].prepareFrames(0, 0, -1, -1);
        sprites[0].setSpacing(3);
        Sprite.textWidth = 160;
    }

    static  void drawTextLine(int anchor, String text, int x, int y, int transform) {
        if (text.startsWith("\\n")) {
            return;
        }
        // a leading \u0001 selects palette 1
        if (text.startsWith("\u0001")) {
            sprites[0].setPalette(1);
            text = text.substring(1);
        } else {
            sprites[0].setPalette(anchor);
        }
        sprites[0].drawString(text, x, y, transform);
    }

    void drawFormattedText(int anchor, String text, int x, int y, int width, int height, int bgTileStartIndex, int transform) {
        sprites[0].setPalette(anchor);
        short[] wrapData = sprites[0].wrapText(text, width, height);
        sprites[0].drawWrappedString(text, wrapData, x, y, bgTileStartIndex, levelIndex == 11 ? (240 - cursor.frameHeight(1) - sprites[3].frameHeight(15) - (cursor.frameHeight(0) + 8) - 10) / (sprites[0].getFontHeight() + sprites[0].getLineSpacing()) : 3, transform);
    }

    int loadAsset(String resourceName, Sprite sprite) {
        sprite.measureText(Sprite.prepareText(resourceName));
        return Sprite.textWidth;
    }

    void drawFontText(int anchor, Sprite font, String s, int x, int y, int transform) {
        if (font == null) {
            return;
        }
        font.setPalette(anchor);
        font.drawWrappedString(s, font.wrapText(s, 320, 240), x, y, 0, 3, transform);
    }

    void drawWrappedFontText(int anchor, Sprite font, String text, int x, int y, int transform) {
        int start = 0;
        if (font == null) {
            return;
        }
        // one word per line
        int index = text.indexOf(32, start);
        while (index != -1) {
            drawFontText(anchor, font, text.substring(start, index), x, y, transform);
            start = index + 1;
            y += (font.getFontHeight() + font.getLineSpacing()) << 1;
            index = text.indexOf(32, start);
        }
        drawFontText(anchor, font, text.substring(start), x, y, transform);
    }

    void drawTextBlock(int anchor, String text, int x, int y, int width, int height, int tags, int transform) {
        if (text.startsWith("\u0001")) {
            text = text.substring(1);
        }
        short[] res = sprites[2].wrapText(text, width, height);
        sprites[2].setPalette(anchor);
        sprites[2].drawWrappedString(text, res, x, y, tags, 3, transform);
    }

    void drawCenteredText(int anchor, String text, int x, int y, int width, int height, int tags) {
        int lines = sprites[0].wrapText(text, width, height)[0];
        int count = 3;
        if (lines - tags < 3) {
            lines -= tags;
        }
        if (count == -1 || count > lines) {
            count = lines;
        }
        int y2 = y - ((sprites[0].getFontHeight() + sprites[0].getLineSpacing()) * count >> 1);
        drawFormattedText(anchor, text, x, y2, width, height, tags, 0x10 | 1);
    }

    String formatMessage(int stringIndex) {
        String replacedString = null;
        String newString = stringAt(stringIndex);
        int index = 0;
        String insertString = "NAME";
        while (true) {
            index = newString.indexOf(insertString, index);
            if (index == -1) {
                break;
            }
            if (replacedString == null) {
                replacedString = stringAt(89 + careerGuitarist);
            }
            newString = new StringBuffer().append(newString.substring(0, index)).append(replacedString).append(newString.substring(index + insertString.length())).toString();
            // The search goes on after the name, so a name holding "NAME" is not replaced again.
            index += replacedString.length();
        }
        insertString = "VERSION";
        while (true) {
            index = newString.indexOf(insertString);
            if (index == -1) {
                break;
            }
            newString = new StringBuffer().append(newString.substring(0, index)).append(GloftGILG.instance.getAppProperty("MIDlet-Version")).append(newString.substring(index + insertString.length())).toString();
        }
        return newString;
    }

    String formatMoney(int cents) {
        String msg = "";
        int comma = 44;
        int radix = 10;
        int digit = 0;
        int index = 1;
        if (cents == 0) {
            msg = new StringBuffer().append("").append(cents).toString();
        }
        while (cents >= 1) {
            digit = cents % radix;
            if (index % 3 == 0 && cents >= radix) {
                msg = new StringBuffer().append("").append((char) comma).append(digit).append(msg).toString();
            } else {
                msg = new StringBuffer().append("").append(digit).append(msg).toString();
            }
            cents = (cents - digit) / radix;
            index++;
        }
        return new StringBuffer().append("$").append(msg).toString();
    }

    void resetScroll() {
        if (activeSprite2 != null) {
            keyCount = -activeSprite2.getFrameWidth(0);
        }
        barHeight = 2;
    }

    void enterPage(int pageIndex) {
        setupPage(pageIndex, false);
    }

    void setupPage(int pageIndex, boolean reverse) {
        infoTextId = pageIndex;
        infoScroll = 0;
        infoWaitTime = 0;
        pageFrames = 0;
        pageState = 0;
        iconX = reverse ? 316 : 156;
        int tabExtra = 0;
        offsetBase = 0;
        doorCount = reverse ? 160 : activeSprite2.getFrameWidth(0) + 80 - tabExtra;
        if (infoTextId == -1 || menuData[levelIndex][2] == 2) {
            infoLineCount = 0;
        } else {
            infoLineCount = sprites[0].wrapText(formatMessage(infoTextId), iconX, 36)[0];
        }
    }

    void updateWaitInput() {
        infoWaitTime += (int) deltaMs;
        if ((infoWaitTime > 500 || infoLineCount <= 3) && (wasReleased(16416) || wasPressed(65536))) {
            // advance three lines at a time, leave after the last page
            if (3 >= infoLineCount - infoScroll) {
                selectMenuItem();
            } else {
                infoScroll += 3;
                infoWaitTime = 0;
            }
        }
    }

    void updateSlide() {
        int speed;
        if (barHeight < 40) {
            barHeight += 8;
            if (barHeight > 40) {
                barHeight = 40;
            }
        } else if (keyCount < 0) {
            if (activeSprite2 != null) {
                speed = activeSprite2.getFrameWidth(0) / 5;
                keyCount += speed;
                if (keyCount > 0) {
                    keyCount = 0;
                }
            } else {
                keyCount = 0;
            }
        }
    }

    static void waitFrame(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /** Writes record 1 of RMS "GLEGENDS" in the layout loadGame reads. */
    void saveGame() {
        int n = levels.length / 6;
        byte[] data = new byte[14 + n + n * 4 + 48];
        data[1] = (byte) (vibrationOn ? 1 : 0);
        data[2] = (byte) difficultyLevel2;
        data[3] = (byte) cursor2;
        data[4] = (byte) (musicOn ? 1 : 0);
        for (int b = 0; b < 4; b++) {
            data[5 + b] = (byte) (carryScore >> 8 * b);
            data[9 + b] = (byte) (badgeMask >> 8 * b);
        }
        data[13] = (byte) difficulty2;
        for (int i = 0; i < n; i++) {
            data[14 + i] = (byte) bestScores2[i];
        }
        for (int i = 0; i < n + 12; i++) {
            for (int b = 0; b < 4; b++) {
                data[14 + n + i * 4 + b] = (byte) (bestScores2[n + i] >> 8 * b);
            }
        }
        try {
            openStore("GLEGENDS");
            if (saveStore.getNumRecords() == 0) {
                saveStore.addRecord(data, 0, data.length);
            } else {
                saveStore.setRecord(1, data, 0, data.length);
            }
            saveExists = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeStore();
    }

    // No counterparts: the run loop repaints every frame and draws the soft-key hints, and the
    // chart and results are built elsewhere.
    void requestRepaint() {
    }

    void buildNotes() {
    }

    void showResults() {
    }

    void drawSoftKeys() {
    }

    void drawIntroCursor() {
    }
}
