/*
 * Stand-in for com.sprintpcs.media.Clip, a phone maker's device API that no registry serves.
 * It only holds the sound's bytes and MIME type; Player plays it through MMAPI.
 */
package com.sprintpcs.media;

public class Clip {
	final byte[] data;
	final String type;

	public Clip(byte[] data, String type, int priority, int vibration) {
		this.data = data;
		this.type = type;
	}
}
