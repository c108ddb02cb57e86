/*
 * Decides whether one item belongs to a collection. A manual collection checks its membership set,
 * and a collection without a filter asks the facts function for its rule. A filtered collection
 * combines included facts and facet selections in "all" or "any" mode. Excluded facts, the name
 * query and excluded collections are then applied, and each of these can only reject. Callers
 * supply the item's facts, its facet values and the manual membership map.
 */
package com.talnotia.skazkanexus.account;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

// Shared interpreter for collection rules, filters and facets.
public final class CollectionFilter {
    private CollectionFilter() {}

    public static boolean matches(JSONObject group, String id, String name, Function<String, Boolean> facts, Map<String, Set<String>> manual) {
        // This overload treats every facet field as having no values.
        return matches(group, id, name, facts, manual, field -> Collections.emptyList());
    }

    public static boolean matches(JSONObject group, String id, String name, Function<String, Boolean> facts, Map<String, Set<String>> manual, Function<String, List<String>> facets) {
        if ("manual".equals(group.optString("rule"))) return manual.getOrDefault(group.optString("id"), Collections.emptySet()).contains(id);
        JSONObject filter = group.optJSONObject("filter");
        // A fact that returns null counts as no match. A collection without a rule asks for "all".
        if (filter == null) return Boolean.TRUE.equals(facts.apply(group.optString("rule", "all")));
        JSONArray include = filter.optJSONArray("include"), exclude = filter.optJSONArray("exclude");
        JSONArray excludedGroups = filter.optJSONArray("excludeCollections");
        boolean any = "any".equals(filter.optString("mode"));
        JSONArray onlyFacets = filter.optJSONArray("facets");
        // criteria counts the includes plus the non-excluding facets. In "any" mode with zero
        // criteria, value starts true, so an empty filter matches everything. With criteria, it
        // starts false and needs one hit. In "all" mode it starts true and every criterion must
        // hold.
        int criteria = (include == null ? 0 : include.length()) + (onlyFacets == null ? 0 : (int) java.util.stream.IntStream.range(0, onlyFacets.length()).filter(index -> !onlyFacets.optJSONObject(index).optBoolean("exclude")).count());
        boolean value = !any || criteria == 0;
        if (include != null) for (int index = 0; index < include.length(); index++) { boolean next = Boolean.TRUE.equals(facts.apply(include.optString(index))); value = any ? value | next : value & next; }
        if (onlyFacets != null) for (int index = 0; index < onlyFacets.length(); index++) {
            JSONObject facet = onlyFacets.optJSONObject(index); boolean next = facetMatches(facet, facets.apply(facet.optString("field")));
            if (facet.optBoolean("exclude")) { if (!next) return false; continue; } // NOT: a missing value cannot become a match.
            value = any ? value | next : value & next;
        }
        if (!value) return false;
        // An excluded fact that returns null also rejects the item, so an unknown fact never
        // passes an exclusion.
        if (exclude != null) for (int index = 0; index < exclude.length(); index++) { Boolean next = facts.apply(exclude.optString(index)); if (next == null || next) return false; }
        String query = filter.optString("query").trim().toLowerCase(Locale.ROOT);
        // The query is a case-insensitive substring test on the name.
        if (!query.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(query)) return false;
        // An excluded collection id that is missing from the manual map rejects every item.
        if (excludedGroups != null) for (int index = 0; index < excludedGroups.length(); index++) { Set<String> members = manual.get(excludedGroups.optString(index)); if (members == null || members.contains(id)) return false; }
        return true;
    }

    /**
     * A null facet matches anything, and selected values combine with OR. With values
     * ["Action","__unknown__"], an item matches if it has Action or has no value. An excluding
     * facet on ["Action"] matches ["RPG"] but not [] or ["Action","RPG"].
     */
    public static boolean facetMatches(JSONObject facet, List<String> actual) {
        if (facet == null) return true;
        if (actual == null) actual = List.of();
        JSONArray selectedValues = facet.optJSONArray("values");
        boolean any = false;
        if (selectedValues != null) for (int index = 0; index < selectedValues.length(); index++) {
            String value = selectedValues.optString(index);
            any |= value.equals("__unknown__") ? actual.isEmpty() : actual.contains(value);
        }
        // "__unknown__" selects items without values for the field; an excluding
        // facet never matches an item without values.
        return facet.optBoolean("exclude") ? !actual.isEmpty() && !any : any;
    }
}
