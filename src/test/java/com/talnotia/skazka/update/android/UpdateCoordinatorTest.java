/*
 * Runs UpdateCoordinator under Robolectric with a Host application whose update permission each
 * test can switch, against the StandIn release services started once for the class. One test
 * checks that schedule() registers or cancels the periodic job according to the host flag and the
 * updater's autoCheck preference. The other runs a full check that downloads and keeps a verified
 * release. It then hands that release to the installer when an activity comes to the foreground,
 * and waits for the install status broadcast.
 */
package com.talnotia.skazka.update.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talnotia.skazka.android.theme.ThemePalette;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandIn;
import standin.UpdateReleases;

@RunWith(RobolectricTestRunner.class)
@Config(application = UpdateCoordinatorTest.Host.class)
public class UpdateCoordinatorTest {
    /** An application that allows updates as the test says, as NexusApplication does by channel. */
    public static final class Host extends Application implements UpdatePresentation {
        /**
         * Read on every updatesEnabled call, so a test can flip it between schedule() calls and
         * see the job follow.
         */
        boolean allowed;

        @Override public boolean updatesEnabled() { return allowed; }
        @Override public ThemePalette updatePalette() { return null; }
        @Override public UpdateText.Snapshot updateTextSnapshot() { return UpdateText.Snapshot.EMPTY; }
        /**
         * Points the update registry and the releases base at the release-host.example addresses
         * that StandIn serves.
         */
        @Override public UpdateConfiguration updateConfiguration() {
            return new UpdateConfiguration("skazka-nexus", "https://release-host.example/api/nexus/update-registry",
                    "https://release-host.example/skazka-nexus/releases/", true, false, 0, 0, 0, 0, 0);
        }
    }

    @BeforeClass
    public static void startStandIn() throws IOException {
        // Started once per class; the second test reaches the same instance again through
        // StandIn.start() to read the expected APK digest.
        StandIn.start();
    }

    @Test
    public void periodicCheckIsScheduledOnlyWhileUpdatesAreAllowed() {
        Host host = (Host) RuntimeEnvironment.getApplication();
        JobScheduler jobs = host.getSystemService(JobScheduler.class);
        host.allowed = true;
        UpdateCoordinator.get(host).schedule();
        JobInfo job = jobs.getPendingJob(UpdateCoordinator.JOB_ID);
        assertNotNull(job);
        // The job repeats hourly: 60 × 60 × 1000 = 3,600,000 ms.
        assertEquals(60L * 60L * 1000L, job.getIntervalMillis());
        assertEquals(UpdateCoordinator.CheckService.class.getName(), job.getService().getClassName());

        host.allowed = false;
        UpdateCoordinator.get(host).schedule();
        // Rescheduling while updates are not allowed must cancel the job already pending, not just
        // skip adding one.
        assertNull(jobs.getPendingJob(UpdateCoordinator.JOB_ID));

        // Allowed again, but with automatic checks switched off in the updater's settings.
        host.allowed = true;
        // The job stays absent only because schedule() honours autoCheck in this "skazka-update"
        // file, even though the host allows updates.
        host.getSharedPreferences("skazka-update", 0).edit().putBoolean("autoCheck", false).commit();
        UpdateCoordinator.get(host).schedule();
        assertNull(jobs.getPendingJob(UpdateCoordinator.JOB_ID));
    }

    @Test
    public void checkKeepsTheVerifiedReleaseAndForegroundHandsItToTheInstaller() throws Exception {
        Host host = (Host) RuntimeEnvironment.getApplication();
        host.allowed = true;
        SharedPreferences prefs = host.getSharedPreferences("skazka-update", 0);
        // Auto download and auto prompt are on, and package installs are permitted, so the check
        // fetches the APK and the foreground step can go on to the installer.
        prefs.edit().putBoolean("autoDownload", true).putBoolean("autoPrompt", true).commit();
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateCoordinator coordinator = UpdateCoordinator.get(host);

        CountDownLatch done = new CountDownLatch(1);
        // check returns true when it starts work and runs the callback when done; the latch lets
        // the test wait up to 30 seconds for that.
        assertTrue(coordinator.check(done::countDown));
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // 0.8.86 is the version the StandIn releases publish, recorded as available once the check
        // succeeds.
        assertEquals("0.8.86", prefs.getString("available", null));
        String sha = StandIn.start().part(UpdateReleases.class).apkSha256();
        // The verified APK is kept in no-backup storage under skazka-update, named by its SHA-256
        // digest as reported by UpdateReleases.
        assertTrue(new File(host.getNoBackupFilesDir(), "skazka-update/" + sha + ".apk").isFile());

        // The installer shadow refuses a commit with streams open, and reports a commit to the
        // status broadcast at once.
        coordinator.foreground(Robolectric.buildActivity(Activity.class).setup().get());
        // Polls every 20 ms for up to 10 s, since the hand-off finishes after foreground returns;
        // the last matching broadcast seen is kept.
        long until = System.currentTimeMillis() + 10_000;
        Intent status = null;
        while (status == null && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            for (Intent sent : shadowOf(host).getBroadcastIntents()) {
                if ("com.talnotia.skazkanexus.action.UPDATE_INSTALL_STATUS".equals(sent.getAction())) status = sent;
            }
        }
        assertNotNull(status);
    }
}
