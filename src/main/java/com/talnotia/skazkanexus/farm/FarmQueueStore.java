/*
 * Keeps one account's farm queue in the account's farm file: the queued app ids in the order they
 * were added, the ids pinned to the front or the end, the blacklist and the number of games to
 * play at once. orderedAppIds is the farming order: ids pinned to the front (latest pin first),
 * then the other queued ids sorted by the chosen SortMode (ties keep queue order), then ids pinned
 * to the end (latest pin last); blacklisted ids, ids on the route registry's farm blacklist and
 * games known to have no drops left are left out. SMART plays games with the most playtime
 * first, since they drop soonest, then those with the fewest drops left. activeAppIds is the
 * prefix that is played now: maxConcurrent games, or with auto strategy one game once it has two
 * hours of playtime, else every leading game still under two hours together. Never more than
 * 32, the store's limit.
 * The mutators are meant to run inside FarmQueueCommand, which holds the account's mutation lock.
 */
package com.talnotia.skazkanexus.farm;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazkanexus.update.RuntimeControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FarmQueueStore {
    /** Base name of the per-account farm file that the queue, catalog, status and history share. */
    static final String BASE = "farm-state-v1";
    private static final String IDS = "queue_ids";
    private static final String FRONT = "queue_front";
    private static final String END = "queue_end";
    private static final String BLACKLIST = "queue_blacklist";
    private static final String MAX = "queue_max_concurrent";
    private static final int LIMIT = 32;
    private static final long DROP_READY_MINUTES = 120L;

    private final Context context;
    private final FarmAccountFile file;

    public FarmQueueStore(Context context, String owner) {
        this.context = context.getApplicationContext();
        file = new FarmAccountFile(context, BASE, owner);
    }

    public String ownerSteamId() {
        return file.ownerSteamId();
    }

    /** Every queued id in the order it was added, including ids the farming order leaves out. */
    public List<Integer> appIds() {
        return ids(file.prefs().getString(IDS, ""));
    }

    public Collection<Integer> blacklistIds() {
        return ids(file.prefs().getString(BLACKLIST, ""));
    }

    public int maxConcurrent() {
        return Math.max(1, Math.min(LIMIT, file.prefs().getInt(MAX, 1)));
    }

    public void setMaxConcurrent(int value) {
        file.prefs().edit().putInt(MAX, Math.max(1, Math.min(LIMIT, value))).commit();
    }

    public void add(int appId) {
        if (appId <= 0) return;
        List<Integer> ids = appIds();
        if (ids.contains(appId)) return;
        ids.add(appId);
        file.prefs().edit().putString(IDS, csv(ids)).commit();
    }

    /** Empties the queue and its pins; the blacklist and the concurrency stay. */
    public void clear() {
        file.prefs().edit().remove(IDS).remove(FRONT).remove(END).commit();
    }

    /** Queues the id if needed and pins it before every other game. */
    public void moveToFront(int appId) {
        pin(appId, true);
    }

    /** Queues the id if needed and pins it after every other game. */
    public void moveToEnd(int appId) {
        pin(appId, false);
    }

    private void pin(int appId, boolean front) {
        if (appId <= 0) return;
        SharedPreferences p = file.prefs();
        List<Integer> ids = ids(p.getString(IDS, ""));
        List<Integer> first = ids(p.getString(FRONT, ""));
        List<Integer> last = ids(p.getString(END, ""));
        if (!ids.contains(appId)) ids.add(appId);
        first.remove(Integer.valueOf(appId));
        last.remove(Integer.valueOf(appId));
        if (front) first.add(0, appId);
        else last.add(appId);
        p.edit().putString(IDS, csv(ids)).putString(FRONT, csv(first)).putString(END, csv(last))
                .commit();
    }

    public void blacklist(int appId) {
        if (appId <= 0) return;
        List<Integer> blocked = ids(file.prefs().getString(BLACKLIST, ""));
        if (blocked.contains(appId)) return;
        blocked.add(appId);
        file.prefs().edit().putString(BLACKLIST, csv(blocked)).commit();
    }

    public void unblacklist(int appId) {
        List<Integer> blocked = ids(file.prefs().getString(BLACKLIST, ""));
        if (blocked.remove(Integer.valueOf(appId))) {
            file.prefs().edit().putString(BLACKLIST, csv(blocked)).commit();
        }
    }

    /** A null settings store sorts as SMART. */
    public List<Integer> orderedAppIds(FarmCatalogStore catalog, FarmSettingsStore settings) {
        SharedPreferences p = file.prefs();
        Set<Integer> blocked = new HashSet<>(ids(p.getString(BLACKLIST, "")));
        blocked.addAll(new RuntimeControl(context).registry().farmBlacklist);
        List<Integer> first = ids(p.getString(FRONT, ""));
        List<Integer> last = ids(p.getString(END, ""));
        List<Integer> middle = new ArrayList<>();
        for (int appId : ids(p.getString(IDS, ""))) {
            if (!first.contains(appId) && !last.contains(appId)) middle.add(appId);
        }
        middle.sort(order(settings == null ? FarmSettingsStore.SortMode.SMART : settings.sortMode(),
                catalog));
        List<Integer> ordered = new ArrayList<>();
        for (List<Integer> part : List.of(first, middle, last)) {
            for (int appId : part) {
                if (!blocked.contains(appId) && catalog.dropsRemaining(appId) != 0) ordered.add(appId);
            }
        }
        return ordered;
    }

    /** A null settings store counts as auto strategy. */
    public int[] activeAppIds(FarmCatalogStore catalog, FarmSettingsStore settings) {
        List<Integer> ordered = orderedAppIds(catalog, settings);
        int count;
        if (settings != null && !settings.autoStrategy()) {
            count = maxConcurrent();
        } else if (ordered.isEmpty() || catalog.playtimeMinutes(ordered.get(0)) >= DROP_READY_MINUTES) {
            count = 1;
        } else {
            count = 0;
            while (count < ordered.size()
                    && catalog.playtimeMinutes(ordered.get(count)) < DROP_READY_MINUTES) count++;
        }
        count = Math.min(Math.min(count, LIMIT), ordered.size());
        int[] active = new int[count];
        for (int i = 0; i < count; i++) active[i] = ordered.get(i);
        return active;
    }

    private static Comparator<Integer> order(FarmSettingsStore.SortMode mode, FarmCatalogStore catalog) {
        // Unknown drop counts (-1) sort after every known one.
        Comparator<Integer> fewest = Comparator.comparingInt(
                appId -> catalog.dropsRemaining(appId) < 0 ? Integer.MAX_VALUE : catalog.dropsRemaining(appId));
        return switch (mode) {
            case SMART -> Comparator.<Integer>comparingLong(appId -> -catalog.playtimeMinutes(appId))
                    .thenComparing(fewest);
            case REMAINING_ASC -> fewest;
            case REMAINING_DESC -> Comparator.comparingInt(appId -> -catalog.dropsRemaining(appId));
            case PLAYTIME_ASC -> Comparator.comparingLong(catalog::playtimeMinutes);
            case NAME -> Comparator.comparing(catalog::displayName, String.CASE_INSENSITIVE_ORDER);
        };
    }

    /** Positive ids from "10,20"; anything else is skipped. The list is a fresh mutable copy. */
    static List<Integer> ids(String csv) {
        List<Integer> ids = new ArrayList<>();
        for (String raw : csv.split(",")) {
            try {
                int appId = Integer.parseInt(raw.trim());
                if (appId > 0 && !ids.contains(appId)) ids.add(appId);
            } catch (NumberFormatException ignored) {
            }
        }
        return ids;
    }

    static String csv(Collection<Integer> ids) {
        StringBuilder out = new StringBuilder();
        for (int appId : ids) out.append(out.length() == 0 ? "" : ",").append(appId);
        return out.toString();
    }
}
