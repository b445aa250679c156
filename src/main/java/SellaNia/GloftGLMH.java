/*
 * A launcher MIDlet that hosts three games and a DemoCanvas menu. The static screen fields record
 * which game is active. Each lifecycle call goes to the first non-null screen in the order MDP2,
 * GILG, UNOG, and falls back to the controller when none is set. Each launch method first calls
 * releaseScreens, then builds or reuses that game's screen, wires the game's statics to this
 * MIDlet, and makes the screen current.
 */
package SellaNia;

import GILG.GloftGILG;

import MDP2.GloftMDP2;

import UNOG.GloftUNOG;
import UNOG.GameScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GloftGLMH extends MIDlet {
   public static Image backBuffer = null;
   public static Graphics backGraphics = null;
   public static GloftGLMH instance;
   public static DemoCanvas controller;
   public static boolean active, paused;
   public static volatile boolean ready = false;

   public GloftMDP2 mdp2Game = null;
   public static MDP2.GameCanvas mdp2Screen = null;

   public GloftGILG gilgGame = null;
   public static GILG.GameCanvas gilgScreen = null;

   public GloftUNOG unogGame = null;
   public static GameScreen unogScreen = null;

   static {
      // The 320x240 back buffer is made once when the class loads and is shared through static
      // fields.
      backBuffer = Image.createImage(320, 240);
      backGraphics = backBuffer.getGraphics();
   }

   public GloftGLMH() {
      instance = this;
      controller = new DemoCanvas(this);
   }

   public void startApp() {
      // The checks run in the same priority order as pauseApp and destroyApp, so one active screen
      // gets the whole lifecycle.
      if(mdp2Screen != null) {
        Display.getDisplay(this).setCurrent(mdp2Screen);
        mdp2Screen.resumeGame2();
      } else if(gilgScreen != null) {
        // Setting the screen that is already current would queue a hideNotify after onShow.
        if (Display.getDisplay(this).getCurrent() != gilgScreen)
        Display.getDisplay(this).setCurrent(gilgScreen);
        gilgScreen.onShow();

      } else if(unogScreen != null) {
         unogScreen.resumeGame();
      } else {
         controller.resume();
      }
   }
   
   public void pauseApp() {
      // Any exception thrown while pausing is dropped.
      try {
         if(mdp2Screen != null) {
            mdp2Screen.pauseGame();
            // Only the MDP2 branch reports the pause to the platform and sets the paused flag.
            notifyPaused();
            paused = true;
         } else if(gilgScreen != null) {
            gilgScreen.onHide();
            System.out.println("pause");
         } else if(unogScreen != null) {
            unogScreen.pauseGame();
         } else {
            controller.pause();
         }
      } catch (Exception exception) {

      }
   }

    
   public void destroyApp(boolean unconditional) {
      try {
      if(mdp2Screen != null) {
        if (Display.getDisplay((MIDlet)this) != null) {
            Display.getDisplay((MIDlet)this).setCurrent(null);
        }
         notifyDestroyed();
      } else if(gilgScreen != null) {
        System.out.println("start");
        Display.getDisplay((MIDlet)this).setCurrent(null);
         notifyDestroyed();
      } else if(unogScreen != null) {
        System.out.println("start");
        Display.getDisplay((MIDlet)this).setCurrent(null);
         notifyDestroyed();
      } else {
         // With no game screen set, exit goes through exitApp, which also releases the controller.
         exitApp();
      }
      } catch(Exception e) {
          
      }
   }
   
    /**
     * Only the first non-null of mdp2Screen, gilgScreen and controller is cleared, and unogScreen
     * is never cleared here. The controller is quit only when neither the MDP2 nor the GILG screen
     * is set.
     */
    void releaseScreens() {
        if (mdp2Screen != null) {
            mdp2Screen = null;
        } else if (gilgScreen != null) {
            gilgScreen = null;
        } else if (controller != null) {
            controller.quit();
            controller = null;
        }
        System.gc();
    }
   
    public void launchMdp2() {
        try {
            releaseScreens();
            paused = false;
            // releaseScreens has just cleared mdp2Screen, so each launch builds a new canvas.
            if (mdp2Screen == null) {
                mdp2Screen = new MDP2.GameCanvas();
                MDP2.GloftMDP2.game = mdp2Screen;
                MDP2.GloftMDP2.display = Display.getDisplay(this);
                MDP2.GloftMDP2.midlet = this;
        	}
            
            Display.getDisplay((MIDlet)this).setCurrent(mdp2Screen);
            mdp2Screen.resumeGame2();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void launchGilg() {
        releaseScreens();
        gilgScreen = new GILG.GameCanvas();
        // Both statics point the GILG code at this launcher, so it uses this MIDlet for display
        // and exit.
        GILG.GameCanvas.gameApp = this;
        GILG.GloftGILG.instance = this;

        Display.getDisplay((MIDlet)this).setCurrent(gilgScreen);
        // The canvas is run on its own thread, which is stored in a GILG static.
        GILG.GameCanvas.gameThread = new Thread(gilgScreen);
        GILG.GameCanvas.gameThread.start();
    }
   
    public void launchUnog() {
        releaseScreens();
        // releaseScreens leaves unogScreen in place, so the screen is built and shown only on the
        // first launch; later launches only resume it.
        if (unogScreen == null) {
            unogScreen = new GameScreen(this, Display.getDisplay((MIDlet)this));
            GloftUNOG.game = unogScreen;
            GloftUNOG.midlet = this;
            Display.getDisplay((MIDlet)this).setCurrent(unogScreen);
            unogScreen.enterFullScreen();
        }
        unogScreen.resumeGame();
    }
    
    public void exitApp() {
        // The flag is set before releaseScreens, which may quit the controller.
        controller.quitting = true;
        releaseScreens();
        notifyDestroyed();
    }
}
