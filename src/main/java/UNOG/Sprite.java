/*
 * UNOG's sprite sheet and bitmap font, written from GameScreen's, Actor's and Board's calls. The
 * sheets are in SellaNia.SpriteFont's format, and each Sprite hands loading, image caching and
 * drawing to a SpriteFont. SpriteFont's members are package-private, so they are reached through
 * a private MethodHandles lookup (plain reflection breaks under MicroEmulator's MIDlet class
 * loader once the JDK generates its accessors). A "frame" here is one of SpriteFont's module
 * groups; an animation is one of its anims, whose frames are its frame parts.
 */
package UNOG;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.microedition.lcdui.Graphics;

import SellaNia.SpriteFont;

public class Sprite {
	private static MethodHandle NEW_FONT, LOAD, CACHE, DRAW_FRAME, DRAW_PARTS, DRAW_TEXT, DRAW_LINES, MEASURE, SET_PALETTE,
			COMPUTE_SPACING, WIDTHS, HEIGHTS, PART_COUNTS, PART_INDICES, PART_DATA, FRAME_IDS, FRAME_STARTS, FRAME_PARTS,
			PALETTE_COUNT, CHAR_MAP, SET_CHAR_MAP, TEXT_WIDTH, TEXT_HEIGHT, SET_TEXT_WIDTH, SET_TEXT_HEIGHT, SET_CLIP_START,
			SET_CLIP_END;

	static {
		try {
			// A lookup with SpriteFont's own access (MethodHandles.privateLookupIn, Java 9 and later).
			MethodHandles.Lookup font = (MethodHandles.Lookup) MethodHandles.class
					.getMethod("privateLookupIn", Class.class, MethodHandles.Lookup.class)
					.invoke(null, SpriteFont.class, MethodHandles.lookup());
			Class c = SpriteFont.class;
			Class g = Graphics.class;
			Class i = int.class;
			NEW_FONT = font.findConstructor(c, MethodType.methodType(void.class));
			LOAD = font.findVirtual(c, "load", MethodType.methodType(void.class, byte[].class, i));
			CACHE = font.findVirtual(c, "cacheImages", MethodType.methodType(void.class, i, i, i, i));
			DRAW_FRAME = font.findVirtual(c, "drawFrame", MethodType.methodType(void.class, new Class[] { g, i, i, i, i, i, i, i }));
			DRAW_PARTS = font.findVirtual(c, "drawParts", MethodType.methodType(void.class, new Class[] { g, i, i, i, i, i, i }));
			DRAW_TEXT = font.findVirtual(c, "drawText", MethodType.methodType(void.class, g, String.class, i, i, i));
			DRAW_LINES = font.findVirtual(c, "drawWrappedText", MethodType.methodType(void.class, g, String.class, i, i, i));
			MEASURE = font.findVirtual(c, "measureText", MethodType.methodType(void.class, String.class));
			SET_PALETTE = font.findVirtual(c, "setPalette", MethodType.methodType(void.class, i));
			COMPUTE_SPACING = font.findVirtual(c, "computeSpacing", MethodType.methodType(void.class));
			WIDTHS = font.findGetter(c, "widths", byte[].class);
			HEIGHTS = font.findGetter(c, "heights", byte[].class);
			PART_COUNTS = font.findGetter(c, "partCounts", byte[].class);
			PART_INDICES = font.findGetter(c, "partIndices", short[].class);
			PART_DATA = font.findGetter(c, "partData", byte[].class);
			FRAME_IDS = font.findGetter(c, "frameIds", byte[].class);
			FRAME_STARTS = font.findGetter(c, "frameStarts", short[].class);
			FRAME_PARTS = font.findGetter(c, "frameParts", byte[].class);
			PALETTE_COUNT = font.findGetter(c, "paletteCount", i);
			CHAR_MAP = font.findGetter(c, "charMap", byte[].class);
			SET_CHAR_MAP = font.findSetter(c, "charMap", byte[].class);
			TEXT_WIDTH = font.findStaticGetter(c, "textWidth", i);
			TEXT_HEIGHT = font.findStaticGetter(c, "textHeight", i);
			SET_TEXT_WIDTH = font.findStaticSetter(c, "textWidth", i);
			SET_TEXT_HEIGHT = font.findStaticSetter(c, "textHeight", i);
			SET_CLIP_START = font.findStaticSetter(c, "clipStart", i);
			SET_CLIP_END = font.findStaticSetter(c, "clipEnd", i);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/** The font last measured or drawn, for the static text queries. */
	private static Sprite lastFont;

	private final SpriteFont font;
	private byte[] widths, heights, partCounts, partData, frameIds, frameParts;
	private short[] partIndices, frameStarts;
	private int paletteCount;
	private int cacheMode;

	/** Flag 0x400 selects altFrames in GameScreen.getFrameRegion; used only on Platform.supportsAltFrames. */
	public int flags;
	public int[] frames;
	public int[] altFrames;

	public Sprite() {
		try {
			font = (SpriteFont) NEW_FONT.invokeWithArguments(new Object[0]);
		} catch (Throwable e) {
			throw new RuntimeException(e.toString());
		}
	}

	/** Calls a SpriteFont member on target (null for a static one). */
	private static Object call(MethodHandle m, Object target, Object[] args) {
		Object[] all = args;
		if (target != null) {
			all = new Object[args.length + 1];
			all[0] = target;
			System.arraycopy(args, 0, all, 1, args.length);
		}
		try {
			return m.invokeWithArguments(all);
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable t) {
			throw new RuntimeException(t.toString());
		}
	}

	// Loading and caching.

	/** Reads a sheet in SpriteFont's format from data at pos; null data leaves an empty sheet. */
	public void load(byte[] data, int pos) {
		if (data == null) {
			return;
		}
		call(LOAD, font, new Object[] { data, Integer.valueOf(pos) });
		widths = (byte[]) call(WIDTHS, font, new Object[0]);
		heights = (byte[]) call(HEIGHTS, font, new Object[0]);
		partCounts = (byte[]) call(PART_COUNTS, font, new Object[0]);
		partIndices = (short[]) call(PART_INDICES, font, new Object[0]);
		partData = (byte[]) call(PART_DATA, font, new Object[0]);
		frameIds = (byte[]) call(FRAME_IDS, font, new Object[0]);
		frameStarts = (short[]) call(FRAME_STARTS, font, new Object[0]);
		frameParts = (byte[]) call(FRAME_PARTS, font, new Object[0]);
		paletteCount = ((Integer) call(PALETTE_COUNT, font, new Object[0])).intValue();
		if (heights != null) {
			call(COMPUTE_SPACING, font, new Object[0]);
		}
	}

	/** 1 caches every frame's images in palette 0 when the loading ends; 0 decodes on each draw. */
	public void setCacheMode(int mode) {
		cacheMode = mode;
	}

	/** Caches the images from..to (-1: the last) in palette, or shares those of sourcePalette (>= 0). */
	public void buildCache(int palette, int from, int to, int sourcePalette) {
		if (widths != null && palette < paletteCount && sourcePalette < paletteCount) {
			call(CACHE, font, new Object[] { Integer.valueOf(palette), Integer.valueOf(from < 0 ? 0 : from),
					Integer.valueOf(to), Integer.valueOf(sourcePalette) });
		}
	}

	public void loadFrames(int palette, int from, int to, int sourcePalette) {
		buildCache(palette, from, to, sourcePalette);
	}

	public void setRegion(int palette, int from, int to, int sourcePalette) {
		buildCache(palette, from, to, sourcePalette);
	}

	public void finishCache() {
		if (cacheMode == 1) {
			buildCache(0, 0, -1, -1);
		}
	}

	public void finishLoad() {
		finishCache();
	}

	public void load() {
		finishCache();
	}

	/** Character code to glyph, as SpriteFont's charMap. */
	public void setCharMap(short[] map) {
		if (map == null) {
			return;
		}
		byte[] bytes = new byte[256];
		for (int i = 0; i < map.length && i < 256; i++) {
			bytes[i] = (byte) map[i];
		}
		call(SET_CHAR_MAP, font, new Object[] { bytes });
	}

	public void setPaletteData(short[] map) {
		setCharMap(map);
	}

	/** Letter spacing: in SpriteFont's format, module 0's dx. */
	public void setSpacing(int spacing) {
		if (partData != null) {
			partData[1] = (byte) spacing;
		}
	}

	public void setPalette(int palette) {
		if (palette >= 0 && palette < paletteCount) {
			call(SET_PALETTE, font, new Object[] { Integer.valueOf(palette) });
		}
	}

	public void setFrame(int palette) {
		setPalette(palette);
	}

	public void setClipY(int palette) {
		setPalette(palette);
	}

	// Frames (module groups).

	private boolean hasFrame(int frame) {
		return partCounts != null && frame >= 0 && frame < partCounts.length;
	}

	/** Bounding box of the frame's modules: {left, top, right, bottom}. */
	private int[] bounds(int frame) {
		int[] box = new int[4];
		if (!hasFrame(frame)) {
			return box;
		}
		int count = partCounts[frame] & 0xFF;
		for (int part = 0; part < count; part++) {
			int idx = (partIndices[frame] + part) << 2;
			int image = partData[idx] & 0xFF;
			int left = partData[idx + 1];
			int top = partData[idx + 2];
			int right = left + (widths[image] & 0xFF);
			int bottom = top + (heights[image] & 0xFF);
			if (part == 0 || left < box[0]) {
				box[0] = left;
			}
			if (part == 0 || top < box[1]) {
				box[1] = top;
			}
			if (part == 0 || right > box[2]) {
				box[2] = right;
			}
			if (part == 0 || bottom > box[3]) {
				box[3] = bottom;
			}
		}
		return box;
	}

	public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		if (hasFrame(frame)) {
			call(DRAW_PARTS, font, new Object[] { g, Integer.valueOf(frame), Integer.valueOf(x), Integer.valueOf(y),
					Integer.valueOf(flags), Integer.valueOf(0), Integer.valueOf(0) });
		}
	}

	public void paintFrame(Graphics g, int frame, int x, int y, int flags) {
		drawFrame(g, frame, x, y, flags);
	}

	public void draw(Graphics g, int frame, int x, int y, int flags) {
		drawFrame(g, frame, x, y, flags);
	}

	/** Frame number frame of animation anim. */
	public void draw(Graphics g, int anim, int frame, int x, int y, int flags) {
		if (frameStarts != null && anim >= 0 && anim < frameStarts.length && frame >= 0 && frame < frameCount(anim)) {
			call(DRAW_FRAME, font, new Object[] { g, Integer.valueOf(anim), Integer.valueOf(frame), Integer.valueOf(x),
					Integer.valueOf(y), Integer.valueOf(flags), Integer.valueOf(0), Integer.valueOf(0) });
		}
	}

	/** Number of frames of animation anim: the count byte of SpriteFont's anim record. */
	public int frameCount(int anim) {
		if (frameIds == null || anim < 0 || anim >= frameIds.length) {
			return 0;
		}
		return Math.max(1, frameIds[anim] & 0xFF);
	}

	/** Duration in ms of a frame of an animation: its frame part's second byte, in 50 ms ticks. */
	int frameDuration(int anim, int frame) {
		int tick = frameParts[(frameStarts[anim] + frame) * 5 + 1] & 0xFF;
		return Math.max(1, tick) * BaseCanvas.FRAME_MS;
	}

	public int getFrameWidth(int frame) {
		int[] box = bounds(frame);
		return box[2] - box[0];
	}

	public int getFrameHeight(int frame) {
		int[] box = bounds(frame);
		return box[3] - box[1];
	}

	public int frameWidth(int frame) {
		return getFrameWidth(frame);
	}

	public int getWidth(int frame) {
		return getFrameWidth(frame);
	}

	public int frameSize(int frame) {
		return getFrameWidth(frame);
	}

	public int glyphWidth(int frame) {
		return getFrameWidth(frame);
	}

	public int frameHeight(int frame) {
		return getFrameHeight(frame);
	}

	public int getHeight(int frame) {
		return getFrameHeight(frame);
	}

	public int glyphHeight(int frame) {
		return getFrameHeight(frame);
	}

	public int imageHeight(int frame) {
		return getFrameHeight(frame);
	}

	/** Width of frame 0. */
	public int measure(int frame) {
		return getFrameWidth(frame);
	}

	/** The frame's region {x, y, width, height} from index at. */
	public void readRegion(int[] out, int frame, int at, int unusedA, int unusedB) {
		int[] box = bounds(frame);
		out[at] = box[0];
		out[at + 1] = box[1];
		out[at + 2] = box[2] - box[0];
		out[at + 3] = box[3] - box[1];
	}

	// Text.

	private boolean isFont() {
		return call(CHAR_MAP, font, new Object[0]) != null && partData != null;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		lastFont = this;
		if (isFont() && s != null) {
			call(DRAW_TEXT, font, new Object[] { g, s, Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(anchor) });
		}
	}

	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		drawString(g, s, x, y, anchor);
	}

	/** Text with '\n' line breaks. */
	public void drawLines(Graphics g, String s, int x, int y, int anchor) {
		lastFont = this;
		if (isFont() && s != null) {
			call(DRAW_LINES, font, new Object[] { g, s, Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(anchor) });
		}
	}

	/** The characters inside the substring range set by setClipRange. */
	public void drawChars(Graphics g, Object unused, char[] chars, int x, int y, int anchor, boolean unusedFlag) {
		drawString(g, new String(chars), x, y, anchor);
	}

	/** Measures the text; getTextWidth and getFontHeight then give its size. */
	public void measure(String s) {
		lastFont = this;
		if (isFont() && s != null) {
			call(MEASURE, font, new Object[] { s });
		} else {
			call(SET_TEXT_WIDTH, null, new Object[] { Integer.valueOf(0) });
			call(SET_TEXT_HEIGHT, null, new Object[] { Integer.valueOf(0) });
		}
	}

	public void prepareText(String s) {
		measure(s);
	}

	public void setText(String s) {
		measure(s);
	}

	public int measureString(String s, Object unused) {
		measure(s);
		return getTextWidth();
	}

	public int charWidth(char c) {
		setSubstring(-1, -1);
		measure(String.valueOf(c));
		return getTextWidth() + (partData == null ? 0 : partData[1]);
	}

	/** Breaks the text with '\n' so that no line is wider than width. */
	public String wrapText(String s, int width) {
		StringBuffer out = new StringBuffer();
		StringBuffer line = new StringBuffer();
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf(' ', start);
			if (end < 0) {
				end = s.length();
			}
			String word = s.substring(start, end);
			String tried = line.length() == 0 ? word : line + " " + word;
			measure(tried);
			if (line.length() > 0 && getTextWidth() > width) {
				out.append(line).append('\n');
				line.setLength(0);
				line.append(word);
			} else {
				line.setLength(0);
				line.append(tried);
			}
			start = end + 1;
		}
		return out.append(line).toString();
	}

	public int getLineHeight() {
		return heights == null ? 0 : (heights[0] & 0xFF) + ((heights[0] & 0xFF) >> 1);
	}

	public int getAscent() {
		return heights == null ? 0 : heights[0] & 0xFF;
	}

	public int getDescent() {
		return heights == null ? 0 : (heights[0] & 0xFF) >> 1;
	}

	/** Height of the text last measured. */
	public static int getFontHeight() {
		return ((Integer) call(TEXT_HEIGHT, null, new Object[0])).intValue();
	}

	/** Width of the text last measured. */
	public static int getTextWidth() {
		return ((Integer) call(TEXT_WIDTH, null, new Object[0])).intValue();
	}

	public static int getLastWidth() {
		return getTextWidth();
	}

	/** Width of a 'W' in the font last used. */
	public static int charWidth() {
		return lastFont == null ? 0 : lastFont.charWidth('W');
	}

	/** Letter spacing of the font last used. */
	public static int getCharSpacing() {
		return lastFont == null || lastFont.partData == null ? 0 : lastFont.partData[1];
	}

	/** Limits text drawing and measuring to the characters from..to-1; (-1, -1) clears it. */
	public static void setSubstring(int from, int to) {
		call(SET_CLIP_START, null, new Object[] { Integer.valueOf(from) });
		call(SET_CLIP_END, null, new Object[] { Integer.valueOf(to) });
	}

	public static void setClipRange(int from, int to) {
		setSubstring(from, to);
	}

	public static void setClip(int from, int to) {
		setSubstring(from, to);
	}

	public static void resetState(int from, int to) {
		setSubstring(from, to);
	}

	public static void resetOrigin(int from, int to) {
		setSubstring(from, to);
	}

	/** The phone's image pool: here images live on the Java heap, so there is nothing to size. */
	public static void setPoolSize(int count) {
	}

	public static void setPoolShare(int pool, int percent) {
	}
}
