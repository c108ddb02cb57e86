/*
 * Runs SettingsActivity under Robolectric. One test checks when each farm setting reaches
 * FarmSettingsStore, and the other checks that a language or theme choice recreates the screen
 * with the new configuration. Recreation shows through a single ActivityController, whose get()
 * returns a new instance once the main looper has been idled.
 */
package com.talnotia.skazkanexus;

import static com.talnotia.skazkanexus.BadgesActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;

import com.talnotia.skazkanexus.farm.FarmSettingsStore;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;

/**
 * Each test builds its own SettingsActivity and checks stored values or the recreated screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /** The screen starts a dynamic-pack refresh when it opens. */
    @BeforeClass
    public static void startStandIn() throws IOException {
        StandIn.start();
    }

    @Test
    public void farmSwitchesAreStoredAtOnceAndWatchdogMinutesOnSave() {
        // setup() runs the screen to resumed, so its switch and button listeners are active.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((Switch) screen.findViewById(R.id.autoStrategy)).toggle();
        ((Switch) screen.findViewById(R.id.autoStartFarm)).toggle();
        ((Switch) screen.findViewById(R.id.keepScreenOn)).toggle();
        EditText watchdog = screen.findViewById(R.id.watchdogMinutes);
        // The spaces around 17 check that the saved value is trimmed.
        watchdog.setText(" 17 ");

        // A separate store reads back what the screen has written so far.
        FarmSettingsStore stored = new FarmSettingsStore(screen);
        // The switches are already stored after the toggles, with no save: autoStrategy is off and
        // the other two are on.
        assertFalse(stored.autoStrategy());
        assertTrue(stored.autoStart());
        assertTrue(stored.keepScreenOn());
        // The watchdog minutes wait for the save button, unlike the switches.
        assertNotEquals(17, stored.watchdogMinutes());
        screen.findViewById(R.id.saveFarmSettings).performClick();
        assertEquals(17, stored.watchdogMinutes());
        // After the save the field shows the trimmed value.
        assertEquals("17", watchdog.getText().toString());
    }

    @Test
    public void languageAndThemeChoicesRecreateTheScreenInThem() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity english = controller.get();
        // A click on the language row alone switches from English to Russian, and the recreation
        // is posted to the main looper.
        english.findViewById(R.id.settingsLanguage).performClick();
        // Without this idle the recreation would not run and get() would return the old instance.
        shadowOf(Looper.getMainLooper()).idle();

        SettingsActivity russian = controller.get();
        // A different instance proves the screen was recreated rather than updated in place.
        assertNotSame(english, russian);
        assertEquals("ru", russian.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Язык: Русский", text(russian, R.id.settingsLanguage));
        assertEquals("Тема: Как в системе", text(russian, R.id.settingsTheme));

        russian.findViewById(R.id.settingsTheme).performClick();
        // Item 2 of the theme dialog is the dark theme, as the assertions below check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        SettingsActivity dark = controller.get();
        assertNotSame(russian, dark);
        assertEquals(dark.getString(R.string.settings_theme_value, dark.getString(R.string.theme_dark)),
                text(dark, R.id.settingsTheme));
        // Checks the theme resource the recreated activity actually uses, not just its label.
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(dark).callGetThemeResId());

        dark.findViewById(R.id.settingsLanguage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second click returns the language to English.
        assertEquals("Language: English", text(controller.get(), R.id.settingsLanguage));
    }

}
