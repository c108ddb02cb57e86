package com.talnotia.skazka.android.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkazkaThemeCoreTest {
    @Test
    public void onlyTheFourExactModeNamesAreValid() {
        for (String mode : new String[]{"system", "light", "dark", "oled"}) {
            assertTrue(mode, SkazkaThemeCore.validMode(mode));
        }
        for (String mode : new String[]{null, "", "Dark", " light", "amoled", "night"}) {
            assertFalse(String.valueOf(mode), SkazkaThemeCore.validMode(mode));
        }
    }

    @Test
    public void fixedModesIgnoreTheNightFlagAndSystemFollowsIt() {
        ThemePalette light = SkazkaThemeCore.resolve("light", true);
        ThemePalette dark = SkazkaThemeCore.resolve("dark", false);
        ThemePalette oled = SkazkaThemeCore.resolve("oled", false);
        assertSame(light, SkazkaThemeCore.resolve("light", false));
        assertSame(dark, SkazkaThemeCore.resolve("dark", true));
        assertNotSame(dark, oled);
        assertNotSame(light, dark);
        assertEquals(0xFF000000, oled.background);
        assertSame(dark, SkazkaThemeCore.resolve("system", true));
        assertSame(light, SkazkaThemeCore.resolve("system", false));
        // A mode that is not valid behaves like system instead of failing.
        assertSame(dark, SkazkaThemeCore.resolve("sepia", true));
        assertSame(light, SkazkaThemeCore.resolve(null, false));
    }
}
