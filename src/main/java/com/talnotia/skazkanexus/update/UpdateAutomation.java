/*
 * Automatic updates on the managed channels (preview, private-test, private stable), which
 * AppUpdateInstaller serves; public stable releases belong to the updater's coordinator. run takes
 * the release that the dynamic refresh last stored and, when RuntimeControl finds this node
 * eligible, downloads and verifies it on one background thread, then opens the package installer
 * from the attached activity. An automatic run follows the "skazka-update" switches: nothing
 * without "autoCheck", no download without "autoDownload" and no installer without "autoPrompt";
 * a run the user asked for uses none of them. One run at a time, and a release is offered to the
 * installer once per process. detach forgets the activity and listener, so nothing opens after the
 * screen stops; status reaches the listener on the main thread.
 */
package com.talnotia.skazkanexus.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talnotia.skazkanexus.NexusApplication;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateAutomation {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nexus-update-automation");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    private static WeakReference<Activity> attached = new WeakReference<>(null);
    private static AppUpdateInstaller.Listener listener;
    /** The SHA-256 of the release last handed to the installer. */
    private static volatile String prompted = "";

    private UpdateAutomation() {
    }

    public static synchronized void run(Activity activity, boolean automatic, AppUpdateInstaller.Listener status) {
        attached = new WeakReference<>(activity);
        listener = status;
        SharedPreferences prefs = activity.getSharedPreferences("skazka-update", Context.MODE_PRIVATE);
        boolean download = !automatic || prefs.getBoolean("autoCheck", true) && prefs.getBoolean("autoDownload", false);
        boolean prompt = !automatic || prefs.getBoolean("autoPrompt", false);
        if (!download || !RUNNING.compareAndSet(false, true)) return;
        Context app = activity.getApplicationContext();
        WORK.execute(() -> {
            try {
                work(app, prompt);
            } finally {
                RUNNING.set(false);
            }
        });
    }

    public static synchronized void detach(Activity activity) {
        if (attached.get() == activity) {
            attached.clear();
            listener = null;
        }
    }

    private static void work(Context app, boolean prompt) {
        try {
            RuntimeControl runtime = new RuntimeControl(app);
            if (NexusApplication.publicUpdates(app) || !runtime.updateEligible()) return;
            ReleaseChannel release = runtime.releaseChannel();
            File apk = AppUpdateInstaller.downloadVerified(app, release, UpdateAutomation::status);
            if (!prompt || prompted.equals(release.currentSha256)) return;
            Activity activity = attachedActivity();
            if (activity == null) return;
            prompted = release.currentSha256;
            status("install", 100);
            AppUpdateInstaller.installPrepared(activity, apk, release);
        } catch (Exception e) {
            Log.w("NexusUpdateAutomation", "update run failed: " + AppUpdateInstaller.errorCode(e));
        }
    }

    private static synchronized Activity attachedActivity() {
        Activity activity = attached.get();
        return activity == null || activity.isFinishing() || activity.isDestroyed() ? null : activity;
    }

    private static void status(String stage, int percent) {
        MAIN.post(() -> {
            AppUpdateInstaller.Listener current;
            synchronized (UpdateAutomation.class) {
                current = listener;
            }
            if (current != null) current.onStatus(stage, percent);
        });
    }
}
