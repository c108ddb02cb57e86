/*
 * Parses and checks Steam store records for a DLC that should be free to claim. parse reads the
 * app record and requires a released, free DLC with the requested id and a base game. It picks the
 * first package that is a free license at zero price. verifyPackage then checks that the package
 * record contains the DLC, only otherwise-owned apps, and no price. The helpers turn malformed
 * JSON into empty maps, empty lists or -1, so bad fields fail these checks instead of throwing.
 */
package com.talnotia.skazkanexus.core;

import com.talnotia.skazkanexus.net.SimpleJson;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FreeDlcOffer {
    public final int appId, baseAppId, packageId;

    private FreeDlcOffer(int appId, int baseAppId, int packageId) {
        this.appId = appId; this.baseAppId = baseAppId; this.packageId = packageId;
    }

    public static FreeDlcOffer parse(String response, int appId) throws IOException {
        Map<?, ?> data = data(response, appId);
        // A missing release_date passes, because map() yields an empty map whose coming_soon is
        // absent.
        if (!"dlc".equals(data.get("type")) || !Boolean.TRUE.equals(data.get("is_free")) || integer(data.get("steam_appid")) != appId || Boolean.TRUE.equals(map(data.get("release_date")).get("coming_soon")))
            throw new IOException("dlc_not_free");
        int baseAppId = integer(map(data.get("fullgame")).get("appid"));
        if (baseAppId <= 0) throw new IOException("dlc_base_missing");
        // Groups and subs are scanned in order, and the first qualifying package wins.
        for (Object group : list(data.get("package_groups"))) for (Object sub : list(map(group).get("subs"))) {
            Map<?, ?> item = map(sub);
            int packageId = integer(item.get("packageid"));
            if (packageId > 0 && Boolean.TRUE.equals(item.get("is_free_license")) && integer(item.get("price_in_cents_with_discount")) == 0)
                return new FreeDlcOffer(appId, baseAppId, packageId);
        }
        throw new IOException("dlc_free_license_unavailable");
    }

    public void verifyPackage(String response, Set<Integer> ownedApps) throws IOException {
        Map<?, ?> data = data(response, packageId);
        boolean includesTarget = false;
        List<?> apps = list(data.get("apps"));
        if (apps.isEmpty()) throw new IOException("dlc_package_unverified");
        for (Object app : apps) {
            int id = integer(map(app).get("id"));
            if (id == appId) includesTarget = true;
            else if (id <= 0 || !ownedApps.contains(id)) throw new IOException("dlc_package_extra_apps");
        }
        if (!includesTarget) throw new IOException("dlc_package_mismatch");
        Map<?, ?> price = map(data.get("price"));
        // A missing price object passes. A present one must have final equal to 0, and a missing
        // final reads as -1 and is rejected.
        if (!price.isEmpty() && integer(price.get("final")) != 0)
            throw new IOException("dlc_package_paid");
    }

    private static Map<?, ?> data(String response, int id) throws IOException {
        try {
            // The response is keyed by the id as a string, for example "440" at the top level.
            Map<?, ?> root = map(SimpleJson.object(response).get(Integer.toString(id)));
            if (!Boolean.TRUE.equals(root.get("success"))) throw new IOException("dlc_data_unavailable");
            Map<?, ?> data = map(root.get("data"));
            if (data.isEmpty()) throw new IOException("dlc_data_missing");
            return data;
        } catch (RuntimeException exception) { throw new IOException("dlc_data_invalid", exception); }
    }

    private static Map<?, ?> map(Object value) { return value instanceof Map<?, ?> map ? map : Map.of(); }
    private static List<?> list(Object value) { return value instanceof List<?> list ? list : List.of(); }
    /**
     * Numbers must be non-negative whole values: 3.0 gives 3 and 2.5 gives -1. Other values go
     * through Integer.parseInt on their string form, so "-5" yields -5 and null (as "null") yields
     * -1.
     */
    private static int integer(Object value) {
        if (value instanceof Number number) {
            double parsed = number.doubleValue();
            return Double.isFinite(parsed) && parsed >= 0 && parsed <= Integer.MAX_VALUE
                && parsed == Math.floor(parsed) ? (int) parsed : -1;
        }
        try { return Integer.parseInt(String.valueOf(value)); } catch (Exception ignored) { return -1; }
    }
}
