/*
 * The result of one badge-page scan for games with card drops left: whether it reached the last
 * page, how many pages it read, and the app ids it found with drops remaining, in page order.
 */
package com.talnotia.skazkanexus.farm;

import java.util.List;

public final class CardDropDiscoveryResult {
    public final boolean completed;
    public final int pagesScanned;
    public final List<Integer> targets;

    public CardDropDiscoveryResult(boolean completed, int pagesScanned, List<Integer> targets) {
        this.completed = completed;
        this.pagesScanned = pagesScanned;
        this.targets = List.copyOf(targets);
    }
}
