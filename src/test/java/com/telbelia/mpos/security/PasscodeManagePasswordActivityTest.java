package com.telbelia.mpos.security;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import securetrading.mpos.trust.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: a PIN typed twice on the keyboard is stored through the lock policy, a different second
 * entry is refused, and the stored PIN then verifies.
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
}
