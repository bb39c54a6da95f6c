// stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
// only the members the game calls, done with MIDP 2.0
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
