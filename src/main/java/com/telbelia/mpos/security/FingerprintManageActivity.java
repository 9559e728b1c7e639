/*
 * Turns fingerprint unlock on or off after a successful scan. onCreate reads the "type" extra,
 * onResume starts authentication with this activity as the callback, and the callbacks shake the
 * image on a failed match, finish on an error, or store the setting.
 */
package com.telbelia.mpos.security;

import android.os.Bundle;

public class FingerprintManageActivity extends FingerprintActivity implements FingerprintHandler.FingerprintCallback {


    /**
     * Stays -1 when the intent has no extras.
     */
    private int requestType = -1;

    @Override
    public void onFailed() {
        showShakeAnimation();
    }

    @Override
    public void onError() {
        finish();
    }

    @Override
    public void onSucceeded() {
        boolean stored;
        // Request type 5 enables fingerprint unlock; any other value, -1 included, disables it.
        if (requestType == 5) {
            stored = PasscodeLockManager.getInstance().getPasscodeLockPolicy().setFingerprintEnabled(true);
        } else {
            stored = PasscodeLockManager.getInstance().getPasscodeLockPolicy().setFingerprintEnabled(false);
        }

        // The caller sees result code 3 only when the setting was stored. onError finishes
        // without setting a result.
        if (stored) {
            setResult(3);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            requestType = extras.getInt("type", -1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startFingerprintAuth(this);
    }
}
