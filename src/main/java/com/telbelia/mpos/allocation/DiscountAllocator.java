/*
 * Computes the amounts shown on a cash receipt for a transaction. These are a discount on the
 * basket items not listed in builder.items, the payment-method rounding, a line amount per basket
 * entry and, when the builder sets vatIncluded, a VAT breakdown per rate. buildAmounts fills one
 * CashReceiptAmounts in a fixed order: base totals first, then line amounts, then the VAT entries,
 * whose allocation reads the totals and lines already stored. VAT parts use the factor
 * rate/(100+rate) at 15 significant digits. The allocator holds no state, so it parcels as a
 * single placeholder byte.
 */
package com.telbelia.mpos.allocation;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.transaction.Discount;
import com.telbelia.mpos.model.transaction.ItemBasketQuantity;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DiscountAllocator implements AmountCalculator {

    public DiscountAllocator() {
    }

    @Override
    public CashReceiptAmounts buildAmounts(Builder builder) {
        TransactionRequest transaction = builder.transaction;
        PaymentMethodEnum paymentMethod = builder.paymentMethod;
        boolean groupByRate = builder.vatIncluded;
        // Base for the discount: the sum of price times quantity of basket items not in
        // builder.items, or the whole transaction amount when there is no basket.
        BigDecimal subTotal = sumNonExcluded(builder);
        BigDecimal discountTotal = applyDiscount(subTotal, transaction.getDiscount());
        // The discount is computed on the non-excluded base but subtracted from the full
        // transaction amount; e.g. amount 100 with 40 excluded gives a base of 60, and if the
        // discount comes to 6 on that base, 94 remains.
        BigDecimal subTotalAfterDiscount = transaction.getAmount().subtract(discountTotal);
        // This assert is only evaluated when the VM runs with assertions enabled.
        assert transaction.getCurrency() != null;
        // The payment method decides the rounding; the rounded minus the unrounded value is stored
        // as the rounding, and the rounded figure as the VAT total that allocateByRate and
        // allocateSingle later read.
        BigDecimal totalLiableForPayment = roundForPayment(subTotalAfterDiscount, paymentMethod, transaction.getCurrency());
        CashReceiptAmounts amounts = new CashReceiptAmounts()
                .setDiscount(transaction.getDiscount())
                .setSubtotal(transaction.getAmount())
                .setBaseDiscount(subTotal)
                .setSubtotalAfterDiscount(subTotalAfterDiscount)
                .setRounding(totalLiableForPayment.subtract(subTotalAfterDiscount))
                .setVatTotal(totalLiableForPayment);
        BigDecimal taxTotal = BigDecimal.ZERO;
        // Must run before allocateGroups because it adds a LineAmount for every basket entry to
        // amounts whatever groupByRate is; it returns null when grouping is off.
        RateGroups rateGroups = buildGroups(transaction, amounts, groupByRate);
        if (groupByRate) {
            assert rateGroups != null;
            allocateGroups(rateGroups, builder, amounts);
            // The total is the sum of getVatRate over the VAT entries added; without groupByRate
            // no entries are added here and the total stays zero.
            for (VatAmount item : amounts.getVatAmounts()) {
                taxTotal = taxTotal.add(item.getVatRate());
            }
        }
        amounts.setTotal(taxTotal);
        return amounts;
    }

    /**
     * Overridable share of a VAT-inclusive amount that is VAT; calculateVatPart goes through this
     * hook, while grossTaxAmount calls grossUpFactor directly and is unaffected by an override.
     */
    protected BigDecimal taxPortion(BigDecimal vatRate) {
        return grossUpFactor(vatRate);
    }
    
    public BigDecimal grossTaxAmount(BigDecimal subTotalAfterDiscount, BigDecimal taxRate) {
        return subTotalAfterDiscount.multiply(grossUpFactor(taxRate));
    }

    public BigDecimal roundForPayment(BigDecimal afterDiscount, PaymentMethodEnum paymentMethod, XPayCurrency currency) {
        return paymentMethod.round(afterDiscount, currency);
    }

    /**
     * VAT contained in an amount that already includes it: for 120 at rate 20 the factor is 20/120
     * rounded to 0.166666666666667, giving 20.00000000000004 with no further rounding.
     */
    @Override
    public BigDecimal calculateVatPart(BigDecimal amountAfterDiscount, BigDecimal rate) {
        return amountAfterDiscount.multiply(taxPortion(rate));
    }

    /**
     * The LineAmount for each entry is added in either case, carrying the groupByRate flag.
     */
    private RateGroups buildGroups(TransactionRequest transaction, CashReceiptAmounts amounts, boolean groupByRate) {
        Iterable<Map.Entry<GoodsItem, ItemBasketQuantity>> basketEntries = transaction.getBasketItems();
        RateGroups rateGroups = null;
        if (groupByRate) {
            rateGroups = new RateGroups();
        }
        for (Map.Entry<GoodsItem, ItemBasketQuantity> entry : basketEntries) {
            if (rateGroups != null) {
                // The group stores the basket quantity, not a money amount; allocateGroups
                // multiplies it by the item price.
                rateGroups.add(entry.getKey(), entry.getValue().getTotal());
            }
            amounts.addLineAmount(new LineAmount(entry.getKey(), entry.getValue().getTotal(), groupByRate));
        }
        return rateGroups;
    }

    private BigDecimal applyDiscount(BigDecimal subTotal, Discount discount) {
        // compareTo treats zero at any scale (0, 0.00) as no discount and returns plain zero
        // without calling toAmountOf.
        if (discount.getValue().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        } else {
            return discount.toAmountOf(subTotal);
        }
    }

    /**
     * Adds one VatAmount per VAT rate found in the basket; with no groups it falls back to
     * allocateByRate, which uses the transaction's own per-rate amounts or its single rate.
     */
    private void allocateGroups(RateGroups rateGroups, Builder builder, CashReceiptAmounts amounts) {

        TransactionRequest transaction = builder.transaction;
        if (rateGroups.isEmpty()) {
            allocateByRate(transaction, amounts);
            return;
        }

        // The discount is re-expressed against the base stored by buildAmounts, so applying it to
        // each group's VAT-liable part splits it across the rates.
        Discount discount = transaction.getDiscount().toRelativeTo(amounts.getBaseDiscount());

        boolean hasZeroRate = false;

        // Groups come in HashMap order, so the VatAmount entries have no fixed order by rate.
        for (Map.Entry<BigDecimal, Map<GoodsItem, BigDecimal>> entry : rateGroups) {
            BigDecimal rate = entry.getKey();
            BigDecimal totalBeforeDiscount = BigDecimal.ZERO;
            BigDecimal vatLiableBeforeDiscount = BigDecimal.ZERO;
            // The zero-rate group also absorbs the amount without VAT, so that amount is not
            // reported again after the loop.
            if (BigDecimal.ZERO.compareTo(rate) == 0) {
                hasZeroRate = true;
                totalBeforeDiscount = amounts.getAmountWithoutVat();
                vatLiableBeforeDiscount = totalBeforeDiscount;
            }
            for (Map.Entry<GoodsItem, BigDecimal> goodsEntry : entry.getValue().entrySet()) {
                GoodsItem item = goodsEntry.getKey();
                BigDecimal lineTotal = multiplyIfNonZero(item.getPrice(), goodsEntry.getValue());
                totalBeforeDiscount = totalBeforeDiscount.add(lineTotal);
                // Items in builder.items count toward the group total but take no share of the
                // discount.
                if (!isExcluded(builder, item)) {
                    vatLiableBeforeDiscount = vatLiableBeforeDiscount.add(lineTotal);
                }
            }
            BigDecimal totalBeforePay = totalBeforeDiscount.subtract(applyDiscount(vatLiableBeforeDiscount, discount));
            // VAT and gross come from the discounted total; the net part is that total minus its
            // VAT part.
            BigDecimal vatAmount = calculateVatPart(totalBeforePay, rate);
            BigDecimal totalAmount = grossTaxAmount(totalBeforePay, rate);
            BigDecimal subTotalAfterDiscount = totalBeforePay.subtract(vatAmount);
            amounts.addVatAmount(new VatAmount(rate, subTotalAfterDiscount, vatAmount, totalAmount, totalBeforePay));
        }
        // When no basket item had rate zero, a nonzero amount without VAT gets its own zero-rate
        // entry with that amount as net and total.
        BigDecimal rateNotSpecified = amounts.getAmountWithoutVat();
        if (!hasZeroRate && BigDecimal.ZERO.compareTo(rateNotSpecified) != 0) {
            amounts.addVatAmount(new VatAmount(BigDecimal.ZERO, rateNotSpecified, BigDecimal.ZERO, BigDecimal.ZERO, rateNotSpecified));
        }


    }

    /**
     * With valued amounts, adds one entry per nonzero rate from the transaction's rate-to-amount
     * map; otherwise a single rate covers everything.
     */
    private void allocateByRate(TransactionRequest transaction, CashReceiptAmounts amounts) {
        if (transaction.hasValuedAmount()) {
            boolean includesZeroRate = false;
            for (Map.Entry<BigDecimal, BigDecimal> entry : transaction.getAmounts().entrySet()) {
                BigDecimal taxRate = entry.getKey();
                if (taxRate.compareTo(BigDecimal.ZERO) == 0) {
                    includesZeroRate = true;
                    continue;
                }
                BigDecimal totalAmount = entry.getValue();
                // For rate 20 and amount 120: 100/20 at 15 decimal places is 5, the raw value 600,
                // amount 720, and subTotalAmount 720 minus 600, which is 120 again.
                BigDecimal vatAmountRaw = HUNDRED.divide(taxRate, 15, RoundingMode.HALF_UP).multiply(totalAmount);
                BigDecimal amount = totalAmount.add(vatAmountRaw);
                BigDecimal subTotalAmount = amount.add(vatAmountRaw.negate());
                amounts.addVatAmount(new VatAmount(taxRate, vatAmountRaw, subTotalAmount, totalAmount, amount));
            }
            // Zero rates get no entry of their own in the loop; after all other rates are added,
            // one zero-rate entry takes what remains of the VAT total after sumVatAmounts.
            if (includesZeroRate) {
                BigDecimal overridenAmount = amounts.getVatTotal().subtract(amounts.sumVatAmounts());
                amounts.addVatAmount(new VatAmount(BigDecimal.ZERO, overridenAmount, BigDecimal.ZERO, BigDecimal.ZERO, overridenAmount));
            }
        } else {
            allocateSingle(transaction.getVatRate(), amounts);
        }
    }

    /**
     * A nonzero rate splits the VAT-liable amount and adds a separate zero-rate entry for any
     * amount without VAT. A zero rate puts the whole VAT total under rate zero, where the factor
     * 0/(100+0) makes the VAT and gross parts zero and the net part equal to that total.
     */
    private void allocateSingle(BigDecimal vatRate, CashReceiptAmounts amounts) {
        if (BigDecimal.ZERO.compareTo(vatRate) != 0) {
            BigDecimal subTotalAmount = amounts.getVatLiableAmount();
            BigDecimal vatAmount = calculateVatPart(subTotalAmount, vatRate);
            BigDecimal amount = subTotalAmount.subtract(vatAmount);
            BigDecimal totalAmountIncludingPayAdjustment = grossTaxAmount(subTotalAmount, vatRate);
            amounts.addVatAmount(new VatAmount(vatRate, amount, vatAmount, totalAmountIncludingPayAdjustment, subTotalAmount));
            if (BigDecimal.ZERO.compareTo(amounts.getAmountWithoutVat()) != 0) {
                amounts.addVatAmount(new VatAmount(BigDecimal.ZERO, amounts.getAmountWithoutVat(), BigDecimal.ZERO, BigDecimal.ZERO, amounts.getAmountWithoutVat()));
            }
        } else {
            BigDecimal subTotal = amounts.getVatTotal();
            BigDecimal vatAmount = calculateVatPart(subTotal, vatRate);
            BigDecimal totalAmountIncludingPayAdjustment = grossTaxAmount(subTotal, vatRate);
            BigDecimal amount = subTotal.subtract(vatAmount);
            amounts.addVatAmount(new VatAmount(vatRate, amount, vatAmount, totalAmountIncludingPayAdjustment, subTotal));
        }
    }


    /**
     * Exclusion is membership in builder.items, decided by that collection's contains.
     */
    private boolean isExcluded(Builder builder, GoodsItem item) {
        return builder.items.contains(item);
    }

    /**
     * A basket item with zero quantity adds zero even if its price is null, through
     * multiplyIfNonZero.
     */
    private BigDecimal sumNonExcluded(Builder builder) {
        TransactionRequest transactionRequest = builder.transaction;
        if (!transactionRequest.hasBasket()) {
            return transactionRequest.getAmount();
        }
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (Map.Entry<GoodsItem, ItemBasketQuantity> entry : transactionRequest.getBasketItems()) {
            GoodsItem goodsItem = entry.getKey();
            BigDecimal amount = multiplyIfNonZero(goodsItem.getPrice(), entry.getValue().getTotal());
            if (!isExcluded(builder, goodsItem)) {
                totalAmount = totalAmount.add(amount);
            }
        }
        return totalAmount;
    }

    /**
     * Share of a gross amount that is tax: rate/(100+rate) to 15 significant digits, HALF_UP; a
     * rate of -100 makes the divisor zero and throws ArithmeticException.
     */
    private BigDecimal grossUpFactor(BigDecimal taxRate) {
        return taxRate.divide(HUNDRED.add(taxRate), new MathContext(15, RoundingMode.HALF_UP));
    }

    /**
     * Groups basket items by VAT rate. Keys are BigDecimal in a HashMap, so equals applies and 20
     * and 20.0 form separate groups. Adding the same item twice keeps only the last quantity.
     */
    private class RateGroups implements Iterable<Map.Entry<BigDecimal, Map<GoodsItem, BigDecimal>>> {

        private final Map<BigDecimal, Map<GoodsItem, BigDecimal>> groupsByRate = new HashMap<>();

        public void add(GoodsItem item, BigDecimal amount) {
            BigDecimal rate = item.getVatItem().getValue();
            Map<GoodsItem, BigDecimal> group = groupsByRate.get(rate);
            if (group == null) {
                group = new HashMap<>();
                groupsByRate.put(rate, group);
            }
            group.put(item, amount);
        }

        boolean isEmpty() {
            return groupsByRate.isEmpty();
        }

        @Override
        public Iterator<Map.Entry<BigDecimal, Map<GoodsItem, BigDecimal>>> iterator() {
            return groupsByRate.entrySet().iterator();
        }
    }

    /**
     * Returns plain zero when b is zero without touching a, so a null price with zero quantity
     * does not throw; otherwise the exact product.
     */
    private BigDecimal multiplyIfNonZero(BigDecimal a, BigDecimal b) {
        if (b.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        } else {
            return a.multiply(b);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * One placeholder byte is written, and CREATOR reads it back so the parcel position stays
     * aligned for whatever follows.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) 0);
    }

    public static final Parcelable.Creator<DiscountAllocator> CREATOR = new Parcelable.Creator<DiscountAllocator>() {
        @Override
        public DiscountAllocator createFromParcel(Parcel in) {
            in.readByte();
            return new DiscountAllocator();
        }

        @Override
        public DiscountAllocator[] newArray(int size) {
            return new DiscountAllocator[size];
        }
    };


}
