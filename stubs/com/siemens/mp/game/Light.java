/*
 * Stand-in for the Siemens phone's backlight (com.siemens.mp.game.Light), a device that no
 * registry serves: it keeps the state and prints each change on standard output.
 */
package com.siemens.mp.game;

/**
 * Keeps a flag and prints; the phone's class switches the backlight.
 */
public class Light {
	private static boolean on = false;

	public static void setLightOn() {
		set(true);
	}

	public static void setLightOff() {
		set(false);
	}

	private static synchronized void set(boolean state) {
		if (on != state)
			System.out.println(state ? "Light on" : "Light off");
		on = state;
	}
}
