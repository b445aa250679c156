package MDP2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The pool table: builds the table and the 16 balls for Actor's physics, runs the game thread,
 * takes the keys and draws every frame. Plain 8-ball for two players on one phone.
 */
public class GameCanvas extends Canvas implements Runnable {

	// values of currentMode
	static final int MODE_AIM = 0;
	static final int MODE_POWER = 1;
	static final int MODE_STRIKE = 2;
	static final int MODE_ROLL = 3;
	static final int MODE_OVER = 4;
	static final int MODE_DEMO_OVER = 5;

	/**
	 * Each frame runs STEPS physics steps of STEP time units; a speed is in units per 1024 time
	 * units.
	 */
	static final int STEP = 40;
	static final int STEPS = 4;
	static final int FRAME_MS = 40;
	/**
	 * A full-power shot leaves at 270.0, below the ~362.0 where FixedMath's lengths overflow.
	 */
	static final int SHOT_SPEED = 270;

	/**
	 * The table in half units, y up: the 12 jaw points clockwise from the top-left jaw on the top
	 * rail, then the two outer corners behind each pocket's mouth, then the 6 pocket centres,
	 * clockwise from top-right. The cushions lie on x 11.0 and 104.0, y -12.0 and -189.0.
	 */
	static final int[] TABLE = { 40, -24, 190, -24, 208, -42, 208, -189, 208, -213, 208, -360,
			190, -378, 40, -378, 22, -360, 22, -213, 22, -189, 22, -42,
			208, -6, 226, -24, 222, -193, 222, -209, 226, -378, 208, -396,
			22, -396, 4, -378, 8, -209, 8, -193, 4, -24, 22, -6,
			208, -24, 215, -201, 208, -378, 22, -378, 15, -201, 22, -24 };

	/**
	 * Ball numbers of the rack, row by row from the apex on the foot spot.
	 */
	static final int[] RACK = { 1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 6, 13, 7, 14, 15 };

	// the table's middle, foot spot and head spot, 14-bit fixed point
	static final int SPOT_X = 942080;
	static final int MID_Y = -1646592;
	static final int FOOT_Y = -921600;
	static final int HEAD_Y = -2371584;

	static int BTL_CX;
	static int BTL_CY;

	static Actor[] balls;
	static Actor bombSprite;
	static Actor activeSprite;
	static Actor targetSprite;
	static Actor cue;
	static Actor cursor;
	static SpriteSheet ballSheet;

	static int zoomLevel;
	static int power;
	static int powerStep;
	static int aimAngle = 1024;
	static int[] aimPoint = new int[2];
	static boolean aimDone;
	static boolean aimLocked = true;
	static int shotTimer;
	static int frameTime;

	static int currentMode;
	static int gameMode;
	static int gameMode3;
	static int activePlayer;
	/**
	 * The group of each player: -1 while the table is open, 0 for balls 1-7, 1 for balls 9-15.
	 */
	static int[] answerCounts = { -1, -1 };
	static boolean breakShot;
	static boolean foul;
	static boolean pottedOwn;
	static boolean backToMenu;

	static boolean modeThreeStarted;
	static boolean firstRun;
	static boolean dampCollisions = true;

	static Thread thread;
	/**
	 * The demo's 90 s of play, started on the first rack; time spent paused is not counted.
	 */
	static CountdownTimer timer = new CountdownTimer();
	static byte[] resourcePack;
	static byte[] readBuffer;

	public GameCanvas() {
		setFullScreenMode(true);
		if (balls == null) {
			buildTable();
		}
	}

	/**
	 * Pockets, then segments and jaw points in the order of Actor.updateObstacleMask: each
	 * pocket's 3 segments (its mouth to the outer corners), then the 6 rails.
	 */
	static void buildTable() {
		FixedMath.loadWaveform();
		ballSheet = new SpriteSheet();
		loadResourceIndex("/MDP2/b");
		ballSheet.loadFromBytes(resourceEntry(0), 0);
		unloadResourceIndex();

		int[] p = new int[60];
		for (int i = 0; i < 60; i++) {
			p[i] = TABLE[i] << 13;
		}
		for (int k = 0; k < 6; k++) {
			new Actor(Actor.TYPE_ENEMY).setPosition(p[48 + 2 * k], p[49 + 2 * k]);
			int m1 = 2 * k + 1, m2 = (2 * k + 2) % 12;
			Actor.GLOBAL_POINTS[3 * k] = segment(p, m1, 12 + 2 * k, 24 + k);
			Actor.GLOBAL_POINTS[3 * k + 1] = segment(p, 12 + 2 * k, 13 + 2 * k, 24 + k);
			Actor.GLOBAL_POINTS[3 * k + 2] = segment(p, 13 + 2 * k, m2, 24 + k);
			Actor.GLOBAL_POINTS[18 + k] = segment(p, 2 * k, 2 * k + 1, -1);
		}
		for (int i = 0; i < 12; i++) {
			Actor.LINES128[i] = new Actor(Actor.TYPE_BUMPER);
			Actor.LINES128[i].setPosition(p[2 * i], p[2 * i + 1]);
		}

		balls = new Actor[16];
		for (int i = 0; i < 16; i++) {
			balls[i] = new Actor(Actor.TYPE_PLAYER);
			balls[i].id = i;
			balls[i].animation = new Sprite(ballSheet, 0, 0);
			balls[i].animation.flags |= 0x10000;
			balls[i].animation.setAnimSpeed(i);
		}
		bombSprite = activeSprite = balls[0];
		cue = new Actor(Actor.TYPE_BOMB_ENTITY);
		cursor = new Actor(0);
		cursor.id = 66;
		newGame();
	}

	/**
	 * A segment between points a and b, with its unit normal facing away from point c (a pocket
	 * centre), or from the table centre when c is -1.
	 */
	static Actor segment(int[] p, int a, int b, int c) {
		Actor s = new Actor(Actor.TYPE_PROJECTILE);
		FixedMath.setVecXY(s.cornerA, p[2 * a], p[2 * a + 1]);
		FixedMath.setVecXY(s.cornerB, p[2 * b], p[2 * b + 1]);
		FixedMath.setVecXY(s.centerPos, s.cornerA[1] - s.cornerB[1], s.cornerB[0] - s.cornerA[0]);
		FixedMath.normalizeVec(s.centerPos);
		int[] in = c < 0 ? FixedMath.makeVec2(SPOT_X, MID_Y) : FixedMath.makeVec2(p[2 * c], p[2 * c + 1]);
		FixedMath.subVec(in, s.cornerA);
		if (FixedMath.dotVec(in, s.centerPos) > 0) {
			FixedMath.scaleVec(s.centerPos, -16384);
		}
		return s;
	}

	static void newGame() {
		placeBall(balls[0], SPOT_X, HEAD_Y);
		for (int r = 0, n = 0; r < 5; r++) {
			for (int i = 0; i <= r; i++) {
				placeBall(balls[RACK[n++]], SPOT_X + (2 * i - r) * 58163, FOOT_Y + r * 100762);
			}
		}
		answerCounts[0] = answerCounts[1] = -1;
		activePlayer = 0;
		breakShot = true;
		aimLocked = true;
		aimAngle = 1024;
		turnAim(0);
		endTurn();
		if (!timer.isStarted()) {
			timer.start();
		}
	}

	static void placeBall(Actor b, int x, int y) {
		b.setPosition(x, y);
		b.speed = 0;
		b.bounceVec[0] = b.bounceVec[1] = 0;
		b.chasing = b.done = false;
		b.target = null;
		b.state = 0;
	}

	static void turnAim(int step) {
		aimAngle = (aimAngle + step) & 0xfff;
		aimPoint[0] = FixedMath.sin(aimAngle + 0x400) << 2;
		aimPoint[1] = FixedMath.sin(aimAngle) << 2;
	}

	/**
	 * Back to aiming: the cue stick rests 8.0 behind the cue ball.
	 */
	static void endTurn() {
		currentMode = MODE_AIM;
		modeThreeStarted = false;
		aimDone = false;
		power = 0;
		cue.state = 5;
	}

	static void tick() {
		if (timer.getRemainingMs() <= 0) {
			// the demo is over: play stops, and only the right soft key leaves
			currentMode = MODE_DEMO_OVER;
			return;
		}
		if (currentMode == MODE_POWER) {
			power += powerStep;
			if (power >= 16384 || power <= 0) {
				power = power <= 0 ? 0 : 16384;
				powerStep = -powerStep;
			}
		}
		cue.update();
		if (currentMode == MODE_STRIKE && zoomLevel <= 57344) {
			// the tip has reached the ball
			FixedMath.setVec(bombSprite.moveDir, aimPoint);
			bombSprite.speed = power * SHOT_SPEED;
			aimDone = true;
			modeThreeStarted = true;
			foul = pottedOwn = false;
			currentMode = MODE_ROLL;
		}
		cursor.update();

		Actor.ownerMask = 0;
		for (int i = 0; i < STEPS; i++) {
			Actor.step(STEP);
		}
		for (int i = 0; i < 16; i++) {
			balls[i].animation.update();
		}

		// all balls stopped: the rules of the shot
		if (currentMode == MODE_ROLL && Actor.ownerMask == 0) {
			if (balls[8].chasing) {
				// the 8 pocketed after the group is cleared wins, unless the shot fouls
				if (foul) {
					activePlayer = 1 - activePlayer;
				}
				currentMode = MODE_OVER;
				return;
			}
			if (foul) {
				respot();
			}
			if (foul || !pottedOwn) {
				activePlayer = 1 - activePlayer;
			}
			breakShot = false;
			endTurn();
		}
	}

	/**
	 * Collects what a shot does to the rules. A ball that reaches a pocket is pocketed; the cue
	 * ball pocketed or landed off the table is a foul.
	 */
	static void handleCollision(Actor mover, Actor other) {
		if (currentMode != MODE_ROLL || (other.category & (Actor.TYPE_ENEMY | Actor.TYPE_OBSTACLE_BLOCK)) == 0) {
			return;
		}
		if (mover == bombSprite) {
			foul = true;
		} else if (mover.id == 8) {
			// the 8 loses before the shooter's group is cleared; after that, the shot's end decides
			if (!groupCleared()) {
				activePlayer = 1 - activePlayer;
				currentMode = MODE_OVER;
			}
		} else {
			// the first ball pocketed after the break gives the shooter its group
			if (!breakShot && answerCounts[activePlayer] == -1) {
				answerCounts[activePlayer] = mover.id >> 3;
				answerCounts[1 - activePlayer] = 1 - (mover.id >> 3);
			}
			if (answerCounts[activePlayer] == -1 || answerCounts[activePlayer] == mover.id >> 3) {
				pottedOwn = true;
			}
		}
	}

	static boolean groupCleared() {
		for (int i = 1; i < 16; i++) {
			if (i != 8 && i >> 3 == answerCounts[activePlayer] && !balls[i].chasing) {
				return false;
			}
		}
		return answerCounts[activePlayer] != -1;
	}

	/**
	 * Takes the cue ball out of its pocket and has the cursor carry it to the head spot, or up the
	 * table from it past any ball there.
	 */
	static void respot() {
		Actor b = bombSprite;
		int x = b.posX, y = b.posY;
		placeBall(b, SPOT_X, HEAD_Y);
		while (Actor.isOverlapping(b)) {
			b.move(0, 131072);
		}
		FixedMath.setVecXY(b.cornerA, b.posX, b.posY);
		b.setPosition(x, y);
		aimLocked = false;
		cursor.state = 0;
	}

	protected void keyPressed(int key) {
		if (key == -7) {
			pauseGame();
			GloftMDP2.midlet.notifyDestroyed();
			return;
		}
		synchronized (GameCanvas.class) {
			if (aimKey(key, 8) || key != KEY_NUM5 && getGameAction(key) != FIRE) {
				return;
			}
			if (currentMode == MODE_AIM && aimLocked) {
				currentMode = MODE_POWER;
				powerStep = 656;
			} else if (currentMode == MODE_POWER) {
				// the stick strikes: see Actor.update, state 4
				currentMode = MODE_STRIKE;
				cue.state = 4;
			} else if (currentMode == MODE_OVER) {
				newGame();
			}
		}
	}

	/**
	 * A held left or right key turns the cue faster.
	 */
	protected void keyRepeated(int key) {
		synchronized (GameCanvas.class) {
			aimKey(key, 32);
		}
	}

	boolean aimKey(int key, int step) {
		int action = key == KEY_NUM4 ? LEFT : key == KEY_NUM6 ? RIGHT : getGameAction(key);
		if (action != LEFT && action != RIGHT) {
			return false;
		}
		if (currentMode == MODE_AIM && aimLocked) {
			turnAim(action == LEFT ? step : -step);
		}
		return true;
	}

	public static synchronized void resumeGame2() {
		timer.resume();
		if (thread == null) {
			thread = new Thread(GloftMDP2.game);
			thread.start();
		}
	}

	public static synchronized void pauseGame() {
		timer.pause();
		thread = null;
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			synchronized (GameCanvas.class) {
				if (thread != Thread.currentThread()) {
					return;
				}
				frameTime = (int) (now - last);
				tick();
			}
			last = now;
			repaint();
			try {
				Thread.sleep(FRAME_MS);
			} catch (InterruptedException e) {
			}
		}
	}

	static void releaseClips() {
		pauseGame();
		if (ballSheet != null) {
			ballSheet.releaseFrameData();
		}
	}

	static void clearCache() {
		if (ballSheet != null) {
			ballSheet.releaseBuffers();
		}
		ballSheet = null;
		FixedMath.sineTable = null;
		FixedMath.waveform = null;
	}

	public void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		BTL_CX = w / 2 - 58;
		BTL_CY = h / 2 - 100;
		g.setColor(0x102030);
		g.fillRect(0, 0, w, h);
		g.setColor(0x6b3a1e);
		g.fillRect(BTL_CX + 2, BTL_CY + 3, 112, 195);
		g.setColor(0x0a7a3a);
		g.fillRect(BTL_CX + 11, BTL_CY + 12, 93, 177);
		g.setColor(0);
		for (int k = 0; k < 6; k++) {
			int m1 = 2 * k + 1, a = 12 + 2 * k, b = 13 + 2 * k, m2 = (2 * k + 2) % 12;
			g.fillTriangle(tableX(m1), tableY(m1), tableX(a), tableY(a), tableX(b), tableY(b));
			g.fillTriangle(tableX(m1), tableY(m1), tableX(b), tableY(b), tableX(m2), tableY(m2));
		}

		for (int i = 0; i < 16; i++) {
			if (!balls[i].done) {
				drawBall(g, i, BTL_CX + (balls[i].posX >> 14), BTL_CY - (balls[i].posY >> 14));
				balls[i].animation.render(g);
			}
		}

		int x = BTL_CX + (bombSprite.posX >> 14), y = BTL_CY - (bombSprite.posY >> 14);
		if (currentMode <= MODE_STRIKE && aimLocked) {
			// the aim line runs to the first ball in the way
			int reach = 200 << 14;
			targetSprite = null;
			for (int i = 1; i < 16; i++) {
				int[] d = { balls[i].posX - bombSprite.posX, balls[i].posY - bombSprite.posY };
				int along = FixedMath.dotVec(d, aimPoint);
				int miss = FixedMath.vecLengthSq(d) - (int) ((long) along * along >> 14);
				if (!balls[i].chasing && along > 0 && miss < 802816 && along - FixedMath.sqrtFixed(802816 - miss) < reach) {
					reach = along - FixedMath.sqrtFixed(802816 - miss);
					targetSprite = balls[i];
				}
			}
			int ex = x + (int) ((long) aimPoint[0] * reach >> 28), ey = y - (int) ((long) aimPoint[1] * reach >> 28);
			g.setClip(BTL_CX + 11, BTL_CY + 12, 93, 177);
			g.setColor(0xd0d0d0);
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawLine(x, y, ex, ey);
			g.setStrokeStyle(Graphics.SOLID);
			g.drawArc(ex - 3, ey - 3, 7, 7, 0, 360);
			g.setClip(0, 0, w, h);
			// the cue stick, drawn back from its tip
			g.setColor(0xe8c070);
			for (int i = 0; i < 2; i++) {
				g.drawLine(cue.screenX + i, cue.screenY, cue.screenX + i - (aimPoint[0] * 60 >> 14), cue.screenY + (aimPoint[1] * 60 >> 14));
			}
		}
		if (!aimLocked) {
			g.setColor(0xffffff);
			g.drawArc(cursor.screenX - 6, cursor.screenY - 6, 12, 12, 0, 360);
		}
		if (currentMode == MODE_POWER) {
			g.setColor(0xff4000);
			g.fillRect(BTL_CX + 120, BTL_CY + 189 - (power * 177 >> 14), 6, power * 177 >> 14);
		}

		// the players: the one to shoot in yellow, each with a ball of its group
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		for (int i = 0; i < 2; i++) {
			x = i == 0 ? BTL_CX / 2 : (w + BTL_CX + 116) / 2;
			g.setColor(i == activePlayer ? 0xffff00 : 0x808080);
			g.drawString(currentMode == MODE_OVER && i == activePlayer ? "P" + (i + 1) + " WINS" : "P" + (i + 1), x, BTL_CY + 40, Graphics.TOP | Graphics.HCENTER);
			if (answerCounts[i] != -1) {
				drawBall(g, answerCounts[i] * 8 + 1, x, BTL_CY + 70);
			}
		}
		if (currentMode == MODE_DEMO_OVER) {
			g.setColor(0xffff00);
			g.drawString("DEMO OVER", w / 2, BTL_CY + 90, Graphics.TOP | Graphics.HCENTER);
		}
	}

	static int tableX(int point) {
		return BTL_CX + (TABLE[2 * point] >> 1);
	}

	static int tableY(int point) {
		return BTL_CY - (TABLE[2 * point + 1] >> 1);
	}

	/**
	 * A ball in its colour from Palettes; the stripes 9-15 are white with a band of colour.
	 */
	static void drawBall(Graphics g, int id, int x, int y) {
		g.setColor(id > 8 ? 0xffffff : Palettes.colorsPrimary[id]);
		g.fillArc(x - 3, y - 3, 7, 7, 0, 360);
		if (id > 8) {
			g.setColor(Palettes.colorsPrimary[id]);
			g.fillRect(x - 3, y - 1, 7, 3);
		}
	}

	/**
	 * This game keeps no achievements; only a jump shot, which no key starts, calls this.
	 */
	static void unlockAchievement(int n) {
	}

	/**
	 * Opens a pack in SellaNia's layout: u16 entry count, u32 offsets (the last an end marker),
	 * then the entries, all little-endian.
	 */
	static void loadResourceIndex(String path) {
		try {
			InputStream in = GameCanvas.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			resourcePack = out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static byte[] resourceEntry(int n) {
		int start = 2 + readInt(resourcePack, 0, 2) * 4;
		int from = readInt(resourcePack, 2 + n * 4, 4);
		byte[] entry = new byte[readInt(resourcePack, 6 + n * 4, 4) - from];
		System.arraycopy(resourcePack, start + from, entry, 0, entry.length);
		return entry;
	}

	static int readInt(byte[] data, int at, int bytes) {
		int v = 0;
		for (int i = bytes - 1; i >= 0; i--) {
			v = v << 8 | data[at + i] & 0xFF;
		}
		return v;
	}

	static void readResource(byte[] entry) {
		readBuffer = entry;
	}

	static short[] readShortArray() {
		short[] s = new short[readBuffer.length / 2];
		for (int i = 0; i < s.length; i++) {
			s[i] = (short) readInt(readBuffer, 2 * i, 2);
		}
		return s;
	}

	static byte[] readByteArray() {
		return readBuffer;
	}

	static void clearReadBuffer() {
		readBuffer = null;
	}

	static void unloadResourceIndex() {
		resourcePack = null;
	}

	/**
	 * Collects garbage only in a debug build, which this is not.
	 */
	static void runGcIfDebug() {
	}

	static void drawRgb(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean alpha) {
		g.drawRGB(rgb, offset, scanLength, x, y, width, height, alpha);
	}
}
