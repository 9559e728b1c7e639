/*
 * Static wrappers around the shared bus obtained from BusProvider. Registration calls pass
 * straight through to the bus. The two posting methods catch bus and argument errors, so a failed
 * delivery does not reach the caller. Outside production builds the caught error's message is
 * logged; in production it is dropped without a trace.
 */
package com.telbelia.mpos.eventbus;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.profile.BuildType;

import org.greenrobot.eventbus.EventBusException;

import com.telbelia.sdk.mpos.bus.BusProvider;
import com.telbelia.sdk.mpos.util.Log2;

public class EventBusHelper extends BusProvider {

    private static final String tag = Log2.shortTagOf(EventBusHelper.class);

    public static void register(Object subscriber) {
        getBus().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        getBus().unregister(subscriber);
    }

    public static void unregisterSticky(Object subscriber) {
        getBus().unregisterSticky(subscriber);
    }

    /**
     * Both catch blocks do the same thing: they log the message only when the app profile is not a
     * production build.
     */
    public static void post(Object event) {
        try {
            getBus().post(event);
        } catch (EventBusException e) {
            if (SmartPosApp.getProfile().buildType != BuildType.PRODUCTION) {
                Log2.error(tag, e.getMessage());
            }
        } catch (IllegalArgumentException e) {
            if (SmartPosApp.getProfile().buildType != BuildType.PRODUCTION) {
                Log2.error(tag, e.getMessage());
            }
        }
    }

    /**
     * Uses the bus's sticky post, with the same error handling as post.
     */
    public static void postSticky(Object event) {
        try {
            getBus().postSticky(event);
        } catch (EventBusException e) {
            if (SmartPosApp.getProfile().buildType != BuildType.PRODUCTION) {
                Log2.error(tag, e.getMessage());
            }
        } catch (IllegalArgumentException e) {
            if (SmartPosApp.getProfile().buildType != BuildType.PRODUCTION) {
                Log2.error(tag, e.getMessage());
            }
        }
    }
}
