/*
 * Reads this app's own version name and code from the package manager into a Snapshot, falling
 * back to an empty name and code 0 if the lookup throws.
 */
package com.talnotia.skazkanexus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class InstalledVersion {
    private InstalledVersion() {
    }

    public static Snapshot read(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.PackageInfoFlags.of(0)
            );
            long longCode = info.getLongVersionCode();
            // A long version code above Integer.MAX_VALUE is clamped to it so it fits an int.
            int code = longCode > Integer.MAX_VALUE
                    ? Integer.MAX_VALUE : (int) longCode;
            return new Snapshot(info.versionName, code);
        } catch (Exception ignored) {
            return new Snapshot("", 0);
        }
    }

    public static final class Snapshot {
        public final String name;
        public final int code;

        /**
         * A null name becomes empty and a negative code becomes 0.
         */
        Snapshot(String name, int code) {
            this.name = name == null ? "" : name;
            this.code = Math.max(0, code);
        }
    }
}
