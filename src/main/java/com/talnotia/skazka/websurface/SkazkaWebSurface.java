/*
 * Opens an https page for the user outside the app. The page goes to the browser as a plain
 * ACTION_VIEW intent carrying the Custom Tabs extras, so a browser that supports them shows it as
 * a tab in the app's colours and any other browser opens it normally. Only https addresses are
 * opened. The form with colours throws for a non-https address or when nothing can open the page,
 * for callers that report the failure; the plain form ignores both.
 */
package com.talnotia.skazka.websurface;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/** Hands https pages to the browser. */
public final class SkazkaWebSurface {
    /** The Custom Tabs protocol's intent extras. */
    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    private static final String EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";
    private static final String EXTRA_NAVIGATION_BAR_COLOR =
            "androidx.browser.customtabs.extra.NAVIGATION_BAR_COLOR";

    private SkazkaWebSurface() {}

    /** Opens url when it is an https address; anything else, or no browser, does nothing. */
    public static void openHttps(Activity activity, String url) {
        if (url == null) return;
        try {
            activity.startActivity(intent(Uri.parse(url)));
        } catch (IllegalArgumentException | ActivityNotFoundException ignored) {
            // A non-https address or a device without a browser leaves the screen as it is.
        }
    }

    /**
     * Opens the page with the toolbar and navigation bar in the given colours. Throws
     * IllegalArgumentException for a non-https address and ActivityNotFoundException when no app
     * can open it.
     */
    public static void openHttps(Activity activity, Uri uri, int toolbarColor, int backgroundColor) {
        Intent intent = intent(uri);
        intent.putExtra(EXTRA_TOOLBAR_COLOR, toolbarColor);
        intent.putExtra(EXTRA_NAVIGATION_BAR_COLOR, backgroundColor);
        activity.startActivity(intent);
    }

    private static Intent intent(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("https_only");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // A null session binder in an extras bundle marks the intent as a Custom Tab request.
        Bundle session = new Bundle();
        session.putBinder(EXTRA_SESSION, null);
        intent.putExtras(session);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }
}
