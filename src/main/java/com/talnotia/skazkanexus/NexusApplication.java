/*
 * Decides whether public update checks are allowed, keeps that decision in a volatile flag, and
 * supplies the update library with its presentation hooks. On creation it moves the old update
 * preferences over once and then calls scheduleUpdates. It repeats that check each time a
 * BaseActivity resumes, and it passes foreground events to UpdateCoordinator only while updates
 * are allowed. Memory-trim signals are passed on to NexusMediaClient. updateConfiguration builds
 * the library settings from the current language and theme palette.
 */
package com.talnotia.skazkanexus;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.update.android.UpdateConfiguration;
import com.talnotia.skazka.update.android.UpdateCoordinator;
import com.talnotia.skazka.update.android.UpdatePresentation;
import com.talnotia.skazka.update.android.UpdateText;
import com.talnotia.skazkanexus.i18n.LanguagePreferences;
import com.talnotia.skazkanexus.media.NexusMediaClient;
import com.talnotia.skazkanexus.ui.ThemePreferences;
import com.talnotia.skazkanexus.update.ReleaseChannel;
import com.talnotia.skazkanexus.update.RuntimeControl;

public final class NexusApplication extends Application implements UpdatePresentation {
    /**
     * Written by scheduleUpdates and read by the resume callback and updatesEnabled; volatile so
     * every reader sees the latest decision. It starts false, so nothing is allowed until the
     * first scheduleUpdates call.
     */
    private volatile boolean publicUpdateAdmission;

    @Override public void onCreate() {
        super.onCreate();
        SharedPreferences updateSettings = getSharedPreferences("skazka-update", MODE_PRIVATE);
        // Carry over the previous update settings once, without overwriting values already set.
        if (!updateSettings.getBoolean("nexusMigrationV1", false)) {
            SharedPreferences old = getSharedPreferences("app-update-settings-v1", MODE_PRIVATE);
            // The marker goes into the same edit as the copied values, so a finished migration
            // never runs again.
            SharedPreferences.Editor edit = updateSettings.edit().putBoolean("nexusMigrationV1", true);
            // contains() keeps any value already present; when the old key is also missing, the
            // old default (true here, false for the two below) is used.
            if (!updateSettings.contains("autoCheck")) edit.putBoolean("autoCheck", old.getBoolean("auto_check", true));
            if (!updateSettings.contains("autoDownload")) edit.putBoolean("autoDownload", old.getBoolean("auto_download", false));
            if (!updateSettings.contains("autoPrompt")) edit.putBoolean("autoPrompt", old.getBoolean("auto_prompt_install", false));
            // commit writes synchronously, so the marker and the migrated values are stored before
            // scheduling starts.
            edit.commit();
        }
        scheduleUpdates(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {
                // Only BaseActivity screens trigger a new check; other activities are ignored.
                if (!(activity instanceof BaseActivity)) return;
                scheduleUpdates(NexusApplication.this);
                // The flag was refreshed by the line above, so the foreground event follows the
                // current channel decision.
                if (publicUpdateAdmission) UpdateCoordinator.get(NexusApplication.this).foreground(activity);
            }
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    @Override public void onTrimMemory(int level) {
        NexusMediaClient.trimMemory(level);
        super.onTrimMemory(level);
    }

    @Override public void onLowMemory() {
        // A low-memory signal is treated as the strongest trim level.
        NexusMediaClient.trimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        super.onLowMemory();
    }

    /**
     * Returns true only when the assigned channel is exactly "stable" and the release channel is
     * either absent or public and named "stable". For example, assigned "beta" gives false
     * whatever the channel is, and assigned "stable" with a private channel also gives false.
     */
    public static boolean publicUpdates(Context context) {
        RuntimeControl runtime = new RuntimeControl(context);
        ReleaseChannel channel = runtime.releaseChannel();
        String assigned = runtime.assignedUpdateChannel();
        if (!"stable".equals(assigned)) return false;
        return channel == null || (!channel.privateChannel && "stable".equals(channel.channel));
    }

    public static void scheduleUpdates(Context context) {
        boolean enabled = publicUpdates(context);
        Context application = context.getApplicationContext();
        // The flag is only stored when the application context is this class; other contexts still
        // schedule or cancel.
        if (application instanceof NexusApplication) ((NexusApplication) application).publicUpdateAdmission = enabled;
        if (enabled) {
            UpdateCoordinator.get(context).schedule();
        } else {
            // When updates are not allowed, the job with this fixed id is cancelled and the
            // coordinator is invalidated, so periodic checks stop.
            context.getSystemService(JobScheduler.class).cancel(UpdateCoordinator.JOB_ID);
            UpdateCoordinator.get(context).invalidate();
        }
    }

    @Override public boolean updatesEnabled() {
        // Returns the decision cached by the last scheduleUpdates call rather than checking again.
        return publicUpdateAdmission;
    }

    @Override public ThemePalette updatePalette() {
        return ThemePreferences.palette(this);
    }

    @Override public UpdateText.Snapshot updateTextSnapshot() {
        return UpdateText.Snapshot.EMPTY;
    }

    @Override public UpdateConfiguration updateConfiguration() {
        String language = LanguagePreferences.language(this);
        SharedPreferences updateSettings = getSharedPreferences("skazka-update", MODE_PRIVATE);
        // The default "" means the first call always writes the language. On any change the stored
        // "error" entry is removed.
        if (!language.equals(updateSettings.getString("nexusUiLanguage", ""))) {
            updateSettings.edit().remove("error").putString("nexusUiLanguage", language).commit();
        }
        ThemePalette palette = ThemePreferences.palette(this);
        // The arguments are passed in this order: the id, two endpoints, an English flag, a
        // light-theme flag (background luminance above 0.5), then five palette colours.
        return new UpdateConfiguration(
                "skazka-nexus",
                "https://release-host.example/api/nexus/update-registry",
                "https://release-host.example/skazka-nexus/releases/",
                "en".equals(language),
                Color.luminance(palette.background) > 0.5F,
                palette.background,
                palette.surface,
                palette.onSurface,
                palette.onSurfaceSecondary,
                palette.primary);
    }
}
