/*
 * Claims a free promotional package for one app by checking ownership, the app's details, the
 * package's contents and price, and the live store page, and only then asking the gateway to add
 * the free license. A failed check throws an IOException whose message is a short code. The
 * shouldContinue supplier is polled before any request, just before the license call and right
 * after it.
 */
package com.talnotia.skazkanexus.core;

import com.talnotia.skazkanexus.net.SimpleJson;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

public final class FreePromotionClaim {
  private FreePromotionClaim() {}

  /**
   * True only when the page has both this package's promotion heading with its "Free to keep" line
   * and its free-license form with subid equal to packageId; the closing quote after the id keeps
   * 12 from matching 123.
   */
  public static boolean confirmed(String html, int packageId) {
    if (packageId <= 0) return false;
    String title = "<h2\\b[^>]*id=\"game_area_purchase_section_add_to_cart_title_" + packageId
        + "\"[^>]*>[\\s\\S]*?</h2>\\s*<p\\b[^>]*class=\"game_purchase_discount_quantity[^\"]*\"[^>]*>\\s*Free to keep when you get it before\\s+";
    String form = "<form\\b[^>]*name=\"add_to_cart_" + packageId + "\"[^>]*action=\"https://store\\.steampowered\\.com/freelicense/addfreelicense/\"[^>]*>[\\s\\S]*?<input[^>]*name=\"subid\"[^>]*value=\""
        + packageId + "\"[^>]*>[\\s\\S]*?</form>";
    return Pattern.compile(title, Pattern.CASE_INSENSITIVE).matcher(html).find()
        && Pattern.compile(form, Pattern.CASE_INSENSITIVE).matcher(html).find();
  }

  public static FreeDlcClaim.Result claim(
      Gateway gateway, int appId, int packageId, BooleanSupplier shouldContinue)
      throws IOException {
    if (appId <= 0 || packageId <= 0 || !shouldContinue.getAsBoolean())
      throw new IOException("promotion_cancelled");
    Set<Integer> owned = gateway.ownedApps();
    if (owned.contains(appId)) return FreeDlcClaim.Result.ALREADY_OWNED;
    Map<?, ?> app = data(gateway.appDetails(appId), appId);
    // The response must describe this exact app, and that app must not still be marked coming
    // soon.
    if (number(app.get("steam_appid")) != appId || Boolean.TRUE.equals(map(app.get("release_date")).get("coming_soon")))
      throw new IOException("promotion_app_invalid");
    String type = String.valueOf(app.get("type"));
    if (!type.equals("game") && !type.equals("dlc")) throw new IOException("promotion_type_invalid");
    // A DLC is claimable only if its base game is already owned; a missing fullgame appid becomes
    // -1.
    if (type.equals("dlc")
        && !owned.contains(number(map(app.get("fullgame")).get("appid")))) {
      throw new IOException("promotion_base_not_owned");
    }

    Map<?, ?> subscription = data(gateway.packageDetails(packageId), packageId);
    Object appsValue = subscription.get("apps");
    if (!(appsValue instanceof List<?> apps) || apps.isEmpty()) {
      throw new IOException("promotion_package_invalid");
    }
    boolean contains = false;
    // Every other app in the package must already be owned, so the claim adds nothing beyond
    // appId.
    for (Object value : apps) {
      int id = number(map(value).get("id"));
      if (id == appId) contains = true;
      else if (id <= 0 || !owned.contains(id))
        throw new IOException("promotion_package_extra_apps");
    }
    Map<?, ?> price = map(subscription.get("price"));
    // An absent price object counts as free; otherwise the final price must be exactly 0.
    if (!contains || (!price.isEmpty() && number(price.get("final")) != 0)) {
      throw new IOException("promotion_package_paid");
    }

    if (!confirmed(gateway.storePage(appId), packageId)) throw new IOException("promotion_ended");
    if (!shouldContinue.getAsBoolean()) throw new IOException("promotion_cancelled");
    gateway.addFreeLicense(packageId);
    // Once the license call has run, a cancel no longer throws; the claim is reported UNCONFIRMED
    // without rechecking ownership.
    if (!shouldContinue.getAsBoolean()) return FreeDlcClaim.Result.UNCONFIRMED;
    return gateway.ownedApps().contains(appId)
        ? FreeDlcClaim.Result.ADDED
        : FreeDlcClaim.Result.UNCONFIRMED;
  }

  /**
   * Reads the entry keyed by the id's decimal text and returns its data map, or an empty map if
   * data is missing. Parser RuntimeExceptions become promotion_data_invalid, and a success flag
   * that is not true throws promotion_data_unavailable.
   */
  private static Map<?, ?> data(String json, int id) throws IOException {
    try {
      Map<?, ?> entry = map(SimpleJson.object(json).get(Integer.toString(id)));
      if (!Boolean.TRUE.equals(entry.get("success"))) {
        throw new IOException("promotion_data_unavailable");
      }
      return map(entry.get("data"));
    } catch (RuntimeException exception) {
      throw new IOException("promotion_data_invalid", exception);
    }
  }

  private static Map<?, ?> map(Object value) {
    return value instanceof Map<?, ?> map ? map : Collections.emptyMap();
  }

  /**
   * Whole, finite, non-negative numbers up to Integer.MAX_VALUE pass, so 42.0 gives 42 but 4.5
   * gives -1; anything else is parsed as text, so null gives -1.
   */
  private static int number(Object value) {
    if (value instanceof Number number) {
      double exact = number.doubleValue();
      if (!Double.isFinite(exact)
          || exact < 0
          || exact > Integer.MAX_VALUE
          || exact != Math.floor(exact)) return -1;
      return (int) exact;
    }
    try {
      return Integer.parseInt(String.valueOf(value));
    } catch (Exception exception) {
      return -1;
    }
  }

  public interface Gateway extends FreeDlcClaim.Gateway {
    String storePage(int appId) throws IOException;
  }
}
