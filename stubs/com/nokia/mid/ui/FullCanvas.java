// Stand-in for Nokia's FullCanvas (Nokia UI API), which no registry serves: a Canvas that takes
// the whole display.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub declares none of its key constants, such as KEY_SOFTKEY1.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
