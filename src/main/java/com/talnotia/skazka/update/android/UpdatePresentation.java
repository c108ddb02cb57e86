/*
 * What the host application gives the updater: whether public updates are allowed now, the theme
 * palette and remote text snapshot the updater shows its messages in, and (through
 * UpdateConfiguration.Source) the configuration its registry adapter is built from. The
 * application object implements it, so UpdateCoordinator reaches it from any context.
 */
package com.talnotia.skazka.update.android;

import com.talnotia.skazka.android.theme.ThemePalette;

public interface UpdatePresentation extends UpdateConfiguration.Source {
    boolean updatesEnabled();

    ThemePalette updatePalette();

    UpdateText.Snapshot updateTextSnapshot();
}
