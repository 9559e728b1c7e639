/*
 * Provides the two text primitives used for passcode hashing. One is a SHA-256 digest rendered as
 * lowercase hex; the other is AES in CBC mode with PKCS5 padding, with the ciphertext returned as
 * Base64. Both encode their input as UTF-8 and turn a missing-charset failure into
 * GeneralSecurityException, so callers handle a single checked exception type.
 */
package com.telbelia.mpos.security;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoUtils {

    public static String sha256(String text) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final String hashedText;
        try {
            digest.update(text.getBytes("UTF-8"));
            byte[] hash = digest.digest();
            // Signum 1 makes the 32-byte digest a non-negative number, so a digest whose first
            // byte is 0x80 or higher does not format as negative.
            BigInteger bigInt = new BigInteger(1, hash);
            // The width of 64 left-pads with zeros; without it, a digest starting with a 0x00 byte
            // would give only 62 hex digits.
            hashedText = String.format("%064x", bigInt);
            return hashedText;
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }

    public static String aesEncrypt(String string, byte[] secretKey, byte[] iv) throws GeneralSecurityException {
        final String encrypted;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(secretKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            byte[] bytes = string.getBytes("UTF-8");
            // Base64.DEFAULT adds line breaks to long output and ends with a newline, so callers
            // that hash this text depend on that exact form.
            encrypted = Base64.encodeToString(cipher.doFinal(bytes), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
        return encrypted;
    }

}
