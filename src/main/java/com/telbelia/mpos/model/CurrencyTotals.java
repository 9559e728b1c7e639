/*
 * Carries a settlement-style summary between Android components: counters, totals and per-currency
 * BigDecimal sums for each kind of transaction. Callers fill the public fields directly and build
 * up the maps with addAmount. writeToParcel flattens every field into a Parcel, and the private
 * Parcel constructor reads them back in exactly the same order. Each map travels as a count
 * followed by pairs of currency name and decimal string, so amounts keep their exact scale after
 * unparcelling.
 */
package com.telbelia.mpos.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.sdk.mpos.XPayCurrency;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Parcelable holder of transaction counts, totals and per-currency amounts
 */
public class CurrencyTotals implements Parcelable {

    /**
     * Fourteen per-kind transaction counters; every one of them is written and read in the parcel
     * sequence below.
     */
    public long preauthCount;
    public long completionCount;

    public long creationCount;

    public long tipCount;
    public long voidCount;
    public long cancelCount;
    public long refundCount;

    public long feeCount;
    public long cashbackCount;

    public long surchargeCount;
    public long discountCount;

    public long adjustmentCount;

    public long reversalCount;
    public long chargebackCount;
    /**
     * Seven long totals, separate from the per-currency maps; nothing in this class keeps the two
     * in step.
     */
    public long preauthTotal;
    public long completionTotal;
    public long salesTotal;
    public long voidTotal;
    public long cancelTotal;
    public long refundTotal;
    public long tipTotal;

    /**
     * Twenty-one per-currency maps, all non-null from construction, because the Parcel constructor
     * fills them in place rather than replacing them.
     */
    public HashMap<XPayCurrency, BigDecimal> salesByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> refundsByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> voidsByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> cancellationsByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> preauthsByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> completionsByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> tipsByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> cashbackByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> feesByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> surchargesByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> discountsByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> adjustmentsByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> reversalsByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> chargebacksByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> depositsByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> withdrawalsByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> transfersByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> settlementsByCurrency = new HashMap<XPayCurrency, BigDecimal>();

    public HashMap<XPayCurrency, BigDecimal> declinesByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> approvalsByCurrency = new HashMap<XPayCurrency, BigDecimal>();
    public HashMap<XPayCurrency, BigDecimal> balancesByCurrency = new HashMap<XPayCurrency, BigDecimal>();

    /**
     * Gives a blank summary: every counter and total is zero and every map is empty through the
     * field initializers.
     */
    public CurrencyTotals() {
    }

    /**
     * Accumulates into whichever map is passed. The first amount for a currency is stored as
     * given, and later amounts are added with BigDecimal.add. For example, 10.50 and then 2.25
     * leaves 12.75 for that currency, with scale 2, the larger of the two scales.
     */
    public void addAmount(HashMap<XPayCurrency, BigDecimal> map, XPayCurrency xPayCurrency, BigDecimal amount) {
        BigDecimal existingAmount = map.get(xPayCurrency);
        map.put(xPayCurrency, existingAmount != null ? existingAmount.add(amount) : amount);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: the Parcel constructor must read the same fields in the
        // same sequence, so moving, adding or removing a write here requires the identical change
        // there, or every later field is misread.
        dest.writeLong(salesTotal);
        dest.writeLong(refundTotal);
        dest.writeLong(voidTotal);
        dest.writeLong(cancelTotal);
        dest.writeLong(preauthTotal);
        dest.writeLong(completionTotal);
        dest.writeLong(tipTotal);

        writeMap(dest, salesByCurrency);
        writeMap(dest, refundsByCurrency);
        writeMap(dest, voidsByCurrency);
        writeMap(dest, cancellationsByCurrency);
        writeMap(dest, preauthsByCurrency);
        writeMap(dest, completionsByCurrency);
        writeMap(dest, tipsByCurrency);

        dest.writeLong(cashbackCount);
        dest.writeLong(feeCount);
        dest.writeLong(surchargeCount);
        dest.writeLong(discountCount);
        dest.writeLong(adjustmentCount);
        dest.writeLong(reversalCount);
        dest.writeLong(chargebackCount);
        writeMap(dest, depositsByCurrency);
        writeMap(dest, withdrawalsByCurrency);
        writeMap(dest, transfersByCurrency);
        writeMap(dest, settlementsByCurrency);
        writeMap(dest, declinesByCurrency);
        writeMap(dest, approvalsByCurrency);
        writeMap(dest, balancesByCurrency);
        dest.writeLong(preauthCount);
        dest.writeLong(voidCount);
        dest.writeLong(refundCount);
        writeMap(dest, cashbackByCurrency);
        writeMap(dest, feesByCurrency);
        writeMap(dest, surchargesByCurrency);
        dest.writeLong(creationCount);
        dest.writeLong(cancelCount);
        dest.writeLong(completionCount);
        dest.writeLong(tipCount);
        writeMap(dest, discountsByCurrency);
        writeMap(dest, adjustmentsByCurrency);
        writeMap(dest, reversalsByCurrency);
        writeMap(dest, chargebacksByCurrency);
    }

    /**
     * Writes the entry count first so readMap knows how many pairs follow. Entries go out in
     * HashMap iteration order; because each key is written by name and looked up again by name,
     * that order does not matter. The value is written as BigDecimal.toString, so the scale
     * survives: 12.50 comes back as 12.50, not 12.5.
     */
    private void writeMap(Parcel dest, HashMap<XPayCurrency, BigDecimal> map) {
        dest.writeInt(map.size());
        for (Map.Entry<XPayCurrency, BigDecimal> entry : map.entrySet()) {
            dest.writeString(entry.getKey().name());
            dest.writeString(entry.getValue().toString());
        }
    }

    /**
     * Clears the target first, so the result holds exactly the parcelled entries. It relies on the
     * sender's currency names resolving through XPayCurrency.valueOf on this side.
     */
    private void readMap(Parcel source, HashMap<XPayCurrency, BigDecimal> map) {
        map.clear();
        int count = source.readInt();
        for (int i = 0; i < count; i++) {
            String key = source.readString();
            String value = source.readString();
            map.put(XPayCurrency.valueOf(key), new BigDecimal(value));
        }
    }

    /**
     * Field initializers run before this body, so every map already exists and readMap can fill it
     * in place. The reads mirror writeToParcel one for one.
     */
    private CurrencyTotals(Parcel in) {
        salesTotal = in.readLong();
        refundTotal = in.readLong();
        voidTotal = in.readLong();
        cancelTotal = in.readLong();
        preauthTotal = in.readLong();
        completionTotal = in.readLong();
        tipTotal = in.readLong();

        readMap(in, salesByCurrency);
        readMap(in, refundsByCurrency);
        readMap(in, voidsByCurrency);
        readMap(in, cancellationsByCurrency);
        readMap(in, preauthsByCurrency);
        readMap(in, completionsByCurrency);
        readMap(in, tipsByCurrency);

        cashbackCount = in.readLong();
        feeCount = in.readLong();
        surchargeCount = in.readLong();
        discountCount = in.readLong();
        adjustmentCount = in.readLong();
        reversalCount = in.readLong();
        chargebackCount = in.readLong();
        readMap(in, depositsByCurrency);
        readMap(in, withdrawalsByCurrency);
        readMap(in, transfersByCurrency);
        readMap(in, settlementsByCurrency);
        readMap(in, declinesByCurrency);
        readMap(in, approvalsByCurrency);
        readMap(in, balancesByCurrency);
        preauthCount = in.readLong();
        voidCount = in.readLong();
        refundCount = in.readLong();
        readMap(in, cashbackByCurrency);
        readMap(in, feesByCurrency);
        readMap(in, surchargesByCurrency);
        creationCount = in.readLong();
        cancelCount = in.readLong();
        completionCount = in.readLong();
        tipCount = in.readLong();
        readMap(in, discountsByCurrency);
        readMap(in, adjustmentsByCurrency);
        readMap(in, reversalsByCurrency);
        readMap(in, chargebacksByCurrency);
    }

    /**
     * The standard Parcelable factory that Android uses to rebuild instances through the private
     * Parcel constructor.
     */
    public static final Creator<CurrencyTotals> CREATOR = new Creator<CurrencyTotals>() {
        @Override
        public CurrencyTotals createFromParcel(Parcel in) {
            return new CurrencyTotals(in);
        }

        @Override
        public CurrencyTotals[] newArray(int size) {
            return new CurrencyTotals[size];
        }
    };
}
