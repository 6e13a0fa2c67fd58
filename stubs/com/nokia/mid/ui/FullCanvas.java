/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves. It is a plain MIDP 2.0
 * Canvas: the game turns full-screen mode on itself and reads the keys through Canvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
}
