/*
 * Stand-in for com.sprintpcs.media.Vibrator, a phone maker's device API that no registry serves.
 * It vibrates through Display.vibrate of the running MIDlet's display.
 */
package com.sprintpcs.media;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

public class Vibrator {
	public static void vibrate(int duration) {
		try {
			Display.getDisplay(MIDletBridge.getCurrentMIDlet()).vibrate(duration);
		} catch (Exception e) {
		}
	}
}
