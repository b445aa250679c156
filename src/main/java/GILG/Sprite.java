package GILG;

import SellaNia.SpriteFont;

import javax.microedition.lcdui.Graphics;

/**
 * GILG's sprites and bitmap fonts, read in SellaNia.SpriteFont's format: modules are
 * SpriteFont's images, a frame is one of its part lists, an animation one of its frame lists.
 * Everything draws to the Graphics given to setTarget.
 */
class Sprite extends SpriteFont {
	static Graphics target;
	/** Width of the last measured text; the pieces also set it as the text centre. */
	static int textWidth;
	static boolean timing;
	static int[] timings;
	int imageCount;
	/** Set once the images are built. */
	String text;
	int spacing;
	short[] lastWrap;

	static void setTarget(Graphics g) {
		target = g;
	}

	static void setTiming(boolean on, int[] frameTimes) {
		timing = on;
		timings = frameTimes;
	}

	static String prepareText(String s) {
		return s == null ? "" : s;
	}

	public void load(byte[] data, int pos) {
		super.load(data, pos);
		imageCount = paletteCount;
		spacing = frameCount > 0 ? (heights[0] & 0xFF) >> 1 : 1;
	}

	/** Builds the images of modules from..to in palette pal, or shares those of palette copyOf. */
	void prepareFrames(int pal, int from, int to, int copyOf) {
		if (pal < paletteCount && (copyOf < 0 || copyOf < paletteCount))
			cacheImages(pal, from, to < 0 ? -1 : Math.min(to, frameCount - 1), copyOf);
		text = "";
	}

	/** Drops the packed pixels once the images are built. */
	void finishLoading() {
		if (text != null)
			pixelData = null;
	}

	public void setPalette(int pal) {
		super.setPalette(pal < paletteCount ? pal : 0);
	}

	void setSharedData(byte[] map) {
		charMap = map;
	}

	void setSpacing(int s) {
		spacing = s;
	}

	int getFontHeight() {
		return frameCount > 0 ? heights[0] & 0xFF : 1;
	}

	int getLineSpacing() {
		return spacing;
	}

	void drawModule(int module, int x, int y, int flags) {
		if (target != null && module >= 0 && module < frameCount)
			drawSprite(target, module, x, y, flags);
	}

	void drawFrame(int frame, int x, int y, int flags) {
		if (target != null && partCounts != null && frame >= 0 && frame < partCounts.length)
			drawParts(target, frame, x, y, flags, 0, 0);
	}

	void drawAnimFrame(int anim, int frame, int x, int y, int flags) {
		if (target != null && frame >= 0 && frame < getFrameCount(anim))
			drawFrame(target, anim, frame, x, y, flags, 0, 0);
	}

	int getFrameCount(int anim) {
		return frameIds != null && anim >= 0 && anim < frameIds.length ? frameIds[anim] & 0xFF : 0;
	}

	int getFrameWidth(int frame) {
		int[] box = frameBox(frame);
		return box[2] - box[0];
	}

	int frameHeight(int frame) {
		int[] box = frameBox(frame);
		return box[3] - box[1];
	}

	public void measureText(String s) {
		if (charMap != null && frameCount > 0)
			super.measureText(s);
		else
			SpriteFont.textWidth = 0;
		textWidth = SpriteFont.textWidth;
	}

	void drawString(String s, int x, int y, int anchor) {
		if (target != null && s != null && charMap != null && frameCount > 0)
			drawText(target, s, x, y, anchor);
	}

	/** Breaks text into lines of at most width pixels: [0] is the line count, then start and end of each line. */
	short[] wrapText(String s, int width, int height) {
		short[] lines = new short[1 + 2 * (s.length() + 1)];
		int count = 0, start = 0, lastSpace = -1;
		for (int i = 0; i <= s.length(); i++) {
			boolean end = i == s.length();
			char c = end ? '\n' : s.charAt(i);
			if (c == ' ' || c == '\n') {
				measureText(s.substring(start, i));
				if (textWidth > width && lastSpace > start) {
					lines[1 + 2 * count] = (short) start;
					lines[2 + 2 * count++] = (short) lastSpace;
					start = lastSpace + 1;
					i = start - 1;
					lastSpace = -1;
					continue;
				}
				lastSpace = i;
				if (c == '\n') {
					lines[1 + 2 * count] = (short) start;
					lines[2 + 2 * count++] = (short) i;
					start = i + 1;
					lastSpace = -1;
				}
			}
		}
		lines[0] = (short) count;
		lastWrap = lines;
		return lines;
	}

	/** Draws lines first..first+max-1 (max -1 = all) of a wrap; a null wrap means the last one. */
	void drawWrappedString(String s, short[] lines, int x, int y, int first, int max, int anchor) {
		if (lines == null)
			lines = lastWrap;
		if (lines == null)
			return;
		int count = lines[0] - first;
		if (max >= 0 && count > max)
			count = max;
		int step = getFontHeight() + getLineSpacing();
		if ((anchor & Graphics.VCENTER) != 0)
			y -= (count - 1) * step >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= (count - 1) * step;
		for (int l = 0; l < count; l++)
			drawString(s.substring(lines[1 + 2 * (first + l)], lines[2 + 2 * (first + l)]), x, y + l * step, anchor);
	}
}
