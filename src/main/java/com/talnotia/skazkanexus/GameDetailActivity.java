/*
 * Shows the detail screen for the app id passed in the launching intent, combining account-private
 * facts read from local stores with public product data fetched over the network. farmQueueWork
 * builds a GameFrame snapshot that renderForOwner binds to the views. When networkWanted is set,
 * renderForOwner starts a GameFetch through gameWork, and its GameDelivery returns to
 * applyGameData. gameDataGeneration, gameFetch and the frame's binding, country and language
 * together decide whether a delivery still applies; anything from an older request, account or
 * region is dropped. Price-watch toggles and farm-queue additions run as keyed AppMutationWork
 * jobs, and each finished job leads to a fresh render.
 */
package com.talnotia.skazkanexus;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.tools.r8.RecordTag;
import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.auth.steam.android.SteamSessionStore;
import com.talnotia.skazkanexus.account.FarmAccountPreferences;
import com.talnotia.skazkanexus.achievements.AchievementStore;
import com.talnotia.skazkanexus.farm.FarmCatalogStore;
import com.talnotia.skazkanexus.farm.FarmQueueCommand;
import com.talnotia.skazkanexus.farm.FarmQueueStore;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.net.NetworkFailure;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.prices.PriceRegionPicker;
import com.talnotia.skazkanexus.prices.PriceSnapshot;
import com.talnotia.skazkanexus.prices.PriceWatchScheduler;
import com.talnotia.skazkanexus.prices.PriceWatchStore;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.store.NexusStoreClient;
import com.talnotia.skazkanexus.store.ScreenCatalogRefresh;
import com.talnotia.skazkanexus.ui.AppMutationWork;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.ExperienceViews;
import com.talnotia.skazkanexus.ui.NexusDesignSystem;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class GameDetailActivity extends BaseActivity {
	/**
	 * Intent key for the app id; a missing extra reads as 0, and render, refreshGameData and
	 * openCards all do nothing for ids of 0 or below.
	 */
	public static final String EXTRA_APP_ID = "app_id";
	private int appId;
	private ImageView heroImage;
	private TextView shortDescription;
	/**
	 * True from the moment refreshGameData submits a fetch until applyGameData accepts its
	 * delivery or cancelGameData clears it; while true, no second fetch starts.
	 */
	private boolean gameDataLoading;
	private boolean watchBusy;
	/**
	 * Asks the next successful renderForOwner to start a network fetch; it starts true so the
	 * first frame triggers one, and refreshGameData clears it once a fetch is actually submitted.
	 */
	private boolean networkWanted = true;
	/**
	 * Every cancelGameData increments this; each fetch carries the value as its ticket, and
	 * applyGameData ignores a delivery whose ticket no longer matches.
	 */
	private int gameDataGeneration;
	/**
	 * String resource id of the latest fetch or watch result; 0 means none yet, so the frame's
	 * cached status is shown instead.
	 */
	private int lastDataStatus;
	/**
	 * Region and language that productView was built for; a frame with different values discards
	 * productView and lastDataStatus.
	 */
	private String productCountry = "";
	private String productLanguage = "";
	/**
	 * Mutation key currently observed for the price watch; a change of key resets lastWatchState
	 * so the first state from the new key is not skipped as a duplicate.
	 */
	private String watchKey = "";
	private AppMutationWork.State lastWatchState;
	/**
	 * Remaining card drops from the last bound frame, or -1 when unknown; addToQueue does nothing
	 * unless this is positive.
	 */
	private int displayedQueueDrops = -1;
	private ProductView productView;
	private NexusMediaClient media;
	private CatalogWork<GameDetailActivity> gameWork;
	private GameFetch gameFetch;
	private GameFrame gameFrame;
	private NexusPrivateUiWork.Binding farmQueueBinding;
	private boolean farmQueueResumed;
	private NexusPrivateUiWork<GameDetailActivity> farmQueueWork;
	private AppMutationWork<GameDetailActivity> farmQueueMutations;
	private AppMutationWork<GameDetailActivity> watchMutations;
	/**
	 * Identity of the hero image already requested ("" for none, "fallback:<id>" for the default
	 * header), so the same image is not loaded twice; onStop resets it because media is released
	 * there.
	 */
	private String renderedHeader = "";

	/**
	 * Immutable snapshot of account-private and cached facts for one app, with all text already
	 * localized; it is built inside farmQueueWork.submit and consumed by renderForOwner.
	 */
	private static final class GameFrame {
		final NexusPrivateUiWork.Binding binding;
		final String country;
		final String language;
		final ThemePalette palette;
		final NexusMediaClient media;
		final LibraryGame game;
		final String title;
		final String appLabel;
		final String playtime;
		final QueueAuthority queue;
		final String cards;
		final String achievements;
		final boolean watched;
		final String cachedData;
		final String cachedPrice;
		final int cachedStatus;

		/**
		 * A null mediaClient makes the constructor create a client for the binding's app context;
		 * the constructor throws if the chosen binding fails its final check, so a frame is never
		 * delivered for an account that changed during the reads.
		 */
		GameFrame(NexusPrivateUiWork.Binding launch, NexusPrivateUiWork.Binding observed, int gameId, NexusMediaClient mediaClient) throws Exception {
			// Reuse the previously observed binding only while it still belongs to the same owner and passes its check.
			NexusPrivateUiWork.Binding chosen = launch;
			if (observed != null && observed.visible() && observed.owner.equals(launch.owner)) {
				try {
					observed.check();
					chosen = observed;
				} catch (Exception e) {
					chosen = launch;
				}
			}
			binding = chosen;
			Context app = binding.app;
			// Display strings come from a context wrapped with the chosen language, while the
			// stores receive the plain app context.
			Context rendering = LanguagePreferences.wrap(app);
			country = SteamRegionPreferences.resolvedCountry(app);
			language = LanguagePreferences.language(app);
			palette = ThemePreferences.palette(rendering);
			media = mediaClient == null ? new NexusMediaClient(app) : mediaClient;
			// All store reads happen inside the render scope; try-with-resources closes the scope
			// even when a read throws.
			try (FarmAccountPreferences.Scope ignored = FarmAccountPreferences.renderScope(app)) {
				String owner = binding.owner;
				FarmCatalogStore catalog = new FarmCatalogStore(app, owner);
				FarmQueueStore farmQueue = new FarmQueueStore(app, owner);
				// A blank owner means no account is bound: the game is null, drops are -1, and the
				// app is neither queued nor watched, so every private metric shows as unknown.
				game = owner.isBlank() ? null : new LibraryStore(app).gamesById(owner).get(gameId);
				String catalogName = owner.isBlank() ? "" : catalog.name(gameId);
				// Title fallback order is library name, then catalog name, then "AppID <id>".
				title = game != null && !game.name.isBlank() ? game.name
						: !catalogName.isBlank() ? catalogName : "AppID " + gameId;
				appLabel = rendering.getString(R.string.game_detail_app_id, gameId);
				long playtimeMinutes = game != null ? game.playtimeMinutes
						: owner.isBlank() ? 0 : catalog.playtimeMinutes(gameId);
				// Playtime is unknown without an owner, or when the game has no library entry, no
				// catalog name and zero minutes; otherwise, for example, 135 minutes is passed as
				// 2 hours and 15 minutes.
				playtime = owner.isBlank() || (game == null && catalogName.isBlank() && playtimeMinutes == 0)
						? rendering.getString(R.string.game_metric_unknown)
						: rendering.getString(R.string.game_metric_playtime_value,
								playtimeMinutes / 60, playtimeMinutes % 60);
				int drops = owner.isBlank() ? -1 : catalog.dropsRemaining(gameId);
				int total = owner.isBlank() ? -1 : catalog.initialDrops(gameId);
				boolean queued = !owner.isBlank() && farmQueue.appIds().contains(gameId);
				queue = new QueueAuthority(binding, drops, queued);
				// Example: with 3 drops left of 5 initial drops, the text shows 3 remaining and 2
				// received; an unknown total shows 0 received, and negative drops show unknown.
				cards = drops < 0 ? rendering.getString(R.string.game_metric_unknown)
						: rendering.getString(R.string.game_metric_cards_value,
								Math.max(0, drops), total < 0 ? 0 : Math.max(0, total - drops));
				AchievementStore achievements = new AchievementStore(app);
				String source = owner.isBlank() ? "" : achievements.source(owner, gameId);
				// The "no_achievements" source is checked first, so such a game shows "none"
				// instead of unknown.
				if ("no_achievements".equals(source)) {
					this.achievements = rendering.getString(R.string.game_metric_achievements_none);
				} else if (owner.isBlank() || achievements.syncedAt(owner, gameId) <= 0 || achievements.count(owner, gameId) <= 0) {
					this.achievements = rendering.getString(R.string.game_metric_unknown);
				} else {
					int count = achievements.count(owner, gameId);
					int unlocked = achievements.unlockedCount(owner, gameId);
					// Example: 7 unlocked of 9 gives 77.8, which rounds to 78 percent.
					this.achievements = rendering.getString(R.string.game_metric_achievements_value,
							unlocked, count, Math.round(unlocked * 100f / count));
				}
				PriceWatchStore store = new PriceWatchStore(app);
				watched = !owner.isBlank() && store.watched().contains(gameId);
				// The cached snapshot is read by app id alone, so a cached price can appear even
				// without a bound account.
				PriceSnapshot cached = store.current(gameId);
				if (cached == null) {
					cachedData = rendering.getString(R.string.game_data_placeholder);
					cachedPrice = rendering.getString(R.string.game_metric_unknown);
					cachedStatus = R.string.game_data_placeholder;
				} else {
					String price = cachedAmount(rendering, cached);
					int history = store.history(gameId).size();
					cachedData = cached.discountPercent > 0
							? rendering.getString(R.string.game_data_cached_price, price,
									cached.discountPercent, history)
							: rendering.getString(R.string.game_data_cached_price_no_discount,
									price, history);
					// A snapshot older than six hours (21,600,000 ms) gets the "old" marker, and
					// so does a negative age from an observation time in the future.
					long age = System.currentTimeMillis() - cached.observedAt;
					String displayedPrice = age < 0 || age > 6 * 60 * 60 * 1000
							? price + " · " + rendering.getString(R.string.price_observation_old)
							: price;
					cachedPrice = priceMetricText(rendering, displayedPrice, cached.discountPercent);
					cachedStatus = R.string.game_data_cached;
				}
			}
			// Final check after all reads; a binding that lost validity meanwhile makes the whole
			// frame fail.
			binding.check();
		}
	}
	/**
	 * Queue facts captured when the frame was built; renderForOwner copies binding and drops into
	 * farmQueueBinding and displayedQueueDrops for addToQueue.
	 */
	private static final class QueueAuthority extends RecordTag {
		private final NexusPrivateUiWork.Binding binding;
		private final int drops;
		private final boolean queued;

		private QueueAuthority(NexusPrivateUiWork.Binding binding, int drops, boolean queued) {
			this.binding = binding;
			this.drops = drops;
			this.queued = queued;
		}

		public NexusPrivateUiWork.Binding binding() {
			return binding;
		}

		public int drops() {
			return drops;
		}

		public boolean queued() {
			return queued;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof QueueAuthority)) return false;
			QueueAuthority other = (QueueAuthority) o;
			return queued == other.queued && drops == other.drops && Objects.equals(binding, other.binding);
		}

		@Override
		public int hashCode() {
			return Objects.hash(binding, drops, queued);
		}

		@Override
		public String toString() {
			return "QueueAuthority[binding=" + binding + ", drops=" + drops + ", queued=" + queued + "]";
		}
	}

	/**
	 * Public product facts ready for display; a null price makes bindProduct leave the current
	 * price metric alone, and status is a string resource id.
	 */
	private static final class ProductView extends RecordTag {
		private final String title;
		private final String data;
		private final String price;
		private final String description;
		private final String header;
		private final int status;

		private ProductView(String title, String data, String price, String description, String header, int status) {
			this.title = title;
			this.data = data;
			this.price = price;
			this.description = description;
			this.header = header;
			this.status = status;
		}

		public String data() {
			return data;
		}

		public String description() {
			return description;
		}

		public String header() {
			return header;
		}

		public String price() {
			return price;
		}

		public int status() {
			return status;
		}

		public String title() {
			return title;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ProductView)) return false;
			ProductView other = (ProductView) o;
			return status == other.status && Objects.equals(title, other.title) && Objects.equals(data, other.data)
					&& Objects.equals(price, other.price) && Objects.equals(description, other.description)
					&& Objects.equals(header, other.header);
		}

		@Override
		public int hashCode() {
			return Objects.hash(title, data, price, description, header, status);
		}

		@Override
		public String toString() {
			return "ProductView[title=" + title + ", data=" + data + ", price=" + price + ", description="
					+ description + ", header=" + header + ", status=" + status + "]";
		}
	}
	/**
	 * Outcome of one GameFetch; authorized is false only when the binding failed its check after
	 * an error, which makes applyGameData rebuild the private frame.
	 */
	private static final class GameDelivery extends RecordTag {
		private final GameFetch fetch;
		private final ProductView view;
		private final int status;
		private final boolean authorized;

		private GameDelivery(GameFetch fetch, ProductView view, int status, boolean authorized) {
			this.fetch = fetch;
			this.view = view;
			this.status = status;
			this.authorized = authorized;
		}

		public boolean authorized() {
			return authorized;
		}

		public GameFetch fetch() {
			return fetch;
		}

		public int status() {
			return status;
		}

		public ProductView view() {
			return view;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof GameDelivery)) return false;
			GameDelivery other = (GameDelivery) o;
			return authorized == other.authorized && status == other.status
					&& Objects.equals(fetch, other.fetch) && Objects.equals(view, other.view);
		}

		@Override
		public int hashCode() {
			return Objects.hash(fetch, view, status, authorized);
		}

		@Override
		public String toString() {
			return "GameDelivery[fetch=" + fetch + ", view=" + view + ", status=" + status
					+ ", authorized=" + authorized + "]";
		}
	}

	/**
	 * One network refresh of public product facts; it carries the binding, region, language and
	 * ticket of the frame and generation that started it, so applyGameData can recognise a stale
	 * result.
	 */
	private static final class GameFetch implements Callable<GameDelivery> {
		final NexusPrivateUiWork.Binding binding;
		final String country;
		final String language;
		final int appId;
		final int ticket;
		final ProductView previousProduct;
		/**
		 * Computed once when the fetch is created, not when call() starts.
		 */
		final long deadline = ScreenNetworkRequest.publicFactsDeadline();
		/**
		 * Holds the active network request so cancel() can close it while call() is still running.
		 */
		final AtomicReference<ScreenNetworkRequest> request = new AtomicReference<>();
		/**
		 * Volatile so that a cancel() from another thread is seen by call().
		 */
		volatile boolean cancelled;

		GameFetch(GameFrame frame, int mutationAppId, int mutationTicket, ProductView previous) {
			binding = frame.binding;
			country = frame.country;
			language = frame.language;
			appId = mutationAppId;
			ticket = mutationTicket;
			previousProduct = previous;
		}

		@Override
		public GameDelivery call() {
			ScreenNetworkRequest network = null;
			try {
				// Failing fast here still yields a delivery, but applyGameData discards it because
				// gameFetch no longer points at this fetch.
				if (cancelled) throw new IOException("game_refresh_retired");
				binding.check();
				network = ScreenNetworkRequest.forPublicFacts(binding.app, binding.expected, deadline);
				request.set(network);
				// Checking again after publishing the request covers a cancel() that ran before
				// request.set and therefore found no request to close.
				if (cancelled) network.close();
				network.check();
				// A region or language change since the frame was built turns the result into a
				// failure instead of mixing scopes.
				if (!country.equals(network.country) || !language.equals(network.language))
					throw new IOException("game_scope_changed");
				ScreenCatalogRefresh.GameResult result = ScreenCatalogRefresh.game(network, appId);
				network.check();
				binding.check();
				Context rendering = LanguagePreferences.wrap(binding.app);
				// The view is null only when neither an online count nor a product arrived;
				// otherwise prepareProduct fills the gaps from previousProduct.
				ProductView view = result.online() < 0 && result.product() == null ? null
						: prepareProduct(rendering, result.product(), result.online(), result.partial(), previousProduct);
				// Status precedence: offline first, then the view's ready or partial status, then
				// failed.
				int status = result.offline() ? R.string.common_sync_offline
						: view != null ? view.status : R.string.game_data_failed;
				return new GameDelivery(this, view, status, true);
			} catch (Exception e) {
				// A second binding check separates account loss (authorized false) from an
				// ordinary error; connectivity failures map to the offline status.
				boolean authorized = false;
				try {
					binding.check();
					authorized = true;
				} catch (Exception ignored) {
				}
				return new GameDelivery(this, null, NetworkFailure.isConnectivityFailure(e)
						? R.string.common_sync_offline : R.string.game_data_failed, authorized);
			} finally {
				// Every request this call created is finished, on success and failure alike.
				if (network != null) network.finish();
			}
		}

		/**
		 * Sets the flag before closing, so a call() that has not yet stored its request sees the
		 * flag after storing it.
		 */
		void cancel() {
			cancelled = true;
			ScreenNetworkRequest active = request.get();
			if (active != null) active.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActionBar() != null) getActionBar().hide();
		setContentView(R.layout.activity_game_detail);
		appId = getIntent().getIntExtra(EXTRA_APP_ID, 0);
		gameWork = new CatalogWork<GameDetailActivity>(this);
		farmQueueWork = new NexusPrivateUiWork<GameDetailActivity>(this);
		farmQueueMutations = new AppMutationWork<GameDetailActivity>(this);
		watchMutations = new AppMutationWork<GameDetailActivity>(this);
		heroImage = findViewById(R.id.gameDetailHeroImage);
		shortDescription = findViewById(R.id.gameDetailShortDescription);
		// The grid and clearPrivateFrame put the screen into its neutral placeholder state before
		// any frame arrives.
		configureDashboardGrid();
		clearPrivateFrame();
		findViewById(R.id.gameDetailBack).setOnClickListener(view -> finish());
		TextView priceMetric = findViewById(R.id.gameDetailPriceMetric);
		priceMetric.setContentDescription(getString(R.string.prices_region_title));
		// After a region choice, the current fetch and product belong to the old region, so both
		// are dropped. The callback's own country and language are not used; render rebuilds the
		// frame, which reads them anew.
		priceMetric.setOnClickListener(view -> PriceRegionPicker.show(this, (country, language) -> {
			cancelGameData();
			productView = null;
			lastDataStatus = 0;
			networkWanted = true;
			((TextView) findViewById(R.id.gameDetailPriceMetric)).setText(R.string.game_metric_unknown);
			((TextView) findViewById(R.id.gameDetailData)).setText(R.string.game_data_placeholder);
			((TextView) findViewById(R.id.gameDetailDataStatus)).setText(R.string.game_data_loading);
			render();
		}));
		findViewById(R.id.gameDetailOpenCards).setOnClickListener(view -> openCards());
		findViewById(R.id.gameDetailOpenAchievements).setOnClickListener(view -> startActivity(new Intent(this,
				AchievementDetailActivity.class).putExtra("app_id", appId)));
		findViewById(R.id.gameDetailAddQueue).setOnClickListener(view -> addToQueue());
		findViewById(R.id.gameDetailOpenStore).setOnClickListener(view -> startActivity(new Intent(this,
				StoreProductActivity.class).putExtra("app_id", appId)));
		findViewById(R.id.gameDetailRefreshData).setOnClickListener(view -> refreshGameData());
		findViewById(R.id.gameDetailWatchPrice).setOnClickListener(view -> togglePriceWatch());
		LinearLayout experienceColumn = findViewById(R.id.responsive_content);
		// Extra navigation rows are appended to the responsive column; both pass this app id
		// along.
		ExperienceViews.action(this, experienceColumn, R.string.collection_dlc,
				() -> startActivity(new Intent(this, FreeDlcActivity.class)
						.putExtra("base_app_id", appId)), false);
		ExperienceViews.action(this, experienceColumn, R.string.module_badges,
				() -> startActivity(new Intent(this, BadgeDetailActivity.class)
						.putExtra("app_id", appId)), false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before render, which returns early while this flag is false.
		farmQueueResumed = true;
		networkWanted = true;
		// Private facts from before the pause are cleared so they are not shown until a fresh
		// frame arrives.
		clearPrivateFrame();
		// When private visibility changes, the fetch and frame are dropped; a new frame is built
		// only if the work is visible again.
		farmQueueWork.resume((activity, visible) -> {
			activity.cancelGameData();
			activity.clearPrivateFrame();
			activity.networkWanted = true;
			if (visible) activity.render();
		});
		render();
	}

	/**
	 * Gate for every method that reads gameFrame: the screen must be resumed, the frame present
	 * and its binding still visible.
	 */
	private boolean frameReady() {
		return farmQueueResumed && gameFrame != null && gameFrame.binding.visible();
	}

	/**
	 * Resets everything tied to an account but keeps productView, whose public title is still
	 * used. Because gameFrame is null before bindPriceWatchAction runs, the watch button ends up
	 * disabled.
	 */
	private void clearPrivateFrame() {
		gameFrame = null;
		farmQueueBinding = null;
		displayedQueueDrops = -1;
		watchBusy = false;
		findViewById(R.id.gameDetailAddQueue).setVisibility(View.GONE);
		findViewById(R.id.gameDetailAddQueue).setEnabled(false);
		bindPriceWatchAction();
		((TextView) findViewById(R.id.gameDetailTitle)).setText(productView == null
				|| productView.title.isBlank() ? "AppID " + appId : productView.title);
		for (int id : new int[]{R.id.gameDetailPlaytime, R.id.gameDetailCards,
				R.id.gameDetailAchievementsMetric})
			((TextView) findViewById(id)).setText(R.string.game_metric_unknown);
		((TextView) findViewById(R.id.gameDetailQueueState)).setText(R.string.game_queue_out);
	}

	private void render() {
		if (!farmQueueResumed || farmQueueWork == null || appId <= 0) return;
		// The last binding is handed to the GameFrame constructor so it can be reused, and the
		// media client is handed over so it is not recreated.
		var binding = farmQueueBinding;
		int id = appId;
		var media = this.media;
		// On success the frame is bound; on failure the private state is cleared and only a manual
		// refresh stays available.
		farmQueueWork.submit(authorized -> new GameFrame(authorized, binding, id, media),
				(activity, frame) -> activity.renderForOwner(frame),
				(activity, failure) -> {
					activity.cancelGameData();
					activity.clearPrivateFrame();
					activity.networkWanted = true;
					activity.findViewById(R.id.gameDetailRefreshData).setEnabled(true);
					((TextView) activity.findViewById(R.id.gameDetailDataStatus))
							.setText(R.string.game_data_failed);
				});
	}

	private void renderForOwner(GameFrame frame) {
		if (!farmQueueResumed || !frame.binding.visible()) return;
		// Bindings are compared by identity. A new binding, region or language retires any
		// in-flight fetch, which would otherwise be discarded anyway by applyGameData.
		if (gameFrame != null && (gameFrame.binding != frame.binding
				|| !gameFrame.country.equals(frame.country)
				|| !gameFrame.language.equals(frame.language))) {
			cancelGameData();
			networkWanted = true;
		}
		// Product data built for another region or language is dropped together with its status.
		if (!productCountry.equals(frame.country) || !productLanguage.equals(frame.language)) {
			productView = null;
			lastDataStatus = 0;
		}
		productCountry = frame.country;
		productLanguage = frame.language;
		gameFrame = frame;
		media = frame.media;
		farmQueueBinding = frame.queue.binding;
		displayedQueueDrops = frame.queue.drops;
		NexusDesignSystem.styleChip(this, findViewById(R.id.gameDetailQueueState), frame.palette);
		NexusDesignSystem.styleChip(this, findViewById(R.id.gameDetailDataStatus), frame.palette);
		((TextView) findViewById(R.id.gameDetailTitle)).setText(frame.title);
		((TextView) findViewById(R.id.gameDetailAppId)).setText(frame.appLabel);
		((TextView) findViewById(R.id.gameDetailPlaytime)).setText(frame.playtime);
		((TextView) findViewById(R.id.gameDetailCards)).setText(frame.cards);
		View addQueue = findViewById(R.id.gameDetailAddQueue);
		// The add button is shown only when drops remain and the app is not queued, and enabled
		// only with an account.
		addQueue.setVisibility(frame.queue.drops > 0 && !frame.queue.queued ? View.VISIBLE : View.GONE);
		addQueue.setEnabled(!frame.binding.owner.isBlank());
		((TextView) findViewById(R.id.gameDetailQueueState)).setText(frame.queue.queued
				? R.string.game_queue_in : R.string.game_queue_out);
		((TextView) findViewById(R.id.gameDetailAchievementsMetric)).setText(frame.achievements);
		findViewById(R.id.gameDetailOpenAchievements).setEnabled(true);
		((TextView) findViewById(R.id.gameDetailData)).setText(frame.cachedData);
		((TextView) findViewById(R.id.gameDetailPriceMetric)).setText(frame.cachedPrice);
		// Fetched product data overrides the cached text. Without it, a default header image keyed
		// by appId is requested once, until onStop resets renderedHeader.
		if (productView != null) bindProduct(productView);
		else if (renderedHeader.isEmpty()) {
			renderedHeader = "fallback:" + appId;
			media.loadPreview(heroImage,
					"https://cdn.akamai.steamstatic.com/steam/apps/" + appId + "/header.jpg",
					"game-header-fallback:" + appId, 920, 430);
		}
		((TextView) findViewById(R.id.gameDetailDataStatus)).setText(gameDataLoading
				? R.string.game_data_loading : lastDataStatus != 0 ? lastDataStatus : frame.cachedStatus);
		bindPriceWatchAction();
		// Re-attaching on every render lets a watch job started before a stop or rebind report
		// into this frame.
		observeWatch(frame);
		// refreshGameData now finds frameReady true and submits the fetch instead of rendering
		// again.
		if (networkWanted && !gameDataLoading) refreshGameData();
	}

	private void renderCachedGameData() { render(); }

	private LibraryGame findLibraryGame(int id) {
		return frameReady() && id == appId ? gameFrame.game : null;
	}

	private String currentSteamId() { return frameReady() ? gameFrame.binding.owner : ""; }

	/**
	 * Queue state is refreshed by rebuilding the whole frame, which re-reads the queue store.
	 */
	private void refreshQueueAuthority() { render(); }

	private void refreshGameData() {
		if (appId <= 0) return;
		networkWanted = true;
		// Without a frame, the fetch is deferred: render builds one, and renderForOwner calls back
		// here because networkWanted is set.
		if (!frameReady()) {
			render();
			return;
		}
		if (gameDataLoading) return;
		// Cancelling first bumps gameDataGeneration, so the new fetch's ticket differs from every
		// earlier one.
		cancelGameData();
		networkWanted = false;
		gameDataLoading = true;
		GameFetch fetch = new GameFetch(gameFrame, appId, gameDataGeneration, productView);
		gameFetch = fetch;
		findViewById(R.id.gameDetailRefreshData).setEnabled(false);
		((TextView) findViewById(R.id.gameDetailDataStatus)).setText(R.string.game_data_loading);
		// If the work refuses the job, all loading state is rolled back and the refresh button
		// becomes usable again.
		if (!gameWork.submit(fetch, (activity, delivery) ->
				activity.applyGameData(delivery))) {
			fetch.cancel();
			gameFetch = null;
			gameDataLoading = false;
			findViewById(R.id.gameDetailRefreshData).setEnabled(true);
			((TextView) findViewById(R.id.gameDetailDataStatus)).setText(R.string.game_data_failed);
		}
	}

	private void applyGameData(GameDelivery delivery) {
		GameFetch fetch = delivery.fetch;
		// A delivery is ignored if it is no longer the current fetch or has an old ticket.
		if (gameFetch != fetch || fetch.ticket != gameDataGeneration) return;
		gameFetch = null;
		gameDataLoading = false;
		findViewById(R.id.gameDetailRefreshData).setEnabled(true);
		// A current fetch whose frame is gone or differs releases its loading state; a ready frame
		// fetches again now, otherwise the next frame does.
		if (!frameReady() || gameFrame.binding != fetch.binding
				|| !productCountry.equals(fetch.country)
				|| !productLanguage.equals(fetch.language)) {
			networkWanted = true;
			if (frameReady()) refreshGameData();
			return;
		}
		// The account changed under the fetch, so the private frame is rebuilt instead of showing
		// a status.
		if (!delivery.authorized) {
			clearPrivateFrame();
			networkWanted = true;
			render();
			return;
		}
		lastDataStatus = delivery.status;
		// The assignment keeps the new product as productView, which later fetches use as
		// previousProduct.
		if (delivery.view != null) bindProduct(productView = delivery.view);
		((TextView) findViewById(R.id.gameDetailDataStatus)).setText(lastDataStatus);
		// networkWanted is false at this point, so this render rebinds the frame without starting
		// another fetch.
		render();
	}

	/**
	 * A blank title keeps the frame's title. The hero image reloads only when the header reference
	 * changes, and a blank reference keeps the current image.
	 */
	private void bindProduct(ProductView dataView) {
		if (!dataView.title.isBlank()) ((TextView) findViewById(R.id.gameDetailTitle))
				.setText(dataView.title);
		((TextView) findViewById(R.id.gameDetailData)).setText(dataView.data);
		if (dataView.price != null) ((TextView) findViewById(R.id.gameDetailPriceMetric))
				.setText(dataView.price);
		shortDescription.setText(dataView.description);
		shortDescription.setVisibility(dataView.description.isBlank() ? View.GONE : View.VISIBLE);
		if (!dataView.header.isBlank() && !dataView.header.equals(renderedHeader)) {
			renderedHeader = dataView.header;
			media.loadDelivery(heroImage, dataView.header, "game-header:" + appId, 920, 430);
		}
	}

	/**
	 * Incrementing the generation makes any delivery still in flight stale, even one the cancel
	 * cannot stop.
	 */
	private void cancelGameData() {
		gameDataGeneration++;
		GameFetch stale = gameFetch;
		gameFetch = null;
		if (stale != null) stale.cancel();
		if (gameWork != null) gameWork.cancel();
		gameDataLoading = false;
	}

	private void togglePriceWatch() {
		// One toggle at a time, and only for a ready frame with an account.
		if (!frameReady() || watchBusy || gameFrame.binding.owner.isBlank()) return;
		GameFrame owned = gameFrame;
		int id = appId;
		// The new value is the opposite of the frame snapshot, not of a fresh store read.
		boolean next = !owned.watched;
		// The key combines owner, binding epoch and app, so a job belongs to one account session;
		// observing before start makes its states reach this frame.
		String key = "game-watch:" + owned.binding.owner + ":" + owned.binding.epoch + ":" + id;
		watchKey = key;
		lastWatchState = null;
		watchMutations.observe(key, (activity, state) -> activity.bindWatchState(owned, state));
		watchBusy = true;
		bindPriceWatchAction();
		if (!watchMutations.start(key, () -> {
			// Effects run under the shared EFFECTS lock, and the binding is checked before
			// writing. A login change found after the write makes the job report failure instead
			// of a value.
			synchronized (SessionBoundary.EFFECTS) {
				owned.binding.check();
				PriceWatchStore store = new PriceWatchStore(owned.binding.app);
				if (next) store.watch(id, owned.title);
				else store.unwatch(owned.binding.owner, id);
				if (!new SteamSessionStore(owned.binding.app).isCurrent(owned.binding.expected))
					throw new IOException("game_watch_login_changed");
				PriceWatchScheduler.sync(owned.binding.app);
				// An immediate check runs only when a watch is turned on.
				if (next) PriceWatchScheduler.triggerNow(owned.binding.app);
				return next;
			}
		})) {
			// If the job could not start, the busy state is undone and a toast reports the
			// failure.
			watchBusy = false;
			bindPriceWatchAction();
			Toast.makeText(this, R.string.common_sync_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		// Notification permission is requested only when turning a watch on.
		if (!owned.watched) PriceWatchScheduler.requestNotificationPermission(this);
	}

	private void observeWatch(GameFrame frame) {
		String key = "game-watch:" + frame.binding.owner + ":" + frame.binding.epoch + ":" + appId;
		if (!key.equals(watchKey)) {
			watchKey = key;
			lastWatchState = null;
		}
		// Busy state comes from whether the key's job is running, so it survives the activity
		// being recreated.
		watchBusy = AppMutationWork.running(key);
		watchMutations.observe(key, (activity, state) -> activity.bindWatchState(frame, state));
		bindPriceWatchAction();
	}

	private void bindWatchState(GameFrame frame, AppMutationWork.State state) {
		// States for a frame that is no longer current are ignored.
		if (!frameReady() || gameFrame != frame || !frame.binding.visible()) return;
		watchBusy = state.busy;
		bindPriceWatchAction();
		// The same state object delivered again only refreshes busy; the rest is skipped.
		if (state == lastWatchState) return;
		lastWatchState = state;
		// Only a finished job changes anything; a successful Boolean sets the watched or unwatched
		// status, and the render that follows rebuilds the frame with the new watched flag.
		if (state.busy || (!state.failed && state.value == null)) return;
		if (!state.failed && state.value instanceof Boolean watched)
			lastDataStatus = watched ? R.string.game_data_price_watched
					: R.string.game_data_price_unwatched;
		render();
	}

	private void bindPriceWatchAction() {
		Button button = findViewById(R.id.gameDetailWatchPrice);
		// Button text follows the frame's watched snapshot; it is disabled without a ready frame,
		// without an account, or while a job runs.
		button.setText(frameReady() && gameFrame.watched
				? R.string.game_data_unwatch_price_short : R.string.game_data_watch_price_short);
		button.setEnabled(frameReady() && !gameFrame.binding.owner.isBlank() && !watchBusy);
	}

	private static ProductView prepareProduct(Context context, NexusStoreClient.Product product,
			int online, boolean partial, ProductView previous) {
		int status = partial ? R.string.game_data_partial : R.string.game_data_ready;
		// With no product, the previous view's title, price, description and header are kept, and
		// only the data line changes to the online count or the placeholder.
		if (product == null) return new ProductView(previous == null ? "" : previous.title,
				online >= 0 ? context.getString(R.string.game_data_online_only, online)
						: context.getString(R.string.game_data_placeholder),
				previous == null ? null : previous.price,
				previous == null ? "" : previous.description,
				previous != null ? previous.header : "", status);
		String platformText = platformText(context, product);
		String genreText = product.genres.isEmpty() ? context.getString(R.string.game_data_unknown)
				: String.join(", ", product.genres);
		String price;
		int discount = 0;
		// Only "priced" and "free" statuses produce a price; a priced value that is not "fresh"
		// gets the old marker, and only priced values carry a discount.
		if (product.price != null && ("priced".equals(product.price.status)
				|| "free".equals(product.price.status))) {
			if ("free".equals(product.price.status)) price = context.getString(R.string.game_data_free);
			else {
				price = priceAmount(context, product.price.current, product.price.currency);
				if (!"fresh".equals(product.price.freshness)) price += " · "
						+ context.getString(R.string.price_observation_old);
				discount = product.price.discount;
			}
		} else price = context.getString(R.string.game_data_no_price);
		// A Metacritic score of 0 is shown as a dash; negative recommendation counts are clamped
		// to 0.
		int metacritic = product.metadata.optInt("metacritic", 0);
		int recommendations = Math.max(0, product.metadata.optInt("recommendations", 0));
		String priceValue = priceMetricText(context, price, discount);
		String details = context.getString(R.string.game_data_details_compact,
				online >= 0 ? Integer.toString(online) : context.getString(R.string.game_data_unknown),
				product.releaseDate.isBlank() ? context.getString(R.string.game_data_unknown) : product.releaseDate,
				genreText, platformText,
				metacritic > 0 ? Integer.toString(metacritic) : "—", recommendations);
		// The header image is preferred and the capsule is the fallback; with neither, the empty
		// reference makes bindProduct keep the current image.
		NexusStoreClient.Media heroMedia = product.firstMedia("HEADER");
		if (heroMedia == null) heroMedia = product.firstMedia("CAPSULE");
		return new ProductView(product.name, details, priceValue, product.description,
				heroMedia == null ? "" : heroMedia.deliveryRef, status);
	}

	/**
	 * Names are trimmed and lower-cased before matching, unknown or null platforms are dropped,
	 * and duplicates are removed; for example, "Windows" and " windows" yield a single label.
	 */
	private static String platformText(Context context, NexusStoreClient.Product product) {
		ArrayList<String> platforms = new ArrayList<>();
		for (String platform : product.platforms) {
			String label = switch (platform == null ? "" : platform.trim().toLowerCase(Locale.ROOT)) {
				case "windows" -> context.getString(R.string.store_platform_windows);
				case "mac" -> context.getString(R.string.store_platform_mac);
				case "linux" -> context.getString(R.string.store_platform_linux);
				default -> "";
			};
			if (!label.isBlank() && !platforms.contains(label)) platforms.add(label);
		}
		return platforms.isEmpty() ? context.getString(R.string.game_data_unknown)
				: String.join(" · ", platforms);
	}

	/**
	 * A blank currency with a zero price means no price at all; a blank currency with a non-zero
	 * price shows the raw integer.
	 */
	private static String cachedAmount(Context context, PriceSnapshot snapshot) {
		if (snapshot.currency.isBlank() && snapshot.finalPrice == 0)
			return context.getString(R.string.game_data_no_price);
		return snapshot.currency.isBlank() ? Integer.toString(snapshot.finalPrice)
				: priceAmount(context, snapshot.finalPrice, snapshot.currency);
	}

	/**
	 * amount is divided by 100 and formatted for the first configured locale, so 1999 in USD gives
	 * 19.99 in that locale's currency style.
	 */
	private static String priceAmount(Context context, int amount, String currency) {
		Locale locale = context.getResources().getConfiguration().getLocales().get(0);
		try {
			Currency parsed = Currency.getInstance(currency);
			NumberFormat format = NumberFormat.getCurrencyInstance(locale);
			format.setCurrency(parsed);
			// max(0, …) guards against the -1 that Currency reports for codes without default
			// fraction digits.
			format.setMinimumFractionDigits(Math.max(0, parsed.getDefaultFractionDigits()));
			format.setMaximumFractionDigits(Math.max(0, parsed.getDefaultFractionDigits()));
			return format.format(amount / 100d);
		} catch (Exception ignored) {
			// An unknown or null currency code throws, and the fallback prints two decimals and
			// the raw code, for example 1999 and "XYZ" become "19.99 XYZ".
			return String.format(locale, "%.2f %s", amount / 100d, currency);
		}
	}

	private static String priceMetricText(Context context, String amount, int discountPercent) {
		return discountPercent > 0
				? context.getString(R.string.game_metric_price_value, amount, discountPercent)
				: context.getString(R.string.game_metric_price_value_no_discount, amount);
	}

	private void openCards() {
		if (appId <= 0) return;
		// Badge details are opened with all badge fields zeroed; only the app id identifies the
		// game.
		startActivity(new Intent(this, BadgeDetailActivity.class)
				.putExtra("app_id", appId)
				.putExtra("badge_id", 0)
				.putExtra("badge_level", 0)
				.putExtra("badge_xp", 0)
				.putExtra("badge_time", 0L)
				.putExtra("badge_border", 0));
	}

	private void addToQueue() {
		NexusPrivateUiWork.Binding owner = farmQueueBinding;
		// The action needs a visible binding with an account, a valid app id and positive drops
		// from the last frame.
		if (!farmQueueResumed || owner == null || !owner.visible()
				|| owner.owner.isEmpty() || appId <= 0 || displayedQueueDrops <= 0) return;
		int id = appId;
		String key = "game-queue:" + owner.owner + ":" + owner.epoch + ":" + id;
		// A result is reported only to the binding that started the job and only once the job is
		// done; a failure is reported as DEFERRED, and the frame is then rebuilt to show the new
		// queue state.
		farmQueueMutations.observe(key, (activity, state) -> {
			if (!activity.farmQueueResumed || activity.farmQueueBinding != owner
					|| !owner.visible() || state.busy) return;
			FarmQueueCommand.report(activity, state.failed
					? FarmQueueCommand.Result.DEFERRED : (FarmQueueCommand.Result) state.value);
			activity.refreshQueueAuthority();
		});
		// Inside the job, remaining drops are re-read under the lock, and zero drops return
		// DEFERRED without touching the queue. A job that cannot start is also reported as
		// DEFERRED.
		if (!farmQueueMutations.start(key, () -> {
			synchronized (SessionBoundary.EFFECTS) {
				owner.check();
				if (new FarmCatalogStore(owner.app, owner.owner).dropsRemaining(id) <= 0)
					return FarmQueueCommand.Result.DEFERRED;
				return FarmQueueCommand.execute(owner.app, owner.expected, owner.epoch,
						store -> store.add(id));
			}
		}))
			FarmQueueCommand.report(this, FarmQueueCommand.Result.DEFERRED);
	}

	private void configureDashboardGrid() {
		Configuration configuration = getResources().getConfiguration();
		GridLayout metricsGrid = findViewById(R.id.gameMetricsGrid);
		// Four metric columns on screens with a smallest width of at least 600dp or in landscape,
		// otherwise two.
		boolean tablet = configuration.smallestScreenWidthDp >= 600;
		boolean landscape = configuration.screenWidthDp > configuration.screenHeightDp;
		if (metricsGrid != null) metricsGrid.setColumnCount(tablet || landscape ? 4 : 2);
	}

	@Override
	protected void onStop() {
		// Cleared first so any callback that arrives later returns early; then observers are
		// detached, the fetch is cancelled, and the private frame and images are released.
		farmQueueResumed = false;
		farmQueueWork.stop();
		farmQueueMutations.detach();
		watchMutations.detach();
		cancelGameData();
		clearPrivateFrame();
		if (media != null) media.releaseAll();
		// Reset because releaseAll dropped the image, so the next start loads the header again.
		renderedHeader = "";
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Each work object is closed only if onCreate got far enough to create it.
		if (farmQueueWork != null) farmQueueWork.close();
		if (farmQueueMutations != null) farmQueueMutations.close();
		if (watchMutations != null) watchMutations.close();
		cancelGameData();
		if (gameWork != null) gameWork.close();
		if (media != null) media.releaseAll();
		super.onDestroy();
	}
}
