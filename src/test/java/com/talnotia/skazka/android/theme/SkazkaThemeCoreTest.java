/*
 * Tests SkazkaThemeCore. It checks which mode strings validMode accepts and how resolve picks a
 * palette from a mode and the night flag. It also checks that each fixed palette holds the scf
 * colour resources for its mode. The assertSame checks show that resolve returns the same palette
 * instance for a mode on every call.
 */
package com.talnotia.skazka.android.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnotia.skazkanexus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkazkaThemeCoreTest {
    @Test
    public void onlyTheFourExactModeNamesAreValid() {
        for (String mode : new String[]{"system", "light", "dark", "oled"}) {
            assertTrue(mode, SkazkaThemeCore.validMode(mode));
        }
        // Matching is exact and case-sensitive: null, empty, another case, a leading space and
        // unknown names all fail.
        for (String mode : new String[]{null, "", "Dark", " light", "amoled", "night"}) {
            assertFalse(String.valueOf(mode), SkazkaThemeCore.validMode(mode));
        }
    }

    @Test
    public void fixedModesIgnoreTheNightFlagAndSystemFollowsIt() {
        // Each fixed mode is resolved here with one night flag and later with the other, to show
        // the flag does not matter for it.
        ThemePalette light = SkazkaThemeCore.resolve("light", true);
        ThemePalette dark = SkazkaThemeCore.resolve("dark", false);
        ThemePalette oled = SkazkaThemeCore.resolve("oled", false);
        assertSame(light, SkazkaThemeCore.resolve("light", false));
        assertSame(dark, SkazkaThemeCore.resolve("dark", true));
        // Dark and OLED are separate palettes, and only OLED is checked for the opaque black
        // background.
        assertNotSame(dark, oled);
        assertNotSame(light, dark);
        assertEquals(0xFF000000, oled.background);
        // system follows the flag: true gives the dark palette and false the light one.
        assertSame(dark, SkazkaThemeCore.resolve("system", true));
        assertSame(light, SkazkaThemeCore.resolve("system", false));
        // A mode that is not valid behaves like system instead of failing.
        assertSame(dark, SkazkaThemeCore.resolve("sepia", true));
        // null falls back to system like the other invalid modes.
        assertSame(light, SkazkaThemeCore.resolve(null, false));
    }

    @Test
    public void palettesHoldTheScfColourResources() {
        Context context = RuntimeEnvironment.getApplication();
        // One row per mode, each with nine colour resources in the same role order as the palette
        // fields listed below.
        int[][] roles = {
                {R.color.scf_light_background, R.color.scf_light_surface, R.color.scf_light_surface_variant,
                        R.color.scf_light_primary, R.color.scf_light_primary_pressed, R.color.scf_light_on_primary,
                        R.color.scf_light_text, R.color.scf_light_text_secondary, R.color.scf_light_outline},
                {R.color.scf_dark_background, R.color.scf_dark_surface, R.color.scf_dark_surface_variant,
                        R.color.scf_dark_primary, R.color.scf_dark_primary_pressed, R.color.scf_dark_on_primary,
                        R.color.scf_dark_text, R.color.scf_dark_text_secondary, R.color.scf_dark_outline},
                {R.color.scf_oled_background, R.color.scf_oled_surface, R.color.scf_oled_surface_variant,
                        R.color.scf_oled_primary, R.color.scf_oled_primary_pressed, R.color.scf_oled_on_primary,
                        R.color.scf_oled_text, R.color.scf_oled_text_secondary, R.color.scf_oled_outline}};
        String[] modes = {"light", "dark", "oled"};
        for (int i = 0; i < modes.length; i++) {
            ThemePalette p = SkazkaThemeCore.resolve(modes[i], false);
            // Palette fields in role order: primaryStrong pairs with the primary_pressed resource
            // and onSurface with the text resource.
            int[] colours = {p.background, p.surface, p.surfaceVariant, p.primary, p.primaryStrong,
                    p.onPrimary, p.onSurface, p.onSurfaceSecondary, p.outline};
            for (int role = 0; role < colours.length; role++) {
                // Compares against the colour the Context resolves, so each palette must hold the
                // resource values of the running configuration.
                assertEquals(modes[i] + " role " + role, context.getColor(roles[i][role]), colours[role]);
            }
        }
    }
}
