/*
 * Stand-in for com.sprintpcs.media.Player, a phone maker's device API that no registry serves.
 * It plays one Clip at a time through MMAPI (javax.microedition.media.Manager).
 */
package com.sprintpcs.media;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

public class Player {
	private static javax.microedition.media.Player current;

	public static void play(Clip clip, int repeat) {
		stop();
		try {
			current = Manager.createPlayer(new ByteArrayInputStream(clip.data), clip.type);
			current.setLoopCount(repeat > 0 ? repeat + 1 : 1);
			current.start();
		} catch (Exception e) {
			current = null;
		}
	}

	public static void stop() {
		if (current != null) {
			try {
				current.close();
			} catch (Exception e) {
			}
			current = null;
		}
	}

	public static void pause() {
		if (current != null) {
			try {
				current.stop();
			} catch (Exception e) {
			}
		}
	}
}
