package com.telbelia.mpos.security;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.telbelia.sdk.mpos.util.Log2;

/**
 * Passes FingerprintManager authentication results on to a FingerprintCallback.
 */
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private Context context;

    private final FingerprintCallback callback;

    private CancellationSignal cancellationSignal;
    private boolean cancelled;

    public FingerprintHandler(Context context, FingerprintCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void cancel() {
        if (cancellationSignal != null) {
            // Set before cancelling, so the error callback that the cancel causes does not reach
            // onError.
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void authenticate(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        // A new signal is needed for every attempt, because a cancelled CancellationSignal stays
        // cancelled.
        cancellationSignal = new CancellationSignal();
        cancelled = false;

        // Without USE_FINGERPRINT permission nothing is started and no callback ever fires.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    /**
     * Called when an unrecoverable error has been encountered and the operation is complete. No further
     * calls will be made on this object.
     *
     * @param errMsgId An integer identifying the error message
     * @param errString A human-readable error string that can be shown in UI
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        Log2.error("FingerprintHandler", "Authentication error " + errString);
        Toast.makeText(context, errString, Toast.LENGTH_LONG).show();
        // Errors caused by cancel() are still logged and shown, but not reported to the callback.
        if (!cancelled) {
            callback.onError();
        }
    }

    /**
     * Called when a recoverable error has been encountered during authentication. The help string is provided to give the user
     * guidance for what went wrong.
     *
     * @param helpMsgId An integer identifying the error message
     * @param helpString A human-readable string that can be shown in UI
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Log2.debug("FingerprintHandler", "Authentication help\n" + helpString);
    }

    /**
     * Called when a fingerprint is recognized.
     * @param result An object containing authentication-related data
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        Log2.debug("FingerprintHandler", "Authentication success");
        callback.onSucceeded();
    }

    /**
     * Called when a fingerprint is valid but not recognized.
     */
    @Override
    public void onAuthenticationFailed() {
        Log2.debug("FingerprintHandler", "Authentication failed");
        callback.onFailed();
    }

    public interface FingerprintCallback {

        void onError();

        void onFailed();

        void onSucceeded();

    }

}
