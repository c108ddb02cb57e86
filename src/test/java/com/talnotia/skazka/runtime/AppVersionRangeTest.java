/*
 * Tests that AppVersionRange includes both of its bounds, refuses codes outside them, and rejects
 * a minimum above its maximum when built.
 */
package com.talnotia.skazka.runtime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppVersionRangeTest {
    @Test
    public void boundsAreInclusiveAndAReversedRangeIsRefused() {
        AppVersionRange range = new AppVersionRange(90, 95);
        assertTrue(range.supports(90));
        assertTrue(range.supports(95));
        assertFalse(range.supports(89));
        assertFalse(range.supports(96));
        // A minimum one above the maximum throws when the range is built.
        assertThrows(IllegalArgumentException.class, () -> new AppVersionRange(96, 95));
    }
}
