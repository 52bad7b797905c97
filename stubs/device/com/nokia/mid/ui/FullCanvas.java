package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: only the members
 * the game uses. The soft key codes are the ones MicroEmulator sends for its soft buttons.
 */
public abstract class FullCanvas extends Canvas {
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
