package com.talnotia.skazkanexus;

import static com.talnotia.skazkanexus.PricesActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import standin.CollectionsPart;
import standin.StandIn;
import standin.StoreSitePart;

/**
 * Key activation against the stand-in's store account page: a valid key registers its product,
 * which a library sync then lists, the same key a second time and a key used before end in the
 * store's code, and a malformed key never leaves the screen, whatever the device's locale.
 */
@RunWith(RobolectricTestRunner.class)
public class KeysActivityTest {
    private static StandIn standIn;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void start() throws Exception {
        standIn = StandIn.start();
    }

    private static String status(KeysActivity activity) {
        return ((TextView) activity.findViewById(R.id.keysStatus)).getText().toString();
    }

    private static void activate(KeysActivity activity, String key) throws Exception {
        until(() -> activity.findViewById(R.id.keysActivate).isEnabled());
        ((EditText) activity.findViewById(R.id.keysInput)).setText(key);
        activity.findViewById(R.id.keysActivate).performClick();
    }

    @Test
    public void validKeyRegistersItsProductOnceAndOthersEndInTheirMessage() throws Exception {
        StandInLogin.signIn(app, standIn.accounts());
        KeysActivity activity = Robolectric.buildActivity(KeysActivity.class).setup().get();
        until(() -> status(activity).equals(activity.getString(R.string.keys_status_idle)));

        activate(activity, "GLASS-M3RID-7YV4P");
        until(() -> status(activity).equals(activity.getString(R.string.keys_rejected_code, 15)));
        assertFalse(standIn.part(StoreSitePart.class).owned().contains(2400070));

        activate(activity, " embr7-atlas-2q9xk ");
        until(() -> status(activity).equals(activity.getString(R.string.keys_success_product, "Ember Atlas")));
        // A library sync then lists the game (every game shown, whatever a test before chose there).
        standIn.part(CollectionsPart.class).change(standIn.accounts().steamId,
                "{\"op\":\"preferences\",\"app\":\"nexus\",\"patch\":{\"library.selection\":\"all\"}}");
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        library.findViewById(R.id.libraryRefresh).performClick();
        until(() -> NexusHomeActivityTest.text(library).contains("Ember Atlas\nPlayed 0 h 0 min\n"));

        activate(activity, "EMBR7-ATLAS-2Q9XK");
        until(() -> status(activity).equals(activity.getString(R.string.keys_rejected_code, 15)));

        activate(activity, "key?");
        assertEquals(activity.getString(R.string.keys_invalid), status(activity));

        // Typed in lower case on a Turkish device, the key's i is still the I of A-Z.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            activate(activity, "glass-m3rid-7yv4p");
            until(() -> status(activity).equals(activity.getString(R.string.keys_rejected_code, 15)));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
