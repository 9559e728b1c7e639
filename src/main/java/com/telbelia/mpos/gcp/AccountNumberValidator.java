/*
 * Checks variable symbols for each non-cash account type, each public method choosing a checksum
 * by length and by particular characters. The private helpers compare the check digit in the last
 * position with a weighted digit sum. isValidRc instead needs the whole number to be divisible by
 * 11. Symbols that fail a check, or that cannot be parsed where a NumberFormatException is caught,
 * give false.
 */
package com.telbelia.mpos.gcp;

import com.telbelia.sdk.mpos.util.Log2;

/**
 * Validate variable symbols for different types of NON CASH accounts
 */
public class AccountNumberValidator {

    /**
     * Validates "Pojisteni G"
     *
     * @param vs var. symbol to validate
     *
     * @return true if it's valid, false otherwise
     */

    public static boolean isValidGli(String vs) {
        // Ten-digit symbols starting with 9, 3 or 7 pass without a checksum; a 9-digit symbol or a
        // leading 0 uses checkAlternatingWeights, an 8 in the third position checkWeightedMod10,
        // and anything else checkAlternatingWeights.
        try {
            int length = vs.length();
            if (length < 9 || length > 10) {
                return false;
            }
            if (length == 9 || vs.charAt(0) == '0') {
                return checkAlternatingWeights(vs);
            }
            if (vs.charAt(0) == '9') {
                return true;
            }
            if (vs.charAt(0) == '3') {
                return true;
            }
            if (vs.charAt(0) == '7') {
                return true;
            }
            if (vs.charAt(2) == '8') {
                return checkWeightedMod10(vs);
            }
            return checkAlternatingWeights(vs);
        } catch (NumberFormatException nfe) {
            Log2.error("ValidateVs", "Validate GLI. Number format exception. ", nfe);
            return false;
        }
    }

    /**
     * Validates "Civotni/neZivotni pojisteni" number
     *
     * @param vs var. symbol to validate
     *
     * @return true if it's valid, false otherwise
     */
    public static boolean isValidCp(String vs) {
        try {
            if (vs.length() != 10) {
                return false;
            }
            // The ninth character (index 8) chooses the checksum: 1 or 2 selects
            // checkWeightedMod11, anything else checkWeightedMod10.
            if (vs.charAt(8) == '1' || vs.charAt(8) == '2') {
                return checkWeightedMod11(vs);
            }
            return checkWeightedMod10(vs);
        } catch (NumberFormatException nfe) {
            Log2.error("ValidateVs", "Validate CP. Number format exception. ", nfe);
            return false;
        }
    }

    /**
     * Validates "Podily v transformovanem/ucastnickem fondu"
     *
     * @param vs var. symbol to validate
     *
     * @return true if it's valid, false otherwise
     */
    public static boolean isValidRc(String vs) {
        try {
            if (vs.length() != 10) {
                return false;
            }
            // The parsed value must be a multiple of 11; e.g. 1000000001 is 11 × 90909091 and
            // passes. Non-numeric text throws NumberFormatException, caught below.
            return Long.valueOf(vs) % 11 == 0L;
        } catch (NumberFormatException nfe) {
            Log2.error("ValidateVs", "Validate RC. Number format exception. ", nfe);
            return false;
        }
    }

    private static boolean checkAlternatingWeights(String vs) {
        int[] mod10 = {0, 2, 4, 6, 8, 1, 3, 5, 7, 9};
        StringBuilder vsBuilder = new StringBuilder();
        // A 9-digit symbol gets a leading 0 so its positions line up with the 10-digit form.
        if (vs.length() == 9) {
            vsBuilder.append("0");
        }
        vsBuilder.append(vs);
        int length = vsBuilder.length();
        int sum = 0;
        // i is incremented on read, so the test i % 2 == 1 maps positions 0, 2, 4, ... through the
        // table; the last character is the check digit and stays out of the sum.
        for (int i = 0; i < length - 1; ) {
            int decValue = Character.getNumericValue(vsBuilder.charAt(i++));
            if (i % 2 == 1) {
                if (decValue < 0) {
                    return false;
                }
                decValue = mod10[decValue % 10];
            }
            sum += decValue;
        }
        // Valid when (100 - sum) % 10 equals the check digit.
        return !((100 - sum) % 10 != Character.getNumericValue(vsBuilder.charAt(length - 1)));
    }

    /**
     * Weights repeat every ten positions and a constant 7 is added before the test; subtracting
     * 48, the code of '0', turns each digit character into its value.
     */
    private static boolean checkWeightedMod11(String vs) {
        int length = vs.length();
        int total = 0;
        int[] weights = {2, 6, 3, 7, 9, 5, 8, 4, 2, 1};
        int i = 0;
        while (i != length) {
            int aChar = vs.charAt(i);
            if (!Character.isDigit(aChar)) {
                return false;
            }
            total += (aChar - 48) * weights[i++ % 10];
        }
        total += 7;
        return total % 11 == 0;
    }

    /**
     * Weights 1, 3, 7 cycle over all but the last character, whose value must equal the weighted
     * sum mod 10; e.g. 1000000001 gives 1 × 1 = 1, matching the final 1.
     */
    private static boolean checkWeightedMod10(String vs) {
        int result = 0;
        int[] weights = {1, 3, 7};
        int length = vs.length();
        for (int j = 0; j < length - 1; j++) {
            int decValue = Character.getNumericValue(vs.charAt(j));
            result += decValue * weights[j % 3];
        }
        return !((result % 10) != Character.getNumericValue(vs.charAt(length - 1)));
    }
}
