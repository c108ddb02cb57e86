/*
 * Returns how far the decor view's bottom extends past the visible bottom minus the inset, clamped
 * at zero; for example, 2400, 2300 and 50 give 150.
 */
package com.talnotia.skazkanexus.core;

public final class UiGeometry {
  private UiGeometry() {}

  public static int bottomSystemOverlap(
      int decorViewBottom, int visibleWindowBottom, int immersiveBottomInset) {
    int reservedBottom = Math.max(0, immersiveBottomInset);
    int visibleBottom = Math.max(0, visibleWindowBottom - reservedBottom);
    return Math.max(0, decorViewBottom - visibleBottom);
  }
}
