package com.telbelia.sdk.mpos.bus;

import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

public class BusProvider {

    /**
     * One process-wide bus wrapping EventBus.getDefault(), shared by every caller.
     */
    private static final MainThreadBus bus = new MainThreadBus(EventBus.getDefault());

    public static MainThreadBus getBus() {
        return bus;
    }

    public static class MainThreadBus extends EventBus {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final EventBus delegate;

        public MainThreadBus(final EventBus bus) {
            if (bus == null) {
                throw new NullPointerException("bus must not be null");
            }
            delegate = bus;
        }

        /**
         * a and b always forward straight to the delegate on the calling thread.
         */
        @Override
        public void a(Object event) {
            delegate.a(event);
        }

        @Override
        public void b(Object event) {
            delegate.b(event);
        }

        /**
         * Only BusEvent instances sent off the main thread are re-posted to the main looper. That
         * delivery is asynchronous, so this call returns before subscribers run. Other events are
         * delivered synchronously on the caller's thread.
         */
        @Override
        public void c(final Object event) {
            if (Looper.myLooper() != Looper.getMainLooper() && (event instanceof BusEvent)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.c(event);
                    }
                });
            } else {
                delegate.c(event);
            }
        }

        /**
         * Same thread rule as c.
         */
        @Override
        public void d(final Object event) {
            if (Looper.myLooper() != Looper.getMainLooper() && (event instanceof BusEvent)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.d(event);
                    }
                });
            } else {
                delegate.d(event);
            }
        }
    }
}
