package com.telbelia.mpos.security;

import android.app.Activity;

import com.telbelia.mpos.model.ActivityHolders;

import org.greenrobot.eventbus.Subscribe;

/**
 * Implementation of a lock policy which listens to eventbus events for activity lifecycle.
 *
 * This is the pre-api-level-14 version of the implementation. {@link LifecyclePasscodeLockPolicy}
 * is used with API 14 and above and listens using the lifecycle callbacks in the application.
 */
public class EventBusPasscodeLockPolicy extends PasscodeLockPolicy {

    /**
     * Every policy call is forwarded unchanged. This class adds only the EventBus subscriptions,
     * which fire only while it is registered on the bus.
     */
    private final DefaultPasscodeLockPolicy delegate;

    public EventBusPasscodeLockPolicy(DefaultPasscodeLockPolicy delegate) {
        this.delegate = delegate;
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    @Override
    public void attachActivity(Activity activity) {
        delegate.attachActivity(activity);
    }

    @Override
    public void setPasscodes(String[] passcodes) {
        delegate.setPasscodes(passcodes);
    }

    @Override
    public boolean verifyPasscode(String entered) {
        return delegate.verifyPasscode(entered);
    }

    @Override
    public boolean setFingerprintEnabled(boolean isEnabled) {
        return delegate.setFingerprintEnabled(isEnabled);
    }

    @Override
    public boolean isLocked() {
        return delegate.isLocked();
    }

    @Override
    public boolean savePasscode(String newPasscode) {
        return delegate.savePasscode(newPasscode);
    }

    @Override
    public boolean isFingerprintEnabled() {
        return delegate.isFingerprintEnabled();
    }

    @Override
    public void markActive() {
        delegate.markActive();
    }

    @Subscribe
    public void onActivityPause(ActivityHolders.ActivityWrapper activityWrapper) {
        // EventBus dispatches by parameter type. Pause uses ActivityWrapper and resume uses
        // ActivityRef, and these must match the types that are posted.
        delegate.markBackgrounded(activityWrapper.activity);
    }

    @Subscribe
    public void onActivityResume(ActivityHolders.ActivityRef activityWrapper) {
        // Same delegate calls as the lifecycle policy makes on pause and resume.
        delegate.lockIfExpired(activityWrapper.activity);
    }
}
