/*
 * Persists the passcode lock's data in the default SharedPreferences: the hashed passcode, the
 * fingerprint flag, and the salt, AES key and IV used to build that hash. Salt, key and IV are
 * created on first read and stored Base64-encoded, so later reads return the same values and
 * hashes can be reproduced. The key is derived by PBKDF2 from a random 24-character string and the
 * salt, and then the key itself is stored. Callers share one lazily created instance.
 */
package com.telbelia.mpos.security;

import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordStore {

    private static final String TAG = Log2.shortTagOf(PasswordStore.class);

    private final SharedPreferences preferences;

    /**
     * Created on the first getInstance call, using the application instance's default preferences.
     */
    private static PasswordStore instance;

    private PasswordStore() {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(SmartPosApp.getInstance());
    }

    public static PasswordStore getInstance() {
        if (instance == null) {
            synchronized (PasswordStore.class) {
                if (instance == null) {
                    instance = new PasswordStore();
                }
            }
        }
        return instance;
    }

    /**
     * Each round appends a random 120-bit number in base 32, which is at most 24 characters, and
     * loops until the length is reached before trimming the excess. For length 24, one round is
     * enough when it yields 24 characters; fewer means a second round.
     */
    private String randomString(int length) {
        SecureRandom random = new SecureRandom();
        String string = "";
        do {
            string += new BigInteger(120, random).toString(32);
        } while (string.length() < length);

        if (string.length() == length) {
            return string;
        } else {
            return string.substring(0, length);
        }
    }

    private SecretKey deriveKey(String salt, String password) {
        try {
            byte[] saltBytes = salt.getBytes("UTF-8");

            // 2048 PBKDF2 iterations produce a 256-bit key, so getEncoded returns 32 bytes for
            // AES.
            PBEKeySpec spec = new PBEKeySpec(
                    password.toCharArray(), saltBytes, 2048, 256);

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return factory.generateSecret(spec);

        } catch (UnsupportedEncodingException e) {
            Log2.error(TAG, "Unsupported encoding 'UTF-8'", e);
            throw new RuntimeException(e);
        } catch (GeneralSecurityException e) {
            Log2.error(TAG, "Unable to generate SecretKey", e);
            throw new RuntimeException(e);
        }
    }

    private void saveBytesWithKey(String key, byte[] bytes) {
        saveEncodedBytes(bytes, key);
    }

    private void saveEncodedBytes(final byte[] encodingBytes, final String key) {
        // NO_WRAP keeps the stored value on one line; readBytes decodes with the same flag.
        String encodedValue = Base64.encodeToString(encodingBytes, Base64.NO_WRAP);
        preferences.edit().putString(key, encodedValue).apply();
    }

    private byte[] loadBytes(String key) {
        return readBytes(key);
    }

    private byte[] readBytes(String key) {
        String raw = preferences.getString(key, null);
        // Null for a missing entry lets the getters generate and store a fresh value.
        return raw == null ? null : Base64.decode(raw, Base64.NO_WRAP);
    }

    private String generateSalt() {
        Random random = new SecureRandom();
        // 32 random bytes, stored as 44 Base64 characters.
        byte salt[] = new byte[32];
        random.nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP);
    }

    private byte[] generateIv() {
        // Generate IV
        SecureRandom secureRandom = new SecureRandom();
        // 16 bytes matches the AES block size that CBC needs for its IV.
        byte[] iv = new byte[16];
        secureRandom.nextBytes(iv);
        return iv;
    }

    void savePasscode(String password) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("passcode_lock_aes_prefs_password_key", password);
        editor.apply();
    }

    void saveFingerprintEnabled(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("fingerprint_prefs_password_key", enabled);
        editor.apply();
    }

    String addSalt(String password) {
        String saltedPassword = password;
        String salt = getSalt();
        // The salt goes on both sides; for example, salt S and passcode 1234 give S1234S.
        saltedPassword = salt + saltedPassword + salt;
        return saltedPassword;
    }

    boolean isFingerprintEnabled() {
        return preferences.getBoolean("fingerprint_prefs_password_key", false);
    }

    boolean hasPasscode() {
        return preferences.contains("passcode_lock_aes_prefs_password_key");
    }

    boolean hasLegacyPasscode() {
        return preferences.contains("passcode_lock_prefs_password_key");
    }

    String getPasscode() {
        // Returns an empty string when absent; callers check hasPasscode first.
        return preferences.getString("passcode_lock_aes_prefs_password_key", "");
    }

    void clearPasscode() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("passcode_lock_aes_prefs_password_key");
        // The IV is removed together with the hash, so the next passcode saved is encrypted under
        // a new IV, while the key and salt stay.
        editor.remove("passcode_lock_prefs_iv_key");
        editor.apply();
    }

    byte[] getSecretKeyBytes() {
        byte[] secretKeyBytes = readBytes("passcode_lock_prefs_secret_key_key");
        if (secretKeyBytes == null) {
            // The random string serves only as PBKDF2 input and is not kept, so the stored key
            // bytes are the only copy.
            String key = randomString(24);
            SecretKey secretKey = deriveKey(getSalt(), key);
            secretKeyBytes = secretKey.getEncoded();
            saveEncodedBytes(secretKeyBytes, "passcode_lock_prefs_secret_key_key");
        }
        return secretKeyBytes;
    }

    String getSalt() {
        String salt = preferences.getString("passcode_lock_prefs_salt_key", null);
        if (salt == null) {
            salt = generateSalt();
            // The salt is created once and reused, since a different salt would make the stored
            // hash unmatchable.
            preferences.edit().putString("passcode_lock_prefs_salt_key", salt).apply();
        }
        return salt;
    }

    byte[] getIvBytes() {
        byte[] iv = loadBytes("passcode_lock_prefs_iv_key");
        if (iv == null) {
            iv = generateIv();
            saveBytesWithKey("passcode_lock_prefs_iv_key", iv);
        }
        return iv;
    }

    void clearPasswordKey() {
        // Removes only the legacy passcode entry; the AES entry and the key material stay
        // untouched.
        preferences.edit().remove("passcode_lock_prefs_password_key").apply();
    }
}
