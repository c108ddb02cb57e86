/*
 * Calls UpdateInstallReceiver.onReceive directly with hand-built installer status intents, then
 * checks what it leaves in the update-status-v1 preferences. A pending-user-action status has to
 * start the confirmation intent in a new task and store both the status and its message. A result
 * with no status has to be stored as a failure.
 */
package com.talnotia.skazkanexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallReceiverTest {
    @Test
    public void pendingInstallOpensConfirmationAndStoresStatus() {
        Application app = RuntimeEnvironment.getApplication();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent result = new Intent(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "confirm")
                .putExtra(Intent.EXTRA_INTENT, confirm);

        // Called directly with the application context, with no broadcast involved.
        new UpdateInstallReceiver().onReceive(app, result);

        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // flag must be set on the started intent.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        SharedPreferences prefs = app.getSharedPreferences("update-status-v1", Context.MODE_PRIVATE);
        assertEquals(PackageInstaller.STATUS_PENDING_USER_ACTION, prefs.getInt("status", 0));
        // The installer's message is stored along with the status.
        assertEquals("confirm", prefs.getString("message", null));
    }

    @Test
    public void resultWithoutStatusIsRecordedAsFailure() {
        Application app = RuntimeEnvironment.getApplication();
        new UpdateInstallReceiver().onReceive(app, new Intent(UpdateInstallReceiver.ACTION_INSTALL_STATUS));

        SharedPreferences prefs = app.getSharedPreferences("update-status-v1", Context.MODE_PRIVATE);
        // The default 0 equals STATUS_SUCCESS, so this passes only if STATUS_FAILURE was actually
        // written.
        assertEquals(PackageInstaller.STATUS_FAILURE, prefs.getInt("status", 0));
    }
}
