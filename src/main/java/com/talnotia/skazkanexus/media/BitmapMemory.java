/*
 * Keeps decoded bitmaps in one process-wide cache under a 32 MiB budget, with at most 8 MiB held
 * by cached bitmaps that nothing is using. A caller either pins a cached lease with get, or
 * reserves bytes, decodes, and turns the reservation into a cached lease with complete. It then
 * hands the lease to enqueue, which ties it to a view and tag, and present installs it and records
 * it as displayed. Every public method holds the class lock and shares the static maps and
 * counters. prune recycles bitmaps that are neither cached nor pinned and evicts
 * least-recently-used unpinned entries.
 */
package com.talnotia.skazkanexus.media;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class BitmapMemory {
    static final class Lease {
        final Bitmap bitmap;
        final String key;
        final long bytes;
        final long fileBytes;
        final long fileModified;
        /**
         * Counts temporary pins. It starts at 1 for the caller of get or complete, who must pass
         * the lease to enqueue or discard so the pin is given back.
         */
        int pending = 1;
        /**
         * Cleared once the lease leaves CACHE through eviction, staleness or replacement; prune
         * recycles an uncached lease as soon as it is unpinned.
         */
        boolean cached = true;

        Lease(Bitmap bitmap, File file, String key) {
            this.bitmap = bitmap;
            this.key = key;
            bytes = bitmap.getAllocationByteCount();
            fileBytes = file.length();
            fileModified = file.lastModified();
        }
    }

    static final class Delivery {
        final Lease lease;
        final WeakReference<ImageView> target;
        final String tag;
        boolean pending = true;
        Delivery(Lease lease, ImageView target, String tag) {
            this.lease = lease;
            this.target = new WeakReference<>(target);
            this.tag = tag;
        }
    }

    private static final long MAX_BYTES = 32L * 1024L * 1024L;
    private static final long UNUSED_BYTES = 8L * 1024L * 1024L;
    /**
     * Access order is on, so get moves a hit to the end and prune's iteration starts at the least
     * recently used entry.
     */
    private static final LinkedHashMap<String, Lease> CACHE = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Every live bitmap counted in bytes, including evicted ones that are still pinned.
     */
    private static final Set<Lease> ALLOCATED = new HashSet<>();
    /**
     * Weak keys let a garbage-collected view stop pinning the lease it showed.
     */
    private static final WeakHashMap<ImageView, Lease> DISPLAYED = new WeakHashMap<>();
    private static final Set<Delivery> DELIVERIES = new HashSet<>();
    /**
     * bytes is the sum of ALLOCATED sizes; reserved is what in-flight decodes have claimed but not
     * yet delivered.
     */
    private static long bytes;
    private static long reserved;

    /**
     * The target size is part of the key, so one file decoded at two sizes gives two entries.
     */
    private static String key(File file, int width, int height) {
        return file.getAbsolutePath() + ':' + width + 'x' + height;
    }

    static synchronized Lease get(File file, int width, int height) {
        String key = key(file, width, height);
        Lease lease = CACHE.get(key);
        // A recycled bitmap, or a file whose length or modification time changed, makes the entry
        // stale; it is dropped from the cache and recycled by prune once no one pins it.
        if (lease != null && (lease.bitmap.isRecycled() || lease.fileBytes != file.length()
                || lease.fileModified != file.lastModified())) {
            CACHE.remove(key);
            lease.cached = false;
            lease = null;
        }
        if (lease != null) lease.pending++;
        prune(0L, false);
        return lease;
    }

    /** Reserves one image without letting concurrently decoding images exceed the fixed budget. */
    static synchronized boolean reserve(long byteCount) {
        // With 30 MiB allocated, nothing reserved and 4 MiB requested, prune evicts unpinned
        // entries until the total is at most 28 MiB; if pinned bitmaps keep it higher, this
        // returns false. A true result must later be matched by complete or releaseReservation
        // with the same count.
        if (byteCount <= 0L || byteCount > MAX_BYTES) return false;
        prune(byteCount, false);
        if (bytes + reserved + byteCount > MAX_BYTES) return false;
        reserved += byteCount;
        return true;
    }
    static synchronized void releaseReservation(long byteCount) { reserved -= byteCount; }

    static synchronized Lease complete(Bitmap bitmap, File file, int width, int height, long reservedBytes) {
        // The reservation is returned first, so a failed decode passing null still frees it.
        reserved -= reservedBytes;
        if (bitmap == null) return null;
        long byteCount = bitmap.getAllocationByteCount();
        prune(byteCount, false);
        // The real allocation size can differ from the reserved estimate, so the budget is checked
        // again; a bitmap that doesn't fit is recycled and null is returned.
        if (byteCount > MAX_BYTES || bytes + reserved + byteCount > MAX_BYTES) {
            bitmap.recycle();
            return null;
        }
        Lease lease = new Lease(bitmap, file, key(file, width, height));
        Lease previous = CACHE.put(lease.key, lease);
        // A replaced entry stays allocated until its pins are gone.
        if (previous != null) previous.cached = false;
        ALLOCATED.add(lease);
        bytes += lease.bytes;
        return lease;
    }

    static synchronized Delivery enqueue(Lease lease, ImageView target, String tag) {
        // A view whose tag no longer matches has been bound to another image, so the pin is
        // dropped at once; tag must not be null.
        if (target == null || !tag.equals(target.getTag())) {
            discard(lease);
            return null;
        }
        Delivery delivery = new Delivery(lease, target, tag);
        DELIVERIES.add(delivery);
        return delivery;
    }

    /** Installs and registers a current display under one monitor; otherwise the temporary pin is released. */
    static synchronized boolean present(ImageView target, Delivery delivery, Runnable install) {
        if (!delivery.pending || delivery.target.get() != target || !delivery.tag.equals(target.getTag())) {
            discard(delivery);
            return false;
        }
        // install runs under the lock, so no prune can recycle the bitmap between installing it
        // and registering it in DISPLAYED.
        install.run();
        // Replacing the view's earlier entry unpins the bitmap it showed before; the delivery's
        // own pin is released only after the display pin exists.
        DISPLAYED.put(target, delivery.lease);
        settle(delivery);
        prune(0L, false);
        return true;
    }

    /**
     * The pending flag makes this idempotent, so a delivery never decrements its lease twice.
     */
    private static void settle(Delivery delivery) {
        if (!delivery.pending) return;
        delivery.pending = false;
        delivery.lease.pending--;
        DELIVERIES.remove(delivery);
    }
    static synchronized void discard(Delivery delivery) { settle(delivery); prune(0L, false); }
    static synchronized void cancelPending(ImageView target) {
        // Iterates over a copy because settle removes from DELIVERIES.
        for (Delivery delivery : new ArrayList<>(DELIVERIES)) {
            if (delivery.target.get() == target) settle(delivery);
        }
        prune(0L, false);
    }
    static synchronized void discard(Lease lease) { lease.pending--; prune(0L, false); }
    static synchronized void release(ImageView target) { cancelPending(target); DISPLAYED.remove(target); prune(0L, false); }

    static synchronized void trim(int level) {
        // At TRIM_MEMORY_RUNNING_LOW and higher levels every unpinned cached bitmap is dropped.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) prune(0L, true);
    }

    private static boolean pinned(Lease lease) {
        return lease.pending > 0 || DISPLAYED.containsValue(lease);
    }

    private static void recycle(Lease lease) {
        ALLOCATED.remove(lease);
        bytes -= lease.bytes;
        if (!lease.bitmap.isRecycled()) lease.bitmap.recycle();
    }

    /**
     * First settles deliveries whose view is gone or retagged, then recycles uncached unpinned
     * leases, then evicts unpinned entries from the oldest end until the total plus extraBytes
     * fits the budget and unused bytes are at most 8 MiB. When dropUnused is set, every unpinned
     * entry goes. Pinned entries are skipped without ending the loop.
     */
    private static void prune(long extraBytes, boolean dropUnused) {
        for (Delivery delivery : new ArrayList<>(DELIVERIES)) {
            ImageView target = delivery.target.get();
            if (target == null || !delivery.tag.equals(target.getTag())) settle(delivery);
        }
        DISPLAYED.size(); // expunges entries whose views have been collected
        for (Lease lease : new ArrayList<>(ALLOCATED)) {
            if (!lease.cached && !pinned(lease)) recycle(lease);
        }
        long unused = 0L;
        for (Lease lease : CACHE.values()) {
            if (!pinned(lease)) unused += lease.bytes;
        }
        Iterator<Map.Entry<String, Lease>> iterator = CACHE.entrySet().iterator();
        while (iterator.hasNext()) {
            Lease lease = iterator.next().getValue();
            if (pinned(lease)) continue;
            // With ten unpinned 1 MiB entries and the total in budget, the two oldest are evicted,
            // and the loop stops at 8 MiB unused.
            if (!dropUnused && bytes + reserved + extraBytes <= MAX_BYTES && unused <= UNUSED_BYTES) break;
            iterator.remove();
            lease.cached = false;
            unused -= lease.bytes;
            recycle(lease);
        }
    }
}
