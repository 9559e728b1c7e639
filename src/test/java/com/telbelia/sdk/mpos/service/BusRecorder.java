package com.telbelia.sdk.mpos.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telbelia.sdk.mpos.bus.BusProvider;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/** Records every event posted on the SDK bus and runs the main looper while waiting for one. */
public class BusRecorder {

    public final List<Object> events = new ArrayList<>();

    public BusRecorder() {
        BusProvider.getBus().register(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        synchronized (events) {
            events.add(event);
        }
    }

    public void close() {
        BusProvider.getBus().unregister(this);
    }

    public <T> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        synchronized (events) {
            for (Object event : events) {
                if (type.isInstance(event)) {
                    found.add(type.cast(event));
                }
            }
        }
        return found;
    }

    /** Runs the main looper until an event of the type arrives; fails after 20 s. */
    public <T> T await(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<T> found = all(type);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No " + type.getSimpleName() + " on the bus; got " + events);
    }
}
