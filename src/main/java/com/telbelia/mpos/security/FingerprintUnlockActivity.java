package com.telbelia.mpos.security;

import android.app.Activity;
import android.content.Intent;


/**
 * Fingerprint unlock screen that falls back to the passcode screen on an error.
 */
public class FingerprintUnlockActivity extends FingerprintActivity implements FingerprintHandler.FingerprintCallback {

    @Override
    public void onFailed() {
        showShakeAnimation();
    }

    @Override
    public void onError() {
        Intent intent = new Intent(getApplicationContext(), PasscodeUnlockActivity.class);
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
        finish();
    }

    @Override
    public void onSucceeded() {
        setResult(Activity.RESULT_OK);
        PasscodeLockManager.getInstance().getPasscodeLockPolicy().markActive();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaves the app with this screen still on top: the dashboard is exempt from the lock, so
        // opening it here would bypass the passcode.
        moveTaskToBack(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts listening on every resume, since onPause cancels it.
        startFingerprintAuth(this);
    }

}
