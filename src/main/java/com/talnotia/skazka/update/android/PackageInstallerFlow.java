/*
 * Hands a verified APK to the Android package installer. launch refuses when this app may not
 * request installs, opens a full-install session for the manifest's package and size, streams the
 * file in and syncs it, and closes every stream before committing. The commit's result goes to
 * statusIntent as a mutable broadcast, so the installer can add its status and, when the user must
 * confirm, the confirmation intent. A session that fails before its commit is abandoned.
 */
package com.talnotia.skazka.update.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.talnotia.skazka.update.UpdateManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class PackageInstallerFlow {
    private PackageInstallerFlow() {
    }

    public static void launch(Activity activity, File apk, UpdateManifest manifest, Intent statusIntent)
            throws Exception {
        // The message names the permission, so AppUpdateInstaller.errorCode reports PERMISSION.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            throw new SecurityException("install_permission_not_allowed");
        }
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(manifest.packageName());
        params.setSize(manifest.size());
        int sessionId = installer.createSession(params);
        boolean committed = false;
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, manifest.size())) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                session.fsync(out);
            }
            // Both streams are closed here; the installer refuses a commit with files still open.
            PendingIntent status = PendingIntent.getBroadcast(activity, sessionId, statusIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(status.getIntentSender());
            committed = true;
        } finally {
            if (!committed) {
                installer.abandonSession(sessionId);
            }
        }
    }
}
