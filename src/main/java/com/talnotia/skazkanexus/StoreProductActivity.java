/*
 * Shows the store page of the app id passed in the launching intent: hero image, title, meta line,
 * price with its freshness evidence and history chart, description and facts, deal intelligence,
 * purchase offers, regional prices, the media gallery with its trailers, and the wishlist toggle.
 * privateWork builds a ProductFrame (binding, region, language, wishlist membership) that
 * bindFrame shows. A frame that still needs data starts a ProductFetch through productWork in two
 * steps: the catalog product, bound as soon as it arrives, then the enrichment (price summary,
 * deal signal, offers and regional analytics), in which each piece may fail on its own.
 * generation, the current fetch and the frame's binding, country and language decide whether a
 * delivery still applies; anything from an older request, account or region is dropped. Wishlist
 * changes run ScreenAccountActions.wishlist as keyed AppMutationWork jobs, and each finished job
 * leads to a fresh frame.
 */
package com.talnotia.skazkanexus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.media.MediaGalleryView;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.net.NetworkFailure;
import com.talnotia.skazkanexus.net.ProductDataClient;
import com.talnotia.skazkanexus.net.ScreenNetworkRequest;
import com.talnotia.skazkanexus.prices.PriceEvidenceText;
import com.talnotia.skazkanexus.prices.PriceHistoryClient;
import com.talnotia.skazkanexus.prices.PriceIntelligenceClient;
import com.talnotia.skazkanexus.prices.PriceRegionPicker;
import com.talnotia.skazkanexus.prices.PriceSnapshot;
import com.talnotia.skazkanexus.prices.SteamRegionPreferences;
import com.talnotia.skazkanexus.store.NexusStoreClient;
import com.talnotia.skazkanexus.ui.AppMutationWork;
import com.talnotia.skazkanexus.ui.CatalogWork;
import com.talnotia.skazkanexus.ui.NexusPrivateUiWork;
import com.talnotia.skazkanexus.ui.PriceHistoryView;
import com.talnotia.skazkanexus.wishlist.WishlistStore;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class StoreProductActivity extends BaseActivity {
	/**
	 * Intent key for the app id; a missing extra reads as 0, and nothing is loaded for ids of 0 or
	 * below.
	 */
	public static final String EXTRA_APP_ID = "app_id";
	private int appId;
	private ImageView hero;
	private PriceHistoryView history;
	private MediaGalleryView gallery;
	private NexusMediaClient media;
	private NexusPrivateUiWork<StoreProductActivity> privateWork;
	private CatalogWork<StoreProductActivity> productWork;
	private AppMutationWork<StoreProductActivity> wishlistMutations;
	private boolean resumed;
	private ProductFrame frame;
	private ProductFetch fetch;
	/**
	 * Every cancelFetch increments this; each fetch carries the value as its ticket, and
	 * applyDelivery ignores a delivery whose ticket no longer matches.
	 */
	private int generation;
	/** The catalog product of the current scope, kept so the enrichment step can follow it. */
	private NexusStoreClient.Product product;
	/** Region and language that product was loaded for. */
	private String productCountry = "";
	private String productLanguage = "";
	private boolean enriched;
	private String renderedHero = "";
	private String wishlistKey = "";
	private AppMutationWork.State lastWishlistState;
	private boolean wishlistBusy;

	/**
	 * Account-private facts for one app: the binding, the region and language the page is shown
	 * in, and whether the stored wishlist holds the app. Built inside privateWork.submit.
	 */
	private static final class ProductFrame {
		final NexusPrivateUiWork.Binding binding;
		final String country;
		final String language;
		final boolean wished;

		ProductFrame(NexusPrivateUiWork.Binding binding, int gameId) throws Exception {
			this.binding = binding;
			Context app = binding.app;
			country = SteamRegionPreferences.resolvedCountry(app);
			language = LanguagePreferences.language(app);
			wished = !binding.owner.isBlank() && new WishlistStore(app).appIds(binding.owner).contains(gameId);
			binding.check();
		}
	}

	/**
	 * Outcome of one fetch step. The product step fills product; the enrichment step fills the
	 * rest, where a null piece failed to load. authorized is false only when the binding failed
	 * its check after an error.
	 */
	private static final class ProductDelivery {
		final ProductFetch fetch;
		final NexusStoreClient.Product product;
		final PriceHistoryClient.PriceData summary;
		final PriceIntelligenceClient.Signal signal;
		final List<PriceIntelligenceClient.Offer> offers;
		final PriceIntelligenceClient.Regional regional;
		final int status;
		final boolean authorized;

		ProductDelivery(ProductFetch fetch, NexusStoreClient.Product product, PriceHistoryClient.PriceData summary,
				PriceIntelligenceClient.Signal signal, List<PriceIntelligenceClient.Offer> offers,
				PriceIntelligenceClient.Regional regional, int status, boolean authorized) {
			this.fetch = fetch;
			this.product = product;
			this.summary = summary;
			this.signal = signal;
			this.offers = offers;
			this.regional = regional;
			this.status = status;
			this.authorized = authorized;
		}
	}

	/**
	 * One network step for the frame that started it. Without a product it loads the catalog
	 * product; with one it loads the enrichment, priced in the product's currency.
	 */
	private static final class ProductFetch implements Callable<ProductDelivery> {
		final NexusPrivateUiWork.Binding binding;
		final String country;
		final String language;
		final int appId;
		final int ticket;
		final NexusStoreClient.Product product;
		final long deadline = ScreenNetworkRequest.publicFactsDeadline();
		final AtomicReference<ScreenNetworkRequest> request = new AtomicReference<>();
		volatile boolean cancelled;

		ProductFetch(ProductFrame frame, int appId, int ticket, NexusStoreClient.Product product) {
			binding = frame.binding;
			country = frame.country;
			language = frame.language;
			this.appId = appId;
			this.ticket = ticket;
			this.product = product;
		}

		@Override
		public ProductDelivery call() {
			ScreenNetworkRequest network = null;
			try {
				if (cancelled) throw new IOException("store_product_retired");
				binding.check();
				network = ScreenNetworkRequest.forPublicFacts(binding.app, binding.expected, deadline);
				request.set(network);
				// Covers a cancel() that ran before the request was published.
				if (cancelled) network.close();
				network.check();
				if (!country.equals(network.country) || !language.equals(network.language))
					throw new IOException("store_product_scope_changed");
				ProductDataClient transport = new ProductDataClient(binding.app, 30_000L);
				network.watch(transport::cancel);
				try {
					return product == null ? loadProduct(network, transport) : enrich(network, transport);
				} finally {
					transport.close();
				}
			} catch (Exception e) {
				boolean authorized = false;
				try {
					binding.check();
					authorized = true;
				} catch (Exception ignored) {
				}
				return new ProductDelivery(this, null, null, null, null, null, NetworkFailure.isConnectivityFailure(e)
						? R.string.common_sync_offline : R.string.store_detail_failed, authorized);
			} finally {
				if (network != null) network.finish();
			}
		}

		private ProductDelivery loadProduct(ScreenNetworkRequest network, ProductDataClient transport) throws Exception {
			NexusStoreClient store = new NexusStoreClient(binding.app, transport);
			NexusStoreClient.Product loaded = store.product(appId, country, language);
			network.check();
			binding.check();
			return new ProductDelivery(this, loaded, null, null, null, null, store.responseOffline()
					? R.string.common_sync_offline : R.string.store_detail_enriching, true);
		}

		/**
		 * Each piece is read on its own, so a failed offer list still shows the deal signal; the
		 * regional comparison is priced in the summary's currency, else the product's, else USD.
		 */
		private ProductDelivery enrich(ScreenNetworkRequest network, ProductDataClient transport) throws Exception {
			PriceHistoryClient.PriceData summary = null;
			try {
				summary = new PriceHistoryClient(transport).summaries(List.of(appId), country).get(appId);
			} catch (IOException ignored) {
				network.check();
			}
			PriceIntelligenceClient intelligence = new PriceIntelligenceClient(transport);
			PriceIntelligenceClient.Signal signal = null;
			List<PriceIntelligenceClient.Offer> offers = null;
			PriceIntelligenceClient.Regional regional = null;
			try {
				signal = intelligence.signal(appId, country);
			} catch (IOException ignored) {
				network.check();
			}
			try {
				offers = intelligence.offers(appId, country, language);
			} catch (IOException ignored) {
				network.check();
			}
			String base = summary != null ? summary.currency
					: product.price != null && product.price.currency.matches("[A-Z]{3}") ? product.price.currency : "USD";
			try {
				regional = intelligence.regional(appId, base);
			} catch (IOException ignored) {
				network.check();
			}
			network.check();
			binding.check();
			boolean complete = summary != null && signal != null && offers != null && regional != null;
			return new ProductDelivery(this, product, summary, signal, offers, regional,
					complete ? R.string.store_detail_updated : R.string.store_product_partial, true);
		}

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
		setContentView(R.layout.activity_store_product);
		appId = getIntent().getIntExtra(EXTRA_APP_ID, 0);
		productWork = new CatalogWork<>(this);
		privateWork = new NexusPrivateUiWork<>(this);
		wishlistMutations = new AppMutationWork<>(this);
		media = new NexusMediaClient(this);
		hero = findViewById(R.id.storeProductHero);
		history = findViewById(R.id.storeProductHistory);
		gallery = new MediaGalleryView(this, media);
		LinearLayout screenshots = findViewById(R.id.storeProductScreenshots);
		screenshots.addView(section(R.string.store_detail_media));
		screenshots.addView(gallery);
		findViewById(R.id.storeProductBack).setOnClickListener(view -> finish());
		findViewById(R.id.storeProductWishlist).setOnClickListener(view -> toggleWishlist());
		// A region choice makes the loaded product belong to the old region, so it is dropped and
		// the frame rebuilt in the new one.
		TextView price = findViewById(R.id.storeProductPrice);
		price.setContentDescription(getString(R.string.prices_region_title));
		price.setOnClickListener(view -> PriceRegionPicker.show(this, (country, currency) -> {
			cancelFetch();
			clearProduct();
			render();
		}));
		clearProduct();
	}

	/**
	 * Notifications open this screen with FLAG_ACTIVITY_SINGLE_TOP, so a tap for another app
	 * while the page is on top arrives here and switches the page to that app.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		int next = intent.getIntExtra(EXTRA_APP_ID, 0);
		if (next == appId) return;
		appId = next;
		cancelFetch();
		clearProduct();
		render();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		gallery.resume();
		// When private visibility changes, the fetch and frame are dropped; a new frame is built
		// only if the work is visible again.
		privateWork.resume((activity, visible) -> {
			activity.cancelFetch();
			activity.frame = null;
			activity.bindWishlistAction();
			if (visible) activity.render();
		});
		// The kept product is bound again for its hero image, which onStop released.
		if (product != null) bindProduct(product);
		render();
	}

	private boolean frameReady() {
		return resumed && frame != null && frame.binding.visible();
	}

	private void render() {
		if (!resumed || privateWork == null || appId <= 0) return;
		int id = appId;
		privateWork.submit(binding -> new ProductFrame(binding, id),
				(activity, built) -> activity.bindFrame(built),
				(activity, failure) -> {
					activity.cancelFetch();
					activity.frame = null;
					activity.bindWishlistAction();
					activity.setStatus(R.string.store_detail_failed);
				});
	}

	private void bindFrame(ProductFrame next) {
		if (!resumed || !next.binding.visible()) return;
		// A new binding, region or language retires the fetch in flight, and a product loaded
		// for another region or language is dropped.
		if (frame != null && (frame.binding != next.binding || !frame.country.equals(next.country)
				|| !frame.language.equals(next.language))) cancelFetch();
		if (!productCountry.equals(next.country) || !productLanguage.equals(next.language)) clearProduct();
		productCountry = next.country;
		productLanguage = next.language;
		frame = next;
		observeWishlist(next);
		if (fetch == null && (product == null || !enriched)) startFetch();
	}

	private void startFetch() {
		if (!frameReady()) return;
		cancelFetch();
		ProductFetch next = new ProductFetch(frame, appId, generation, product);
		fetch = next;
		setStatus(product == null ? R.string.store_detail_loading : R.string.store_detail_enriching);
		if (!productWork.submit(next, (activity, delivery) -> activity.applyDelivery(delivery))) {
			next.cancel();
			fetch = null;
			setStatus(R.string.store_detail_failed);
		}
	}

	private void applyDelivery(ProductDelivery delivery) {
		ProductFetch done = delivery.fetch;
		if (fetch != done || !frameReady() || done.ticket != generation || frame.binding != done.binding
				|| !productCountry.equals(done.country) || !productLanguage.equals(done.language)) return;
		fetch = null;
		if (!delivery.authorized) {
			frame = null;
			render();
			return;
		}
		setStatus(delivery.status);
		if (delivery.product == null) return;
		if (done.product == null) {
			product = delivery.product;
			bindProduct(product);
			// The enrichment follows at once, priced in the same region.
			startFetch();
			return;
		}
		enriched = true;
		bindEnrichment(delivery);
	}

	/** Blank fields leave their views empty; the hero reloads only when its reference changes. */
	private void bindProduct(NexusStoreClient.Product loaded) {
		((TextView) findViewById(R.id.storeProductTitle)).setText(loaded.name.isBlank() ? "AppID " + appId : loaded.name);
		((TextView) findViewById(R.id.storeProductMeta)).setText(getString(R.string.store_product_meta,
				typeText(loaded.type), loaded.releaseDate.isBlank() ? "—" : loaded.releaseDate,
				platformText(loaded.platforms)));
		((TextView) findViewById(R.id.storeProductPrice)).setText(priceText(loaded.price));
		TextView description = findViewById(R.id.storeProductDescription);
		description.setText(loaded.description);
		description.setVisibility(loaded.description.isBlank() ? View.GONE : View.VISIBLE);
		((TextView) findViewById(R.id.storeProductInfo)).setText(infoText(loaded));
		NexusStoreClient.Media header = loaded.firstMedia("HEADER");
		if (header == null) header = loaded.firstMedia("CAPSULE");
		if (header != null && !header.deliveryRef.equals(renderedHero)) {
			renderedHero = header.deliveryRef;
			media.loadDelivery(hero, header.deliveryRef, "store-product-header:" + appId, 920, 430);
		}
		gallery.setMedia(loaded.media);
		LinearLayout trailers = findViewById(R.id.storeProductTrailers);
		trailers.removeAllViews();
		for (NexusStoreClient.Media item : loaded.media) {
			if (!"VIDEO".equalsIgnoreCase(item.role)) continue;
			if (trailers.getChildCount() == 0) trailers.addView(section(R.string.store_detail_trailers));
			String name = item.metadata.optString("name", "");
			Button open = new Button(this);
			open.setText(name.isBlank() ? getString(R.string.store_detail_open_trailer)
					: getString(R.string.store_detail_open_trailer) + ": " + name);
			open.setOnClickListener(view -> openTrailer(item));
			trailers.addView(open);
		}
	}

	/** The trailer's player page, in the language of the page, opened in another app. */
	private void openTrailer(NexusStoreClient.Media trailer) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://media-origin.example" + trailer.deliveryRef
					+ "?player=1&language=" + LanguagePreferences.language(this))));
		} catch (ActivityNotFoundException | SecurityException failed) {
			Toast.makeText(this, R.string.store_detail_trailer_open_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private void bindEnrichment(ProductDelivery delivery) {
		PriceHistoryClient.PriceData summary = delivery.summary;
		((TextView) findViewById(R.id.storeProductFreshness)).setText(getString(R.string.store_detail_freshness)
				+ ": " + PriceEvidenceText.format(this, summary, summary == null));
		history.setPoints(summary == null ? List.of() : summary.history);
		if (summary != null && summary.historicalLow != null && summary.historicalHigh != null) {
			((TextView) findViewById(R.id.storeProductInfo)).setText(infoText(product) + '\n'
					+ getString(R.string.store_info_period_changes) + ": " + summary.history.size());
		}
		bindIntelligence(delivery.signal);
		bindOffers(delivery.offers);
		bindRegional(delivery.regional);
	}

	/**
	 * The deal score with its components, the all-time low and whether the price sits at or near
	 * it, the 30-, 90- and 365-day lows, the biggest discount and the sales seen in a year.
	 */
	private void bindIntelligence(PriceIntelligenceClient.Signal signal) {
		LinearLayout block = findViewById(R.id.storeProductIntelligence);
		block.removeAllViews();
		if (signal == null) return;
		block.addView(section(R.string.store_intelligence_title));
		PriceIntelligenceClient.Deal deal = signal.deal;
		List<String> lines = new ArrayList<>();
		lines.add(deal.hasScore ? getString(R.string.store_intelligence_score) + ": "
				+ String.format(Locale.ROOT, "%.1f / %d", deal.score, deal.scoreMax)
				+ (deal.provisional ? " · " + getString(R.string.store_intelligence_provisional) : "")
				: getString(R.string.store_intelligence_score_pending));
		if (deal.hasScore) {
			lines.add(getString(R.string.store_intelligence_components) + ": "
					+ String.format(Locale.ROOT, "%.2f · %.2f · %.2f · %.2f · %.2f", deal.priceProximity,
							deal.discountStrength, deal.rarity, deal.recordBonus, deal.freshness));
		}
		PriceIntelligenceClient.Stats stats = signal.stats;
		if (stats != null && stats.historicalLow != null) {
			lines.add(getString(R.string.store_intelligence_atl) + ": " + amount(stats.historicalLow, stats.currency));
			if (stats.historicalLowDay > 0) {
				lines.add(getString(R.string.store_intelligence_atl_date) + ": " + day(stats.historicalLowDay));
			}
		}
		if (deal.historicalLow) lines.add(getString(R.string.store_intelligence_atl_current));
		else if (deal.nearHistoricalLow) lines.add(getString(R.string.store_intelligence_near_atl));
		else if (deal.hasAtlGap) {
			lines.add(getString(R.string.store_intelligence_above_atl) + ": "
					+ String.format(Locale.ROOT, "%.1f%%", deal.atlGapPercent));
		}
		if (stats != null) {
			int[] labels = {R.string.store_intelligence_low_30, R.string.store_intelligence_low_90,
					R.string.store_intelligence_low_365};
			Integer[] lows = {stats.low30d, stats.low90d, stats.low365d};
			for (int index = 0; index < labels.length; index++) {
				if (lows[index] != null) lines.add(getString(labels[index]) + ": " + amount(lows[index], stats.currency));
			}
			lines.add(getString(R.string.store_intelligence_max_discount) + ": " + stats.maxDiscountAllTime + "%");
			lines.add(getString(R.string.store_intelligence_sales) + ": " + stats.sales365d);
		}
		lines.add(getString(signal.historyComplete ? R.string.store_intelligence_complete
				: R.string.store_intelligence_collecting));
		block.addView(body(String.join("\n", lines)));
	}

	/** One card an offer: kind, name, price and discount, contents and how sure both are. */
	private void bindOffers(List<PriceIntelligenceClient.Offer> offers) {
		LinearLayout block = findViewById(R.id.storeProductOffers);
		block.removeAllViews();
		block.addView(section(R.string.store_offers_title));
		if (offers == null || offers.isEmpty()) {
			block.addView(body(getString(offers == null ? R.string.store_offers_failed : R.string.store_offers_empty)));
			return;
		}
		for (PriceIntelligenceClient.Offer offer : offers) {
			List<String> lines = new ArrayList<>();
			lines.add(offerType(offer.type) + ": " + (offer.name.isBlank() ? getString(R.string.store_offer_name_pending) : offer.name));
			String price = offer.finalPrice == null || !List.of("priced", "free").contains(offer.status)
					? getString("unavailable".equals(offer.status) ? R.string.store_offer_unavailable
							: R.string.store_offer_price_unknown)
					: amount(offer.finalPrice, offer.currency);
			lines.add(getString(R.string.store_offer_price) + ": " + price
					+ (offer.discount > 0 ? " · " + getString(R.string.store_offer_discount) + ": -" + offer.discount + "%" : ""));
			if (offer.mustPurchaseAsSet) lines.add(getString(R.string.store_offer_together));
			List<String> contents = new ArrayList<>();
			for (PriceIntelligenceClient.OfferContent item : offer.contents) {
				contents.add(item.name.isBlank() ? "AppID " + item.appId : item.name);
			}
			if (!contents.isEmpty()) lines.add(getString(R.string.store_offer_contents) + ": " + String.join(", ", contents));
			else if (!offer.includedAppIds.isEmpty()) {
				lines.add(getString(R.string.store_offer_app_ids) + ": " + offer.includedAppIds);
			}
			if (!offer.includedPackageIds.isEmpty()) {
				lines.add(getString(R.string.store_offer_package_ids) + ": " + offer.includedPackageIds);
			}
			lines.add(getString(switch (offer.compositionStatus) {
				case "verified" -> !offer.compositionCountry.isBlank() && !offer.compositionCountry.equals(productCountry)
						? R.string.store_offer_composition_country
						: "stale".equals(offer.compositionFreshness) ? R.string.store_offer_composition_old
						: R.string.store_offer_composition_verified;
				case "pending" -> R.string.store_offer_composition_pending;
				default -> R.string.store_offer_composition_empty;
			}));
			if ("stale".equals(offer.freshness)) lines.add(getString(R.string.store_offer_quote_stale));
			else if (offer.lastCheckedAt > 0) lines.add(getString(R.string.store_offer_quote_at) + ": " + day(offer.lastCheckedAt));
			block.addView(body(String.join("\n", lines)));
		}
	}

	/**
	 * RU, KZ and the page's own region first, then the cheapest others; each with its price, the
	 * price converted into the base currency, its rank and its index against the median.
	 */
	private void bindRegional(PriceIntelligenceClient.Regional regional) {
		LinearLayout block = findViewById(R.id.storeProductRegional);
		block.removeAllViews();
		block.addView(section(R.string.store_regional_title));
		List<PriceIntelligenceClient.Region> featured = regional == null ? List.of() : regional.featured(productCountry, 5);
		if (featured.isEmpty()) {
			block.addView(body(getString(R.string.store_regional_empty)));
			return;
		}
		block.addView(body(getString(R.string.store_regional_summary, regional.comparableRegions,
				String.format(Locale.ROOT, "%.2f %s", regional.medianConvertedPrice, regional.baseCurrency))));
		for (PriceIntelligenceClient.Region region : featured) {
			StringBuilder line = new StringBuilder(region.country).append(" · ")
					.append(getString(R.string.store_regional_price)).append(": ")
					.append(amount(region.finalPrice, region.currency));
			if (region.discount > 0) line.append(" (-").append(region.discount).append("%)");
			if (region.fx != null) {
				line.append("\n").append(getString(R.string.store_regional_fx)).append(": ")
						.append(String.format(Locale.ROOT, "%.2f %s", region.fx.convertedAmount, region.fx.baseCurrency));
				if (region.fx.regionalRank > 0) {
					line.append(" · ").append(getString(R.string.store_regional_rank)).append(": ")
							.append(region.fx.regionalRank).append('/').append(regional.comparableRegions);
				}
				if (region.fx.hasIndex) line.append(String.format(Locale.ROOT, " · %.2f×", region.fx.indexVsMedian));
			}
			block.addView(body(line.toString()));
		}
	}

	private void toggleWishlist() {
		if (!frameReady() || wishlistBusy || frame.binding.owner.isBlank()) return;
		ProductFrame owned = frame;
		int id = appId;
		boolean next = !owned.wished;
		String name = product == null ? "" : product.name;
		String key = "store-wishlist:" + owned.binding.owner + ":" + owned.binding.epoch + ":" + id;
		wishlistKey = key;
		lastWishlistState = null;
		wishlistMutations.observe(key, (activity, state) -> activity.bindWishlistState(owned, state));
		wishlistBusy = true;
		bindWishlistAction();
		// The store session changes the wishlist and reads it back; a failure or an account that
		// changed meanwhile fails the job.
		if (!wishlistMutations.start(key, () -> {
			ScreenAccountActions.Result result = ScreenAccountActions.wishlist(owned.binding.app,
					owned.binding.expected, id, name, next);
			if (result.failed || !result.current(owned.binding.app)) throw new IOException("store_wishlist_failed");
			return next;
		})) {
			wishlistBusy = false;
			bindWishlistAction();
			Toast.makeText(this, R.string.browse_wish_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private void observeWishlist(ProductFrame next) {
		String key = "store-wishlist:" + next.binding.owner + ":" + next.binding.epoch + ":" + appId;
		if (!key.equals(wishlistKey)) {
			wishlistKey = key;
			lastWishlistState = null;
		}
		wishlistBusy = AppMutationWork.running(key);
		wishlistMutations.observe(key, (activity, state) -> activity.bindWishlistState(next, state));
		bindWishlistAction();
	}

	private void bindWishlistState(ProductFrame owned, AppMutationWork.State state) {
		if (!frameReady() || frame != owned) return;
		wishlistBusy = state.busy;
		bindWishlistAction();
		if (state == lastWishlistState) return;
		lastWishlistState = state;
		if (state.busy || (!state.failed && state.value == null)) return;
		if (state.failed) Toast.makeText(this, R.string.browse_wish_failed, Toast.LENGTH_SHORT).show();
		// The new frame reads the stored wishlist again.
		render();
	}

	private void bindWishlistAction() {
		Button button = findViewById(R.id.storeProductWishlist);
		button.setText(frameReady() && frame.wished ? R.string.store_detail_wishlist_remove
				: R.string.store_detail_wishlist_add);
		button.setEnabled(frameReady() && !frame.binding.owner.isBlank() && !wishlistBusy);
	}

	/** Incrementing the generation makes any delivery still in flight stale. */
	private void cancelFetch() {
		generation++;
		ProductFetch stale = fetch;
		fetch = null;
		if (stale != null) stale.cancel();
		if (productWork != null) productWork.cancel();
	}

	/** Back to the neutral page of this app id, with no product of any region on it. */
	private void clearProduct() {
		product = null;
		enriched = false;
		productCountry = "";
		productLanguage = "";
		renderedHero = "";
		media.release(hero);
		((TextView) findViewById(R.id.storeProductTitle)).setText("AppID " + appId);
		for (int id : new int[]{R.id.storeProductMeta, R.id.storeProductDescription, R.id.storeProductInfo,
				R.id.storeProductFreshness}) ((TextView) findViewById(id)).setText("");
		((TextView) findViewById(R.id.storeProductPrice)).setText(R.string.store_detail_unknown);
		for (int id : new int[]{R.id.storeProductIntelligence, R.id.storeProductOffers, R.id.storeProductRegional,
				R.id.storeProductTrailers}) ((LinearLayout) findViewById(id)).removeAllViews();
		history.setPoints(List.of());
		gallery.setMedia(List.of());
		setStatus(R.string.store_detail_loading);
	}

	private String priceText(NexusStoreClient.Price price) {
		if (price == null || !List.of("priced", "free").contains(price.status)) {
			return getString(R.string.store_product_unpriced);
		}
		if ("free".equals(price.status)) return getString(R.string.store_product_free);
		String text = getString(R.string.store_product_price, amount(price.current, price.currency),
				price.historicalLow == null ? "—" : amount(price.historicalLow, price.currency));
		return price.discount > 0 ? text + " · " + getString(R.string.store_product_discount, price.discount) : text;
	}

	private String infoText(NexusStoreClient.Product loaded) {
		List<String> lines = new ArrayList<>();
		addInfo(lines, R.string.store_info_developer, String.join(", ", loaded.developers));
		addInfo(lines, R.string.store_info_publisher, String.join(", ", loaded.publishers));
		addInfo(lines, R.string.store_info_genres, String.join(", ", loaded.genres));
		addInfo(lines, R.string.store_info_categories, String.join(", ", loaded.categories));
		int cards = loaded.metadata.optInt("cards", 0);
		if (cards > 0) addInfo(lines, R.string.store_info_cards, Integer.toString(cards));
		int achievements = loaded.metadata.optInt("achievements", 0);
		if (achievements > 0) addInfo(lines, R.string.store_detail_achievements, Integer.toString(achievements));
		NexusStoreClient.Price price = loaded.price;
		if (price != null && price.historicalLow != null && price.historicalHigh != null) {
			addInfo(lines, R.string.store_info_low_high, amount(price.historicalLow, price.currency) + " – "
					+ amount(price.historicalHigh, price.currency));
		}
		return String.join("\n", lines);
	}

	private void addInfo(List<String> lines, int label, String value) {
		if (!value.isBlank()) lines.add(getString(label) + ": " + value);
	}

	private String typeText(String type) {
		return switch (type) {
			case "game" -> getString(R.string.store_type_game_single);
			case "dlc" -> getString(R.string.store_type_dlc);
			case "software" -> getString(R.string.store_type_software);
			case "demo" -> getString(R.string.store_type_demo);
			default -> getString(R.string.store_type_other);
		};
	}

	private String platformText(List<String> platforms) {
		List<String> labels = new ArrayList<>();
		for (String platform : platforms) {
			switch (platform.toLowerCase(Locale.ROOT)) {
				case "windows" -> labels.add(getString(R.string.store_platform_windows));
				case "mac" -> labels.add(getString(R.string.store_platform_mac));
				case "linux" -> labels.add(getString(R.string.store_platform_linux));
				default -> { }
			}
		}
		return labels.isEmpty() ? "—" : String.join(" · ", labels);
	}

	private String offerType(String type) {
		return getString(switch (type) {
			case "bundle" -> R.string.store_offer_bundle;
			case "public_bundle" -> R.string.store_offer_bundle_public;
			case "package" -> R.string.store_offer_package;
			case "game" -> R.string.store_offer_game;
			case "dlc" -> R.string.store_offer_dlc;
			default -> R.string.store_offer_product;
		});
	}

	private String amount(int cents, String currency) {
		return PriceSnapshot.formatAmount(cents, currency, LanguagePreferences.locale(this));
	}

	private String day(long millis) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM, LanguagePreferences.locale(this)).format(new Date(millis));
	}

	private TextView section(int textRes) {
		TextView view = new TextView(this);
		view.setText(textRes);
		view.setTextSize(17);
		view.setPadding(0, dpValue(8), 0, dpValue(4));
		return view;
	}

	private TextView body(String text) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(14);
		view.setPadding(0, dpValue(4), 0, dpValue(6));
		return view;
	}

	private void setStatus(int textRes) {
		((TextView) findViewById(R.id.storeProductStatus)).setText(textRes);
	}

	private int dpValue(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onStop() {
		// Cleared first so any callback that arrives later returns early.
		resumed = false;
		privateWork.stop();
		wishlistMutations.detach();
		cancelFetch();
		frame = null;
		gallery.suspend();
		if (media != null) media.releaseAll();
		// releaseAll dropped the hero image, so the next start loads it again.
		renderedHero = "";
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (privateWork != null) privateWork.close();
		if (wishlistMutations != null) wishlistMutations.close();
		cancelFetch();
		if (productWork != null) productWork.close();
		if (gallery != null) gallery.release();
		if (media != null) media.releaseAll();
		super.onDestroy();
	}
}
