package com.telbelia.mpos.security;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import securetrading.mpos.trust.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: a PIN typed twice on the keyboard is stored through the lock policy, a different second
 * entry is refused, and the stored PIN then verifies; changing and disabling it need the current
 * PIN; a screen that is not exempt from the lock asks for the PIN after a pause.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeManagePasswordActivityTest {

    private static final int[] DIGITS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    private static PasscodeManagePasswordActivity start(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasscodeManagePasswordActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, String pin) {
        for (char c : pin.toCharArray()) {
            activity.findViewById(DIGITS[c - '0']).performClick();
            // The keyboard ignores further taps until the main thread has run once.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void pinEnteredTwiceIsSavedAndVerifies() {
        PasscodeManagePasswordActivity activity = start(0);
        type(activity, "1234");
        type(activity, "1234");

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        PasscodeLockPolicy policy = PasscodeLockManager.getInstance().getPasscodeLockPolicy();
        assertTrue(policy.verifyPasscode("1234"));
        assertFalse(policy.verifyPasscode("4321"));
    }

    @Test
    public void mismatchedSecondEntryStartsOver() {
        PasscodeManagePasswordActivity activity = start(0);
        type(activity, "1234");
        type(activity, "9999");

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.passcode_enter_passcode), activity.topMessage.getText().toString());
    }

    @Test
    public void pinIsChangedAndDisabledOnlyWithTheCurrentPin() {
        PasscodeLockPolicy policy = PasscodeLockManager.getInstance().getPasscodeLockPolicy();
        assertTrue(policy.savePasscode("1234"));

        PasscodeManagePasswordActivity change = start(2);
        type(change, "1234");
        type(change, "5678");
        type(change, "5678");
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertTrue(policy.verifyPasscode("5678"));
        assertFalse(policy.verifyPasscode("1234"));

        PasscodeManagePasswordActivity disable = start(1);
        type(disable, "1234");
        assertFalse(disable.isFinishing());
        type(disable, "5678");
        assertEquals(Activity.RESULT_OK, shadowOf(disable).getResultCode());
        assertFalse(policy.isLocked());
    }

    @Test
    public void lockedScreenAsksForThePinAfterAPause() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(PasscodeLockManager.getInstance().getPasscodeLockPolicy().savePasscode("1234"));
        // the passcode settings are not exempt from the lock: with a PIN and no activity yet they ask at once
        ActivityController<PasscodePreferencesActivity> screen = Robolectric.buildActivity(PasscodePreferencesActivity.class).setup();
        Intent unlock = nextUnlock(app);
        assertEquals(PasscodeUnlockActivity.class.getName(), unlock.getComponent().getClassName());

        screen.pause();
        PasscodeUnlockActivity unlockScreen = Robolectric.buildActivity(PasscodeUnlockActivity.class, unlock).setup().get();
        type(unlockScreen, "9999");
        assertFalse(unlockScreen.isFinishing());
        // typing takes longer than the lock timeout (one second)
        Thread.sleep(1100);
        type(unlockScreen, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(unlockScreen).getResultCode());
        screen.resume();
        assertEquals(null, nextUnlock(app));

        screen.pause();
        Thread.sleep(1100);
        screen.resume();
        assertEquals(PasscodeUnlockActivity.class.getName(), nextUnlock(app).getComponent().getClassName());
    }

    /** The next unlock screen started from the application, or null. */
    private static Intent nextUnlock(Application app) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().startsWith(PasscodeUnlockActivity.class.getPackage().getName())) {
                return started;
            }
        }
        return null;
    }
}
