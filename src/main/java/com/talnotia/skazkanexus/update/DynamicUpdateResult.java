/*
 * Immutable record of which refresh stages changed something. changed is true if any flag is set,
 * so a release change alone counts. An all-false result means nothing was updated or dynamic
 * updates were off.
 */
package com.talnotia.skazkanexus.update;

public final class DynamicUpdateResult {
    public final boolean regUpdated;
    public final boolean cfgUpdated;
    public final boolean enUpdated;
    public final boolean ruUpdated;
    public final boolean releaseUpdated;

    public DynamicUpdateResult(
            boolean regUpdated,
            boolean cfgUpdated,
            boolean enUpdated,
            boolean ruUpdated,
            boolean releaseUpdated
    ) {
        this.regUpdated = regUpdated;
        this.cfgUpdated = cfgUpdated;
        this.enUpdated = enUpdated;
        this.ruUpdated = ruUpdated;
        this.releaseUpdated = releaseUpdated;
    }

    public boolean changed() { return regUpdated || cfgUpdated || enUpdated || ruUpdated || releaseUpdated; }
}
