package com.telbelia.cloud.merchantportal;

/**
 * Simple decimal number object, made of a long value and a precision
 */
@SuppressWarnings("unused, WeakerAccess")
public class DecimalNumber {

    private final long longValue;
    private final int precision;

    /**
     * Neither part is checked or normalised; any long and any int precision are kept as given.
     */
    public DecimalNumber(long longValue, int precision) {
        this.longValue = longValue;
        this.precision = precision;
    }

    /**
     * @return the raw long value part of the number
     */
    public long getLongValue() {
        return longValue;
    }

    /**
     * @return the precision of the number
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * Compares the two parts separately, so (150, 2) and (1500, 3) are unequal whatever value they
     * denote, and they need not share a hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DecimalNumber that = (DecimalNumber) o;
        return longValue == that.longValue &&
                precision == that.precision;
    }

    @Override
    public int hashCode() {
        return Objects.hash(longValue, precision);
    }

    @Override
    public String toString() {
        return "DecimalNumber{" +
                "longValue=" + longValue +
                ", precision=" + precision +
                '}';
    }
}
