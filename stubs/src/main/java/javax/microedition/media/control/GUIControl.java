/*
 * Stand-in for the JSR-135 interface javax.microedition.media.control.GUIControl (not in microemu-midp 2.0.4),
 * the base of VideoControl. On the class path ahead of microemu-midp.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
