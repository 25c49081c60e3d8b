// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: a Canvas that takes
// the full screen, so the game runs in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's KEY_ constants, such as KEY_SOFTKEY1, are absent here.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
