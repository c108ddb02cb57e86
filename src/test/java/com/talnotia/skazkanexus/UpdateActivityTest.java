/*
 * Follows the update flow from settings. The settings button starts UpdateActivity, whose check
 * and install actions run as background work keyed update:check and update:install, each awaited
 * with await. The test checks the current and offered versions, then compares the downloaded APK's
 * SHA-256 with the managed release StandIn serves. It then sends the installer's success reply by
 * hand and expects the stored status, and after a pause and resume the screen, to show success.
 */
package com.talnotia.skazkanexus;

import static com.talnotia.skazkanexus.BadgesActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.skazka.update.Hashing;
import com.talnotia.skazkanexus.ui.AppMutationWork;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ManagedReleases;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @BeforeClass
    public static void startStandIn() throws IOException {
        StandIn.start();
    }

    @Test
    public void settingsOpensTheScreenThatFindsVerifiesAndInstallsTheManagedRelease() throws Exception {
        NexusApplication app = (NexusApplication) RuntimeEnvironment.getApplication();
        // Allows package installs on the shadow package manager before the flow starts.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settingsOpenUpdate).performClick();
        // The intent that settings started is used to build the screen, so the real launch intent
        // is what gets tested.
        Intent opened = shadowOf(settings).getNextStartedActivity();
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class, opened).setup();
        UpdateActivity screen = controller.get();
        assertTrue(text(screen, R.id.updateCurrent).endsWith("0.8.85 (95)"));
        assertTrue(text(screen, R.id.updateNodeId).endsWith(NodeIdentityCore.nodeRef(app)));

        screen.findViewById(R.id.updateCheck).performClick();
        // The check runs in the background; the offered version is read only after its work ends.
        await("update:check");
        assertTrue(text(screen, R.id.updateAvailable).endsWith("0.8.86-preview (96)"));
        assertTrue(text(screen, R.id.updateChannel).endsWith(app.getString(R.string.update_channel_preview)));

        screen.findViewById(R.id.updateInstall).performClick();
        await("update:install");
        File apk = new File(app.getCacheDir(), "updates/skazka-nexus-0.8.86-preview.apk");
        // The file must hash to the same SHA-256 that StandIn gives for its release.
        assertEquals(StandIn.start().part(ManagedReleases.class).apkSha256(), Hashing.sha256(apk.toPath()));
        // Robolectric's installer shadow records the session but reports its commit with no status,
        // so the test answers through the session's status intent as the installer does.
        PackageInstaller.SessionInfo session = screen.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        // The session belongs to this app's package.
        assertEquals(app.getPackageName(), session.getAppPackageName());
        // FLAG_NO_CREATE only returns the pending intent already registered for this session id
        // and does not make a new one; send then delivers the success status to
        // UpdateInstallReceiver.
        PendingIntent.getBroadcast(app, session.getSessionId(), new Intent(app, UpdateInstallReceiver.class)
                        .setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // -99 is used as the default so that a missing status fails the check.
        assertEquals(PackageInstaller.STATUS_SUCCESS,
                app.getSharedPreferences("update-status-v1", 0).getInt("status", -99));
        // The screen shows the stored status only after a pause and resume.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.update_install_success), text(screen, R.id.updateStatus));
    }

    private static void await(String key) throws InterruptedException {
        // Waits no longer than 30 seconds, polling every 20 ms, while the keyed work is still
        // running.
        long until = System.currentTimeMillis() + 30_000;
        while (AppMutationWork.running(key) && System.currentTimeMillis() < until) Thread.sleep(20);
        // Runs the main looper afterwards so results posted by the work reach the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
