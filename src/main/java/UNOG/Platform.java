/*
 * What the device offers, written from its one caller (GameScreen.getFrameRegion): this device
 * reads frame regions from the sprite, not from precomputed frame tables.
 */
package UNOG;

class Platform {
	static final boolean supportsAltFrames = false;
}
