/*
 * Shows one badge's cards with ownership counts, prices, gem values and market links, built from a
 * cached snapshot (Prepared) that is read off the UI thread and then refreshed by network reads.
 * requestFrame reads local stores into a Prepared, and acceptFrame installs it and renders it.
 * acceptFrame may then start a registry read and a badge-detail read through startRead and
 * ReadJob; their results call requestFrame again so the refreshed stores are re-read. Generation
 * counters, the session epoch and the binding owner guard every callback, so results from an old
 * frame, login or stopped screen are dropped. Currency changes run as an observed mutation whose
 * completion triggers a frame read that must see the chosen currency.
 */
package com.talnotia.skazkanexus;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.websurface.SkazkaWebSurface;
import com.talnotia.skazkanexus.badges.BadgeArtworkStore;
import com.talnotia.skazkanexus.badges.BadgeDetailStore;
import com.talnotia.skazkanexus.farm.BadgeCardDetail;
import com.talnotia.skazkanexus.farm.BadgeDetailData;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.library.LibraryGame;
import com.talnotia.skazkanexus.library.LibraryStore;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.stats.CardRegistryClient;
import com.talnotia.skazkanexus.steam.SessionBoundary;
import com.talnotia.skazkanexus.steam.webapi.SteamBadge;
import com.talnotia.skazkanexus.ui.AppMutationWork;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.NexusDesignSystem;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows every card represented by a badge: names, images, owned quantity and marketplace links.
 */
public final class BadgeDetailActivity extends BaseActivity {
	/**
	 * Intent extra keys; onCreate reads each with a default of 0, so a missing extra behaves like
	 * app 0, badge 0 and a non-foil border.
	 */
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_BADGE_ID = "badge_id";
	public static final String EXTRA_LEVEL = "badge_level";
	public static final String EXTRA_XP = "badge_xp";
	public static final String EXTRA_TIME = "badge_time";
	public static final String EXTRA_BORDER = "badge_border";

	private int appId;
	private int badgeId;
	private int level;
	private int xp;
	private long completionTime;
	/**
	 * A positive border value marks the badge as foil (see onCreate); 0 means the normal set.
	 */
	private int borderColor;
	private boolean foil;

	private CatalogWork<BadgeDetailActivity> detailWork;
	private CatalogWork<BadgeDetailActivity> registryWork;
	/**
	 * Volatile because ReadJob.execute publishes its open request scope into these from the worker
	 * thread while the UI thread clears them.
	 */
	private volatile ScreenNetworkRequest detailRequest;
	private volatile ScreenNetworkRequest registryRequest;
	private ReadJob detailJob;
	private ReadJob registryJob;
	private NexusPrivateUiWork<BadgeDetailActivity> readWork;
	private AppMutationWork<BadgeDetailActivity> currencyWork;
	private CatalogWork<BadgeDetailActivity> linkWork;
	/**
	 * Current snapshot being shown; null means nothing is shown, so ready() is false and every
	 * render falls back to placeholders.
	 */
	private Prepared frame;
	private Spec spec;
	/**
	 * Target of an in-flight currency mutation: the frame it was started from, the chosen id, and
	 * the deadline reused for the follow-up registry read.
	 */
	private Prepared pendingCurrencyFrame;
	private int pendingCurrencyValue;
	private long pendingCurrencyDeadline;
	/**
	 * Mutation key currently observed; empty means no subscription, so the next acceptFrame
	 * subscribes again.
	 */
	private String observedCurrency = "";
	/**
	 * A refresh asked for while no frame was ready; acceptFrame honours it only if its epoch,
	 * generation and deadline still match.
	 */
	private ManualRefresh pendingManual;
	/**
	 * Compared by identity so a repeated delivery of the same state object is ignored.
	 */
	private Object lastCurrencyState;
	private NexusMediaClient media;
	/**
	 * Registry JSON for this app; it is always replaced as a whole (never mutated in place), so
	 * readers on any thread see one complete object.
	 */
	private volatile JSONObject sharedCards = new JSONObject();
	private GridLayout cardsGrid;
	private Button refresh;
	private AlertDialog cardDialog;
	private AlertDialog currencyDialog;
	/**
	 * True while a badge-detail read is in flight; it blocks a second detail read and keeps the
	 * status line on the loading text.
	 */
	private volatile boolean refreshing;
	/**
	 * String resource id of the last detail-read outcome, or 0 when there is none to show.
	 */
	private int lastDetailStatus;
	/**
	 * reading/readAgain coalesce frame reads: a request made during a read only sets readAgain,
	 * and the finished read then starts exactly one more. readGeneration lets late callbacks
	 * detect that they were superseded.
	 */
	private boolean reading;
	private boolean readAgain;
	private int readGeneration;
	/**
	 * Automatic read armed by onResume; acceptFrame runs it once, and only for a frame from the
	 * same session epoch.
	 */
	private long autoEpoch;
	private long autoDeadline;
	private boolean autoPending;
	private boolean currencyBusy;
	private boolean resumed;
	private long sharedRequest;
	private long pageEpoch;
	/**
	 * Bumped whenever dialogs or tiles must stop acting; lambdas capture the value and compare it
	 * before doing anything.
	 */
	private long privatePresentationGeneration;
	/**
	 * Owner of the first accepted frame; a later frame for a different owner closes the screen
	 * instead of showing another account's data.
	 */
	private boolean ownerPrepared;
	private String registryOwner = "";

	/**
	 * True only while resumed with a frame whose binding is still visible; every private action
	 * and render checks this first.
	 */
	private boolean ready() {
		return resumed && frame != null && frame.binding.visible();
	}

	/**
	 * A captured frame still applies only if the screen is ready, the frame has a signed-in owner,
	 * the generation has not moved, and the current frame has the same epoch and owner.
	 */
	private boolean privatePresentationCurrent(Prepared expected, long generation) {
		return ready() && expected != null && !expected.binding.owner.isBlank()
				&& expected.binding.visible() && privatePresentationGeneration == generation
				&& frame.binding.epoch == expected.binding.epoch
				&& frame.binding.owner.equals(expected.binding.owner);
	}

	/**
	 * The fields are cleared before dismissing, so the dismiss listeners, which compare their
	 * dialog with these fields, leave them null.
	 */
	private void dismissPrivateDialogs() {
		AlertDialog card = cardDialog;
		AlertDialog currency = currencyDialog;
		cardDialog = null;
		currencyDialog = null;
		if (card != null) card.dismiss();
		if (currency != null) currency.dismiss();
	}

	/**
	 * Bumping the generation invalidates captured tile clicks and dialog buttons, even for dialogs
	 * that are already open.
	 */
	private void retirePrivatePresentation() {
		privatePresentationGeneration++;
		dismissPrivateDialogs();
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		pageEpoch = SessionBoundary.epoch();
		setContentView(R.layout.activity_badge_detail);
		appId = getIntent().getIntExtra(EXTRA_APP_ID, 0);
		badgeId = getIntent().getIntExtra(EXTRA_BADGE_ID, 0);
		level = getIntent().getIntExtra(EXTRA_LEVEL, 0);
		xp = getIntent().getIntExtra(EXTRA_XP, 0);
		completionTime = getIntent().getLongExtra(EXTRA_TIME, 0L);
		borderColor = getIntent().getIntExtra(EXTRA_BORDER, 0);
		// For example, a border of 1 gives the foil set and 0 the normal set; this flag selects
		// which registry cards and store entries apply.
		foil = borderColor > 0;
		detailWork = new CatalogWork<>(this);
		registryWork = new CatalogWork<>(this);
		media = new NexusMediaClient(this);
		spec = new Spec(appId, badgeId, level, xp, completionTime, borderColor, foil);
		readWork = new NexusPrivateUiWork<>(this);
		currencyWork = new AppMutationWork<>(this);
		linkWork = new CatalogWork<>(this);

		cardsGrid = findViewById(R.id.badgeDetailCardsGrid);
		refresh = findViewById(R.id.badgeDetailRefresh);
		findViewById(R.id.badgeDetailBack).setOnClickListener(view -> finish());
		findViewById(R.id.badgeDetailInventory).setOnClickListener(view -> openInventory());
		findViewById(R.id.badgeDetailGameButton).setOnClickListener(view -> openGame());
		findViewById(R.id.badgeDetailSteam).setOnClickListener(view -> openSteam());
		findViewById(R.id.badgeDetailMarket).setOnClickListener(view -> openMarket());
		// Refreshes both the shared registry and the badge detail; each path checks its own
		// preconditions.
		refresh.setOnClickListener(view -> {
			refreshSharedCards();
			refreshDetail();
		});
		findViewById(R.id.badgeDetailCurrency).setOnClickListener(view -> chooseCardCurrency());
		// The grid must be found and configured before clearPresentation, which skips its view
		// work while cardsGrid is null.
		configureGrid();
		clearPresentation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		autoPending = true;
		autoEpoch = SessionBoundary.epoch();
		// With no frame shown there is nothing to protect, so manual requests made from now on are
		// tied to the current epoch.
		if (frame == null) pageEpoch = autoEpoch;
		autoDeadline = ScreenNetworkRequest.publicFactsDeadline();
		// Whenever the read work reports back on resume, the old frame and reads are discarded;
		// only a reported change triggers a new read in the new epoch.
		readWork.resume((activity, changed) -> {
			activity.autoPending = false;
			activity.cancelDetailReads();
			activity.retireFrame();
			if (changed) {
				activity.pageEpoch = SessionBoundary.epoch();
				activity.requestFrame();
			}
		});
		requestFrame();
	}

	/**
	 * Builds a SteamBadge from the intent fields, with 0 passed for the two positions this screen
	 * does not track.
	 */
	private SteamBadge badge() {
		return new SteamBadge(badgeId, level, completionTime, xp, 0, appId, 0, borderColor);
	}


	/**
	 * Full redraw from frame and sharedCards; it is called after every state change rather than
	 * updating single views.
	 */
	private void render() {
		if (!ready()) {
			clearPresentation();
			return;
		}
		// Releases earlier image loads so a slow response cannot land in a reused view.
		if (media != null) media.releaseAll();
		BadgeDetailData data = frame.detail;
		String title = frame.title.isBlank() ? getString(R.string.badge_detail_title_default) : frame.title;
		String imageUrl = frame.image;
		((TextView) findViewById(R.id.badgeDetailGame)).setText(gameName());
		((TextView) findViewById(R.id.badgeDetailTitle)).setText(title);
		((TextView) findViewById(R.id.badgeDetailMeta)).setText(metaText(data));
		ImageView image = findViewById(R.id.badgeDetailImage);
		image.setImageResource(R.drawable.ic_nav_cards);
		image.setImageTintList(ColorStateList.valueOf(frame.palette.onSurfaceSecondary));
		NexusDesignSystem.styleSurface(this, image, frame.palette, 18);
		image.setVisibility(View.VISIBLE);
		// The cache key includes app, badge and border, so foil and normal artwork never share an
		// entry.
		if (!imageUrl.isBlank()) media.loadPreview(image, imageUrl,
				"badge-detail:" + appId + ":" + badgeId + ":" + borderColor, 192, 192);

		Button currencyButton = findViewById(R.id.badgeDetailCurrency);
		// The currency choice shows only for positive app ids other than 753.
		currencyButton.setVisibility(appId > 0 && appId != 753 ? View.VISIBLE : View.GONE);
		String currency = sharedCards.optString("currency", "").trim();
		currencyButton.setText(getString(R.string.badge_card_currency,
				currency.isBlank() ? getString(R.string.badge_card_currency_unknown) : currency));

		// The registry list takes precedence over stored detail cards; see cardsWithInventory.
		List<BadgeCardDetail> cards = cardsWithInventory(data);
		renderProgress(data, cards);
		renderCards(data, cards);
		long syncedAt = frame.syncedAt;
		// While a detail read runs, the loading text set by startRead stays in place.
		if (!refreshing) {
			((TextView) findViewById(R.id.badgeDetailStatus)).setText(syncedAt <= 0
					? getString(R.string.badge_detail_cache_empty)
					: getString(R.string.badge_detail_cached_at, frame.updated));
		}
		// A finished detail-read outcome replaces the cached-at line until the next read or frame
		// retirement.
		if (lastDetailStatus != 0 && !refreshing) setStatus(lastDetailStatus);
		// Refresh needs a signed-in owner and no running detail read or currency mutation.
		refresh.setEnabled(!refreshing && !currencyBusy && !frame.binding.owner.isBlank());
		currencyButton.setEnabled(!currencyBusy && !frame.binding.owner.isBlank());
		boolean gameBadge = appId > 0 && appId != 753;
		// With no stored detail the set is assumed to exist, so the inventory and market actions
		// stay visible.
		boolean hasDeclaredCardSet = data == null || !data.hasNoCardSet();
		findViewById(R.id.badgeDetailInventory).setVisibility(
				gameBadge && hasDeclaredCardSet ? View.VISIBLE : View.GONE);
		findViewById(R.id.badgeDetailGameButton).setVisibility(gameBadge ? View.VISIBLE : View.GONE);
		findViewById(R.id.badgeDetailMarket).setVisibility(
				gameBadge && hasDeclaredCardSet ? View.VISIBLE : View.GONE);
		findViewById(R.id.badgeDetailSteam).setVisibility(appId > 0 ? View.VISIBLE : View.GONE);
		refresh.setVisibility(appId > 0 ? View.VISIBLE : View.GONE);
		// The actions card hides only when every action button inside it is hidden.
		findViewById(R.id.badgeActionsCard).setVisibility(
				findViewById(R.id.badgeDetailInventory).getVisibility() == View.VISIBLE
						|| findViewById(R.id.badgeDetailGameButton).getVisibility() == View.VISIBLE
						|| findViewById(R.id.badgeDetailMarket).getVisibility() == View.VISIBLE
						|| findViewById(R.id.badgeDetailSteam).getVisibility() == View.VISIBLE
						|| refresh.getVisibility() == View.VISIBLE
						? View.VISIBLE : View.GONE);
	}

	/**
	 * Stored detail values win when positive; the intent values are used only for a signed-in
	 * frame. For example, data.level 0 with an extra level of 3 shows 3 when signed in and 0 when
	 * signed out.
	 */
	private String metaText(BadgeDetailData data) {
		boolean signedIn = ready() && !frame.binding.owner.isBlank();
		int shownLevel = data != null && data.level > 0 ? data.level : (signedIn ? level : 0);
		int shownXp = data != null && data.xp > 0 ? data.xp : (signedIn ? xp : 0);
		// completionTime is in seconds, so it is multiplied by 1000 for Date.
		String date = signedIn && completionTime > 0
				? DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(completionTime * 1000L))
				: getString(R.string.badge_detail_date_unknown);
		return getString(R.string.badge_detail_meta, shownLevel, shownXp, date,
				getString(foil ? R.string.badge_detail_foil : R.string.badge_detail_normal));
	}

	/**
	 * May return null; callers then rely on the per-card ownership flags alone.
	 */
	private JSONObject sharedSet() {
		return CardRegistryClient.visibleSet(sharedCards, foil);
	}

	/**
	 * Checks run in this order: no card set, then the drops line, then full ownership with a
	 * percentage, then a partially known set size, and last an unknown state.
	 */
	private void renderProgress(BadgeDetailData data, List<BadgeCardDetail> cards) {
		TextView progress = findViewById(R.id.badgeDetailProgress);
		ProgressBar progressBar = findViewById(R.id.badgeDetailProgressBar);
		TextView drops = findViewById(R.id.badgeDetailDrops);
		JSONObject shared = sharedSet();
		// Because && binds tighter than ||, this is true either when the registry says NONE or
		// when the card list is empty and the stored detail declares no set.
		if (shared != null && "NONE".equals(shared.optString("state"))
				|| cards.isEmpty() && data != null && data.hasNoCardSet()) {
			progress.setText(R.string.badge_detail_no_card_set);
			drops.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			return;
		}
		drops.setVisibility(View.VISIBLE);
		// -1 stands for no stored detail, 0 for no drops left and a positive value for the count
		// remaining.
		int left = data == null ? -1 : data.dropsRemaining;
		if (left == 0) {
			drops.setText(R.string.badge_detail_no_more_drops);
		} else if (left > 0) {
			drops.setText(getString(R.string.badge_detail_drops_remaining, left));
		} else {
			drops.setText(R.string.badge_detail_drops_unknown);
		}

		// Every card must have known ownership; when registry data exists, its own ownershipKnown
		// flag must also be true.
		boolean ownershipComplete = shared == null
				? !cards.isEmpty() && cards.stream().allMatch(card -> card.ownershipKnown)
				: shared.optBoolean("ownershipKnown") && !cards.isEmpty()
				&& cards.stream().allMatch(card -> card.ownershipKnown);
		if (ownershipComplete) {
			int owned = 0;
			int totalCopies = 0;
			for (BadgeCardDetail card : cards) {
				if (card.owned) owned++;
				// Negative quantities add nothing to the copy total.
				totalCopies += Math.max(0, card.quantity);
			}
			progress.setText(getString(R.string.badge_detail_progress, owned, cards.size(), totalCopies));
			if (shared != null) {
				progress.append("\n" + getString(R.string.badge_card_craftable,
						shared.optInt("craftableSets")));
			}
			progressBar.setVisibility(View.VISIBLE);
			// Integer percentage, for example 5 of 8 owned gives 500 / 8 = 62, capped at 100.
			progressBar.setProgress(cards.isEmpty() ? 0 : Math.min(100, owned * 100 / cards.size()));
			return;
		}
		// The partial text shows how many cards are listed against the expected set size when one
		// is known.
		if (shared != null && !shared.optBoolean("compositionComplete") && !cards.isEmpty()) {
			int expected = shared.optInt("setSize", -1);
			progress.setText(expected > 0
					? getString(R.string.badge_card_set_partial, cards.size(), expected)
					: getString(R.string.badge_card_set_size_unknown, cards.size()));
		} else {
			progress.setText(R.string.badge_detail_progress_unknown);
		}
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Builds the card list from registry entries for the current foil flag; only when there are
	 * none does it fall back to the stored badge-detail cards.
	 */
	private List<BadgeCardDetail> cardsWithInventory(BadgeDetailData badge) {
		List<BadgeCardDetail> cards = new ArrayList<>();
		JSONArray registryCards = sharedCards.optJSONArray("cards");
		if (registryCards != null) {
			for (int i = 0; i < registryCards.length(); i++) {
				JSONObject item = registryCards.optJSONObject(i);
				if (item == null || item.optBoolean("foil") != foil) continue;
				String hash = item.optString("name");
				String market = item.optString("marketUrl");
				String image = "";
				if (badge != null) {
					for (BadgeCardDetail candidate : badge.cards) {
						// Artwork comes from the stored detail card whose market URL hashes to the
						// same marketHash; otherwise image stays empty and the tile keeps its
						// placeholder.
						if (item.optString("marketHash").equals(CardRegistryClient.marketHash(candidate.marketUrl))) {
							image = candidate.imageUrl;
							break;
						}
					}
				}
				// Ownership counts as known only when the registry entry is fresh and its owned
				// value is not null; unknown cards get quantity 0.
				boolean known = CardRegistryClient.ownershipFresh(item) && !item.isNull("owned");
				int owned = known ? Math.max(0, item.optInt("owned")) : 0;
				// Indexes are 1-based by position among the kept entries, so skipped
				// foil-mismatched items leave no gaps.
				cards.add(new BadgeCardDetail(cards.size() + 1, hash, image, owned, known && owned > 0,
						market, known));
			}
		}
		if (!cards.isEmpty()) return List.copyOf(cards);
		if (badge == null || !badge.hasCardSet()) return Collections.emptyList();
		// Cached ownership only counts as known for 15 minutes after the last sync.
		long loadedAt = frame == null ? 0 : frame.syncedAt;
		long age = System.currentTimeMillis() - loadedAt;
		// A negative age from a clock set backwards counts as not fresh; for example, a sync 10
		// minutes ago gives 600000 ms, which is inside the window.
		boolean offlineOwnershipFresh = loadedAt > 0 && age >= 0 && age <= 900_000L;
		for (BadgeCardDetail card : badge.cards) {
			cards.add(new BadgeCardDetail(card.index, card.name, card.imageUrl, card.quantity,
					card.owned, card.marketUrl, offlineOwnershipFresh));
		}
		return List.copyOf(cards);
	}

	/**
	 * Offers automatic (id 0), a fixed list, then any further currencies the registry reports;
	 * labels and ids stay index-aligned so a tapped row maps to its id.
	 */
	private void chooseCardCurrency() {
		if (!ready() || frame.binding.owner.isBlank() || currencyBusy) {
			// A tap made before a frame is ready only requests one; it never opens the dialog
			// later.
			if (!ready()) requestFrame();
			return;
		}
		Prepared expected = frame;
		long generation = privatePresentationGeneration;
		List<String> labels = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		labels.add(getString(R.string.badge_card_currency_auto));
		ids.add(0);
		// Each id is paired with the label in the same position of the second array.
		int[] fallbackIds = {5, 37, 1, 3};
		String[] fallbackNames = {"RUB", "KZT", "USD", "EUR"};
		for (int i = 0; i < fallbackIds.length; i++) {
			ids.add(fallbackIds[i]);
			labels.add(fallbackNames[i]);
		}
		JSONArray available = sharedCards.optJSONArray("availableCurrencies");
		if (available != null) {
			for (int i = 0; i < available.length(); i++) {
				JSONObject item = available.optJSONObject(i);
				// Ids already listed are skipped, so registry entries never duplicate the fixed
				// rows.
				if (item != null && item.optInt("currencyId") > 0
						&& !ids.contains(item.optInt("currencyId"))) {
					ids.add(item.optInt("currencyId"));
					labels.add(item.optString("currency") + " · #" + item.optInt("currencyId"));
				}
			}
		}
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.badge_card_currency_title)
				.setItems(labels.toArray(new String[0]), (d, index) -> {
					// Checked again at tap time, because the frame or login may have changed while
					// the dialog was open.
					if (privatePresentationCurrent(expected, generation))
							selectCurrency(expected, ids.get(index));
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		// Checked after building the dialog as well, so a dialog is never shown for a frame that
		// has been retired.
		if (!privatePresentationCurrent(expected, generation)) return;
		if (currencyDialog != null) currencyDialog.dismiss();
		currencyDialog = dialog;
		// Clears the field only if it still holds this dialog, so a newer dialog is not forgotten.
		dialog.setOnDismissListener(value -> {
			if (currencyDialog == dialog) currencyDialog = null;
		});
		dialog.show();
	}

	/**
	 * The key combines owner and session epoch, so mutation state never crosses logins or
	 * sessions.
	 */
	private String currencyKey(NexusPrivateUiWork.Binding binding) {
		return "badge-currency:" + binding.owner + ":" + binding.epoch;
	}

	/**
	 * Reads the busy flag on every call but subscribes only once per key.
	 */
	private void observeCurrency(NexusPrivateUiWork.Binding binding) {
		String key = currencyKey(binding);
		currencyBusy = AppMutationWork.running(key);
		if (key.equals(observedCurrency)) return;
		observedCurrency = key;
		lastCurrencyState = null;
		currencyWork.observe(key, (activity, state) -> {
			// Updates are ignored while stopped, for a hidden binding, or when the same state
			// object is delivered again.
			if (!activity.resumed || !binding.visible() || activity.lastCurrencyState == state) return;
			activity.lastCurrencyState = state;
			activity.currencyBusy = state.busy;
			// When the mutation finishes, a failure shows an error and re-reads. A result that
			// does not match the pending choice does a plain re-read. A match re-reads in currency
			// mode, which verifies the stored currency before fetching registry data.
			if (!state.busy && (state.value != null || state.failed)) {
				Prepared pending = activity.pendingCurrencyFrame;
				int value = activity.pendingCurrencyValue;
				long deadline = activity.pendingCurrencyDeadline;
				activity.pendingCurrencyFrame = null;
				if (state.failed) {
					activity.setStatus(R.string.badge_detail_failed);
					activity.requestFrame();
				} else if (pending == null || !pending.binding.visible() || !(state.value instanceof Integer
						&& (Integer) state.value == value)) {
					activity.requestFrame();
				} else {
					activity.requestCurrencyFrame(pending, value, deadline);
				}
			}
			activity.render();
		});
	}

	private void selectCurrency(Prepared owner, int currencyId) {
		// Ignored while another currency change is running or the owner frame is no longer
		// current.
		if (!ready() || owner.binding.owner.isBlank() || !owner.binding.visible() || currencyBusy) return;
		NexusPrivateUiWork.Binding binding = owner.binding;
		String key = currencyKey(binding);
		if (AppMutationWork.running(key)) {
			currencyBusy = true;
			render();
			return;
		}
		// Any running registry read is cancelled first, so a result priced in the old currency
		// cannot arrive after the switch.
		ReadJob discarded = registryJob;
		registryJob = null;
		registryRequest = null;
		if (discarded != null) discarded.close();
		registryWork.cancel();
		pendingCurrencyFrame = owner;
		pendingCurrencyValue = currencyId;
		pendingCurrencyDeadline = ScreenNetworkRequest.publicFactsDeadline();
		currencyBusy = true;
		render();
		// The mutation checks the login before and after the write while holding
		// SessionBoundary.EFFECTS; it returns the id so the observer can compare it with
		// pendingCurrencyValue.
		if (!currencyWork.start(key, () -> {
			synchronized (SessionBoundary.EFFECTS) {
				binding.checkLogin();
				new CardRegistryClient(binding.app).selectCurrency(currencyId);
				binding.checkLogin();
				return currencyId;
			}
		})) {
			// If the work could not be started, the pending state is rolled back and the buttons
			// are unlocked.
			pendingCurrencyFrame = null;
			currencyBusy = false;
			setStatus(R.string.badge_detail_failed);
			render();
		}
	}

	/**
	 * Bumping the generation and clearing the flags drops any plain frame read in flight, so this
	 * verifying read starts at once instead of being coalesced.
	 */
	private void requestCurrencyFrame(Prepared pending, int value, long deadline) {
		readGeneration++;
		reading = false;
		readAgain = false;
		requestFrame(pending, value, deadline);
	}

	/**
	 * Records a refresh for the next acceptFrame. Its generation is the one that read will carry:
	 * the in-flight read if one runs, otherwise the next. For example, idle at generation 4
	 * records 5, requestFrame assigns 5, and acceptFrame matches. Repeat requests keep the first
	 * epoch and deadline and merge the flags.
	 */
	private void requestManual(boolean shared, boolean detail) {
		autoPending = false;
		// Requests are dropped when stopped or when the session epoch has moved past this page.
		if (!resumed || !SessionBoundary.current(pageEpoch)) return;
		ManualRefresh current = pendingManual;
		pendingManual = current == null
				? new ManualRefresh(pageEpoch, ScreenNetworkRequest.publicFactsDeadline(),
						reading ? readGeneration : readGeneration + 1, shared, detail)
				: new ManualRefresh(current.epoch, current.deadline, current.generation,
						current.registry || shared, current.detail || detail);
	}

	private void refreshSharedCards() {
		if (appId <= 0) return;
		// Without a ready frame, the registry refresh is remembered and a frame is requested
		// first.
		if (!ready()) {
			requestManual(true, false);
			requestFrame();
			return;
		}
		if (!frame.binding.owner.isBlank()) startRead(true, frame,
				ScreenNetworkRequest.publicFactsDeadline());
	}

	/**
	 * A registry read replaces any earlier one; a detail read is ignored while another is running.
	 */
	private void startRead(boolean shared, Prepared owner, long deadline) {
		if (!ready() || !owner.binding.visible() || owner.binding.owner.isBlank()) return;
		ReadJob job = new ReadJob(shared, owner, spec, deadline, new WeakReference<>(this));
		if (shared) {
			ReadJob previous = registryJob;
			if (previous != null) previous.close();
			registryWork.cancel();
			registryJob = job;
			// If the job cannot be submitted, it is closed and forgotten so bindRead cannot match
			// it.
			if (!registryWork.submit(job::execute, (host, result) -> host.bindRead(job, result))) {
				job.close();
				registryJob = null;
				registryRequest = null;
			}
			return;
		}
		if (refreshing) return;
		detailJob = job;
		refreshing = true;
		lastDetailStatus = 0;
		refresh.setEnabled(false);
		setStatus(R.string.badge_detail_loading);
		if (!detailWork.submit(job::execute, (host, result) -> host.bindRead(job, result))) {
			job.close();
			detailJob = null;
			detailRequest = null;
			refreshing = false;
			refresh.setEnabled(true);
			setStatus(R.string.badge_detail_failed);
		}
	}

	private void bindRead(ReadJob job, ScreenDetailRefresh.Result result) {
		// Only the job still recorded in its slot is accepted; replaced or cancelled jobs are
		// dropped silently.
		if (!resumed || !job.binding.visible() || (job.shared ? registryJob != job : detailJob != job)) return;
		if (job.shared) {
			registryJob = null;
			registryRequest = null;
		} else {
			detailJob = null;
			detailRequest = null;
			refreshing = false;
			refresh.setEnabled(ready() && !frame.binding.owner.isBlank());
		}
		// A null result means execute caught an exception; the whole frame is retired and read
		// again from scratch.
		if (result == null) {
			cancelDetailReads();
			retireFrame();
			setStatus(R.string.badge_detail_failed);
			requestFrame();
			return;
		}
		if (job.shared) {
			// Registry results are not used directly; the new frame re-reads them from the cache
			// they were written to.
			if (result.registry != null) requestFrame();
			return;
		}
		lastDetailStatus = result.status;
		// Only these outcomes mean the stores changed, so only they trigger a frame re-read; the
		// others just show their status.
		if (result.status == R.string.badge_detail_updated
				|| result.status == R.string.badge_detail_artwork_recovered
				|| result.status == R.string.badge_detail_partial_success) requestFrame();
		setStatus(result.status);
	}

	/**
	 * Also resets sharedCards, so nothing from the previous frame can reappear in a later render.
	 */
	private void clearPresentation() {
		dismissPrivateDialogs();
		if (cardsGrid == null) return;
		if (media != null) media.releaseAll();
		cardsGrid.removeAllViews();
		sharedCards = new JSONObject();
		for (int id : new int[] {R.id.badgeDetailGame, R.id.badgeDetailTitle, R.id.badgeDetailMeta,
				R.id.badgeDetailProgress, R.id.badgeDetailDrops}) {
			((TextView) findViewById(id)).setText("—");
		}
		((ImageView) findViewById(R.id.badgeDetailImage)).setImageResource(R.drawable.ic_nav_cards);
		((ProgressBar) findViewById(R.id.badgeDetailProgressBar)).setProgress(0);
		findViewById(R.id.badgeDetailProgressBar).setVisibility(View.GONE);
		((TextView) findViewById(R.id.badgeDetailCurrency)).setText(getString(
				R.string.badge_card_currency, getString(R.string.badge_card_currency_unknown)));
		findViewById(R.id.badgeDetailCurrency).setEnabled(false);
		refresh.setEnabled(true);
		setStatus(R.string.collection_loading);
	}

	/**
	 * Bumping readGeneration makes any frame read in flight discard its result; clearing reading
	 * lets the next request start right away.
	 */
	private void retireFrame() {
		pendingManual = null;
		retirePrivatePresentation();
		readGeneration++;
		reading = false;
		readAgain = false;
		frame = null;
		currencyBusy = false;
		lastDetailStatus = 0;
		clearPresentation();
	}

	private void requestFrame() { requestFrame(null, -1, 0L); }

	/**
	 * Loads a Prepared on readWork's thread and applies it on the UI thread. With expectedIdentity
	 * set, the read also fails unless the region, language, locale and selected currency match the
	 * expected frame and value.
	 */
	private void requestFrame(Prepared expectedIdentity, int expectedCurrency, long currencyDeadline) {
		if (!resumed || isFinishing() || isDestroyed()) return;
		// A read is already running, so this request becomes one follow-up read after it.
		if (reading) {
			readAgain = true;
			return;
		}
		reading = true;
		int generation = ++readGeneration;
		Spec requestedSpec = spec;
		// The previous binding lets Prepared.read tell whether the login is unchanged.
		NexusPrivateUiWork.Binding oldIdentity = frame == null ? null : frame.binding;
		if (!readWork.submit(binding -> {
			if (expectedIdentity != null) expectedIdentity.binding.check();
			Prepared prepared = Prepared.read(binding, requestedSpec, oldIdentity);
			if (expectedIdentity != null) {
				expectedIdentity.binding.check();
				if (!expectedIdentity.country.equals(prepared.country)
						|| !expectedIdentity.language.equals(prepared.language)
						|| !expectedIdentity.locale.equals(prepared.locale)
						|| prepared.selectedCurrency != expectedCurrency) {
					// Thrown so the error callback retires the frame instead of showing data from
					// another context.
					throw new IOException("badge_currency_context_changed");
				}
			}
			return prepared;
		}, (host, prepared) -> {
			// Stale or post-stop results are ignored and leave the reading flag to whoever bumped
			// the generation.
			if (generation != host.readGeneration || !host.resumed) return;
			host.reading = false;
			host.acceptFrame(prepared);
			// After a verified currency frame, the registry is fetched with the deadline captured
			// when the currency was chosen.
			if (expectedIdentity != null && host.ready() && expectedIdentity.binding.visible()) {
				host.startRead(true, prepared, currencyDeadline);
			}
			// At most one follow-up read is run, however many requests arrived during this one.
			if (!host.readAgain) return;
			host.readAgain = false;
			host.requestFrame();
		}, (host, ignored) -> {
			// A failure from an outdated read is ignored; a current one clears the screen and
			// shows an error.
			if (generation != host.readGeneration) return;
			host.autoPending = false;
			host.cancelDetailReads();
			host.retireFrame();
			host.setStatus(R.string.badge_detail_failed);
		})) {
			// Submission failed, so the flags are reset and refresh stays available for another
			// try.
			pendingManual = null;
			reading = false;
			autoPending = false;
			setStatus(R.string.badge_detail_failed);
			refresh.setEnabled(true);
		}
	}

	/**
	 * Installs a frame, renders it, then decides whether this frame should trigger network reads.
	 */
	private void acceptFrame(Prepared next) {
		if (!resumed || !next.binding.visible()) return;
		// A different owner than the first accepted one ends the screen.
		if (ownerPrepared && !registryOwner.equals(next.binding.owner)) {
			cancelDetailReads();
			retireFrame();
			finish();
			return;
		}
		// After a login change, open dialogs, reads and old statuses are discarded before the new
		// frame is shown.
		if (!next.sameLogin) {
			retirePrivatePresentation();
			cancelDetailReads();
			lastDetailStatus = 0;
		}
		frame = next;
		registryOwner = next.binding.owner;
		ownerPrepared = true;
		sharedCards = next.registry;
		observeCurrency(next.binding);
		NexusDesignSystem.styleChip(this, findViewById(R.id.badgeDetailDrops), next.palette);
		render();
		ManualRefresh manual = pendingManual;
		pendingManual = null;
		pageEpoch = next.binding.epoch;
		// A manual request is honoured only for the read it was recorded for, in the same epoch
		// and before its deadline; the nanoTime difference is compared with 0 so wraparound does
		// not matter.
		boolean freshManual = manual != null && manual.generation == readGeneration
				&& manual.epoch == next.binding.epoch && System.nanoTime() - manual.deadline < 0;
		// The automatic read runs only when no manual request is waiting, and only once, because
		// autoPending is cleared below.
		boolean autoRead = manual == null && autoPending && autoEpoch == next.binding.epoch;
		long deadline = freshManual ? manual.deadline : autoDeadline;
		autoPending = false;
		if (!(autoRead || freshManual) || next.binding.owner.isBlank()) return;
		// Registry reads need a positive app id; detail reads also exclude 753 and need usable
		// tokens.
		if (appId > 0 && (autoRead || freshManual && manual.registry))
				startRead(true, next, deadline);
		if (appId > 0 && appId != 753 && next.usable
				&& (autoRead || freshManual && manual.detail))
				startRead(false, next, deadline);
	}

	private String quoteLabel(BadgeCardDetail card) {
		return quoteLabel(card, sharedCards);
	}

	/**
	 * Shows a price only when the quote is in the registry's current currency id and has a
	 * non-blank amount; otherwise the price is unknown. The gem line is always added.
	 */
	private String quoteLabel(BadgeCardDetail card, JSONObject registry) {
		JSONObject registered = CardRegistryClient.card(registry, foil, card.marketUrl, card.name);
		JSONObject quote = registered == null ? null : registered.optJSONObject("quote");
		String gems = registered == null || registered.optInt("gemValue") <= 0
				? getString(R.string.badge_card_gems_unknown)
				: getString(R.string.badge_card_gems, registered.optInt("gemValue"));
		if (quote == null || quote.isNull("amount") || quote.optString("amount").isBlank()
				|| quote.optInt("currencyId") != registry.optInt("currencyId")) {
			return getString(R.string.badge_card_price_unknown) + "\n" + gems;
		}
		String stamp;
		try {
			// observedAt must be an ISO-8601 instant; anything unparsable shows the unknown-time
			// text.
			stamp = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
					.format(new Date(Instant.parse(quote.optString("observedAt")).toEpochMilli()));
		} catch (Exception ignored) {
			stamp = getString(R.string.badge_card_time_unknown);
		}
		int prefix = CardRegistryClient.stale(quote)
				? R.string.badge_card_price_stale
				: R.string.badge_card_price_observed;
		return getString(prefix, quote.optString("lowestPrice"), quote.optString("currency"), stamp)
				+ "\n" + gems;
	}

	/**
	 * Three states: a badge with no set hides the section, an empty list shows a not-synced hint,
	 * otherwise the grid is filled.
	 */
	private void renderCards(BadgeDetailData badge, List<BadgeCardDetail> cards) {
		cardsGrid.removeAllViews();
		TextView title = findViewById(R.id.badgeDetailCardsTitle);
		TextView hint = findViewById(R.id.badgeDetailCardsHint);
		if (cards.isEmpty() && badge != null && badge.hasNoCardSet()) {
			title.setVisibility(View.GONE);
			hint.setVisibility(View.GONE);
			cardsGrid.setVisibility(View.GONE);
			return;
		}
		title.setVisibility(View.VISIBLE);
		if (cards.isEmpty()) {
			hint.setText(R.string.badge_detail_cards_not_synced);
			hint.setVisibility(View.VISIBLE);
			cardsGrid.setVisibility(View.GONE);
			return;
		}
		hint.setText(getString(R.string.badge_detail_cards_hint) + "\n" + missingCost(cards));
		hint.setVisibility(View.VISIBLE);
		cardsGrid.setVisibility(View.VISIBLE);
		for (BadgeCardDetail card : cards) addCard(card, cards.size());
	}

	/**
	 * The missing cost is shown only when every card's ownership is known and the set-level quote
	 * is known and not stale; a complete status shows the ready text instead.
	 */
	private String missingCost(List<BadgeCardDetail> cards) {
		JSONObject set = sharedSet();
		JSONObject quote = set == null ? null : set.optJSONObject("missingCost");
		if (quote == null || cards.isEmpty() || cards.stream().anyMatch(card -> !card.ownershipKnown)) {
			return getString(R.string.badge_missing_cost_unknown);
		}
		if ("known".equals(quote.optString("status")) && CardRegistryClient.stale(quote)) {
			return getString(R.string.badge_missing_cost_unknown);
		}
		if ("complete".equals(quote.optString("status"))) return getString(R.string.badge_card_set_ready);
		if (!"known".equals(quote.optString("status"))) return getString(R.string.badge_missing_cost_unknown);
		return getString(R.string.badge_missing_cost, quote.optString("amount"), quote.optString("currency"));
	}

	private void loadCardImage(ImageView image, BadgeCardDetail card, String cacheKey, int maximumWidth,
			int maximumHeight) {
		loadCardImage(image, card, cacheKey, maximumWidth, maximumHeight, sharedCards);
	}

	/**
	 * Prefers a registry media asset under the delivery path, then the card's preview URL; with
	 * neither, the tile keeps its placeholder icon.
	 */
	private void loadCardImage(ImageView image, BadgeCardDetail card, String cacheKey, int maximumWidth,
			int maximumHeight, JSONObject registry) {
		JSONObject registered = CardRegistryClient.card(registry, foil, card.marketUrl, card.name);
		String reference = registered == null ? "" : registered.optString("imageRef");
		if (reference.startsWith("/api/v1/media/assets/")) media.loadDelivery(image, reference, cacheKey,
				maximumWidth, maximumHeight);
		else if (!card.imageUrl.isBlank()) media.loadPreview(image, card.imageUrl, cacheKey,
				maximumWidth, maximumHeight);
	}

	/**
	 * Captures the frame and generation at build time, so a tap after a refresh or login change
	 * does nothing.
	 */
	private void addCard(BadgeCardDetail card, int total) {
		Prepared expected = frame;
		long generation = privatePresentationGeneration;
		if (!privatePresentationCurrent(expected, generation)) return;
		LinearLayout tile = new LinearLayout(this);
		tile.setOrientation(LinearLayout.VERTICAL);
		tile.setPadding(dpValue(8), dpValue(8), dpValue(8), dpValue(10));

		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setImageResource(R.drawable.ic_nav_cards);
		image.setImageTintList(ColorStateList.valueOf(frame.palette.onSurfaceSecondary));
		NexusDesignSystem.styleSurface(this, image, frame.palette, 14);
		// Only cards known to be missing are dimmed; unknown ownership shows at full opacity.
		image.setAlpha(card.ownershipKnown && !card.owned ? 0.38f : 1f);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
		tile.addView(image, new LinearLayout.LayoutParams(-1, dpValue(142)));
		loadCardImage(image, card, "badge-card:" + appId + ":" + foil + ":" + card.index, 320, 440);

		TextView name = new TextView(this);
		name.setText(card.name.isBlank()
				? getString(R.string.badge_detail_card_number, card.index)
				: card.name);
		name.setTextSize(14);
		name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		name.setMaxLines(2);
		name.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, -2);
		nameParams.topMargin = dpValue(7);
		tile.addView(name, nameParams);

		TextView meta = new TextView(this);
		meta.setText(card.ownershipKnown
				? getString(R.string.badge_detail_card_meta, card.index, total, card.quantity)
				: getString(R.string.badge_card_owned_unknown));
		meta.setTextSize(11);
		LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-1, -2);
		metaParams.topMargin = dpValue(3);
		tile.addView(meta, metaParams);

		TextView quote = new TextView(this);
		quote.setText(quoteLabel(card));
		quote.setTextSize(11);
		tile.addView(quote);

		// The duplicate chip appears only for known quantities above 1.
		if (card.ownershipKnown && card.quantity > 1) {
			TextView duplicate = new TextView(this);
			duplicate.setText(getString(R.string.badge_detail_duplicate_count, card.quantity));
			duplicate.setTextSize(11);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
			params.topMargin = dpValue(5);
			tile.addView(duplicate, params);
			NexusDesignSystem.styleChip(this, duplicate, frame.palette);
		}

		tile.setClickable(true);
		tile.setFocusable(true);
		Prepared captured = expected;
		tile.setOnClickListener(view -> showCardDetail(captured, generation, card, total));
		polishDynamicSurface(tile, expected.palette);

		// Width 0 with column weight 1 makes the columns share the grid width equally.
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.width = 0;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
		params.setMargins(dpValue(4), dpValue(4), dpValue(4), dpValue(4));
		cardsGrid.addView(tile, params);
	}

	/**
	 * Uses the captured frame's registry rather than sharedCards, so the dialog matches the tile
	 * that was tapped.
	 */
	private void showCardDetail(Prepared expected, long generation, BadgeCardDetail card, int total) {
		if (!privatePresentationCurrent(expected, generation)) return;
		String title = card.name.isBlank()
				? getString(R.string.badge_detail_card_number, card.index)
				: card.name;
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dpValue(20), dpValue(8), dpValue(20), dpValue(2));
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setAdjustViewBounds(true);
		image.setImageResource(R.drawable.ic_nav_cards);
		image.setImageTintList(ColorStateList.valueOf(expected.palette.onSurfaceSecondary));
		NexusDesignSystem.styleSurface(this, image, expected.palette, 16);
		content.addView(image, new LinearLayout.LayoutParams(-1, dpValue(280)));
		loadCardImage(image, card, "badge-card-dialog:" + appId + ":" + foil + ":" + card.index,
				512, 704, expected.registry);
		TextView quote = new TextView(this);
		quote.setText(quoteLabel(card, expected.registry));
		quote.setTextSize(14);
		content.addView(quote);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(content)
				.setMessage(card.ownershipKnown
						? getString(R.string.badge_detail_card_dialog, card.index, total, card.quantity,
								card.owned ? getString(R.string.badge_detail_card_owned) : getString(R.string.badge_detail_card_missing))
						: getString(R.string.badge_card_owned_unknown))
				.setNegativeButton(android.R.string.cancel, null);
		// The market button is offered only for URLs that pass validMarketUrl.
		String marketUrl = validMarketUrl(card.marketUrl);
		if (!marketUrl.isBlank()) builder.setPositiveButton(R.string.badge_detail_card_market,
				(dialog, which) -> { if (privatePresentationCurrent(expected, generation)) SkazkaWebSurface.openHttps(this, marketUrl); });
		AlertDialog dialog = builder.create();
		// Dismissing frees the dialog's image load and clears the field only if it still points
		// here.
		dialog.setOnDismissListener(value -> {
			media.release(image);
			if (cardDialog == dialog) cardDialog = null;
		});
		// If the frame went stale while building, the started image load is released and nothing
		// is shown.
		if (!privatePresentationCurrent(expected, generation)) {
			media.release(image);
			return;
		}
		if (cardDialog != null) cardDialog.dismiss();
		cardDialog = dialog;
		dialog.show();
	}

	/**
	 * Accepts only https with no user info, no explicit port, the expected host and a /market/
	 * path; anything else, including parse errors, gives "". For example, an explicit :443 is
	 * rejected because getPort is then not -1.
	 */
	private static String validMarketUrl(String value) {
		try {
			URI url = URI.create(value == null ? "" : value.trim());
			return "https".equalsIgnoreCase(url.getScheme()) && url.getHost() != null
					&& url.getRawUserInfo() == null && url.getPort() == -1
					&& "steamcommunity.com".equalsIgnoreCase(url.getHost())
					&& url.getPath() != null && url.getPath().startsWith("/market/")
					? url.toString() : "";
		} catch (Exception ignored) {
			return "";
		}
	}

	private void refreshDetail() {
		// Badge detail never loads for app ids of 0 or below or for 753.
		if (refreshing || appId <= 0 || appId == 753) return;
		if (!ready()) {
			requestManual(false, true);
			requestFrame();
			return;
		}
		// Detail reads need a signed-in owner with usable tokens.
		if (frame.binding.owner.isBlank() || !frame.usable) {
			setStatus(R.string.common_sign_in_required);
			return;
		}
		startRead(false, frame, ScreenNetworkRequest.publicFactsDeadline());
	}

	/**
	 * The job fields are nulled before closing, so any late bindRead fails its identity check.
	 */
	private void cancelDetailReads() {
		ReadJob detail = detailJob;
		ReadJob registry = registryJob;
		detailJob = null;
		registryJob = null;
		if (detail != null) detail.close();
		if (registry != null) registry.close();
		detailRequest = null;
		registryRequest = null;
		if (detailWork != null) detailWork.cancel();
		if (registryWork != null) registryWork.cancel();
		refreshing = false;
		// Refresh is left enabled only when a frame is ready.
		if (refresh != null) refresh.setEnabled(ready());
	}

	@Override
	protected void onStop() {
		resumed = false;
		autoPending = false;
		observedCurrency = "";
		lastCurrencyState = null;
		pendingCurrencyFrame = null;
		cancelDetailReads();
		retireFrame();
		if (readWork != null) readWork.stop();
		if (currencyWork != null) currencyWork.detach();
		if (linkWork != null) linkWork.cancel();
		super.onStop();
	}

	private void setStatus(int text) { ((TextView) findViewById(R.id.badgeDetailStatus)).setText(text); }

	private String gameName() {
		// App ids of 0 or below show the community-badge label; otherwise the library name, or the
		// numeric id when none is known.
		if (appId <= 0) return getString(R.string.badges_community_badge);
		if (ready() && !frame.game.isBlank()) return frame.game;
		return getString(R.string.badge_detail_appid, appId);
	}

	private void openInventory() {
		if (appId <= 0) return;
		// Opens the inventory filtered to this app's trading cards.
		startActivity(new Intent(this, InventoryActivity.class)
				.putExtra("app_id", appId)
				.putExtra("trading_cards_only", true));
	}

	private void openGame() {
		if (appId <= 0) return;
		startActivity(new Intent(this, GameDetailActivity.class)
				.putExtra("app_id", appId));
	}

	/**
	 * Builds the profile card URL on linkWork after binding.check, and opens it only if the
	 * deadline has not passed and the same owner is still shown.
	 */
	private void openSteam() {
		if (appId <= 0 || !ready() || frame.binding.owner.isBlank()) return;
		NexusPrivateUiWork.Binding binding = frame.binding;
		int expectedApp = appId;
		boolean expectedFoil = foil;
		long deadline = ScreenNetworkRequest.publicFactsDeadline();
		linkWork.submit(() -> {
			try {
				binding.check();
				if (System.nanoTime() - deadline >= 0) throw new IOException("badge_link_expired");
				return "https://steamcommunity.com/profiles/" + binding.owner
						+ "/gamecards/" + (expectedFoil ? "foil/" : "") + expectedApp + "/";
			} catch (Exception ignored) {
				return null;
			}
		}, (host, url) -> {
			if (url == null || System.nanoTime() - deadline >= 0
					|| !host.ready() || !binding.visible() || !host.frame.binding.owner.equals(binding.owner)) return;
			SkazkaWebSurface.openHttps(host, url);
		});
	}

	private void openMarket() {
		if (appId <= 0) return;
		// The tag is URL-encoded with the UTF-8 overload, so no checked exception needs handling.
		String encodedTag = URLEncoder.encode("tag_app_" + appId, StandardCharsets.UTF_8);
		SkazkaWebSurface.openHttps(this,
				"https://steamcommunity.com/market/search?appid=753&category_753_Game%5B%5D=" + encodedTag
						+ "&category_753_item_class%5B%5D=tag_item_class_2");
	}

	/**
	 * Landscape means width greater than height in dp; a square screen counts as portrait.
	 */
	private void configureGrid() {
		Configuration configuration = getResources().getConfiguration();
		boolean landscape = configuration.screenWidthDp > configuration.screenHeightDp;
		cardsGrid.setColumnCount(landscape ? 3 : 2);
	}

	/**
	 * Rounds dp to pixels, for example 8 dp at density 2.625 gives 21 px.
	 */
	private int dpValue(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDestroy() {
		pendingManual = null;
		retirePrivatePresentation();
		cancelDetailReads();
		if (detailWork != null) detailWork.close();
		if (registryWork != null) registryWork.close();
		if (readWork != null) readWork.close();
		if (currencyWork != null) currencyWork.close();
		if (linkWork != null) linkWork.close();
		if (media != null) media.releaseAll();
		super.onDestroy();
	}

	/**
	 * A snapshot of the frame's context at start time; execute runs on a worker thread and close
	 * may be called from the UI thread at any point.
	 */
	private static final class ReadJob {
		final boolean shared;
		final NexusPrivateUiWork.Binding binding;
		final String country;
		final String language;
		final String locale;
		final int selectedCurrency;
		final Spec spec;
		final long deadline;
		final WeakReference<BadgeDetailActivity> target;
		volatile boolean cancelled;
		volatile ScreenNetworkRequest scope;

		ReadJob(boolean shared, Prepared frame, Spec spec, long deadline,
				WeakReference<BadgeDetailActivity> target) {
			this.shared = shared;
			this.binding = frame.binding;
			this.country = frame.country;
			this.language = frame.language;
			this.locale = frame.locale;
			this.selectedCurrency = frame.selectedCurrency;
			this.spec = spec;
			this.deadline = deadline;
			this.target = target;
		}

		/**
		 * Opens an account-scoped request and confirms that region, language, locale and, for
		 * registry reads, currency still match the snapshot. It then runs the read and checks
		 * binding, cancellation, interruption and context once more.
		 */
		ScreenDetailRefresh.Result execute() {
			try {
				if (cancelled) throw new IOException("badge_retired");
				binding.check();
				// Detail reads need usable tokens; registry reads do not.
				if (!shared && (binding.expected.tokens == null || !binding.expected.tokens.isUsable())) {
					throw new IOException("badge_session_required");
				}
				scope = ScreenNetworkRequest.forAccountRead(binding.app, binding.expected, deadline);
				// Checked again after opening the scope, because close may have run before scope
				// was assigned.
				if (cancelled) {
					scope.close();
					throw new IOException("badge_retired");
				}
				BadgeDetailActivity host = target.get();
				if (host != null) {
					// The scope is published only while this job is still the activity's current
					// job.
					if (shared && host.registryJob == this) host.registryRequest = scope;
					else if (!shared && host.detailJob == this) host.detailRequest = scope;
				}
				if (!country.equals(scope.country) || !language.equals(scope.language) || !locale.equals(scope.locale)) {
					throw new IOException("badge_environment_changed");
				}
				if (shared && new CardRegistryClient(binding.app).selectedCurrency() != selectedCurrency) {
					throw new IOException("badge_currency_changed");
				}
				ScreenDetailRefresh.Result result = shared
						? ScreenDetailRefresh.registry(scope, spec.appId)
						: ScreenDetailRefresh.badge(scope, spec.appId, spec.badgeId, spec.foil);
				binding.check();
				if (cancelled || Thread.currentThread().isInterrupted() || !scope.contextMatches()) {
					throw new IOException("badge_context_changed");
				}
				return result;
			} catch (Exception ignored) {
				return null;
			} finally {
				// finish runs on every path once a scope was opened.
				if (scope != null) scope.finish();
			}
		}

		/**
		 * Marks the job cancelled and closes any open scope so its network call stops.
		 */
		void close() {
			cancelled = true;
			ScreenNetworkRequest current = scope;
			if (current != null) current.close();
		}
	}

	/**
	 * Immutable badge identity and stats from the intent, safe to pass to background reads.
	 */
	private record Spec(int appId, int badgeId, int level, int xp, long time, int border, boolean foil) {}

	/**
	 * deadline is compared against System.nanoTime; generation is the frame read this request
	 * waits for.
	 */
	private record ManualRefresh(long epoch, long deadline, int generation, boolean registry, boolean detail) {}

	/**
	 * Immutable snapshot of everything a render needs, read in one pass off the UI thread.
	 */
	private record Prepared(NexusPrivateUiWork.Binding binding,
			BadgeDetailData detail, String title, String image, String game, long syncedAt,
			String updated, JSONObject registry, int selectedCurrency, String country,
			String language, String locale, boolean sameLogin, boolean usable, ThemePalette palette) {
		static Prepared read(NexusPrivateUiWork.Binding binding, Spec spec,
				NexusPrivateUiWork.Binding previous) throws Exception {
			// The binding is checked at entry and again just before returning, so a snapshot is
			// never built across a login change.
			binding.check();
			BadgeDetailData detail = null;
			long syncedAt = 0;
			String title;
			String image;
			int selectedCurrency = 0;
			String game = "";
			JSONObject registry = new JSONObject();
			// Signed out: no store is read, title and image are empty, and the registry stays
			// empty.
			if (!binding.owner.isBlank()) {
				BadgeDetailStore store = new BadgeDetailStore(binding.app);
				detail = store.data(binding.owner, spec.appId, spec.foil);
				syncedAt = store.syncedAt(binding.owner, spec.appId, spec.foil);
				// App ids of 0 or below or 753 get a detail built from the spec's level and xp
				// with an empty card list when nothing is stored.
				if (detail == null && (spec.appId <= 0 || spec.appId == 753)) {
					detail = new BadgeDetailData(spec.appId, spec.foil, "", "", spec.level, spec.xp,
							-1, 2, Collections.emptyList());
				}
				SteamBadge badge = new SteamBadge(spec.badgeId, spec.level, spec.time, spec.xp, 0,
						spec.appId, 0, spec.border);
				BadgeArtworkStore artwork = new BadgeArtworkStore(binding.app);
				// Stored detail title and image win; the artwork store is used when they are
				// blank.
				title = detail != null && !detail.badgeTitle.isBlank()
						? detail.badgeTitle : artwork.title(badge);
				image = detail != null && !detail.badgeImageUrl.isBlank()
						? detail.badgeImageUrl : artwork.imageUrl(badge);
				LibraryGame found = new LibraryStore(binding.app).gamesById(binding.owner).get(spec.appId);
				if (found != null) game = found.name;
				CardRegistryClient cards = new CardRegistryClient(binding.app);
				selectedCurrency = cards.selectedCurrency();
				registry = cards.cached(spec.appId);
			} else {
				title = "";
				image = "";
			}
			String updated = syncedAt > 0 ? DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT).format(new Date(syncedAt)) : "";
			// The login counts as the same only if the previous binding still passes checkLogin.
			boolean sameLogin = false;
			if (previous != null) {
				try {
					previous.checkLogin();
					sameLogin = true;
				} catch (Exception ignored) {
				}
			}
			String country = SteamRegionPreferences.resolvedCountry(binding.app);
			String language = LanguagePreferences.language(binding.app);
			String locale = Locale.getDefault().toLanguageTag();
			ThemePalette palette = ThemePreferences.palette(binding.app);
			binding.check();
			// usable is true only when tokens exist and report themselves usable.
			return new Prepared(binding, detail, title, image, game, syncedAt, updated, registry,
					selectedCurrency, country, language, locale, sameLogin,
					binding.expected.tokens != null && binding.expected.tokens.isUsable(), palette);
		}
	}
}
