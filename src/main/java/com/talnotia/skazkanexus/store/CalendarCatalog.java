/*
 * Builds one page of a release calendar for the signed-in account and merges it into a bounded
 * window of earlier rows. A caller fills an Input with filters, the paging offset and the rows it
 * already shows. It runs a Request as a Callable and gets back a Snapshot with the merged rows,
 * where the window now starts, the next offset and any error text. Between network steps the
 * Request checks for cancellation, its deadline and a change of account. cancel can reach the live
 * store client from another thread.
 */
package com.talnotia.skazkanexus.store;

import android.content.Context;

import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.net.ProductDataClient;
import com.talnotia.skazkanexus.steam.AccountContext;
import com.talnotia.skazkanexus.wishlist.WishlistStore;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Bounded Nexus release calendar: one page per request, at most MAX_MODELS rows per window. */
public final class CalendarCatalog {
    public static final int PAGE_SIZE = 60;
    /**
     * Five full pages, 300 rows; once earlier rows plus a new page would pass this, the window
     * restarts.
     */
    public static final int MAX_MODELS = PAGE_SIZE * 5;

    public record Input(String owner, String country, String language, String scope,
                        String month, boolean unknown, int offset, int windowStart, List<Row> previous) {
        /**
         * The previous rows are fixed at construction, so later changes by the caller do not reach
         * the request, and more than 300 rows is rejected at once.
         */
        public Input { previous = List.copyOf(previous); if (previous.size() > MAX_MODELS) throw new IllegalArgumentException("calendar_window"); }
        /**
         * The key leaves out offset, windowStart and previous, so every page of the same calendar
         * shares one key.
         */
        public String key() { return owner + "|" + country + "|" + language + "|" + scope + "|" + month + "|" + unknown; }
    }
    public record Row(int appId, String name, String type, String day, String parent, String deliveryRef, boolean comingSoon) {
        /**
         * Covers every field except appId, so two rows for the same app can be compared for a
         * visible change.
         */
        public String signature() { return name + "\n" + type + "\n" + day + "\n" + parent + "\n" + deliveryRef + "\n" + comingSoon; }
    }
    public record Snapshot(Input input, List<Row> rows, int windowStart, int nextOffset,
                           boolean hasMore, boolean offline, boolean personalEmpty, String error) {
        public Snapshot { rows = List.copyOf(rows); }
    }

    public static final class Request implements Callable<Snapshot>, AutoCloseable {
        private final Context app; private final Input input; private final long deadline;
        /**
         * client is set only while a search runs so that cancel, called from another thread, can
         * stop it; both fields are volatile for that use.
         */
        private volatile boolean cancelled; private volatile NexusStoreClient client;

        public Request(Context context, Input input) { this(context, input, 60_000); }
        public Request(Context context, Input input, long deadlineMs) {
            // The deadline must lie between 1 and 60 seconds and starts counting at construction,
            // not when call runs.
            if (deadlineMs < 1_000 || deadlineMs > 60_000) throw new IllegalArgumentException("calendar_deadline");
            app = context.getApplicationContext(); this.input = input;
            deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(deadlineMs);
        }
        public void cancel() { cancelled = true; var current = client; if (current != null) current.cancel(); }
        @Override public void close() { cancel(); }
        private void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted() || System.nanoTime() >= deadline)
                throw new IOException("calendar_cancelled_or_deadline");
            // A request started for one account fails once another account is active, so its rows
            // never mix into the new account's calendar.
            if (!input.owner.equals(AccountContext.id(app))) throw new IOException("calendar_owner_changed");
        }
        @Override public Snapshot call() {
            try {
                check(); var library = AccountContext.library(app, input.owner); Map<Integer, String> names = new HashMap<>(); List<Integer> ids = new ArrayList<>();
                for (LibraryGame game : library) { names.put(game.appId, game.name); ids.add(game.appId); }
                NexusStoreClient.Query query = new NexusStoreClient.Query(); query.country = input.country; query.language = input.language; query.limit = PAGE_SIZE;
                query.offset = input.offset; query.sort = "calendar";
                query.releaseMonth = input.unknown ? "unknown" : input.month;
                // "owned_dlc" maps to dlc, "games" to game, and every other scope, including
                // "wishlist", to all.
                query.type = "owned_dlc".equals(input.scope) ? "dlc" : "games".equals(input.scope) ? "game" : "all";
                if ("owned_dlc".equals(input.scope)) {
                    // With no owned apps there is nothing to ask for, so an empty Snapshot with
                    // personalEmpty set returns with the offset unchanged and no network call.
                    if (ids.isEmpty()) return new Snapshot(input, List.of(), input.offset, input.offset, false, false, true, "");
                    query.dlcBaseAppIds = List.copyOf(ids);
                } else if ("wishlist".equals(input.scope)) {
                    List<Integer> wanted = new ArrayList<>();
                    for (var item : new WishlistStore(app).items(input.owner)) wanted.add(item.appId);
                    if (wanted.isEmpty()) return new Snapshot(input, List.of(), input.offset, input.offset, false, false, true, "");
                    query.appIds = List.copyOf(wanted);
                }
                // The product client gets only the time left, and less than a second left fails
                // the same way as a passed deadline.
                check(); long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (remaining < 1_000) throw new IOException("calendar_cancelled_or_deadline");
                NexusStoreClient store = new NexusStoreClient(app, new ProductDataClient(app, remaining));
                try (store) {
                    // client is published before the search so cancel can stop the call, and check
                    // runs again afterwards in case cancellation came while waiting.
                    client = store; check(); NexusStoreClient.SearchResult result = store.search(query); check();
                    // A next offset that does not move forward would make the caller fetch the
                    // same page forever, so it is an error.
                    if (result.hasMore && result.nextOffset <= query.offset) throw new IOException("calendar_pagination_invalid");
                    if (result.items.size() > PAGE_SIZE) throw new IOException("calendar_page_limit");
                    List<Row> page = rows(result.items, names, Locale.forLanguageTag(input.language));
                    int start = input.windowStart; LinkedHashMap<Integer, Row> combined = new LinkedHashMap<>();
                    // A full window restarts at this page instead of keeping the earlier rows.
                    if (input.previous.size() + page.size() > MAX_MODELS) start = input.offset;
                    else for (Row row : input.previous) combined.put(row.appId, row);
                    // Rows are keyed by appId, so a page row replaces an earlier row for the same
                    // app and keeps that app's first position; with 280 earlier rows and a 60-row
                    // page, 340 passes 300, so only the 60 new rows remain and the window starts
                    // at this offset.
                    for (Row row : page) combined.put(row.appId, row);
                    if (combined.size() > MAX_MODELS) throw new IOException("calendar_page_limit");
                    check(); return new Snapshot(input, List.copyOf(combined.values()), start, result.nextOffset, result.hasMore,
                            store.responseOffline(), false, "");
                } finally {
                    // Cleared only if it still holds this store, leaving cancel with nothing to
                    // reach after the search.
                    if (client == store) client = null;
                }
            } catch (Exception exception) {
                // Any failure hands back the caller's own rows, window start and offset with
                // hasMore set, so the same page can be tried again; the message, or
                // calendar_failed, becomes the error.
                return new Snapshot(input, input.previous, input.windowStart, input.offset, true, false, false,
                        exception.getMessage() == null ? "calendar_failed" : exception.getMessage());
            }
        }
    }

    /**
     * Turns store products into rows, skipping any without a positive appId, and returns a list
     * the caller cannot change.
     */
    private static List<Row> rows(List<NexusStoreClient.Product> products, Map<Integer, String> owned, Locale locale) {
        List<Row> out = new ArrayList<>();
        for (NexusStoreClient.Product product : products) {
            if (product.appId <= 0) continue; String date = product.releaseDate;
            // A releaseDay that does not parse as an ISO date, including a blank one, leaves the
            // releaseDate text as given.
            try { date = LocalDate.parse(product.releaseDay).format(DateTimeFormatter.ofPattern("d MMMM, EEEE", locale)); } catch (Exception ignored) {}
            String parent = "";
            if ("dlc".equals(product.type)) {
                // The base app's name comes from the account's library by baseAppId, then
                // base_app_id; the fullgame name is used only when that lookup gives nothing.
                parent = owned.getOrDefault(product.metadata.optInt("baseAppId", product.metadata.optInt("base_app_id", 0)), "");
                var nested = product.metadata.optJSONObject("fullgame");
                if (parent.isBlank() && nested != null) parent = nested.optString("name");
            }
            // HEADER is preferred, then SMALL_CAPSULE, then the first media of any kind; with none
            // the delivery reference is empty.
            var media = product.firstMedia("HEADER"); if (media == null) media = product.firstMedia("SMALL_CAPSULE");
            if (media == null && !product.media.isEmpty()) media = product.media.get(0);
            out.add(new Row(product.appId, product.name, product.type, date, parent, media == null ? "" : media.deliveryRef, product.comingSoon));
        }
        return List.copyOf(out);
    }

    private CalendarCatalog() {}
}
