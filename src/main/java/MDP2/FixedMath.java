/*
 * Fixed-point math helpers: table-driven sine, cosine and vector angle, integer square roots, a
 * seeded xorshift random source, and operations on two-element int arrays used as 2D vectors.
 * loadWaveform must run before sin, cos, angleOf or rotateVec, because they index the static
 * tables it fills. The random functions share four static state words set by setSeed. Angles use
 * 4096 units per turn, and vector products are rescaled by 14 bits.
 */
package MDP2;

class FixedMath {

	public static short sineDeltas[] = { 0, 0, 0, (short) 0x8000 };
	public static short sineTable[] = null;
	public static byte waveform[] = null;

	static short[] samples4 = new short[4];
	static short[] samples3 = new short[3];
	public static boolean loaded = false;
	static long rngA;
	static long rngB;
	static long rngC;
	static long rngD;
	static int sampleTable[] = new int[30];

	// Loads the sine table and builds the 1025-entry angle table, filling odd
	// entries with the average of their neighbours.
	public static void loadWaveform() {
		GameCanvas.loadResourceIndex("/m");
		byte[] bArr = null;
		GameCanvas.readResource(GameCanvas.resourceEntry(1));
		sineTable = GameCanvas.readShortArray();
		GameCanvas.clearReadBuffer();

		GameCanvas.readResource(GameCanvas.resourceEntry(0));
		bArr = GameCanvas.readByteArray();
		GameCanvas.clearReadBuffer();

		waveform = new byte[1024 + 1];
		int n = 0;
		// Even entries take consecutive source bytes and odd entries take the average of the entry
		// before and the next source byte. This means 1025 entries use 513 source bytes: entry 2
		// is byte 1, and entry 1024 is byte 512.
		for (int i = 0; i < 1024 + 1; i++) {
			if ((i & 1) == 0) {
				waveform[i] = bArr[n];
			} else {
				n++;
				int t0 = waveform[i - 1] & 0xFF;
				int t1 = bArr[n] & 0xFF;

				waveform[i] = (byte) ((t0 + t1) / 2);
			}
		}
		bArr = null;
		GameCanvas.unloadResourceIndex();
	}

	static int abs(int i) {
		return i >= 0 ? i : -i;
	}

	/**
	 * Quarter-turn shift: cos(0) reads sin(0x400).
	 */
	public static int cos(int n) {
		return sin(n + 0x400);
	}

	// Angles run from 0 to 0x1000 for a full turn.
	public static int sin(int f) {
		f = f & 0xfff;

		if (f < 0)
			f += 0x1000;

		int nRet = 0;

		// sineTable covers a single quarter wave, 0..0x400, and the other quarters mirror the
		// index or negate the value. For example, f = 0x900 reads -sineTable[0x100].
		if (f <= 0x000400)
			nRet = (sineTable[f >> 0] << 0);
		else if (f <= 0x000800)
			nRet = (sineTable[(0x000800 - f) >> 0] << 0);
		else if (f <= 0x000c00)
			nRet = -(sineTable[(f - 0x000800) >> 0] << 0);
		else if (f <= 0x001000)
			nRet = -(sineTable[(0x001000 - f) >> 0] << 0);

		return nRet;
	}

	// Table-based angle of the vector (x, y), by octant.
	public static int angleOf(int x, int y) {
		// Each octant divides the smaller magnitude by the larger, scaled by 1024, to index
		// waveform. It doubles that byte to get 0..510 units and then offsets from the nearest
		// axis angle. For example, x > 0 with y = 0 returns the entry for index 0, doubled.
		if (x == 0)
			return y >= 0 ? 1024 : 3072;
		if (x > 0)
			if (y >= 0)
				if (x >= y)
					return (((waveform[(y * 1024) / x]) & 0xFF) << 1);
				else
					return 1024 - (((waveform[(x * 1024) / y]) & 0xFF) << 1);
			else if (x >= -y)
				return 4096 - (((waveform[(-y * 1024) / x]) & 0xFF) << 1);
			else
				return 3072 + (((waveform[(x * 1024) / -y]) & 0xFF) << 1);
		else if (y >= 0)
			if (-x >= y)
				return 2048 - (((waveform[(y * 1024) / -x]) & 0xFF) << 1);
			else
				return 1024 + (((waveform[(-x * 1024) / y]) & 0xFF) << 1);
		else if (-x >= -y)
			return 2048 + (((waveform[(-y * 1024) / -x]) & 0xFF) << 1);
		else
			return 3072 - (((waveform[(-x * 1024) / -y]) & 0xFF) << 1);

	}

	static int normalizeAngle(int n0) {
		// Adds or subtracts whole turns of 4096 until the magnitude is at most 2048. For example,
		// 3000 becomes -1096 and -2500 becomes 1596.
		while (abs(n0) > 2048)
			n0 += (n0 < 0 ? -1 : 1) * -1 * 4096;

		return n0;
	}

	/**
	 * Moves from n1 toward n2 by n3*10/1024 of the gap, taking the shorter way round. For example,
	 * n1=0, n2=1000, n3=51 gives 1000*510>>10 = 498. For n1=100, n2=4000 the gap becomes 196 and
	 * the step is taken downward, giving 100-97 = 3.
	 */
	static int blendAngle(int n1, int n2, int n3) {
		int x1 = n1 < n2 ? n1 : n2;
		int x2 = n1 > n2 ? n1 : n2;
		int val = 1;

		int n4 = x2 - x1;
		if (n4 > 2048) {
			n4 = 4096 - n4;
			val = -1;
		}

		int val2 = n3 * 10;
		if (n1 == x2)
			val2 = 1024 - val2;

		return normalizeAngle(x1 + ((val * (n4 * val2)) >> 10));
	}

	static int approachValue(int x, int y, int j) {
		// Steps x toward y by about j percent of the gap. When that rounds to zero with j
		// positive, it moves one unit instead: x=0, y=50, j=1 gives 500>>10 = 0, so the result is
		// 1.
		int k = ((y - x) * j * 10) >> 10;

		if (k == 0 && j > 0 && x != y)
			k = (y - x) < 0 ? -1 : 1;

		return x + k;
	}

	static int angleDiff(int n1, int n2) {
		int diff = normalizeAngle(n1 - n2);
		if (diff > 2048)
			diff = 4096 - diff;

		return diff;
	}

	public static int sqrtSmall(int n) {
		int gap = 0;
		// Subtracts growing gaps from (n+1)/2 until the remainder no longer exceeds the gap. For
		// n=9 the root goes 5, 5, 4, 2 and the function returns 3.
		for (int root = (n + 1) >> 1; root > gap; root -= gap++)
			;

		return gap;
	}

	public static int isqrt(int n0) {
		if (n0 < 32)
			return sqrtSmall(n0);

		// Builds the root bit by bit from bit 15 down, where n4 equals (n1+bit)^2 - n1^2. For
		// n0=100, bit 8 is kept (remainder 36), then bit 2 (remainder 0), giving 10.
		int n1 = 0;
		int n2 = 15;
		int n3 = 1 << n2;
		do {
			int n4 = (n1 + n1 + n3) << n2;
			if (n0 >= n4) {
				n1 += n3;
				n0 -= n4;
			}
		} while (--n2 >= 0 && (n3 >>= 1) != 0);

		return n1;
	}

	public static int sqrtFixed(int n) {
		// For a 14-bit input r*16384, isqrt yields sqrt(r)*128, and the shift restores the 14-bit
		// scale, so 4*16384 gives 32768. Zero yields 1.
		if (n == 0) {
			return 1;
		} else {
			return (isqrt(n) << 7);
		}
	}

	static void seedFromClock() {
		setSeed((int) System.currentTimeMillis());
	}

	static void setSeed(int ins) {
		rngA = ins;
		rngB = 842502087;
		rngC = 3579807591L;
		rngD = 273326509;
	}

	// xorshift generator, returns a non-negative value below 0x7fffffff
	static int nextRandom() {
		long ans = (rngA ^ ((rngA << 11)));
		rngA = rngB;
		rngB = rngC;
		rngC = rngD;
		rngD = ((rngD ^ ((rngD >> 19)))) ^ ((ans ^ ((ans >> 8))));
		if ((rngD & 2147483647L) == 2147483647)
			return nextRandom();
		else
			return (int) ((int) rngD & 2147483647);
	}

	static int randomRange(int i1, int i2) {
		if (i1 > i2) {
			int i3 = i1;
			i1 = i2;
			i2 = i3;
		}

		// Returns a value in [lower, upper-1] after swapping the bounds into order, so (10, 5)
		// yields 5..9. Equal bounds make the modulo throw ArithmeticException.
		int p = (int) (i1 + ((long) nextRandom() % (i2 - i1)));
		if (p < i1)
			p = i1;

		if (p > i2 - 1)
			p = i2 - 1;
		return p;
	}

	static int randomBelow(int modulo) {
		int p = abs(nextRandom());
		if (modulo > 0)
			p = p % modulo;
		return p;
	}

	static int[] makeVec2(int n1, int n2) {
		int[] vec = new int[] { n1, n2 };
		return vec;
	}

	static int[] copyVec(int[] v) {
		return new int[] { v[0], v[1] };
	}

	static void setVec(int[] dst, int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
	}

	static void setVecXY(int[] v, int x, int y) {
		v[0] = x;
		v[1] = y;
	}

	// Vectors are 14-bit fixed point.
	static int vecLength(int[] v) {
		int n3 = v[0];
		int n4 = v[1];
		if (n3 == 0) {
			return abs(n4);
		}
		if (n4 == 0) {
			return abs(n3);
		}
		return sqrtFixed(((int) ((long) n3 * n3 >> 14)) + ((int) ((long) n4 * n4 >> 14)));
	}

	static int vecLengthSq(int[] v) {
		int n3 = v[0];
		int n4 = v[1];
		return (((int) ((long) n3 * n3 >> 14)) + ((int) ((long) n4 * n4 >> 14)));
	}

	static void normalizeVec(int[] v) {
		int length = vecLength(v);
		if (length != 0) {
			// Shifting left 28, dividing by the length and shifting right 14 gives v/length in
			// 14-bit scale, so the result has a length of about 16384.
			v[0] = ((int) ((((long) v[0]) << (2 * (14))) / length >> 14));
			v[1] = ((int) ((((long) v[1]) << (2 * (14))) / length >> 14));
		} else {
			v[0] = 0;
			v[1] = 0;
		}
	}

	static void addVec(int[] dst, int[] src) {
		dst[0] += src[0];
		dst[1] += src[1];
	}

	static void subVec(int[] dst, int[] src) {
		dst[0] -= src[0];
		dst[1] -= src[1];
	}

	static void scaleVec(int[] v, int n) {
		v[0] = ((int) ((long) (v[0]) * n >> 14));
		v[1] = ((int) ((long) (v[1]) * n >> 14));
	}

	static void divVec(int[] v, int n0) {
		v[0] = ((int) ((((long) v[0]) << (2 * (14))) / n0 >> 14));
		v[1] = ((int) ((((long) v[1]) << (2 * (14))) / n0 >> 14));
	}

	static int dotVec(int[] a, int[] b) {
		return ((int) ((long) a[0] * b[0] >> 14)) + ((int) ((long) (a[1]) * b[1] >> 14));
	}

	static void perpVec(int[] v) {
		int temp;
		temp = v[0];
		v[0] = -v[1];
		v[1] = temp;
	}

	// sin and cos are 12-bit fixed point
	static void rotateVec(int[] v, int n3) {
		// sin and cos sit where cos and sin stand in the usual rotation formula, which turns the
		// vector by a quarter turn (0x400) minus n3.
		int n4 = sin(n3);
		int n5 = cos(n3);
		int n6 = v[0];
		int n7 = v[1];
		v[0] = ((int) ((long) n6 * n4 >> 12)) - ((int) ((long) n7 * n5 >> 12));
		v[1] = ((int) ((long) n6 * n5 >> 12)) + ((int) ((long) n7 * n4 >> 12));
	}

}
