/*
 * Checks FarmSettingsStore's defaults on a fresh application, and checks that the watchdog setter
 * clamps its value to a range while values written through one instance can be read by a new
 * instance on the same context.
 */
package com.talnotia.skazkanexus.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FarmSettingsStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallHasTheDefaults() {
        FarmSettingsStore settings = new FarmSettingsStore(context);
        assertFalse(settings.autoStart());
        assertTrue(settings.autoStrategy());
        assertFalse(settings.keepScreenOn());
        assertEquals(30, settings.watchdogMinutes());
        assertEquals(FarmSettingsStore.SortMode.SMART, settings.sortMode());
    }

    @Test
    public void watchdogIsKeptWithinBoundsAndEveryStoreSeesTheValues() {
        FarmSettingsStore settings = new FarmSettingsStore(context);
        // A value of 1 is raised to the lower bound of 5, and 100_000 is lowered to the upper
        // bound of 240. Then 45 lies inside the range and is kept as written.
        settings.setWatchdogMinutes(1);
        assertEquals(5, settings.watchdogMinutes());
        settings.setWatchdogMinutes(100_000);
        assertEquals(240, settings.watchdogMinutes());
        settings.setWatchdogMinutes(45);
        settings.setKeepScreenOn(true);
        settings.setSortMode(FarmSettingsStore.SortMode.PLAYTIME_ASC);

        // A second instance on the same context reads the same watchdog, screen and sort values,
        // which shows they are stored outside the instance.
        FarmSettingsStore other = new FarmSettingsStore(context);
        assertEquals(45, other.watchdogMinutes());
        assertTrue(other.keepScreenOn());
        assertEquals(FarmSettingsStore.SortMode.PLAYTIME_ASC, other.sortMode());
    }
}
