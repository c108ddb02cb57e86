/*
 * Keeps response bodies as UTF-8 files under the app cache directory, each named by the SHA-256
 * hex of its key, and serves them back for up to seven days. Reads and writes share one
 * process-wide lock, so a read never sees a write halfway through. Each write also trims the
 * directory by recency, entry count and total size.
 */
package com.talnotia.skazkanexus.store;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

final class StoreResponseCache {
	/**
	 * Seven days in milliseconds; an entry older than this, or with a modification time in the
	 * future (negative age), counts as absent.
	 */
	private static final long TTL = 7L * 24L * 60L * 60L * 1000L;
	private static final long MAX_ENTRY = 2L * 1024L * 1024L;
	private static final long MAX_TOTAL = 16L * 1024L * 1024L;
	private static final Object LOCK = new Object();
	private final File root;

	StoreResponseCache(Context context) {
		this.root = new File(context.getCacheDir(), "nexus-store-lkg");
	}

	String read(String key) {
		synchronized (LOCK) {
			try {
				File file = file(key);
				long age = System.currentTimeMillis() - file.lastModified();
				// A missing file reports lastModified 0, which makes its age huge, so it falls out
				// here as a miss; oversized or out-of-window files are also misses rather than
				// errors.
				if (!file.isFile() || file.length() > MAX_ENTRY || age < 0 || age > TTL) {
					return null;
				}
				return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			} catch (Exception ignored) {
				return null;
			}
		}
	}

	void write(String key, String body) {
		synchronized (LOCK) {
			try {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				if (bytes.length > MAX_ENTRY) {
					return;
				}
				if (!root.isDirectory()) {
					root.mkdirs();
				}
				File destination = file(key);
				// The body goes to a sibling .tmp file that is then moved over the entry, so a
				// failed write never leaves a half-written file under the entry's name.
				File temporary = new File(root, destination.getName() + ".tmp");
				Files.write(temporary.toPath(), bytes);
				Files.move(
					temporary.toPath(),
					destination.toPath(),
					StandardCopyOption.REPLACE_EXISTING
				);
				File[] files = root.listFiles();
				if (files == null) return;
				// Newest first: keep at most 32 entries within the size budget and TTL.
				Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
				long total = 0;
				int count = 0;
				// Size is summed from newest to oldest and keeps growing after the limit is
				// passed, so the 33rd file, or the first file that pushes the total past 16 MiB,
				// is deleted along with every older file.
				for (File value : files) {
					total += value.length();
					count++;
					if (count > 32
						|| total > MAX_TOTAL
						|| System.currentTimeMillis() - value.lastModified() > TTL) {
						value.delete();
					}
				}
			} catch (Exception ignored) {}
		}
	}

	private File file(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256")
			.digest(key.getBytes(StandardCharsets.UTF_8));
		StringBuilder result = new StringBuilder();
		// Masking with 0xff prints each signed byte as two lowercase hex digits, giving a fixed
		// 64-character name for any key.
		for (byte value : digest) {
			result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
		}
		return new File(root, result + ".json");
	}
}
