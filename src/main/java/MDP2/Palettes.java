/*
 * Constant tables shared by implementing types: two 16-entry arrays of 24-bit RGB colors, three
 * six-entry integer step lists, and two two-entry pairs.
 */
package MDP2;

interface Palettes {

	public static final int colorsPrimary[] = {0xffffee, 0xfcf904, 0x046eff,
			0xfc020e, 0xca01fe, 0xfe7e01, 0x3adf25, 0xca8247, 0x2b2b2b,
			0xfcf904, 0x046eff, 0xfc020e, 0xca01fe, 0xfe7e01, 0x3adf25,
			0xca8247 };

	public static final int colorsSecondary[] = {0xffffee, 0xfc020e, 0xfc020e,
			0xfc020e, 0xfc020e, 0xfc020e, 0xfc020e, 0xfc020e, 0x2b2b2b,
			0xfcf904, 0xfcf904, 0xfcf904, 0xfcf904, 0xfcf904, 0xfcf904,
			0xfcf904

	};
	public static final int[] stepsLow = { 55, 60, 70, 80, 90, 100 };
	public static final int[] stepsMid = { 90, 91, 92, 94, 96, 100 };
	public static final int[] stepsHigh = { 135, 130, 120, 110, 100, 90 };
	public static final int[] scalePair = { 100, 100 };
	public static final int[] zeroPair = { 0, 0 };

}
