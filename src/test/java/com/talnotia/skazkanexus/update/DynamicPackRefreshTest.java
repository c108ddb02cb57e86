package com.talnotia.skazkanexus.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ControlPlanePacks;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class DynamicPackRefreshTest {
    @BeforeClass
    public static void startStandIn() throws IOException {
        StandIn.start();
    }

    @Test
    public void refreshFetchesPacksButRefusesOnesTheBuiltInKeyDidNotSign() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ControlPlanePacks packs = StandIn.start().part(ControlPlanePacks.class);
        // Reading the counter first lets the test see this refresh's fetches, whatever earlier
        // tests fetched.
        int served = packs.served();

        new DynamicUpdateEngine(app).refresh();

        // The stand-in's CFG pack (canary 50 %, no telegramOps) was fetched and not installed.
        assertTrue(packs.served() > served);
        assertNull(new DynamicPackManager(app).currentPayload("CFG"));
        RuntimeConfig config = new RuntimeControl(app).config();
        // Values differing from the pack's show that the runtime config was not taken from it.
        assertEquals(100, config.canaryPercent);
        assertTrue(config.feature("telegramOps", false));
    }
}
