// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
// members this game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Drawing with a manipulation: 90, 180 and 270 turn the image counter-clockwise by that many
 * degrees before it is placed at (x, y) by the anchor.
 */
public interface DirectGraphics {

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
