/*
 * Builds an immutable view of one scope from a collection document. It copies the document,
 * indexes the scope's collections by id and freezes the manual membership sets. It also reads the
 * selected collection and the active facets from the "nexus" preferences. accepts tests single
 * items against the selection. prepare copies an item list and precomputes per-collection counts
 * and per-field facet value counts, returned as a Prepared tied to this snapshot. Counting loops
 * check for interruption every 128 items and throw CancellationException.
 */
package com.talnotia.skazkanexus.account;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable view of one scope's collections, the current selection and the
 * active facet filters.
 */
public final class CollectionSnapshot {
    private final String scope;
    private final JSONArray facets;
    private final JSONObject current;
    private final JSONObject document;
    private final List<String> rules;
    private final Map<String, JSONObject> groups;
    private final Map<String, Set<String>> manual;

    public CollectionSnapshot(JSONObject document, String scope, List<String> rules) {
        // The string round trip makes a deep copy, so later edits to the caller's document do not
        // reach the snapshot.
        try { this.document = new JSONObject(document.toString()); } catch (JSONException exception) { throw new IllegalArgumentException("collection_snapshot", exception); }
        this.rules = List.copyOf(rules);
        this.scope = scope;
        LinkedHashMap<String, JSONObject> parsedGroups = new LinkedHashMap<>();
        HashMap<String, Set<String>> parsedManual = new HashMap<>();
        JSONArray set = this.document.optJSONArray("collections");
        if (set != null) for (int index = 0; index < set.length(); index++) {
            // Entries that are not objects or belong to another scope are skipped. If two
            // collections share an id, the later one wins.
            JSONObject collection = set.optJSONObject(index); if (collection == null || !scope.equals(collection.optString("scope"))) continue;
            String id = collection.optString("id");
            parsedGroups.put(id, collection);
            if ("manual".equals(collection.optString("rule"))) {
                Set<String> parsedMembers = new HashSet<>();
                JSONArray members = collection.optJSONArray("members");
                if (members != null) for (int memberIndex = 0; memberIndex < members.length(); memberIndex++) parsedMembers.add(members.optString(memberIndex));
                // Member ids are kept as strings and compared with the item key.
                parsedManual.put(id, Set.copyOf(parsedMembers));
            }
        }
        this.groups = Collections.unmodifiableMap(parsedGroups);
        this.manual = Map.copyOf(parsedManual);
        JSONObject platform = this.document.optJSONObject("preferences");
        JSONObject map = platform == null ? null : platform.optJSONObject("nexus");
        String active = map == null ? "all" : map.optString(scope + ".selection", "all");
        // A selection that is not a collection id is built as a template. An unknown rule there
        // falls back to "all".
        this.current = parsedGroups.containsKey(active) ? parsedGroups.get(active) : template(active, this.rules);
        // With no facets stored, the array is empty and places no restriction.
        this.facets = map == null || map.optJSONArray(scope + ".facets") == null ? new JSONArray() : map.optJSONArray(scope + ".facets");
    }

    /** Whether an item matches the current selection and the active facets. */
    public boolean accepts(Item item) { return item != null && matches(current, item, true); }

    /** Copies the items and precomputes the collection counts and facet value counts for them. */
    public <T extends Item> Prepared<T> prepare(List<T> ownedItems) {
        List<T> items = List.copyOf(ownedItems);
        Map<String, Integer> prepared = new HashMap<>();
        // The counted templates are the given rules plus the four fixed ones, with duplicates
        // removed.
        LinkedHashSet<String> all = new LinkedHashSet<>(rules); all.addAll(List.of("all", "unplayed_cards", "for_sale", "for_trade"));
        for (String rule : all) { JSONObject coverTemplate = template(rule, rules); prepared.put(countKey(coverTemplate), count(coverTemplate, items, true)); }
        for (JSONObject group : groups.values()) prepared.put(countKey(group), count(group, items, true));
        Map<String, Map<String, Integer>> preparedFacets = new HashMap<>();
        // Facet counts are built only for the library and inventory scopes. Other scopes get none.
        List<String> matrixFields = scope.equals("library") ? List.of("genre", "category", "developer", "publisher", "platform")
                : scope.equals("inventory") ? List.of("app", "type") : List.of();
        for (String field : matrixFields) {
            TreeMap<String, Integer> values = new TreeMap<>();
            int index = 0;
            for (Item item : items) {
                // Interruption is checked on items 0, 128, 256 and so on, which keeps the check
                // cheap.
                if ((index++ & 127) == 0 && Thread.currentThread().isInterrupted()) throw new CancellationException("catalog_cancelled");
                // An item counts for a field if it matches the selection and every active facet
                // except the one on that field. The counts therefore show what picking another
                // value of that field would give.
                if (!CollectionFilter.matches(current, item.key(), item.name(), item::fact, manual, item::facet) || !matchesFacets(item, facets, field)) continue;
                List<String> observed = item.facet(field); // each distinct value counts the item once; items without values go to the unknown bucket.
                // For example, genres ["Action","Action","RPG"] add 1 to Action and 1 to RPG, and
                // an item with no genre adds 1 to "__unknown__". The TreeMap keeps the values
                // sorted.
                for (String value : observed.isEmpty() ? List.of("__unknown__") : new java.util.LinkedHashSet<>(observed)) values.merge(value, 1, Integer::sum);
            }
            preparedFacets.put(field, Collections.unmodifiableMap(values));
        }
        return new Prepared<>(this, items, prepared, preparedFacets);
    }

    /**
     * Immutable items with their precomputed counts, tied to the snapshot that
     * prepared them.
     */
    public static final class Prepared<T extends Item> {
        private final CollectionSnapshot source;
        public final List<T> items;
        private final Map<String, Integer> counts;
        private final Map<String, Map<String, Integer>> facets;
        Prepared(CollectionSnapshot source, List<T> items, Map<String, Integer> counts, Map<String, Map<String, Integer>> facets) { this.source = source; this.items = List.copyOf(items); this.counts = Map.copyOf(counts); this.facets = Map.copyOf(facets); }
        public Map<String, Integer> facetCounts(String field) { return facets.getOrDefault(field, Map.of()); }
        /**
         * The comparison is by identity, so counts only apply to the exact snapshot that prepared
         * them.
         */
        public boolean belongsTo(CollectionSnapshot snapshot) { return source == snapshot; }
        /**
         * A collection that was not precomputed counts as 0.
         */
        int count(JSONObject cover) { return counts.getOrDefault(CollectionSnapshot.countKey(cover), 0); }
    }

    /**
     * The result is the number of distinct keys among matching items, not the number of matching
     * list entries.
     */
    public int count(JSONObject group, List<? extends Item> items, boolean useFacets) {
        Set<String> matches = new HashSet<>();
        int index = 0;
        for (Item item : items) {
            if ((index++ & 127) == 0 && Thread.currentThread().isInterrupted()) throw new CancellationException("catalog_cancelled");
            // Items sharing a key are counted once.
            if (matches(group, item, useFacets)) matches.add(item.key());
        }
        return matches.size();
    }

    private boolean matches(JSONObject group, Item item, boolean useFacets) {
        return CollectionFilter.matches(group, item.key(), item.name(), item::fact, manual, item::facet)
                && (!useFacets || matchesFacets(item, facets, null));
    }

    public static boolean matchesFacets(Item item, JSONArray active, String except) {
        for (int index = 0; index < active.length(); index++) {
            JSONObject facet = active.optJSONObject(index);
            // The facet on the excepted field is skipped.
            if (facet == null || facet.optString("field").equals(except)) continue;
            if (!CollectionFilter.facetMatches(facet, item.facet(facet.optString("field")))) return false;
        }
        return true;
    }

    /** Built-in collection in the same document shape as user collections. */
    static JSONObject template(String rule, List<String> available) {
        JSONObject out = new JSONObject();
        try {
            // A rule not in available becomes "all". The three special rules also get a fixed
            // "all"-mode filter, and once a filter is attached the rule is no longer consulted
            // unless it is "manual".
            out.put("rule", available.contains(rule) ? rule : "all");
            if ("unplayed_cards".equals(rule)) out.put("filter", filter(List.of("unplayed", "cards"), List.of()));
            if ("for_sale".equals(rule)) out.put("filter", filter(List.of("duplicates", "marketable"), List.of()));
            if ("for_trade".equals(rule)) out.put("filter", filter(List.of("duplicates", "tradable"), List.of()));
            return out;
        } catch (JSONException exception) { throw new IllegalArgumentException(exception); }
    }
    private static JSONObject filter(List<String> include, List<String> exclude) throws JSONException {
        return new JSONObject().put("mode", "all").put("include", new JSONArray(include)).put("exclude", new JSONArray(exclude)).put("query", "").put("excludeCollections", new JSONArray());
    }
    /**
     * Collections with an id are keyed "group:" plus the id. Templates have no id and are keyed by
     * their JSON text, so equal templates share a count.
     */
    private static String countKey(JSONObject group) { String id = group.optString("id"); return id.isEmpty() ? "template:" + group.toString() : "group:" + id; }

    /**
     * These accessors return the snapshot's stored objects themselves rather than copies.
     */
    JSONObject documentForUi() { return document; }
    Map<String, JSONObject> groupsForUi() { return groups; }
    Map<String, Set<String>> manualForUi() { return manual; }
    /**
     * fact may return null for an unknown fact. CollectionFilter treats that as false for includes
     * and as a rejection for excludes.
     */
    public interface Item { String key(); String name(); Boolean fact(String fact); java.util.List<String> facet(String field); }
}
