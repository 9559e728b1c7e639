/*
 * Holds no state of its own; the DefaultPasscodeLockPolicy keeps it all. Policy calls pass
 * straight through. Lifecycle events map as follows: pause marks the app backgrounded, resume
 * checks whether the lock has expired, and stop dismisses the old-password warning.
 */
package com.telbelia.mpos.security;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Forwards every policy call and every activity lifecycle callback to DefaultPasscodeLockPolicy. The
 * callbacks arrive only once this object is registered with the Application.
 */
public class LifecyclePasscodeLockPolicy extends PasscodeLockPolicy implements Application.ActivityLifecycleCallbacks {

    private final DefaultPasscodeLockPolicy delegate;

    public LifecyclePasscodeLockPolicy(DefaultPasscodeLockPolicy delegate) {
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

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The bundle is passed through as given; Android makes it non-null only when the activity
        // is being recreated.
        delegate.rememberActivity(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        delegate.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // This runs on every resume, including moves between the app's own screens, so each screen
        // asks the delegate whether the lock time has passed.
        delegate.lockIfExpired(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Android pauses the leaving activity before it resumes the next one, so this mark always
        // comes before the next lockIfExpired check.
        delegate.markBackgrounded(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stop comes once the activity is no longer visible, later than pause, so the warning
        // stays up while the screen is only partly covered.
        delegate.dismissOldPasswordWarning(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        delegate.onActivitySaved(activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        delegate.onActivityDestroyed(activity);
    }

}
