/*
 * Brings the app's auth activity to the front and keeps trying until the app has been seen resumed
 * several checks in a row. request first moves one of the app's own tasks forward, then fires the
 * activity intent through an immutable PendingIntent. Its background-start options are chosen by
 * SDK level. requestUntilVisible runs a loop on the given Handler: attempt sends a request, then
 * verifyStableVisibility polls AuthAppVisibility every delayMs. It keeps polling while resumed and
 * sends a new request when not, then reports true or false to completion. If the visible supplier
 * turns false at any point, the loop stops without calling completion.
 */
package com.talnotia.skazka.auth.steam.android;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class SteamAuthReturnController {
    /**
     * With the same request code and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent and
     * updates its contents.
     */
    private static final int REQUEST_CODE = 7302;
    /**
     * Polls are delayMs apart, so with 500 ms success needs at least 2500 ms of uninterrupted
     * resumed state.
     */
    private static final int STABLE_VISIBILITY_CHECKS = 5;

    private SteamAuthReturnController() {
    }

    public static boolean request(Context context, Class<?> authActivity) {
        boolean moved = moveAppTaskToFront(context);
        // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the activity instead of
        // stacking another one; NEW_TASK is required when context is not an Activity.
        Intent intent = new Intent(context, authActivity)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            final PendingIntent pendingIntent;
            // On SDK 35 and above, the creator's options opt in to background activity starts:
            // ALLOW_ALWAYS on 36 and later, ALLOWED on 35.
            if (Build.VERSION.SDK_INT >= 35) {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setPendingIntentCreatorBackgroundActivityStartMode(
                        Build.VERSION.SDK_INT >= 36
                                ? 3 // ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS, API 36
                                : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                );
                pendingIntent = PendingIntent.getActivity(
                        context,
                        REQUEST_CODE,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                        options.toBundle()
                );
            } else {
                pendingIntent = PendingIntent.getActivity(
                        context,
                        REQUEST_CODE,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
            }
            // On SDK 34 and above, the sender also opts in through the send options.
            if (Build.VERSION.SDK_INT >= 34) {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                );
                pendingIntent.send(context, 0, null, null, null, null, options.toBundle());
            } else {
                pendingIntent.send();
            }
            return true;
        } catch (PendingIntent.CanceledException | RuntimeException ignored) {
            // If the send is cancelled or throws, the result only reflects whether a task was
            // moved forward.
            return moved;
        }
    }

    public static void requestUntilVisible(
            Context context,
            Class<?> authActivity,
            Handler handler,
            BooleanSupplier visible,
            int maximumAttempts,
            long delayMs,
            Consumer<Boolean> completion
    ) {
        // One counter is shared across all attempts; it resets whenever a poll sees the app not
        // resumed.
        AuthReturnStability stability = new AuthReturnStability(STABLE_VISIBILITY_CHECKS);
        // Clamped to at least one attempt and at least 100 ms between polls.
        attempt(
                context,
                authActivity,
                handler,
                visible,
                Math.max(1, maximumAttempts),
                Math.max(100L, delayMs),
                0,
                stability,
                completion
        );
    }

    private static void attempt(
            Context context,
            Class<?> authActivity,
            Handler handler,
            BooleanSupplier visible,
            int maximumAttempts,
            long delayMs,
            int attemptIndex,
            AuthReturnStability stability,
            Consumer<Boolean> completion
    ) {
        // Stops with no completion call once visible reports false, so the caller can end the
        // loop.
        if (!visible.getAsBoolean()) {
            return;
        }
        // The result of request is ignored; success is judged only by the observed resumed state.
        request(context, authActivity);
        verifyStableVisibility(
                context,
                authActivity,
                handler,
                visible,
                maximumAttempts,
                delayMs,
                attemptIndex,
                stability,
                completion
        );
    }

    private static void verifyStableVisibility(
            Context context,
            Class<?> authActivity,
            Handler handler,
            BooleanSupplier visible,
            int maximumAttempts,
            long delayMs,
            int attemptIndex,
            AuthReturnStability stability,
            Consumer<Boolean> completion
    ) {
        handler.postDelayed(() -> {
            if (!visible.getAsBoolean()) {
                return;
            }
            boolean resumed = AuthAppVisibility.resumed();
            // For example, five resumed polls in a row complete with true; three resumed polls and
            // then one not resumed reset the count and move to the next attempt.
            if (stability.observe(resumed)) {
                completion.accept(true);
            } else if (resumed) {
                // Resumed but not yet stable: poll again without sending another request, keeping
                // the same attempt index.
                verifyStableVisibility(
                        context,
                        authActivity,
                        handler,
                        visible,
                        maximumAttempts,
                        delayMs,
                        attemptIndex,
                        stability,
                        completion
                );
            } else if (attemptIndex + 1 < maximumAttempts) {
                // With maximumAttempts 3, attempts 0, 1 and 2 each send a request; the third
                // failed poll falls through to false.
                attempt(
                        context,
                        authActivity,
                        handler,
                        visible,
                        maximumAttempts,
                        delayMs,
                        attemptIndex + 1,
                        stability,
                        completion
                );
            } else {
                completion.accept(false);
            }
        }, delayMs);
    }

    private static boolean moveAppTaskToFront(Context context) {
        try {
            ActivityManager activities = context.getSystemService(ActivityManager.class);
            if (activities == null) {
                return false;
            }
            String pkg = context.getPackageName();
            // The first of this app's tasks whose base intent names this package is moved forward;
            // runtime exceptions give false.
            for (ActivityManager.AppTask task : activities.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info != null
                        && info.baseIntent != null
                        && info.baseIntent.getComponent() != null
                        && pkg.equals(info.baseIntent.getComponent().getPackageName())) {
                    task.moveToFront();
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }
}
