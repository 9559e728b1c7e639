/*
 * Signs MCM request bodies with an RSA private key. The constructor loads the key once from a BKS
 * keystore bundled as a raw resource, so a keystore problem fails construction. sign then signs
 * each body's signature source and returns URL-safe Base64. Every failure in both steps is thrown
 * as McmRequestParseException.
 */
package com.telbelia.sdk.mpos.helper;

import android.content.Context;
import android.util.Base64;

import com.telbelia.sdk.mpos.AppResourceIds;
import com.telbelia.sdk.mpos.bus.event.mcmobile.McmRequestParseException;
import com.telbelia.sdk.mpos.model.mcm.payload.McmRequestBody;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

public class McmRequestSigner {

    private static final String TAG = Log2.shortTagOf(McmRequestSigner.class);

    private final PrivateKey privateKey;

    public McmRequestSigner(Context context) throws McmRequestParseException {
        this.privateKey = loadPrivateKey(context);
    }

    /**
     * All exceptions are caught and wrapped. If the alias is absent, getEntry returns null, and
     * getPrivateKey then throws NullPointerException, which is also wrapped.
     */
    private PrivateKey loadPrivateKey(Context context) throws McmRequestParseException {
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            // try-with-resources closes the resource stream after load, even when load throws.
            try (InputStream keyStoreStream = context.getResources().openRawResource(AppResourceIds.TerminalIds.keystore)) {
                char[] pwdArray = "KEYSTORE_PASSWORD".toCharArray();
                keyStore.load(keyStoreStream, pwdArray);
            }

            KeyStore.PasswordProtection pwp = new KeyStore.PasswordProtection("KEY_PAIR_PASSWORD".toCharArray());
            KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("testkey", pwp);
            return pkEntry.getPrivateKey();
        } catch (Exception e) {
            throw new McmRequestParseException(e);
        }
    }

    public String sign(McmRequestBody requestBody) throws McmRequestParseException {
        try {
            String dataString = requestBody.getSignatureSource();
            // A new Signature object is created on each call, so sign keeps no state between
            // calls.
            Signature clientSignature = Signature.getInstance("SHA1WithRSAEncryption");
            clientSignature.initSign(privateKey);
            // getBytes uses the platform default charset, so non-ASCII characters in the source
            // are encoded according to it.
            clientSignature.update(dataString.getBytes());
            byte[] RsaSignature = clientSignature.sign();
            // NO_WRAP keeps the output on one line, and URL_SAFE uses - and _ in place of + and /.
            return Base64.encodeToString(RsaSignature, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException e) {
            throw new McmRequestParseException(e);
        } catch (InvalidKeyException e) {
            throw new McmRequestParseException(e);
        } catch (SignatureException e) {
            throw new McmRequestParseException(e);
        }
    }
}
