/*
 * An inclusive range of app version codes that a pack applies to; min above max is refused.
 */
package com.talnotia.skazka.runtime;

public record AppVersionRange(int minAppVersionCode, int maxAppVersionCode) {
    public AppVersionRange {
        if (minAppVersionCode > maxAppVersionCode) throw new IllegalArgumentException("app_version_range");
    }

    public boolean supports(int appVersionCode) {
        return appVersionCode >= minAppVersionCode && appVersionCode <= maxAppVersionCode;
    }
}
