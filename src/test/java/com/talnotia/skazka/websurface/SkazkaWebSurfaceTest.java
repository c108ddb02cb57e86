/*
 * Checks SkazkaWebSurface.openHttps. The String form silently ignores non-https addresses, and the
 * Uri form with colours throws on them. An https page opens as an ACTION_VIEW intent that carries
 * the toolbar colour as a Custom Tabs extra.
 */
package com.talnotia.skazka.websurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkazkaWebSurfaceTest {
    @Test
    public void opensHttpsPagesInTheGivenColoursAndNothingElse() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        SkazkaWebSurface.openHttps(activity, "http://store.example/app/10/");
        SkazkaWebSurface.openHttps(activity, "javascript:alert(1)");
        // Neither refused address started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        try {
            SkazkaWebSurface.openHttps(activity, Uri.parse("http://helpdesk.example/"), 1, 2);
            fail("a non-https page must not open");
        } catch (IllegalArgumentException expected) {
        }

        // 0xFF112233 must come back as the toolbar colour extra; the second colour is passed but
        // not checked here.
        SkazkaWebSurface.openHttps(activity, Uri.parse("https://helpdesk.example/support/"), 0xFF112233, 0xFF000000);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://helpdesk.example/support/", started.getDataString());
        assertEquals(0xFF112233, started.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
    }
}
