/*
 * Stand-in for the PlayHaven SDK: PlayHavenException. A plain replacement written from its
 * callers (bfgPlacementsInternal).
 */
package com.playhaven.android;

/** Error raised by the PlayHaven stand-in (configuration or content failure). */
public class PlayHavenException extends Exception {

	private static final long serialVersionUID = 1L;

	public PlayHavenException(String message) {
		super(message);
	}
}
