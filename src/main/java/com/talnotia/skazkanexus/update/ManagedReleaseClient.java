/*
 * Fetches the managed release descriptor over HTTPS, checks it and stores it, then tells the
 * caller whether it differs from the copy already stored. The request runs under a
 * RefreshDeadline: the connection is registered with it, its timeouts come from it, and check is
 * called between each network and storage step. The body is read with a size cap and parsed as a
 * ReleaseChannel. It replaces the stored copy only for a known channel.
 */
package com.talnotia.skazkanexus.update;

import android.content.Context;
import android.os.Build;

import com.talnotia.skazka.nodeidentity.NodeIdentityCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class ManagedReleaseClient {
    private static final String ENDPOINT = "https://update-core.example/api/update/skazka-nexus";
    private static final int MAX_BYTES = 32 * 1024;

    private ManagedReleaseClient() {}

    /**
     * Overload that creates its own RefreshDeadline, which try-with-resources closes when the call
     * returns or throws.
     */
    static boolean refresh(Context context) throws Exception {
        try (RefreshDeadline deadline = new RefreshDeadline()) {
            return refresh(context, deadline);
        }
    }

    static boolean refresh(Context context, RefreshDeadline deadline) throws Exception {
        deadline.check();
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(ENDPOINT).openConnection();
        try {
            // Registered before any setup and unregistered in finally, before disconnect, whatever
            // the outcome.
            deadline.opened(connection);
            // Timeouts come from deadline.timeout, with 8 s and 12 s as its inputs.
            connection.setConnectTimeout(deadline.timeout(8_000));
            connection.setReadTimeout(deadline.timeout(12_000));
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx status fails below with its code, for example
            // managed_update_http_302.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "text/plain");
            connection.setRequestProperty("User-Agent", "SkazkaNexus-ManagedUpdater/1");
            connection.setRequestProperty("X-Skazka-Client", "skazka-nexus");
            connection.setRequestProperty("X-Skazka-Package", context.getPackageName());
            connection.setRequestProperty("X-Skazka-App-Version", "0.8.85");
            connection.setRequestProperty("X-Skazka-App-Code", Integer.toString(95));
            connection.setRequestProperty("X-Skazka-Android-Api", Integer.toString(Build.VERSION.SDK_INT));
            connection.setRequestProperty("X-Skazka-Node-Core",
                    Integer.toString(NodeIdentityCore.coreVersion()));
            deadline.check();
            // Called after all headers are set and before the response is requested.
            NodeIdentityCore.authorizeConnection(context, connection);
            deadline.check();
            int http = connection.getResponseCode();
            deadline.check();
            if (http != 200) {
                throw new IOException("managed_update_http_" + http);
            }
            byte[] raw = readLimited(connection.getInputStream(), deadline);
            ReleaseChannel channel = ReleaseChannel.parse(raw);
            // Only the stable, preview and private-test channels are accepted. Any other channel
            // throws before the stored copy is touched.
            if (!"stable".equals(channel.channel)
                    && !"preview".equals(channel.channel)
                    && !"private-test".equals(channel.channel)) {
                throw new SecurityException("managed_update_channel_invalid");
            }
            // Loaded before saving, so the new descriptor can be compared with the old one.
            ReleaseChannel previous = ManagedReleaseStore.load(context);
            deadline.check();
            // Saved even when nothing changed. The result is true when there was no earlier copy,
            // or when the current code, the hash (compared ignoring case) or the channel differs.
            ManagedReleaseStore.save(context, raw);
            return previous == null
                    || previous.currentCode != channel.currentCode
                    || !previous.currentSha256.equalsIgnoreCase(channel.currentSha256)
                    || !previous.channel.equals(channel.channel);
        } finally {
            deadline.closed(connection);
            connection.disconnect();
        }
    }

    /**
     * Closes the stream and fails as soon as the total would pass 32 KiB. With 32,000 bytes held,
     * a further 2,048-byte read makes 34,048 > 32,768, so it throws before writing and the output
     * never exceeds MAX_BYTES.
     */
    private static byte[] readLimited(InputStream input, RefreshDeadline deadline) throws Exception {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = source.read(buffer)) >= 0) {
                deadline.check();
                if (output.size() + read > MAX_BYTES) {
                    throw new IOException("managed_update_descriptor_too_large");
                }
                output.write(buffer, 0, read);
            }
            deadline.check();
            return output.toByteArray();
        }
    }
}
