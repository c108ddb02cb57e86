/*
 * The app-update screen, opened from Settings. It shows the installed version, the update channel
 * assigned to this device, the release on offer and the device id (with a copy button), and the
 * three automation switches, which are stored at once in the "skazka-update" preferences and
 * reschedule the background check. Check asks the managed-release service again through
 * RuntimeControl; install downloads the offered release, checks its SHA-256 and hands it to the
 * package installer through AppUpdateInstaller. Both run as AppMutationWork jobs, so a recreated
 * screen picks up their result. After a hand-off, the result UpdateInstallReceiver stored is shown
 * once it is newer than the hand-off.
 */
package com.talnotia.skazkanexus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotia.skazka.nodeidentity.NodeIdentityCore;
import com.talnotia.skazka.update.android.UpdatePresentation;
import com.talnotia.skazka.websurface.SkazkaWebSurface;
import com.talnotia.skazkanexus.ui.AppMutationWork;
import com.talnotia.skazkanexus.ui.ThemePreferences;
import com.talnotia.skazkanexus.update.AppUpdateInstaller;
import com.talnotia.skazkanexus.update.ReleaseChannel;
import com.talnotia.skazkanexus.update.RuntimeControl;

public final class UpdateActivity extends BaseActivity {
    private static final String CHECK = "update:check";
    private static final String INSTALL = "update:install";

    private RuntimeControl runtime;
    private AppMutationWork<UpdateActivity> checkWork;
    private AppMutationWork<UpdateActivity> installWork;
    private TextView status;
    private Button check;
    private Button install;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        runtime = new RuntimeControl(this);
        checkWork = new AppMutationWork<>(this);
        installWork = new AppMutationWork<>(this);
        status = findViewById(R.id.updateStatus);
        check = findViewById(R.id.updateCheck);
        install = findViewById(R.id.updateInstall);
        ((TextView) findViewById(R.id.updateTitle)).setText(R.string.nexus_update_title);
        findViewById(R.id.updateBack).setOnClickListener(v -> finish());
        check.setOnClickListener(v -> check());
        install.setOnClickListener(v -> install());
        findViewById(R.id.updateCopyNode).setOnClickListener(v -> copyNode());
        findViewById(R.id.updateReleases).setOnClickListener(v -> openReleases());
        bindSwitch(R.id.updateAutoCheck, "autoCheck", true);
        bindSwitch(R.id.updateAutoDownload, "autoDownload", false);
        bindSwitch(R.id.updateAutoPromptInstall, "autoPrompt", false);
        ((TextView) findViewById(R.id.updateNodeId)).setText(line(R.string.update_node_id,
                NodeIdentityCore.nodeRef(this), R.string.update_node_value));
    }

    @Override protected void onResume() {
        super.onResume();
        // Read again on every resume, so an install or a check made elsewhere shows on return.
        bindRelease();
        status.setText(releaseStatus());
        checkWork.observe(CHECK, UpdateActivity::onCheck);
        installWork.observe(INSTALL, UpdateActivity::onInstall);
    }

    @Override protected void onStop() {
        checkWork.detach();
        installWork.detach();
        super.onStop();
    }

    @Override protected void onDestroy() {
        checkWork.close();
        installWork.close();
        super.onDestroy();
    }

    /** The checked state is set before the listener, so showing the stored value writes nothing. */
    private void bindSwitch(int id, String key, boolean fallback) {
        SharedPreferences prefs = getSharedPreferences("skazka-update", MODE_PRIVATE);
        Switch toggle = findViewById(id);
        toggle.setChecked(prefs.getBoolean(key, fallback));
        toggle.setOnCheckedChangeListener((button, checked) -> {
            prefs.edit().putBoolean(key, checked).apply();
            NexusApplication.scheduleUpdates(this);
        });
    }

    private void bindRelease() {
        InstalledVersion.Snapshot installed = InstalledVersion.read(this);
        ((TextView) findViewById(R.id.updateCurrent)).setText(line(R.string.update_current_label,
                installed.name.isBlank() ? "" : installed.name + " (" + installed.code + ")",
                R.string.update_current_value));
        ReleaseChannel release = runtime.releaseChannel();
        boolean newer = release != null && release.currentCode > installed.code;
        ((TextView) findViewById(R.id.updateAvailable)).setText(line(R.string.update_available_label,
                newer ? release.currentVersion + " (" + release.currentCode + ")" : "",
                R.string.update_available_value));
        ((TextView) findViewById(R.id.updateChannel)).setText(line(R.string.update_channel,
                channelLabel(runtime.assignedUpdateChannel()), R.string.update_channel_value));
        // Public stable releases are the updater's own; this screen installs managed ones only.
        install.setEnabled(newer && runtime.updateEligible() && !NexusApplication.publicUpdates(this)
                && !AppMutationWork.running(INSTALL));
    }

    private String releaseStatus() {
        ReleaseChannel release = runtime.releaseChannel();
        if (release == null) return getString(R.string.update_no_release);
        if (release.currentCode <= InstalledVersion.read(this).code) return getString(R.string.update_latest);
        if (!runtime.updateEligible()) return getString(R.string.nexus_update_rollout_pending);
        return getString(R.string.update_available);
    }

    private String channelLabel(String channel) {
        switch (channel) {
            case "stable":
                return getString(R.string.update_channel_stable);
            case "preview":
                return getString(R.string.update_channel_preview);
            case "private-test":
                return getString(R.string.update_channel_private_test);
            default:
                return "";
        }
    }

    /** "Label: value", with the fallback text when the value is empty. */
    private String line(int label, String value, int fallback) {
        return getString(label) + ": " + (value.isEmpty() ? getString(fallback) : value);
    }

    private void check() {
        // The result says whether the stored release changed; either way bindRelease shows it.
        if (!checkWork.start(CHECK, () -> runtime.refreshAssignedUpdateChannel())) {
            status.setText(R.string.update_busy);
        }
    }

    private void onCheck(AppMutationWork.State state) {
        check.setEnabled(!state.busy);
        if (state.busy) {
            status.setText(R.string.update_checking_progress);
        } else if (state.failed) {
            status.setText(R.string.update_check_failed);
        } else if (state.value != null) {
            bindRelease();
            status.setText(releaseStatus());
        }
    }

    private void install() {
        ReleaseChannel release = runtime.releaseChannel();
        // The job returns the hand-off time on success and AppUpdateInstaller's error code on
        // failure, so onInstall can tell them apart.
        if (!installWork.start(INSTALL, () -> {
            try {
                AppUpdateInstaller.downloadAndInstall(this, release, (stage, percent) ->
                        runOnUiThread(() -> status.setText("install".equals(stage)
                                ? R.string.update_installing : R.string.update_status_downloading)));
                return System.currentTimeMillis();
            } catch (Exception e) {
                return AppUpdateInstaller.errorCode(e);
            }
        })) {
            status.setText(R.string.update_busy);
        }
        install.setEnabled(false);
    }

    private void onInstall(AppMutationWork.State state) {
        if (state.busy) {
            install.setEnabled(false);
            status.setText(R.string.update_downloading);
        } else if (state.value instanceof Long) {
            bindRelease();
            status.setText(installerResult((Long) state.value));
        } else if (state.value instanceof String) {
            bindRelease();
            String code = (String) state.value;
            status.setText("PERMISSION".equals(code) ? R.string.update_allow_install_help
                    : "NETWORK".equals(code) ? R.string.update_access_unavailable
                    : R.string.update_install_failed);
        }
    }

    /** The installer's stored answer once it is newer than the hand-off, else "waiting". */
    private String installerResult(long handedAt) {
        SharedPreferences result = getSharedPreferences("update-status-v1", MODE_PRIVATE);
        if (result.getLong("updated_at", 0L) < handedAt) return getString(R.string.update_install_waiting);
        int code = result.getInt("status", PackageInstaller.STATUS_FAILURE);
        if (code == PackageInstaller.STATUS_SUCCESS) return getString(R.string.update_install_success);
        if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) return getString(R.string.update_waiting_installer);
        String message = result.getString("message", null);
        return message == null || message.isBlank() ? getString(R.string.update_install_failed)
                : getString(R.string.update_install_failed_detail) + " " + message;
    }

    private void copyNode() {
        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(
                getString(R.string.update_node_id), NodeIdentityCore.nodeRef(this)));
        Toast.makeText(this, R.string.update_node_copied, Toast.LENGTH_SHORT).show();
    }

    private void openReleases() {
        Uri releases = Uri.parse(((UpdatePresentation) getApplication()).updateConfiguration().assetRoot());
        // As in Settings, a page that cannot open becomes a toast instead of escaping the click.
        try {
            SkazkaWebSurface.openHttps(this, releases, ThemePreferences.palette(this).primaryStrong,
                    ThemePreferences.palette(this).background);
        } catch (RuntimeException ignored) {
            Toast.makeText(this, R.string.common_sync_failed, Toast.LENGTH_LONG).show();
        }
    }
}
