/*
 * Static BigDecimal helpers for rounding to a scale, detecting whole numbers, converting to
 * unscaled integers such as cents, and checking against a configured maximum.
 */
package com.telbelia.mpos.util;

import com.telbelia.mpos.core.CoreConfig;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public class DecimalHelper {

    /**
     * Rounds HALF_UP only when the fraction check reports excess digits; otherwise the same
     * instance is returned unchanged.
     */
    public static BigDecimal setScaleHalfUp(BigDecimal amount, int scale) {
        if (hasFractionDigitsOver(amount, scale)) {
            return amount.setScale(scale, RoundingMode.HALF_UP);
        }
        return amount;
    }

    /**
     * Zero counts as whole whatever its scale. 12.00 strips to 12 with scale 0 and is whole; 12.50
     * strips to 12.5 and is not.
     */
    public static boolean isWholeNumber(BigDecimal parsedPrice) {
        return parsedPrice.signum() == 0 ||
                parsedPrice.scale() <= 0 ||
                parsedPrice.stripTrailingZeros().scale() <= 0;
    }

    /**
     * Scales by ten to the power of decimalPlaces and rounds HALF_UP: 12.345 at 2 places becomes
     * 1234.5, then 1235. At 0 places toBigInteger truncates instead, so 12.7 gives 12.
     */
    public static BigInteger toUnscaledInteger(BigDecimal value, int decimalPlaces) {
        if (decimalPlaces < 0) {
            throw new IllegalArgumentException("decimalPlaces cannot be under zero. Was " + decimalPlaces);
        }
        if (decimalPlaces == 0) {
            return value.toBigInteger();
        }
        return value.multiply(BigDecimal.TEN.pow(decimalPlaces)).setScale(0, RoundingMode.HALF_UP).toBigInteger();
    }

    /**
     * An amount equal to the maximum passes; only a strictly larger amount throws.
     */
    public static void checkMaxPrice(BigDecimal amount) throws ArithmeticException {
        if (amount.compareTo(CoreConfig.maxAmount) > 0) {
            throw new ArithmeticException("Price " + amount.toPlainString() + " is bigger than maximal price " + CoreConfig.maxAmount.toPlainString());
        }
    }

    public static BigInteger toCents(BigDecimal amount) {
        return toUnscaledInteger(amount, 2);
    }

    private static boolean hasFractionDigitsOver(BigDecimal amount, int scale) {
        if (DecimalHelper.isWholeNumber(amount)) {
            return false;
        }
        String amountStr = amount.toPlainString();
        int decimalPointIndex = amountStr.indexOf('.');
        return decimalPointIndex >= 0 && amountStr.substring(decimalPointIndex).length() > scale;
    }
}
