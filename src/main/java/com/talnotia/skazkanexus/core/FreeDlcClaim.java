/*
 * Adds a free DLC license only after cross-checking three records: account ownership, the DLC's
 * store app record and its package record. claimWithReceipt reads ownership and returns early if
 * the DLC or its hinted package is already owned. It then requires the base app, parses the offer
 * and verifies the package. A cancellation flag is checked around the caller's save step before
 * the license is requested, and ownership is read again to confirm the result. All network access
 * goes through Gateway.
 */
package com.talnotia.skazkanexus.core;

import com.talnotia.skazkanexus.net.SimpleJson;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Verifies a free Steam DLC through independent Store records before adding its free license. */
public final class FreeDlcClaim {
    @FunctionalInterface public interface Prepared { void save(FreeDlcOffer offer) throws IOException; }
    public enum Result { ADDED, ALREADY_OWNED, UNCONFIRMED }
    public record Ownership(Set<Integer> apps, Set<Integer> packages) {
        /**
         * Both sets are copied into immutable ones, so a null set or null element fails here.
         */
        public Ownership { apps = Set.copyOf(apps); packages = Set.copyOf(packages); }
        /**
         * Package ids count only when positive, so a hint of 0 never matches a package.
         */
        public boolean owns(int appId, int packageId) { return apps.contains(appId) || (packageId > 0 && packages.contains(packageId)); }
        public String proof(int appId, int packageId) {
            // Returns "app" when the app id itself is owned, "package" when only the package is,
            // and "" otherwise.
            return apps.contains(appId) ? "app" : (packageId > 0 && packages.contains(packageId)) ? "package" : "";
        }
    }

    public interface Gateway {
        Set<Integer> ownedApps() throws IOException;
        /**
         * This default supplies no packages, so package-based matching needs an implementation
         * that overrides ownership.
         */
        default Ownership ownership() throws IOException { return new Ownership(ownedApps(), Set.of()); }
        String appDetails(int dlcAppId) throws IOException;
        String packageDetails(int packageId) throws IOException;
        void addFreeLicense(int packageId) throws IOException;
    }

    private FreeDlcClaim() {}

    public static Set<Integer> parseOwnedApps(String response) throws IOException {
        return parseIds(response, "rgOwnedApps", true);
    }

    public static Ownership parseOwnership(String response) throws IOException {
        return new Ownership(parseOwnedApps(response), parseIds(response, "rgOwnedPackages", false));
    }

    /**
     * A missing optional key gives an empty set, but a key that is present and not a list is an
     * error. Each id must be a positive whole number no larger than Integer.MAX_VALUE; one 0 or
     * 10.5 rejects the whole response. Runtime parse failures are rethrown as IOException.
     */
    private static Set<Integer> parseIds(String response, String key, boolean required) throws IOException {
        try {
            Map<String, Object> root = SimpleJson.object(response);
            Object value = root.get(key);
            if (!required && !root.containsKey(key)) return Set.of();
            if (!(value instanceof List<?> items)) throw new IOException("Steam ownership missing");
            var ids = new HashSet<Integer>();
            for (Object raw : items) {
                if (!(raw instanceof Number number)) throw new IOException("Steam ownership invalid");
                double id = number.doubleValue();
                if (!Double.isFinite(id) || id <= 0 || id > Integer.MAX_VALUE || id != Math.floor(id))
                    throw new IOException("Steam ownership invalid");
                ids.add((int) id);
            }
            return Set.copyOf(ids);
        } catch (RuntimeException exception) { throw new IOException("Steam ownership invalid", exception); }
    }

    /**
     * A positive base app must be owned and is the only result. Otherwise every owned app is
     * returned in ascending order.
     */
    public static List<Integer> scanBaseApps(Set<Integer> ownedApps, int baseAppId) throws IOException {
        if (baseAppId > 0) {
            if (!ownedApps.contains(baseAppId)) throw new IOException("dlc_base_not_owned");
            return List.of(baseAppId);
        }
        return Collections.unmodifiableList(ownedApps.stream().sorted().toList());
    }

    public static Result claim(Gateway gateway, int dlcAppId, int baseAppId, BooleanSupplier active) throws IOException {
        // Uses a no-op save step and keeps only the result.
        return claimWithReceipt(gateway, dlcAppId, baseAppId, active, ignored -> {}).result();
    }

    public static Outcome claimWithReceipt(Gateway gateway, int dlcAppId, int baseAppId,
                                           BooleanSupplier active, Prepared prepared) throws IOException {
        return claimWithReceipt(gateway, dlcAppId, baseAppId, 0, active, prepared);
    }

    public static Outcome claimWithReceipt(Gateway gateway, int dlcAppId, int baseAppId, int packageHint,
                                           BooleanSupplier active, Prepared prepared) throws IOException {
        // This first check has only the hint, so a DLC owned through an unhinted package is caught
        // after the package id is known.
        Ownership owned = gateway.ownership();
        if (owned.owns(dlcAppId, packageHint)) {
            return new Outcome(Result.ALREADY_OWNED, Math.max(0, packageHint),
                owned.proof(dlcAppId, packageHint));
        }
        if (!owned.apps().contains(baseAppId)) throw new IOException("dlc_base_not_owned");
        FreeDlcOffer offer = FreeDlcOffer.parse(gateway.appDetails(dlcAppId), dlcAppId);
        // The base game named by the store must match the caller's, so a DLC whose record now
        // points elsewhere is refused.
        if (offer.baseAppId != baseAppId) throw new IOException("dlc_base_changed");
        offer.verifyPackage(gateway.packageDetails(offer.packageId), owned.apps());
        if (owned.owns(dlcAppId, offer.packageId)) return new Outcome(Result.ALREADY_OWNED, offer.packageId,
            owned.proof(dlcAppId, offer.packageId));
        // The flag is checked before and after save, so a cancellation during save stops the
        // license request. The offer is saved before any account change is made.
        if (!active.getAsBoolean()) throw new IOException("dlc_cancelled");
        prepared.save(offer);
        if (!active.getAsBoolean()) throw new IOException("dlc_cancelled");
        gateway.addFreeLicense(offer.packageId);
        Ownership refreshed = gateway.ownership();
        // If the refreshed ownership does not show the DLC, the result is UNCONFIRMED and
        // confirmedBy is "".
        Result result = refreshed.owns(dlcAppId, offer.packageId) ? Result.ADDED : Result.UNCONFIRMED;
        return new Outcome(result, offer.packageId, refreshed.proof(dlcAppId, offer.packageId));
    }

    public record Outcome(Result result, int packageId, String confirmedBy) {}
}
