/*
 * Hands out one shared event bus that wraps the default greenrobot EventBus. Registration goes
 * straight to the wrapped bus. When a post comes from a thread other than the main thread and the
 * event is a BusEvent, delivery is moved onto the main looper; any other post is delivered on the
 * calling thread.
 */
package com.telbelia.sdk.mpos.bus;

import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

public class BusProvider {

    /**
     * Built once when the class loads and returned to all callers by getBus.
     */
    private static final MainThreadBus bus = new MainThreadBus(EventBus.getDefault());

    public static MainThreadBus getBus() {
        return bus;
    }

    public static class MainThreadBus extends EventBus {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final EventBus delegate;

        public MainThreadBus(final EventBus bus) {
            // Rejects null at once, before any call could use the wrapped bus.
            if (bus == null) {
                throw new NullPointerException("bus must not be null");
            }
            delegate = bus;
        }

        /**
         * register and unregister always forward straight to the delegate on the calling thread.
         */
        @Override
        public void register(Object subscriber) {
            delegate.register(subscriber);
        }

        @Override
        public void unregister(Object subscriber) {
            delegate.unregister(subscriber);
        }

        /**
         * Drops the sticky event of the given event's type, so that later subscribers no longer
         * receive it.
         */
        public void unregisterSticky(Object event) {
            delegate.removeStickyEvent(event.getClass());
        }

        @Override
        public void post(final Object event) {
            // Looper.myLooper() is null on a thread without a looper, which also counts as off the
            // main thread. A queued post returns before subscribers run, so it may be delivered
            // after a non-BusEvent posted later from the same thread.
            if (Looper.myLooper() != Looper.getMainLooper() && (event instanceof BusEvent)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.post(event);
                    }
                });
            } else {
                delegate.post(event);
            }
        }

        /**
         * Same thread rule as post.
         */
        @Override
        public void postSticky(final Object event) {
            if (Looper.myLooper() != Looper.getMainLooper() && (event instanceof BusEvent)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.postSticky(event);
                    }
                });
            } else {
                delegate.postSticky(event);
            }
        }
    }
}
