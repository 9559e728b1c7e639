package com.telbelia.sdk.mpos.util.arp;

import com.telbelia.sdk.mpos.util.KeyStreamProvider;
import com.telbelia.sdk.mpos.util.Log2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

class CardholderObfuscator {

    static String obfuscate(String cardholderName, String accountNumber) {
        byte[] obfuscated = cryptDecryptString(cardholderName, "t_e_T", ArpUtils.encodeText(accountNumber));
        return ArpUtils.decodeText(obfuscated);
    }

    private static byte[] deriveKeyBytes(String cardholderName, String obfuscateKey, int bytesLength) {

        MessageDigest sha256 = null;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Log2.error("Obfuscate", "No such algorithm ", e);
        }
        int pointer = 0;
        byte tmp[] = new byte[bytesLength];
        // Each digest yields 32 bytes. A 40-byte key therefore takes all of the digest built with
        // counter "000" and the first 8 bytes of the one built with "001".
        for (int i = 0; pointer < bytesLength; i++) {

            byte[] digest = sha256.digest(ArpUtils.encodeText(cardholderName + String.format("%03d", i) + "b8eOr28yysI4jxDjEAL" + obfuscateKey));

            for (byte b : digest) {
                if (pointer >= bytesLength) {
                    break;
                }
                tmp[pointer] = b;
                pointer++;
            }
        }

        return tmp;
    }

    static String restoreCardholderName(String cardholderName, String json) {

        int cardholderNameIndex = json.indexOf("cardholderName");
        if (cardholderNameIndex != -1) {
            // 14 is the length of "cardholderName", so the index lands on the key's closing quote,
            // and searching from one past it finds the value's opening quote. Example: in
            // {"cardholderName":"AB"} the index moves from 2 to 16, the opening quote is found at
            // 18, and AB is cut out.
            cardholderNameIndex += 14;
            try {
                int fromIndex = json.indexOf("\"", cardholderNameIndex + 1) + 1;
                String cardholderName2 = json.substring(fromIndex, json.indexOf("\"", fromIndex));
                byte[] obfuscated = cryptDecryptString(cardholderName, "t_e_J_cardholderName", ArpUtils.encodeText(cardholderName2));
                // Only the first occurrence of the value is replaced. The JSON comes back
                // unchanged when the key is absent or when this step throws
                // IllegalArgumentException.
                json = json.replaceFirst(Pattern.quote(cardholderName2), ArpUtils.decodeText(obfuscated));
            } catch (IllegalArgumentException e) {
                Log2.error("Obfuscate", "De-obfuscate exception", e);
            }
        }
        else {
            Log2.debug("Obfuscate", "Json not include cardholder name");
        }

        return json;
    }

    private static byte[] applyXorMask(byte[] keyBytes, byte[] bytes) {
        return xorBytes(keyBytes, KeyStreamProvider.getInstance().process(bytes));
    }

    private static byte[] xorBytes(byte[] keyBytes, byte[] bytes) {
        byte[] tmp = new byte[bytes.length];
        for (int index = 0, pointer = 0, len = bytes.length; index < len; index++, pointer++) {
            tmp[pointer] = (byte) (bytes[index] ^ keyBytes[pointer]);
        }
        return tmp;
    }

    private static byte[] cryptDecryptString(String cardholderName, String value, byte[] bytes) {
        return applyXorMask(deriveKeyBytes(cardholderName, value, bytes.length), bytes);
    }

}
