package com.telbelia.mpos.security;

import android.app.Activity;

/**
 * Passcode Lock Policy
 * <p>
 * This is used to define rules for when passcode unlock should be prompted, or to define what the
 * passcodes should be
 */
public abstract class PasscodeLockPolicy {

    /**
     * The mode in which the policy applied.
     */
    protected int mode = 1;

    /**
     * The passcode(s) that are in use
     */
    protected String[] passcodes = {};

    public abstract void attachActivity(Activity activity);

    /**
     * Set the passcodes to be used to verify passcode entry
     *
     * @param passcodes the passcodes in use
     */
    public void setPasscodes(String[] passcodes) {
        // The policies shown here override this and forward to their delegate, so for them this
        // field is not updated.
        this.passcodes = passcodes;
    }

    public abstract boolean verifyPasscode(String entered);

    /**
     * The disable flow passes null, so implementations must accept it.
     */
    public abstract boolean savePasscode(String newPasscode);

    public abstract boolean setFingerprintEnabled(boolean isEnabled);

    public abstract boolean isLocked();

    public abstract boolean isFingerprintEnabled();

    public abstract void markActive();

    public abstract void reset();
}
