/*
 * Checks that NexusApplication ties the periodic update job to updatesEnabled(). On a fresh
 * install the check is on and a job with UpdateCoordinator.JOB_ID is pending. After
 * RuntimeControl.refreshAssignedUpdateChannel takes the preview assignment, the check is off and
 * the job is no longer pending.
 */
package com.talnotia.skazkanexus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;

import com.talnotia.skazka.update.android.UpdateCoordinator;
import com.talnotia.skazkanexus.update.RuntimeControl;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NexusApplicationUpdatesTest {
    /**
     * The StandIn must be running before the test, so the channel refresh has something to answer
     * it.
     */
    @BeforeClass
    public static void startStandIn() throws IOException {
        StandIn.start();
    }

    @Test
    public void periodicCheckRunsWhileUpdatesArePublicAndStopsOnAManagedChannel() throws Exception {
        // Robolectric creates the application class the manifest names, so this cast holds only
        // while NexusApplication is that class.
        NexusApplication app = (NexusApplication) RuntimeEnvironment.getApplication();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // A fresh install is on the public stable channel: onCreate scheduled the check.
        assertTrue(app.updatesEnabled());
        assertNotNull(jobs.getPendingJob(UpdateCoordinator.JOB_ID));

        // The managed-release stand-in assigns this device to preview.
        new RuntimeControl(app).refreshAssignedUpdateChannel();

        // Both must change together: updates turn off, and the pending job is cancelled.
        assertFalse(app.updatesEnabled());
        assertNull(jobs.getPendingJob(UpdateCoordinator.JOB_ID));
    }
}
