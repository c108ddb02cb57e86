/*
 * Handles the result broadcast from a package-installer session. If the installer needs the user
 * to confirm, it opens the confirmation screen. In every case it stores the latest status code,
 * message and receive time in private preferences.
 */
package com.talnotia.skazkanexus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALL_STATUS = "com.talnotia.skazkanexus.action.UPDATE_INSTALL_STATUS";
    private static final String STATUS_PREFS = "update-status-v1";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_INSTALL_STATUS.equals(intent.getAction())) {
            return;
        }
        // A broadcast without a status extra is recorded as STATUS_FAILURE.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (confirm != null) {
                // The receiver's context is not an activity, so starting one from it needs
                // NEW_TASK.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
        }
        // Record the latest install status and its message.
        context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE).edit()
                .putInt("status", status)
                .putString("message", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
                .putLong("updated_at", System.currentTimeMillis())
                .apply();
    }
}
