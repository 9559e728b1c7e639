/*
 * Settings screen for the passcode lock, with three preferences: toggle the passcode, toggle
 * fingerprint unlock, and change the passcode. Their states are read from the lock policy through
 * PasscodeLockManager. A click that needs input starts an activity with a numeric "type" extra
 * that also serves as the request code. When a result returns, the preferences are refreshed from
 * the policy, so they show what the launched screen actually saved.
 */
package com.telbelia.mpos.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.telbelia.mpos.ui.fragment.BasePreferenceFragment;

import securetrading.mpos.trust.R;

public class PasscodeSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {

    private CheckBoxPreference passcodePref = null;
    private CheckBoxPreference fingerprintPref = null;
    private Preference changePasscodePref = null;

    /**
     * Fingerprint and change-passcode are usable only while a passcode is set, and the checkboxes
     * mirror the policy state rather than the user's click.
     */
    private void updatePreferenceStates() {
        boolean isLocked = PasscodeLockManager.getInstance().getPasscodeLockPolicy().isLocked();
        boolean isEnabled = PasscodeLockManager.getInstance().getPasscodeLockPolicy().isFingerprintEnabled();
        passcodePref.setChecked(isLocked);
        fingerprintPref.setEnabled(isLocked);
        fingerprintPref.setChecked(isEnabled);
        changePasscodePref.setEnabled(isLocked);
    }

    @Override
    public int getTitleResId() {
        return R.string.passcode_manage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.passlock_preferences);

        // These keys must match the ones in passlock_preferences; a missing key gives null, and
        // the listener setup below would then throw.
        passcodePref = (CheckBoxPreference) findPreference("turn_passcode_on_off");
        fingerprintPref = (CheckBoxPreference) findPreference("turn_fingerprint_on_off");
        changePasscodePref = findPreference("change_passcode");

        updatePreferenceStates();

        passcodePref.setOnPreferenceClickListener(this);
        fingerprintPref.setOnPreferenceClickListener(this);
        changePasscodePref.setOnPreferenceClickListener(changePasscodeListener);

        // Remove the fingerprint setting on devices older than Android 6.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Removal comes after the listener is set, so only the screen changes;
            // updatePreferenceStates still updates the detached preference.
            getPreferenceScreen().removePreference(fingerprintPref);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == passcodePref) {
            // Request code 1 when a passcode exists (turn it off), 0 when none does (set one); the
            // same value goes into the type extra.
            int passcodeCode = PasscodeLockManager.getInstance().getPasscodeLockPolicy().isLocked() ? 1 : 0;
            Intent intent = new Intent(getContext(), PasscodeManagePasswordActivity.class);
            intent.putExtra("type", passcodeCode);
            startActivityForResult(intent, passcodeCode);
            // Returning false leaves the checkbox state to updatePreferenceStates after the
            // result, not to the click.
            return false;
        } else if (preference == fingerprintPref) {
            // 4 means fingerprint is on, and it is turned off at once without a screen; 5 opens
            // the fingerprint setup screen with that code.
            int fingerprintCode = PasscodeLockManager.getInstance().getPasscodeLockPolicy().isFingerprintEnabled() ? 4 : 5;
            if (fingerprintCode == 4) {
                PasscodeLockManager.getInstance().getPasscodeLockPolicy().setFingerprintEnabled(false);
            } else {
                Intent intent = new Intent(getContext(), FingerprintManageActivity.class);
                intent.putExtra("type", fingerprintCode);
                startActivityForResult(intent, fingerprintCode);
            }
            return false;
        }

        return true;
    }

    private Preference.OnPreferenceClickListener changePasscodeListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent startVerifyActivity = new Intent(getContext(), PasscodeManagePasswordActivity.class);
            // Type and request code 2 mark a passcode change, and the message prompts for the old
            // code first.
            startVerifyActivity.putExtra("type", 2);
            startVerifyActivity.putExtra("message", getString(R.string.passcode_enter_old_passcode));
            startActivityForResult(startVerifyActivity, 2);
            return false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A confirmation toast follows only setting (0) or changing (2) a passcode with RESULT_OK;
        // other results just refresh.
        if (requestCode == 0 || requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getContext(), getString(R.string.passcode_set), Toast.LENGTH_SHORT).show();
            }
        }

        // Runs for every result, including cancellations, so the checkboxes go back to the stored
        // state.
        updatePreferenceStates();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Home item is consumed here without further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
