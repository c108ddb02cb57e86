/*
 * Parses the route registry from properties text into general routes, product routes and a farm
 * blacklist, each kept as an unmodifiable list. Entries are read by fixed numbered keys, so gaps
 * are allowed and anything past the limits is ignored.
 */
package com.talnotia.skazkanexus.update;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class RuntimeRegistry {
    public final List<RouteEndpoint> routes;
    public final List<RouteEndpoint> productRoutes;
    public final List<Integer> farmBlacklist;
    private RuntimeRegistry(List<RouteEndpoint> routes, List<RouteEndpoint> productRoutes,
                            List<Integer> farmBlacklist) {
        this.routes = List.copyOf(routes);
        this.productRoutes = List.copyOf(productRoutes);
        this.farmBlacklist = List.copyOf(farmBlacklist);
    }
    public static RuntimeRegistry parse(byte[] data) throws Exception {
        Properties p = new Properties();
        try (ByteArrayInputStream in = new ByteArrayInputStream(data)) { p.load(in); }
        ArrayList<RouteEndpoint> routes = new ArrayList<>();
        // Only route.1 to route.16 are read. A missing or blank name skips that slot without
        // ending the loop, so route.1 and route.3 both load when route.2 is absent.
        for (int i = 1; i <= 16; i++) {
            String name = p.getProperty("route." + i + ".name");
            if (name == null || name.isBlank()) continue;
            routes.add(new RouteEndpoint(name.trim(), p.getProperty("route." + i + ".url", "").trim(),
                    Boolean.parseBoolean(p.getProperty("route." + i + ".clientUsable", "false"))));
        }
        ArrayList<RouteEndpoint> productRoutes = new ArrayList<>();
        // Product routes use their own numbering, from 1 to 8; clientUsable counts only when it
        // reads "true".
        for (int i = 1; i <= 8; i++) {
            String name = p.getProperty("product.route." + i + ".name", "");
            if (name.isBlank()) continue;
            productRoutes.add(new RouteEndpoint(name.trim(),
                    p.getProperty("product.route." + i + ".url", "").trim(),
                    Boolean.parseBoolean(p.getProperty(
                            "product.route." + i + ".clientUsable", "false"))));
        }
        ArrayList<Integer> black = new ArrayList<>();
        // Takes comma-separated ids and keeps positive, unique ones in first-seen order. "3, x,
        // 3,-1,7" gives [3, 7], and an empty value gives an empty list.
        for (String raw : p.getProperty("farm.blacklist", "").split(",")) {
            try { int id = Integer.parseInt(raw.trim()); if (id > 0 && !black.contains(id)) black.add(id); }
            catch (NumberFormatException ignored) {}
        }
        return new RuntimeRegistry(routes, productRoutes, black);
    }
}
