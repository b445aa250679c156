/*
 * UNOG's sprite sheet and bitmap font, written from GameScreen's, Actor's and Board's calls. The
 * sheets are in SellaNia.SpriteFont's format, and each Sprite hands loading, image caching and
 * drawing to a SpriteFont. A "frame" here is one of SpriteFont's module groups; an animation is
 * one of its anims, whose frames are its frame parts.
 */
package UNOG;

import javax.microedition.lcdui.Graphics;

import SellaNia.SpriteFont;

public class Sprite {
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
		font = new SpriteFont();
	}

	// Loading and caching.

	/** Reads a sheet in SpriteFont's format from data at pos; null data leaves an empty sheet. */
	public void load(byte[] data, int pos) {
		if (data == null) {
			return;
		}
		font.load(data, pos);
		widths = font.widths;
		heights = font.heights;
		partCounts = font.partCounts;
		partIndices = font.partIndices;
		partData = font.partData;
		frameIds = font.frameIds;
		frameStarts = font.frameStarts;
		frameParts = font.frameParts;
		paletteCount = font.paletteCount;
		if (heights != null) {
			font.computeSpacing();
		}
	}

	/** 1 caches every frame's images in palette 0 when the loading ends; 0 decodes on each draw. */
	public void setCacheMode(int mode) {
		cacheMode = mode;
	}

	/** Caches the images from..to (-1: the last) in palette, or shares those of sourcePalette (>= 0). */
	public void buildCache(int palette, int from, int to, int sourcePalette) {
		if (widths != null && palette < paletteCount && sourcePalette < paletteCount) {
			font.cacheImages(palette, from < 0 ? 0 : from, to, sourcePalette);
		}
	}

	public void finishCache() {
		if (cacheMode == 1) {
			buildCache(0, 0, -1, -1);
		}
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
		font.charMap = bytes;
	}

	/** Letter spacing: in SpriteFont's format, module 0's dx. */
	public void setSpacing(int spacing) {
		if (partData != null) {
			partData[1] = (byte) spacing;
		}
	}

	public void setPalette(int palette) {
		if (palette >= 0 && palette < paletteCount) {
			font.setPalette(palette);
		}
	}

	public void setFrame(int palette) {
		setPalette(palette);
	}

	// Frames (module groups).

	private boolean hasFrame(int frame) {
		return partCounts != null && frame >= 0 && frame < partCounts.length;
	}

	public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		if (hasFrame(frame)) {
			font.drawParts(g, frame, x, y, flags, 0, 0);
		}
	}

	public void draw(Graphics g, int frame, int x, int y, int flags) {
		drawFrame(g, frame, x, y, flags);
	}

	/** Frame number frame of animation anim. */
	public void draw(Graphics g, int anim, int frame, int x, int y, int flags) {
		if (frameStarts != null && anim >= 0 && anim < frameStarts.length && frame >= 0 && frame < frameCount(anim)) {
			font.drawFrame(g, anim, frame, x, y, flags, 0, 0);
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
		int[] box = font.frameBox(frame);
		return box[2] - box[0];
	}

	public int getFrameHeight(int frame) {
		int[] box = font.frameBox(frame);
		return box[3] - box[1];
	}

	public int getWidth(int frame) {
		return getFrameWidth(frame);
	}

	public int getHeight(int frame) {
		return getFrameHeight(frame);
	}

	/** Width of frame 0. */
	public int measure(int frame) {
		return getFrameWidth(frame);
	}

	/** The frame's region {x, y, width, height} from index at. */
	public void readRegion(int[] out, int frame, int at, int unusedA, int unusedB) {
		int[] box = font.frameBox(frame);
		out[at] = box[0];
		out[at + 1] = box[1];
		out[at + 2] = box[2] - box[0];
		out[at + 3] = box[3] - box[1];
	}

	// Text.

	private boolean isFont() {
		return font.charMap != null && partData != null;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		lastFont = this;
		if (isFont() && s != null) {
			font.drawText(g, s, x, y, anchor);
		}
	}

	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		drawString(g, s, x, y, anchor);
	}

	/** Text with '\n' line breaks. */
	public void drawLines(Graphics g, String s, int x, int y, int anchor) {
		lastFont = this;
		if (isFont() && s != null) {
			font.drawWrappedText(g, s, x, y, anchor);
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
			font.measureText(s);
		} else {
			SpriteFont.textWidth = 0;
			SpriteFont.textHeight = 0;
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
		return SpriteFont.textHeight;
	}

	/** Width of the text last measured. */
	public static int getTextWidth() {
		return SpriteFont.textWidth;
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
		SpriteFont.clipStart = from;
		SpriteFont.clipEnd = to;
	}

	public static void setClip(int from, int to) {
		setSubstring(from, to);
	}

	public static void resetState(int from, int to) {
		setSubstring(from, to);
	}

	/** The phone's image pool: here images live on the Java heap, so there is nothing to size. */
	public static void setPoolSize(int count) {
	}

	public static void setPoolShare(int pool, int percent) {
	}
}
