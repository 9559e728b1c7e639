/*
 * Runs one of three passcode flows, chosen by the "type" extra: 0 sets a new passcode entered
 * twice, 1 disables the passcode after checking it, and 2 checks the old passcode and then
 * switches to flow 0. Each completed entry comes in through onPasscodeEntered, which joins the
 * four fields, clears them and dispatches on passcodeMode. Checking and saving go through the base
 * class's result callbacks. Success finishes the activity; a failure resets the entry for another
 * try. Progress between entries is kept in the instance bundle and the intent, so the flow
 * survives recreation.
 */
package com.telbelia.mpos.security;

import android.os.Bundle;
import android.widget.TextView;

import securetrading.mpos.trust.R;

/**
 * An activity for setting or changing a passcode, or disabling the passcode
 */
public class PasscodeManagePasswordActivity extends AbstractPassCodeKeyboardActivity {

    /**
     * With -1 (no extras), no case matches, so an entry only clears the fields.
     */
    private int passcodeMode = -1;
    /**
     * Holds the first entry in flow 0; null means the next entry counts as the first.
     */
    private String unverifiedPasscode = null;
    private String passcode = null;
    /**
     * True only when started in flow 2, and it stays true after the switch to flow 0, so the
     * prompts keep saying "new".
     */
    private boolean changingPasscode = false;
    /**
     * Chooses the re-enter wording. Example: in flow 0, entering 1234 sets this true and stores
     * 1234, so the prompt asks to re-enter. Entering 1235 then clears both, and the prompt returns
     * to the first wording.
     */
    private boolean secondVerification = false;

    private void handlePasscodeEntry(String newPasscode) {
        switch (passcodeMode) {
            // New passcode
            case 0:
                if (unverifiedPasscode == null) {
                    // We've entered in the passcode for the first time
                    unverifiedPasscode = newPasscode;
                } else {
                    // We've verified the passcode against the first entered value
                    if (newPasscode.equals(unverifiedPasscode)) {
                        // Now confirm
                        confirmNewPasscode(newPasscode);

                        // Returning skips updateTopMessage, because the save callback either
                        // finishes the activity or updates the message itself.
                        return;
                    } else {
                        // Mismatch
                        unverifiedPasscode = null;
                        secondVerification = false;
                        resetPasscodeEntry();
                        showPasscodeError();
                    }
                }

                updateTopMessage();

                break;
            // Disable a passcode
            case 1:
                verifyAndDisablePasscode(newPasscode);
                break;
            // Verify old passcode before setting new
            case 2:
                verifyOldPasscode(newPasscode);
                break;
        }
    }

    private void confirmNewPasscode(String newPasscode) {
        savePasscodeCallback(newPasscode, new PasscodeResultCallback() {
            @Override
            public void onResult(boolean verified) {
                if (verified) {
                    // New passcode has been set
                    PasscodeManagePasswordActivity.this.setResult(RESULT_OK);
                    PasscodeManagePasswordActivity.this.finish();
                } else {
                    // mismatch
                    resetPasscodeEntry();
                    showPasscodeError();
                    updateTopMessage();
                }
            }
        });
    }

    private void verifyAndDisablePasscode(String passcodeToDisable) {
        verifyPasscodeCallback(passcodeToDisable, new PasscodeResultCallback() {
            @Override
            public void onResult(boolean verified) {
                if (verified) {
                    // Passcode has been disabled
                    boolean passcodeCleared = PasscodeLockManager.getInstance().getPasscodeLockPolicy().savePasscode(null);

                    setResult(passcodeCleared ? RESULT_OK : RESULT_CANCELED);
                    PasscodeManagePasswordActivity.this.finish();
                } else {
                    // mismatch
                    resetPasscodeEntry();
                    showPasscodeError();
                    updateTopMessage();
                }
            }
        });
    }

    private void updateTopMessage() {
        if (passcodeMode == 2) {
            // Change passcode - verifying old
            topMessage.setText(R.string.passcode_enter_old_passcode);
        } else if (this.changingPasscode) {
            if (this.secondVerification) {
                topMessage.setText(R.string.passcode_re_enter_new_passcode);
            } else {
                topMessage.setText(R.string.passcode_enter_new_passcode);
            }
        } else {
            if (secondVerification) {
                topMessage.setText(R.string.passcode_re_enter_passcode);
            } else {
                topMessage.setText(R.string.passcode_enter_passcode);
            }
        }
    }

    /**
     * On success the mode becomes 0 while unverifiedPasscode is still null, so the next entry
     * starts the new passcode. The fields are reset either way.
     */
    private void verifyOldPasscode(String oldPasscode) {
        verifyPasscodeCallback(oldPasscode, new PasscodeResultCallback() {
            @Override
            public void onResult(boolean verified) {
                if (verified) {
                    // Old passcode confirmed, change to new passcode flow
                    passcodeMode = 0;
                } else {
                    showPasscodeError();
                }
                resetPasscodeEntry();
                updateTopMessage();
            }
        });
    }

    private void clearPinFields() {
        pinCodeField1.setText("");
        pinCodeField2.setText("");
        pinCodeField3.setText("");
        pinCodeField4.setText("");
        pinCodeField1.requestFocus();
    }

    private String readEnteredPasscode() {
        // An empty field adds nothing, so the joined string is shorter than four characters if a
        // field is blank.
        return pinCodeField1.getText().toString() + pinCodeField2.getText().toString() + pinCodeField3.getText().toString() +
                pinCodeField4.getText();
    }

    @Override
    protected void onPasscodeEntered() {
        passcode = readEnteredPasscode();

        // Set before dispatch, so after a first entry in flow 0 the prompt already asks to
        // re-enter.
        if (passcodeMode == 0) {
            secondVerification = true;
        }

        clearPinFields();
        handlePasscodeEntry(passcode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            passcodeMode = extras.getInt("type", -1);
            if (passcodeMode == 2) {
                changingPasscode = true;
            }
        }

        // The mode is not restored here; it comes from the intent extra, which onSaveInstanceState
        // overwrites.
        if (savedInstanceState != null) {
            secondVerification = savedInstanceState.getBoolean("second_verification", false);
            unverifiedPasscode = (String) savedInstanceState.getCharSequence("unverified_passcode");
            passcode = (String) savedInstanceState.getCharSequence("passcode");
            changingPasscode = savedInstanceState.getBoolean("changing_passcode", false);
        }

        updateTopMessage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("second_verification", secondVerification);
        outState.putCharSequence("unverified_passcode", unverifiedPasscode);
        outState.putCharSequence("passcode", passcode);
        outState.putBoolean("changing_passcode", changingPasscode);
        // The current mode goes back into the intent so that a switch from 2 to 0 survives
        // recreation; onCreate reads it from the extras again.
        getIntent().putExtra("type", passcodeMode);

        super.onSaveInstanceState(outState);
    }

}
