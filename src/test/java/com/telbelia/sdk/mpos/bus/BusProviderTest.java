/*
 * Checks the bus handed out by BusProvider.getBus(), which every call here fetches again, so the
 * tests only pass if each call reaches the same bus. One subscriber records each Ping's text and
 * the thread it ran on. The tests cover plain delivery, sticky replay on registration, and a post
 * from a worker thread that is held until the main looper runs. tearDown unregisters the
 * subscriber and removes any sticky Ping, so no test sees an event left by another.
 */
package com.telbelia.sdk.mpos.bus;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's bus: subscribers registered through it receive what is posted through it, sticky
 * events reach later subscribers until removed, and bus events sent off the main thread arrive on
 * the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class BusProviderTest {

    /**
     * Implements BusEvent so the main-thread delivery rule checked by the last test applies to it.
     */
    public static class Ping implements BusEvent {
        final String text;

        Ping(String text) {
            this.text = text;
        }
    }

    public static class Subscriber {
        final List<String> received = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();

        /**
         * Because the handler is sticky, registering delivers any stored sticky Ping at once;
         * ordinary posts still arrive as usual.
         */
        @Subscribe(sticky = true)
        public void onPing(Ping ping) {
            received.add(ping.text);
            // Kept so the last test can compare the delivering thread with the test's own thread.
            threads.add(Thread.currentThread());
        }
    }

    private final Subscriber subscriber = new Subscriber();

    @After
    public void tearDown() {
        BusProvider.getBus().unregister(subscriber);
        // The removal uses a fresh Ping whose text plays no part. The second test relies on this
        // clearing the stored Ping("kept") all the same.
        BusProvider.getBus().unregisterSticky(new Ping(""));
    }

    @Test
    public void postReachesRegisteredSubscriberOnly() {
        BusProvider.getBus().register(subscriber);
        BusProvider.getBus().post(new Ping("a"));
        BusProvider.getBus().unregister(subscriber);
        // Sent after unregistering, so it must not be recorded; that is why only "a" is expected.
        BusProvider.getBus().post(new Ping("b"));

        assertEquals(List.of("a"), subscriber.received);
    }

    @Test
    public void stickyEventReachesLaterSubscriberUntilRemoved() {
        BusProvider.getBus().postSticky(new Ping("kept"));
        BusProvider.getBus().register(subscriber);
        // Registration alone has already delivered the stored event, with no further post.
        assertEquals(List.of("kept"), subscriber.received);

        BusProvider.getBus().unregister(subscriber);
        // After the sticky Ping is removed, a newly registered subscriber must receive nothing.
        BusProvider.getBus().unregisterSticky(new Ping(""));
        Subscriber later = new Subscriber();
        BusProvider.getBus().register(later);
        assertTrue(later.received.isEmpty());
        BusProvider.getBus().unregister(later);
    }

    @Test
    public void busEventFromWorkerThreadIsDeliveredOnMainThread() throws InterruptedException {
        BusProvider.getBus().register(subscriber);
        Thread worker = new Thread(() -> BusProvider.getBus().post(new Ping("from worker")));
        worker.start();
        worker.join();
        // join has returned, yet nothing is recorded: the post from the worker was queued for the
        // main thread and not delivered on the worker.
        assertTrue(subscriber.received.isEmpty());

        // Robolectric's main looper runs only when idled, so this is the point where the queued
        // delivery runs.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("from worker"), subscriber.received);
        // Under Robolectric the test thread is the main thread, so equality shows the delivery
        // happened on the main thread.
        assertEquals(Thread.currentThread(), subscriber.threads.get(0));
    }
}
