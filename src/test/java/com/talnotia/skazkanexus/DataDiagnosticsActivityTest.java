/*
 * Seeds the observability-v1 queue directly in SharedPreferences, opens DataDiagnosticsActivity,
 * and checks what it shows and sends. One test reads the queued count and flips the extended
 * switch, which must be stored under the extended key. The other presses send and polls until the
 * button is enabled again, idling the main looper as it goes. It then checks that StandIn's
 * TelemetryIntake received both event ids, that the shown queue count fell to 0, and that the
 * status line reports the counts.
 */
package com.talnotia.skazkanexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import standin.StandIn;
import standin.TelemetryIntake;

@RunWith(RobolectricTestRunner.class)
public class DataDiagnosticsActivityTest {
    /** Turning extended diagnostics on starts an upload, so the stand-in and its trust store come first. */
    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.start();
    }

    @Test
    public void showsTheQueuedCountAndStoresTheExtendedChoice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        queue(context, "OBS-0", "OBS-1", "OBS-2");

        DataDiagnosticsActivity activity = Robolectric.buildActivity(DataDiagnosticsActivity.class).setup().get();

        // Three queued events show as the text "3".
        assertEquals("3", ((TextView) activity.findViewById(R.id.diagnosticsQueueValue)).getText().toString());
        ((Switch) activity.findViewById(R.id.extendedDiagnostics)).setChecked(true);
        // Flipping the switch alone must store the choice; no save action is needed.
        assertTrue(context.getSharedPreferences("observability-v1", Context.MODE_PRIVATE)
                .getBoolean("extended", false));
    }

    @Test
    public void sendNowUploadsTheQueueAndRemovesTheAcknowledgedEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Random ids keep these events apart from any others the intake has received, since
        // containsAll checks against everything it holds.
        List<String> ids = List.of("OBS-" + UUID.randomUUID(), "OBS-" + UUID.randomUUID());
        queue(context, ids.toArray(new String[0]));
        DataDiagnosticsActivity activity = Robolectric.buildActivity(DataDiagnosticsActivity.class).setup().get();
        View send = activity.findViewById(R.id.sendDiagnostics);

        // The button is disabled while sending. The loop waits up to 30 s for it to come back,
        // idling the main looper each time so posted results are delivered.
        send.performClick();
        long until = System.currentTimeMillis() + 30_000;
        while (!send.isEnabled() && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(StandIn.start().part(TelemetryIntake.class).eventIds().containsAll(ids));
        assertEquals("0", ((TextView) activity.findViewById(R.id.diagnosticsQueueValue)).getText().toString());
        // The status must equal diagnostics_send_success formatted with 2, 2, 0 and 0.
        assertEquals(activity.getString(R.string.diagnostics_send_success, 2, 2, 0, 0),
                ((TextView) activity.findViewById(R.id.observabilityStatus)).getText().toString());
    }

    /** Stores queued events as Observability keeps them. */
    private static void queue(Context context, String... ids) throws Exception {
        JSONArray queue = new JSONArray();
        for (String id : ids) {
            // Each event is an essential app.start at info severity, stamped now in ISO-8601 form
            // by Instant.toString, with an empty data object.
            queue.put(new JSONObject().put("eventId", id).put("type", "app.start")
                    .put("tier", "essential").put("severity", "info")
                    .put("timestamp", Instant.now().toString()).put("data", new JSONObject()));
        }
        // Stored as one JSON array string under "queue"; commit() writes it synchronously before
        // the activity is built.
        context.getSharedPreferences("observability-v1", Context.MODE_PRIVATE).edit()
                .putString("queue", queue.toString()).commit();
    }
}
