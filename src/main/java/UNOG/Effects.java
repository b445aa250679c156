/*
 * Animates firework-like bursts of particles. start picks a random origin in one screen quadrant
 * and random directions for 15 strands. update extends a random-walk colour trail. draw advances
 * the animation and plots a short window of recent trail steps along each strand. The shared
 * static cursor is drawn at each strand's head.
 */
package UNOG;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

class Effects {

	private int originX;
	private int originY;
	private int[] offsetX;
	private int[] offsetY;
	int spread;
	int strandCount;
	int length;
	int variant;
	boolean done = true;
	private int red;
	private int green;
	private int blue;
	private int progress;
	byte[][] colors;
	public static final int areaWidth = Layout.SCREEN_WIDTH - 22;
	public static final int areaHeight = Layout.SCREEN_HEIGHT - 36;
	static int[] palette = new int[] { 6031882, 11555, 6199, 986949, 4328514 };
	static Random random = new Random();
	boolean large;
	int fadeLength = 6;
	int frame;
	static Cursor cursor;
	static Effects[] list;
	static int count;

	/**
	 * Returns a value in [0, max) from the low 12 bits, so results never exceed 4095; the zero
	 * check avoids dividing by zero.
	 */
	static int nextRandom(int max) {
		if (max == 0) {
			return 0;
		} else {
			return (random.nextInt() & 4095) % max;
		}
	}

	/**
	 * Clamps progress to [0, max] and interpolates each channel linearly; for example, red 0 to
	 * 200 at progress 5 of 10 gives 100.
	 */
	static int blendColor(int color1, int color2, int progress, int max) {
		int r1 = progress;
		if (r1 < 0) {
			r1 = 0;
		}
		if (r1 > max) {
			r1 = max;
		}

		int r2 = color1 >> 16 & 0xff;
		int g2 = color1 >> 8 & 0xff;
		int b2 = color1 & 0xff;
		int r3 = color2 >> 16 & 0xff;
		int g3 = color2 >> 8 & 0xff;
		int b3 = color2 & 0xff;
		r2 += ((r3 - r2) * r1) / max;
		g2 += ((g3 - g2) * r1) / max;
		b2 += ((b3 - b2) * r1) / max;
		return 0xff000000 + (r2 << 16) + (g2 << 8) + b2;
	}

	public Effects(int i) {
		variant = i;
	}

	/**
	 * Must run before update, which writes into colors; until then length is 0, so draw does
	 * nothing.
	 */
	public void start(int spread1, int length1, boolean large1) {
		spread = spread1;
		strandCount = 15;
		length = length1;
		large = large1;
		offsetX = new int[strandCount];
		offsetY = new int[strandCount];
		colors = new byte[length][3];

		red = nextRandom(128) + 128;
		green = nextRandom(128) + 128;
		blue = nextRandom(128) + 128;

		// Variants 0 and 1 place the origin in the upper-left and upper-right areas, and 2 and 3
		// one quarter-height lower; any other variant leaves the origin unchanged.
		switch (variant) {
		case 0:
			originX = 11 + nextRandom(areaWidth / 2 - 30) + 30;
			originY = 18 + nextRandom(areaHeight / 4 - 10) + 10;
			break;
		case 1:
			originX = 11 + nextRandom(areaWidth / 2 - 30) + areaWidth / 2;
			originY = 18 + nextRandom(areaHeight / 4 - 10) + 10;
			break;
		case 2:
			originX = 11 + nextRandom(areaWidth / 2 - 30) + 30;
			originY = 18 + nextRandom(areaHeight / 4 - 10) + areaHeight / 4;
			break;
		case 3:
			originX = 11 + nextRandom(areaWidth / 2 - 30) + areaWidth / 2;
			originY = 18 + nextRandom(areaHeight / 4 - 10) + areaHeight / 4;
			break;
		}

		for (int i = 0; i < strandCount; i++) {
			// With spread 64, offsetX spans -32..31 and offsetY spans -8..47, so most strands
			// rise, since draw subtracts offsetY from originY.
			offsetX[i] = nextRandom(spread1) - (spread1 >> 1);
			offsetY[i] = (nextRandom(spread1 * 7) >> 3) - (spread1 >> 3);
		}

		progress = 0;
		frame = 0;
		done = false;
	}

	void update() {
		if (!done) {
			// Takes progress/16+1 steps per call, so the trail speeds up: one step below 16, two
			// from 16 to 31.
			for (int i = 0; i <= progress >> 4; i++) {
				progress++;
				if (progress >= length) {
					break;
				}

				// Each channel moves by -32..31, and a move that would leave 0..255 is skipped.
				int r1 = nextRandom(64) - 32 + red;
				if (r1 >= 0 && r1 < 256) {
					red = r1;
				}
				int r2 = nextRandom(64) - 32 + green;
				if (r2 >= 0 && r2 < 256) {
					green = r2;
				}
				int r3 = nextRandom(64) - 32 + blue;
				if (r3 >= 0 && r3 < 256) {
					blue = r3;
				}
				colors[progress][0] = (byte) red;
				colors[progress][1] = (byte) green;
				colors[progress][2] = (byte) blue;
			}

			// Past length the loop adds one step per call, so the trail lingers for fadeLength
			// more calls.
			if (progress >= length + fadeLength) {
				done = true;
			}
		}
	}

	void draw(Graphics g) {
		if (length != 0) {
			int k = progress - fadeLength;
			int l = progress;
			if (k < 0) {
				k = 0;
			}
			if (l >= length) {
				l = length - 1;
			}

			// The window is taken before update runs, so drawing lags one call behind the newest
			// step.
			update();

			if (!done) {
				for (int i1 = k; i1 <= l; i1++) {
					// gravity drop grows with the square of the step
					int j1 = ((i1 * 20 * 30 * i1) >> 12);
					for (int j = 0; j < strandCount; j++) {
						// Offsets scale with step; at step 64 a strand reaches its full offset,
						// and the drop j1 is then 600.
						int j3 = originX + ((offsetX[j] * i1) >> 6);
						int k3 = originY - (((offsetY[j] * i1) >> 6) - j1);
						if (i1 != l) {
							int l3 = ((colors[i1][0] & 0xff) << 16)
									+ ((colors[i1][1] & 0xff) << 8)
									+ (colors[i1][2] & 0xff);
							// The later half of the trail fades toward palette[0].
							if (i1 > length >> 1) {
								g.setColor(blendColor(l3, palette[0], i1,
										length));
							} else {
								g.setColor(l3);
							}
							if (i1 > 10 || large) {
								g.fillRect(j3, k3, 2, 2);
							} else {
								g.fillRect(j3, k3, 1, 1);
							}
						} else {
							cursor.x = j3;
							cursor.y = k3;
							cursor.render();
						}
					}
				}
			}
		}
	}
}
