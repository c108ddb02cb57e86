/*
 * Rules over ScreenAwakeState: which modes count as running, that is, hold the screen on.
 */
package com.talnotia.skazka.android.awake;

/** Decides whether a screen-awake mode keeps the screen on. */
public final class ScreenAwakeStateMachine {
    private ScreenAwakeStateMachine() {}

    /** ON_INFINITE is running; READY, and null, are not. */
    public static boolean isRunning(ScreenAwakeState state) {
        return state == ScreenAwakeState.ON_INFINITE;
    }
}
