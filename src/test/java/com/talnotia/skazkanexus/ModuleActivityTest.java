/*
 * Opens ModuleActivity with an EXTRA_MODULE key and checks its title, its description and the
 * background colour of its content view. The colour must match SkazkaThemeCore.resolve for the
 * mode saved through ThemePreferences. The first test shows the key is matched exactly: "Prices"
 * with a capital P falls back to the app name and the foundation description. The second test
 * changes the mode while the screen is running and expects a new activity instance in the new
 * palette after pause, resume and an idle main looper.
 */
package com.talnotia.skazkanexus;

import static com.talnotia.skazkanexus.BadgesActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.talnotia.skazka.android.theme.SkazkaThemeCore;
import com.talnotia.skazkanexus.ui.ThemePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ModuleActivityTest {
    /**
     * The application context resolves the expected strings and holds the saved theme mode.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static ActivityController<ModuleActivity> open(String module) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModuleActivity.class);
        // A null module leaves the extra unset, so the activity gets no module key at all.
        if (module != null) intent.putExtra(ModuleActivity.EXTRA_MODULE, module);
        return Robolectric.buildActivity(ModuleActivity.class, intent).setup();
    }

    private static int background(Activity activity) {
        // The cast requires the content view's background to be a ColorDrawable; any other
        // drawable fails the test with a ClassCastException.
        return ((ColorDrawable) activity.findViewById(android.R.id.content).getBackground()).getColor();
    }

    @Test
    public void showsTheKnownModuleAndFallsBackForAnUnknownOneInTheChosenPalette() {
        ThemePreferences.setMode(context, ThemePreferences.DARK);

        ModuleActivity prices = open("prices").get();
        assertEquals(context.getString(R.string.module_prices), text(prices, R.id.moduleTitle));
        assertEquals(context.getString(R.string.module_prices_desc), text(prices, R.id.moduleDescription));
        assertEquals(SkazkaThemeCore.resolve("dark", false).background, background(prices));

        // Only the case differs from "prices", so this checks that the lookup does not ignore
        // case.
        ModuleActivity unknown = open("Prices").get();
        assertEquals(context.getString(R.string.app_name), text(unknown, R.id.moduleTitle));
        assertEquals(context.getString(R.string.module_foundation_desc), text(unknown, R.id.moduleDescription));
    }

    @Test
    public void comesBackInTheNewPaletteAfterTheThemeChanges() {
        ThemePreferences.setMode(context, ThemePreferences.LIGHT);
        ActivityController<ModuleActivity> controller = open("stats");
        ModuleActivity first = controller.get();
        assertEquals(SkazkaThemeCore.resolve("light", true).background, background(first));

        ThemePreferences.setMode(context, ThemePreferences.OLED);
        // The new mode is saved while the activity is running. Pause and resume, then running the
        // main looper's queued work, give the controller a new activity instance.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        ModuleActivity recreated = controller.get();
        // assertNotSame proves the activity was recreated rather than recoloured in place.
        assertNotSame(first, recreated);
        assertEquals(SkazkaThemeCore.resolve("oled", false).background, background(recreated));
        // The recreated screen still shows the stats module, because the intent and its extra
        // carry over.
        assertEquals(context.getString(R.string.module_stats), text(recreated, R.id.moduleTitle));
    }
}
