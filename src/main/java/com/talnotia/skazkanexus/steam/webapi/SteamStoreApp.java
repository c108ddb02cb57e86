/*
 * What the store's app details say about one app that the badge screen needs: its category ids
 * (29 is trading cards).
 */
package com.talnotia.skazkanexus.steam.webapi;

import java.util.List;

public final class SteamStoreApp {
    public final List<Integer> categories;

    SteamStoreApp(List<Integer> categories) {
        this.categories = List.copyOf(categories);
    }
}
