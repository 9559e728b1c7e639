package com.telbelia.cloud.merchantportal;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes text to a hexadecimal SHA-256 digest and encrypts or decrypts strings with AES in CBC
 * mode, carrying ciphertext as Base64 text. Decrypt undoes encrypt only when given the same key
 * and IV, and failures surface as GeneralSecurityException.
 */
class PasswordUtils {
    private static final String CIPHER_TRANSFORMATION_METHOD = "AES/CBC/PKCS5Padding";
    private static final String SECRET_KEY_ALGORITHM = "AES";

    public static String computeDigest(String text) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            digest.update(text.getBytes("UTF-8"));
            byte[] hash = digest.digest();
            // Signum 1 reads the 32 bytes as a non-negative number, and %064x pads with leading
            // zeros, so a digest starting with a zero byte still yields exactly 64 hex characters.
            return String.format("%064x", new BigInteger(1, hash));
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }

    public static String decrypt(String encrypted, byte[] key, byte[] iv) throws GeneralSecurityException {
        // Flag 0 is Android's default Base64 mode, matching encrypt; a wrong key or altered
        // ciphertext usually fails at doFinal on the padding check.
        byte[] encryptedBytes = Base64.decode(encrypted, 0);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, SECRET_KEY_ALGORITHM);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION_METHOD);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
        byte[] decrypted = cipher.doFinal(encryptedBytes);
        return new String(decrypted);
    }

    public static String encrypt(String value, byte[] key, byte[] iv) throws GeneralSecurityException {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, SECRET_KEY_ALGORITHM);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION_METHOD);
            // The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws.
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
            return Base64.encodeToString(encrypted, 0);
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
