/*
 * Serves as the MIDlet entry point: the first start builds one full-screen GameScreen, and later
 * lifecycle calls pass resume and pause to it.
 */
package UNOG;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftUNOG extends MIDlet {
	public static MIDlet midlet;
	public static GameScreen game = null;

	public static GloftUNOG instance;

	public GloftUNOG() {
		super();
		instance = this;
		
	}

	public void startApp() {
		if (game == null) {
			midlet = this;
			game = new GameScreen(this, Display.getDisplay(this));
			((GameScreen) game).enterFullScreen();
		}
		game.resumeGame();
	}

	public void pauseApp() {
		game.pauseGame();
	}

	public void destroyApp(boolean unconditional) {
		if (game != null) {
			// Saves the chosen colour and exit flag with mode 0 before the final forced draw.
			GameScreen.manageRecord(0, GameScreen.colorChoice,  GameScreen.exitRequested);
			game.forceDraw();
		}
	}
}
