/*
 * Builds one drawable animation from a row of shorts: it picks a sheet from GameCanvas.sprites and
 * shows it as a timed animation, a single module or a single frame. selectSequence first calls
 * advance to move the timer, then in modes 2 and 3 switches to a sequence offset from baseSequence
 * according to GameCanvas state. render draws at the stored offset shifted by GameCanvas.combo.
 * advance also writes the shared GameCanvas.counter and GameCanvas.groundLevel.
 */
package GILG;

public final class AnimationTrack {
	Sprite frameSet;
	int kind;
	int sequence, frame, tick;
	int baseSequence;
	byte mode;
	int offsetX, offsetY;
	int layer;
	int rate;
	int[] buffer = new int[4];
	int subState;

	/**
	 * The row holds the sheet type in [0], rate in [1], offsets in [2] and [3], sheet index in
	 * [4], module in [5], frame in [6], sequence and start frame in [7] and [8], layer in [9] and
	 * mode in [10]. The sheet shift is written back into the array, so type 0 with index 3 uses
	 * sheet 13 and leaves 13 in data[4].
	 */
	AnimationTrack(short[] data) {
		this.rate = data[1];
		switch (data[0] & 0xFF) {
		case 0:
			data[4] += 10;
			break;
		case 2:
			data[4] += 16;
		}

		this.frameSet = GameCanvas.sprites[data[4]];
		this.kind = data[4];
		this.sequence = 0;
		this.tick = 0;
		// The first non-negative of data[5], data[6] and data[7] wins, and a tick of -1 marks a
		// still image. If all three are negative, the track animates sequence 0 from frame 0.
		if (data[5] >= 0) {
			this.tick = -1;
			this.sequence = (int) data[5];
		} else if (data[6] >= 0) {
			this.tick = -1;
			this.sequence = -1;
			this.frame = (int) data[6];
		} else if (data[7] >= 0) {
			this.sequence = (int) data[7];
			this.frame = (int) data[8];
			this.baseSequence = this.sequence;
		}

		this.offsetX = (int) data[2];
		this.offsetY = (int) data[3];
		this.layer = (int) data[9];
		this.mode = (byte) data[10];
	}

	void selectSequence() {
		this.advance();
		switch (this.mode) {
		case 2: {
			int index;
			if (GameCanvas.dirty2)
				index = 0;
			else if (GameCanvas.highlight >= GameCanvas.getHighThreshold())
				index = 1;
			else if (GameCanvas.highlight >= GameCanvas.getMidThreshold())
				index = 2;
			else
				index = 3;
			// Mode 2 picks one of four consecutive sequences. For example, with baseSequence 5 and
			// highlight between the mid and high thresholds, the track plays sequence 7.
			setSequence(this.baseSequence + index);
			break;
		}
		case 3:
			this.setSequence(this.baseSequence + GameCanvas.cwIndex);
		}
	}

	void setSequence(int newSequence) {
		// The frame is reset only on a real change, so requesting the same sequence every update
		// keeps it playing.
		if (newSequence != this.sequence) {
			this.sequence = newSequence;
			this.frame = this.tick = 0;
		}
	}

	void draw(int x, int y) {
		if (this.frameSet == null)
			return;
		if (this.tick >= 0)
			this.frameSet.drawAnimFrame(this.sequence, this.frame, x, y, this.layer);
		else if (this.sequence >= 0)
			this.frameSet.drawModule(this.sequence, x, y, this.layer);
		else if (this.frame >= 0)
			this.frameSet.drawFrame(this.frame, x, y, this.layer);
	}

	void advance() {
		if (this.frameSet == null || this.tick < 0 || this.sequence == -1)
			return;
		this.tick += GameCanvas.deltaMs;
		if (this.tick >= GameCanvas.gameTimer) {
			// Outside debug mode, these tracks stop stepping once tick reaches gameTimer, while
			// tick keeps growing.
			if (this.mode == 2 && !GameCanvas.debugMode || this.kind == 10 && !GameCanvas.debugMode
					|| this.kind == 11 && !GameCanvas.debugMode || this.kind == 14 && !GameCanvas.debugMode)
				return;
			if (this.mode == 3)
				if (GameCanvas.gameState == 1 && GameCanvas.groundLevel == 4
						|| GameCanvas.gameState == 1 && GameCanvas.groundLevel == 1
						|| GameCanvas.gameState == 2 && this.sequence == 6)
					return;
			if (this.frame >= this.frameSet.getFrameCount(this.sequence) - 1) {
				if (GameCanvas.gameTimer <= 0)
					return;
				if (this.mode == 3 && GameCanvas.gameState == 4 && (this.sequence == 7 || this.sequence == 8)) {
					if (GameCanvas.counter == 3 && GameCanvas.gameState == 4 && GameCanvas.counter < 4)
						GameCanvas.counter = 4;
					return;
				}
				// When groundLevel is 3, this jumps to frame 13 and sets groundLevel to 4. From
				// then on the check above stops the track while gameState is 1.
				if (this.mode == 3 && GameCanvas.gameState == 1) {
					if (GameCanvas.groundLevel == 3) {
						this.frame = 13;
						this.subState = 1;
						this.tick = 0;
						GameCanvas.groundLevel = 4;
					}
					return;
				}
				this.frame = 0;
				this.tick = 0;
			} else {
				this.frame++;
				this.tick = 0;
			}
		}
	}

	void render() {
		this.draw(this.offsetX + GameCanvas.combo, this.offsetY);
	}
}
