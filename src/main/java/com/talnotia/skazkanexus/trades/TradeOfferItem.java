/*
 * Holds one trade offer's id, partner and direction; null arguments become empty strings, so
 * readers never need null checks.
 */
package com.talnotia.skazkanexus.trades;

public final class TradeOfferItem {
	public final String offerId;
	public final String partner;
	public final String direction;

	public TradeOfferItem(String offerId, String partner, String direction) {
		this.offerId = offerId == null ? "" : offerId;
		this.partner = partner == null ? "" : partner;
		this.direction = direction == null ? "" : direction;
	}
}
