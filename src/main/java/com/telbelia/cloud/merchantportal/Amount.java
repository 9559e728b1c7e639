/*
 * A DecimalNumber tied to a currency. The currency must be non-null; the long value and precision
 * are stored by the superclass.
 */
package com.telbelia.cloud.merchantportal;

import java.util.Currency;
import java.util.Objects;

public class Amount extends DecimalNumber {

    private final Currency currency;

    public Amount(long longValue, int precision, Currency currency) {
        super(longValue, precision);
        Objects.requireNonNull(currency, "currency == null");
        this.currency = currency;
    }

    /**
     * Two amounts are equal only when the long value, precision and currency all match. For
     * example, (100, 2, EUR) and (1000, 3, EUR) differ because their raw fields differ. The
     * getClass test means an instance of a subclass never equals a plain Amount.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        Amount amount = (Amount) object;

        if (getLongValue() != amount.getLongValue()) {
            return false;
        }

        if (getPrecision() != amount.getPrecision()) {
            return false;
        }

        // Identity comparison works because java.util.Currency keeps at most one instance per
        // currency code.
        return currency == amount.currency;
    }

    public Currency getCurrency() {
        return currency;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), currency);
    }

    @Override
    public String toString() {
        return "Amount{" +
                "longValue=" + getLongValue() +
                ", precision=" + getPrecision() +
                ", currency=" + currency +
                '}';
    }

}
