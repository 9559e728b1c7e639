/*
 * Hosts a ScannerFragment and turns the first scanned barcode, received as a ScannedBarcode event,
 * into an OK result that carries the code's format and text. A revoked camera permission ends the
 * activity with a cancelled result.
 */
package com.telbelia.mpos.inventory;

import android.content.Intent;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.eventbus.ScannedBarcode;
import com.telbelia.mpos.scan.ScanBaseActivity;
import com.telbelia.mpos.ui.fragment.ScannerFragment;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.INVENTORY_CODE_READER)
public class BarcodeScannerActivity extends ScanBaseActivity implements ScannerFragment.CameraPermissionListener
{

    @Override
    protected Object resolveFragment(Object fragment)
    {
        // A fragment handed in by the base class, for example one kept after recreation, is
        // reused; a new scanner is created only when none exists.
        if (fragment == null)
        {
            fragment = new ScannerFragment();
        }

        return fragment;
    }

    @Subscribe
    public void onCodeScanned(ScannedBarcode barcode)
    {
        Log2.debug("BaseActivity", "Scanned barcode text '" + barcode.value + "'. Type " + barcode.format);

        Intent data = new Intent();
        data.putExtra("code_format", barcode.format);
        data.putExtra("code_text", barcode.value);
        // Copies the launching intent's extras into the result, so the caller receives back
        // whatever context it passed in alongside the code.
        data.putExtras(getIntent());
        setResult(RESULT_OK, data);

        finish();
    }

    @Override
    public void onCameraPermissionRevoked()
    {
        // No data is attached, so callers must check for RESULT_CANCELED before reading code_text.
        setResult(RESULT_CANCELED);
        finish();
    }

}
