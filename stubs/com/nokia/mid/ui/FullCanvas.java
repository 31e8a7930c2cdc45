// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
// members this game calls, handed on to MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen, with no room kept for commands or a title.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
