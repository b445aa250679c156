/*
 * Animated sprite that steps through the frames of a sequence held by its owning SpriteSheet and
 * draws itself at its position plus an offset. Each update saves the previous position and, in
 * mode 1, advances the frame. When the sequence ends without flag bit 65536 or 1048576, it drops
 * to mode 0, after which render no longer draws.
 */
package MDP2;

import javax.microedition.lcdui.Graphics;

class Sprite {

	int x;
	int y;

	int prevX, prevY;

	int offsetX, offsetY;

	int flags;

	SpriteSheet owner;

	int animSpeed;

	// ------
	short sequence; // animation id
	short frame; // frame within the animation
	short frameTimer; // ticks spent on the current frame

	boolean dirty;
	
	int[] state;

	byte delayTicks;
	byte ticks;

	byte mode;

	int firstFrame, frameCount, direction, loopCount;

	Sprite() {

	}

	Sprite(SpriteSheet sheet, int x2, int y2) {

		x = x2 << 0;
		y = y2 << 0;
		mode = 1;
		owner = sheet;

		this.state = new int[4];

	}

	public void setPosition(int x2, int y2) {

		x = x2<<0;
		y = y2<<0;

	}

	public void setAnimSpeed(int n) {

		animSpeed = n;

	}

	void update() {

		if (delayTicks > 0) {
			delayTicks--;
			return;
		}

		if ((flags & 262144) != 0)
			return;

		if ((flags & 524288) != 0)
			return;

		prevX = x;
		prevY = y;

		switch (mode) {

		case 1:

			finishIfDone();
			break;

		}

	}

	void render(Graphics g) {

		if (delayTicks > 0) {
			return;
		}

		if ((flags & 262144) != 0)
			return;

		switch (mode) {

		case 1:

			owner.setPalette(animSpeed);

			draw(g);
			break;

		}

	}

	void finishIfDone() {

		if ((!isSequenceDone() || (flags & 65536) != 0)
				|| (flags & 1048576) != 0)
			advanceFrame();
		else
			mode = 0;
		return;
	}

	void draw(Graphics g) {

		drawSelf(g);

	}

	void setSequence(int n) {

		if (n != sequence) {
			sequence = (short) n;
			frame = 0;
			frameTimer = 0;
			offsetY = 0;
			offsetX = 0;
			dirty = false;
		}

	}

	int getSequence() {
		return sequence;
	}

	void reset() {

		sequence = -1;
		frameTimer = 0;
		frame = 0;
		mode = 1;

	}

	boolean isSequenceDone() {

		// A sequence counts as done once the last frame is showing and its timer has reached the
		// frame duration minus one. A zero duration on the last frame counts as done at once.
		if (frame != ((int) owner.getSequenceFlags(sequence) - 1))
			return false;

		int n2 = owner.getFrameIndex(sequence, frame);

		if (n2 == 0)
			return true;

		return frameTimer == (n2 - 1);

	}

	void drawAt(Graphics g, int i1, int i2) {

		// A negative frameTimer switches to drawing by sequence alone, and if sequence is also
		// negative, to drawing by frame. Bit 65536 is always cleared from the flags passed on.
		if (frameTimer >= 0) {
			owner.drawRecord(g, sequence, frame, i1, i2, (flags & -65537));
		} else if (sequence >= 0) {
			owner.drawFrame(g, sequence, i1, i2, (flags & -65537));
		} else if (frame >= 0) {
			owner.drawSprite(g, frame, i1, i2, (flags & -65537));
		}
	}

	private void drawSelf(Graphics g) {
		if (owner == null) {
			return;
		} else {

			drawAt(g, (x + offsetX >> 0) + 0,
					(y + offsetY >> 0) + 0);

		}
	}

	// called in finish if done
	void advanceFrame() {

		if (owner == null) {

			return;

		}

		if (frameTimer < 0) {
			return;
		} else {

			int n2 = owner.getFrameIndex(sequence, frame);

			if (n2 == 0) {
				return;
			}

			frameTimer++;

			// With a frame duration of 3, frameTimer goes 1, then 2, and at 3 it resets to 0 and
			// the frame advances, so each frame lasts three updates.
			if (n2 > frameTimer)
				return;

			frameTimer = 0;
			frame++;
			dirty = false;

			if (frame >= owner.getSequenceFlags(sequence)) {
				// Past the last frame, bit 1048576 without bit 65536 holds on the final frame.
				// Otherwise the sequence wraps to frame 0 and the offsets reset.
				if ((flags & 65536) == 0 && (flags & 1048576) != 0) {
					frame = (short) (owner.getSequenceFlags(sequence) - 1);
				} else {
					frame = 0;
					offsetX = 0;
					offsetY = 0;
				}

			}
		}
	}

}
