/*
 * Checks PriceHistoryClient's summary decoding and encoding together with PriceWatchStore. One
 * test fetches summaries for two apps from the StandIn price back end, records the first one in
 * the store under a title, and reads it back by app, region and currency to compare every field.
 * It then decodes the encoded summary for a different app id and expects an IOException. The other
 * test gives nullableInt hand-built JSON to pin down which values it accepts and when it falls
 * back to the second key.
 */
package com.talnotia.skazkanexus.prices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import standin.StandIn;

/**
 * A summary fetched from the stand-in price back end, recorded in PriceWatchStore and read back,
 * keeps every field; a cached summary for another app is refused; nullableInt reads only whole,
 * non-negative numbers and falls back to the alternate key.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceHistoryClientTest {
    @BeforeClass
    public static void standIn() throws Exception {
        // Started once for the whole class, so the client's requests reach a running back end.
        StandIn.start();
    }

    @Test
    public void summaryKeepsEveryFieldThroughThePriceStore() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PriceHistoryClient client = new PriceHistoryClient(app, 20_000L);
        PriceHistoryClient.PriceData fetched;
        try {
            // Two app ids are requested in one call, and only the entry for 2400050 is used
            // afterwards.
            fetched = client.summaries(List.of(2400050, 2400060), "US").get(2400050);
        } finally {
            // The client is closed in finally, so it is released even when the fetch throws.
            client.close();
        }
        PriceWatchStore store = new PriceWatchStore(app);
        store.recordSummary(fetched, "Harbor Lights");
        PriceHistoryClient.PriceData read = store.summary(2400050, "US", "USD");

        assertEquals("priced", read.status);
        assertEquals(1874, read.current.finalPrice);
        assertEquals(2499, read.current.initial);
        assertEquals(25, read.current.discountPercent);
        assertEquals(fetched.current.observedAt, read.current.observedAt);
        assertEquals(Integer.valueOf(1249), read.historicalLow);
        assertEquals(Integer.valueOf(2499), read.historicalHigh);
        // A negative 30-day change of -625 must come back with its sign after the round trip
        // through the store.
        assertEquals(Integer.valueOf(-625), read.change30d);
        assertEquals(4, read.history.size());
        for (int index = 0; index < 4; index++) {
            assertEquals(fetched.history.get(index).observedAt, read.history.get(index).observedAt);
            assertEquals(fetched.history.get(index).finalPrice, read.history.get(index).finalPrice);
            assertEquals(fetched.history.get(index).status, read.history.get(index).status);
        }
        assertEquals(fetched.lastCheckedAt, read.lastCheckedAt);
        assertEquals(fetched.lastChangedAt, read.lastChangedAt);
        assertEquals("direct_steam_observation", read.provenance);
        assertEquals(fetched.evidenceAt, read.evidenceAt);
        assertEquals(fetched.directAuditDue, read.directAuditDue);
        // The freshness and the direct age are computed on the copy read back, so they depend on
        // the restored observation times.
        assertEquals("fresh", read.currentFreshness());
        assertTrue(read.currentDirectAgeMs() >= 0);
        // The encoding of the summary for 2400050 is decoded with 2400060 as the expected app, and
        // the mismatch must throw instead of returning the other app's data.
        assertThrows(IOException.class,
                () -> PriceHistoryClient.decodeSummary(PriceHistoryClient.encodeSummary(read), 2400060));
    }

    @Test
    public void nullableIntTakesWholeNonNegativeNumbersAndFallsBack() throws Exception {
        JSONObject value = new JSONObject("{\"final_price\":1999,\"finalPrice\":5,\"low\":null,\"alt\":700,"
                + "\"fraction\":19.99,\"negative\":-5,\"text\":\"1999\",\"huge\":3000000000}");
        // final_price holds 1999, a whole non-negative number, so the first key is used and
        // finalPrice's 5 is never read. A JSON null under low and a missing key both fall back to
        // alt's 700. The fraction 19.99, the value -5, the string "1999" and 3000000000, which is
        // beyond int range, all give null, and so does a null object.
        assertEquals(Integer.valueOf(1999), PriceHistoryClient.nullableInt(value, "final_price", "finalPrice"));
        assertEquals(Integer.valueOf(700), PriceHistoryClient.nullableInt(value, "low", "alt"));
        assertEquals(Integer.valueOf(700), PriceHistoryClient.nullableInt(value, "absent", "alt"));
        assertNull(PriceHistoryClient.nullableInt(value, "fraction", "negative"));
        assertNull(PriceHistoryClient.nullableInt(value, "text", "huge"));
        assertNull(PriceHistoryClient.nullableInt(null, "final_price", "final_price"));
    }
}
