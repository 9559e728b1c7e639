/*
 * Models a discount as a BigDecimal value plus a type that decides how the value is read: RELATIVE
 * values are percentages and ABSOLUTE values are fixed amounts of money. Each Type hands its
 * arithmetic to a private processor. toRelativeTo uses it to turn an absolute discount into a
 * percentage of a base amount, and toAmountOf uses it to turn any discount into money off a total.
 * Instances are stored through ORMLite in the discounts table and passed between Android
 * components as Parcelables.
 */
package com.telbelia.mpos.model.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.cloud.merchantportal.Objects;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.math.MathContext;

@DatabaseTable(tableName = "discounts")
public class Discount implements Parcelable {

    /**
     * A zero percentage, so toAmountOf gives zero for any total.
     */
    public static final Discount NONE = new Discount(BigDecimal.ZERO, Discount.Type.RELATIVE);

    /**
     * Each constant pairs a digit count and a display symbol with the processor that does its
     * arithmetic.
     */
    public enum Type {
        RELATIVE(0, "%", new RelativeProcessor()),
        ABSOLUTE(2, "$", new AbsoluteProcessor());

        private final DiscountProcessor discountProcessor;
        /**
         * 0 for percentages and 2 for money amounts; this class only exposes it through
         * getFractionDigits.
         */
        private final int fractionDigits;
        private final String toString;

        Type(int fractionDigits, String toString, DiscountProcessor processor) {
            this.fractionDigits = fractionDigits;
            this.toString = toString;
            discountProcessor = processor;
        }

        private Discount toDiscount(Discount baseDiscount, BigDecimal totalAmount) {
            return discountProcessor.toDiscount(baseDiscount, totalAmount);
        }

        private BigDecimal toAmount(BigDecimal totalAmount, Discount discount) {
            return discountProcessor.toAmount(totalAmount, discount);
        }

        public int getFractionDigits() {
            return fractionDigits;
        }

        @Override
        public String toString() {
            return toString;
        }
    }

    @DatabaseField(generatedId = true, columnName = "_id")
    private Integer id;

    @DatabaseField(columnName = "value", canBeNull = false)
    private BigDecimal value;

    @DatabaseField(columnName = "type", canBeNull = false)
    private Type type;

    /**
     * Leaves value and type null until ORMLite fills them, so isZero and toString throw
     * NullPointerException on such an instance before that.
     */
    Discount() {
        // for ORM
    }

    public Discount(BigDecimal value, Type type) {
        this.value = value;
        this.type = type;
    }

    /**
     * A relative discount comes back unchanged; an absolute one becomes a new RELATIVE discount,
     * so 10 off a base of 30 gives 33.33333333333333.
     */
    public Discount toRelativeTo(BigDecimal baseAmount) {
        return getType().toDiscount(this, baseAmount);
    }

    public BigDecimal getValue() {
        return value;
    }

    public Type getType() {
        return type;
    }

    /**
     * A relative discount yields value percent of totalAmount; an absolute one yields its own
     * value whatever the total is.
     */
    public BigDecimal toAmountOf(BigDecimal totalAmount) {
        return getType().toAmount(totalAmount, this);
    }

    /**
     * compareTo ignores scale, so 0, 0.00 and 0E+2 all count as zero.
     */
    public boolean isZero() {
        return BigDecimal.ZERO.compareTo(value) == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Discount discount = (Discount) o;

        return Objects.equals(id, discount.id) &&
                Objects.equals(value, discount.value) &&
                type == discount.type;

    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value, type);
    }

    @Override
    public String toString() {
        return "Discount{" +
                value.toPlainString() +
                " " + type +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only value and type are written, so the id is not carried and an unparcelled discount has a
     * null id. readDiscount must read the fields in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(value);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<Discount> CREATOR = new Parcelable.Creator<Discount>() {
        public Discount createFromParcel(Parcel in) {
            return readDiscount(in);
        }

        public Discount readDiscount(Parcel in) {
            return new Discount((BigDecimal) in.readSerializable(), Type.valueOf(in.readString()));
        }

        public Discount[] newArray(int size) {
            return newDiscountArray(size);
        }

        public Discount[] newDiscountArray(int size) {
            return new Discount[size];
        }
    };

    private interface DiscountProcessor {
        Discount toDiscount(Discount baseDiscount, BigDecimal totalAmount);

        BigDecimal toAmount(BigDecimal totalAmount, Discount discount);
    }

    /**
     * Treats the value as a percentage of the total.
     */
    private static class RelativeProcessor implements DiscountProcessor {

        @Override
        public Discount toDiscount(Discount baseDiscount, BigDecimal totalAmount) {
            // Already relative, so the same instance is returned, not a copy.
            return baseDiscount;
        }

        @Override
        public BigDecimal toAmount(BigDecimal totalAmount, Discount discount) {
            return percentOf(totalAmount, discount.getValue());
        }

        private BigDecimal percentOf(BigDecimal value, BigDecimal percent) {
            // The percent/100 factor and the product are exact. For example, 15% of 200.00 gives
            // 30.0000, and 10% of 123456.78 gives 12345.678.
            return value.multiply(percent.movePointLeft(2));
        }
    }

    /**
     * Treats the value as a fixed amount of money.
     */
    private static class AbsoluteProcessor implements DiscountProcessor {

        @Override
        public Discount toDiscount(Discount baseDiscount, BigDecimal totalAmount) {
            MathContext mathContext = MathContext.DECIMAL64;
            // The quotient is rounded to 16 significant digits, HALF_EVEN. For example, 10 off 30
            // gives 0.3333333333333333, which becomes a 33.33333333333333 relative discount. A
            // zero total throws ArithmeticException.
            BigDecimal p = baseDiscount.getValue().divide(totalAmount, mathContext);

            // Multiplying by 100 turns the fraction of the total into a percentage.
            return new Discount(p.multiply(BigDecimal.valueOf(100L)), Type.RELATIVE);
        }

        @Override
        public BigDecimal toAmount(BigDecimal totalAmount, Discount discount) {
            // The total is not consulted, so the result can exceed it.
            return discount.getValue();
        }
    }
}
