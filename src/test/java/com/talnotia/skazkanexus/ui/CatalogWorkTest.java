/*
 * Robolectric tests for CatalogWork, which runs submitted suppliers on another thread and hands
 * each value to a callback along with the owner Activity. Each test builds a fresh CatalogWork
 * around the Activity made in open() and records callback values in delivered. The tests check
 * that values arrive in order on the main looper and that a throwing task gets no callback. They
 * also check that cancel() drops queued, running and already-posted results while the instance
 * stays usable. Finally, they check that close() refuses later submissions, that a finishing owner
 * receives nothing, and that submit() returns false past MAX_PENDING.
 */
package com.talnotia.skazkanexus.ui;

import static com.talnotia.skazkanexus.PricesActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CatalogWorkTest {
    private Activity activity;
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<String> delivered = new ArrayList<>();

    @Before
    public void open() {
        // setup() takes the Activity through create, start and resume, so it is a live owner until
        // the last test calls finish() on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void deliversInOrderOnTheMainThreadAndSkipsFailedTasks() throws Exception {
        CatalogWork<Activity> work = new CatalogWork<>(activity);
        List<Boolean> onMain = new ArrayList<>();
        // submit returns true when the task is accepted; the callback gets the owner and the
        // supplier's value.
        assertTrue(work.submit(() -> "first", (owner, value) -> {
            onMain.add(Looper.myLooper() == Looper.getMainLooper() && owner == activity);
            delivered.add(value);
        }));
        // This supplier throws, so its callback must not run, and the later third task must still
        // be delivered.
        assertTrue(work.submit(() -> { throw new IllegalStateException("read failed"); },
                (owner, value) -> delivered.add("failure delivered")));
        assertTrue(work.submit(() -> "third", (owner, value) -> delivered.add(value)));

        until(() -> delivered.size() == 2);
        assertEquals(List.of("first", "third"), delivered);
        // A single true shows that the first callback ran on the main looper with the Activity as
        // its owner.
        assertEquals(List.of(true), onMain);
    }

    @Test
    public void cancelDropsQueuedAndRunningResultsAndStaysUsable() throws Exception {
        CatalogWork<Activity> work = new CatalogWork<>(activity);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch interrupted = new CountDownLatch(1);
        // The task sleeps so that cancel() finds it running, with "queued" submitted behind it. An
        // interrupt ends the sleep and still returns "running", which must then be dropped.
        work.submit(() -> {
            started.countDown();
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
            return "running";
        }, (owner, value) -> delivered.add(value));
        work.submit(() -> "queued", (owner, value) -> delivered.add(value));
        // Waiting for started makes sure cancel() hits a task that is already running, not only
        // queued ones.
        assertTrue(started.await(5, TimeUnit.SECONDS));

        work.cancel();

        // The interrupted latch proves that cancel() interrupted the running task's thread.
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        assertTrue(work.submit(() -> "after", (owner, value) -> delivered.add(value)));
        until(() -> delivered.contains("after"));
        // Exactly one entry shows that neither the interrupted task's "running" nor the queued
        // task reached a callback, and that work submitted after cancel() is delivered.
        assertEquals(List.of("after"), delivered);
    }

    @Test
    public void resultFinishedBeforeCancelIsStillDropped() throws Exception {
        CatalogWork<Activity> work = new CatalogWork<>(activity);
        CountDownLatch done = new CountDownLatch(1);
        work.submit(() -> "late", (owner, value) -> delivered.add(value));
        // The marker is counted down inside the second task, so once it fires "late" has finished
        // (tasks run in order, as the first test shows). The sleep gives the "late" result time to
        // be posted.
        work.submit(() -> { done.countDown(); return "marker"; }, (owner, value) -> { });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        Thread.sleep(50);

        // The result is already posted to the main thread; cancelling before it runs drops it.
        work.cancel();
        // Running every pending main-looper message here means an empty list shows the result was
        // dropped, not merely still waiting.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(delivered.isEmpty());
    }

    @Test
    public void closeIsFinalAndFinishingOwnersGetNothing() throws Exception {
        CatalogWork<Activity> closed = new CatalogWork<>(activity);
        CountDownLatch release = new CountDownLatch(1);
        // The task blocks on release, so close() happens while it is running. Releasing it
        // afterwards lets it return "closed", which must not be delivered.
        closed.submit(() -> { release.await(); return "closed"; }, (owner, value) -> delivered.add(value));
        closed.close();
        release.countDown();
        assertFalse(closed.submit(() -> "refused", (owner, value) -> delivered.add(value)));

        CatalogWork<Activity> finishing = new CatalogWork<>(activity);
        CountDownLatch ran = new CountDownLatch(1);
        // The owner is finishing before the task is submitted; the ran latch shows the task still
        // runs, but its callback must not.
        activity.finish();
        finishing.submit(() -> { ran.countDown(); return "finishing"; }, (owner, value) -> delivered.add(value));
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        // This one check covers both cases: neither the closed instance's "closed" nor the
        // finishing owner's "finishing" arrived.
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void refusesTasksPastThePendingLimit() throws Exception {
        CatalogWork<Activity> work = new CatalogWork<>(activity);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The held task keeps running while the MAX_PENDING submissions below are accepted; one
        // more submission is then refused.
        work.submit(() -> { started.countDown(); release.await(); return "held"; }, (owner, value) -> { });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < CatalogWork.MAX_PENDING; i++) {
            assertTrue(work.submit(() -> "queued", (owner, value) -> { }));
        }
        assertFalse(work.submit(() -> "over", (owner, value) -> { }));
        release.countDown();
        work.close();
    }
}
