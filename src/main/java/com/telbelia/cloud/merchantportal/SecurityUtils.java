/*
 * Stores tokens and a database password in the app's default SharedPreferences in encrypted form,
 * using PasswordUtils for the cipher work. A single key is derived with PBKDF2 from a randomly
 * generated password and a stored salt on first use, then kept Base64-encoded in preferences and
 * reused by later calls. Each value is wrapped as salt + text + salt before encryption, and the
 * salt is stripped after decryption. Token entries get a fresh random IV on every save, stored
 * beside them under an alias-based key, while the database password uses one persistent IV and is
 * cached in memory after the first lookup.
 */
package com.telbelia.cloud.merchantportal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SecurityUtils {

    private static final String TAG = "SecurityUtils";

    /**
     * Settings for generateSecretKey: 2048 PBKDF2 iterations producing a 256-bit key.
     */
    private static final String KEY_FACTORY_ALGORITHM = "PBKDF2WithHmacSHA1";

    private static final int KEY_SIZE = 256;
    private static final int PASSWORD_ITERATION_COUNT = 2048;
    /**
     * Lengths, in characters, of the random passwords made by generateSecretKeyPassword.
     */
    private static final int DATABASE_KEY_LENGTH = 24;
    private static final int SECRET_KEY_LENGTH = 24;

    private static final String PASSWORD_SALT_KEY = "passcode_lock_prefs_salt_key";
    private static final String PASSWORD_IV_KEY = "passcode_lock_prefs_iv_key";
    private static final String OLD_PASSWORD_PREFERECENCE_KEY = "passcode_lock_prefs_password_key";
    private static final String PASSWORD_SECRET_KEY_KEY = "passcode_lock_prefs_secret_key_key";
    private static final String DATABASE_PASSWORD = "database_password_prefs_key";
    private static final String DATABASE_IV_KEY = "database_lock_prefs_iv_key";

    private static final String REFRESH_TOKEN_ALIAS = "refresh_token_alias";
    private static final String TOKEN_ALIAS = "token_alias";

    /**
     * Every persisted value, key, salt and IV lives in this one preferences store.
     */
    private final SharedPreferences settings;
    /**
     * In-memory cache filled by getDatabasePassword and read under that method's lock.
     */
    private String databasePassword;

    protected SecurityUtils(Context context) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected void saveRefreshToken(String refreshToken) throws GeneralSecurityException {
        encryptPlainText(refreshToken, REFRESH_TOKEN_ALIAS);
    }

    protected String getRefreshToken() throws GeneralSecurityException {
        return getPasscode(REFRESH_TOKEN_ALIAS);
    }

    protected void clearRefreshToken() {
        clearPasscode(REFRESH_TOKEN_ALIAS);
    }

    /**
     * Removes both entries that encryptPlainText writes for an alias: the ciphertext and its IV.
     */
    private void clearPasscode(String alias) {
        settings.edit().remove("rgp_iv_" + alias).remove("rgp_" + alias).apply();
    }

    protected void saveToken(String token) throws GeneralSecurityException {
        encryptPlainText(token, TOKEN_ALIAS);
    }

    protected String getToken() throws GeneralSecurityException {
        return getPasscode(TOKEN_ALIAS);
    }

    protected void clearToken() {
        clearPasscode(TOKEN_ALIAS);
    }

    private void removeLegacyPasscode() {
        settings.edit().remove(OLD_PASSWORD_PREFERECENCE_KEY).apply();
    }

    /**
     * Uses the persistent database IV rather than a fresh one, so getDatabasePassword can decrypt
     * with getDatabaseIv. A GeneralSecurityException is logged and rethrown as RuntimeException.
     */
    private void encryptDatabasePassword(String plainText) {
        try {
            String password = saltPassword(plainText);
            byte[] secret = getSecretKey();
            byte[] iv = getDatabaseIv();
            String encryptedText = PasswordUtils.encrypt(password, secret, iv);
            settings.edit().putString(DATABASE_PASSWORD, encryptedText).apply();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Unable to encrypt Password for the database. Bailing out", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Makes a new IV on each call and stores it under "rgp_iv_" + alias before writing the
     * ciphertext, so getPasscode can decrypt. Saving again for the same alias overwrites both
     * entries.
     */
    private void encryptPlainText(String plainText, String alias) throws GeneralSecurityException {
        String password = saltPassword(plainText);

        byte[] iv = generateIv();
        storeIv("rgp_iv_" + alias, iv);
        String encryptedText = PasswordUtils.encrypt(password, getSecretKey(), iv);
        settings.edit().putString("rgp_" + alias, encryptedText).apply();
    }

    /**
     * 16 random bytes, the IV length handed to PasswordUtils.
     */
    private byte[] generateIv() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }

    private String generateRandomPasscode(int passcodeLength) {
        if (passcodeLength <= 0) {
            throw new IllegalArgumentException("length <= 0");
        }

        return generateSecretKeyPassword(passcodeLength);
    }

    /**
     * 32 random bytes, Base64-encoded without line breaks; the encoded string, not the raw bytes,
     * is what later serves as the salt text.
     */
    private String generateSalt() {
        Random r = new SecureRandom();
        byte[] saltBytes = new byte[32];
        r.nextBytes(saltBytes);
        return Base64.encodeToString(saltBytes, Base64.NO_WRAP);
    }

    private SecretKey generateSecretKey(String salt, String password) {
        try {
            // The UTF-8 bytes of the Base64 salt string feed PBKDF2, so the text form is the salt
            // material.
            byte[] saltBytes = salt.getBytes("UTF-8");

            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), saltBytes, PASSWORD_ITERATION_COUNT, KEY_SIZE);
            return factory.generateSecret(spec);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unsupported encoding 'UTF-8'", e);
            throw new RuntimeException(e);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Unable to generate SecretKey", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each loop appends a random 120-bit number in base 32, which has at most 24 digits (120 bits
     * / 5 bits per digit), and a final substring trims the result to the exact length. Example:
     * with keyLength 24, a number that comes out with 23 digits because of leading zeros triggers
     * a second round, and the 40-odd characters are cut to 24.
     */
    private String generateSecretKeyPassword(int keyLength) {
        SecureRandom secureRadom = new SecureRandom();
        String secretKeyPassword = "";
        do {
            BigInteger bigInt = new BigInteger(120, secureRadom);
            String appendPassword = bigInt.toString(32);
            secretKeyPassword += appendPassword;
        }
        while (secretKeyPassword.length() < keyLength);

        if (secretKeyPassword.length() == keyLength) {
            return secretKeyPassword;
        }

        return secretKeyPassword.substring(0, keyLength);
    }

    /**
     * Returns null when the preference is absent, which the IV and key getters take as the signal
     * to generate and store a new value.
     */
    private byte[] getByteArray(String preference) {
        String base64 = settings.getString(preference, null);
        if (base64 == null) {
            return null;
        }

        return Base64.decode(base64, Base64.NO_WRAP);
    }

    private byte[] getDatabaseIv() {
        byte[] iv = getIv(DATABASE_IV_KEY);
        if (iv == null) {
            iv = generateIv();
            storeIv(DATABASE_IV_KEY, iv);
        }
        return iv;
    }

    /**
     * The first call either generates a new password or decrypts the stored one, and both paths
     * fill databasePassword so later calls return the cache. Synchronization keeps concurrent
     * first calls on this instance from each generating a different password.
     */
    private synchronized String getDatabasePassword() {
        if (databasePassword != null) {
            return databasePassword;
        }
        String plainTextDatabasePassword;
        String encryptedPassword = settings.getString(DATABASE_PASSWORD, null);
        if (encryptedPassword == null) {
            // The new password is returned at once, while encryption and storage run on a
            // background thread that the caller does not wait for.
            databasePassword = generateSecretKeyPassword(DATABASE_KEY_LENGTH);
            // Persist the newly generated password off the calling thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    encryptDatabasePassword(databasePassword);
                }
            }).start();
            return databasePassword;
        } else {
            try {
                String salt = getSalt();
                String decryptedPassword = PasswordUtils.decrypt(encryptedPassword, getSecretKey(), getDatabaseIv());
                // Strips every occurrence of the salt, undoing the prefix and suffix added by
                // saltPassword.
                databasePassword = plainTextDatabasePassword = decryptedPassword.replace(salt, "");
            } catch (GeneralSecurityException e) {
                Log.e(TAG, "Unable to decrypt Password for the database. Bailing out", e);
                throw new RuntimeException(e);
            }
        }
        return plainTextDatabasePassword;
    }

    private byte[] getIv(String key) {
        return getByteArray(key);
    }

    /**
     * Returns null when nothing is stored for the alias; otherwise it decrypts with that alias's
     * own IV and removes the salt wrapping.
     */
    private String getPasscode(String alias) throws GeneralSecurityException {
        String stored = settings.getString("rgp_" + alias, null);
        if (stored == null) {
            return null;
        }

        String salt = getSalt();

        byte[] iv = getIv("rgp_iv_" + alias);
        stored = PasswordUtils.decrypt(stored, getSecretKey(), iv);
        return stored.replace(salt, "");
    }

    private byte[] getPasscodeIv() {
        byte[] iv = getIv(PASSWORD_IV_KEY);
        if (iv == null) {
            iv = generateIv();
            storeIv(PASSWORD_IV_KEY, iv);
        }
        return iv;
    }

    /**
     * Created once and then reused; key derivation, saltPassword and the strip-on-read steps all
     * depend on this same stored value.
     */
    private String getSalt() {
        String salt = settings.getString(PASSWORD_SALT_KEY, null);
        if (salt == null) {
            salt = generateSalt();
            settings.edit().putString(PASSWORD_SALT_KEY, salt).apply();
        }

        return salt;
    }

    /**
     * On first use, derives a key from a random 24-character password and the salt and stores only
     * the derived bytes; the generated password itself is not kept.
     */
    private byte[] getSecretKey() {
        byte[] key = getByteArray(PASSWORD_SECRET_KEY_KEY);
        if (key == null) {
            String secretKeyPassword = generateSecretKeyPassword(SECRET_KEY_LENGTH);
            SecretKey secretKey = generateSecretKey(getSalt(), secretKeyPassword);
            key = secretKey.getEncoded();
            storeByteArray(key, PASSWORD_SECRET_KEY_KEY);
        }

        return key;
    }

    /**
     * Example: salt "S" and password "p" give "SpS".
     */
    private String saltPassword(String password) {
        String salt = getSalt();

        StringBuilder sb = new StringBuilder(salt);
        sb.append(password);
        sb.append(salt);

        return sb.toString();
    }

    private void storeByteArray(byte[] bytes, String preference) {
        String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        settings.edit().putString(preference, base64).apply();
    }

    private void storeIv(String key, byte[] iv) {
        storeByteArray(iv, key);
    }
}
