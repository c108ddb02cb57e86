/*
 * Runs public updates for the application, which implements UpdatePresentation. schedule keeps
 * one periodic JobScheduler job (the fixed id JOB_ID, at the adapter's check interval) while
 * updates are allowed and the "autoCheck" preference is on, and cancels it otherwise. A check, from
 * that job or from foreground when the last one is older than the interval, reads the registry
 * through RegistryUpdateAdapter on one worker thread. It records "checkedAt" and the newer
 * "available" version in the "skazka-update" preferences, or a localized "error" text. With
 * "autoDownload" on it fetches the artifact and keeps it only when size and SHA-256 match;
 * foreground then hands a kept artifact to PackageInstallerFlow once when "autoPrompt" is on. The
 * installer's result goes to the application's <package>.action.UPDATE_INSTALL_STATUS broadcast.
 * invalidate stops a running check at its next checkpoint and forgets the kept artifact.
 */
package com.talnotia.skazka.update.android;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.talnotia.skazka.update.Hashing;
import com.talnotia.skazka.update.UpdateManifest;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class UpdateCoordinator {
    /** The periodic check's job id; the application cancels the job by this number too. */
    public static final int JOB_ID = 5458773;
    private static final String PREFS = "skazka-update";
    private static UpdateCoordinator instance;

    private final Context app;
    private final UpdatePresentation presentation;
    private final ExecutorService work = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "skazka-update");
        thread.setDaemon(true);
        return thread;
    });
    /** Raised by invalidate and by a stopped job, so a check started before stops at io.check. */
    private final AtomicInteger generation = new AtomicInteger();
    private final AtomicBoolean running = new AtomicBoolean();
    /** The verified artifact kept by the last check, or null. */
    private volatile Ready ready;
    /** The digest last handed to the installer, so one artifact is offered once per process. */
    private volatile String prompted = "";

    private record Ready(File apk, UpdateManifest manifest) {
    }

    private UpdateCoordinator(Context app, UpdatePresentation presentation) {
        this.app = app;
        this.presentation = presentation;
    }

    /** The process's coordinator, for the application context, which must be UpdatePresentation. */
    public static synchronized UpdateCoordinator get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            if (!(app instanceof UpdatePresentation)) {
                throw new IllegalStateException("The application must implement UpdatePresentation");
            }
            instance = new UpdateCoordinator(app, (UpdatePresentation) app);
        }
        return instance;
    }

    public void schedule() {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        if (!presentation.updatesEnabled() || !prefs().getBoolean("autoCheck", true)) {
            jobs.cancel(JOB_ID);
            return;
        }
        long interval = adapter().checkIntervalMillis();
        JobInfo pending = jobs.getPendingJob(JOB_ID);
        // Scheduling again would restart the period, and schedule runs on every screen resume.
        if (pending != null && pending.getIntervalMillis() == interval) return;
        jobs.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(app, CheckService.class))
                .setPeriodic(interval)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    public void invalidate() {
        generation.incrementAndGet();
        ready = null;
    }

    public void foreground(Activity activity) {
        if (!presentation.updatesEnabled()) return;
        SharedPreferences prefs = prefs();
        Ready kept = ready;
        if (kept != null && prefs.getBoolean("autoPrompt", false) && !kept.manifest.sha256().equals(prompted)) {
            prompted = kept.manifest.sha256();
            work.execute(() -> install(activity, kept));
        }
        long age = System.currentTimeMillis() - prefs.getLong("checkedAt", 0L);
        if (prefs.getBoolean("autoCheck", true) && age >= adapter().checkIntervalMillis()) check(null);
    }

    /** Starts a check unless one is running; done runs when it ends. Returns whether it started. */
    boolean check(Runnable done) {
        if (!running.compareAndSet(false, true)) return false;
        int started = generation.get();
        work.execute(() -> {
            try {
                runCheck(started);
            } finally {
                running.set(false);
                if (done != null) done.run();
            }
        });
        return true;
    }

    private void runCheck(int started) {
        UpdateIo io = () -> {
            if (generation.get() != started || !presentation.updatesEnabled()) {
                throw new InterruptedIOException("update_check_cancelled");
            }
        };
        UpdateConfiguration config = presentation.updateConfiguration();
        RegistryUpdateAdapter adapter = new RegistryUpdateAdapter(app, config);
        SharedPreferences prefs = prefs();
        try {
            UpdateAdapter.Selection selected = adapter.refresh(io).selected();
            io.check();
            if (selected == null || !newer(selected.identity())) {
                prefs.edit().putLong("checkedAt", System.currentTimeMillis())
                        .remove("available").remove("error").apply();
                return;
            }
            adapter.checkCurrent(selected);
            prefs.edit().putLong("checkedAt", System.currentTimeMillis())
                    .putString("available", selected.identity().versionName()).remove("error").apply();
            if (!prefs.getBoolean("autoDownload", false)) return;
            File apk = download(adapter, selected, io);
            io.check();
            ready = new Ready(apk, selected.nativeManifest());
        } catch (InterruptedIOException cancelled) {
            // An invalidated or stopped check leaves no result behind.
        } catch (Exception e) {
            prefs.edit().putString("error", new UpdateText(app, config.english(),
                    presentation.updateTextSnapshot()).get("update_check_failed")).apply();
        }
    }

    private boolean newer(UpdateAdapter.Identity identity) throws PackageManager.NameNotFoundException {
        long installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
        return identity.packageId().equals(app.getPackageName()) && identity.versionCode() > installed;
    }

    /** Reuses an artifact already kept under its digest, else fetches it and checks it. */
    private File download(UpdateAdapter adapter, UpdateAdapter.Selection selected, UpdateIo io) throws Exception {
        UpdateManifest manifest = selected.nativeManifest();
        File dir = new File(app.getNoBackupFilesDir(), "skazka-update");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("update_cache");
        File apk = new File(dir, manifest.sha256() + ".apk");
        if (apk.isFile() && apk.length() == manifest.size()
                && Hashing.sha256(apk.toPath()).equals(manifest.sha256())) {
            return apk;
        }
        adapter.assertCurrent(selected, io);
        File[] old = dir.listFiles();
        if (old != null) for (File file : old) file.delete();
        try (UpdateAdapter.Location location = adapter.artifact(selected, io);
             UpdateTransportAccess access = adapter.transportAccess(UpdateAdapter.Purpose.APK)) {
            if (location.expiresAt() <= System.currentTimeMillis()) throw new IOException("update_location_expired");
            RegistryUpdateAdapter.transfer(access, location.uri(), manifest.size(), "", apk, io);
        }
        if (apk.length() != manifest.size() || !Hashing.sha256(apk.toPath()).equals(manifest.sha256())) {
            apk.delete();
            throw new SecurityException("update_sha256_mismatch");
        }
        return apk;
    }

    private void install(Activity activity, Ready kept) {
        try {
            PackageInstallerFlow.launch(activity, kept.apk, kept.manifest,
                    new Intent(app.getPackageName() + ".action.UPDATE_INSTALL_STATUS")
                            .setPackage(app.getPackageName()));
        } catch (Exception e) {
            prefs().edit().putString("error", new UpdateText(app, presentation.updateConfiguration().english(),
                    presentation.updateTextSnapshot()).get("update_install_failed")).apply();
        }
    }

    private RegistryUpdateAdapter adapter() {
        return new RegistryUpdateAdapter(app, presentation.updateConfiguration());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The periodic check; its manifest entry needs android.permission.BIND_JOB_SERVICE. */
    public static final class CheckService extends JobService {
        @Override
        public boolean onStartJob(JobParameters params) {
            UpdateCoordinator coordinator = get(this);
            if (!coordinator.presentation.updatesEnabled()) return false;
            return coordinator.check(() -> jobFinished(params, false));
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            get(this).generation.incrementAndGet();
            return true;
        }
    }
}
