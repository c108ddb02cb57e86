/*
 * The screen-awake modes a window can be in: READY lets the screen turn off as usual, ON_INFINITE
 * keeps it on for as long as the window is in the foreground.
 */
package com.talnotia.skazka.android.awake;

/** Screen-awake modes. */
public enum ScreenAwakeState { READY, ON_INFINITE }
