/*
 * Runs one achievement sync or one artwork sync inside a ScreenNetworkRequest and calls finish on
 * that request whatever happens. sync fetches items with AchievementSync, passes any new tokens
 * back to the request, writes the items to AchievementStore and wraps the outcome in a Result that
 * carries a message resource for the screen. artwork is a best-effort follow-up that hands back
 * the same request.
 */
package com.talnotia.skazkanexus.achievements;

import com.talnotia.skazkanexus.R;
import com.talnotia.skazkanexus.net.NetworkFailure;
import com.talnotia.skazkanexus.net.NexusDeviceSnapshotClient;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;

import java.util.Collections;
import java.util.List;

public final class AchievementRefresh {
    private AchievementRefresh() {
    }

    public static Result sync(ScreenNetworkRequest operation, int appId, String statsKey) {
        try {
            // If this check throws, no network call is made and a failure Result is returned.
            operation.check();
            AchievementSync sync = new AchievementSync(operation);
            AchievementSyncResult result = sync.sync(operation.expected.tokens, appId, statsKey);
            operation.refreshTokens(result.tokens);
            new AchievementStore(operation.app).replace(operation.owner, appId, result.items, System.currentTimeMillis(), result.source);
            // Checked again after the store write. If this throws, the items stay stored but the
            // caller gets a failure status and an empty list.
            operation.check();
            return new Result(operation, appId, R.string.achievement_sync_success, result.items);
        } catch (Exception exception) {
            // Connectivity failures map to the offline message and every other exception maps to
            // the generic failure. Items are always empty on this path.
            return new Result(operation, appId,
                    NetworkFailure.isConnectivityFailure(exception)
                            ? R.string.common_sync_offline
                            : R.string.achievement_sync_failed,
                    Collections.emptyList());
        } finally {
            operation.finish();
        }
    }

    public static ScreenNetworkRequest artwork(ScreenNetworkRequest operation, int appId, List<AchievementItem> items) {
        try {
            operation.check();
            new NexusDeviceSnapshotClient().syncArtwork(operation.app, operation.owner, appId, items, operation);
        } catch (Exception ignored) {
            // Artwork is optional; failures are ignored.
        } finally {
            operation.finish();
        }
        // The same request is returned whether or not the artwork sync threw.
        return operation;
    }

    public static final class Result {
        public final ScreenNetworkRequest request;
        public final int appId;
        /**
         * String resource id of the message to show for this outcome.
         */
        public final int status;
        public final List<AchievementItem> items;

        Result(ScreenNetworkRequest request, int appId, int status, List<AchievementItem> items) {
            this.request = request;
            this.appId = appId;
            this.status = status;
            this.items = List.copyOf(items);
        }
    }
}
