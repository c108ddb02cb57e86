/*
 * Loads remote images into ImageViews on a small background pool, keeps the downloaded bytes in a
 * disk cache, and decodes them within pixel and memory bounds. loadPreview and loadDelivery tag
 * the view with a hash key, cancel that view's earlier request, and submit a MediaRequest. The
 * request downloads into a per-key file under a striped lock, decodes a sampled bitmap, and posts
 * it to the view only while the tag still matches. Preview loads first try a registry reference
 * cached in SharedPreferences, then the media API, then the origin host directly. A DiskIndex
 * shared per cache directory tracks sizes and access times and schedules pruning; releaseAll bumps
 * an epoch that cancels every older request.
 */
package com.talnotia.skazkanexus.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;
import com.talnotia.skazka.media.pipeline.ImageProfile;
import com.talnotia.skazkanexus.net.NexusDeviceSnapshotClient;
import com.talnotia.skazkanexus.net.TransportAbort;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NexusMediaClient {
    /**
     * Prefixes every cache key and so every cache file name. Changing it makes old files
     * unreachable by lookups; they stay on disk until pruning removes them.
     */
    public static final String IMAGE_CACHE_REVISION = "nexus-image-cache-v2";
    private static final String MEDIA_API = "https://media-api.example";
    /**
     * Caps each transfer, and validCacheFile rejects any cache file larger than this.
     */
    private static final long MAX_IMAGE_BYTES = 8L * 1024 * 1024;
    /**
     * Pruning starts once the indexed total exceeds this or the index holds more than 4096
     * entries.
     */
    private static final long MAX_CACHE_BYTES = 64L * 1024 * 1024;
    /**
     * Sent to the server as maxDecodePixels and also enforced locally by decodeBoundedLocked,
     * together with the edge limit below.
     */
    private static final long MAX_DECODE_PIXELS = 2_000_000L;
    private static final int MAX_DECODE_EDGE = 2048;
    /**
     * Upper bound for the device density written into request URLs as dpr.
     */
    private static final double MAX_PREVIEW_DPR = 1.5d;

    /**
     * Two fixed threads and a 256-slot queue. AbortPolicy throws RejectedExecutionException when
     * the queue is full, and both load methods turn that into a fallback. Core threads do not time
     * out by default, so the keep-alive has no effect here.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            2,
            2,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(256),
            Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy()
    );
    /**
     * Runs only DiskIndex.prune on one daemon thread, so pruning never occupies the download pool.
     */
    private static final ScheduledExecutorService MAINTENANCE = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nexus-media-cache");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * One DiskIndex per absolute cache path, shared by every client instance and guarded by
     * locking the map itself.
     */
    private static final Map<String, DiskIndex> DISK_INDEXES = new HashMap<>();
    /**
     * A fair semaphore, so at most two full-size decodes run at once even when more pool threads
     * are added.
     */
    private static final java.util.concurrent.Semaphore DECODE_SLOTS = new java.util.concurrent.Semaphore(2, true);
    /**
     * Lock stripes picked by file-name hash. Download and decode of the same file are serialized,
     * while different files usually proceed in parallel; names that collide on a stripe only wait
     * for each other.
     */
    private static final Object[] CACHE_LOCKS = new Object[64];

    static {
        for (int i = 0; i < CACHE_LOCKS.length; i++) CACHE_LOCKS[i] = new Object();
    }

    /**
     * In the shown code, views implementing this are told true only after loadDelivery shows its
     * bitmap. They are told false on release, on rejected input and on failure fallback.
     */
    public interface DeliveryTarget {
        void mediaReady(boolean ready);
    }

    private final Context context;
    private final File cacheRoot;
    /**
     * Each MediaRequest records this value when it is built. releaseAll increments it, so every
     * request built earlier then reports itself cancelled.
     */
    private final AtomicLong requestEpoch = new AtomicLong();
    /**
     * Requests from this instance that have not yet finished run or been cancelled. The
     * constructor adds them; run's finally block and cancelQueued remove them.
     */
    private final Set<MediaRequest> ownedRequests = ConcurrentHashMap.newKeySet();
    /**
     * Weak-keyed, so views that have been garbage collected drop out. Access is guarded by locking
     * the set, because WeakHashMap is not thread-safe.
     */
    private final Set<ImageView> ownedTargets = java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Static, so it is shared across instances: one in-flight request per view. Check-then-put
     * sequences hold the map's own lock.
     */
    private static final Map<ImageView, Future<?>> REQUESTS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Set only while MediaRequest.run executes, so static helpers can reach the running request's
     * cancellation state and connection lifecycle.
     */
    private static final ThreadLocal<MediaRequest> CURRENT_REQUEST = new ThreadLocal<>();

    /**
     * Creates the shared index lazily. The map lock makes two instances with the same cache root
     * receive the same DiskIndex.
     */
    private DiskIndex diskIndex() {
        synchronized (DISK_INDEXES) {
            return DISK_INDEXES.computeIfAbsent(cacheRoot.getAbsolutePath(), k -> new DiskIndex(cacheRoot));
        }
    }

    /**
     * InterruptedIOException is an IOException, so this unwinds through the transfer code into the
     * task's catch block. That block posts the fallback, which does nothing if the view has been
     * retagged.
     */
    private static void checkCancelled() throws java.io.InterruptedIOException {
        MediaRequest request = CURRENT_REQUEST.get();
        if (Thread.currentThread().isInterrupted() || (request != null && request.isCancelled())) {
            throw new java.io.InterruptedIOException("media_cancelled");
        }
    }

    /**
     * Inside a request, the request itself is the lifecycle, which lets it record and abort its
     * open connection. Elsewhere an empty anonymous implementation is used; it compiles only
     * because the interface declares no abstract methods.
     */
    private static HttpTransferClient.ConnectionLifecycle transferLifecycle() {
        MediaRequest request = CURRENT_REQUEST.get();
        return request == null ? new HttpTransferClient.ConnectionLifecycle() {
        } : request;
    }

    /**
     * Holds the application context rather than the caller's context, so long-lived tasks keep no
     * reference to an activity.
     */
    public NexusMediaClient(Context context) {
        this.context = context.getApplicationContext();
        cacheRoot = new File(this.context.getCacheDir(), "nexus-media");
        if (!cacheRoot.exists()) cacheRoot.mkdirs();
    }

    /**
     * Width and height must be at least 1 and the origin must pass allowedSteamOrigin; otherwise
     * the view keeps whatever drawable it already shows.
     */
    public void loadPreview(ImageView imageView, String rawOrigin, String fallbackKey, int width, int height) {
        if (imageView == null) return;
        String origin = allowedSteamOrigin(rawOrigin);
        if (origin.isEmpty() || width < 1 || height < 1) {
            preserveCallerFallback(imageView);
            return;
        }
        // A null fallbackKey hashes as an empty string. Size is part of the hash, so the same
        // origin at 96x96 and at 184x69 gets separate keys, tags and files.
        String key = IMAGE_CACHE_REVISION + ':' + sha256((fallbackKey == null ? "" : fallbackKey) + "\n" + origin + "\n" + width + "x" + height);
        // Cancel before retagging, so a stale task for this view is stopped and would also fail
        // the tag check.
        cancelRequest(imageView);
        // The tag is the currency token. Every later step compares it with key, and any other load
        // or release on this view makes this request's result be dropped.
        imageView.setTag(key);
        imageView.setVisibility(View.VISIBLE);
        synchronized (ownedTargets) { ownedTargets.add(imageView); }
        // Queued work holds the view only weakly, so a view that leaves the screen can still be
        // collected.
        WeakReference<ImageView> ref = new WeakReference<>(imageView);
        MediaRequest future = null;
        try {
            future = new MediaRequest(() -> {
                try {
                    if (!isCurrent(ref, key)) return;
                    // Colons are not kept in file names, so a key becomes, for example, the
                    // revision text, an underscore, the hash and ".img".
                    File file = new File(cacheRoot, key.replace(':', '_') + ".img");
                    // The same stripe is taken in decodeBounded. A second task for the same key
                    // waits here, then finds a valid file and skips the download.
                    synchronized (CACHE_LOCKS[(file.getName().hashCode() & Integer.MAX_VALUE) % CACHE_LOCKS.length]) {
                        // Checks only that the size is within bounds. Undecodable bytes are caught
                        // later, when a null lease deletes the file.
                        if (!validCacheFile(file)) {
                            // May make a network registration call while holding the stripe lock.
                            String deliveryRef = registryRef(origin, fallbackKey);
                            checkCancelled();
                            // A registry reference uses the delivery endpoint. Otherwise the
                            // preview path uses, as subject key, the same hash that forms key
                            // without its revision prefix.
                            if (!deliveryRef.isBlank()) downloadDelivery(deliveryUri(deliveryRef, width, height), file);
                            else downloadPreview(origin, sha256((fallbackKey == null ? "" : fallbackKey) + "\n" + origin + "\n" + width + "x" + height), width, height, file);
                        }
                    }
                    // Repeated because the download may have taken long enough for the view to be
                    // reused or the request cancelled.
                    if (!isCurrent(ref, key)) return;
                    diskIndex().access(file);
                    ImageView v = ref.get();
                    // Uses the laid-out view size when it is known, else the requested size, with
                    // both clamped to 64..2048 by resolveTargetSize.
                    BitmapMemory.Lease lease = decodeBounded(file,
                        resolveTargetSize(v == null ? 0 : v.getWidth(), width),
                        resolveTargetSize(v == null ? 0 : v.getHeight(), height));
                    // A null lease means the header was unreadable or the image is too big even at
                    // the largest sample. Deleting the file makes the next load download again;
                    // the exception reaches the catch and posts the fallback.
                    if (lease == null) {
                        Files.deleteIfExists(file.toPath());
                        throw new IllegalStateException("media_decode_failed");
                    }
                    ImageView target = ref.get();
                    // The decode can take a while, so the view may have been collected or retagged
                    // meanwhile. The lease is then handed back instead of being shown.
                    if (target == null || !key.equals(target.getTag())) {
                        BitmapMemory.discard(lease);
                        return;
                    }
                    // A null delivery means nothing is posted and no fallback is shown for this
                    // result.
                    BitmapMemory.Delivery delivery = BitmapMemory.enqueue(lease, target, key);
                    if (delivery == null) return;
                    // View.post returns false when it cannot queue the runnable; the delivery is
                    // then discarded so BitmapMemory does not keep it pending.
                    if (!target.post(() -> {
                        ImageView view = ref.get();
                        // Checked again on the UI thread, because the tag can change between
                        // posting and running. A false result from present also discards the
                        // delivery.
                        if (view == null || !key.equals(view.getTag())
                                || !BitmapMemory.present(view, delivery, () -> {
                            // Clears any tint left from a placeholder, so the bitmap shows its own
                            // colors.
                            view.setImageTintList(null);
                            view.setImageBitmap(lease.bitmap);
                        })) {
                            BitmapMemory.discard(delivery);
                            return;
                        }
                        view.setVisibility(View.VISIBLE);
                    })) BitmapMemory.discard(delivery);
                    pruneCache();
                } catch (OutOfMemoryError error) {
                    postFallback(ref, key);
                } catch (Exception error) {
                    postFallback(ref, key);
                }
            }, requestEpoch, ownedRequests);
            // Throws RejectedExecutionException once 256 tasks are queued behind the two workers.
            IO.execute(future);
            MediaRequest accepted = future;
            // Registers the task only if the view still has this key and the task has not already
            // finished. Otherwise a fast task or a concurrent retag would leave a stale entry, so
            // the task is cancelled instead.
            synchronized (REQUESTS) {
                if (key.equals(imageView.getTag()) && !accepted.isDone()) REQUESTS.put(imageView, accepted);
                else accepted.cancel(true);
            }
        } catch (RejectedExecutionException ignored) {
            // The task was built, and so registered in ownedRequests, but was never queued;
            // cancelling removes it from that set.
            if (future != null) future.cancel(true);
            postFallback(ref, key);
        }
    }

    /**
     * Same pipeline as loadPreview, but deliveryPath must already be a registry asset path; there
     * is no origin fallback.
     */
    public void loadDelivery(ImageView imageView, String deliveryPath, String fallbackKey, int targetWidth, int targetHeight) {
        if (imageView == null) return;
        URI uri = deliveryUri(deliveryPath, targetWidth, targetHeight);
        if (uri == null) {
            preserveCallerFallback(imageView);
            return;
        }
        // The "delivery:" segment keeps these keys apart from preview keys. The hashed URI already
        // includes size and dpr, so a change in density gives a new cache entry.
        String key = IMAGE_CACHE_REVISION + ':' + "delivery:" + sha256((fallbackKey == null ? "" : fallbackKey) + "\n" + uri);
        cancelRequest(imageView);
        imageView.setTag(key);
        imageView.setVisibility(View.VISIBLE);
        synchronized (ownedTargets) { ownedTargets.add(imageView); }
        WeakReference<ImageView> ref = new WeakReference<>(imageView);
        MediaRequest future = null;
        try {
            future = new MediaRequest(() -> {
                try {
                    if (!isCurrent(ref, key)) return;
                    File file = new File(cacheRoot, key.replace(':', '_') + ".img");
                    synchronized (CACHE_LOCKS[(file.getName().hashCode() & Integer.MAX_VALUE) % CACHE_LOCKS.length]) {
                        if (!validCacheFile(file)) downloadDelivery(uri, file);
                    }
                    if (!isCurrent(ref, key)) return;
                    diskIndex().access(file);
                    ImageView v = ref.get();
                    BitmapMemory.Lease lease = decodeBounded(file,
                        resolveTargetSize(v == null ? 0 : v.getWidth(), targetWidth),
                        resolveTargetSize(v == null ? 0 : v.getHeight(), targetHeight));
                    if (lease == null) {
                        Files.deleteIfExists(file.toPath());
                        throw new IllegalStateException("media_decode_failed");
                    }
                    ImageView target = ref.get();
                    if (target == null || !key.equals(target.getTag())) {
                        BitmapMemory.discard(lease);
                        return;
                    }
                    BitmapMemory.Delivery delivery = BitmapMemory.enqueue(lease, target, key);
                    if (delivery == null) return;
                    if (!target.post(() -> {
                        ImageView view = ref.get();
                        if (view == null || !key.equals(view.getTag())
                                || !BitmapMemory.present(view, delivery, () -> {
                            view.setImageTintList(null);
                            view.setImageBitmap(lease.bitmap);
                        })) {
                            BitmapMemory.discard(delivery);
                            return;
                        }
                        view.setVisibility(View.VISIBLE);
                        // Only this loader reports success to a DeliveryTarget view.
                        if (view instanceof DeliveryTarget) ((DeliveryTarget) view).mediaReady(true);
                    })) BitmapMemory.discard(delivery);
                    pruneCache();
                } catch (OutOfMemoryError error) {
                    postFallback(ref, key);
                } catch (Exception error) {
                    postFallback(ref, key);
                }
            }, requestEpoch, ownedRequests);
            IO.execute(future);
            MediaRequest accepted = future;
            synchronized (REQUESTS) {
                if (key.equals(imageView.getTag()) && !accepted.isDone()) REQUESTS.put(imageView, accepted);
                else accepted.cancel(true);
            }
        } catch (RejectedExecutionException ignored) {
            if (future != null) future.cancel(true);
            postFallback(ref, key);
        }
    }

    /**
     * Clearing the tag makes any in-flight task fail isCurrent and its posted runnables ignore
     * their result.
     */
    public void release(ImageView imageView) {
        if (imageView == null) return;
        cancelRequest(imageView);
        imageView.setTag(null);
        if (imageView instanceof DeliveryTarget) ((DeliveryTarget) imageView).mediaReady(false);
        imageView.setImageDrawable(null);
        // Called after the drawable is cleared, so the view no longer draws whatever BitmapMemory
        // frees for it.
        BitmapMemory.release(imageView);
        synchronized (ownedTargets) { ownedTargets.remove(imageView); }
    }

    public void releaseAll() {
        // Incremented first, so requests built before this point read as cancelled even if the
        // snapshot below misses them.
        requestEpoch.incrementAndGet();
        ArrayList<MediaRequest> queued = new ArrayList<>(ownedRequests);
        // Every task is dequeued and marked cancelled first, then the open connections are
        // aborted, so a task cannot start a new transfer after its connection was cut.
        for (MediaRequest request : queued) request.cancelQueued();
        for (MediaRequest request : queued) request.abort();
        Set<ImageView> targets;
        synchronized (ownedTargets) {
            targets = new HashSet<>(ownedTargets);
            ownedTargets.clear();
        }
        // release also removes each view from ownedTargets; the set was already cleared above, so
        // that removal does nothing.
        for (ImageView target : targets) release(target);
    }

    /**
     * Accepts only a trimmed, non-empty hash of at most 1024 letters, digits, underscores or
     * hyphens, and returns "" otherwise. The built origin is on a CDN host that allowedSteamOrigin
     * accepts.
     */
    public static String inventoryOrigin(String iconHash) {
        String hash = iconHash == null ? "" : iconHash.trim();
        if (hash.isEmpty() || hash.length() > 1024 || !hash.matches("[A-Za-z0-9_-]+")) return "";
        return "https://community.akamai.steamstatic.com/economy/image/" + hash + "/96fx96f";
    }

    /**
     * Derives an app id and asset kind. For example, an origin path containing "/steam/apps/570/"
     * and "header" gives app 570 and HEADER. A fallbackKey of "achievement:440:x:true" gives app
     * 440 and ACHIEVEMENT_ICON.
     */
    private String registryRef(String origin, String fallbackKey) {
        Matcher appMatcher = Pattern.compile("/(?:steam/)?apps/(\\d+)/").matcher(origin);
        String app = appMatcher.find() ? appMatcher.group(1) : "";
        String assetKind;
        // "header" is searched anywhere in the origin, not only in the file name.
        if (!app.isEmpty()) assetKind = origin.contains("header") ? "HEADER" : "APP_ICON";
        else assetKind = "";
        String safe = fallbackKey == null ? "" : fallbackKey;
        // Keys without a colon give one part and leave the kind taken from the origin unchanged.
        String[] parts = safe.split(":");
        if (parts.length > 1) {
            if (parts[0].startsWith("badge-card")) assetKind = "TRADING_CARD";
            else if (parts[0].startsWith("badge")) assetKind = "BADGE_ART";
            else if (parts[0].startsWith("inventory")) assetKind = "INVENTORY_ICON";
            else if (parts[0].equals("achievement")) assetKind = safe.endsWith(":true") ? "ACHIEVEMENT_ICON" : "ACHIEVEMENT_LOCKED";
            // Badge, trading-card and achievement keys take the app from their second segment,
            // replacing any app found in the origin. Inventory keys keep the origin's app, or 0 if
            // there is none.
            if (assetKind.equals("BADGE_ART") || assetKind.equals("TRADING_CARD") || parts[0].equals("achievement")) app = parts[1];
        }
        // With no recognized kind, no registry call is made and the caller falls back to the
        // preview endpoint.
        if (assetKind.isBlank()) return "";
        try {
            // A non-numeric segment, or one above Integer.MAX_VALUE, makes parseInt throw, which
            // yields "" below.
            int appId = app.isBlank() ? 0 : Integer.parseInt(app);
            String cacheKey = sha256(appId + "\n" + assetKind + "\n" + origin);
            // Caches the reference per app, kind and origin. Only values matching the asset path
            // pattern are stored or returned, so a malformed stored value triggers a new
            // registration.
            SharedPreferences prefs = context.getSharedPreferences("media-registry-v1", Context.MODE_PRIVATE);
            String cached = prefs.getString(cacheKey, "");
            if (cached.matches("^/api/v1/media/assets/[a-f0-9]{64}$")) return cached;
            // Runs with the current request as lifecycle, so cancelling the request can also abort
            // this network call.
            String ref = NexusDeviceSnapshotClient.registerArtwork(context, appId, assetKind, origin, transferLifecycle());
            if (!ref.matches("^/api/v1/media/assets/[a-f0-9]{64}$")) return "";
            prefs.edit().putString(cacheKey, ref).apply();
            return ref;
        } catch (Exception ignored) { return ""; }
    }
    public static void trimMemory(int level) { BitmapMemory.trim(level); }

    /**
     * Takes the same stripe as the download, so a decode never reads a file while it is being
     * replaced for the same key.
     */
    private BitmapMemory.Lease decodeBounded(File file, int targetWidth, int targetHeight) throws InterruptedException {
        synchronized (CACHE_LOCKS[(file.getName().hashCode() & Integer.MAX_VALUE) % CACHE_LOCKS.length]) {
            return decodeBoundedLocked(file, targetWidth, targetHeight);
        }
    }

    private BitmapMemory.Lease decodeBoundedLocked(File file, int targetWidth, int targetHeight) throws InterruptedException {
        // Reuses an earlier decode of this file at this target size, if BitmapMemory still holds
        // one.
        BitmapMemory.Lease cached = BitmapMemory.get(file, targetWidth, targetHeight);
        if (cached != null) return cached;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The bounds pass reads only the header. An unreadable file leaves outWidth or outHeight
        // below 1.
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;
        int sample = 1;
        // Worked example: a 4000x3000 image for a 400x300 target. At sample 1 it is 12M pixels,
        // too many. At 2 it is 2000x1500, still too many. At 4 it is 1000x750, wider than 800. At
        // 8 it is 500x375, which fits, so the loop stops at 8.
        while (sample < 128) {
            long sampled = (((long) bounds.outWidth + sample - 1) / sample)
                    * (((long) bounds.outHeight + sample - 1) / sample);
            long sampledWidth = ((long) bounds.outWidth + sample - 1) / sample;
            long sampledHeight = ((long) bounds.outHeight + sample - 1) / sample;
            if (sampled <= MAX_DECODE_PIXELS
                    && sampledWidth <= targetWidth * 2L
                    && sampledHeight <= targetHeight * 2L
                    && sampledWidth <= MAX_DECODE_EDGE
                    && sampledHeight <= MAX_DECODE_EDGE) break;
            // Powers of two only; the loop ends at 128 even if nothing fit.
            sample <<= 1;
        }
        long sampledWidth = ((long) bounds.outWidth + sample - 1) / sample;
        long sampledHeight = ((long) bounds.outHeight + sample - 1) / sample;
        // Catches images still too large at sample 128, for example a very long strip, and reports
        // them as undecodable.
        if (sampledWidth * sampledHeight > MAX_DECODE_PIXELS
                || sampledWidth > MAX_DECODE_EDGE
                || sampledHeight > MAX_DECODE_EDGE) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sample);
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // JPEG has no alpha, so RGB_565 halves memory; dithering reduces the banding that comes
        // with fewer color bits.
        if ("image/jpeg".equalsIgnoreCase(bounds.outMimeType)) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
        }
        long pixelBytes = options.inPreferredConfig == Bitmap.Config.RGB_565 ? 2 : 4;
        long rowBytes = sampledWidth * pixelBytes;
        // + binds tighter than &, so this rounds up to a multiple of 4. Example: 101 pixels in
        // RGB_565 is 202 bytes, and 205 & ~3 gives 204.
        long alignedRowBytes = rowBytes + 3 & ~3L;
        long decodedBytes = alignedRowBytes * sampledHeight;
        // Reserves the estimated bytes before decoding. Failure throws, and the task shows the
        // fallback.
        if (!BitmapMemory.reserve(decodedBytes)) throw new IllegalStateException("media_bitmap_budget");
        boolean reserved = false;
        boolean acquired = false;
        try {
            // May block behind two other decodes. Interruption from cancel(true) surfaces as
            // InterruptedException, which the task's catch turns into a fallback.
            DECODE_SLOTS.acquire();
            acquired = true;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            BitmapMemory.Lease lease = BitmapMemory.complete(bitmap, file, targetWidth, targetHeight, decodedBytes);
            // complete() now owns the reservation
            reserved = true;
            // A null bitmap returns a null lease, so the caller deletes the file. A decoded bitmap
            // without a lease means the budget refused it.
            if (bitmap != null && lease == null) throw new IllegalStateException("media_bitmap_budget");
            return lease;
        } finally {
            // If acquire or decodeFile throws before complete is reached, the reservation is
            // returned here.
            if (!reserved) BitmapMemory.releaseReservation(decodedBytes);
            if (acquired) DECODE_SLOTS.release();
        }
    }

    /**
     * Writes to a ".part" sibling and moves it into place only after validation, so the cache path
     * never holds a partial file.
     */
    private void downloadPreview(String origin, String subjectKey, int width, int height, File target) throws Exception {
        URI uri = mediaUri(origin, subjectKey, width, height);
        File temp = new File(target.getParentFile(), target.getName() + ".part");
        // Removes a leftover part file from an earlier interrupted run.
        Files.deleteIfExists(temp.toPath());
        try {
            Exception primaryFailure = null;
            try {
                new HttpTransferClient(NexusMediaClient::allowedMediaEndpoint, NexusMediaClient::checkCancelled, (requested, status, finalUri) -> {}, s -> {}, requested -> Map.of(
                                "Accept", "image/avif,image/webp,image/jpeg,image/png,*/*;q=0.1",
                                "User-Agent", "Skazka Nexus Media/0.8"),
                        transferLifecycle())
                        .download(new HttpTransferRequest(uri, Collections.emptyMap(), MAX_IMAGE_BYTES, 0, 12_000, 45_000, "image/", false), temp.toPath());
            } catch (Exception error) {
                // Keeps the media API error. The cancellation check prevents falling back to the
                // origin host after the request was cancelled; errors from the fallback propagate
                // as they are.
                primaryFailure = error;
                checkCancelled();
                Files.deleteIfExists(temp.toPath());
                downloadSteamOriginFallback(origin, temp);
            }
            checkCancelled();
            // If the fallback ran but left no usable file, the original media API error is
            // reported rather than a generic one.
            if (!validCacheFile(temp)) {
                if (primaryFailure != null) throw primaryFailure;
                throw new IllegalStateException("media_empty");
            }
            // An atomic replace means concurrent readers see either the old file or the complete
            // new one; where that is unsupported, a plain replace is used.
            try { Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (java.nio.file.AtomicMoveNotSupportedException error) { Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temp.toPath()); }
    }

    /**
     * The origin already passed allowedSteamOrigin. The same host rule is checked again here and
     * is also given to the transfer as its endpoint check.
     */
    private void downloadSteamOriginFallback(String origin, File temp) throws Exception {
        URI uri = URI.create(origin);
        if (!allowedSteamDirectEndpoint(uri)) throw new IllegalArgumentException("steam_origin_not_allowed");
        new HttpTransferClient(NexusMediaClient::allowedSteamDirectEndpoint, NexusMediaClient::checkCancelled, (requested, status, finalUri) -> {}, s -> {}, requested -> Map.of(
                        "Accept", "image/avif,image/webp,image/jpeg,image/png,*/*;q=0.1",
                        "User-Agent", "Skazka Nexus Media Failover/0.8"),
                transferLifecycle())
                .download(new HttpTransferRequest(uri, Collections.emptyMap(), MAX_IMAGE_BYTES, 0, 8_000, 30_000, "image/", false), temp.toPath());
    }

    /**
     * Same temp-then-move sequence as downloadPreview, with no second source.
     */
    private void downloadDelivery(URI uri, File target) throws Exception {
        File temp = new File(target.getParentFile(), target.getName() + ".part");
        Files.deleteIfExists(temp.toPath());
        HttpTransferClient transfer = new HttpTransferClient(NexusMediaClient::allowedDeliveryEndpoint,
                NexusMediaClient::checkCancelled, (requested, status, finalUri) -> {}, s -> {}, requested -> Map.of(
                "Accept", "image/avif,image/webp,image/jpeg,image/png,*/*;q=0.1",
                "User-Agent", "Skazka Nexus Store/0.8"),
                transferLifecycle());
        HttpTransferRequest request = new HttpTransferRequest(uri, Collections.emptyMap(), MAX_IMAGE_BYTES, 0, 12_000, 45_000, "image/", false);
        try {
            transfer.download(request, temp.toPath());
            checkCancelled();
            if (!validCacheFile(temp)) throw new IllegalStateException("media_empty");
            try { Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (java.nio.file.AtomicMoveNotSupportedException e) { Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temp.toPath()); }
    }

    /**
     * Worked example: width 400 at density 2.75 gives dpr 1.5, profile READER and viewportWidth
     * ceil(400/1.5) = 267. Width 100 gives PREVIEW, and the viewport is raised from 67 to 160.
     */
    private URI deliveryUri(String ref, int targetWidth, int targetHeight) {
        try {
            String value = ref == null ? "" : ref.trim();
            // Anything but an exact asset path returns null, which callers treat as invalid input.
            if (!value.matches("^/api/v1/media/assets/[a-f0-9]{64}$")) return null;
            int width = Math.max(1, Math.min(MAX_DECODE_EDGE, targetWidth));
            int height = Math.max(1, Math.min(MAX_DECODE_EDGE, targetHeight));
            double dpr = Math.min(MAX_PREVIEW_DPR, Math.max(1.0f, context.getResources().getDisplayMetrics().density));
            String profile = width > 1280 ? "HQ" : width > 320 ? "READER" : "PREVIEW";
            return URI.create(MEDIA_API + value + "?profile=" + profile + "&width=" + width + "&height=" + height
                    + "&viewportWidth=" + Math.max(160, (int) Math.ceil(width / dpr))
                    + "&dpr=" + String.format(Locale.ROOT, "%.2f", dpr)
                    + "&formats=avif%2Cwebp%2Cjpeg%2Cpng&maxDecodePixels=" + MAX_DECODE_PIXELS + "&mode=BALANCED");
        } catch (Exception ignored) { return null; }
    }

    /**
     * viewportWidth is the screen width in density-independent pixels, clamped to 160..4096; for
     * example 1080 pixels at density 2.625 gives 411.
     */
    private URI mediaUri(String origin, String subjectKey, int targetWidth, int targetHeight) {
        float density = Math.max(1.0f, context.getResources().getDisplayMetrics().density);
        int viewportWidth = Math.max(160, Math.min(4096, Math.round(context.getResources().getDisplayMetrics().widthPixels / density)));
        // density is already at least 1, so dpr lies in 1.0..1.5.
        double dpr = Math.min(MAX_PREVIEW_DPR, density);
        int width = Math.max(1, Math.min(MAX_DECODE_EDGE, targetWidth));
        int height = Math.max(1, Math.min(MAX_DECODE_EDGE, targetHeight));
        String query = "profile=" + ImageProfile.PREVIEW.name()
                + "&width=" + width
                + "&height=" + height
                + "&viewportWidth=" + viewportWidth
                + "&dpr=" + String.format(Locale.ROOT, "%.2f", dpr)
                + "&formats=avif%2Cwebp%2Cjpeg%2Cpng"
                + "&maxDecodePixels=" + MAX_DECODE_PIXELS
                + "&mode=BALANCED"
                + "&origin=" + encode(origin);
        // subjectKey is lowercase hex, so it goes into the path without escaping; the origin is
        // carried percent-encoded in the query.
        return URI.create(MEDIA_API + "/api/media/v1/image/steam/" + subjectKey + "/0?" + query);
    }

    /**
     * Examples: measured 0 with fallback 1000 gives 1000, measured 30 gives 64, and measured 3000
     * gives 2048.
     */
    private static int resolveTargetSize(int measured, int fallback) {
        return Math.max(64, Math.min(MAX_DECODE_EDGE, measured <= 0 ? fallback : measured));
    }

    /**
     * Outside a request only interruption and the tag are checked. Inside one, the epoch-aware
     * isCancelled is checked as well.
     */
    private static boolean isCurrent(WeakReference<ImageView> ref, String key) {
        MediaRequest request = CURRENT_REQUEST.get();
        if (Thread.currentThread().isInterrupted() || (request != null && request.isCancelled())) return false;
        ImageView view = ref.get();
        return view != null && key.equals(view.getTag());
    }

    /**
     * Runs on the UI thread. It hides the view only if it has no drawable, so a placeholder set by
     * the caller stays visible.
     */
    private static void postFallback(WeakReference<ImageView> ref, String key) {
        ImageView view = ref.get();
        if (view == null) return;
        view.post(() -> {
            ImageView current = ref.get();
            if (current == null || !key.equals(current.getTag())) return;
            if (current instanceof DeliveryTarget) ((DeliveryTarget) current).mediaReady(false);
            current.setVisibility(current.getDrawable() == null ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * Runs synchronously on the caller's thread, with the same visibility rule as postFallback.
     * Clearing the tag drops any result that was still in flight.
     */
    private static void preserveCallerFallback(ImageView imageView) {
        cancelRequest(imageView);
        imageView.setTag(null);
        if (imageView instanceof DeliveryTarget) ((DeliveryTarget) imageView).mediaReady(false);
        imageView.setVisibility(imageView.getDrawable() == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Drops any delivery already queued for the view before cancelling the task, so neither can
     * show an old bitmap. The entry is removed under the map lock to match the check-then-put in
     * the loaders.
     */
    private static void cancelRequest(ImageView imageView) {
        BitmapMemory.cancelPending(imageView);
        Future<?> old;
        synchronized (REQUESTS) { old = REQUESTS.remove(imageView); }
        if (old != null) old.cancel(true);
    }

    /**
     * Requires https, no user info, the default port and an allowed host. Suffixes include their
     * leading dot, so a host with a subdomain passes while the bare suffix does not.
     */
    private static boolean allowedSteamDirectEndpoint(URI uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null
                || uri.getPort() != -1 || uri.getHost() == null) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return host.endsWith(".steamstatic.com") || host.endsWith(".steamusercontent.com")
                || host.equals("steamcdn-a.akamaihd.net");
    }

    /**
     * Requires the exact asset path on the fixed media API host; the query string is not checked.
     */
    private static boolean allowedDeliveryEndpoint(URI uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && uri.getPort() == -1
                && uri.getRawUserInfo() == null
                && "media-api.example".equalsIgnoreCase(uri.getHost())
                && uri.getPath() != null && uri.getPath().matches("^/api/v1/media/assets/[a-f0-9]{64}$");
    }

    /**
     * A prefix match, unlike the delivery check, because preview paths carry the subject key and
     * size.
     */
    private static boolean allowedMediaEndpoint(URI uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && uri.getPort() == -1
                && uri.getRawUserInfo() == null
                && "media-api.example".equalsIgnoreCase(uri.getHost())
                && uri.getPath() != null && uri.getPath().startsWith("/api/media/v1/image/");
    }

    private static String allowedSteamOrigin(String value) {
        try {
            String trimmed = value == null ? "" : value.trim();
            // A protocol-relative value such as "//host/path" is given https. A malformed value
            // makes URI.create throw, which yields "".
            URI uri = URI.create(trimmed.startsWith("//") ? "https:" + trimmed : trimmed);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null || uri.getPort() != -1
                    || uri.getHost() == null) return "";
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            if (!host.endsWith(".steamstatic.com") && !host.endsWith(".steamusercontent.com")
                    && !host.equals("steamcdn-a.akamaihd.net")) return "";
            return uri.toString();
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Used both for cache hits and for validating ".part" files before they are moved into place.
     */
    private static boolean validCacheFile(File file) {
        return file.isFile() && file.length() > 0 && file.length() <= MAX_IMAGE_BYTES;
    }

    private void pruneCache() { diskIndex().requestPrune(); }

    /**
     * Every method locks the index. entries is keyed by file name, bytes is the running total,
     * pending stops duplicate prune scheduling, and the directory is scanned only on the first
     * access.
     */
    private static final class DiskIndex {
        final File root;
        final Map<String, DiskEntry> entries = new HashMap<>();
        long bytes;
        boolean pending;
        boolean loaded;

        DiskIndex(File root) { this.root = root; }

        synchronized void access(File file) {
            if (!loaded) {
                // Excludes temp files. Loaded entries use the file's modification time as access
                // time, which access refreshes, so order survives restarts roughly.
                File[] children = root.listFiles(f -> f.isFile() && !f.getName().endsWith(".part"));
                if (children != null) for (File child : children) {
                    DiskEntry entry = new DiskEntry(child, Math.max(0L, child.length()), child.lastModified());
                    entries.put(child.getName(), entry);
                    bytes += entry.bytes;
                }
                loaded = true;
            }
            long now = System.currentTimeMillis();
            // Replacing an entry adjusts the total by the difference; for example, a 10 KB entry
            // rewritten at 12 KB adds 2 KB.
            DiskEntry previous = entries.put(file.getName(), new DiskEntry(file, Math.max(0L, file.length()), now));
            bytes += entries.get(file.getName()).bytes - (previous == null ? 0L : previous.bytes);
            // Touches the file time at most once a minute per file, to limit disk writes while
            // keeping the order across restarts.
            if (now - file.lastModified() >= 60_000L) file.setLastModified(now);
            requestPrune();
        }

        synchronized void requestPrune() {
            if (pending || (bytes <= MAX_CACHE_BYTES && entries.size() <= 4096)) return;
            pending = true;
            // The delay gathers a burst of accesses into one pass.
            MAINTENANCE.schedule(this::prune, 250, TimeUnit.MILLISECONDS);
        }

        private synchronized void prune() {
            try {
                ArrayList<DiskEntry> ordered = new ArrayList<>(entries.values());
                // Oldest access first, so recently shown images survive longest.
                ordered.sort(Comparator.comparingLong(entry -> entry.access));
                for (DiskEntry entry : ordered) {
                    if (bytes <= MAX_CACHE_BYTES && entries.size() <= 4096) break;
                    // A missing file counts as removed. A failed delete keeps its entry and bytes,
                    // and the loop moves on to the next entry.
                    if (!entry.file.exists() || entry.file.delete()) {
                        entries.remove(entry.file.getName());
                        bytes -= entry.bytes;
                    }
                }
            } finally {
                // Reset even if pruning throws, so later accesses can schedule it again.
                pending = false;
            }
        }
    }

    /**
     * Immutable snapshot of one cache file; access is a wall-clock time in milliseconds.
     */
    private static final class DiskEntry {
        final File file;
        final long bytes;
        final long access;

        DiskEntry(File file, long bytes, long access) {
            this.file = file;
            this.bytes = bytes;
            this.access = access;
        }
    }

    /**
     * A queued task that also acts as its own transfer lifecycle. It remembers the one open
     * connection so that cancellation can disconnect it.
     */
    private static final class MediaRequest extends FutureTask<Void> implements HttpTransferClient.ConnectionLifecycle {
        private final AtomicReference<HttpURLConnection> connection = new AtomicReference<>();
        private final AtomicLong ownerEpoch;
        private final long epoch;
        private final Set<MediaRequest> ownerRequests;
        MediaRequest(Runnable work, AtomicLong ownerEpoch, Set<MediaRequest> ownerRequests) {
            super(work, null);
            this.ownerEpoch = ownerEpoch;
            this.epoch = ownerEpoch.get();
            this.ownerRequests = ownerRequests;
            // Registered at construction, before it is queued, so releaseAll can reach requests
            // that are not yet running.
            ownerRequests.add(this);
        }
        /**
         * Also true once the owner's epoch has moved past the value recorded at construction.
         */
        @Override public boolean isCancelled() { return super.isCancelled() || ownerEpoch.get() != epoch; }
        @Override public void run() {
            CURRENT_REQUEST.set(this);
            // A request invalidated by epoch while queued marks itself cancelled instead of
            // running its work.
            try { if (isCancelled()) cancelQueued(); else super.run(); }
            finally { CURRENT_REQUEST.remove(); ownerRequests.remove(this); }
        }
        /**
         * Always interrupts and aborts the connection, whatever the flag says. It returns whether
         * the FutureTask cancel succeeded.
         */
        @Override public boolean cancel(boolean mayInterruptIfRunning) { boolean queued = cancelQueued(); abort(); return queued; }
        /**
         * IO.remove drops the task from the queue if it has not started, which frees a slot among
         * the 256.
         */
        boolean cancelQueued() { boolean queued = super.cancel(true); IO.remove(this); ownerRequests.remove(this); return queued; }
        /**
         * getAndSet ensures at most one caller disconnects a given connection.
         */
        void abort() { HttpURLConnection active = connection.getAndSet(null); if (active != null) TransportAbort.disconnect(active); }
        @Override public void beforeOpen(URI requested) throws java.io.IOException {
            if (isCancelled() || Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException("media_cancelled");
        }
        @Override public void opened(URI requested, HttpURLConnection opened) {
            connection.set(opened);
            // Covers cancellation that arrives just before the connection is recorded.
            // compareAndSet means either this or abort disconnects it, never both.
            if (isCancelled() && connection.compareAndSet(opened, null)) TransportAbort.disconnect(opened);
        }
        @Override public void closed(URI requested, HttpURLConnection closed) {
            // Clears the slot only if it still holds this connection, so a newer one is not
            // forgotten.
            connection.compareAndSet(closed, null);
        }
    }

    /**
     * Returns 64 lowercase hex characters. For example, the byte -85 becomes 171 after masking and
     * is written as "ab".
     */
    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            char[] chars = new char[digest.length * 2];
            char[] alphabet = "0123456789abcdef".toCharArray();
            for (int i = 0; i < digest.length; i++) {
                int unsigned = digest[i] & 0xff;
                chars[i * 2] = alphabet[unsigned >>> 4];
                chars[i * 2 + 1] = alphabet[unsigned & 0x0f];
            }
            return new String(chars);
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    private static String encode(String value) {
        // URLEncoder form-encodes spaces as "+". A literal plus is already "%2B", so the replace
        // only turns spaces into "%20".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
