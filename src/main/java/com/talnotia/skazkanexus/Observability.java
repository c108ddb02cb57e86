/*
 * Collects telemetry events as JSON, buffers them in memory, persists them to a private
 * SharedPreferences queue and uploads them in batches over HTTP. Recorder methods build an
 * envelope with event() and pass it to enqueue(). Ordinary events go onto the PENDING deque for
 * the single PERSIST thread, while critical crash events are written straight into a separate
 * crash journal. On the IO thread, flush() calls refreshPolicy(), which fetches the remote policy
 * at most every six hours. It then calls drain(), which loops selectBatch(), uploadBatch() and
 * removeAcknowledged(). Queue reads merge the journal into the queue by eventId, and all lasting
 * state lives in one preferences file plus the static flags and locks below.
 */
package com.talnotia.skazkanexus;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talnotia.skazka.android.telemetry.TelemetryCapture;
import com.talnotia.skazka.android.telemetry.TelemetryEnvironment;
import com.talnotia.skazka.android.telemetry.TelemetryEvent;
import com.talnotia.skazka.android.telemetry.TelemetryQueuePolicy;
import com.talnotia.skazka.nodeidentity.NodeIdentityCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static, so every Context passed in is reduced to its application context before it
 * is stored or used to open preferences.
 */
public final class Observability {
    private static final String ENDPOINT = "https://telemetry.example/api/observability";
    private static final String POLICY = "https://telemetry.example/api/observability-policy";
    /**
     * Keys in one preferences file: QUEUE holds the JSON array of queued events, CRASH_JOURNAL the
     * separate bounded crash list, and the REMOTE_* and DISABLED keys cache the last fetched
     * policy.
     */
    private static final String PREFS = "observability-v1", QUEUE = "queue", CRASH_JOURNAL = "crashJournal";
    private static final String EXTENDED = "extended", DISABLED = "disabled", REMOTE_ENABLED = "remoteEnabled";
    private static final String REMOTE_EXTENDED = "remoteExtended", REMOTE_MAX_BATCH = "remoteMaxBatch";
    private static final String LAST_FLUSH_AT = "lastFlushAt", LAST_SUCCESS_AT = "lastSuccessAt";
    private static final String LAST_FLUSH_SENT = "lastFlushSent", LAST_FLUSH_STORED = "lastFlushStored";
    private static final String LAST_FLUSH_DROPPED = "lastFlushDropped", LAST_FLUSH_ERROR = "lastFlushError";
    private static final String LAST_EXIT = "lastExit", POLICY_AT = "policyAt";
    private static final String PENDING_DROPPED = "pendingDropped";
    /**
     * MAX_CRASH_JOURNAL bounds the journal written by persistCrash, MAX_BATCH is the ceiling for
     * events per upload, and MAX_PENDING caps the in-memory deque before enqueue starts evicting.
     */
    private static final int MAX_QUEUE = 100, MAX_CRASH_JOURNAL = 8, MAX_BATCH = 32;
    private static final int MAX_PENDING = 128, MAX_DRAIN_BATCHES = 16;
    /**
     * Seven days in milliseconds (7*24*60*60*1000 = 604,800,000); prune() discards queued events
     * older than this.
     */
    private static final long TTL = 7L * 24 * 60 * 60 * 1000;
    /**
     * POLICY_TTL is six hours (21,600,000 ms). AUTO_FLUSH_DELAY_MS is both the delay after each
     * persisted event and the shortest retry delay, and MAX_RETRY_DELAY_MS caps retries at one
     * minute.
     */
    private static final long POLICY_TTL = 6L * 60 * 60 * 1000, AUTO_FLUSH_DELAY_MS = 5_000;
    private static final long MAX_RETRY_DELAY_MS = 60_000;
    /**
     * A single thread runs network work and scheduled flushes, so flush loops, flushNow and
     * retries never overlap each other.
     */
    private static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor();
    /**
     * Serializes disk writes of buffered events; the thread is a daemon, so it does not keep the
     * process alive on its own.
     */
    private static final ExecutorService PERSIST = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "nexus-telemetry-persist");
        t.setDaemon(true);
        return t;
    });
    /**
     * Volatile so that the unlocked first check in installCrashHandler sees a completed install.
     */
    private static volatile boolean installed;
    private static final Object PENDING_LOCK = new Object();
    private static final Object CRASH_LOCK = new Object();
    /**
     * Buffer between callers and the PERSIST thread, guarded by PENDING_LOCK together with
     * pendingDrainScheduled and pendingDropped.
     */
    private static final ArrayDeque<PendingEvent> PENDING = new ArrayDeque<>();
    /**
     * True while a persistPending task is queued or running, so enqueue submits at most one drain
     * task at a time.
     */
    private static boolean pendingDrainScheduled;
    /**
     * Counts events discarded because PENDING was full; persistEvent copies the value into
     * preferences.
     */
    private static long pendingDropped;
    /**
     * FLUSHING marks a flush loop in progress, FLUSH_REQUESTED records a flush asked for during
     * one, and AUTO_FLUSH_SCHEDULED keeps only one delayed flush pending.
     */
    private static final AtomicBoolean FLUSHING = new AtomicBoolean();
    private static final AtomicBoolean FLUSH_REQUESTED = new AtomicBoolean();
    private static final AtomicBoolean AUTO_FLUSH_SCHEDULED = new AtomicBoolean();

    private Observability() {}

    /**
     * The crash handler is installed before anything is queued. The start, previous-exit and
     * notification-permission events are then enqueued and a flush is started. That flush may run
     * before PERSIST has written these events, in which case the flush scheduled by persistEvent
     * uploads them.
     */
    static void initialize(Context context) {
        installCrashHandler(context);
        JSONObject data = new JSONObject();
        put(data, "launchReason", "activity");
        enqueue(context, event("app.start", "essential", "info", data), false);
        recordPreviousExit(context);
        // Recorded as an essential-tier event, so it is queued whatever the extended-consent
        // setting is.
        permission(
                context,
                "notifications",
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        flush(context);
    }

    public static void feature(Context context, String feature) {
        // Feature usage is only recorded with extended consent.
        if (!extended(context)) return;
        JSONObject data = new JSONObject();
        // safe() removes line breaks, trims and truncates, here to 80 characters.
        put(data, "feature", safe(feature, 80));
        // The count is always 1; each call produces a separate event.
        put(data, "count", 1);
        enqueue(context, event("feature.use", "extended", "info", data), false);
    }

    public static void farmPlan(
            Context context,
            String mode,
            int[] appIds,
            int queueInitialDrops,
            int queueRemainingDrops,
            String result) {
        if (!extended(context)) return;
        JSONObject data = new JSONObject();
        put(data, "mode", safe(mode, 40));
        // joinIds keeps only positive ids, so activeCount can exceed the ids sent: {10, -1, 20}
        // gives "10,20" with activeCount 3.
        put(data, "appIds", joinIds(appIds));
        put(data, "activeCount", appIds == null ? 0 : appIds.length);
        // Negative counts are clamped to 0 here, and the result text is cut to 40 characters.
        put(data, "queueInitialDrops", Math.max(0, queueInitialDrops));
        put(data, "queueRemainingDrops", Math.max(0, queueRemainingDrops));
        put(data, "result", safe(result, 40));
        enqueue(context, event("steam.farm_plan", "extended", "info", data), false);
    }

    public static void cmHeartbeat(Context context, int heartbeatSeconds, String result) {
        if (!extended(context)) return;
        JSONObject data = new JSONObject();
        // A negative interval is recorded as 0.
        put(data, "heartbeatSeconds", Math.max(0, heartbeatSeconds));
        put(data, "result", safe(result, 40));
        enqueue(context, event("steam.cm_heartbeat", "extended", "info", data), false);
    }

    public static void dropCheck(
            Context context,
            int appId,
            int initialDrops,
            int previousDrops,
            int remainingDrops,
            int delta,
            int queueInitialDrops,
            int queueRemainingDrops,
            String result,
            int nextCheckMinutes) {
        if (!extended(context)) return;
        JSONObject data = new JSONObject();
        put(data, "appId", appId);
        put(data, "initialDrops", initialDrops);
        put(data, "previousDrops", previousDrops);
        put(data, "remainingDrops", remainingDrops);
        put(data, "delta", delta);
        put(data, "queueInitialDrops", Math.max(0, queueInitialDrops));
        put(data, "queueRemainingDrops", Math.max(0, queueRemainingDrops));
        // Derived value: initial 5 and remaining 2 give 3, and remaining above initial clamps to
        // 0. The per-app counts above are sent unclamped and may be negative.
        put(data, "queueObtainedDrops", Math.max(0, queueInitialDrops - queueRemainingDrops));
        put(data, "result", safe(result, 40));
        put(data, "nextCheckMinutes", Math.max(0, nextCheckMinutes));
        enqueue(context, event("steam.drop_check", "extended", "info", data), false);
    }

    /**
     * Counts are clamped at zero and the result text is cut to 40 characters before the event is
     * queued.
     */
    public static void discovery(
            Context context, int pagesScanned, int foundCount, int totalDrops, String result) {
        if (!extended(context)) return;
        JSONObject data = new JSONObject();
        put(data, "pagesScanned", Math.max(0, pagesScanned));
        put(data, "foundCount", Math.max(0, foundCount));
        put(data, "totalDrops", Math.max(0, totalDrops));
        put(data, "result", safe(result, 40));
        enqueue(context, event("steam.discovery", "extended", "info", data), false);
    }

    static void uiScreenState(
            Context context,
            String screen,
            String phase,
            int scrollY,
            String focusTarget,
            boolean imeVisible,
            boolean topLockPending,
            int contentTopY,
            int actionBarBottomY,
            int topBarClearance) {
        // These fields describe interactive state (focus, keyboard, scroll and
        // insets) and are only recorded with extended consent.
        if (!extended(context)) {
            return;
        }
        JSONObject data = new JSONObject();
        put(data, "screen", safe(screen, 80));
        put(data, "phase", safe(phase, 40));
        // Negative scroll and inset values are recorded as 0.
        put(data, "scrollY", Math.max(0, scrollY));
        put(data, "focusTarget", safe(focusTarget, 100));
        put(data, "imeVisible", imeVisible);
        put(data, "topLockPending", topLockPending);
        put(data, "contentTopY", Math.max(0, contentTopY));
        put(data, "actionBarBottomY", Math.max(0, actionBarBottomY));
        put(data, "topBarClearance", Math.max(0, topBarClearance));
        enqueue(context, event("ui.screen_state", "extended", "info", data), false);
    }

    /**
     * Essential tier, so recorded without extended consent. With a null error only operation and
     * result are sent; otherwise the error class is kept and the app's own stack frames are
     * reduced to a 20-hex-character hash, so no message text is included.
     */
    static void failure(Context context, String operation, Throwable error) {
        JSONObject data = new JSONObject();
        put(data, "operation", safe(operation, 80));
        put(data, "result", "failed");
        if (error != null) {
            put(data, "errorClass", safe(error.getClass().getName(), 160));
            put(data, "stackFingerprint", fingerprint(appStack(error)));
        }
        enqueue(context, event("operation.failure", "essential", "error", data), false);
    }

    /**
     * Essential tier; the permission name is cut to 80 characters and the grant state is stored as
     * a boolean.
     */
    static void permission(Context context, String permission, boolean granted) {
        JSONObject data = new JSONObject();
        put(data, "permission", safe(permission, 80));
        put(data, "granted", granted);
        enqueue(context, event("permission.state", "essential", "info", data), false);
    }

    /**
     * Consent defaults to off when it has never been set.
     */
    static boolean extended(Context context) {
        return prefs(context).getBoolean(EXTENDED, false);
    }

    /**
     * Turning consent off strips extended events already in the stored queue. Buffered ones are
     * dropped later by persistEvent, which checks consent again. Turning it on starts a flush.
     */
    static void setExtended(Context context, boolean value) {
        prefs(context).edit().putBoolean(EXTENDED, value).apply();
        if (!value) removeExtended(context);
        else flush(context);
    }

    /**
     * Read-only view of telemetry status built by snapshot(); a null last error becomes an empty
     * string.
     */
    static final class Snapshot {
        final boolean extended;
        /**
         * Size of the merged queue and crash journal as returned by read(), without pruning.
         */
        final int queued;
        final boolean remote;
        final boolean remoteExtended;
        final long lastFlushAt;
        final long lastSuccessAt;
        final int lastFlushSent;
        final int lastFlushStored;
        final int lastFlushDropped;
        final String lastFlushError;

        Snapshot(
                boolean extended,
                int queued,
                boolean remote,
                boolean remoteExtended,
                long lastFlushAt,
                long lastSuccessAt,
                int lastFlushSent,
                int lastFlushStored,
                int lastFlushDropped,
                String lastFlushError) {
            this.extended = extended;
            this.queued = queued;
            this.remote = remote;
            this.remoteExtended = remoteExtended;
            this.lastFlushAt = lastFlushAt;
            this.lastSuccessAt = lastSuccessAt;
            this.lastFlushSent = lastFlushSent;
            this.lastFlushStored = lastFlushStored;
            this.lastFlushDropped = lastFlushDropped;
            this.lastFlushError = lastFlushError == null ? "" : lastFlushError;
        }
    }

    /**
     * Outcome of one drain or failed attempt; success() is true only when the error text is blank.
     */
    static final class FlushResult {
        final int sent;
        final int stored;
        final int dropped;
        /**
         * Events still stored after the attempt, counted from the merged queue.
         */
        final int remaining;
        final String error;

        FlushResult(int sent, int stored, int dropped, int remaining, String error) {
            this.sent = sent;
            this.stored = stored;
            this.dropped = dropped;
            this.remaining = remaining;
            this.error = error == null ? "" : error;
        }

        boolean success() {
            return error.isBlank();
        }
    }

    /**
     * Invoked on the IO thread, not on the caller's thread.
     */
    interface FlushCallback {
        void onComplete(FlushResult result);
    }

    /**
     * Remote flags read true until a policy has been fetched and stored.
     */
    static Snapshot snapshot(Context context) {
        SharedPreferences preferences = prefs(context);
        return new Snapshot(
                extended(context),
                read(preferences).length(),
                preferences.getBoolean(REMOTE_ENABLED, true),
                preferences.getBoolean(REMOTE_EXTENDED, true),
                preferences.getLong(LAST_FLUSH_AT, 0),
                preferences.getLong(LAST_SUCCESS_AT, 0),
                preferences.getInt(LAST_FLUSH_SENT, 0),
                preferences.getInt(LAST_FLUSH_STORED, 0),
                preferences.getInt(LAST_FLUSH_DROPPED, 0),
                preferences.getString(LAST_FLUSH_ERROR, ""));
    }

    /**
     * Only one flush loop runs at a time. A caller that loses the compareAndSet just raises
     * FLUSH_REQUESTED, and the running loop repeats while a request arrived during a round.
     */
    static void flush(Context context) {
        Context app = context.getApplicationContext();
        if (!FLUSHING.compareAndSet(false, true)) {
            FLUSH_REQUESTED.set(true);
            return;
        }
        IO.execute(() -> {
            try {
                do {
                    // Cleared before the round starts, so a request landing mid-round causes
                    // another round instead of being lost.
                    FLUSH_REQUESTED.set(false);
                    refreshPolicy(app);
                    drain(app);
                } while (FLUSH_REQUESTED.get());
            } catch (Exception e) {
                // A failed round records the error with the current queue size. Only retryable
                // upload failures schedule a later flush; other failures wait for the next
                // trigger.
                recordFlush(
                        app,
                        new FlushResult(
                                0,
                                0,
                                0,
                                snapshot(app).queued,
                                errorSummary(e)));
                long retryDelay = retryDelay(e);
                if (retryDelay > 0) {
                    scheduleFlush(app, retryDelay);
                }
            } finally {
                // FLUSHING is cleared before the flag is checked. A caller that raised
                // FLUSH_REQUESTED after the loop's last check, while FLUSHING was still set, is
                // therefore picked up here.
                FLUSHING.set(false);
                if (FLUSH_REQUESTED.get()) {
                    flush(app);
                }
            }
        });
    }

    /**
     * Coalesces delayed flushes: while one is pending, further requests are ignored, including the
     * one after every persisted event. A burst of events therefore leads to a single flush about
     * five seconds after the first.
     */
    private static void scheduleFlush(Context context, long delayMs) {
        Context app = context.getApplicationContext();
        if (!AUTO_FLUSH_SCHEDULED.compareAndSet(false, true)) {
            return;
        }
        IO.schedule(
                () -> {
                    // Cleared before flushing so events persisted during this flush can schedule
                    // the next one.
                    AUTO_FLUSH_SCHEDULED.set(false);
                    flush(app);
                },
                Math.max(0, delayMs),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Runs one policy refresh and drain and reports to the callback. It does not use FLUSHING, but
     * the single IO thread still keeps it from overlapping a flush loop. On success drain() has
     * already recorded the result; on failure it is recorded here.
     */
    static void flushNow(Context context, FlushCallback callback) {
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            FlushResult result;
            try {
                refreshPolicy(app);
                result = drain(app);
            } catch (Exception e) {
                result = new FlushResult(0, 0, 0, snapshot(app).queued, errorSummary(e));
                recordFlush(app, result);
                long retryDelay = retryDelay(e);
                if (retryDelay > 0) {
                    scheduleFlush(app, retryDelay);
                }
            }
            if (callback != null) {
                callback.onComplete(result);
            }
        });
    }

    /**
     * Builds SimpleName:message with the message cut to 64 characters and the whole to 80; an
     * IOException with message policy gives IOException:policy, and a blank message leaves just
     * the class name.
     */
    private static String errorSummary(Throwable error) {
        if (error == null) {
            return "unknown";
        }
        String message = safe(error.getMessage(), 64);
        return safe(
                error.getClass().getSimpleName()
                        + (message.isBlank() ? "" : ":" + message),
                80);
    }

    /**
     * Only retryable UploadExceptions get a delay, clamped to 5–60 seconds: retryAfterMs 120000
     * yields 60000 and 0 yields 5000. Other exceptions, including a failed policy fetch or
     * acknowledgement mismatch, return 0 and schedule nothing.
     */
    private static long retryDelay(Throwable error) {
        if (error instanceof UploadException) {
            UploadException upload = (UploadException) error;
            if (upload.retryable) {
                return Math.max(
                        AUTO_FLUSH_DELAY_MS,
                        Math.min(MAX_RETRY_DELAY_MS, upload.retryAfterMs));
            }
        }
        return 0;
    }

    /**
     * Double-checked install, so the handler chain is set up once per process even if initialize
     * runs repeatedly.
     */
    private static void installCrashHandler(Context context) {
        if (installed) return;
        synchronized (Observability.class) {
            if (installed) return;
            Context app = context.getApplicationContext();
            // The existing default handler is kept and called afterwards, so normal crash handling
            // still follows the recorded event.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                try {
                    JSONObject data = new JSONObject();
                    put(data, "operation", "uncaught");
                    put(data, "errorClass", safe(error.getClass().getName(), 160));
                    put(data, "stackFingerprint", fingerprint(appStack(error)));
                    // critical=true commits synchronously into the crash journal on the crashing
                    // thread instead of leaving the event in the in-memory deque.
                    enqueue(app, event("app.crash", "essential", "critical", data), true);
                } catch (Exception ignored) {
                    // Telemetry failures must not interfere with the crash path.
                }
                if (previous != null) previous.uncaughtException(thread, error);
            });
            installed = true;
        }
    }

    /**
     * Reports at most one abnormal exit per launch. Among the last five recorded exits newer than
     * the stored LAST_EXIT time, it chooses the newest ANR or crash. It then stores that timestamp
     * so the same exit is not reported again.
     */
    private static void recordPreviousExit(Context context) {
        try {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            if (manager == null) return;
            SharedPreferences prefs = prefs(context);
            long lastSeen = prefs.getLong(LAST_EXIT, 0);
            ApplicationExitInfo newest = null;
            // pid 0 means any process of this package, and at most five entries are returned;
            // ApplicationExitInfo needs API 30.
            for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 5)) {
                int r = info.getReason();
                if (info.getTimestamp() <= lastSeen) continue;
                if (r != ApplicationExitInfo.REASON_ANR
                        && r != ApplicationExitInfo.REASON_CRASH
                        && r != ApplicationExitInfo.REASON_CRASH_NATIVE) continue;
                if (newest == null || info.getTimestamp() > newest.getTimestamp()) newest = info;
            }
            if (newest != null) {
                JSONObject data = new JSONObject();
                // ANRs carry only operation and exit reason. Crashes get an errorClass built from
                // the reason code, plus a hash of reason, status and importance in place of a
                // stack.
                if (newest.getReason() == ApplicationExitInfo.REASON_ANR) {
                    put(data, "operation", "previous_process");
                    put(data, "exitReason", "anr");
                    enqueue(context, previousProcessEvent("app.anr", data), false);
                } else {
                    put(data, "errorClass", "android_exit_reason_" + newest.getReason());
                    put(data, "operation", "previous_process");
                    put(data, "stackFingerprint",
                            fingerprint(newest.getReason() + ":" + newest.getStatus()
                                    + ":" + newest.getImportance()));
                    enqueue(context, previousProcessEvent("app.crash", data), false);
                }
                prefs.edit().putLong(LAST_EXIT, newest.getTimestamp()).apply();
            }
        } catch (Exception ignored) {
            // Historical process information is best-effort diagnostic data.
        }
    }

    /**
     * Builds the common envelope: a random OBS- prefixed id, an ISO-8601 UTC timestamp, the epoch
     * time in createdAtMs (removed before upload), the data object and a capture block from
     * TelemetryCapture with app version, version code, API level and environment class.
     */
    private static JSONObject event(String type, String tier, String severity, JSONObject data) {
        JSONObject event = new JSONObject();
        put(event, "eventId", "OBS-" + UUID.randomUUID());
        put(event, "type", type);
        put(event, "tier", tier);
        put(event, "severity", severity);
        put(event, "timestamp", new Date().toInstant().toString());
        put(event, "createdAtMs", System.currentTimeMillis());
        try {
            event.put("data", data);
            event.put(
                    "capture",
                    new JSONObject(TelemetryCapture.event(
                            "0.8.85",
                            95,
                            Build.VERSION.SDK_INT,
                            environment()).toMap()));
        } catch (Exception ignored) {
            // The required telemetry fields are safe scalars.
        }
        return event;
    }

    /**
     * Replaces the capture block with previousProcessUnknown(), so an event about an earlier
     * process does not carry this process's capture data.
     */
    private static JSONObject previousProcessEvent(String type, JSONObject data) {
        JSONObject event = event(type, "essential", "error", data);
        put(event, "capture", new JSONObject(TelemetryCapture
                .previousProcessUnknown()
                .toMap()));
        return event;
    }

    /**
     * Classifies the device from build fingerprint, model, hardware and product; the same value
     * goes into each capture and into the upload envelope.
     */
    private static String environment() {
        return TelemetryEnvironment.classify(
                Build.FINGERPRINT,
                Build.MODEL,
                Build.HARDWARE,
                Build.PRODUCT);
    }

    /** Reads a structurally valid queue capture without mutating the queue. */
    private static TelemetryCapture captureOf(JSONObject event) {
        // Entries without a capture key are treated as legacy. A capture that is not an object
        // throws IllegalArgumentException, which normalizeQueuedEvent turns into dropping the
        // entry. In persistEvent it surfaces as a RuntimeException that persistPending handles.
        if (!event.has("capture")) {
            return TelemetryCapture.legacyQueueUnknown();
        }
        JSONObject object = event.optJSONObject("capture");
        if (object == null) {
            throw new IllegalArgumentException("invalid_capture");
        }
        // An insertion-ordered map so fromMap receives the keys in stored order.
        Map<String, Object> fields = new LinkedHashMap<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            fields.put(key, object.opt(key));
        }
        return TelemetryCapture.fromMap(fields);
    }

    /**
     * Allow-list entry for one event type: the tier it must carry, a fallback severity and the
     * only data field names kept.
     */
    private static final class EventRule {
        final String tier;
        final String severity;
        final Set<String> fields;

        EventRule(String tier, String severity, Set<String> fields) {
            this.tier = tier;
            this.severity = severity;
            this.fields = fields;
        }
    }

    /**
     * Unknown types return null and normalizeQueuedEvent then drops the entry, so a new event type
     * needs a case here or it is discarded before upload. The severity given is only a fallback
     * for stored values outside the four known ones.
     */
    private static EventRule eventRule(String type) {
        switch (type) {
            case "app.start":
                return rule("essential", "info", "launchReason", "previousVersion");
            case "app.previous_exit":
                return rule("essential", "warning", "exitReason", "importance", "statusCode");
            case "app.anr":
                return rule("essential", "error", "operation", "exitReason");
            case "app.crash":
                return rule("essential", "error", "errorClass", "operation", "stackFingerprint");
            case "operation.failure":
                return rule("essential", "error", "operation", "source", "result", "errorCode", "errorClass", "stackFingerprint");
            case "permission.state":
                return rule("essential", "info", "permission", "granted");
            case "steam.farm_plan":
                return rule("extended", "info", "mode", "appIds", "activeCount",
                        "queueInitialDrops",
                        "queueRemainingDrops", "result");
            case "steam.drop_check":
                return rule("extended", "info", "appId", "initialDrops", "previousDrops", "remainingDrops",
                        "delta", "queueInitialDrops", "queueRemainingDrops", "queueObtainedDrops",
                        "result", "nextCheckMinutes");
            case "steam.discovery":
                return rule("extended", "info", "pagesScanned", "foundCount", "totalDrops", "result");
            case "steam.cm_heartbeat":
                return rule("extended", "info", "result", "heartbeatSeconds");
            case "ui.screen_state":
                return rule("extended", "info", "screen", "phase", "scrollY", "focusTarget",
                        "imeVisible", "topLockPending", "contentTopY", "actionBarBottomY",
                        "topBarClearance");
            case "diagnostic.test":
                return rule("essential", "info", "result");
            case "recovery.result":
                return rule("essential", "info", "operation", "source", "result", "errorCode");
            case "mode.failure":
                return rule("essential", "error", "operation", "source", "result", "errorCode");
            case "update.check_result":
                return rule("essential", "info", "result", "errorCode", "targetVersion", "durationMs");
            case "update.download_result":
                return rule("essential", "info", "result", "errorCode", "targetVersion", "stage", "durationMs");
            case "update.downloads_opened":
                return rule("essential", "info", "result", "errorCode", "targetVersion", "stage");
            case "update.installer_handoff":
                return rule("essential", "info", "result", "errorCode", "targetVersion");
            case "update.verify_result":
                return rule("essential", "info", "result", "errorCode", "targetVersion", "stage", "durationMs");
            case "update.first_launch_after_replace":
                return rule("essential", "info", "previousVersion", "result");
            case "feature.use":
                return rule("extended", "info", "feature", "source", "result", "count", "durationMs");
            case "session.summary":
                return rule("extended", "info", "count", "durationMs", "source");
            default:
                return null;
        }
    }

    private static EventRule rule(String tier, String severity, String... fields) {
        return new EventRule(tier, severity, new HashSet<>(Arrays.asList(fields)));
    }

    /**
     * Revalidates a stored event and returns a rebuilt copy, or null to drop it. It checks for a
     * known type, an eventId of 8–128 allowed characters, a parseable timestamp inside the window
     * and a readable capture. An id from event() is OBS- plus a 36-character UUID, 40 characters
     * in all.
     */
    private static JSONObject normalizeQueuedEvent(JSONObject entry) {
        if (entry == null) return null;
        String type = entry.optString("type", "");
        EventRule rule = eventRule(type);
        if (rule == null) return null;

        String eventId = entry.optString("eventId", "");
        if (!eventId.matches("[A-Za-z0-9._:-]{8,128}")) return null;

        String timestamp = entry.optString("timestamp", "");
        long timestampMs;
        try {
            timestampMs = java.time.Instant.parse(timestamp).toEpochMilli();
        } catch (Exception invalidTimestamp) {
            return null;
        }
        long now = System.currentTimeMillis();
        // Accepts up to 10 minutes of clock skew and events up to 14 days old.
        if (timestampMs > now + 10 * 60_000
                || timestampMs < now - 14L * 24 * 60 * 60_000) {
            return null;
        }

        JSONObject rawData = entry.optJSONObject("data");
        JSONObject data = new JSONObject();
        if (rawData != null) {
            // Only allow-listed fields survive. Strings are cut to 180 characters, numbers must be
            // finite with magnitude up to 9e15, and other types such as nested objects are
            // dropped, as is any field name missing from the rule.
            for (String field : rule.fields) {
                Object value = rawData.opt(field);
                if (value == null || value == JSONObject.NULL) continue;
                if (value instanceof String) {
                    put(data, field, safe((String) value, 180));
                } else if (value instanceof Boolean) {
                    put(data, field, value);
                } else if (value instanceof Number) {
                    double number = ((Number) value).doubleValue();
                    if (Double.isFinite(number) && Math.abs(number) <= 9e15) {
                        put(data, field, value);
                    }
                }
            }
        }

        String severity = entry.optString("severity", "");
        if (!Set.of("info", "warning", "error", "critical").contains(severity)) {
            severity = rule.severity;
        }
        JSONObject normalized = new JSONObject();
        put(normalized, "eventId", eventId);
        put(normalized, "type", type);
        // The tier always comes from the event rule, not from the stored entry.
        put(normalized, "tier", rule.tier);
        put(normalized, "severity", severity);
        // Re-rendered from the parsed milliseconds, so a differently formatted but equal time is
        // rewritten; selectBatch counts that as a change and stores the normalized form.
        put(normalized, "timestamp", java.time.Instant.ofEpochMilli(timestampMs).toString());
        // A missing createdAtMs falls back to the event time, and negative values become 0.
        put(normalized, "createdAtMs", Math.max(0, entry.optLong("createdAtMs", timestampMs)));
        put(normalized, "data", data);
        try {
            put(normalized, "capture", new JSONObject(captureOf(entry).toMap()));
        } catch (IllegalArgumentException invalidCapture) {
            return null;
        }
        return normalized;
    }

    /**
     * Carries whether the failure may be retried and the server-suggested wait; negative waits are
     * stored as 0.
     */
    private static final class UploadException extends IOException {
        final boolean retryable;
        final long retryAfterMs;

        UploadException(String message, boolean retryable, long retryAfterMs) {
            super(message);
            this.retryable = retryable;
            this.retryAfterMs = Math.max(0, retryAfterMs);
        }
    }

    /**
     * Non-blocking hand-off to PERSIST. With 128 buffered events, the oldest extended event is
     * evicted. If none exists, a new extended event is discarded itself, while a new essential one
     * evicts the oldest entry. Each case adds one to pendingDropped.
     */
    private static void enqueue(Context context, JSONObject event, boolean critical) {
        Context app = context.getApplicationContext();
        if (critical) {
            persistCrash(app, event);
            return;
        }
        synchronized (PENDING_LOCK) {
            if (PENDING.size() >= MAX_PENDING) {
                PendingEvent extended = null;
                for (PendingEvent candidate : PENDING) {
                    if ("extended".equals(candidate.event.optString("tier"))) {
                        extended = candidate;
                        break;
                    }
                }
                pendingDropped++;
                if (extended != null) {
                    PENDING.remove(extended);
                } else if ("extended".equals(event.optString("tier"))) {
                    return;
                } else {
                    PENDING.removeFirst();
                }
            }
            PENDING.addLast(new PendingEvent(app, event));
            // Only the first enqueue after the drain went idle submits a task; later ones are
            // picked up by the running persistPending loop.
            if (pendingDrainScheduled) return;
            pendingDrainScheduled = true;
        }
        PERSIST.execute(Observability::persistPending);
    }

    /**
     * Holds the lock only while polling, so enqueue is never blocked by disk writes. Clearing
     * pendingDrainScheduled under the same lock as the empty check means an event added at that
     * moment triggers a new task instead of being stranded.
     */
    private static void persistPending() {
        while (true) {
            PendingEvent pending;
            synchronized (PENDING_LOCK) {
                pending = PENDING.pollFirst();
                if (pending == null) {
                    pendingDrainScheduled = false;
                    return;
                }
            }
            try {
                persistEvent(pending.context, pending.event);
            } catch (RuntimeException storageFailure) {
                // An essential event that fails to store, for example because its capture is
                // rejected, falls back to the crash journal; extended ones are lost.
                if ("essential".equals(pending.event.optString("tier"))) {
                    persistCrash(pending.context, pending.event);
                }
            }
        }
    }

    /**
     * Synchronized on the class, as are selectBatch, removeAcknowledged and removeExtended, so
     * queue rewrites do not interleave. Consent is checked again because it may have been
     * withdrawn after the event was buffered.
     */
    private static synchronized void persistEvent(Context context, JSONObject event) {
        SharedPreferences prefs = prefs(context);
        if ("extended".equals(event.optString("tier")) && !extended(context)) return;
        // prune() works on the queue merged with the crash journal, so journal entries also pass
        // through append and are written into QUEUE, while read() keeps them from appearing twice.
        JSONArray queue = prune(prefs);
        // Types disabled by the remote policy are not stored at all.
        if (disabled(prefs).contains(event.optString("type"))) return;
        List<TelemetryEvent> events = new ArrayList<>();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject entry = queue.optJSONObject(i);
            if (entry != null) events.add(toTelemetry(entry));
        }
        // The returned list replaces the stored queue entirely, so whatever append removes or
        // merges is gone after the commit.
        List<TelemetryEvent> compacted = TelemetryQueuePolicy.append(
                events,
                toTelemetry(event));

        JSONArray versioned = new JSONArray();
        // fromTelemetry stamps a fresh createdAtMs on every entry, so each rewrite resets that
        // field for all queued events; prune() still prefers the event timestamp.
        for (TelemetryEvent entry : compacted) versioned.put(fromTelemetry(entry));
        long pendingDroppedSnapshot;
        synchronized (PENDING_LOCK) {
            pendingDroppedSnapshot = pendingDropped;
        }
        // commit() writes synchronously on the PERSIST thread, and the drop counter is saved along
        // with the queue.
        prefs.edit().putString(QUEUE, versioned.toString())
                .putLong(PENDING_DROPPED, pendingDroppedSnapshot)
                .commit();
        // Each stored event asks for a flush in about five seconds; scheduleFlush merges these
        // into one.
        scheduleFlush(context, AUTO_FLUSH_DELAY_MS);
    }

    /**
     * Keeps the newest seven existing entries and appends the event, so the journal never exceeds
     * eight: with 10 stored entries the loop starts at index 3. Corrupt journal text is replaced
     * rather than failing the crash path.
     */
    private static void persistCrash(Context context, JSONObject event) {
        synchronized (CRASH_LOCK) {
            SharedPreferences prefs = prefs(context);
            JSONArray journal;
            try {
                journal = new JSONArray(prefs.getString(CRASH_JOURNAL, "[]"));
            } catch (Exception ignored) {
                journal = new JSONArray();
            }
            JSONArray bounded = new JSONArray();
            for (int i = Math.max(0, journal.length() - (MAX_CRASH_JOURNAL - 1));
                    i < journal.length();
                    i++) {
                JSONObject value = journal.optJSONObject(i);
                if (value != null) bounded.put(value);
            }
            bounded.put(event);
            // commit() blocks until the write is done, which matters on the crash path where the
            // process ends right after.
            prefs.edit().putString(CRASH_JOURNAL, bounded.toString()).commit();
        }
    }

    /**
     * Skips the request while the cached policy is younger than six hours. POLICY_AT is set only
     * after a successful parse, so a failed fetch is retried on the next flush. A non-200 status
     * or parse error throws and aborts the flush before drain runs.
     */
    private static void refreshPolicy(Context context) throws Exception {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        if (now - prefs.getLong(POLICY_AT, 0) < POLICY_TTL) return;
        HttpURLConnection connection = open(POLICY, "GET");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("policy");
            // The body is read up to 64 KiB and truncated beyond that before parsing.
            JSONObject response = new JSONObject(readText(connection.getInputStream(), 65536));
            JSONObject policy = response.getJSONObject("policy");
            boolean enabled = policy.optBoolean("enabled", true);
            JSONArray disabledApps = policy.optJSONArray("disabledApps");
            if (disabledApps != null) {
                for (int i = 0; i < disabledApps.length(); i++) {
                    // An entry naming this app in disabledApps overrides an enabled flag of true.
                    if ("skazka-nexus".equals(disabledApps.optString(i))) enabled = false;
                }
            }
            // Clamped to 1..32: 0 becomes 1, 500 becomes 32, and a missing value gives 32.
            int maxBatch = Math.max(1, Math.min(MAX_BATCH, policy.optInt("maxBatchEvents", MAX_BATCH)));
            JSONArray disabledEvents = policy.optJSONArray("disabledEvents");
            prefs.edit()
                    .putBoolean(REMOTE_ENABLED, enabled)
                    .putBoolean(REMOTE_EXTENDED, policy.optBoolean("extendedAllowed", true))
                    .putInt(REMOTE_MAX_BATCH, maxBatch)
                    .putString(DISABLED, disabledEvents == null ? "[]" : disabledEvents.toString())
                    .putLong(POLICY_AT, now)
                    .apply();
            // When extended data is not allowed remotely, queued extended events are removed now
            // as well as filtered at upload.
            if (!policy.optBoolean("extendedAllowed", true)) removeExtended(context);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends up to 16 batches of at most 32 events, so one call uploads at most 512; the rest waits
     * for the next flush. Each round re-reads the queue, so events persisted between rounds can
     * join later batches.
     */
    private static FlushResult drain(Context context) throws Exception {
        SharedPreferences prefs = prefs(context);
        // Nothing is sent, and the result carries remote_disabled, so snapshot and callbacks
        // report it as a failure.
        if (!prefs.getBoolean(REMOTE_ENABLED, true)) {
            FlushResult result = new FlushResult(0, 0, 0, prune(prefs).length(), "remote_disabled");
            recordFlush(context, result);
            return result;
        }
        int sent = 0;
        int stored = 0;
        int dropped = 0;
        for (int round = 0; round < MAX_DRAIN_BATCHES; round++) {
            Batch batch = selectBatch(context, prefs);
            dropped += batch.localDropped;
            if (batch.events.length() == 0) break;
            UploadAck ack = uploadBatch(context, batch.events);
            // The server's stored and dropped counts must add up to the batch size. Otherwise an
            // IOException ends the flush and this batch stays queued for a later flush, while
            // batches from earlier rounds are already removed.
            if (!ack.accepted || ack.stored + ack.dropped != batch.events.length()) {
                throw new IOException("observability_ack_mismatch");
            }
            // Removal is by eventId, so events added during the upload stay queued.
            removeAcknowledged(prefs, batch.ids);
            sent += batch.events.length();
            stored += ack.stored;
            dropped += ack.dropped;
        }
        FlushResult result = new FlushResult(sent, stored, dropped,
                prune(prefs).length(), "");
        recordFlush(context, result);
        return result;
    }

    /**
     * Server acknowledgement of one batch; stored and dropped are clamped at zero by uploadBatch.
     */
    private static final class UploadAck {
        final boolean accepted;
        final int stored;
        final int dropped;

        UploadAck(boolean accepted, int stored, int dropped) {
            this.accepted = accepted;
            this.stored = stored;
            this.dropped = dropped;
        }
    }

    /**
     * Under the class lock, revalidates every queued event and drops invalid, disabled or
     * no-longer-permitted extended ones. It takes the first maxBatch survivors for upload. The
     * cleaned queue is written back only when something was dropped or rewritten.
     */
    private static Batch selectBatch(Context context, SharedPreferences prefs) {
        synchronized (Observability.class) {
            JSONArray queue = prune(prefs);
            JSONArray retained = new JSONArray();
            JSONArray batch = new JSONArray();
            JSONArray ids = new JSONArray();
            // Extended events go out only if both local consent and the remote policy allow them.
            boolean remoteExtended = extended(context) && prefs.getBoolean(REMOTE_EXTENDED, true);
            Set<String> disabledEvents = disabled(prefs);
            int maxBatch = Math.max(1, Math.min(MAX_BATCH, prefs.getInt(REMOTE_MAX_BATCH, MAX_BATCH)));
            int dropped = 0;
            boolean changed = false;
            for (int i = 0; i < queue.length(); i++) {
                JSONObject raw = queue.optJSONObject(i);
                JSONObject entry = normalizeQueuedEvent(raw);
                if (entry == null) {
                    dropped++;
                    changed = true;
                    continue;
                }
                // raw cannot be null here, because normalizeQueuedEvent returns null for null
                // input and that case has already continued.
                if (!entry.toString().equals(raw.toString())) changed = true;
                if (disabledEvents.contains(entry.optString("type"))
                        || ("extended".equals(entry.optString("tier")) && !remoteExtended)) {
                    dropped++;
                    changed = true;
                    continue;
                }
                // Batched events also stay in retained; they leave the queue only in
                // removeAcknowledged after the server accepts them.
                retained.put(entry);
                if (batch.length() < maxBatch) {
                    try {
                        // createdAtMs is local bookkeeping and is not sent.
                        JSONObject wire = new JSONObject(entry.toString());
                        wire.remove("createdAtMs");
                        batch.put(wire);
                        ids.put(entry.optString("eventId"));
                    } catch (Exception ignored) {
                    }
                }
            }
            if (dropped > 0 || changed) {
                // Since prune() read both lists, this write also copies journal entries into
                // QUEUE; read() later merges them by eventId without duplicates.
                prefs.edit().putString(QUEUE, retained.toString()).commit();
            }
            return new Batch(batch, ids, dropped);
        }
    }

    /**
     * Posts one envelope with app and device identifiers, the node reference, the current consent
     * flag and the events, authorised through NodeIdentityCore. A 2xx reply must also say
     * accepted, or a non-retryable failure is thrown.
     */
    private static UploadAck uploadBatch(Context context, JSONArray events) throws Exception {
        JSONObject batch = new JSONObject()
                .put("schema", 1)
                .put("appId", "skazka-nexus")
                .put("edition", "standard")
                .put("appVersion", "0.8.85")
                .put("versionCode", 95)
                .put("androidApi", Build.VERSION.SDK_INT)
                .put("platform", "android")
                .put("environment", environment())
                .put("nodeRef", NodeIdentityCore.nodeRef(context))
                .put("extendedConsent", extended(context))
                .put("events", events);
        HttpURLConnection connection = open(ENDPOINT, "POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("X-Skazka-Client", "skazka-nexus");
        NodeIdentityCore.authorizeConnection(context, connection);
        byte[] payload = batch.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends the body with a known Content-Length instead of buffering it.
        connection.setFixedLengthStreamingMode(payload.length);
        try {
            try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
            int status = connection.getResponseCode();
            // Non-2xx bodies come from the error stream; both are capped at 16 KiB. An empty body
            // becomes an empty object, while non-JSON text throws a JSON exception that flush
            // treats as non-retryable.
            String responseText = readText(status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream(), 16384);
            JSONObject response = responseText.isBlank() ? new JSONObject() : new JSONObject(responseText);
            if (status < 200 || status >= 300) {
                String error = safe(response.optString("error", "http_error"), 48);
                String type = safe(response.optString("type", ""), 32);
                String field = safe(response.optString("field", ""), 32);
                // Status 400 with error invalid_event, no type and field eventId gives
                // http_400:invalid_event:eventId; blank parts are skipped.
                String summary = error
                        + (type.isBlank() ? "" : ":" + type)
                        + (field.isBlank() ? "" : ":" + field);
                // Retry is allowed when the server says so, for 429, for any 5xx, and for a 401
                // whose error marks the node credential invalid.
                boolean retryable = response.optBoolean("retryable", false)
                        || status == 429 || status >= 500
                        || (status == 401 && "observability_node_auth_invalid".equals(error));
                throw new UploadException("http_" + status + ":" + summary,
                        retryable, retryAfterMs(connection.getHeaderField("Retry-After")));
            }
            if (!response.optBoolean("accepted", false)) {
                throw new UploadException("not_accepted", false, 0);
            }
            return new UploadAck(true,
                    Math.max(0, response.optInt("stored", 0)),
                    Math.max(0, response.optInt("dropped", 0)));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Removes acknowledged ids from both queue and journal in one commit. It takes the class lock,
     * then CRASH_LOCK, and persistCrash takes only CRASH_LOCK, so the journal cannot change
     * between read and write. Keep this lock order. Blank ids are ignored, so entries without an
     * eventId never match.
     */
    private static void removeAcknowledged(SharedPreferences prefs, JSONArray ids) {
        Set<String> acknowledged = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i);
            if (!id.isBlank()) acknowledged.add(id);
        }
        synchronized (Observability.class) {
            JSONArray plain = read(prefs);
            JSONArray retained = new JSONArray();
            for (int i = 0; i < plain.length(); i++) {
                JSONObject value = plain.optJSONObject(i);
                if (value != null && !acknowledged.contains(value.optString("eventId"))) {
                    retained.put(value);
                }
            }
            synchronized (CRASH_LOCK) {
                JSONArray journal;
                try {
                    journal = new JSONArray(prefs.getString(CRASH_JOURNAL, "[]"));
                } catch (Exception ignored) {
                    journal = new JSONArray();
                }
                JSONArray retainedJournal = new JSONArray();
                for (int i = 0; i < journal.length(); i++) {
                    JSONObject value = journal.optJSONObject(i);
                    if (value != null && !acknowledged.contains(value.optString("eventId"))) {
                        retainedJournal.put(value);
                    }
                }
                prefs.edit()
                        .putString(QUEUE, retained.toString())
                        .putString(CRASH_JOURNAL, retainedJournal.toString())
                        .commit();
            }
        }
    }

    /**
     * Stores the outcome that snapshot() reports; LAST_SUCCESS_AT moves only when the error text
     * is blank, so it marks the last fully successful attempt.
     */
    private static void recordFlush(Context context, FlushResult result) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs(context).edit()
                .putLong(LAST_FLUSH_AT, now)
                .putInt(LAST_FLUSH_SENT, Math.max(0, result.sent))
                .putInt(LAST_FLUSH_STORED, Math.max(0, result.stored))
                .putInt(LAST_FLUSH_DROPPED, Math.max(0, result.dropped))
                .putString(LAST_FLUSH_ERROR, result.error == null ? "" : result.error);
        if (result.success()) editor.putLong(LAST_SUCCESS_AT, now);
        editor.commit();
    }

    /**
     * Rewrites QUEUE without extended-tier entries using apply(); the crash journal is left as is
     * and read() merges it back in.
     */
    private static synchronized void removeExtended(Context context) {
        SharedPreferences prefs = prefs(context);
        JSONArray source = read(prefs);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject event = source.optJSONObject(i);
            if (event != null && !"extended".equals(event.optString("tier"))) kept.put(event);
        }
        prefs.edit().putString(QUEUE, kept.toString()).apply();
    }

    /**
     * Keeps events whose timestamp is within the last seven days, using createdAtMs when the
     * timestamp is missing or unparseable. An event with neither has time 0 and is dropped. QUEUE
     * is rewritten only when something was removed.
     */
    private static JSONArray prune(SharedPreferences prefs) {
        JSONArray source = read(prefs);
        JSONArray kept = new JSONArray();
        long minimum = System.currentTimeMillis() - TTL;
        for (int i = 0; i < source.length(); i++) {
            JSONObject event = source.optJSONObject(i);
            if (event == null) continue;
            long time = 0;
            try { time = java.time.Instant.parse(event.optString("timestamp", "")).toEpochMilli(); }
            catch (Exception ignored) { }
            long created = event.optLong("createdAtMs", 0);
            if (time <= 0) time = created;
            if (time >= minimum) kept.put(event);
        }
        if (kept.length() != source.length()) prefs.edit().putString(QUEUE, kept.toString()).apply();
        return kept;
    }

    /**
     * Returns the stored queue followed by journal entries whose eventId is not already present,
     * so an event held in both appears once. Corrupt JSON in either key counts as empty instead of
     * throwing.
     */
    private static JSONArray read(SharedPreferences prefs) {
        JSONArray queue;
        try { queue = new JSONArray(prefs.getString(QUEUE, "[]")); }
        catch (Exception ignored) { queue = new JSONArray(); }
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject event = queue.optJSONObject(i);
            if (event != null) ids.add(event.optString("eventId"));
        }
        try {
            JSONArray journal = new JSONArray(prefs.getString(CRASH_JOURNAL, "[]"));
            for (int i = 0; i < journal.length(); i++) {
                JSONObject event = journal.optJSONObject(i);
                if (event != null && ids.add(event.optString("eventId"))) queue.put(event);
            }
        } catch (Exception ignored) { }
        return queue;
    }

    /**
     * Maps tier and severity onto a kind: error or critical severity gives error, otherwise
     * extended gives usage and everything else essential. Because fromTelemetry maps only usage
     * back to extended, an extended event with error severity returns as essential. Non-scalar
     * data values are stringified.
     */
    private static TelemetryEvent toTelemetry(JSONObject event) {
        String severity = event.optString("severity");
        String queuedTier = event.optString("tier");
        String kind = "error".equals(severity) || "critical".equals(severity)
                ? "error"
                : "extended".equals(queuedTier)
                        ? "usage"
                        : "essential";
        JSONObject data = event.optJSONObject("data");
        Map<String, Object> fields = new LinkedHashMap<>();
        if (data != null) {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = data.opt(key);
                if (value == null || value == JSONObject.NULL) continue;
                if (!(value instanceof Number)
                        && !(value instanceof Boolean)
                        && !(value instanceof String)) {
                    value = String.valueOf(value);
                }
                fields.put(key, value);
            }
        }
        return new TelemetryEvent(
                event.optString("eventId"),
                kind,
                event.optString("type"),
                severity,
                "",
                event.optString("timestamp"),
                fields,
                captureOf(event));
    }

    /**
     * Rebuilds the stored JSON shape from a TelemetryEvent, copying the data map and the capture
     * map into new objects.
     */
    private static JSONObject fromTelemetry(TelemetryEvent event) {
        JSONObject result = new JSONObject();
        put(result, "eventId", event.clientEventId());
        put(result, "type", event.type());
        put(result, "tier", "usage".equals(event.kind()) ? "extended" : "essential");
        put(result, "severity", event.severity());
        put(result, "timestamp", event.timestamp());
        put(result, "createdAtMs", System.currentTimeMillis());
        JSONObject data = new JSONObject();
        for (Map.Entry<String, Object> entry : event.data().entrySet()) put(data, entry.getKey(), entry.getValue());
        put(result, "data", data);
        put(result, "capture", new JSONObject(event.capture().toMap()));
        return result;
    }

    /**
     * Blank entries are ignored, and an unreadable list means no type is disabled.
     */
    private static Set<String> disabled(SharedPreferences prefs) {
        Set<String> result = new HashSet<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(DISABLED, "[]"));
            for (int i = 0; i < array.length(); i++) if (!array.optString(i).isEmpty()) result.add(array.optString(i));
        } catch (Exception ignored) { }
        return result;
    }

    /**
     * Always resolves through the application context, so every caller shares one private file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Timeouts of 8 s to connect and 12 s per read bound how long a stalled server can hold the
     * single IO thread on each call.
     */
    private static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if ("POST".equals(method)) connection.setDoOutput(true);
        return connection;
    }

    /**
     * Reads until end of stream or until limit bytes are collected, trimming the last chunk to
     * fit: a 20000-byte body with limit 16384 keeps the first 16384. A null stream gives an empty
     * string.
     */
    private static String readText(InputStream input, int limit) throws IOException {
        if (input == null) return "";
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048]; int read;
            while ((read = source.read(buffer)) != -1 && output.size() < limit) output.write(buffer, 0, Math.min(read, limit - output.size()));
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Keeps up to the first eight frames from this app's package as class.method:line; entries. An
     * error with no such frames yields an empty string, which still hashes to a fixed value.
     */
    private static String appStack(Throwable error) {
        StringBuilder result = new StringBuilder();
        int count = 0;
        for (StackTraceElement frame : error.getStackTrace()) {
            if (!frame.getClassName().startsWith("com.talnotia.skazkanexus.")) continue;
            if (count++ >= 8) break;
            result.append(frame.getClassName()).append('.')
                    .append(frame.getMethodName()).append(':')
                    .append(frame.getLineNumber()).append(';');
        }
        return result.toString();
    }

    /**
     * Returns the first 10 bytes of the SHA-256 digest as 20 lowercase hex characters; a null
     * input is hashed as the text null through String.valueOf.
     */
    private static String fingerprint(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < 10; i++) result.append(String.format(Locale.US, "%02x", digest[i] & 0xff));
            return result.toString();
        } catch (Exception ignored) {
            return "unavailable";
        }
    }

    /**
     * Null becomes empty, and CR and LF become spaces before trimming. The result is cut to limit
     * characters: " a\nb " with limit 2 becomes "a b" and then "a ".
     */
    private static String safe(String value, int limit) {
        if (value == null) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() <= limit ? clean : clean.substring(0, limit);
    }

    /**
     * Joins positive ids with commas and stops once the text reaches 170 characters. An id is
     * added only while the length is under 170, and an int has at most 10 digits, so the result
     * stays within 180 and safe() never cuts an id.
     */
    private static String joinIds(int[] appIds) {
        if (appIds == null || appIds.length == 0) return "";
        StringBuilder result = new StringBuilder();
        for (int appId : appIds) {
            if (appId <= 0) continue;
            if (result.length() > 0) result.append(',');
            result.append(appId);
            if (result.length() >= 170) break;
        }
        return safe(result.toString(), 180);
    }

    /**
     * Only the seconds form of Retry-After is understood; a date, missing header or bad number
     * gives 5 seconds. 30 gives 30000 ms and 600 is capped at 60000.
     */
    private static long retryAfterMs(String value) {
        try {
            long seconds = Long.parseLong(value == null ? "" : value.trim());
            return Math.max(AUTO_FLUSH_DELAY_MS,
                    Math.min(MAX_RETRY_DELAY_MS, seconds * 1000L));
        } catch (Exception ignored) {
            return AUTO_FLUSH_DELAY_MS;
        }
    }

    /**
     * Swallows JSONException, which org.json throws for a null key or a non-finite number, so such
     * a field is simply missing instead of failing the caller.
     */
    private static void put(JSONObject target, String key, Object value) {
        try { target.put(key, value); } catch (Exception ignored) { }
    }

    /**
     * localDropped counts entries selectBatch discarded locally; drain adds it to the attempt's
     * dropped total.
     */
    private static final class Batch {
        final JSONArray events;
        final JSONArray ids;
        final int localDropped;

        Batch(JSONArray events, JSONArray ids, int localDropped) {
            this.events = events;
            this.ids = ids;
            this.localDropped = localDropped;
        }
    }

    /**
     * Pairs a buffered event with the application context that persistPending needs to write it.
     */
    private static final class PendingEvent {
        final Context context;
        final JSONObject event;

        PendingEvent(Context context, JSONObject event) {
            this.context = context;
            this.event = event;
        }
    }
}
