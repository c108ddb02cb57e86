package com.talnotia.skazkanexus.steam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

/** The epoch rules that screens, services and ServiceAccountHandoff rely on. */
public class SessionBoundaryTest {
    @Test
    public void aChangeRetiresCapturedEpochsAndEndsOnTheNextEvenEpoch() {
        long before = SessionBoundary.epoch();
        assertEquals(0L, before & 1L);
        assertTrue(SessionBoundary.current(before));

        SessionBoundary.Change change = SessionBoundary.begin();
        assertFalse(SessionBoundary.current(before));
        assertFalse(SessionBoundary.current(SessionBoundary.epoch()));
        assertThrows(IllegalStateException.class, change::completedEpoch);

        change.close();
        change.close();
        long after = change.completedEpoch();
        assertEquals(before + 2L, after);
        assertEquals(after, SessionBoundary.epoch());
        assertTrue(SessionBoundary.current(after));
        assertFalse(SessionBoundary.current(before));
    }

    @Test
    public void overlappingChangesStayOpenUntilTheLastClosesAndEndPastEachCompletedEpoch() {
        long before = SessionBoundary.epoch();
        SessionBoundary.Change first = SessionBoundary.begin();
        SessionBoundary.Change second = SessionBoundary.begin();
        first.close();
        // Still inside the second change.
        assertFalse(SessionBoundary.current(SessionBoundary.epoch()));
        assertFalse(SessionBoundary.current(first.completedEpoch()));

        SessionBoundary.Change third = SessionBoundary.begin();
        second.close();
        third.close();
        long end = SessionBoundary.epoch();
        assertTrue(SessionBoundary.current(end));
        assertEquals(0L, end & 1L);
        assertTrue(end > first.completedEpoch());
        assertEquals(end, second.completedEpoch());
        assertEquals(end, third.completedEpoch());
        assertTrue(end > before);
    }

    @Test
    public void observersHearEachBeginAndEachEndingCloseUntilUnregistered() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        AtomicInteger currentWhenCalled = new AtomicInteger();
        AutoCloseable registration = SessionBoundary.observe(() -> {
            calls.incrementAndGet();
            if (SessionBoundary.current(SessionBoundary.epoch())) currentWhenCalled.incrementAndGet();
        });
        SessionBoundary.Change outer = SessionBoundary.begin();
        SessionBoundary.Change inner = SessionBoundary.begin();
        inner.close();
        outer.close();
        // Two begins and the one close that ended the transition; only that one saw it stable.
        assertEquals(3, calls.get());
        assertEquals(1, currentWhenCalled.get());

        registration.close();
        registration.close();
        SessionBoundary.begin().close();
        assertEquals(3, calls.get());
    }
}
