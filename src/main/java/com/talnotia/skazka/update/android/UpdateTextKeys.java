/*
 * The updater's text keys: each key is the name of one bundled update_* string resource in this
 * package's R, so resource answers its id and throws IllegalArgumentException for any other
 * name. maxLength bounds remote text for a key: help and detail paragraphs may run to 600
 * characters, every other label, status or button text to 160.
 */
package com.talnotia.skazka.update.android;

import java.util.regex.Pattern;

public final class UpdateTextKeys {
    private static final Pattern KEY = Pattern.compile("update_[a-z0-9_]{1,64}");

    private UpdateTextKeys() {
    }

    public static int resource(String key) {
        if (key == null || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Unknown updater text key: " + key);
        }
        try {
            return R.string.class.getField(key).getInt(null);
        } catch (ReflectiveOperationException unknown) {
            throw new IllegalArgumentException("Unknown updater text key: " + key);
        }
    }

    public static int maxLength(String key) {
        resource(key);
        return key.endsWith("_help") || key.endsWith("_detail") ? 600 : 160;
    }
}
