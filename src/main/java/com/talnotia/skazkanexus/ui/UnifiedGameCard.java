/*
 * Builds a clickable card view for one game entirely in code: a LinearLayout holding a tinted
 * placeholder image that the media client loads the game's 460x215 preview into, followed by a
 * vertical text column. The two shorter create overloads fill in expandable=false and the palette
 * from ThemePreferences, and both end in the full overload. Mode picks the text: LIBRARY shows
 * playtime, drop and achievement signals and an optional price summary, while STORE shows type,
 * release date and platforms, a discount badge and price line, and owned stats. The private
 * helpers turn raw entity fields into display strings, using dashes or the unknown string for
 * missing or negative values.
 */
package com.talnotia.skazkanexus.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.game.UnifiedGameEntity;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.prices.PriceSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Shared card for one game, used by Library and Store. */
public final class UnifiedGameCard {
    /**
     * Chooses which text rows the card shows and the compact art size: 112x64 dp for LIBRARY,
     * 116x68 dp for STORE.
     */
    public enum Mode { LIBRARY, STORE }

    /**
     * Holds only static factories, so no instances are created.
     */
    private UnifiedGameCard() { }

    public static View create(Context context, UnifiedGameEntity game, Mode mode,
                              NexusMediaClient mediaClient, View.OnClickListener listener) {
        // Defaults to the compact, side-by-side layout.
        return create(context, game, mode, mediaClient, listener, false);
    }

    public static View create(Context context, UnifiedGameEntity game, Mode mode,
                              NexusMediaClient mediaClient, View.OnClickListener listener,
                              boolean expandable) {
        // Uses the palette that ThemePreferences gives for this context.
        return create(context, game, mode, mediaClient, listener, expandable, ThemePreferences.palette(context));
    }

    /**
     * Renders one game in the shared catalogue visual language. When expandable,
     * the artwork sits above the text instead of beside it.
     */
    public static View create(Context context, UnifiedGameEntity game, Mode mode,
                              NexusMediaClient mediaClient, View.OnClickListener listener,
                              boolean expandable, ThemePalette palette) {
        // A null palette fails here at once, before any view is built.
        Objects.requireNonNull(palette);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(expandable ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(dp(context, 11), dp(context, 10), dp(context, 12), dp(context, 10));
        ImageView art = new ImageView(context);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The nav icon, tinted in the secondary surface colour, is what the view shows before the
        // media client loads into it.
        art.setImageResource(R.drawable.ic_nav_cards);
        art.setImageTintList(ColorStateList.valueOf(palette.onSurfaceSecondary));
        NexusDesignSystem.styleSurface(context, art, palette, 14);
        int artWidth = expandable ? LinearLayout.LayoutParams.MATCH_PARENT
                : dp(context, mode == Mode.LIBRARY ? 112 : 116);
        int compactArtHeight = mode == Mode.LIBRARY ? 64 : 68;
        // Expanded artwork keeps the 460x215 preview aspect ratio across the column width.
        int artHeight = expandable
                ? Math.max(64, ((context.getResources().getConfiguration().screenWidthDp - 40)
                / CatalogViews.columns(context, false) - 24) * 215 / 460)
                : compactArtHeight;
        // artHeight is in dp and converted here; for example, a 400 dp screen with 2 columns gives
        // (360/2 − 24) × 215 / 460 = 72 after integer division, and the result never drops below
        // 64.
        LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(
                artWidth, dp(context, artHeight));
        // The margin separates art from text: to the right in the horizontal row, below the art in
        // the vertical stack.
        artParams.rightMargin = expandable ? 0 : dp(context, 12);
        artParams.bottomMargin = expandable ? dp(context, 8) : 0;
        root.addView(art, artParams);
        // A delivery reference takes priority over the fallback origin; both loads use the same
        // cache key built from appId and request 460x215, so appId 730 gives key unified-game:730.
        if (!game.previewDeliveryRef.isBlank()) {
            mediaClient.loadDelivery(art, game.previewDeliveryRef,
                    "unified-game:" + game.appId, 460, 215);
        } else {
            mediaClient.loadPreview(art, game.fallbackOrigin,
                    "unified-game:" + game.appId, 460, 215);
        }

        NexusDesignSystem.Tokens tokens = NexusDesignSystem.tokens(context, palette);
        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        // Wishlisted games get a star prefix; the title wraps to two lines and then ends with an
        // ellipsis.
        TextView title = text(context, (game.wishlisted ? "★ " : "") + game.name,
                15, tokens.textPrimary, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        if (mode == Mode.LIBRARY) {
            // Playtime minutes are split into hours and minutes, so 125 gives 2 and 5.
            add(text, text(context, context.getString(R.string.library_game_playtime,
                    game.playtimeMinutes / 60L, game.playtimeMinutes % 60L),
                    12, tokens.textSecondary, false), 4);
            add(text, text(context, context.getString(R.string.library_game_signals,
                    drops(context, game), achievements(context, game)),
                    11, tokens.textSecondary, false), 3);
            // The price row appears only when hasPrice() holds; price() adds historical-low and
            // discount text.
            if (game.hasPrice()) {
                add(text, text(context, price(context, game), 12, tokens.textSecondary, true), 4);
            }
        } else {
            // A blank release date becomes an em dash, so the meta format always receives three
            // values.
            add(text, text(context, context.getString(R.string.store_product_meta,
                    type(context, game.productType),
                    game.releaseDate.isBlank() ? "—" : game.releaseDate,
                    platforms(context, game.platforms)),
                    11, tokens.textSecondary, false), 4);
            LinearLayout priceLine = new LinearLayout(context);
            priceLine.setGravity(Gravity.CENTER_VERTICAL);
            // The badge appears only for positive discounts; zero or negative values show the
            // price alone.
            if (game.discountPercent > 0) {
                TextView discount = text(context, "−" + game.discountPercent + "%",
                        14, tokens.accent, true);
                discount.setPadding(dp(context, 7), dp(context, 5), dp(context, 7), dp(context, 5));
                NexusDesignSystem.styleSurface(context, discount, palette, 10);
                // -2 is WRAP_CONTENT, so the badge sizes itself to its text.
                LinearLayout.LayoutParams vote = new LinearLayout.LayoutParams(-2, -2);
                vote.rightMargin = dp(context, 8);
                priceLine.addView(discount, vote);
            }
            // Zero width with weight 1 lets the price fill whatever space the optional badge
            // leaves.
            priceLine.addView(text(context, storePrice(context, game), 14, tokens.textPrimary, true),
                    new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            priceParams.topMargin = dp(context, 6);
            text.addView(priceLine, priceParams);
            // Owned store entries repeat the library stats in one line: hours, minutes, drops and
            // achievements.
            if (game.owned) {
                add(text, text(context, context.getString(R.string.unified_game_owned,
                        game.playtimeMinutes / 60L, game.playtimeMinutes % 60L,
                        drops(context, game), achievements(context, game)),
                        11, tokens.textSecondary, false), 4);
            }
        }
        // In compact mode the text column gets zero width and weight 1, filling the space beside
        // the art; expanded, it spans the full width with no weight.
        root.addView(text, new LinearLayout.LayoutParams(expandable
                ? LinearLayout.LayoutParams.MATCH_PARENT : 0,
                LinearLayout.LayoutParams.WRAP_CONTENT, expandable ? 0 : 1));
        root.setClickable(true);
        root.setFocusable(true);
        root.setOnClickListener(listener);
        // The accessibility text names the game and its AppID; the card's signal colour is cyan
        // for owned games and blue otherwise.
        root.setContentDescription(game.name + ", AppID " + game.appId);
        NexusDesignSystem.styleGameCard(context, root, palette,
                game.owned ? tokens.signalCyan : tokens.signalBlue);
        return root;
    }

    /**
     * Bold uses the sans-serif-medium family instead of a bold style; the size is in sp.
     */
    private static TextView text(Context c, String s, int sp, int color, boolean bold) {
        TextView v = new TextView(c); v.setText(s); v.setTextSize(sp); v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return v;
    }

    /**
     * Adds a full-width row (-1 is MATCH_PARENT) with its top gap given in dp.
     */
    private static void add(LinearLayout p, TextView t, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(p.getContext(), topDp); p.addView(t, lp);
    }

    /**
     * A negative drop count means unknown, so -1 shows the unknown string; zero and above print as
     * numbers.
     */
    private static String drops(Context c, UnifiedGameEntity g) {
        return g.dropsRemaining < 0 ? c.getString(R.string.library_signal_unknown)
                : Integer.toString(g.dropsRemaining);
    }

    /**
     * A negative total shows unknown and a zero total shows 0; otherwise negative unlocked counts
     * clamp to 0, so -3 of 10 gives 0/10.
     */
    private static String achievements(Context c, UnifiedGameEntity g) {
        if (g.achievementsTotal < 0) return c.getString(R.string.library_signal_unknown);
        if (g.achievementsTotal == 0) return "0";
        return Math.max(0, g.achievementsUnlocked) + "/" + g.achievementsTotal;
    }

    /**
     * Only the statuses free and priced are recognised; any other value, including null, shows the
     * unpriced string.
     */
    private static String storePrice(Context c, UnifiedGameEntity g) {
        if ("free".equals(g.priceStatus)) return c.getString(R.string.store_product_free);
        if (!"priced".equals(g.priceStatus)) return c.getString(R.string.store_product_unpriced);
        return formatPrice(g.currentPrice, g.currency);
    }

    /**
     * A historical low of zero or less shows a dash; a positive discount appends the discount text
     * after a middle dot.
     */
    private static String price(Context c, UnifiedGameEntity g) {
        if ("free".equals(g.priceStatus)) return c.getString(R.string.store_product_free);
        if (!"priced".equals(g.priceStatus)) return c.getString(R.string.store_product_unpriced);
        String lowest = g.historicalLow > 0 ? formatPrice(g.historicalLow, g.currency) : "—";
        String label = c.getString(R.string.store_product_price,
                formatPrice(g.currentPrice, g.currency), lowest);
        return g.discountPercent > 0
                ? label + " · " + c.getString(R.string.store_product_discount, g.discountPercent)
                : label;
    }

    /**
     * Case and surrounding whitespace are normalised before matching, so " DLC " maps to the DLC
     * label; null or blank gives unknown, and unlisted types give other.
     */
    private static String type(Context c, String value) {
        switch ((value == null ? "" : value.trim().toLowerCase(Locale.ROOT))) {
            case "game": return c.getString(R.string.store_type_game_single);
            case "dlc": return c.getString(R.string.store_type_dlc);
            case "demo": return c.getString(R.string.store_type_demo);
            case "software": return c.getString(R.string.store_type_software);
            case "": return c.getString(R.string.store_detail_unknown);
            default: return c.getString(R.string.store_type_other);
        }
    }

    /**
     * Unknown platforms are dropped and repeated labels kept once in first-seen order, so Windows,
     * windows, linux, ps gives the Windows and Linux labels joined by a slash; if nothing is
     * recognised, the result is a dash.
     */
    private static String platforms(Context c, List<String> values) {
        if (values == null || values.isEmpty()) return "—";
        ArrayList<String> labels = new ArrayList<>();
        for (String value : values) {
            String label = switch (value == null ? "" : value.trim().toLowerCase(Locale.ROOT)) {
                case "windows" -> c.getString(R.string.store_platform_windows);
                case "mac" -> c.getString(R.string.store_platform_mac);
                case "linux" -> c.getString(R.string.store_platform_linux);
                default -> "";
            };
            if (!label.isBlank() && !labels.contains(label)) labels.add(label);
        }
        return labels.isEmpty() ? "—" : String.join("/", labels);
    }

    /**
     * Amounts are in minor units and are formatted for the device's default locale.
     */
    private static String formatPrice(int minor, String currency) {
        return PriceSnapshot.formatAmount(minor, currency, Locale.getDefault());
    }

    /**
     * Rounds dp times density to pixels, so 11 dp at density 2.75 gives 30 px.
     */
    private static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }
}
