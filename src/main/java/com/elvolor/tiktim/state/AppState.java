package com.elvolor.tiktim.state;

/**
 * Holds the state of the app
 */
public class AppState {

	/**
	 * Static flag shared across the process; it starts false and returns to false whenever the
	 * process restarts.
	 */
	public static boolean ready = false;
}
