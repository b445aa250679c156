package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFont {
	public int frameCount;
	public byte cropX[], cropY[], widths[], heights[];
	public byte partCounts[];
	public short partIndices[];
	public byte partData[];
	public byte frameIds[];
	public short frameStarts[];
	public byte frameParts[];
	public int[][] palettes;
	public int paletteCount;
	private int currentPalette;
	public boolean hasAlpha;
	public short pixelFormat;
	public byte pixelData[];
	public int[] pixelOffsets;
	public Image[][] imageCache;
	public static int[] scratchPixels = new int[128 * 128];
	public static int textWidth;
	public static int textHeight;
	public byte[] charMap;
	private int lineSpacing = 0;
	public static int clipStart = -1;
	public static int clipEnd = -1;

	public SpriteFont() {
	}

	public void load(byte[] data, int pos) {
		try {
			System.gc();
			short version = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
			int flags = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16)
					+ ((data[pos++] & 0xFF) << 24);
			this.frameCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (this.frameCount > 0) {
				if ((flags & 2) != 0) {
					this.cropX = new byte[this.frameCount];
					this.cropY = new byte[this.frameCount];
				}
				this.widths = new byte[this.frameCount];
				this.heights = new byte[this.frameCount];
				for (int idx = 0; idx < this.frameCount; idx++) {
					if ((flags & 2) != 0) {
						this.cropX[idx] = data[pos++];
						this.cropY[idx] = data[pos++];
					}
					this.widths[idx] = data[pos++];
					this.heights[idx] = data[pos++];
				}
			}
			int countA = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (countA > 0) {
				this.partData = new byte[countA << 2];
				System.arraycopy(data, pos, this.partData, 0, this.partData.length);
				pos += this.partData.length;
			}
			int countB = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (countB > 0) {
				this.partCounts = new byte[countB];
				this.partIndices = new short[countB];
				for (int k = 0; k < countB; k++) {
					this.partCounts[k] = data[pos++];
					pos++;
					this.partIndices[k] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				}
				pos += countB << 2;
			}
			int countC = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (countC > 0) {
				this.frameParts = new byte[countC * 5];
				System.arraycopy(data, pos, this.frameParts, 0, this.frameParts.length);
				pos += this.frameParts.length;
			}
			int countD = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (countD > 0) {
				this.frameIds = new byte[countD];
				this.frameStarts = new short[countD];
				for (int j = 0; j < countD; j++) {
					this.frameIds[j] = data[pos++];
					this.frameStarts[j] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				}
			}
			if (this.frameCount <= 0) {
				System.gc();
				return;
			}
			short pad = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
			this.paletteCount = data[pos++] & 0xFF;
			int paletteSize = data[pos++] & 0xFF;
			if (paletteSize == 0)
				paletteSize = 256;
			this.palettes = new int[16][];
			for (int pal = 0; pal < this.paletteCount; pal++) {
				this.palettes[pal] = new int[paletteSize];
				for (int entry = 0; entry < paletteSize; entry++) {
					int rgb4 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
					if ((rgb4 & 0xF000) != 61440)
						this.hasAlpha = true;
					// expand 4 bits per channel to 8 bits per channel
					this.palettes[pal][entry] = (rgb4 & 0xF000) << 16 | (rgb4 & 0xF000) << 12 | (rgb4 & 0xF00) << 12
							| (rgb4 & 0xF00) << 8 | (rgb4 & 0xF0) << 8 | (rgb4 & 0xF0) << 4 | (rgb4 & 0xF) << 4
							| rgb4 & 0xF;
				}
			}
			this.pixelFormat = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
			if (this.frameCount > 0) {
				this.pixelOffsets = new int[this.frameCount];
				int offset = 0;
				int scan = pos;
				for (int frame = 0; frame < this.frameCount; frame++) {
					int len = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8);
					this.pixelOffsets[frame] = offset;
					scan += len;
					offset += len;
				}
				this.pixelData = new byte[offset];
				for (int frame = 0; frame < this.frameCount; frame++) {
					int len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
					System.arraycopy(data, pos, this.pixelData, this.pixelOffsets[frame], len);
					pos += len;
				}
			}
			System.gc();
		} catch (Exception ex) {
		}
	}

	public void cacheImages(int palette, int from, int to, int sourcePalette) {
		if (this.frameCount == 0)
			return;
		if (to == -1)
			to = this.frameCount - 1;
		if (this.imageCache == null)
			this.imageCache = new Image[this.paletteCount][];
		if (this.imageCache[palette] == null)
			this.imageCache[palette] = new Image[this.frameCount];
		if (sourcePalette >= 0) {
			for (int idx = from; idx <= to; idx++)
				this.imageCache[palette][idx] = this.imageCache[sourcePalette][idx];
		} else {
			int saved = this.currentPalette;
			this.currentPalette = palette;
			System.gc();
			for (int idx = from; idx <= to; idx++) {
				int w = this.widths[idx] & 0xFF;
				int h = this.heights[idx] & 0xFF;
				if (w > 0 && h > 0) {
					int[] argb = decodePixels(idx, 0);
					if (argb != null) {
						boolean alpha = false;
						int count = w * h;
						for (int p = 0; p < count; p++) {
							if ((argb[p] & 0xFF000000) != -16777216) {
								alpha = true;
								break;
							}
						}
						this.imageCache[palette][idx] = Image.createRGBImage(argb, w, h, alpha);
						argb = null;
					}
				}
			}
			System.gc();
			this.currentPalette = saved;
		}
		System.gc();
	}

	public void drawFrame(Graphics g, int frame, int partIdx, int x, int y, int flags, int ox, int oy) {
		int base = (this.frameStarts[frame] + partIdx) * 5;
		int sprite = this.frameParts[base] & 0xFF;
		int dx;
		if ((flags & 1) != 0)
			dx = ox + this.frameParts[base + 2];
		else
			dx = ox - this.frameParts[base + 2];
		int dy;
		if ((flags & 2) != 0)
			dy = oy + this.frameParts[base + 3];
		else
			dy = oy - this.frameParts[base + 3];
		drawParts(g, sprite, x - dx, y - dy, flags ^ this.frameParts[base + 4] & 0xF, dx, dy);
	}

	public void drawParts(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
		int count = this.partCounts[frame] & 0xFF;
		for (int part = 0; part < count; part++)
			drawPart(g, frame, part, x, y, flags, ox, oy);
	}

	public void drawPart(Graphics g, int frame, int part, int x, int y, int flags, int ox, int oy) {
		int idx = (this.partIndices[frame] + part) << 2;
		int attr = this.partData[idx + 3] & 0xFF;
		int sprite = this.partData[idx] & 0xFF;
		int px;
		if ((flags & 1) != 0)
			px = x - this.partData[idx + 1];
		else
			px = x + this.partData[idx + 1];
		int py;
		if ((flags & 2) != 0)
			py = y - this.partData[idx + 2];
		else
			py = y + this.partData[idx + 2];
		if ((flags & 1) != 0)
			px -= this.widths[sprite] & 0xFF;
		if ((flags & 2) != 0)
			py -= this.heights[sprite] & 0xFF;
		drawSprite(g, sprite, px, py, flags ^ attr & 0xF);
	}

	public void drawSprite(Graphics g, int sprite, int x, int y, int flags) {
		int w = this.widths[sprite] & 0xFF;
		int h = this.heights[sprite] & 0xFF;
		if (w > 0 && h > 0) {
			Image image = null;
			if (this.imageCache != null && this.imageCache[this.currentPalette] != null)
				image = this.imageCache[this.currentPalette][sprite];
			if (image == null) {
				int[] argb = decodePixels(sprite, flags);
				if (argb == null)
					return;
				image = Image.createRGBImage(argb, w, h, this.hasAlpha);
			}
			int width = image.getWidth();
			int height = image.getHeight();
			if ((flags & 1) != 0) {
				if ((flags & 2) != 0)
					g.drawRegion(image, 0, 0, width, height, 3, x, y, 0);
				else
					g.drawRegion(image, 0, 0, width, height, 2, x, y, 0);
			} else if ((flags & 2) != 0)
				g.drawRegion(image, 0, 0, width, height, 1, x, y, 0);
			else
				g.drawRegion(image, 0, 0, width, height, 0, x, y, 0);
		}
	}

	public int[] decodePixels(int index, int unused) {
		if (this.pixelData == null || this.pixelOffsets == null)
			return null;
		int w = this.widths[index] & 0xFF;
		int h = this.heights[index] & 0xFF;
		int[] out = scratchPixels;
		int[] palette = this.palettes[this.currentPalette];
		if (palette == null)
			return null;
		byte[] data = this.pixelData;
		int pos = this.pixelOffsets[index];
		int outPos = 0;
		int total = w * h;
		if (this.pixelFormat == 10225) {
			// high bit set: run of one colour; otherwise the byte is a single palette index
			while (outPos < total) {
				int code = data[pos++] & 0xFF;
				if (code > 127) {
					int color = palette[data[pos++] & 0xFF];
					for (int n = code - 128; n > 0; n--)
						out[outPos++] = color;
				} else {
					out[outPos++] = palette[code];
				}
			}
		} else if (this.pixelFormat == 5632) {
			// two 4-bit palette indices per byte
			while (outPos < total) {
				out[outPos++] = palette[data[pos] >> 4 & 0xF];
				out[outPos++] = palette[data[pos] & 0xF];
				pos++;
			}
		} else if (this.pixelFormat == 22258) {
			// high bit set: literal indices follow; otherwise a run of one colour
			while (outPos < total) {
				int code = data[pos++] & 0xFF;
				if (code > 127) {
					for (int n = code - 128; n > 0; n--)
						out[outPos++] = palette[data[pos++] & 0xFF];
				} else {
					int color = palette[data[pos++] & 0xFF];
					for (int n = code; n > 0; n--)
						out[outPos++] = color;
				}
			}
		}
		return out;
	}

	public void setPalette(int palette) {
		this.currentPalette = palette;
	}

	/** Bounding box {left, top, right, bottom} of the modules of part list frame; all 0 when there is none. */
	public int[] frameBox(int frame) {
		int[] box = new int[4];
		if (this.partCounts == null || frame < 0 || frame >= this.partCounts.length)
			return box;
		int count = this.partCounts[frame] & 0xFF;
		for (int part = 0; part < count; part++) {
			int idx = (this.partIndices[frame] + part) << 2;
			int sprite = this.partData[idx] & 0xFF;
			int left = this.partData[idx + 1];
			int top = this.partData[idx + 2];
			int right = left + (this.widths[sprite] & 0xFF);
			int bottom = top + (this.heights[sprite] & 0xFF);
			if (part == 0 || left < box[0])
				box[0] = left;
			if (part == 0 || top < box[1])
				box[1] = top;
			if (part == 0 || right > box[2])
				box[2] = right;
			if (part == 0 || bottom > box[3])
				box[3] = bottom;
		}
		return box;
	}

	public void computeSpacing() {
		this.lineSpacing = (this.heights[0] & 0xFF) >> 1;
	}

	public void measureText(String text) {
		textWidth = 0;
		textHeight = this.heights[0] & 0xFF;
		int lineWidth = 0;
		int start = clipStart >= 0 ? clipStart : 0;
		int end = clipEnd >= 0 ? clipEnd : text.length();
		for (int idx = start; idx < end; idx++) {
			char ch = text.charAt(idx);
			if (ch > ' ') {
				if (ch > '\u00ff')
					ch = '\u0000';
				int glyph = this.charMap[ch] & 0xFF;
				int widthIdx = this.partData[glyph << 2] & 0xFF;
				lineWidth += (this.widths[widthIdx] & 0xFF) - this.partData[(glyph << 2) + 1] + this.partData[1];
			} else if (ch == ' ')
				lineWidth += (this.widths[0] & 0xFF) + this.partData[1];
			else if (ch == '\n') {
				if (lineWidth > textWidth)
					textWidth = lineWidth;
				lineWidth = 0;
				textHeight += this.lineSpacing + (this.heights[0] & 0xFF);
			}
		}
		if (lineWidth > textWidth)
			textWidth = lineWidth;
		if (textWidth > 0)
			textWidth -= this.partData[1];
	}

	public void drawText(Graphics g, String text, int x, int y, int align) {
		int baseY = y - this.partData[2];
		if ((align & 43) != 0) {
			measureText(text);
			if ((align & 8) != 0)
				x -= textWidth;
			else if ((align & 1) != 0)
				x -= textWidth >> 1;
			if ((align & 32) != 0)
				baseY -= textHeight;
			else if ((align & 2) != 0)
				baseY -= textHeight >> 1;
		}
		int cursorX = x;
		int cursorY = baseY;
		int savedPalette = this.currentPalette;
		int start = clipStart >= 0 ? clipStart : 0;
		int end = clipEnd >= 0 ? clipEnd : text.length();
		for (int idx = start; idx < end; idx++) {
			char ch = text.charAt(idx);
			if (ch > ' ') {
				if (ch > '\u00ff')
					ch = '\u0000';
				int glyph = this.charMap[ch] & 0xFF;
				int widthIdx = this.partData[glyph << 2] & 0xFF;
				drawPart(g, 0, glyph, cursorX, cursorY, 0, 0, 0);
				cursorX += (this.widths[widthIdx] & 0xFF) - this.partData[(glyph << 2) + 1] + this.partData[1];
			} else if (ch == ' ')
				cursorX += (this.widths[0] & 0xFF) + this.partData[1];
			else if (ch == '\n') {
				cursorX = x;
				cursorY += this.lineSpacing + (this.heights[0] & 0xFF);
			}
		}
		this.currentPalette = savedPalette;
	}

	public void drawWrappedText(Graphics g, String text, int x, int y, int align) {
		int lineCount = 0;
		int length = text.length();
		int[] breaks = new int[100];
		for (int idx = 0; idx < length; idx++) {
			if (text.charAt(idx) == '\n')
				breaks[lineCount++] = idx;
		}
		breaks[lineCount++] = length;
		int lineH = this.lineSpacing + (this.heights[0] & 0xFF);
		if ((align & 32) != 0)
			y -= lineH * (lineCount - 1);
		else if ((align & 2) != 0)
			y -= lineH * (lineCount - 1) >> 1;
		for (int line = 0; line < lineCount; line++) {
			clipStart = line > 0 ? breaks[line - 1] + 1 : 0;
			clipEnd = breaks[line];
			drawText(g, text, x, y + line * lineH, align);
		}
		clipStart = -1;
		clipEnd = -1;
	}
}
