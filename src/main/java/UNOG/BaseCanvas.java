/*
 * The canvas base of UNOG's GameScreen, written from its callers (GameScreen, Actor, ActorList,
 * Board, HudLayout): the frame loop, the key state, the resource packs and string table, and the
 * small drawing and maths helpers. Packs use DemoCanvas's format (u16 LE count including the end
 * marker, u32 LE offsets, then the data); the string table uses DemoCanvas's layout (string bytes,
 * and a u16 LE count followed by u16 LE end offsets).
 */
package UNOG;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas implements Runnable {
	/** One frame lasts at least this many ms. */
	static final int FRAME_MS = 50;

	/** The Graphics the current frame draws on. */
	public static Graphics graphics;
	/** Length of the last frame in ms. */
	public static int frameTime = FRAME_MS;
	public static boolean fullRepaint;
	/** Set while the first frame after a start or resume runs: that frame draws the whole screen. */
	public static boolean engineReady;

	static Display display;
	private Thread thread;
	private volatile boolean running;
	private static long lastFrameMs;

	// Keys: logical codes 1..4 arrows, 5 fire, 6..15 digits 0..9, 16 '*', 17 '#', 18/19 soft keys.
	private static int keysPending;
	private static int keysThisFrame;
	private static int lastKeyPending = -1;
	private static int lastKeyThisFrame = -1;
	private static int[] boundRaw = new int[16];
	private static int[] boundLogical = new int[16];
	private static int boundCount;

	private static byte[][] packEntries;
	private static byte[] stringData;
	private static int[] stringEnds;
	private static String encoding;
	private static final Random random = new Random();

	public BaseCanvas(Object midlet, Object display) {
		BaseCanvas.display = (Display) display;
		// Started alone, nothing else makes the screen current; the launcher does it itself.
		if (BaseCanvas.display.getCurrent() == null)
			BaseCanvas.display.setCurrent(this);
	}

	/** One frame of the game: GameScreen overrides it. */
	public abstract void updateTick() throws Exception;

	public void enterFullScreen() {
		setFullScreenMode(true);
	}

	public void resumeGame() {
		if (thread == null) {
			running = true;
			engineReady = true;
			lastFrameMs = System.currentTimeMillis();
			thread = new Thread(this);
			thread.start();
		}
	}

	public void pauseGame() {
		running = false;
		thread = null;
	}

	public void run() {
		Thread self = Thread.currentThread();
		while (running && thread == self) {
			long start = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			long spent = System.currentTimeMillis() - start;
			if (spent < FRAME_MS) {
				try {
					Thread.sleep(FRAME_MS - spent);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Runs one frame on the screen's Graphics: the keys of this frame, then updateTick. */
	public void paint(Graphics g) {
		long now = System.currentTimeMillis();
		frameTime = (int) Math.min(200, Math.max(1, now - lastFrameMs));
		lastFrameMs = now;
		graphics = g;
		keysThisFrame = keysPending;
		keysPending = 0;
		lastKeyThisFrame = lastKeyPending;
		lastKeyPending = -1;
		try {
			updateTick();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Ends a frame: the keys pressed in it are used up. */
	public void postUpdate() {
		keysThisFrame = 0;
		lastKeyThisFrame = -1;
		fullRepaint = false;
		engineReady = false;
	}

	public void keyPressed(int keyCode) {
		int key = -1;
		for (int i = 0; i < boundCount; i++) {
			if (boundRaw[i] == keyCode) {
				key = boundLogical[i];
			}
		}
		if (key < 0) {
			if (keyCode >= '0' && keyCode <= '9') {
				key = keyCode - '0' + 6;
			} else if (keyCode == '*') {
				key = 16;
			} else if (keyCode == '#') {
				key = 17;
			} else if (keyCode == -6) {
				key = 18;
			} else if (keyCode == -7) {
				key = 19;
			} else if (keyCode <= -1 && keyCode >= -5) {
				key = -keyCode;
			} else {
				return;
			}
		}
		keysPending |= 1 << key;
		lastKeyPending = key;
	}

	public static void bindKey(boolean bind, int keyCode, int key) {
		if (bind && boundCount < boundRaw.length) {
			boundRaw[boundCount] = keyCode;
			boundLogical[boundCount++] = key;
		}
	}

	/** True when the logical key was pressed in this frame. */
	public static boolean isKeyPressed(int key) {
		return (keysThisFrame & 1 << key) != 0;
	}

	/** The logical key pressed in this frame, or -1. */
	public static int readKey() {
		return lastKeyThisFrame;
	}

	/** Starts the next frame's clock afresh, so a long pause does not count as one frame. */
	public static void resetClock() {
		lastFrameMs = System.currentTimeMillis();
		frameTime = FRAME_MS;
	}

	public static int screenWidth() {
		return ScreenSize.screenWidth;
	}

	public static int screenHeight() {
		return ScreenSize.screenHeight;
	}

	// Drawing on the frame's Graphics.

	public static void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public static void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	public static void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public static void outlineRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	public static void drawSystemString(String s, int x, int y, int anchor) {
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.drawString(s, x, y, anchor);
	}

	/** Shows a line of text at the foot of the screen while resources load. */
	public static void showLoadingText(String s) {
		if (graphics != null && s != null) {
			graphics.setColor(0xFFFFFF);
			drawSystemString(s, screenWidth() >> 1, screenHeight() - 2, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	// Maths and log.

	/** A random int in [from, to). */
	public static int randomInt(int from, int to) {
		return to <= from ? from : from + (random.nextInt() >>> 1) % (to - from);
	}

	public static int abs(int v) {
		return v < 0 ? -v : v;
	}

	public static void debug(String s) {
		System.out.println(s);
	}

	public static void log(String s) {
		debug(s);
	}

	// Resource packs.

	/** Checks that the pack exists, as the first loader step does. */
	public static void initPack(String path) {
		openPack(path);
		closePack();
	}

	/** Reads every entry of the pack; until closePack, readPackData reads from it. */
	public static void openPack(String path) {
		packEntries = null;
		try {
			InputStream in = BaseCanvas.class.getResourceAsStream(path);
			if (in == null) {
				debug("missing pack " + path);
				return;
			}
			DataInputStream data = new DataInputStream(in);
			int count = data.readUnsignedByte() | data.readUnsignedByte() << 8;
			int[] offsets = new int[count];
			for (int i = 0; i < count; i++) {
				offsets[i] = data.readUnsignedByte() | data.readUnsignedByte() << 8 | data.readUnsignedByte() << 16
						| data.readUnsignedByte() << 24;
			}
			packEntries = new byte[Math.max(0, count - 1)][];
			for (int i = 0; i < count - 1; i++) {
				packEntries[i] = new byte[offsets[i + 1] - offsets[i]];
				data.readFully(packEntries[i]);
			}
			data.close();
		} catch (Exception e) {
			debug("bad pack " + path + ": " + e);
		}
	}

	public static void closePack() {
		packEntries = null;
	}

	/** Entry i of the open pack, or null when it is absent or empty. */
	public static byte[] readPackData(int i) {
		if (packEntries == null || i < 0 || i >= packEntries.length || packEntries[i].length == 0) {
			return null;
		}
		return packEntries[i];
	}

	/** Entry i of the open pack as u16 LE values. */
	public static Object readPackObject(int i) {
		byte[] b = readPackData(i);
		if (b == null) {
			return null;
		}
		short[] values = new short[b.length >> 1];
		for (int k = 0; k < values.length; k++) {
			values[k] = (short) (b[2 * k] & 0xFF | (b[2 * k + 1] & 0xFF) << 8);
		}
		return values;
	}

	// The string table.

	/** Strings separated by 0 bytes in one entry of a pack. */
	public static void loadStrings(String path, int dataEntry) throws Exception {
		loadStrings(path, dataEntry, -1);
	}

	/** Strings in one entry, their end offsets (u16 LE count, then u16 LE ends) in another. */
	public static void loadStrings(String path, int dataEntry, int indexEntry) throws Exception {
		openPack(path);
		byte[] data = readPackData(dataEntry);
		byte[] index = indexEntry < 0 ? null : readPackData(indexEntry);
		closePack();
		if (data == null) {
			throw new Exception("no strings in " + path);
		}
		int[] ends;
		if (index != null) {
			ends = new int[index[0] & 0xFF | (index[1] & 0xFF) << 8];
			for (int k = 0; k < ends.length; k++) {
				ends[k] = index[2 + 2 * k] & 0xFF | (index[3 + 2 * k] & 0xFF) << 8;
			}
		} else {
			int n = 0;
			for (int k = 0; k < data.length; k++) {
				if (data[k] == 0) {
					n++;
				}
			}
			ends = new int[n];
			n = 0;
			for (int k = 0; k < data.length; k++) {
				if (data[k] == 0) {
					ends[n++] = k + 1;
				}
			}
		}
		stringData = data;
		stringEnds = ends;
	}

	public static void setEncoding(String name) {
		encoding = name;
	}

	/** String id, or "" when there is none. */
	public static String getText(int id) {
		if (stringEnds == null || id < 0 || id >= stringEnds.length) {
			return "";
		}
		int start = id == 0 ? 0 : stringEnds[id - 1];
		int length = stringEnds[id] - 1 - start;
		try {
			return encoding == null ? new String(stringData, start, length) : new String(stringData, start, length, encoding);
		} catch (Exception e) {
			return new String(stringData, start, length);
		}
	}
}
