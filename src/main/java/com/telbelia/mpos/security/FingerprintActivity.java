/*
 * Base screen for fingerprint prompts. On API 23 and up, startFingerprintAuth checks in turn for a
 * sensor, the USE_FINGERPRINT permission, an enrolled fingerprint and a secure lock screen, writes
 * the first unmet condition to the status text, and stops there. When all four pass, it generates
 * an AES key in the Android keystore that needs user authentication, initialises an AES/CBC/PKCS7
 * cipher with it, and hands that cipher to a FingerprintHandler that reports to the caller's
 * callback. onCreate must run first, because every check writes to the status view it finds.
 * onPause cancels a pending listen, and the subclasses start a new one from onResume.
 */
package com.telbelia.mpos.security;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import securetrading.mpos.trust.R;

public class FingerprintActivity extends AppCompatActivity {

    private static final String LOG_TAG = Log2.shortTagOf(FingerprintActivity.class);
    /**
     * Created by generateKey and read again by initCipher to fetch the key it made.
     */
    private KeyStore keyStore;
    /**
     * Set by initCipher and wrapped in the CryptoObject, so a fingerprint match unlocks this
     * cipher.
     */
    private Cipher cipher;
    private KeyGenerator keyGenerator;
    private TextView statusText;
    private KeyguardManager keyguardManager;
    /**
     * Stays null until initCipher succeeds, which is why onPause checks it before cancelling.
     */
    private FingerprintHandler fingerprintHelper;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;

    private void generateKey() throws FingerprintException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");

            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The AndroidKeyStore must be loaded before use; it takes no stream or password, hence
            // null.
            keyStore.load(null);

            // The alias must match the one initCipher reads, and the block mode and padding must
            // match its cipher transformation, or init fails with InvalidKeyException.
            keyGenerator.init(new KeyGenParameterSpec.Builder("fingerprintKey",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();

        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            throw new FingerprintException(exc);
        }


    }

    protected void startFingerprintAuth(FingerprintHandler.FingerprintCallback fingerprintCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager =
                    (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager =
                    (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);


            //Check whether the device has a Fingerprint sensor.
            if (!fingerprintManager.isHardwareDetected()) {
                statusText.setText(R.string.fingerprint_doesnt_support);
                return;
            }
            //Check whether the user has granted your app the USE_FINGERPRINT permission.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                statusText.setText(R.string.fingerprint_permission);
                return;
            }
            //Check that the user has registered at least one fingerprint.
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                statusText.setText(R.string.fingerprint_no_fingerprint_configured);
                return;
            }
            // Checks whether lock screen security is configured or not.
            if (!keyguardManager.isKeyguardSecure()) {
                statusText.setText(R.string.fingerprint_enable_lockscreen);
            } else {
                try {
                    // A failure here is only logged; initCipher then decides the outcome, and it
                    // returns false when no usable key can be read.
                    generateKey();
                } catch (FingerprintException e) {
                    Log2.error(LOG_TAG, "Generate key exception ", e);
                }

                // A false result shows the same unsupported message as a missing sensor, so the
                // user sees one message for both cases.
                if (initCipher()) {
                    //If the cipher is initialized successfully, then create a CryptoObject instance.
                    cryptoObject = new FingerprintManager.CryptoObject(cipher);

                    // Start listening for fingerprint authentication events
                    fingerprintHelper = new FingerprintHandler(this, fingerprintCallback);
                    fingerprintHelper.authenticate(fingerprintManager, cryptoObject);
                    statusText.setText(R.string.fingerprint_use_fingerprint);
                } else {
                    statusText.setText(R.string.fingerprint_doesnt_support);
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the saved language before the activity is created, so
        // resources resolve in that locale.
        super.attachBaseContext(LocaleHelper.applySavedLanguage(newBase));
    }

    /**
     * Apply the action bar color to the action bar
     */
    public void applyActionBarColor() {

        // Read on every onResume, so a colour changed elsewhere shows when the user comes back.
        @ColorInt int actionBarBackground = AppPreferences.getInstance().getActionBarColor();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(actionBarBackground));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint);
        statusText = findViewById(R.id.textview);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fingerprintHelper != null) {
            fingerprintHelper.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyActionBarColor();
    }


    /**
     * Needs a view with id imageView in the layout; subclasses call this on a failed match.
     */
    protected void showShakeAnimation() {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        View v = findViewById(R.id.imageView);
        v.startAnimation(shake);
    }

    /**
     * Initializes the cipher with the stored fingerprint key.
     *
     * @return true if the cipher could be initialized, false otherwise
     */

    public boolean initCipher() {
        try {
            // The transformation has to match the key from generateKey, or cipher.init throws
            // InvalidKeyException and the method returns false.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            return false;
        }

        try {
            // The keystore is loaded again before the read; keystore keys have no password, so
            // null is passed to getKey.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("fingerprintKey",
                    null);
            // In encrypt mode, CBC creates its own IV, so no parameters are passed.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            return false;
        }
    }


    /**
     * Only wraps keystore exceptions from generateKey, so startFingerprintAuth catches a single
     * type.
     */
    private class FingerprintException extends Exception {
        public FingerprintException(Exception e) {
            super(e);
        }

    }

}
