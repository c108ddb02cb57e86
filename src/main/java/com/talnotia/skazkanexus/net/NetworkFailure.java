/*
 * Decides whether a network failure is worth retrying by walking a throwable's cause chain.
 * Low-level socket and lookup errors count as connectivity failures. An IOException whose message
 * names HTTP 429 or a 5xx status also counts.
 */
package com.talnotia.skazkanexus.net;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public final class NetworkFailure {
    /**
     * Caps each walk at eight throwables, so a long or looping cause chain still ends.
     */
    private static final int MAX_CAUSE_DEPTH = 8;
    /**
     * Case-insensitive and matched against the whole message. "snapshot_http_503" matches because
     * "http_" is followed by 503 and then the end of the text. "snapshot_http_404" does not match.
     */
    private static final Pattern RETRYABLE_HTTP = Pattern.compile(
        "(?i).*(?:http[ _-]?)(429|5\\d\\d)(?:\\b|_).*", Pattern.DOTALL);

    private NetworkFailure() {}

    public static boolean isConnectivityFailure(Throwable failure) {
        Throwable current = failure;
        for (int depth = 0; current != null && depth < MAX_CAUSE_DEPTH; depth++, current = current.getCause()) {
            if (current instanceof UnknownHostException
                || current instanceof ConnectException
                || current instanceof NoRouteToHostException
                || current instanceof SocketTimeoutException
                || current instanceof EOFException
                || current instanceof SocketException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Connectivity types win first. Otherwise only an IOException in the first eight links whose
     * message carries a retryable HTTP code counts.
     */
    public static boolean shouldRetry(Throwable failure) {
        if (isConnectivityFailure(failure)) {
            return true;
        }
        Throwable current = failure;
        for (int depth = 0; current != null && depth < MAX_CAUSE_DEPTH; depth++, current = current.getCause()) {
            // The null check matters because Pattern.matcher rejects a null input.
            if (current instanceof IOException && current.getMessage() != null
                && RETRYABLE_HTTP.matcher(current.getMessage()).matches()) {
                return true;
            }
        }
        return false;
    }
}
