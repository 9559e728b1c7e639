/*
 * Implements the app's passcode lock: it stores a passcode as a hash, checks entered codes against
 * it, and decides when a returning activity must be covered by an unlock screen. A passcode is
 * salted, AES-encrypted with the stored key and IV, and then SHA-256 hashed, and verification
 * repeats the same chain and compares hex strings. Lock timing depends on lastActiveTime, which
 * markBackgrounded or markActive set and which lockIfExpired reads through shouldLock. Activity
 * events arrive through a helper chosen at construction; reset registers it and
 * unregisterCallbacks removes it.
 */
package com.telbelia.mpos.security;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.sdk.mpos.util.Log2;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;

import securetrading.mpos.trust.R;

public class DefaultPasscodeLockPolicy extends PasscodeLockPolicy {

    private static final String TAG = Log2.shortTagOf(DefaultPasscodeLockPolicy.class);

    /**
     * Forwards activity events back to this policy: an event-bus variant before API 14, an
     * Application lifecycle callback otherwise. reset and unregisterCallbacks cast or register it
     * using the same version test.
     */
    private final PasscodeLockPolicy lifecycleCallbacks;
    private final PasswordStore passwordStore;
    private Application application;
    private AlertDialog oldPasswordDialog;
    /**
     * Class of the first activity passed to rememberActivity; the old-password dialog is shown and
     * dismissed only for this class.
     */
    private Class<? extends Activity> mainActivityClass;
    /**
     * Time the app was last seen active; null means no grace period applies, so the next check
     * locks at once.
     */
    private Date lastActiveTime;

    public DefaultPasscodeLockPolicy(Application app) {
        this.application = app;
        this.passwordStore = PasswordStore.getInstance();
        this.lifecycleCallbacks = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new EventBusPasscodeLockPolicy(this) : new LifecyclePasscodeLockPolicy(this);
    }

    private void setFingerprintFlag(boolean enabled) throws GeneralSecurityException {
        passwordStore.saveFingerprintEnabled(enabled);
    }

    private String hashPassword(String password) throws GeneralSecurityException {
        // The order matters: salt with the stored salt, encrypt with the stored key and IV, then
        // hash. verifyPasscode repeats this chain, so changing any step or stored value makes
        // saved passcodes stop matching.
        return sha256(encryptPassword(saltPassword(password)));
    }

    private String sha256(String string) throws GeneralSecurityException {
        return CryptoUtils.sha256(string);
    }

    private String saltPassword(String password) {
        return PasswordStore.getInstance().addSalt(password);
    }

    private void storePassword(String password) throws GeneralSecurityException {
        passwordStore.savePasscode(password);
        // Registers the lifecycle helper now that a passcode exists, so locking takes effect right
        // away.
        reset();
    }

    private String encryptPassword(String password) throws GeneralSecurityException {
        return CryptoUtils.aesEncrypt(password, getSecretKey(), getIv());
    }

    /**
     * Removes the stored hash and stops listening for activity events, since nothing remains to
     * lock.
     */
    private void clearPassword() {
        passwordStore.clearPasscode();
        unregisterCallbacks();
    }

    private byte[] getSecretKey() {
        return passwordStore.getSecretKeyBytes();
    }

    private byte[] getIv() {
        return passwordStore.getIvBytes();
    }

    private boolean shouldLock() {
        if (!isLocked()) { // no point in carrying on if an PIN isn't set
            return false;
        } else if (lastActiveTime == null) { // if password is set, but lastActiveTime is null, lock straight away
            return true;
        } else {
            // Example: with mode 30, backgrounded at 10:00:00 and resumed at 10:00:45, the gap of
            // 45 is at least 30, so the app locks and the timestamp is cleared.
            int timeoutInSeconds = mode;
            mode = 1; // later checks use a one-second timeout
            if (Math.abs((int) (new Date().getTime() - lastActiveTime.getTime()) / 1000) >= timeoutInSeconds) {
                // Clearing the timestamp keeps the lock in force: until markBackgrounded or
                // markActive runs again, each check returns true at once.
                lastActiveTime = null;
                return true;
            }
            return false;
        }
    }

    @Override
    public void reset() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        if (isLocked()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                EventBusHelper.register(lifecycleCallbacks);
            } else {
                try {
                    // Removing the callback first avoids a duplicate registration when reset runs
                    // more than once; an IllegalArgumentException here is ignored.
                    application.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) lifecycleCallbacks);
                } catch (IllegalArgumentException ignored) {}
                application.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) lifecycleCallbacks);
            }
        }
    }

    @Override
    public void attachActivity(Activity activity) {
        Intent intent;
        // Picks the unlock screen from the stored fingerprint flag. NEW_TASK is needed because the
        // start goes through the Application rather than the activity.
        if (isFingerprintEnabled()) {
            intent = new Intent(activity.getApplicationContext(), FingerprintUnlockActivity.class);
        } else {
            intent = new Intent(activity.getApplicationContext(), PasscodeUnlockActivity.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplication().startActivity(intent);
    }

    public void rememberActivity(Activity activity, Bundle savedInstanceState) {
        // Only the first activity seen is kept; later activities never replace it.
        if (mainActivityClass == null) {
            mainActivityClass = activity.getClass();
        }
    }

    @Override
    public void setPasscodes(String[] passcodes) {
        super.setPasscodes(passcodes);
    }

    @Override
    public boolean verifyPasscode(String passcode) {
        try {
            String correct = "";
            // With no AES passcode stored, the raw input is compared with the empty string, so
            // only an empty entry matches.
            if (passwordStore.hasPasscode()) {
                correct = passwordStore.getPasscode();
                passcode = hashPassword(passcode);
            }
            // Case is ignored when matching the stored hex hash.
            return passcode.equalsIgnoreCase(correct);
        } catch (GeneralSecurityException e) {
            Log2.error(TAG, "Unable to verify stored password because " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean setFingerprintEnabled(boolean enable) {
        try {
            setFingerprintFlag(enable);
            return true;
        } catch (GeneralSecurityException e) {
            Log2.error(TAG, "Unable to store fingerprint setting because " + e.getMessage());
            return false;
        }
    }

    public void markBackgrounded(Activity activity) {
        // Unlock screens and classes listed in passcodes do not refresh lastActiveTime, so leaving
        // them does not restart the timeout.
        if (activity.getClass() == PasscodeUnlockActivity.class) {
            return;
        }
        if (activity.getClass() == FingerprintUnlockActivity.class) {
            return;
        }
        if (passcodes != null && Arrays.asList(passcodes).contains(activity.getClass().getName())) {
            return;
        }

        lastActiveTime = new Date();
    }

    public void onActivitySaved(Activity activity, Bundle outState) {
        // Required by implementation
    }

    public void onActivityDestroyed(Activity activity) {
        // Required by implementation
    }

    @Override
    public boolean isLocked() {
        // A leftover legacy passcode also counts, which keeps the lock and the warning dialog
        // active until clearPasswordKey removes it.
        return passwordStore.hasPasscode() || passwordStore.hasLegacyPasscode();
    }

    @Override
    public boolean savePasscode(String passcode) {
        // Null means turning the lock off: the hash is removed and the callbacks are unregistered.
        if (passcode == null) {
            clearPassword();
            return true;
        }

        try {
            String hashedPassword = hashPassword(passcode);
            storePassword(hashedPassword);
            return true;
        } catch (GeneralSecurityException e) {
            Log2.error(TAG, "Unable to store password because " + e.getMessage());
            return false;
        }
    }

    public void lockIfExpired(Activity activity) {
        // Unlock and management screens, and classes in passcodes, are exempt, so the lock screen
        // is never launched over itself or over a passcode change in progress.
        if (activity.getClass() == PasscodeUnlockActivity.class) {
            return;
        }
        if (activity.getClass() == PasscodeManagePasswordActivity.class) {
            return;
        }
        if (activity.getClass() == FingerprintUnlockActivity.class) {
            return;
        }
        if (activity.getClass() == FingerprintManageActivity.class) {
            return;
        }
        if (passcodes != null && Arrays.asList(passcodes).contains(activity.getClass().getName())) {
            return;
        }

        if (shouldLock()) {
            attachActivity(activity);
        }
    }

    @Override
    public boolean isFingerprintEnabled() {
        return passwordStore.isFingerprintEnabled();
    }

    @Override
    public void markActive() {
        // Restarts the timeout window from now, which also re-arms the timing after shouldLock has
        // cleared the timestamp.
        lastActiveTime = new Date();
    }

    public void onActivityStarted(Activity activity) {
        // Required by implementation
    }

    public void unregisterCallbacks() {
        // Returns early below API 11, as reset does, since nothing was registered there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        // Below API 14 the policy is unregistered from the bus instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                EventBusHelper.unregister(lifecycleCallbacks);
            } catch (IllegalArgumentException ignored) {}
        } else {
            application.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) lifecycleCallbacks);
        }
    }

    public void showOldPasswordWarning(final Activity activity) {
        // Shown only on the remembered main activity and only while a legacy passcode exists.
        if (mainActivityClass == activity.getClass() && passwordStore.hasLegacyPasscode()) {
            Log2.verbose(TAG, "Found old (MD5 encrypted) password. Showing info to the user");
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean newPassword = (which == DialogInterface.BUTTON_POSITIVE);
                    Log2.verbose(TAG, "Removing old (MD5 encrypted) password. " + (newPassword ? "Going to Settings to set new password" : "User cancelled this dialog"));
                    // Either button removes the legacy entry, so the dialog does not reappear; the
                    // positive button also opens the passcode preferences to set a new code.
                    passwordStore.clearPasswordKey();
                    if (newPassword) {
                        activity.startActivity(new Intent(activity, PasscodePreferencesActivity.class));
                    }
                }
            };
            // Because the dialog is not cancelable, the user must press a button, and that always
            // clears the legacy entry.
            oldPasswordDialog = new AlertDialog.Builder(activity).setTitle(R.string.dialog_warning_title)
                    .setMessage(R.string.found_old_password_warning)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setPositiveButton(R.string.mpin_id_title, listener)
                    .setCancelable(false)
                    .show();
        }
    }

    public void dismissOldPasswordWarning(Activity activity) {
        // The reference is dropped even when the activity differs, so a later call cannot dismiss
        // a dialog that belongs to another screen.
        if (mainActivityClass == activity.getClass() && oldPasswordDialog != null) {
            oldPasswordDialog.dismiss();
        }
        oldPasswordDialog = null;
    }

}
