/*
 * Entry point of the MIDlet. The constructor creates the single game canvas, and startApp shows
 * it, fetching the display only once, then resumes play. pauseApp pauses the game, and destroyApp
 * releases clips and cache before clearing the screen and exiting.
 */
package MDP2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//##################### ENTRY POINT CLASS [CLASS_APP] #################

public final class GloftMDP2 extends MIDlet {

	public GloftMDP2() {
		midlet = this;
		game = new GameCanvas();
	}

	public void startApp() {
		if (display == null) {
			display = Display.getDisplay(this);
			display.setCurrent(game);
		} else {
			display.setCurrent(game);
		}
		GameCanvas.resumeGame2();
	}

	public void pauseApp() {
		GameCanvas.pauseGame();
	}

	public void destroyApp(boolean unconditional) {

		if (game != null) {
			GameCanvas.releaseClips();
			GameCanvas.clearCache();
		}

		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		game = null;
	}

	public static GameCanvas game = null;
	public static Display display = null;
	public static MIDlet midlet = null;
}
