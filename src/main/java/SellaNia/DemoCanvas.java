/*
 * Runs a MIDP full-screen canvas that plays a short intro, loads sprite, string and MIDI packs,
 * and then drives a set of menus from which the user starts one of three demos through the host,
 * opens a URL taken from an application property, or exits. The constructor starts a thread whose
 * loop repaints about every 66 ms. Each paint renders into a 320x320 off-screen image through the
 * static gfx, and updateState dispatches on the integer state field to one handler per screen. Key
 * callbacks store bit masks, and updateState turns them into per-frame newly-pressed bits in
 * heldKeys, which the handlers test before switching state. hideNotify and showNotify pause and
 * wake the loop through the Sentinel.lock monitor, and hideNotify also moves some screens to
 * follow-up states.
 */
package SellaNia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The same object serves as the loop thread's body and as every screen, so all handlers share the
 * fields below. A handler that changes state must also reset the counters the next screen reads,
 * usually frame, stateFrames or menuIndex.
 */
public class DemoCanvas extends Canvas implements Runnable
{

	int timeoutMs;
	/**
	 * The game list, game choice, mode and about screens check this before a full redraw, and the
	 * transitions into those screens set it.
	 */
	public static boolean needsRedraw = true;

	Image softKeyLeft;

	Image softKeyRight;

	Image spareImage;

	Image[] frames;

	Image logoImage;

	Image bannerImage;

	boolean exitPending;
	int stateTimer;
	boolean menuDrawn;
	boolean skipIntro;
	boolean fastTimers;
	/**
	 * Read by paint and run; hideNotify and showNotify write it while holding Sentinel.lock, so
	 * the wait in run pairs with the notifyAll in showNotify.
	 */
	boolean paused;

	/**
	 * Once set, the loop in run ends on its next check; quit sets it, and so does every path that
	 * requests a shop link.
	 */
	static boolean quitting;

	/**
	 * Graphics of the back buffer that every drawing helper uses; paint refreshes it before each
	 * render, and drawGradient replaces it with its argument.
	 */
	static Graphics gfx;

	long lastFrameTime;

	GloftGLMH host;
	/**
	 * Screen index dispatched in updateState; it starts at 1 so that the intro plays first.
	 */
	int state;
	Random random;
	/**
	 * Per-screen counter with several uses: the step number in loadStep and updateLoad, and the
	 * blink phase of the highlighted boxes elsewhere; each handler resets or wraps it.
	 */
	int frame;
	int menuIndex;

	static SpriteFont titleBg;
	static SpriteFont fontSprites;
	SpriteFont bgSprites;
	SpriteFont menuSprites;
	SpriteFont iconSprites;
	static SpriteFont modeSprites;

	SpriteNode leftArrow;

	SpriteNode rightArrow;

	Player midiPlayer;

	/**
	 * Index of the stream now playing, or -1; stopSound acts only when both this and soundId are
	 * non-negative.
	 */
	private static int playingSound;

	/**
	 * In-memory MIDI data for playSound, filled in step 1 of loadStep from entries 2 and 4 of the
	 * second pack.
	 */
	ByteArrayInputStream[] midiStreams;

	Image backBuffer;

	boolean painting;

	/**
	 * Incremented once per updateState; some transitions reset it to 0, and hideNotify remaps
	 * states 2 and 3 only after more than one frame.
	 */
	int stateFrames;

	/**
	 * Starts at -1 so that the first playIntro call sees 0; reaching 67 ends the intro.
	 */
	int introFrame;

	int[] palette;
	int[] scanline;

	String resourcePath;
	int resourceCount;

	/**
	 * Index of the entry the unbuffered stream is positioned at; entries below it can no longer be
	 * read.
	 */
	int loadedUpTo;

	int[] resourceOffsets;
	byte[][] cachedResources;

	InputStream resourceStream;

	private static byte[] stringBytes;

	/**
	 * Entry k holds the position one past the terminator of string k, read as an unsigned 16-bit
	 * value, so string k runs from entry k-1 (or 0) up to entry k minus 2.
	 */
	private static short[] stringOffsets;

	/**
	 * keyState as it was at the previous updateState, used to find edges.
	 */
	int prevKeys;

	/**
	 * Bits set in keyState now but not at the previous frame, so each press shows up here for one
	 * frame; every handler tests this.
	 */
	static int heldKeys;

	int pressedEdge;

	/**
	 * Mask of the key now down; keyPressed replaces it instead of ORing, so only the latest key
	 * counts.
	 */
	int keyState;

	/**
	 * Releases that arrived before any frame saw the press; they are cleared from keyState after
	 * the next edge check, so a quick tap still registers once.
	 */
	int releasedKeys;


	/**
	 * While this is above zero, keyPressed and keyRepeated drop input; lockInput sets it.
	 */
	int inputLock;

	/**
	 * Shared selection index whose range depends on the screen: -1 to 3 in the demo menu, 0 or 1
	 * in the mode menu.
	 */
	public static int menuChoice;

	/**
	 * Selected game row, 0 to 3 in the game list and game choice screens; updateLoad and the shop
	 * link use it to pick their target.
	 */
	static int subMenuChoice;

	boolean firstFrame;

	int elapsedTicks;

	int elapsedMs;

	int scrollStep;

	int scrollPos;

	int[] mainMenuItems;

	static long lastInputTime = 0L;

	static long spareTime = 0L;
	static long tickInterval = 1000L;
	static int idleTicks = 0;
	static boolean idleFlag = false;


	int[] subMenuItems;

	/**
	 * Screen that the sub-menu's first item and the about screen go back to; it is set before each
	 * switch to state 20.
	 */
	static int returnState = -1;
	Image moreGamesIcon;

	Image[] gameIconImages;

	public static boolean spareFlagA = false;
	public static boolean spareFlagB = false;

	int[] menuWidths;

	boolean altChargeText;
	int soundId;

	/**
	 * Three-byte record copied from the record store by loadSaveData.
	 */
	static byte[] saveData = new byte[3];

	int[] exitMenuItems;
	/**
	 * Screen the options menu returns to, copied from returnState on entry.
	 */
	int savedState;

	int[] bufferA;
	int[] bufferB;

	int[] bufferC;

	/**
	 * Width seen at the last orientation check; paint compares getWidth against it.
	 */
	static int lastWidth = 320;
	static int screenWidth;
	static int screenHeight;

	/**
	 * State to restore when the display turns back to landscape.
	 */
	public static int stateBeforeRotate = -1;

	public static int spareIndex = -1;


	/**
	 * Every field is set before the loop thread starts at the end, because run begins loading the
	 * title pack at once and reads these fields.
	 */
	DemoCanvas(GloftGLMH host)
	{
		this.timeoutMs = 60000;

		this.softKeyLeft = null;
		this.softKeyRight = null;
		this.spareImage = null;
		this.frames = new Image[3];
		this.logoImage = null;
		this.bannerImage = null;
		this.exitPending = false;
		this.stateTimer = 0;
		this.menuDrawn = false;
		this.skipIntro = false;
		this.fastTimers = true;


		this.lastFrameTime = System.currentTimeMillis();
		this.state = 1;
		this.random = new Random();
		this.frame = 0;
		this.menuIndex = 0;

		this.bgSprites = null;
		this.menuSprites = null;
		this.iconSprites = null;
		this.midiStreams = new ByteArrayInputStream[2];


		// The screens draw into a 320x240 area inside this square buffer; drawRotatePrompt uses
		// the real screen size instead.
		this.backBuffer = Image.createImage(320, 320);
		this.painting = false;
		this.stateFrames = 0;
		this.introFrame = -1;

		this.palette = new int[] {
				3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215
		};
		

		this.scanline = new int[320];

		this.prevKeys = 0;
		this.keyState = 0;
		this.releasedKeys = 0;
		this.inputLock = 0;


		this.firstFrame = true;

		this.mainMenuItems = null;

		this.gameIconImages = new Image[3];



		this.menuWidths = new int[] {155, 155, 160, 160, 150};




		this.soundId = -1;

		this.exitMenuItems = null;




		this.setFullScreenMode(true);
		this.host = host;
		Display.getDisplay(host).setCurrent(this);
		new Thread(this).start();
      
	  
	}

	/**
	 * When paused, it clears the flag and puts the canvas back on the display. The hide/show pair
	 * that follows remaps the state as a real hide would and wakes the loop through notifyAll.
	 */
	public void resume() {
		if (this.paused)
		{
			this.paused = false;
			if (Display.getDisplay(this.host).getCurrent() != this)
				Display.getDisplay(this.host).setCurrent(this);
		}
		hideNotify();
		showNotify();
	}
	/**
	 * Moves screens that can't simply resume into follow-up states: state 2 after its first frames
	 * goes to 10, state 7 goes to 12, state 3 goes to 11 with exitPending set, and state 15 comes
	 * back with its cursor on item 2. The checks run in order, so a state changed by an earlier if
	 * is seen by later ones; state 2, for example, becomes 10 and then has menuIndex zeroed again.
	 */
	protected void hideNotify()
	{ 
		this.menuDrawn = false;
		if (this.state == 15)
			this.menuIndex = 2; 
		if ((this.state == 2) && (this.stateFrames > 1))
		{
			this.state = 10;
			needsRedraw = true;
			this.menuIndex = 0; 
		} 
		if (this.state == 7)
		{
			this.state = 12;
			needsRedraw = true; 
		} 
		if ((this.state == 3) && (this.stateFrames > 1))
		{
			this.state = 11;
			this.exitPending = true; 
		} 
		if ((this.state == 10) || (this.state == 17))
			this.menuIndex = 0; 
		if (this.state == 11)
			this.exitPending = true; 
		if (this.state == 12)
			this.stateTimer = 0; 
		// paused is written under the same lock that run waits on, so the loop blocks on its next
		// pass until showNotify runs.
		synchronized (Sentinel.lock)
		{
			this.paused = true; 
		}
	}
	protected void showNotify() {
		// Timing restarts from now, so the pause is not counted as one long frame.
		this.lastFrameTime = System.currentTimeMillis();
		// The clock is cut to int here, so elapsedMs resumes from the low 32 bits of the current
		// time.
		this.elapsedMs = (int)this.lastFrameTime;
		synchronized (Sentinel.lock)
		{
			this.paused = false;

			Sentinel.lock.notifyAll(); 
		} 
	}

	public void pause()
	{

		this.paused = true;
	}

	public void quit()
	{
		// The MIDI player is stopped before quitting is set, so no player is left running once run
		// exits.
		stopSound();

		quitting = true;
	}

	/**
	 * Opens the first pack fully buffered and builds the title sprite from entry 0, three images
	 * from entries 7 to 9, the logo from 10 and the banner from 11. The pack stays open, because
	 * loadMenuAssets reads more entries from it and then closes it.
	 */
	private void loadTitle() {
		gfx = this.backBuffer.getGraphics();
		byte[] data;

		openResources("/SellaNia/d1", true);


		titleBg = new SpriteFont();
		titleBg.load(readResource(0, false), 0);

		Object placeholder = null;


		int base = 7;
		for (int k = 0; k < 3; k++)
		{

			data = readResource(base + k, false);
			this.frames[k] = Image.createImage(data, 0, data.length);
		}

		base += 3;

		data = readResource(10, false);
		this.logoImage = Image.createImage(data, 0, data.length);

		data = readResource(11, false);
		this.bannerImage = Image.createImage(data, 0, data.length);
	}

	/**
	 * Reads the string table, the font, icon and mode sprites and two images from the still-open
	 * first pack, then closes it. playIntro calls it, and the prompt and info screens call it
	 * again when fontSprites is null.
	 */
	private void loadMenuAssets() {
		loadStringTable(readResource(3, false), readResource(4, false));


		// Entries 3 and 4 are dropped from the cache right after parsing. stringBytes keeps its
		// own reference to entry 3's array and entry 4 has already been turned into shorts, so
		// only the cache slots are freed.
		releaseResource(3);
		releaseResource(4);
		fontSprites = new SpriteFont();
		fontSprites.charMap = readResource(1, false);
		fontSprites.load(readResource(2, false), 0);
		fontSprites.cacheImages(0, 0, -1, -1);
		fontSprites.computeSpacing();

		this.iconSprites = new SpriteFont();
		this.iconSprites.load(readResource(5, false), 0);

		modeSprites = new SpriteFont();
		modeSprites.load(readResource(12, false), 0);

		byte[] data;

		data = readResource(6, false);
		this.softKeyLeft = Image.createImage(data, 0, data.length);

		data = readResource(7, false);
		this.softKeyRight = Image.createImage(data, 0, data.length);

		closeResources();
	}



	/**
	 * Each pass of the frame loop triggers a repaint, spins until 66 ms have passed since the last
	 * frame (about 15 frames per second), adds the real frame time to elapsedMs and, if paused,
	 * waits on Sentinel.lock until showNotify calls notifyAll. Any exception ends the loop and
	 * with it the thread.
	 */
	public void run()
	{
        try{
			loadTitle();
			
			while (!quitting)
			{

				// Forces a collection once per frame whenever free heap drops below 40000 bytes.
				if(Runtime.getRuntime().freeMemory()<40000) 
					System.gc();
				
				// When the canvas is not visible, the hide/show pair remaps the state as
				// hideNotify would and clears paused again, so the loop keeps running.
				if ((!isShown()) )
				{

					hideNotify();
					showNotify();
				}

				if (!this.paused)
				{
				    repaint();
					// serviceRepaints waits for paint to finish, so rendering completes before the
					// frame timing below.
					serviceRepaints();

				}

				try {
					// Busy-waits with yield rather than sleeping; lastFrameTime marks the start of
					// this frame.
					while (System.currentTimeMillis() - this.lastFrameTime < 66L) {
						Thread.yield();
					}
				} catch (Exception ex) {
				}

				// The full elapsed time, wait included, is added, so elapsedMs grows by about 66
				// per frame.
				this.elapsedMs = ((int)(this.elapsedMs + (System.currentTimeMillis() - this.lastFrameTime)));
				this.lastFrameTime = System.currentTimeMillis();
				synchronized (Sentinel.lock)
				{
					if (this.paused)
						try
					{
							Sentinel.lock.wait();
					}
					catch (Exception ex)
					{
					}
				}
			}
        }
        catch(Exception e){

		}

	}



	/**
	 * Renders the next frame into the back buffer and copies it to the screen at 0,0. The painting
	 * flag drops a paint that arrives while another is still running, and a paused canvas paints
	 * nothing.
	 */
	public void paint(Graphics graphics)
	{

		if (this.painting) { return; }
		if (this.paused) { return; }
		this.painting = true;

		if (this.backBuffer != null)
		{

			gfx = this.backBuffer.getGraphics();
			// A change in width means the device rotated; checkOrientation may switch to or back
			// from the rotate prompt before this frame's handler runs.
			if (lastWidth != getWidth())
			{
				checkOrientation();
				lastWidth = getWidth();
			}
			render(this.backBuffer.getGraphics());
			if ((this.paused) || (graphics == null)) {
			} else {
				graphics.drawImage(this.backBuffer, 0, 0, 0);
			}
		}
		this.painting = false;
	}

	/**
	 * Handlers draw through the static gfx that paint sets. An exception in a handler is swallowed
	 * so the loop goes on, but the rest of that frame's handler is skipped.
	 */
	public void render(Graphics graphics)
	{

		try {
			updateState();

		} catch (Exception ex) {
		}
	}



	/**
	 * Turns raw key state into per-frame edges, then runs one handler for the current state; a
	 * state change made by the handler takes effect next frame. A state with no case here, such as
	 * 10, 11 or 12 set by hideNotify, draws nothing and only advances stateFrames.
	 */
	public void updateState()
	{
		// keys that went down / up since the previous frame
		heldKeys = keyState & (prevKeys ^ 0xFFFFFFFF);

		// Example: after key code 53 is pressed, keyState is 32 and prevKeys is 0, so heldKeys is
		// 32 and pressedEdge is 0; on the next frame, with the key still held, both are 0.
		pressedEdge = prevKeys & (keyState ^ 0xFFFFFFFF);

		prevKeys = keyState;
		// A release that came before any frame saw the press is applied only now, after heldKeys
		// has reported that press once.
		keyState &= ~releasedKeys;
		releasedKeys = 0;

		switch (this.state)
		{
		case 0: 
			updateSplash();
			break;
		case 1: 
			if (playIntro())
			{
				// frame is reset because loadStep uses it as its step counter.
				this.frame = 0;
				this.state = 5;
			}
			break;
		case 5: 
			loadStep();
			break;
		case 2: 
			updateDemoMenu();
			break;
		// State 4 only hops to 8, so updateLoad starts on the next frame, with frame already reset
		// by whoever set state 4.
		case 4: 
			goToLoadDemo();
			break;
		case 8:	
			updateLoad();
			break;
		case 7: 
			// Clearing menuDrawn every frame makes the prompt handlers redraw their static part
			// each frame.
			this.menuDrawn = false;
			updateDemoPrompt();
			break;
		case 9:	
			this.menuDrawn = false;
			updateRestartPrompt();
			break;
		case 3:	
			this.menuDrawn = false;
			updateInfoScreen();
			break;
		case 16:	
			drawMainMenu();
			break;
		case 13:
			updateAbout();
			break;
		case 15:
			updateOptions();
			break;
		case 17:
			updateMenuChoice();
			break;
		case 19:
			updateGameList();
			break;
		case 20:
			updateSubMenu();
			break;
		case 21:
			updateGameChoice();
			break;
		case 22:
			updateModeMenu();
			break;
		case 23:
			drawRotatePrompt();
			break;
		}
		this.stateFrames += 1;
	}



	/**
	 * Advances introFrame once per call and returns true on the 68th call (introFrame 67), after
	 * loading the menu assets; at 66 ms per frame that is about 4.5 seconds. Each call ends by
	 * clearing the 320x240 area and drawing title part 0 centred at 160,120, which is what each
	 * intro frame shows.
	 */
	private boolean playIntro()
	{
		this.introFrame += 1;

		if ((this.introFrame == 10) || (this.frame == 0))
		{
			gfx.setColor(0);
			gfx.fillRect(0, 0, 320, 240);
			this.frame += 1;
		}
		if (this.introFrame == 10)
		{
		}
		if ((this.introFrame >= 11) && (this.introFrame <= 19))
		{
			gfx.setColor(0);
			gfx.fillRect(0, 100, 320, 40);
		}
		if ((this.introFrame >= 11) && (this.introFrame <= 14))
		{
			int i3 = (this.introFrame - 10) * 2;
		}
		if ((this.introFrame >= 15) && (this.introFrame <= 18))
		{
			int i4 = (this.introFrame - 14) * 2;
		}
		if ((this.introFrame == 19) && (titleBg != null))
			titleBg.drawParts(gfx, 0, 160, 120, 0, 0, 0);
		gfx.setColor(0);
		gfx.fillRect(0, 0, 320, 240);

		if(titleBg != null)
			titleBg.drawParts(gfx, 0, 160, 120, 0, 0, 0);
		if (this.introFrame == 67)
		{
			// loadMenuAssets reads from the first pack that loadTitle left open, so it must run
			// before loadStep opens the second pack, since openResources closes the current one.
			loadMenuAssets();

			return true;
		}
		return false;
	}



	// Pack layout: 16-bit entry count, then one 32-bit little-endian offset per entry, then the data
	void openResources(String path, boolean keep)
	{
		// Any previous pack is closed first, so only one pack is open at a time.
		closeResources();
		this.resourcePath = path;
		try
		{
			this.resourceStream = "a".getClass().getResourceAsStream(path);
			// The count is read low byte first; bytes 0E 00, for example, give 14 offsets and 13
			// readable entries, because entry k ends where entry k+1 begins.
			this.resourceCount = this.resourceStream.read() & 0xFF;
			this.resourceCount += ((this.resourceStream.read() & 0xFF) << 8);

			this.resourceOffsets = new int[this.resourceCount];
			for (int k = 0; k < this.resourceCount; k++)
			{
				this.resourceOffsets[k] = (this.resourceStream.read() & 0xFF);
				this.resourceOffsets[k] += ((this.resourceStream.read() & 0xFF) << 8);
				this.resourceOffsets[k] += ((this.resourceStream.read() & 0xFF) << 16);
				this.resourceOffsets[k] += ((this.resourceStream.read() & 0xFF) << 24);
			}
			// In keep mode every entry is read in order into its own array. Zero-size entries stay
			// null and use no bytes, so the data must follow the header contiguously in offset
			// order.
			if (keep)
			{

				this.cachedResources = new byte[this.resourceCount][];
				// Stops at count - 1 because the last offset only marks the end of the final
				// entry.
				for (int k = 0; k < this.resourceCount - 1; k++)
				{
					int i2 = this.resourceOffsets[(k + 1)] - this.resourceOffsets[k];
					if (i2 > 0)
					{
						this.cachedResources[k] = new byte[i2];
						new DataInputStream(this.resourceStream).readFully(this.cachedResources[k]);
					}
				}
				// Once every entry is buffered the stream is closed, and readResource serves from
				// cachedResources.
				this.resourceStream.close();
				this.resourceStream = null;
				System.gc();
			}
			else
			{
				// Streaming mode starts at entry 0, on the assumption that the stream now sits at
				// the first entry's offset.
				this.loadedUpTo = 0;
			}
		}
		catch (Exception ex)
		{
			System.out.println("Lib_Open() " + ex);
		}
		System.gc();
	}

	/**
	 * After this resourceCount is 0, so readResource returns null for every index until the next
	 * open.
	 */
	void closeResources()
	{
		if (this.resourceStream != null)
		{
			try
			{
				this.resourceStream.close();
				this.resourceStream = null;
			}
			catch (Exception ex)
			{
			}
		}
		this.resourcePath = null;
		this.resourceOffsets = null;
		this.cachedResources = null;
		this.resourceCount = 0;
		System.gc();
	}

	/**
	 * Frees one cached entry and ignores out-of-range indices and streaming mode; afterwards a
	 * readResource call with cached false returns null for that entry.
	 */
	void releaseResource(int index)
	{
		if ((index < 0) || (index >= this.resourceCount - 1) || (this.cachedResources == null))
			return;
		this.cachedResources[index] = null;
	}

	// Without a cache the stream is read forward only, so earlier entries can no longer be returned
	byte[] readResource(int index, boolean cached)
	{
		// Returns null for an index outside 0 to count-2 and for an empty entry. In keep mode,
		// cached false hands back the buffered array itself, which callers then share, and cached
		// true returns a fresh copy.
		if ((index < 0) || (index >= this.resourceCount - 1)) { return null; }

		int length = this.resourceOffsets[(index + 1)] - this.resourceOffsets[index];
		if (length == 0) { return null; }
		if (this.cachedResources != null)
		{
			if (cached)
			{
				byte[] copy = new byte[length];
				System.arraycopy(this.cachedResources[index], 0, copy, 0, length);


				return copy;
			}
			return this.cachedResources[index];
		}
		byte[] buffer = null;
		try
		{
			// In streaming mode, asking for an entry behind the stream position returns null.
			if (index < this.loadedUpTo) { return null; }


			// Skips from the start of entry loadedUpTo to the requested one. With offsets 0, 100,
			// 250, loadedUpTo 0 and index 1, it skips 100 bytes, reads 150 and leaves loadedUpTo
			// at 2.
			int skip = this.resourceOffsets[index] - this.resourceOffsets[this.loadedUpTo];
			if (skip > 0)
				this.resourceStream.skip(skip);
			buffer = new byte[length];
			new DataInputStream(this.resourceStream).readFully(buffer);
			this.loadedUpTo = (index + 1);
		}
		catch (Exception ex)
		{
			// On a read error the stack trace is printed, and the buffer is returned partly
			// filled, or null if the skip failed.
			ex.printStackTrace();
		}

		System.gc();
		return buffer;
	}

	// Without an offset table, the strings are taken as zero-terminated entries
	void loadStringTable(byte[] table, byte[] offsets)
	{
		// The table array is kept by reference, not copied.
		stringBytes = table;
		if (offsets != null)
		{
			// Offset table layout: a 16-bit little-endian count, then that many 16-bit
			// little-endian end positions.
			int count = offsets[0] & 0xFF | (offsets[1] & 0xFF) << 8;
			stringOffsets = new short[count];
			int pos = 2;
			for (int k = 0; k < count; k++)
			{
				// Java evaluates the left operand first, so the first pos++ reads the low byte and
				// the second reads the high byte.
				stringOffsets[k] = ((short)((offsets[(pos++)] & 0xFF) + ((offsets[(pos++)] & 0xFF) << 8)));
			}
		}
		else
		{
			// Each zero byte ends one string, and its index + 1 is stored to match the
			// one-past-terminator form of the table path; the bytes A, B, 0, C, 0 give offsets 3
			// and 5.
			int count = 0;
			for (int k = 0; k < stringBytes.length; k++)
			{
				if (stringBytes[k] == 0)
					count++;
			}
			stringOffsets = new short[count];
			int out = 0;
			for (int k = 0; k < stringBytes.length; k++)
			{
				if (stringBytes[k] == 0)
					stringOffsets[(out++)] = ((short)(k + 1));
			}
		}
	}


	static String getString(int id)
	{
		// Ids outside the table give an empty string. With offsets 3 and 5, id 0 has start 0 and
		// length 3 - 0 - 1 = 2, and id 1 has start 3 and length 5 - 3 - 1 = 1.
		if ((id < 0) || (id >= stringOffsets.length)) { return ""; }
		int start = id == 0 ? 0 : stringOffsets[(id - 1)] & 0xFFFF;
		int length = (stringOffsets[id] & 0xFFFF) - start - 1;
		if (length == 0) { return ""; }
		try
		{
			
			return new String(stringBytes, start, length);
			
		}
		catch (Exception ex)
		{
			System.out.println("\nunsupported encoding ...");
		}
		 return new String(stringBytes, start, length);
	}

	void lockInput(int frames)
	{
		// Clears all key state so the press that caused a transition is not seen again by the next
		// screen. Because heldKeys is zeroed too, key checks later in the same handler call see
		// nothing; a value of 0 doesn't block later keys.
		this.inputLock = frames;
		this.prevKeys = 0;
		this.heldKeys = 0;
		this.keyState = 0;
	}

	protected void keyPressed(int keyCode)
	{
		// keyState is replaced, so pressing a second key while one is down drops the first, and
		// unmapped codes set it to 0.
		if (this.inputLock > 0) { return; }

		this.keyState = keyMask(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		if (this.inputLock > 0) { return; }

		this.keyState = keyMask(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		// If an updateState already saw this key, the bit clears at once; otherwise the release
		// waits in releasedKeys so the press still gives one frame in heldKeys.
		int mask = keyMask(keyCode);
		if ((this.prevKeys & mask) != 0)
		{
			this.keyState &= (mask ^ 0xFFFFFFFF);
		}
		else
		{
			this.releasedKeys |= mask;
		}
	}

	// Maps device key codes (digits, QWERTY letters, soft keys and arrows) to bit flags
	private int keyMask(int keyCode)
	{
		// Several codes share a bit: 53, 115 and -20 all give 32, and 56 and 120 both give 256.
		// The handlers test combined masks: 0x4020 is 32|16384 (codes 53, 115, -20, -5), 0x900 is
		// 256|2048, 0x404 is 4|1024, 0x1010 is 16|4096, 0x2040 is 64|8192, 0x8000 is code -6 and
		// 0x10000 is code -7.
		switch (keyCode)
		{
		case 49:
		case 113: 
			return 2;
		case 50:
		case 119: 
			return 4;
		case 52:
		case 97: 
			return 16;
		case 54:
		case 100: 
			return 64;
		case 48: 
			return 1;
		case 51: 
			return 8;
		case 55: 
			return 128;
		case 57:
		case 99: 
			return 512;
		case 42: 
			return 262144;
		case 35: 
			return 524288;
		case 56: 
			return 256;
		case 53:
		case 115: 
			return 32;
		case 120: 
			return 256;
		case 122: 
			return 128;
		case 101: 
			return 8;
		case -1: 
			return 1024;
		case -2: 
			return 2048;
		case -3: 
			return 4096;
		case -4: 
			return 8192;
		case -5: 
			return 16384;
		case -6: 
			return 32768;
		case -7: 
			return 65536;
		case -20:
			return 32;
		}
		return 0;
	}



	/**
	 * Draws the panel and caption for menuChoice 0 to 3, blinks the box holding strings 2 and 6,
	 * and handles keys: 0x4020 starts the demo path through state 4 and 0x10000 opens the two-item
	 * menu of state 17. The blink counter runs from 0 to 10, so the box shows on frames 5 to 10 of
	 * each 11-frame cycle.
	 */
	void drawMainMenu()
	{
		gfx.setClip(0, 0, 320, 240);



		drawBackground();



		fontSprites.setPalette(0);
		// Panel parts sit at even indices (menuChoice << 1), so choice 2 draws part 4.
		menuSprites.drawParts(gfx, menuChoice << 1, 160, 120, 0, 0, 0);
		this.iconSprites.drawParts(gfx, menuChoice, 160, 120, 0, 0, 0);
		System.out.println("_menu_sel " + menuChoice);
		switch (menuChoice)
		{
		case 0:
			fontSprites.drawWrappedText(gfx, "THE WILDEST POOL PLAYERS ARE BACK", 160, 225, 3);
			break;
		case 1:

			fontSprites.drawWrappedText(gfx, "ROCK OUT LIKE A REAL STAR AND PLAY YOUR FAVORITES!", 160, 225, 3);
			break;
		case 2:
			fontSprites.drawWrappedText(gfx, "GET READY TO CALL UNO ON YOUR MOBILE!", 160, 225, 3);
			break;
		case 3: 
			fontSprites.drawWrappedText(gfx, getString(7), 160, 120, 3);
			break;
		}

		int boxX;
		if (this.frame >= 10)
		{
			this.frame = -1;
		}
		this.frame += 1;
		if (this.frame >= 5)
		{
			gfx.setColor(16711680);
			// Shift binds looser than minus, so this is (320 - width) >> 1; a 10-character string
			// gives width 65 and x 127, which centres the box.
			boxX = 320 - (5 + 6 * getString(6).length()) >> 1;

			int boxY = 94;
			int boxW = 5 + 6 * getString(6).length();
			int boxH = 36;
			gfx.fillRect(boxX, boxY, boxW, boxH);

			gfx.setColor(16777215);
			gfx.drawRect(boxX, boxY - 1, boxW, boxH + 1);

			gfx.setColor(16777215);
			fontSprites.setPalette(0);
			fontSprites.drawText(gfx, getString(2), 160, boxY + 7, 17);
			fontSprites.drawText(gfx, getString(6), 160, boxY + 20, 17);
		}

		gfx.drawImage(this.softKeyLeft, 320, 240, 40);
		if ((heldKeys & 0x4020) != 0)
		{
			this.fastTimers = true;
			this.state = 4;
			this.frame = 0;
		}
		if ((heldKeys & 0x10000) != 0)
		{
			this.state = 17;
			this.menuIndex = 0;
		}


	}


	/**
	 * Two-item menu of strings 47 and 5, where both selection masks act alike. Item 0 goes to
	 * state 16; item 1 goes back to the demo menu (state 2) with menuChoice -1, so its help text
	 * shows.
	 */
	void updateMenuChoice()
	{
		if (this.mainMenuItems == null)
		{
			this.mainMenuItems = new int[2];


			this.mainMenuItems[0] = 47;
			this.mainMenuItems[1] = 5;
		}
		drawMenu(this.mainMenuItems, this.menuIndex);
		if ((heldKeys & 0x900) != 0)
		{
			this.menuIndex += 1;
			if (this.menuIndex > 1)
				this.menuIndex = 0;
		}
		if ((heldKeys & 0x404) != 0)
		{
			this.menuIndex -= 1;
			if (this.menuIndex < 0)
				this.menuIndex = 1;
		}
		if (((heldKeys & 0x4020) != 0) || ((heldKeys & 0x10000) != 0))
		{

			if (this.menuIndex == 0)
			{
				this.firstFrame = true;


				this.state = 16;
				this.stateFrames = 0;
			}
			else if (this.menuIndex == 1)
			{



				this.firstFrame = true;
				this.state = 2;
				this.stateFrames = 0;
				menuChoice = -1;




			}
		}
	}


	/**
	 * Rebuilds the item list each frame from returnState: coming from the game list it has three
	 * entries, otherwise a fourth (string 49) that opens the game list. Actions are chosen by the
	 * string id under the cursor, not by its position.
	 */
	private void updateSubMenu()
	{
		if (returnState == 19)
		{
			this.subMenuItems = new int[3];
			this.subMenuItems[0] = 47;
			this.subMenuItems[1] = 48;
			this.subMenuItems[2] = 40;
		}
		else
		{
			this.subMenuItems = new int[4];
			this.subMenuItems[0] = 47;
			this.subMenuItems[1] = 48;
			this.subMenuItems[2] = 49;
			this.subMenuItems[3] = 40;
		}
		drawMenu(this.subMenuItems, this.menuIndex);

		if ((heldKeys & 0x900) != 0)
		{
			this.menuIndex += 1;
			// menuIndex wraps at both ends of the current list.
			if (this.menuIndex > this.subMenuItems.length - 1)
				this.menuIndex = 0;
		}
		if ((heldKeys & 0x404) != 0)
		{
			this.menuIndex -= 1;
			if (this.menuIndex < 0)
				this.menuIndex = (this.subMenuItems.length - 1);
		}
		if ((heldKeys & 0x4020) != 0)
		{
			switch (this.subMenuItems[this.menuIndex])
			{
			case 47: 


				needsRedraw = true;
				this.state = returnState;
				this.stateFrames = 0;
				break;

			case 48: 
				this.state = 13;
				needsRedraw = true;

				break;

			case 49: 
				this.state = 19;


				needsRedraw = true;
				this.stateFrames = 0;
				menuChoice = 0;




				break;


			case 40:
				// The options menu opens with its cursor on item 2 and remembers where this
				// sub-menu itself would have returned.
				this.firstFrame = true;
				this.savedState = returnState;
				this.state = 15;
				this.menuIndex = 2;
				this.stateFrames = 0;
				break;

			}
		}
	}

	/**
	 * Lists four rows, each an icon and a title, and draws a rectangle around row subMenuChoice at
	 * y 95 + 30 * choice, for example 185 for row 3. Any selection goes to the game choice screen
	 * (state 21) for the highlighted row; 0x8000 opens the sub-menu set to return here, and 0x404
	 * or 0x900 moves the highlight with wraparound from 0 to 3 and resets the idle timer.
	 */
	private void updateGameList()
	{
		if (needsRedraw)
		{

			drawBackground();

			titleBg.drawParts(gfx, 0, 160, 34, 0, 0, 0);




			fontSprites.drawText(gfx, getString(9), 160, 49, 17);


			// An image that fails to load only skips the rest of that row, and the loop carries on
			// with the next slot.
			for (int slot = 0; slot < 4; slot++)
				try
				{
				switch (slot)
				{
				case 0: 
					this.gameIconImages[0] = Image.createImage("/MDP2/i.png");
					gfx.drawImage(this.gameIconImages[0], 23, 109, 40);





					fontSprites.drawText(gfx, "MIDNIGHT POOL 2", 33, 98, 4);
					break;
				case 1: 
					this.gameIconImages[1] = Image.createImage("/GILG/i.png");
					gfx.drawImage(this.gameIconImages[1], 23, 139, 40);






					fontSprites.drawText(gfx, "GUITAR ROCK TOUR", 33, 128, 4);
					break;
				case 2: 
					this.gameIconImages[2] = Image.createImage("/UNOG/i.png");
					gfx.drawImage(this.gameIconImages[2], 23, 169, 40);



					fontSprites.drawText(gfx, "UNO MOBILE", 33, 158, 4);
					break;
				case 3: 
					if (this.moreGamesIcon == null) {
						this.moreGamesIcon = Image.createImage("/MORE_GAMES_ICON.png");
					}
					gfx.drawImage(this.moreGamesIcon, 23, 199, 40);
					fontSprites.drawText(gfx, "PLAY MORE GAMES", 33, 188, 4);
					break;
				}

			} catch (IOException ex) {
				ex.printStackTrace();
			}

			gfx.setColor(16711680);
			gfx.drawRect(9, 95 + 30 * subMenuChoice, 150, 14);
			gfx.drawImage(this.softKeyLeft, 0, 240, 36);
		}

		if ((heldKeys & 0x4020) != 0)
		{
			lockInput(0);
			switch (subMenuChoice)
			{
			// Every choice takes the default branch; the row itself is carried in subMenuChoice.
			default: 
				this.state = 21;
				needsRedraw = true;

				break;
			}
		}
		if ((heldKeys & 0x8000) != 0)
		{
			returnState = 19;
			this.state = 20;
			needsRedraw = true;
			this.menuIndex = 0;
		}

		if ((heldKeys & 0x404) != 0)
		{
			subMenuChoice -= 1;
			if (subMenuChoice < 0)
				subMenuChoice = 3;
			idleFlag = false;
			idleTicks = 0;
			lastInputTime = System.currentTimeMillis();
			needsRedraw = true;
		}
		if ((heldKeys & 0x900) != 0)
		{
			subMenuChoice += 1;
			if (subMenuChoice > 3)
				subMenuChoice = 0;
			idleFlag = false;
			idleTicks = 0;
			lastInputTime = System.currentTimeMillis();
			needsRedraw = true;
		}
	}


	/**
	 * Full-page view of the row chosen in the game list. 0x1010 and 0x2040 step through the four
	 * pages with wraparound; 0x4020 moves to the mode menu (state 22) or, on page 3, requests the
	 * link for index 3; 0x8000 opens the sub-menu set to return here.
	 */
	private void updateGameChoice()
	{
		if (needsRedraw)
		{

			drawBackground();

			switch (subMenuChoice)
			{
			case 0: 
				this.menuSprites.drawParts(gfx, 0, 160, 110, 0, 0, 0);
				this.iconSprites.drawParts(gfx, 0, 160, 120, 0, 0, 0);
				fontSprites.drawText(gfx, "THE WILDEST POOL PLAYERS ARE BACK", 160, 229, 3);
				break;
			case 1: 
				this.menuSprites.drawParts(gfx, 1, 160, 110, 0, 0, 0);
				this.iconSprites.drawParts(gfx, 1, 160, 120, 0, 0, 0);
				fontSprites.drawText(gfx, "ROCK OUT LIKE A REAL STAR AND PLAY YOUR FAVORITES!", 160, 229, 3);
				break;
			case 2: 
				this.menuSprites.drawParts(gfx, 2, 160, 110, 0, 0, 0);
				this.iconSprites.drawParts(gfx, 2, 160, 120, 0, 0, 0);
				fontSprites.drawText(gfx, "GET READY TO CALL UNO ON YOUR MOBILE!", 160, 229, 3);
				break;
			case 3: 
				int gap = 13;
				int y = 115;

				fontSprites.drawText(gfx, "VISIT BRIGHTWAVE CATALOG", 160, y, 3);

				y += gap;
				fontSprites.drawText(gfx, "TO DOWNLOAD MORE", 160, y, 3);
				y += gap;
				fontSprites.drawText(gfx, "BRIGHTWAVE GAMES!", 160, y, 3);



			}

			gfx.setColor(16711680);
			int boxX = 320 - (5 + 6 * getString(6).length()) >> 1;

			int boxY = 102;
			// The last page moves the box 70 pixels lower, to y 172, below its three text lines at
			// 115, 128 and 141.
			if (subMenuChoice == 3) {
				boxY += 70;
			}
			int boxW = 5 + 6 * getString(6).length();
			int boxH = 36;
			gfx.fillRect(boxX, boxY, boxW, boxH);

			gfx.setColor(16777215);
			gfx.drawRect(boxX, boxY - 1, boxW, boxH + 1);

			gfx.setColor(16777215);
			fontSprites.setPalette(0);
			fontSprites.drawText(gfx, getString(2), 160, boxY + 7, 17);
			if (subMenuChoice == 3) {
				fontSprites.drawText(gfx, "TO VISIT", 160, boxY + 20, 17);
			} else {
				fontSprites.drawText(gfx, getString(6), 160, boxY + 20, 17);
			}


			gfx.drawImage(this.softKeyLeft, 0, 240, 36);
		}
		// Each frame the two narrow strips at the screen edges are repainted with background and
		// arrows, so the arrow motion from drawArrows shows without redrawing the page.
		gfx.setClip(1, 108, 19, 35);
		drawBackground();
		drawArrows();

		gfx.setClip(302, 108, 19, 35);
		drawBackground();
		drawArrows();

		if ((heldKeys & 0x4020) != 0) {
			if (subMenuChoice == 3) {
				openShopLinkFor(3);

			}
			needsRedraw = true;
			this.state = 22;
			menuChoice = 0;
		}
		if ((heldKeys & 0x8000) != 0) {
			returnState = 21;
			this.state = 20;
			needsRedraw = true;
			this.menuIndex = 0;
		}

		if ((heldKeys & 0x1010) != 0)
		{
			subMenuChoice -= 1;
			if (subMenuChoice < 0)
				subMenuChoice = 3;
			needsRedraw = true;
		}
		if ((heldKeys & 0x2040) != 0)
		{
			subMenuChoice += 1;
			if (subMenuChoice > 3)
				subMenuChoice = 0;
			needsRedraw = true;
		}
	}



	/**
	 * Two-choice screen for the selected game: menuChoice 0 opens the link for subMenuChoice, and
	 * 1 stops the music and goes through state 4 to the loading screen. 0x404 and 0x900 toggle
	 * between 0 and 1, and 0x8000 opens the sub-menu.
	 */
	private void updateModeMenu() {
		if (needsRedraw)
		{
			drawBackground();
			titleBg.drawParts(gfx, 0, 160, 34, 0, 0, 0);





			// Mode part 2 is the selection bar drawn below, so the game pictures use parts 0, 1
			// and 3, and choice 2 maps to part 3.
			if (subMenuChoice >= 2)
				modeSprites.drawParts(gfx, subMenuChoice + 1, 160, 74, 0, 0, 0);
			else {
				modeSprites.drawParts(gfx, subMenuChoice, 160, 74, 0, 0, 0);
			}

			String SERIES = "";
			String title = "";
			String chooseMode = getString(10);
			switch (subMenuChoice)
			{
			case 0: 
				SERIES = "90";
				title = "MIDNIGHT POOL 2";
				break;
			case 1: 
				SERIES = "90";
				title = "GUITAR ROCK TOUR";


				break;
			case 2: 
				SERIES = "90";
				title = "UNO MOBILE";


			}


			// Two substitutions: the inner call puts SERIES into the first {...} of string 10, and
			// the outer call puts the title into the next one. For example, A {x} B {y} becomes A
			// 90 B {y}, and then A 90 B followed by the title.
			String chooseModeModified = fillTemplate(title, fillTemplate(SERIES, chooseMode));
			fontSprites.drawText(gfx, chooseModeModified, 160, 109, 3);

			// The bar's y is 153 + 15 * menuChoice, giving 153 or 168.
			modeSprites.drawParts(gfx, 2, 160, 153 + 15 * menuChoice, 0, 0, 0);




			fontSprites.drawText(gfx, getString(11), 160, 149, 17);
			fontSprites.drawText(gfx, getString(12), 160, 164, 17);

			gfx.drawImage(this.softKeyLeft, 0, 240, 36);
		}

		switch (menuChoice)
		{
		case 0: 
			if ((heldKeys & 0x4020) != 0) {
				openShopLinkForSelection();
			}
			break;
		case 1: 
			if ((heldKeys & 0x4020) != 0) {
				System.out.println("PLAY_OPTION");

				this.fastTimers = true;
				this.state = 4;
				this.frame = 0;
				stopSound();
			}
			break;
		}




		if ((heldKeys & 0x8000) != 0) {
			returnState = 22;
			this.state = 20;
			needsRedraw = true;
		}
		if ((heldKeys & 0x404) != 0) {
			menuChoice -= 1;
			if (menuChoice < 0)
				menuChoice = 1;
			needsRedraw = true;
		}

		if ((heldKeys & 0x900) != 0) {
			menuChoice += 1;
			if (menuChoice > 1)
				menuChoice = 0;
			needsRedraw = true;
		}
	}



	// Replaces the first {...} placeholder in the template with the given text
	private String fillTemplate(String title, String chooseMode) {
		// The first argument is the replacement and the second is the template. The template must
		// contain a '{' before a '}', because otherwise indexOf gives -1 and substring throws;
		// only the first pair is replaced.
		int start = chooseMode.indexOf(123);
		int end = chooseMode.indexOf(125) + 1;
		String part1 = chooseMode.substring(0, start);
		String part2 = chooseMode.substring(end, chooseMode.length());
		return part1 + title + part2;
	}


	private void updateDemoMenu()
	{
		// Two cursors: 0x1010 and 0x2040 step menuChoice through 0 to 3 with wraparound, and 0x404
		// and 0x900 step subMenuChoice through 0 to 2.
		if ((heldKeys & 0x1010) != 0)
		{
			menuChoice -= 1;
			if (menuChoice < 0)
				menuChoice = 3;

			idleTicks = 0;
			lastInputTime = System.currentTimeMillis();
		}
		if ((heldKeys & 0x2040) != 0)
		{
			menuChoice += 1;
			if (menuChoice > 3)
				menuChoice = 0;

			idleFlag = false;
			idleTicks = 0;
			lastInputTime = System.currentTimeMillis();
		}


		if ((heldKeys & 0x404) != 0)
		{
			subMenuChoice -= 1;
			if (subMenuChoice < 0)
				subMenuChoice = 2;

			idleFlag = false;
			idleTicks = 0;
			lastInputTime = System.currentTimeMillis();
		}
		if ((heldKeys & 0x900) != 0)
		{
			subMenuChoice += 1;
			if (subMenuChoice >= 3)
				subMenuChoice = 0;

			idleFlag = false;
			idleTicks = 0;
			lastInputTime = System.currentTimeMillis();
		}
		if (!this.firstFrame)
		{
			// After the first frame only a 27-pixel band, starting 13 pixels above row fixedY >> 8
			// of the left arrow, is repainted.
			gfx.setClip(0, (this.leftArrow.fixedY >> 8) - 13, 320, 27);
			gfx.clipRect(0, (this.leftArrow.fixedY >> 8) - 13, 320, 27);
		}

		drawBackground();

		if (menuChoice == -1)
		{
			titleBg.drawParts(gfx, 0, 160, 24, 0, 0, 0);

			fontSprites.drawWrappedText(gfx, "PLAY TWO INCREDIBLY\nADDICTIVE BLOCKBUSTER\nGAME DEMOS\nFROM BRIGHTWAVE", 160, 96, 3);
			fontSprites.drawWrappedText(gfx, "PRESS 4 OR 6 TO\nSCROLL LEFT AND RIGHT", 160, 144, 3);
			fontSprites.drawWrappedText(gfx, "PRESS LEFT SOFT KEY\nTO OPEN MENU", 160, 192, 3);
		}
		else if ((menuChoice >= 0) && (menuChoice < 3))
		{
			System.out.println("_menu_sel " + menuChoice);
			menuSprites.drawParts(gfx, menuChoice << 1, 160, 120, 0, 0, 0);

			iconSprites.drawParts(gfx, menuChoice, 160, 120, 0, 0, 0);

			// The box shows on frames 0 to 5 of the 11-frame cycle kept at the end of this method.
			if (this.frame <= 5)
			{
				gfx.setColor(16711680);
				int boxX = 320 - (5 + 6 * getString(6).length()) >> 1;

				int boxY = 94;
				int boxW = 5 + 6 * getString(6).length();
				int boxH = 36;
				gfx.fillRect(boxX, boxY, boxW, boxH);

				gfx.setColor(16777215);
				gfx.drawRect(boxX, boxY - 1, boxW, boxH + 1);

				gfx.setColor(16777215);
				fontSprites.setPalette(0);
				fontSprites.drawText(gfx, getString(2), 160, boxY + 7, 17);
				fontSprites.drawText(gfx, getString(6), 160, boxY + 20, 17);
			}
			switch (menuChoice)
			{
			case 0: 
				fontSprites.drawWrappedText(gfx, "THE WILDEST POOL PLAYERS ARE BACK", 160, 224, 3);

				break;
			case 1: 
				fontSprites.drawWrappedText(gfx, "ROCK OUT LIKE A REAL STAR AND PLAY YOUR FAVORITES!", 160, 224, 3);

				break;
			case 2: 

				fontSprites.drawWrappedText(gfx, "GET READY TO CALL UNO ON YOUR MOBILE!", 160, 224, 3);


			}
		}
		else if (menuChoice == 3)
		{
			drawTitleBanner();
			if (this.frame <= 5)
			{

				gfx.setColor(16777215);
				// When the string is too wide for a centred box, the box spans the screen instead;
				// with width 5 + 6 * length, this happens from 53 characters on.
				if (320 - (5 + 6 * getString(4).length()) < 2)
				{
					gfx.drawRect(1, 196, 317, 17);
					gfx.setColor(16711680);
					gfx.fillRect(2, 197, 316, 16);
				}
				else
				{
					gfx.drawRect(320 - (5 + 6 * getString(4).length()) >> 1, 196, 5 + 6 * getString(4).length(), 16);
					gfx.setColor(16711680);
					gfx.fillRect(321 - (5 + 6 * getString(4).length()) >> 1, 197, 4 + 6 * getString(4).length(), 15);
				}


				fontSprites.setPalette(0);
				fontSprites.drawText(gfx, getString(4), 160, 200, 17);
			}
			else
			{
				// On off frames only the box's strip is repainted with background, which erases
				// it.
				gfx.setClip(0, 196, 320, 18);

				drawBackground();
				gfx.setClip(0, 0, 320, 240);
			}
			fontSprites.drawWrappedText(gfx, getString(7), 160, 110, 3);
		}

		drawArrows();



		if (this.frame >= 10)
		{
			this.frame = -1;
		}
		this.frame += 1;


		gfx.drawImage(this.softKeyLeft, 320, 240, 40);
		if ((heldKeys & 0x4020) != 0)
		{
			lockInput(0);
			switch (menuChoice)
			{
			case -1: 
				// From the help page, selection jumps to the page of the current subMenuChoice
				// instead of starting anything.
				menuChoice = subMenuChoice;
				break;

			case 3: 
				// quitting is set before the request so the loop stops, and openShopLinkFor also
				// destroys the app; the return skips the remaining key checks.
				quitting = true;
				openShopLinkFor(3);
				return;
			default: 
				this.fastTimers = true;
				this.state = 4;
				this.frame = 0;


			}
		}
		if ((heldKeys & 0x10000) != 0)
		{
			this.state = 10;
			needsRedraw = true;
			this.menuIndex = 0;
		}
		if ((menuChoice >= 3) && ((heldKeys & 0x8000) != 0))
		{
		}
	}

	// Draws a vertical black-to-blue-to-black gradient over the whole screen
	public static void drawGradient(Graphics g)
	{
		// The shared gfx is rebound to g, so later helpers draw where this did.
		gfx = g;
		int shift = 16;
		int top = 0;
		int steps = 16;
		int count = steps * 2 - 1; 
		// Uses 16.16 fixed point: 31 bands share 240 rows, and stepH = (240 << 16) / 31 = 507375,
		// about 7.74 rows per band.
		int stepH = (240 << shift) / count;

		int R1 = 0 << shift;
		int G1 = 0 << shift;
		int B1 = 0 << shift;

		int R2 = 0 << shift;
		int G2 = 57 << shift;
		int B2 = 156 << shift;

		int dR = (R2 - R1) / steps;
		int dG = (G2 - G1) / steps;
		int dB = (B2 - B1) / steps;

		for (int step = 0; step < count; step++)
		{
			// idx climbs from 0 to 15 and then falls from 14 to 0, so the brightest band is in the
			// middle; at idx 15, green is (15 * 233472) >> 16 = 53 and blue is 146.
			int idx = step > steps - 1 ? count - step - 1 : step;

			int c = 0xFF000000 |
					((R1 + dR * idx) >> shift) << 16 |
					((G1 + dG * idx) >> shift) << 8 |
					(((B1 + dB * idx) >> shift)) << 0;

			gfx.setColor(c);

			// The extra row overlaps the next band's first row, so rounding leaves no gap between
			// bands.
			gfx.fillRect(0, (top) >> shift, 320, ((top + stepH) >> shift) - (top >> shift) + 1);
			top += stepH;
		}
	}

	/**
	 * Item 0 (string 30) acts as a heading, and the cursor cycles only between 1 and 2. Item 1
	 * stops the sound and asks the host to exit; item 2 returns to savedState with menuIndex 0.
	 */
	void updateOptions()
	{
		if (this.exitMenuItems == null)
		{
			this.exitMenuItems = new int[3];
			this.exitMenuItems[0] = 30;

			this.exitMenuItems[1] = 41;
			this.exitMenuItems[2] = 42;
		}
		drawMenu(this.exitMenuItems, this.menuIndex);
		if ((heldKeys & 0x900) != 0)
		{
			this.menuIndex += 1;
			if (this.menuIndex > 2)
				this.menuIndex = 1;
		}
		if ((heldKeys & 0x404) != 0)
		{
			this.menuIndex -= 1;
			if (this.menuIndex < 1)
				this.menuIndex = 2;
		}
		if ((heldKeys & 0x4020) != 0)
		{
			if (this.menuIndex == 1)
			{
				quit();

				this.host.exitApp();
			}
			else if (this.menuIndex == 2)
			{

				this.menuIndex = 0;
				this.state = this.savedState;
			}
		}
	}



	public static void drawBackground()
	{
		drawGradient(gfx);
	}






	/**
	 * Draws the boot text once per frame and, on the call that takes frame to 15, launches the
	 * demo for subMenuChoice 0 to 2 through the host. Callers reset frame to 0 first, so that is
	 * the 15th frame in this state, and later frames don't launch again. Other subMenuChoice
	 * values launch nothing, and exceptions from the launch are swallowed.
	 */
	void updateLoad()
	{
		try
		{
			drawBootText(this.frame++);
			if (this.frame != 15) {
				return;
			}

			drawBootText(10);
			switch (subMenuChoice)
			{
			case 0:
				System.out.println("LoadDemo_Update");
				this.host.launchMdp2();
				break;
			case 1:
				this.host.launchGilg();
				break;
			case 2:
				this.host.launchUnog();
			}
		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Looks up the application property for subMenuChoice (0 to 2; any other value uses the
	 * general property), falls back to a fixed address when the property is absent, and hands the
	 * result to platformRequest. Whether or not the request succeeds, it then sets quitting and
	 * destroys the host MIDlet, so the loop ends afterwards.
	 */
	public static void openShopLinkForSelection()
	{
		Object placeholder = null;
		try
		{
			String fullVersionURL;
			switch (subMenuChoice)
			{
			case 0:
				fullVersionURL = ((MIDlet)GloftGLMH.instance).getAppProperty("MIDLET-FULLVERSION-URL-MDP2");
				break;
			case 1:
				fullVersionURL = ((MIDlet)GloftGLMH.instance).getAppProperty("MIDLET-FULLVERSION-URL-GILG");
				break;
			case 2:
				fullVersionURL = ((MIDlet)GloftGLMH.instance).getAppProperty("MIDLET-FULLVERSION-URL-UNOG");
				break;

			default:
				System.out.println("IGP link chosen.");
				fullVersionURL = ((MIDlet)GloftGLMH.instance).getAppProperty("URL-OPERATOR");
				System.out.println("fullVersionURL for IGP: " + fullVersionURL);
			}

			if (fullVersionURL == null) {
				fullVersionURL = "http://www.brightwave.example";
			}
			Thread.sleep(10L);

			System.out.println("platformRequest = " + fullVersionURL);
			((MIDlet)GloftGLMH.instance).platformRequest(fullVersionURL);
		}
		catch (Exception ex)
		{

			System.out.println("Exception " + ex + " in cGame.Shop_Update");
		}
		quitting = true;
		GloftGLMH.instance.destroyApp(true);
	}

	/**
	 * Works like openShopLinkForSelection, but the demo argument picks the property instead of
	 * subMenuChoice.
	 */
	static void openShopLinkFor(int demo)
	{
		Object placeholder = null;
		try
		{
			String fullVersionURL;
			switch (demo)
			{
			case 0:
				System.out.println("demo = " + demo);
				fullVersionURL = ((MIDlet)GloftGLMH.instance).getAppProperty("MIDLET-FULLVERSION-URL-MDP2");
				break;
			case 1:
				fullVersionURL = ((MIDlet)GloftGLMH.instance).getAppProperty("MIDLET-FULLVERSION-URL-GILG");
				break;
			case 2:
				fullVersionURL = ((MIDlet)GloftGLMH.instance).getAppProperty("MIDLET-FULLVERSION-URL-UNOG");
				break;

			default:
				System.out.println("IGP link chosen.");
				fullVersionURL = ((MIDlet)GloftGLMH.instance).getAppProperty("URL-OPERATOR");
				System.out.println("fullVersionURL for IGP: " + fullVersionURL);
			}

			if (fullVersionURL == null) {
				fullVersionURL = "http://www.brightwave.example";
			}
			Thread.sleep(10L);

			System.out.println("platformRequest = " + fullVersionURL);
			((MIDlet)GloftGLMH.instance).platformRequest(fullVersionURL);
		}
		catch (Exception ex)
		{

			System.out.println("Exception " + ex + " in cGame.Shop_Update");
		}
		quitting = true;
		GloftGLMH.instance.destroyApp(true);
	}


	public static void drawBootText(int ctr)
	{
		drawBackground();


		fontSprites.setPalette(0);


		fontSprites.drawWrappedText(gfx, getString(36), 160, 100, 3);

		fontSprites.drawWrappedText(gfx, getString(13), 160, 150, 3);
	}


	/**
	 * Shows string 1 and two corner labels until the user chooses. 0x10000 turns the host's active
	 * flag off, so playSound later does nothing; 0x8000 turns it on and starts stream 1. Both go
	 * to the game list with the timers cleared.
	 */
	void updateSplash()
	{
		gfx.setColor(0);
		gfx.fillRect(0, 0, 320, 240);

		fontSprites.setPalette(0);
		fontSprites.drawText(gfx, getString(1), 160, 70, 17);

		fontSprites.setPalette(0);
		fontSprites.drawText(gfx, getString(41), 2, 235, 36);
		fontSprites.drawText(gfx, getString(42), 318, 235, 40);

		if ((heldKeys & 0x10000) != 0)
		{
			GloftGLMH.active = false;




			this.elapsedTicks = 0;
			this.elapsedMs = 0;
			needsRedraw = true;

			this.state = 19;


			this.frame = 0;
		}


		if ((heldKeys & 0x8000) != 0)
		{

			GloftGLMH.active = true;
			this.elapsedTicks = 0;
			this.elapsedMs = 0;
			needsRedraw = true;
			this.state = 19;
			this.frame = 0;

			playSound(1);
		}
	}


	// Loads the second resource pack one step per frame while drawing a progress bar
	void loadStep()
	{
		// The progress screen is drawn only once the background sprites exist, from step 3 on. The
		// bar fill is frame * 46 / 10 - 3, which gives 10 pixels at step 3 and 38 at step 9.
		if ((this.bgSprites != null) && (fontSprites != null))
		{
			gfx.setColor(0);
			gfx.fillRect(0, 0, 320, 240);
			fontSprites.setPalette(0);
			fontSprites.drawText(gfx, getString(17), 160, 212, 17);
			gfx.setColor(-16753410);
			int barX = 137;
			gfx.fillRect(barX, 240 - 7, 46, 5);
			gfx.setColor(-1);
			gfx.fillRect(barX + 1, 240 - 6, this.frame * 46 / 10 - 3, 3);
		}
		System.gc();
		// One step runs per frame, chosen by frame++. The order matters: steps 1 to 3 read from
		// the pack opened in step 0, and step 4 closes it.
		switch (this.frame++)
		{
		case 0: 
			openResources("/SellaNia/d2", true);
			break;
		case 1: 
			// The streams wrap the pack's buffered arrays, which stay alive after closeResources
			// drops the cache.
			this.midiStreams[0] = new ByteArrayInputStream(readResource(2, false));
			this.midiStreams[1] = new ByteArrayInputStream(readResource(4, false));
			break;
		case 2: 
			this.bgSprites = new SpriteFont();
			this.bgSprites.load(readResource(0, false), 0);
			break;
		case 3: 
			this.menuSprites = new SpriteFont();
			this.menuSprites.load(readResource(1, false), 0);
			break;
		case 4: 
			closeResources();
			System.gc();
			break;
		case 5: 
			// The font images are cached first, and then the font's pixelData, pixelOffsets and
			// palettes are released.
			fontSprites.cacheImages(0, 0, -1, -1);
			fontSprites.pixelData = null;
			fontSprites.pixelOffsets = null;
			fontSprites.palettes = null;
			System.gc();
			break;
		case 6: 
			this.leftArrow = new SpriteNode(this.menuSprites, null);
			this.leftArrow.setFrame(0);
			break;
		case 7: 
			this.rightArrow = new SpriteNode(this.menuSprites, null);
			this.rightArrow.setFrame(1);
			break;
		case 8: 
			loadSaveData();

			break;
		case 9: 

			// Hands over to the splash screen (state 0) with the demo menu reset to its help page.
			this.firstFrame = true;

			this.state = 0;
			menuChoice = -1;
			this.stateFrames = 0;
			this.scrollStep = 0;
			this.scrollPos = 0;
			lastInputTime = System.currentTimeMillis();
		}
	}

	/**
	 * Does nothing unless both soundId and the static playingSound are non-negative. The player is
	 * stopped and deallocated before it is closed, and both ids go back to -1.
	 */
	public void stopSound()
	{
		if(this.soundId < 0) { return; }
		try
		{
			if(playingSound < 0) { return; }
			if (this.midiPlayer != null)
			{
				this.midiPlayer.stop();
				this.midiPlayer.deallocate();

				this.soundId = -1;
				playingSound = -1;
				this.midiPlayer.close();
				this.midiPlayer = null;
			}
		}
		catch (Exception ex)
		{
			System.out.println("Stop Sound Exception " + ex);
		}
	}

	/**
	 * Plays only when the host's active flag is set, and stops any current player first. Failures
	 * are only logged, leaving no sound.
	 */
	void playSound(int index)
	{
		if (!GloftGLMH.active) { return; }
		try
		{
			stopSound();
			this.midiPlayer = Manager.createPlayer(this.midiStreams[index], "audio/midi");
			this.midiPlayer.realize();


			this.soundId = index;
			playingSound = index;


			this.midiPlayer.prefetch();
			this.midiPlayer.start();

		}
		catch (Exception ex)
		{
			System.out.println("NR=" + index + "EXCEPTION " + ex);
		}
	}


	void goToLoadDemo()
	{
		this.state = 8;
	}

	/**
	 * Opens or creates the record store. On first use it writes a record of three zero bytes as
	 * record 1; otherwise it reads record 1 into saveData. Returns true when the record was
	 * created and also when opening failed, since created starts true; the store is closed in
	 * finally if it was opened.
	 */
	boolean loadSaveData()
	{
		boolean created = true;
		RecordStore rs = null;
		try
		{


			rs = RecordStore.openRecordStore("DEMO", true);
			if (rs.getNumRecords() == 0)
			{

				for (int k = 0; k < 3; k++)
					saveData[k] = 0;
				// addRecord gives the first record of a new store id 1, which setRecord and
				// getRecord rely on.
				rs.addRecord(saveData, 0, 3);
				rs.setRecord(1, saveData, 0, 3);
				created = true;
			}
			else
			{
				saveData = rs.getRecord(1);
				created = false;
			}
		}
		catch (Exception ex)
		{


		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception ex)
				{
				}
			}
		}
		return created;
	}


	/**
	 * Draws the prompt for menuChoice when menuDrawn is clear, then blinks the box of string 2 on
	 * frames 5 to 10 of an 11-frame cycle. 0x8000 returns to the demo menu's help page, 0x4020
	 * goes to the loading state 8 and 0x10000 to state 12; when menuChoice is 3 it switches to
	 * state 8 right away.
	 */
	void updateDemoPrompt()
	{
		if (!this.menuDrawn)
		{
			this.menuDrawn = true;

			if (menuChoice == 3)
				this.state = 8;
			if (fontSprites == null) {
				loadMenuAssets();
			}
			drawBackground();
			drawTitleBanner();
			this.iconSprites.drawParts(gfx, menuChoice, 160, 179, 0, 0, 0);

			gfx.drawImage(this.softKeyLeft, 320, 240, 40);
			fontSprites.setPalette(0);



			String right = " 60 ";
			fontSprites.drawWrappedText(gfx, getString(28) + getString(29), 160, 120, 3);
		}


		if (this.frame >= 5)
		{
			fontSprites.setPalette(0);
			gfx.setColor(16777215);
			gfx.drawRect(320 - (5 + 6 * getString(2).length()) >> 1, 196, 5 + 6 * getString(2).length(), 16);
			gfx.setColor(16711680);
			gfx.fillRect(321 - (5 + 6 * getString(2).length()) >> 1, 197, 4 + 6 * getString(2).length(), 15);
			fontSprites.drawText(gfx, getString(2), 160, 200, 17);
		}


		if (this.frame >= 10)
		{
			this.frame = -1;
		}
		this.frame += 1;

		if ((heldKeys & 0x8000) != 0) {
			this.firstFrame = true;


			this.state = 2;
			menuChoice = -1;
			this.stateFrames = 0;
		}
		else if ((heldKeys & 0x4020) != 0) {
			this.state = 8;
		}
		else if ((heldKeys & 0x10000) != 0) {
			this.state = 12;
			needsRedraw = true;
		}
	}


	/**
	 * With skipIntro set it goes straight back to the demo menu. Otherwise it draws the message
	 * built from strings 33 and 34 around the number 3 and waits for 0x4020 to do the same.
	 */
	void updateRestartPrompt()
	{
		if (this.skipIntro)
		{
			this.state = 2;
			this.stateFrames = 0;
			menuChoice = -1;
		}
		else
		{
			if (!this.menuDrawn)
			{
				this.menuDrawn = true;
				if (fontSprites == null) {
					loadMenuAssets();
				}
				drawBackground();
				drawTitleBanner();
				titleBg.drawParts(gfx, 0, 160, 90, 0, 0, 0);


				fontSprites.setPalette(0);

				int time = 3;


				fontSprites.drawWrappedText(gfx, getString(33) + time + getString(34), 160, 150, 3);
			}


			if (this.frame >= 5)
			{
				fontSprites.setPalette(0);
				gfx.setColor(16777215);
				gfx.drawRect(320 - (5 + 6 * getString(2).length()) >> 1, 206, 5 + 6 * getString(2).length(), 16);
				gfx.setColor(16711680);
				gfx.fillRect(321 - (5 + 6 * getString(2).length()) >> 1, 207, 4 + 6 * getString(2).length(), 15);
				fontSprites.drawText(gfx, getString(2), 160, 210, 17);
			}


			if (this.frame >= 10)
			{
				this.frame = -1;
			}
			this.frame += 1;

			if ((heldKeys & 0x4020) != 0) {
				this.state = 2;
				this.stateFrames = 0;
				menuChoice = -1;
			}
		}
	}



	/**
	 * Shows strings 37 and 38 around the MIDlet-Version property and returns to returnState on
	 * 0x10000.
	 */
	void updateAbout()
	{
		if (needsRedraw)
		{
			drawBackground();
			fontSprites.drawWrappedText(gfx, getString(37) + ((MIDlet)GloftGLMH.instance).getAppProperty("MIDlet-Version") + getString(38), 160, 120, 3);
			fontSprites.drawText(gfx, getString(44), 318, 235, 40);
		}
		if ((heldKeys & 0x10000) != 0)
		{
			needsRedraw = true;
			this.state = returnState;
			this.stateFrames = 0;
		}
	}

	/**
	 * Centres a black band holding one 17-pixel row per item, with a 10-pixel margin above and
	 * below; three items give a band 71 high starting at y 84. The selected row gets a red bar
	 * from x 53 to 267, and each label is looked up by its string id.
	 */
	void drawMenu(int[] aItemStrings, int aSel)
	{
		int mMargin = 10;
		int mSpace = 17;
		int mOffset = 9;

		int mHeight = aItemStrings.length * mSpace + mMargin * 2;
		int mY = (240 - mHeight) / 2;

		drawBackground();

		gfx.setColor(0, 0, 0);
		gfx.fillRect(0, mY, 320, mHeight);
		gfx.setColor(255, 255, 255);
		gfx.drawLine(0, mY, 320, mY);
		gfx.drawLine(0, mY + mHeight, 320, mY + mHeight);
		fontSprites.setPalette(0);



		for (int i = 0; i < aItemStrings.length; i++)
		{
			if (i == aSel)
			{
				gfx.setColor(16711680);
				gfx.fillRect(53, mY + mMargin + i * mSpace, 214, mSpace);
			}
			fontSprites.drawText(gfx, getString(aItemStrings[i]), 160, mY + mMargin + i * mSpace + mOffset / 2, 17);
		}
	}





	/**
	 * Shows an icon and the charge text for menuChoice while the box of string 3 blinks. With
	 * fastTimers the cycle is 7 frames and the box shows on frames 0 to 3; otherwise the cycle is
	 * 11 frames with frames 0 to 5. 0x4020 requests the link for menuChoice and quits; 0x10000
	 * sets exitPending and moves to state 11.
	 */
	private void updateInfoScreen()
	{
		gfx.setClip(0, 0, 320, 240);

		this.menuDrawn = true;
		if (fontSprites == null)
		{
			loadMenuAssets();
			// The icon images are cached for the current choice only when the assets had to be
			// reloaded.
			this.iconSprites.cacheImages(0, menuChoice, menuChoice, -1);
		}
		drawBackground();
		drawTitleBanner();
		int textSpace = 24;

		// Choice 0 uses icon part 2, choices 1 to 3 use their own index, and choice 4 sits 15
		// pixels higher.
		if (menuChoice == 0)
			this.iconSprites.drawParts(gfx, 2, 160, 240 - 3 * textSpace + 20, 0, 0, 0);
		else if (menuChoice == 1)
			this.iconSprites.drawParts(gfx, menuChoice, 160, 240 - 3 * textSpace + 20, 0, 0, 0);
		else if (menuChoice == 2)
			this.iconSprites.drawParts(gfx, menuChoice, 160, 240 - 3 * textSpace + 20, 0, 0, 0);
		else if (menuChoice == 3)
			this.iconSprites.drawParts(gfx, menuChoice, 160, 240 - 3 * textSpace + 20, 0, 0, 0);
		else if (menuChoice == 4)
			this.iconSprites.drawParts(gfx, menuChoice, 160, 240 - 3 * textSpace + 5, 0, 0, 0);
		fontSprites.setPalette(0);
		if (this.altChargeText) {
			fontSprites.drawWrappedText(gfx, getString(23), 160, 240 - 3 * textSpace, 3);
		} else {
			fontSprites.drawWrappedText(gfx, getString(22), 160, 240 - 3 * textSpace, 3);
			fontSprites.drawWrappedText(gfx, "DATA CHARGES MAY APPLY", 160, 240 - 1 * textSpace + 4, 3);
		}
		gfx.drawImage(this.softKeyLeft, 320, 240, 40);
		int time;
		int delay;
		if (!this.fastTimers)
		{
			time = 10;
			delay = 5;
		}
		else
		{
			time = 6;
			delay = 3;
		}


		gfx.setClip(0, 0, 320, 240);
		if (this.frame <= delay)
		{
			fontSprites.setPalette(0);
			gfx.setColor(16777215);







			if (320 - (5 + 6 * getString(3).length()) < 2)
			{
				gfx.drawRect(0 + 1, 240 - (2 * textSpace + 1) + textSpace, 320 - 3, 17);

				gfx.setColor(16711680);
				gfx.fillRect(2, 240 - 2 * textSpace, 320 - 1 - 3, 16);
			}
			else
			{
				gfx.drawRect(320 - (5 + 6 * getString(3).length()) >> 1, 240 - (2 * textSpace + 5), 5 + 6 * getString(3).length(), 16);

				gfx.setColor(16711680);
				gfx.fillRect(321 - (5 + 6 * getString(3).length()) >> 1, 240 - (2 * textSpace + 4), 4 + 6 * getString(3).length(), 15);
			}


			fontSprites.drawText(gfx, getString(3), 160, 240 - 2 * textSpace - 1, 17);
		}
		if (this.frame >= time)
		{
			this.frame = -1;
		}
		this.frame += 1;

		if ((heldKeys & 0x4020) != 0) {
			quitting = true;
			openShopLinkFor(menuChoice);
		}
		else if ((heldKeys & 0x10000) != 0) {
			this.exitPending = true;
			this.state = 11;
			this.exitPending = true;
			needsRedraw = true;
		}
	}

	/**
	 * Uses the real screen size stored by checkOrientation instead of 320x240, and stops the music
	 * on every frame this prompt is shown.
	 */
	private void drawRotatePrompt()
	{
		stopSound();

		gfx.setClip(0, 0, screenWidth, screenHeight);
		gfx.setColor(16777215);
		gfx.fillRect(0, 0, screenWidth, screenHeight);
		gfx.setColor(0);

		gfx.drawString("Please open the keyboard", screenWidth >> 1, (screenHeight >> 1) - 15 - 10, 17);

		gfx.drawString("to continue playing", screenWidth >> 1, (screenHeight >> 1) - 10, 17);

		gfx.drawString("Brightwave Jukebox", screenWidth >> 1, (screenHeight >> 1) + 15 - 10, 17);
	}



	void drawTitleBanner()
	{
		titleBg.drawParts(gfx, 0, 160, 24, 0, 0, 0);
	}

	void drawArrows()
	{
		// arrows wobble by two pixels every other pair of frames
		if (this.stateFrames % 4 < 2)
		{
			// The left arrow alternates between x 0 and 2 and the right arrow between 305 and 303,
			// both at y 129, switching every two values of stateFrames.
			leftArrow.setPosition(0, 129);
			rightArrow.setPosition(305, 129);
		}
		else
		{
			leftArrow.setPosition(2, 129);

			rightArrow.setPosition(303, 129);
		}
		leftArrow.draw(gfx);

		rightArrow.draw(gfx);
	}

	// Switches to the rotate prompt in portrait and back to the saved state in landscape
	public void checkOrientation() {
		// paint calls this when the width changes. Entering portrait saves the state and stops
		// sound; in state 23, a return to landscape restores the saved state and runs hideNotify
		// and showNotify, so the restored screen gets the same remapping as after a hide. A square
		// display changes nothing.
		screenWidth = getWidth();
		screenHeight = getHeight();

		if (this.state != 23)
		{
			if (getHeight() > getWidth())
			{
				stateBeforeRotate = this.state;
				this.state = 23;
				stopSound();
			}
		}
		else if (getHeight() < getWidth())
		{
			this.state = stateBeforeRotate;
			hideNotify();
			showNotify();
		}
	}
}
