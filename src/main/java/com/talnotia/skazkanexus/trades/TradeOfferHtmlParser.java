/*
 * Turns a trade offers HTML page into a list of offers by walking div open and close tags with a
 * stack and treating any div whose id or data attribute holds a numeric offer id as one offer.
 * When such a div closes, its partner name comes from the markup between its open and close tags,
 * and its direction (sent, received or active) comes from its classes. Any sign that the page is
 * partial, logged out, paged, malformed or ambiguous throws the same IllegalArgumentException, so
 * callers get either the whole list or nothing.
 */
package com.talnotia.skazkanexus.trades;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TradeOfferHtmlParser {
	/**
	 * HTML comments are matched as an alternative so that divs inside them are skipped; for a
	 * comment match, group 1 is null.
	 */
	private static final Pattern DIV = Pattern.compile(
		"<!--.*?-->|<(\\s*/?)div\\b([^>]*)>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL
	);
	private static final Pattern OFFER = Pattern.compile(
		"(?:\\bid\\s*=\\s*[\"']tradeofferid[_-]|\\bdata-tradeofferid\\s*=\\s*[\"'])(\\d+)[\"']",
		Pattern.CASE_INSENSITIVE
	);
	private static final Pattern CLASS = Pattern.compile(
		"\\bclass\\s*=\\s*[\"']([^\"']*)[\"']",
		Pattern.CASE_INSENSITIVE
	);
	/**
	 * Takes the first text run of 1 to 120 characters that follows the first tag after a
	 * tradeoffer_partner marker.
	 */
	private static final Pattern PARTNER = Pattern.compile(
		"tradeoffer_partner[^>]*>.*?<[^>]+>([^<]{1,120})<",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL
	);

	private TradeOfferHtmlParser() {}

	public static List<TradeOfferItem> parseComplete(String html) {
		// The page must end with closing body and html tags, so a truncated download is rejected
		// before any parsing.
		if (html == null || !Pattern.compile(
			"(?is)<html\\b[^>]*>.*<body\\b[^>]*>.*</body\\s*>\\s*</html\\s*>\\s*$"
		).matcher(html).find()) {
			throw incomplete();
		}
		// Script and style contents are removed so that div-like text inside them cannot upset the
		// nesting count.
		html = html.replaceAll("(?is)<script\\b[^>]*>.*?</script\\s*>", "")
			.replaceAll("(?is)<style\\b[^>]*>.*?</style\\s*>", "");
		return parse(html);
	}

	public static List<TradeOfferItem> parse(String html) {
		if (html == null || html.isBlank() || html.length() > 4_194_304) {
			throw incomplete();
		}
		String lower = html.toLowerCase(Locale.ROOT);
		if (lower.contains("login_form")
			|| lower.contains("g_steamid = false")
			|| lower.contains("tradeoffer_paging")
			|| lower.contains("tradeoffer_pagination")) {
			throw incomplete();
		}
		ArrayDeque<Element> stack = new ArrayDeque<>();
		LinkedHashMap<String, TradeOfferItem> offers = new LinkedHashMap<>();
		boolean empty = false; Matcher divs = DIV.matcher(html);
		while (divs.find()) {
			// Comment match; it neither opens nor closes a div.
			if (divs.group(1) == null) continue;
			if (divs.group(1).trim().equals("/")) {
				// A close tag with nothing open means the markup is unbalanced.
				if (stack.isEmpty()) throw incomplete();
				Element offer = stack.pop();
				if (!offer.id.isEmpty()) {
					String direction = "active";
					String partner = "";
					// The block runs from the offer's opening tag through this closing tag, so
					// partner lookup stays inside the offer.
					String block = html.substring(offer.start, divs.end());
					Matcher name = PARTNER.matcher(block);
					if (name.find()) partner = decode(name.group(1)).trim();
					if (hasClass(offer.classes, "tradeoffer_sent")
						|| hasClass(offer.classes, "sent_trade_offer")) {
						direction = "sent";
					} else if (hasClass(offer.classes, "tradeoffer_received")
						|| hasClass(offer.classes, "received_trade_offer")) {
						direction = "received";
					}
					// A repeated offer id, or more than 500 offers, rejects the whole page rather
					// than returning a partial list.
					if (offers.putIfAbsent(
						offer.id, new TradeOfferItem(offer.id, partner, direction)
					) != null || offers.size() > 500) {
						throw incomplete();
					}
				}
				if (hasClass(offer.classes, "tradeoffer_items_none")
					|| hasClass(offer.classes, "tradeoffer_no_offers")) empty = true;
				continue;
			}
			Matcher id = OFFER.matcher(divs.group(2));
			Matcher classes = CLASS.matcher(divs.group(2));
			String value = id.find() ? id.group(1) : "";
			if (!value.isEmpty()) for (Element active : stack) {
				// Reject an offer nested inside another offer.
				if (!active.id.isEmpty()) throw incomplete();
			}
			String clazz = classes.find() ? classes.group(1) : "";
			stack.push(new Element(divs.start(), value, clazz));
		}
		// Unclosed divs fail the parse, as do zero offers without an explicit empty marker and
		// offers alongside an empty marker.
		if (!stack.isEmpty() || (offers.isEmpty() && !empty)
			|| (!offers.isEmpty() && empty)) throw incomplete();
		return List.copyOf(new ArrayList<>(offers.values()));
	}

	private static boolean hasClass(String value, String required) {
		for (String item : value.split("\\s+")) {
			if (required.equalsIgnoreCase(item)) return true;
		}
		return false;
	}

	private static IllegalArgumentException incomplete() {
		return new IllegalArgumentException("trade_offers_incomplete_or_unknown");
	}

	private static String decode(String value) {
		return value.replace("&amp;", "&")
			.replace("&quot;", "\"")
			.replace("&#39;", "'")
			.replace("&lt;", "<")
			.replace("&gt;", ">");
	}

	private static final class Element {
		final int start; final String id; final String classes;
		Element(int start, String id, String classes) {
			this.start = start; this.id = id; this.classes = classes;
		}
	}
}
