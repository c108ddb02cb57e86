/*
 * The dashboard's manual scan for games with card drops left. run gets web access for the login
 * it was made for, then reads the account's badge pages from the community site, page 1 up to 100
 * or the first page without badge rows. After each page it puts the games found with drops left
 * into the account's farm catalog and queue (and updates known games that have none left), then
 * reports the page, the games found so far and their drops. A finished scan records the discovery
 * in FarmStatusStore and asks a running farm to re-plan through FarmQueueCommand. Every step first
 * checks that the login and session epoch are still those of the start. A failure before the first
 * page comes back as the outcome's error; a later one as a result that did not complete. cancelNow
 * aborts the request in flight.
 */
package com.talnotia.skazkanexus;

import android.content.Context;

import com.talnotia.skazka.auth.steam.AuthTokens;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.account.FarmAccountPreferences;
import com.talnotia.skazkanexus.farm.BadgePage;
import com.talnotia.skazkanexus.farm.BadgePageParser;
import com.talnotia.skazkanexus.farm.CardDropDiscoveryResult;
import com.talnotia.skazkanexus.farm.FarmCatalogStore;
import com.talnotia.skazkanexus.farm.FarmQueueCommand;
import com.talnotia.skazkanexus.farm.FarmQueueStore;
import com.talnotia.skazkanexus.farm.FarmStatusStore;
import com.talnotia.skazkanexus.farm.SteamCommunityClient;
import com.talnotia.skazkanexus.net.AuthRequest;
import com.talnotia.skazkanexus.steam.AccountContext;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.steam.SteamAccountUtil;
import com.talnotia.skazkanexus.steam.SteamWebSessionRecovery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ManualCardDropScan {
    private static final int MAX_PAGES = 100;

    @FunctionalInterface
    public interface Progress {
        void page(int completedPage, int uniqueFound, int grantedDrops);
    }

    public static final class Outcome {
        public final ManualCardDropScan scan;
        public final CardDropDiscoveryResult result;
        public final Exception error;

        Outcome(ManualCardDropScan scan, CardDropDiscoveryResult result, Exception error) {
            this.scan = scan;
            this.result = result;
            this.error = error;
        }
    }

    private final Context app;
    private final SteamSessionStore.Snapshot expected;
    private final Progress progress;
    private final String owner;
    private final long epoch;
    private final AuthRequest auth;
    private final List<Integer> found = new ArrayList<>();
    private volatile SteamCommunityClient client;
    private volatile boolean cancelled;

    public ManualCardDropScan(Context appContext, SteamSessionStore.Snapshot expected, Progress progress) {
        app = appContext.getApplicationContext();
        this.expected = expected;
        this.progress = progress;
        owner = SteamAccountUtil.steamId(expected.tokens);
        epoch = SessionBoundary.epoch();
        auth = new AuthRequest(this::check);
    }

    /** The games found with drops left so far, in page order; read on the scan's own thread. */
    public List<Integer> foundIds() {
        return List.copyOf(found);
    }

    public Outcome run() {
        int drops = 0;
        int pages = 0;
        try {
            check();
            AuthTokens tokens = SteamWebSessionRecovery.ensure(expected.tokens, auth);
            auth.finish();
            SteamCommunityClient community = new SteamCommunityClient(owner, tokens.accessToken);
            client = community;
            if (cancelled) community.cancel();
            while (pages < MAX_PAGES) {
                check();
                BadgePage parsed = BadgePageParser.parse(community.badgesPage(pages + 1));
                check();
                if (parsed.rowCount == 0) break;
                for (BadgePage.GameDrops game : store(parsed.games)) {
                    if (found.contains(game.appId())) continue;
                    found.add(game.appId());
                    drops += game.dropsRemaining();
                }
                pages++;
                progress.page(pages, found.size(), drops);
            }
            try (FarmAccountPreferences.Scope ignored = FarmAccountPreferences.operation(app, owner)) {
                check();
                new FarmStatusStore(app, owner).markDiscovery(System.currentTimeMillis(), found.size());
            }
            if (!found.isEmpty()) FarmQueueCommand.execute(app, expected, epoch, store -> {});
            Observability.discovery(app, pages, found.size(), drops, "ok");
            return new Outcome(this, new CardDropDiscoveryResult(true, pages, found), null);
        } catch (Exception e) {
            Observability.discovery(app, pages, found.size(), drops, pages == 0 ? "failed" : "partial");
            return pages == 0 ? new Outcome(this, null, e)
                    : new Outcome(this, new CardDropDiscoveryResult(false, pages, found), null);
        }
    }

    /**
     * Puts one page's games into the catalog and queues those with drops left, which it returns.
     * A game with none left is only updated when the catalog knows it.
     */
    private List<BadgePage.GameDrops> store(List<BadgePage.GameDrops> games) throws Exception {
        List<BadgePage.GameDrops> targets = new ArrayList<>();
        try (FarmAccountPreferences.Scope ignored = FarmAccountPreferences.operation(app, owner)) {
            synchronized (FarmAccountPreferences.mutationLock(app, owner)) {
                check();
                FarmCatalogStore catalog = new FarmCatalogStore(app, owner);
                FarmQueueStore queue = new FarmQueueStore(app, owner);
                for (BadgePage.GameDrops game : games) {
                    if (game.dropsRemaining() <= 0 && catalog.dropsRemaining(game.appId()) < 0) continue;
                    catalog.put(game.appId(), game.name(), game.dropsRemaining(), game.playtimeMinutes());
                    if (game.dropsRemaining() > 0) {
                        queue.add(game.appId());
                        targets.add(game);
                    }
                }
            }
        }
        return targets;
    }

    private void check() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("scan_cancelled");
        if (!SessionBoundary.current(epoch) || owner.isEmpty()
                || !AccountContext.current(new SteamSessionStore(app), expected)) {
            throw new IOException("scan_account_changed");
        }
    }

    /** Stops the scan at once; the request in flight is aborted. */
    public void cancelNow() {
        cancelled = true;
        auth.close();
        SteamCommunityClient active = client;
        if (active != null) active.cancel();
    }

    public void close() {
        cancelNow();
    }
}
