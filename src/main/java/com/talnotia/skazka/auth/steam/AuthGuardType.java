/*
 * Maps the numeric confirmation types found in Steam auth replies to constants and back.
 */
package com.talnotia.skazka.auth.steam;

public enum AuthGuardType {
    UNKNOWN(0),
    NONE(1),
    EMAIL_CODE(2),
    DEVICE_CODE(3),
    DEVICE_CONFIRMATION(4),
    EMAIL_CONFIRMATION(5),
    MACHINE_TOKEN(6),
    LEGACY_MACHINE_AUTH(7);

    public final int code;

    AuthGuardType(int code) {
        this.code = code;
    }

    /**
     * Any unlisted code, such as 99, yields UNKNOWN instead of throwing.
     */
    public static AuthGuardType fromCode(int code) {
        for (AuthGuardType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
