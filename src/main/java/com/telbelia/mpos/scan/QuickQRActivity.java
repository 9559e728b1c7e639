/*
 * Hosts a scanner fragment titled for quick QR payment and returns the scanned code to whichever
 * activity started it. Scan events arrive through the event bus, which ScanBaseActivity registers
 * only while the activity is resumed. A scan finishes with RESULT_OK and the code, while a revoked
 * camera permission finishes with RESULT_CANCELED.
 */
package com.telbelia.mpos.scan;

import android.content.Intent;

import com.telbelia.mpos.eventbus.ScannedBarcode;
import com.telbelia.mpos.ui.fragment.ScannerFragment;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import securetrading.mpos.trust.R;

public class QuickQRActivity extends ScanBaseActivity implements ScannerFragment.CameraPermissionListener {

    @Override protected Object resolveFragment(Object candidateFragment) {
        // A new scanner fragment is created only when none is supplied. A fragment passed in is
        // returned unchanged, without setting the title.
        if (candidateFragment == null) {
            candidateFragment = new ScannerFragment();
            ((ScannerFragment) candidateFragment).setTitleResId(R.string.koop_quick_qr_payment);
        }
        return candidateFragment;
    }

    @Subscribe public void onCodeScanned(ScannedBarcode scanningResult) {
        Log2.debug("BaseActivity", "Scanned QR text '" + scanningResult.value + "'. Type " + scanningResult.format);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("code_format", scanningResult.format);
        resultIntent.putExtra("code_text", scanningResult.value);
        // The caller's own extras are copied back into the result after the scanned values. A
        // caller extra named code_format or code_text would therefore overwrite the scanned data.
        resultIntent.putExtras(getIntent());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override public void onCameraPermissionRevoked() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
