/*
 * Stand-in for the phone maker's full-screen canvas, which no package registry serves.
 * It is a plain MIDP 2.0 Canvas that asks for full-screen mode; MenuCanvas extends it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
