package com.telbelia.mpos.security;

import android.os.Bundle;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;

/**
 * Passcode unlock screen. Returns -1 (RESULT_OK) once the entered passcode verifies.
 */
public class PasscodeUnlockActivity extends AbstractPassCodeKeyboardActivity {

    @Override
    protected void onPasscodeEntered() {
        // Same field order as the manage screen, so entered and saved passcodes compare alike.
        String passcode = pinCodeField1.getText().toString() + pinCodeField2.getText().toString() + pinCodeField3.getText().toString() +
                pinCodeField4.getText();

        verifyPasscodeCallback(passcode, new PasscodeResultCallback() {

            @Override
            public void onResult(boolean verified) {
                if (verified) {
                    // As after a fingerprint: the app counts as active from now, so the screen
                    // below does not lock again when it resumes.
                    PasscodeLockManager.getInstance().getPasscodeLockPolicy().markActive();
                    PasscodeUnlockActivity.this.setResult(RESULT_OK);
                    PasscodeUnlockActivity.this.finish();
                } else {
                    resetPasscodeEntry();
                    showPasscodeError();
                    pinCodeField1.setText("");
                    pinCodeField2.setText("");
                    pinCodeField3.setText("");
                    pinCodeField4.setText("");
                    pinCodeField1.requestFocus();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaves the app with this screen still on top: the dashboard is exempt from the lock, so
        // opening it here would bypass the passcode.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends the screen view only on first creation, not when recreated from saved state.
        if (savedInstanceState == null) {
            GoogleAnalyticsScreen.Screen.OTHER_ENTER_PIN.sendScreen(this);
        }
    }

}
