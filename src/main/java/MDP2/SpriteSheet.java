/*
 * Parses a little-endian sprite sheet blob and draws its sprites through MIDP Graphics.
 * loadFromBytes fills the instance arrays with frame sizes, parts, sprites, sequence records,
 * palettes and pixel streams. cacheFrames turns frames into Image or int arrays for one palette
 * slot. The draw methods then walk record → sprite → parts → frames, decoding a frame on the spot
 * when no cached image exists. currentFrame holds the selected palette slot and is shared by
 * setPalette, decodeFrame, cacheFramesFrom and drawFrame, while the static pixelBuffer is scratch
 * space reused by decoding and both fill helpers.
 */
package MDP2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet
{		
	/**
	 * 0 makes size lookups use frameWidth/frameHeight and any other value altWidths/altHeights; in
	 * cacheFramesFrom the value 2 also stores a blank image of the alt size before decoding.
	 */
	int pixelFormat;
	int baseIndex = 0;
	boolean disabled = false;
	int selectedFrame = -1;
	
	/**
	 * For rowCache, palettes, byteRows and frameImages only the elements are cleared and the outer
	 * arrays are kept, so code that indexes them, such as drawFrame reading
	 * frameImages[currentFrame], finds null slots rather than a null array.
	 */
	void releaseBuffers() {		
		frameOffsetX = null;
		frameOffsetY = null;
		frameWidth = null;
		frameHeight = null;
		partCount = null;
		partStart = null;
		auxBytes1 = null;
		auxBytes2 = null;
		partData = null;
		partExtra = null;
		sequenceFlags = null;
		sequenceRecordIndex = null;
		partRecords = null;
		if (rowCache != null) {
			for (int i = 0; i < rowCache.length; i++) { rowCache[i] = null; }
		}
		if (palettes != null) {
			for (int i = 0; i < palettes.length; i++) { palettes[i] = null; }
		}
		if (byteRows != null) {		
			for (int i = 0; i < byteRows.length; i++) { byteRows[i] = null; }
		}
		animationData = null;
		pixelData = null;
		pixelOffsets = null;
		if (frameImages != null) {
			for (int i = 0; i < frameImages.length; i++) { frameImages[i] = null; }
		}		
		sheetImages = null;
		auxInts1 = null;
		auxInts2 = null;
		auxInts3 = null;
		auxInts4 = null;
		auxInts5 = null;
	}

	/**
	 * Sections are read in a fixed order: two header bytes, 32-bit flags, frames, parts, sprites,
	 * records and sequences, then the palette/pixel block and the embedded image block. Every
	 * multi-byte value is little-endian. Any exception, for example an index past the end of
	 * truncated data, is printed, which leaves the fields partly filled.
	 */
	void loadFromBytes(byte[] data, int offset) {		
		try {
			GameCanvas.runGcIfDebug();
			
			//header			
			short headerWord = (short)(((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8));
			// Flag bits used below: 0x02 byte offsets, 0x20 16-bit offsets, 0x10 16-bit sizes,
			// 0x400 wide part entries, 0x4000 a palette byte per part, 0x1000000 palettes and
			// pixel streams, 0x20000000 an embedded image.
			flags = ((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8) | 
					(((int)data[offset++] & 0xFF) << 16) | (((int)data[offset++] & 0xFF) << 24);
			
			frameCount = ((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8);
			
			if (frameCount > 0)
			{
				//Frame offset X, Y
				if ((flags & 0x22) != 0) {
					frameOffsetX = new short[frameCount];
					frameOffsetY = new short[frameCount];
				}
							
				//Frame width & height
				frameWidth = new short[frameCount];
				frameHeight = new short[frameCount];

				frameTypes = new byte[frameCount];
				frameColors = new int[frameCount];
				// -1 means no gradient end colour is waiting; see drawFrame.
				pendingColor = -1;

				for (int i = 0; i < frameCount; i++)
				{
					// 0xFF introduces an outlined colour rectangle, 0xFE a filled one
					if (((int)data[offset] & 0xFF) == 0xFF)
					{
						offset++;
						frameTypes[i] = 1;
						frameColors[i] = ((int)data[offset] & 0xFF) |
										 (((int)data[offset + 1] & 0xFF) << 8) |
										 (((int)data[offset + 2] & 0xFF) << 16) |
										 (((int)data[offset + 3] & 0xFF) << 24);
						offset += 4;

						frameWidth[i] = (short)((int)data[offset++] & 0xFF);
						frameHeight[i] = (short)((int)data[offset++] & 0xFF);

					} else if (((int)data[offset] & 0xFF) == 0xFE)
					{
						offset++;
						frameTypes[i] = 2;
						frameColors[i] = ((int)data[offset] & 0xFF) |
										 (((int)data[offset + 1] & 0xFF) << 8) |
										 (((int)data[offset + 2] & 0xFF) << 16) |
										 (((int)data[offset + 3] & 0xFF) << 24);
						offset += 4;

						frameWidth[i] = (short)((int)data[offset++] & 0xFF);
						frameHeight[i] = (short)((int)data[offset++] & 0xFF);
					} else {
						frameTypes[i] = 0;			
					}

					if (frameTypes[i] == 0)
					{
						// The cast keeps the sign, so byte 0xFE gives offset -2. If both offset
						// bits were set, both forms would be read and the second would overwrite
						// the first.
						if ((flags & 2) != 0) {
							//signed bytes
							frameOffsetX[i] = (short)data[offset++];
							frameOffsetY[i] = (short)data[offset++];
						}
						if ((flags & 0x20) != 0) {
							// Stored as a signed short; drawFrame masks these with 0xFFFF when
							// they serve as source coordinates in the embedded image.
							frameOffsetX[i] = (short)(((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8));
							frameOffsetY[i] = (short)(((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8));
						}
						
						if ((flags & 0x10) != 0)
						{
							//16-bit sizes
							frameWidth[i] = (short)(((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8));
							frameHeight[i] = (short)(((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8));							
						} else {
							frameWidth[i] = (short)((int)data[offset++] & 0xFF);
							frameHeight[i] = (short)((int)data[offset++] & 0xFF);
						}
					}
				}
			}
			
			int partsCount = ((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8);
			if (partsCount > 0)
			{
				//Sprite parts: frame index, x, y, part flags
				partData = new short[partsCount << 2];
				if ((flags & 0x4000) != 0)
					partExtra = new short[partsCount];
				
				// Each wide entry is a 1-byte unsigned frame, 16-bit x and y, an optional signed
				// palette byte and a signed flags byte, which makes 6 or 7 bytes. The narrow form
				// reads all four values as signed bytes.
				if ((flags & 0x400) != 0) {
				for (int i = 0; i < partsCount; i++)
				{
					partData[(i << 2)] = (short)((int)data[offset++] & 0xFF);
					partData[(i << 2) + 1] = (short)(((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8));
					partData[(i << 2) + 2] = (short)(((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8));
					
					if ((flags & 0x4000) != 0)
						partExtra[i] = (short)data[offset++];
					partData[(i << 2) + 3] = (short)data[offset++];
				}
				} else {
					for (int i = 0; i < partData.length; i++) {
						partData[i] = (short)data[offset++];
					}
				}
			}

			// partStart counts parts, not shorts. Example: partStart 3 with partCount 2 uses
			// partData[12..19].
			int spriteCount = ((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8);
			if (spriteCount > 0)
			{
				//Sprites: part count and first part
				partCount = new short[spriteCount];
				partStart = new short[spriteCount];		
				int tmp = 0;
				for (int i = 0; i < spriteCount; i++) {
					partCount[i] = (short)(((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8));
					partStart[i] = (short)(((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8));
				}
				// four more bytes per sprite follow and are skipped
				offset += spriteCount << 2;
			}

			// Records are copied raw, five bytes each, as laid out at the partRecords field.
			int keyframeCount = ((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8);
			if (keyframeCount > 0) {
				partRecords = new byte[keyframeCount * 5];
				System.arraycopy(data, offset, partRecords, 0, partRecords.length);
				offset+=partRecords.length;
			}

			// Each sequence takes four bytes: a flags byte, one skipped byte, and a 16-bit index
			// of its first record.
			int animStateCount = ((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8);
			if (animStateCount > 0) {
				sequenceFlags = new byte[animStateCount];
				sequenceRecordIndex = new short[animStateCount];
				for (int i = 0; i < animStateCount; i++) {								
					sequenceFlags[i] = (byte)data[offset++];
					offset += 1;
					sequenceRecordIndex[i] = (short)(((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8));
				}
			}							

			// With no frames, neither the palette/pixel block nor the embedded image is read.
			if (frameCount <= 0) {
				GameCanvas.runGcIfDebug();
				return;
			}

			//Palettes
			if ((flags & 0x1000000) != 0) {
				// pixelType selects how each palette entry is encoded; the outer array always has
				// 16 slots whatever paletteCount is.
				short pixelType = (short)(((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8));
				paletteCount = ((int)data[offset++]) & 0xFF;
				paletteSize = ((int)data[offset++]) & 0xFF;			
				if (paletteSize == 0) paletteSize = 256;
				palettes = new int[16][];		
				for (int i = 0; i < paletteCount; i++)
				{
					palettes[i] = new int[paletteSize];
					if (pixelType == (short)0x8888) //ARGB 8888
					{
						for (int j = 0; j < paletteSize; j++)
						{
							int color = ((int)data[offset++] & 0xFF) |
										(((int)data[offset++] & 0xFF) << 8) |
										(((int)data[offset++] & 0xFF) << 16) |
										(((int)data[offset++] & 0xFF) << 24);
							// hasAlpha is only ever set to true here and below, so one translucent
							// entry in any palette marks the whole sheet.
							if ((color & 0xFF000000) != 0xFF000000) hasAlpha = true;
							palettes[i][j] = color;
						}
					} else if (pixelType == (short)0x4444) {
						for (int j = 0; j < paletteSize; j++)
						{
							int color = ((int)data[offset++] & 0xFF) |
										(((int)data[offset++] & 0xFF) << 8);
							if ((color & 0xF000) != 0xF000) hasAlpha = true;
							// Each 4-bit channel is copied into both nibbles of its byte. Example:
							// 0x8F30 becomes 0x88FF3300.
							palettes[i][j] = ((color & 0xF000) << 16) | ((color & 0xF000) << 12) | 
											 ((color & 0x0F00) << 12) | ((color & 0x0F00) << 8) | 
											 ((color & 0x00F0) << 8) | ((color & 0x00F0) << 4) | 
											 ((color & 0x000F) << 4) | ((color & 0x000F));
						}
					} else if (pixelType == (short)0x5515) {
						//ARGB 1555
						for (int j = 0; j < paletteSize; j++)
						{
							int color = ((int)data[offset++] & 0xFF) |
										(((int)data[offset++] & 0xFF) << 8);
							int alpha = 0xFF000000;
							if ((color & 0x8000) != 0x8000) { alpha = 0; hasAlpha = true; }
							// Each 5-bit channel is shifted to the top of its byte, leaving the
							// low 3 bits at zero. Example: 0xFC00 becomes 0xFFF80000, and any
							// entry without bit 15 is fully transparent.
							palettes[i][j] = alpha | ((color & 0x7C00) << 9) | ((color & 0x03E0) << 6) | ((color & 0x001F) << 3);
						}
					} else if (pixelType == (short)0x6505) {
						//RGB 565, magenta is transparent
						for (int j = 0; j < paletteSize; j++)
						{
							int color = ((int)data[offset++] & 0xFF) |
										(((int)data[offset++] & 0xFF) << 8);
							int alpha = 0xFF000000;
							if (color == 0xF81F) { alpha = 0; hasAlpha = true; }
							// Only the exact value 0xF81F becomes transparent. Example: 0xFFFF
							// becomes 0xFFF8FCF8.
							palettes[i][j] = alpha | ((color & 0xF800) << 8) | ((color & 0x07E0) << 5) | ((color & 0x001F) << 3);
						}
					}
				}
				
				//Pixel data
				compressionType = (short)(((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8));										

				// Finds the bit count needed for paletteSize - 1. For paletteSize 16, val 15 takes
				// four steps, giving indexShift 4 and indexMask 15. For 256 the shift is 8, so
				// every run is 0 and each byte is one pixel.
				if (compressionType == 0x64F0)
				{
					//run length packed with the palette index in the low bits
					int shift = 0, mask = 1;
					int val = paletteSize - 1;						
					while (val != 0) {
						val >>= 1;
						mask <<= 1;							
						shift++;
					}
					indexMask = mask - 1;
					indexShift = shift;
				}

				//Global array of frame data offsets
				if (frameCount > 0)
				{
					// A first pass with saved2 walks the 2-byte length prefixes without moving
					// offset, so the total size is known before a single array is allocated.
					// pixelOffsets exclude the prefixes. Example: lengths 10 and 6 give offsets 0
					// and 10 and a 16-byte pixelData.
					pixelOffsets = new int[frameCount];
					int saved1 = 0, saved2 = offset;
					for (int i = 0; i < frameCount; i++)
					{
						int dataLength = ((int)data[saved2++] & 0xFF) | (((int)data[saved2++] & 0xFF) << 8);
						pixelOffsets[i] = saved1;
						saved2 += dataLength;
						saved1 += dataLength;
					}
					pixelData = new byte[saved1];

					//Copy pixel data to new array
					saved1 = 0;
					for (int i = 0; i < frameCount; i++)
					{
						int dataLength = ((int)data[offset++] & 0xFF) | (((int)data[offset++] & 0xFF) << 8);					
						System.arraycopy(data, offset, pixelData, saved1, dataLength);
						saved1 += dataLength;
						offset += dataLength;
					}
				}
			}
			
			// This block replaces any pixelData read above with the image bytes. Each palette then
			// has a colour block of paletteSize*3+4 bytes and an index block of paletteSize+4
			// bytes; for paletteSize 16 that is 52+20 = 72 bytes per palette.
			if ((flags & 0x20000000) != 0)
			{		
				//Embedded image with one palette block per palette index
				int lengthData = (int)data[offset++] & 0xFF | (((int)data[offset++] & 0xFF) << 8);
				pixelData = new byte[lengthData];
				System.arraycopy(data, offset, pixelData, 0, lengthData);
				offset += lengthData;

				paletteCount = (int)data[offset++] & 0xFF;
				paletteSize = (int)data[offset++] & 0xFF; // 0 means 256
				if (paletteSize == 0) paletteSize = 256;

				int animLength = paletteSize * 3 + 4 + paletteSize + 4;
				animationData = new byte[paletteCount * animLength];
				System.arraycopy(data, offset, animationData, 0, paletteCount * animLength);
				offset += paletteCount * animLength;
			}
			
			GameCanvas.runGcIfDebug();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void cacheFrames(int index, int paletteStart, int paletteEnd, int paletteSrc) {
		cacheFramesFrom(index, paletteStart, paletteEnd, paletteSrc, null);
	}

	/**
	 * Fills palette slot index for frames paletteStart through paletteEnd, inclusive. Results go
	 * into frameImages when Settings.useRgb is off and renderMode is 0, otherwise into frameRgb.
	 * When imagePalette is given, its 8-bit pixel bytes for the same frame, looked up in its first
	 * palette, supply each pixel's alpha.
	 */
	void cacheFramesFrom(int index, int paletteStart, int paletteEnd, int paletteSrc, SpriteSheet imagePalette) {
		if (frameCount == 0) return;
		// -1 means through the last frame.
		if (paletteEnd == -1) paletteEnd = frameCount - 1;
		
		if (!Settings.useRgb && renderMode == 0) {
			// Outer arrays are sized by paletteCount and made only once, so index must be below
			// paletteCount.
			if (frameImages == null) frameImages = new Image[paletteCount][];
		} else {
			if (frameRgb == null) frameRgb = new int[paletteCount][][];
		}
		
		if ((flags & 0x1000000) != 0)
		{
			if (!Settings.useRgb && renderMode == 0) {
				if (frameImages[index] == null) frameImages[index] = new Image[frameCount];
			} else {
				if (frameRgb[index] == null) frameRgb[index] = new int[frameCount][];
			}
			
			// A paletteSrc of 0 or more copies references only, so both slots share the same Image
			// or int[] objects.
			if (paletteSrc >= 0)
			{
				//Share frames already built for another palette
				if (!Settings.useRgb && renderMode == 0) {
					for (int i = paletteStart; i <= paletteEnd; i++) frameImages[index][i] = frameImages[paletteSrc][i];
				} else {
					for (int i = paletteStart; i <= paletteEnd; i++) frameRgb[index][i] = frameRgb[paletteSrc][i];
				}
			} else {
				// decodeFrame reads palettes[currentFrame], so the slot being built is selected
				// for the loop and the previous selection is restored afterwards.
				int savedIndex = currentFrame;
				currentFrame = index;
				
				GameCanvas.runGcIfDebug();

				for (int i = paletteStart; i <= paletteEnd; i++)
				{
					// In this mode the blank image stays in place when decoding yields null.
					if (!Settings.useRgb && pixelFormat == 2) frameImages[index][i] = Image.createImage(altWidths[i], altHeights[i]);

					pixelBuffer = null;
					// decodeFrame fills and returns this static buffer, so it has to be sized to
					// the frame beforehand; rgb keeps the only reference once the field is
					// cleared.
					pixelBuffer = new int[frameWidth[i] * frameHeight[i]];
					int[] rgb = decodeFrame(i, 0);
					pixelBuffer = null;
					
					int width, height;
					if (pixelFormat == 0) {
						width = (int)frameWidth[i] & 0xFFFF;
						height = (int)frameHeight[i] & 0xFFFF;
					} else {
						width = (int)altWidths[i] & 0xFFFF;
						height = (int)altHeights[i] & 0xFFFF;
					}
				
					if (rgb != null) {
						boolean hasAlpha = false;

						//Apply palette to alpha
						if (imagePalette != null) {
							hasAlpha = true;

							byte[] alphaRGB = imagePalette.pixelData;
							int alphaOffset = imagePalette.pixelOffsets[i];
							int[] alphaPalette = imagePalette.palettes[0];
							for (int pixo = 0, len = (width * height); pixo < len; pixo++) {
								// The low byte of the alpha palette entry becomes the pixel's
								// alpha. Example: entry 0x00000080 gives alpha 0x80 over the
								// decoded RGB. The alpha sheet's frame is read as width*height
								// unpacked bytes from its offset.
								rgb[pixo] = (alphaPalette[alphaRGB[alphaOffset + pixo] & 0xFF] & 0xFF) << 24 | (rgb[pixo] & 0xFFFFFF);
							}
						}
						
						if (!Settings.useRgb && renderMode == 0) {
							//Implicit alpha
							if (imagePalette == null) {
								// One non-opaque pixel is enough for createRGBImage to keep alpha;
								// otherwise the image is made opaque.
								for (int pixo = 0, len = (width * height); pixo < len; pixo++) {
									if ((rgb[pixo] & 0xFF000000) != 0xFF000000) {
										hasAlpha = true;
										break;
									}
								}
							}

							frameImages[index][i] = Image.createRGBImage(rgb, width, height, hasAlpha);
						} else {
							frameRgb[index][i] = new int[width * height];
							System.arraycopy(rgb, 0, frameRgb[index][i], 0, (width * height));
						}
						rgb = null;
					}
				}				

				GameCanvas.runGcIfDebug();
				currentFrame = savedIndex;
			}
		}
		
		// Patches the colour and index blocks of palette slot index into the embedded bytes and
		// rewrites both checksums before decoding, so pixelData keeps whichever palette was
		// applied last. updateCrc needs initCrcTable to have run first. Any failure is swallowed
		// and leaves the slot without an image.
		if ((flags & 0x20000000) != 0)
		{
			try {
				if (frameImages[index] == null) frameImages[index] = new Image[1];

				//Copy this palette into the embedded image and recompute both chunk checksums
				int paletteColsLength = paletteSize * 3 + 4;
				int paletteIndsLength = paletteSize + 4;				
				// For paletteSize 16, the 52 colour bytes land at 41..92. The checksum covers
				// bytes 37..88 and is written big-endian at 89..92, over the last four bytes that
				// were just copied.
				System.arraycopy(animationData, index * (paletteColsLength + paletteIndsLength), pixelData, 41, paletteColsLength);
				
				int crc = 0;
				crc = updateCrc(pixelData, 37, 4 + paletteSize * 3, 0);
				pixelData[37 + 4 + paletteSize * 3] = (byte)((crc >> 24) & 0xFF);
				pixelData[37 + 4 + paletteSize * 3 + 1] = (byte)((crc >> 16) & 0xFF);
				pixelData[37 + 4 + paletteSize * 3 + 2] = (byte)((crc >> 8) & 0xFF);
				pixelData[37 + 4 + paletteSize * 3 + 3] = (byte)(crc & 0xFF);
				
				// For paletteSize 16, the 20 index bytes land at 101..120. The checksum covers
				// 97..116 and is written at 117..120.
				System.arraycopy(animationData, index * (paletteColsLength + paletteIndsLength) + paletteColsLength, pixelData, 41 + paletteColsLength + 8, paletteIndsLength);
				crc = updateCrc(pixelData, 41 + paletteSize * 3 + 4 + 4, 4 + paletteSize, 0); 
				pixelData[41 + paletteSize * 3 + 4 + 4 + 4 + paletteSize] = (byte)((crc >> 24) & 0xFF);
				pixelData[41 + paletteSize * 3 + 4 + 4 + 4 + paletteSize + 1] = (byte)((crc >> 16) & 0xFF);
				pixelData[41 + paletteSize * 3 + 4 + 4 + 4 + paletteSize + 2] = (byte)((crc >> 8) & 0xFF);
				pixelData[41 + paletteSize * 3 + 4 + 4 + 4 + paletteSize + 3] = (byte)(crc & 0xFF);				
				
				//Create image
				Image frameImage = Image.createImage(pixelData, 0, pixelData.length);
				frameImages[index][0] = frameImage;
				frameImage = null;
			} catch (Exception e) { }
		}
		GameCanvas.runGcIfDebug();
	}
		
	//releases decoded byte data
	void releaseFrameData() {
		pixelData = null;
		pixelOffsets = null;
		palettes = null;
		GameCanvas.runGcIfDebug();
	}

	/**
	 * Returns byte 1 of the record. Example: a sequence whose first record is 4, at step 2, uses
	 * record 6, which spans bytes 30..34, so byte 31 is read.
	 */
	int getFrameIndex(int sequence, int step) {
		return partRecords[(sequenceRecordIndex[sequence] + step) * 5 + 1] & 0xFF;
	}

	int getSequenceFlags(int sequence) {
		return sequenceFlags[sequence] & 0xFF;
	}

	/**
	 * Measures at the origin with no transform, overwriting the shared static boundsBuffer.
	 */
	int getSpriteWidth(int sprite) {
		getSpriteBounds(boundsBuffer, sprite, 0, 0, 0, 0, 0);
		return FixedMath.abs(boundsBuffer[2] - boundsBuffer[0]);
	}

	int getSpriteHeight(int sprite) {
		getSpriteBounds(boundsBuffer, sprite, 0, 0, 0, 0, 0);
		return FixedMath.abs(boundsBuffer[3] - boundsBuffer[1]);
	}

	/**
	 * Each part takes four shorts in partData, so the index is (partStart + part) * 4 and x sits
	 * at +1.
	 */
	int getPartX(int sprite, int part) {
		int index = (partStart[sprite] + part) << 2;
		return partData[index + 1];
	}

	int getPartY(int sprite, int part) {
		int index = (partStart[sprite] + part) << 2;
		return partData[index + 2];
	}

	/**
	 * The frame index is masked to 0..255 before the size lookup.
	 */
	int getPartWidth(int sprite, int part) {
		int index = (partStart[sprite] + part) << 2;
		int frame = partData[index] & 0xFF;
		return (pixelFormat == 0 ? frameWidth[frame] : altWidths[frame]) & 0xFFFF;
	}

	int getPartHeight(int sprite, int part) {
		int index = (partStart[sprite] + part) << 2;
		int frame = partData[index] & 0xFF;
		return (pixelFormat == 0 ? frameHeight[frame] : altHeights[frame]) & 0xFFFF;
	}

	/**
	 * When transform has bit 0x20, the record's signed x and y offsets are folded into
	 * offsetX/offsetY, added on a mirrored axis and subtracted otherwise. Because & binds tighter
	 * than ^, only the record's low four transform bits are XORed in.
	 */
	void getRecordBounds(int[] bounds, int sequence, int step, int x, int y, int transform, int offsetX, int offsetY) {
		int record = (sequenceRecordIndex[sequence] + step) * 5;
		int sprite = partRecords[record] & 0xFF;
		if ((transform & 0x20) != 0) {
			if ((transform & 1) != 0) {
				offsetX += partRecords[record + 2];
			} else {
				offsetX -= partRecords[record + 2];
			}
			if ((transform & 2) != 0) {
				offsetY += partRecords[record + 3];
			} else {
				offsetY -= partRecords[record + 3];
			}
		}
		getSpriteBounds(bounds, sprite, x, y, transform ^ partRecords[record + 4] & 0xF, offsetX, offsetY);
	}

	void getSpriteBounds(int[] bounds, int sprite, int x, int y, int transform) {
		getSpriteBounds(bounds, sprite, x, y, transform, 0, 0);
	}

	//fills bounds with left, top, right, bottom of the whole sprite
	void getSpriteBounds(int[] bounds, int sprite, int x, int y, int transform, int offsetX, int offsetY) {
		int minX = 999999;
		int minY = 999999;
		int maxX = -999999;
		int maxY = -999999;
		int count = partCount[sprite] & 0xFFFF;
		for (int part = 0; part < count; part++) {
			getPartBounds(bounds, sprite, part, x, y, transform, offsetX, offsetY);
			if (bounds[0] < minX) {
				minX = bounds[0];
			}
			if (bounds[1] < minY) {
				minY = bounds[1];
			}
			if (bounds[2] > maxX) {
				maxX = bounds[2];
			}
			if (bounds[3] > maxY) {
				maxY = bounds[3];
			}
		}
		int originX;
		if ((transform & 1) != 0) {
			originX = offsetX + maxX;
		} else {
			originX = offsetX - minX;
		}
		int originY;
		if ((transform & 2) != 0) {
			originY = offsetY + maxY;
		} else {
			originY = offsetY - minY;
		}
		bounds[0] = x - originX;
		bounds[1] = y - originY;
		bounds[2] = bounds[0] + (maxX - minX);
		bounds[3] = bounds[1] + (maxY - minY);
	}

	/**
	 * Gives the part box in sprite space from its stored x,y and frame size; getSpriteBounds does
	 * the placement, and the remaining arguments are not used here.
	 */
	void getPartBounds(int[] bounds, int sprite, int part, int x, int y, int transform, int offsetX, int offsetY) {
		bounds[0] = getPartX(sprite, part);
		bounds[1] = getPartY(sprite, part);
		bounds[2] = bounds[0] + getPartWidth(sprite, part);
		bounds[3] = bounds[1] + getPartHeight(sprite, part);
	}

	/**
	 * unusedX and unusedY are not passed on.
	 */
	void drawRecord(Graphics graphics, int sequence, int step, int x, int y, int unusedX, int unusedY, int transform) {
		drawRecord(graphics, sequence, step, x, y, transform);
	}

	void drawRecord(Graphics graphics, int sequence, int step, int x, int y, int transform) {
		// A record's signed x,y offsets are subtracted on a mirrored axis so the sprite moves with
		// the flip; its low four transform bits are XORed into the caller's transform.
		int record = (sequenceRecordIndex[sequence] + step) * 5;
		int sprite = partRecords[record] & 0xFF;
		int drawX;
		if ((transform & 1) != 0) {
			drawX = x - partRecords[record + 2];
		} else {
			drawX = x + partRecords[record + 2];
		}
		int drawY;
		if ((transform & 2) != 0) {
			drawY = y - partRecords[record + 3];
		} else {
			drawY = y + partRecords[record + 3];
		}
		drawSprite(graphics, sprite, drawX, drawY, transform ^ partRecords[record + 4] & 0xF);
	}

	/**
	 * When partExtra exists, each part's palette byte goes to setPalette first. That selection
	 * stays in effect after the call, and values at or above paletteCount leave the previous
	 * palette selected.
	 */
	void drawSprite(Graphics graphics, int sprite, int x, int y, int transform) {
		int count = partCount[sprite] & 0xFFFF;
		for (int part = 0; part < count; part++) {
			if (partExtra != null) {
				int index = partStart[sprite] + part;
				setPalette(partExtra[index]);
			}
			drawPart(graphics, sprite, part, x, y, transform);
		}
	}

	/**
	 * On a mirrored axis the part offset is reflected and the frame size subtracted so its far
	 * edge meets the reflected point. Example: offsetX 10, width 16, x=100 and mirrored gives
	 * drawX 74, covering 74..90, the mirror of 110..126.
	 */
	void drawPart(Graphics graphics, int sprite, int part, int x, int y, int transform) {
		int index = (this.partStart[sprite] + part) << 2;
		short partFlags = partData[index + 3];
		short frame = partData[index];
		short offsetX = partData[index + 1];
		short offsetY = partData[index + 2];
		int drawX;
		if ((transform & 1) != 0) {
			drawX = x - offsetX;
		} else {
			drawX = x + offsetX;
		}
		int drawY;
		if ((transform & 2) != 0) {
			drawY = y - offsetY;
		} else {
			drawY = y + offsetY;
		}
		// The position was already reflected using the original bits. A rotated frame shows its
		// width as its on-screen height, so after the swap the opposite dimension is subtracted.
		if ((partFlags & 4) != 0) {
			//rotated part: a single mirror flag is swapped for the other axis
			if ((transform & 2) != 0 && (transform & 1) == 0) {
				transform = (transform | 1) & ~2;
				if (pixelFormat == 0) {
					drawY -= frameWidth[frame] & 0xFFFF;
				} else {
					drawY -= altWidths[frame] & 0xFFFF;
				}
			} else if ((transform & 1) != 0 && (transform & 2) == 0) {
				transform = (transform | 2) & ~1;
				if (pixelFormat == 0) {
					drawX -= frameHeight[frame] & 0xFFFF;
				} else {
					drawX -= altHeights[frame] & 0xFFFF;
				}
			} else {
				if ((transform & 1) != 0) {
					if (pixelFormat == 0) {
						drawX -= frameWidth[frame] & 0xFFFF;
					} else {
						drawX -= altWidths[frame] & 0xFFFF;
					}
				}
				if ((transform & 2) != 0) {
					if (pixelFormat == 0) {
						drawY -= frameHeight[frame] & 0xFFFF;
					} else {
						drawY -= altHeights[frame] & 0xFFFF;
					}
				}
			}
		} else {
			if ((transform & 1) != 0) {
				if (pixelFormat == 0) {
					drawX -= frameWidth[frame] & 0xFFFF;
				} else {
					drawX -= altWidths[frame] & 0xFFFF;
				}
			}
			if ((transform & 2) != 0) {
				if (pixelFormat == 0) {
					drawY -= frameHeight[frame] & 0xFFFF;
				} else {
					drawY -= altHeights[frame] & 0xFFFF;
				}
			}
		}
		// The combined transform is the caller's XOR the part's low four flag bits, so a nested
		// sprite inherits and adds flips.
		if ((partFlags & 0x10) != 0) {
			//the part refers to another sprite
			drawSprite(graphics, frame, drawX, drawY, transform ^ partFlags & 0xF);
		} else if (renderMode == 0) {
			drawFrame(graphics, frame, drawX, drawY, transform ^ partFlags & 0xF);
		} else {
			try {
				drawFrameBuffered(graphics, frame, drawX, drawY, transform ^ partFlags & 0xF);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static void fillRectAlpha(Graphics graphics, int x, int y, int width, int height, int color) {
		// Only alpha 1..254 blends, and only with Settings.alphaBlending; alpha 0 or 255, or
		// blending off, falls back to an opaque fill of the RGB part.
		int alpha = color >> 24 & 0xFF;
		if (Settings.alphaBlending && alpha > 0 && alpha < 255) {
			//eight rows of the colour, drawn in strips
			int pos = 0;
			pixelBuffer = new int[width * 8];
			// pixelBuffer holds width*8 ints. It is filled once and drawn in
			// 8-row strips plus a final strip of height&7 rows, which may be empty. Height 20
			// draws strips at rows 0 and 8, then 4 rows at 16.
			for (int col = 0; col < width; col++) {
				pixelBuffer[pos++] = color;
				pixelBuffer[pos++] = color;
				pixelBuffer[pos++] = color;
				pixelBuffer[pos++] = color;
				pixelBuffer[pos++] = color;
				pixelBuffer[pos++] = color;
				pixelBuffer[pos++] = color;
				pixelBuffer[pos++] = color;
			}
			int row;
			for (row = 0; row < height >> 3; row++) {
				GameCanvas.drawRgb(graphics, pixelBuffer, 0, width, x, (row << 3) + y, width, 8, true);
			}
			GameCanvas.drawRgb(graphics, pixelBuffer, 0, width, x, (row << 3) + y, width, height & 7, true);
		} else {
			graphics.setColor(color & 0xFFFFFF);
			graphics.fillRect(x, y, width, height);
		}
	}

	//vertical gradient drawn in two pixel high strips
	static void fillGradient(Graphics graphics, int x, int y, int width, int height, int colorFrom, int colorTo) {
		// Channels are kept in 8.8 fixed point so per-row steps keep fractions. Example: red from
		// 0 to 0xFF over height 10 steps 6528 per row, giving 0x33 at row 2. Height must be
		// nonzero because of the divisions, and truncation can leave the last rows short of
		// colorTo.
		int alpha = (colorFrom & 0xFF000000) >>> 16;
		int red = (colorFrom & 0xFF0000) >> 8;
		int green = colorFrom & 0xFF00;
		int blue = (colorFrom & 0xFF) << 8;
		int alphaStep = (((colorTo & 0xFF000000) >>> 16) - alpha) / height;
		int redStep = (((colorTo & 0xFF0000) >> 8) - red) / height;
		int greenStep = ((colorTo & 0xFF00) - green) / height;
		int blueStep = (((colorTo & 0xFF) << 8) - blue) / height;
		boolean translucent = true;
		// With alpha 0 throughout, plain fillRect is used and the colour's alpha byte is ignored.
		if (alpha == 0 && alphaStep == 0) {
			translucent = false;
		}
		if (Settings.alphaBlending && translucent) {
			pixelBuffer = new int[width * 2];
		}
		for (int row = 0; row < height; row++) {
			// The colour is recomputed every second row and fills two rows, while the channels
			// advance every row. pixelBuffer holds width*2 ints.
			if ((row & 1) == 0) {
				// & 0xFF00 takes each channel's integer part; alpha is shifted back up into the
				// top byte.
				int color = (alpha & 0xFF00) << 16 | (red & 0xFF00) << 8 | green & 0xFF00 | blue >> 8;
				if (Settings.alphaBlending && translucent) {
					int pos = 0;
					for (int col = 0; col < width; col++) {
						pixelBuffer[pos++] = color;
						pixelBuffer[pos++] = color;
					}
					GameCanvas.drawRgb(graphics, pixelBuffer, 0, width, x, row + y, width, 2, translucent);
				} else {
					graphics.setColor(color);
					graphics.fillRect(x, row + y, width, 2);
				}
			}
			alpha += alphaStep;
			red += redStep;
			green += greenStep;
			blue += blueStep;
		}
	}

	/**
	 * Draws only when the frame touches the clip, with the size tested from
	 * frameWidth/frameHeight. A 1x1 filled colour frame is processed even off screen so its
	 * gradient colour is still recorded. The embedded image path draws a region of the single
	 * cached image; the palette path uses a cached image, draws colour frames, or decodes the
	 * frame on the spot.
	 */
	void drawFrame(Graphics graphics, int frame, int x, int y, int transform) {
		int width = frameWidth[frame] & 0xFFFF;
		int height = frameHeight[frame] & 0xFFFF;
		if (width > 0 && height > 0) {
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			if (x + width >= clipX && y + height >= clipY && x < clipX + clipWidth && y < clipY + clipHeight
					|| frameTypes[frame] == 2 && width == 1 && height == 1) {
				Image image = null;
				if ((flags & 0x20000000) != 0) {
					if (frameImages == null || frameImages[currentFrame] == null) {
						// Builds the embedded image for the selected palette on first use.
						cacheFrames(currentFrame, 0, 0, 0);
					}
					graphics.drawRegion(frameImages[currentFrame][0], frameOffsetX[frame] & 0xFFFF, this.frameOffsetY[frame] & 0xFFFF, width, height, TRANSFORMS[transform & 7], x, y, 0);
				} else if ((flags & 0x1000000) != 0) {
					if (frameImages != null && frameImages[currentFrame] != null) {
						image = frameImages[currentFrame][frame];
					}
					if (image == null) {
						if (frameTypes[frame] != 0) {
							int rectWidth;
							int rectHeight;
							if (pixelFormat == 0) {
								rectWidth = frameWidth[frame] & 0xFFFF;
								rectHeight = frameHeight[frame] & 0xFFFF;
							} else {
								rectWidth = altWidths[frame] & 0xFFFF;
								rectHeight = altHeights[frame] & 0xFFFF;
							}
							int color = frameColors[frame];
							if (rectWidth == 1 && rectHeight == 1) {
								//a 1x1 colour frame keeps the end colour of the next gradient
								if (color != 0xFF00FF) {
									pendingColor = color;
								}
							} else if (frameTypes[frame] == 1) {
								graphics.setColor(color);
								graphics.drawRect(x, y, rectWidth, rectHeight);
							} else if (pendingColor != -1) {
								fillGradient(graphics, x, y, rectWidth, rectHeight, color, pendingColor);
								pendingColor = -1;
							} else if ((color & 0xFF000000) != 0) {
								fillRectAlpha(graphics, x, y, rectWidth, rectHeight, color);
							} else {
								graphics.setColor(color);
								graphics.fillRect(x, y, rectWidth, rectHeight);
							}
							return;
						}
						// Uncached frames are decoded on every draw, using a fresh scratch buffer
						// each time.
						pixelBuffer = null;
						pixelBuffer = new int[frameWidth[frame] * frameHeight[frame]];
						int[] rgb = decodeFrame(frame, transform);
						pixelBuffer = null;
						if (rgb == null) {
							return;
						}
						// A non-identity transform needs an Image for drawRegion; identity draws
						// the pixel array directly.
						if (TRANSFORMS[transform & 7] != 0) {
							graphics.drawRegion(Image.createRGBImage(rgb, width, height, true), 0, 0, width, height, TRANSFORMS[transform & 7], x, y,
									0);
						} else {
							GameCanvas.drawRgb(graphics, rgb, 0, width, x, y, width, height, true);
						}
					} else {
						graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[transform & 7], x, y, 0);
					}
				}
			}
		}
	}

	void drawFrameBuffered(Graphics graphics, int frame, int x, int y, int transform) {}

	//decodes a frame with the current palette into pixelBuffer
	int[] decodeFrame(int frame, int transform) {
		if (pixelData != null && pixelOffsets != null && frameTypes[frame] == 0) {
			int width = frameWidth[frame] & 0xFFFF;
			int height = frameHeight[frame] & 0xFFFF;
			byte[] src = pixelData;
			int pos = pixelOffsets[frame];
			int out = 0;
			int total = width * height;
			int[] dest = pixelBuffer;
			int[] palette = palettes[currentFrame];
			if (palette == null) {
				return null;
			}
			if (compressionType == 0x64F0) {
				//run length in the high bits, palette index in the low bits
				while (out < total) {
					int value = src[pos++] & 0xFF;
					int color = palette[value & indexMask];
					int run = value >> indexShift;
					// The post-decrement test writes run+1 pixels. Example with indexShift 4: byte
					// 0x35 gives four pixels of palette[5].
					while (run-- >= 0) {
						dest[out++] = color;
					}
				}
			} else if (compressionType == 0x27F1) {
				//values above 127 repeat the next index
				while (out < total) {
					int value = src[pos++] & 0xFF;
					// Example: 0x83 0x05 gives three pixels of palette[5], while a lone 0x05 gives
					// one.
					if (value > 127) {
						int color = palette[src[pos++] & 0xFF];
						value -= 128;
						while (value-- > 0) {
							dest[out++] = color;
						}
						continue;
					}
					dest[out++] = palette[value];
				}
			} else if (compressionType == 0x56F2) {
				//values above 127 copy literal indices, others repeat the next index
				while (out < total) {
					int value = src[pos++] & 0xFF;
					// Example: 0x82 0x01 0x02 gives palette[1] then palette[2], while 0x03 0x07
					// gives three pixels of palette[7].
					if (value > 127) {
						value -= 128;
						while (value-- > 0) {
							dest[out++] = palette[src[pos++] & 0xFF];
						}
						continue;
					}
					int color = palette[src[pos++] & 0xFF];
					while (value-- > 0) {
						dest[out++] = color;
					}
				}
			} else if (compressionType == 0x1600) {
				//4 bits per pixel
				while (out < total) {
					byte b = src[pos++];
					// The high nibble is the left pixel.
					dest[out++] = palette[b >> 4 & 0xF];
					dest[out++] = palette[b & 0xF];
				}
			} else if (compressionType == 0x400) {
				//2 bits per pixel
				while (out < total) {
					byte b = src[pos++];
					dest[out++] = palette[b >> 6 & 3];
					dest[out++] = palette[b >> 4 & 3];
					dest[out++] = palette[b >> 2 & 3];
					dest[out++] = palette[b & 3];
				}
			} else if (compressionType == 0x200) {
				//1 bit per pixel
				while (out < total) {
					byte b = src[pos++];
					dest[out++] = palette[b >> 7 & 1];
					dest[out++] = palette[b >> 6 & 1];
					dest[out++] = palette[b >> 5 & 1];
					dest[out++] = palette[b >> 4 & 1];
					dest[out++] = palette[b >> 3 & 1];
					dest[out++] = palette[b >> 2 & 1];
					dest[out++] = palette[b >> 1 & 1];
					dest[out++] = palette[b & 1];
				}
			} else if (compressionType == 0x5602) {
				//8 bits per pixel
				while (out < total) {
					dest[out++] = palette[src[pos++] & 0xFF];
				}
			}
			return dest;
		}
		return null;
	}

	int getBaseIndex() {
		return baseIndex;
	}

	/**
	 * Returns only the low 8 bits of frame 0's height.
	 */
	int getFirstFrameHeight() {
		return frameHeight[0] & 0xFF;
	}

	/**
	 * Values at or above paletteCount are ignored, leaving the previous palette selected.
	 */
	void setPalette(int palette) {
		if (palette < paletteCount) {
			currentFrame = palette;
		}
	}

	int getPalette() {
		return currentFrame;
	}

	//CRC-32 lookup table
	public static void initCrcTable() {
		crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int value = i;
			for (int bit = 8; bit > 0; bit--) {
				if ((value & 1) == 1) {
					value = value >>> 1 ^ 0xEDB88320;
				} else {
					value >>>= 1;
				}
			}
			crcTable[i] = value;
		}
	}

	/**
	 * Standard CRC-32 with inversion on entry and exit: pass 0 to start, or a previous result to
	 * continue over the next segment.
	 */
	public static int updateCrc(byte[] data, int offset, int length, int crc) {
		int value = ~crc;
		while (length-- != 0) {
			value = crcTable[(value ^ data[offset++]) & 0xFF] ^ value >>> 8;
		}
		return ~value;
	}

	/**
	 * Used only by the 0x64F0 stream: the low indexShift bits of each byte are the palette index,
	 * and the rest is the run.
	 */
	int indexMask, indexShift;
	int[][] palettes;
	/**
	 * Holds the selected palette slot that decoding, caching and drawing read.
	 */
	int currentFrame;
	int paletteCount;
	int paletteSize;
	boolean hasAlpha;
	/**
	 * 0 with Settings.useRgb off caches Images and draws through drawFrame; other values cache
	 * into frameRgb and draw parts through drawFrameBuffered.
	 */
	int renderMode;
	int reserved;
	static int unusedCounter = 0;
	
	short[] frameOffsetX;
	short[] frameOffsetY;
	
	/**
	 * Used for sizes whenever pixelFormat is not 0; not filled by loadFromBytes.
	 */
	short[] altWidths = null;
	short[] altHeights = null;
	
	short[] frameWidth;
	short[] frameHeight;
	byte[] frameTypes;
	int[] frameColors;
	int pendingColor;
	
	/**
	 * Indexed per sprite: the number of parts and the index of the first one.
	 */
	short[] partCount;	
	short[] partStart;
	
	byte[] auxBytes1;
	byte[] auxBytes2;
	int[] auxInts1;
	int[] auxInts2;
	int[] auxInts3;
	int[] auxInts4;
	int[] auxInts5;
	
	/* four shorts per part: frame, x, y, part flags */
	short[] partData;
	/**
	 * One signed palette byte per part, present only with flag 0x4000.
	 */
	short[] partExtra;
	
	byte[] sequenceFlags;
	/**
	 * First record of each sequence; a step is added to it to reach later records.
	 */
	short[] sequenceRecordIndex;
	byte[] partRecords;	// five bytes per record: sprite, value, offsetX, offsetY, transform flags
	int[][] rowCache;
	byte[][] byteRows;
		
	int[][][] frameRgb;
	/**
	 * Indexed [palette][frame]; with an embedded image only element 0 of each palette row is used.
	 */
	Image[][] frameImages;
	/**
	 * Either the concatenated frame streams addressed by pixelOffsets, or the embedded image bytes
	 * that are patched per palette.
	 */
	byte[] pixelData;
	int[] pixelOffsets;
	byte[] animationData;
	short compressionType;

	Image[] sheetImages;

	/**
	 * Shared scratch for getSpriteWidth and getSpriteHeight, so concurrent callers would overwrite
	 * each other.
	 */
	static int[] boundsBuffer = new int[4];
	/* mirror flags to drawRegion transforms */
	static final int[] TRANSFORMS = {0, 2, 1, 3, 5, 7, 4, 6};
	static int[] scratchInts = null;
	static short[] scratchShorts = new short[100];
	static byte[] scratchBytes;
	/**
	 * Scratch shared by decodeFrame, fillRectAlpha and fillGradient; each use replaces it.
	 */
	static int[] pixelBuffer = null;
	static short[] shortBuffer = null;
	static int scratchCount;
	static int scratchFlags;
	
	int flags;
	int frameCount;

	public static int[] crcTable;
}
