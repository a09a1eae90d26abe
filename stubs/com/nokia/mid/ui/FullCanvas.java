/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas), which the emulator does not
 * have: a Canvas that uses the whole screen, so that the soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        super();
        setFullScreenMode(true);
    }
}
