/*
 * Shows the local diagnostics queue size, whether remote receiving is allowed and the last
 * successful upload, and lets the user toggle extended diagnostics or flush the queue at once.
 * refresh re-reads Observability.snapshot on create, resume, toggle and after every send, so the
 * views follow stored state. While a flush is pending, the sending flag keeps the progress text
 * and blocks a second request.
 */
package com.talnotia.skazkanexus;

import android.os.Bundle;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public final class DataDiagnosticsActivity extends BaseActivity {
    private Switch extended;
    private TextView status;
    private TextView lastSuccess;
    private Button send;
    /**
     * While true, sendPending returns early and refresh leaves the status text alone.
     */
    private volatile boolean sending;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_data_diagnostics);
        findViewById(R.id.diagnosticsBack).setOnClickListener(view -> finish());
        extended = findViewById(R.id.extendedDiagnostics);
        status = findViewById(R.id.observabilityStatus);
        lastSuccess = findViewById(R.id.diagnosticsLastSuccess);
        send = findViewById(R.id.sendDiagnostics);
        extended.setChecked(Observability.extended(this));
        // The choice is stored at once; refresh then reads the stored value back and flips the
        // switch if the two differ.
        extended.setOnCheckedChangeListener((button, enabled) -> {
            Observability.setExtended(this, enabled);
            refresh();
        });
        send.setOnClickListener(view -> sendPending());
        refresh();
    }

    @Override protected void onResume() {
        super.onResume();
        refresh();
    }

    private void sendPending() {
        if (sending) return;
        sending = true;
        send.setEnabled(false);
        status.setText(R.string.diagnostics_send_in_progress);
        // Updates run on the UI thread. refresh comes before the result text because, with sending
        // already false, it rewrites the status line, and the result text must replace that.
        Observability.flushNow(this, result -> runOnUiThread(() -> {
            sending = false;
            send.setEnabled(true);
            refresh();
            status.setText(result.success()
                    ? getString(R.string.diagnostics_send_success,
                    result.sent, result.stored, result.dropped, result.remaining)
                    : getString(R.string.diagnostics_send_failed,
                    friendlyFailure(result.error), result.remaining));
        }));
    }

    private void refresh() {
        Observability.Snapshot value = Observability.snapshot(this);
        // setChecked here fires the change listener, which stores the same value and refreshes
        // again.
        if (extended.isChecked() != value.extended) extended.setChecked(value.extended);
        ((TextView) findViewById(R.id.diagnosticsQueueValue))
                .setText(Integer.toString(value.queued));
        ((TextView) findViewById(R.id.diagnosticsReceiveValue)).setText(value.remote
                ? R.string.diagnostics_receive_ok
                : R.string.diagnostics_receive_paused);
        // lastSuccessAt is treated as epoch milliseconds; zero or less shows the "none" text.
        lastSuccess.setText(value.lastSuccessAt > 0
                ? getString(R.string.diagnostics_last_success,
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(new Date(value.lastSuccessAt)))
                : getString(R.string.diagnostics_last_success_none));
        if (!sending) {
            status.setText(getString(R.string.observability_status,
                    Integer.toString(value.queued),
                    value.remote ? getString(R.string.observability_allowed)
                            : getString(R.string.observability_paused),
                    value.remoteExtended ? getString(R.string.observability_allowed)
                            : getString(R.string.observability_paused)));
        }
    }

    /**
     * Matches substrings in order and the first match wins. For example, "http_401" gives the
     * device verification text, "SocketTimeoutException" gives the network text, and null becomes
     * empty and falls through to the generic server message.
     */
    private String friendlyFailure(String code) {
        String value = code == null ? "" : code;
        if (value.contains("observability_field_not_allowed")) {
            return getString(R.string.diagnostics_error_legacy_queue);
        }
        if (value.contains("http_401") || value.contains("node_auth")) {
            return getString(R.string.diagnostics_error_device_verification);
        }
        if (value.contains("http_429")) return getString(R.string.diagnostics_error_rate_limit);
        if (value.contains("UnknownHost") || value.contains("Connect")
                || value.contains("SocketTimeout") || value.contains("SSL")) {
            return getString(R.string.diagnostics_error_network);
        }
        if (value.contains("remote_disabled")) return getString(R.string.diagnostics_error_paused);
        return getString(R.string.diagnostics_error_server);
    }
}
