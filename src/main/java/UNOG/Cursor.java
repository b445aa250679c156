/*
 * UNOG's animation player and sound manager, written from the calls of GameScreen, Actor, Board
 * and Effects. An instance plays one animation of a Sprite at a position; the static part plays
 * the sounds of a pack through MMAPI (javax.microedition.media), one Player per channel.
 */
package UNOG;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Cursor {
	public Sprite sprite;
	public int x, y;
	/** The animation playing, or -1 when idle. */
	private int anim = -1;
	/** Loops left; -1 plays forever. */
	private int loops;
	private int frame;
	private int frameMs;
	private boolean finished;

	public Cursor() {
	}

	public Cursor(Sprite sprite, int x, int y) {
		this.sprite = sprite;
		this.x = x;
		this.y = y;
	}

	public void setSprite(Sprite sprite) {
		this.sprite = sprite;
	}

	/** Starts animation anim (-1: none) for loops loops (-1: forever). */
	public void setAnimation(int anim, int loops) {
		this.anim = anim;
		this.loops = loops;
		frame = 0;
		frameMs = 0;
		finished = anim < 0;
	}

	public void setState(int anim, int loops) {
		setAnimation(anim, loops);
	}

	public void setFrame(int anim, int loops) {
		setAnimation(anim, loops);
	}

	public int getAnimation() {
		return anim;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setLocation(int x, int y) {
		setPosition(x, y);
	}

	/** True once the last loop of the animation has played. */
	public boolean isFinished() {
		return finished;
	}

	/** Advances the animation by ms milliseconds. */
	public void update(int ms) {
		if (anim < 0 || finished || sprite == null) {
			return;
		}
		int count = sprite.frameCount(anim);
		if (count == 0) {
			finished = loops >= 0;
			return;
		}
		frameMs += ms;
		while (!finished && frameMs >= sprite.frameDuration(anim, frame)) {
			frameMs -= sprite.frameDuration(anim, frame);
			if (++frame >= count) {
				if (loops > 0 && --loops == 0) {
					frame = count - 1;
					finished = true;
				} else {
					frame = 0;
				}
			}
		}
	}

	public void tick(int ms) {
		update(ms);
	}

	public void setHighlight(int ms) {
		update(ms);
	}

	/** Advances by one frame of the game. */
	public void update() {
		update(BaseCanvas.frameTime);
	}

	public void paint(Graphics g) {
		if (sprite != null && anim >= 0) {
			sprite.draw(g, anim, frame, x, y, 0);
		}
	}

	/** Draws the current frame on the screen; the callers advance it with update or tick. */
	public void paint() {
		paint(BaseCanvas.graphics);
	}

	public void draw() {
		paint();
	}

	public void refresh() {
		paint();
	}

	public void advance() {
		paint();
	}

	public void render() {
		paint();
	}

	// Sound: one Player per channel.

	private static byte[][] sounds = new byte[0][];
	private static Player[] players = new Player[4];
	private static int[] playingIds = { -1, -1, -1, -1 };
	private static int volume = 100;

	public static void initSounds(int count) {
		sounds = new byte[count][];
	}

	public static void setVolume(int percent) {
		volume = percent;
	}

	/** Sound id is entry id of the pack. */
	public static void loadSound(String pack, int id) {
		BaseCanvas.openPack(pack);
		sounds[id] = BaseCanvas.readPackData(id);
		BaseCanvas.closePack();
	}

	/** Loads sound id unless it is loaded. */
	public static void loadSounds(String pack, int id) {
		if (sounds[id] == null) {
			loadSound(pack, id);
		}
	}

	/** Plays sound id on channel, loops times (-1: forever), at volume percent of the set volume. */
	public static void play(int channel, int id, int loops, int percent, int priority) throws Exception {
		stop(channel);
		if (id < 0 || id >= sounds.length || sounds[id] == null) {
			return;
		}
		byte[] data = sounds[id];
		String type = data.length > 3 && data[0] == 'R' && data[1] == 'I' ? "audio/x-wav" : "audio/midi";
		Player p = Manager.createPlayer(new ByteArrayInputStream(data), type);
		p.realize();
		p.setLoopCount(loops);
		VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
		if (vc != null) {
			vc.setLevel(volume * percent / 100);
		}
		players[channel] = p;
		playingIds[channel] = id;
		p.start();
	}

	public static void stop(int channel) {
		Player p = players[channel];
		players[channel] = null;
		playingIds[channel] = -1;
		if (p != null) {
			try {
				p.stop();
			} catch (Exception e) {
			}
			p.close();
		}
	}

	/** Stops each channel that plays sound id. */
	public static void stopSound(int id) {
		for (int i = 0; i < players.length; i++) {
			if (playingIds[i] == id) {
				stop(i);
			}
		}
	}

	public static void stopAll() {
		for (int i = 0; i < players.length; i++) {
			stop(i);
		}
	}

	public static boolean isPlaying(int channel) {
		return players[channel] != null && players[channel].getState() == Player.STARTED;
	}

	public static int getPlayingId(int channel) {
		return isPlaying(channel) ? playingIds[channel] : -1;
	}

	/** Makes the loaded sounds of the group (a channel) ready to start at once. */
	public static void startGroup(int channel) {
		if (players[channel] != null) {
			try {
				players[channel].prefetch();
			} catch (Exception e) {
			}
		}
	}

	/** Once a frame: frees the players whose sound has ended. */
	public static void updateAll() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null && players[i].getState() != Player.STARTED) {
				stop(i);
			}
		}
	}
}
