/*
 * Keeps one window's screen on through WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON. setAwake
 * adds or clears the flag and only touches the window when the wanted state changes, so it can run
 * on every resume. close clears the flag and lets go of the window; later calls do nothing.
 */
package com.talnotia.skazka.android.awake.system;

import android.view.Window;
import android.view.WindowManager;

/** Screen-awake switch for one window. */
public final class WindowScreenAwakeController implements AutoCloseable {
    private Window window;
    private boolean awake;

    public WindowScreenAwakeController(Window window) {
        this.window = window;
    }

    public void setAwake(boolean awake) {
        Window target = window;
        if (target == null || this.awake == awake) return;
        this.awake = awake;
        if (awake) target.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else target.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void close() {
        setAwake(false);
        window = null;
    }
}
