/*
 * Helpers that R8 backports call from desugared code: closing an AutoCloseable, a record's
 * toString ("Name[a=1, b=2]" from the component names joined by ';'), and a record's hashCode
 * over its components in order.
 */
package com.talnotia.skazka.update;

import java.util.Objects;

public final class UpdateManifest$0 {
    private UpdateManifest$0() {}

    public static void m(AutoCloseable resource) throws Exception {
        resource.close();
    }

    public static String m(Object[] values, Class<?> recordClass, String names) {
        StringBuilder out = new StringBuilder(recordClass.getSimpleName()).append('[');
        String[] parts = names.isEmpty() ? new String[0] : names.split(";");
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                out.append(", ");
            }
            out.append(parts[i]).append('=').append(String.valueOf(values[i]));
        }
        return out.append(']').toString();
    }

    public static int m(Object... values) {
        int hash = 0;
        for (Object value : values) {
            hash = 31 * hash + Objects.hashCode(value);
        }
        return hash;
    }
}
