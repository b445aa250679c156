/*
 * MIDlet entry point. The first startApp builds the GameCanvas, shows it and starts its thread,
 * and later calls only show it again; destroyApp restarts the game before exiting.
 */
package GILG;

import javax.microedition.midlet.MIDlet;

public class GloftGILG extends MIDlet {
	public static MIDlet instance;
	public static GameCanvas game;
	boolean needsNotify = false;

	public GloftGILG() {
		instance = this;
	}

	public void startApp() {
		if (game == null) {
			game = new GameCanvas();
			needsNotify = true;
			game.show();
			game.startThread();
		} else if (game != null) {
			game.show();
		}

		// This is set by the first start and by every pause, so showNotify runs once on the
		// following startApp.
		if (needsNotify) {
			if (game != null) {
				game.showNotify();
			}
			needsNotify = false;
		}
	}

	public void pauseApp() {
		if (game != null) {
			game.pause();
		}
		needsNotify = true;
	}

	public void destroyApp(boolean unconditional) {
		if (game != null) {
			game.restart();
		}
		notifyDestroyed();
	}
}
