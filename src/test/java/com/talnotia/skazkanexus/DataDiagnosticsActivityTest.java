package com.talnotia.skazkanexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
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

import standin.StandIn;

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
        JSONArray queue = new JSONArray();
        for (int i = 0; i < 3; i++) {
            queue.put(new JSONObject().put("eventId", "OBS-" + i).put("type", "app.start")
                    .put("tier", "essential").put("severity", "info")
                    .put("timestamp", Instant.now().toString()).put("data", new JSONObject()));
        }
        context.getSharedPreferences("observability-v1", Context.MODE_PRIVATE).edit()
                .putString("queue", queue.toString()).commit();

        DataDiagnosticsActivity activity = Robolectric.buildActivity(DataDiagnosticsActivity.class).setup().get();

        assertEquals("3", ((TextView) activity.findViewById(R.id.diagnosticsQueueValue)).getText().toString());
        ((Switch) activity.findViewById(R.id.extendedDiagnostics)).setChecked(true);
        assertTrue(context.getSharedPreferences("observability-v1", Context.MODE_PRIVATE)
                .getBoolean("extended", false));
    }
}
