/*
 * Fixes the route preference order that RouteSelector scans; displayChain joins the same list with
 * arrows.
 */
package com.talnotia.skazkanexus.core;

import java.util.List;

public final class RoutePolicy {
  private static final List<String> ORDER =
      List.of("SERVER", "LEGACY_SERVER", "VPN_A", "VPN_B", "CLOUDFLARE", "VERCEL");

  private RoutePolicy() {}

  public static List<String> order() {
    return ORDER;
  }

  public static String displayChain() {
    return String.join(" → ", ORDER);
  }
}
