/*
 * A progress snapshot of a transaction, built from a list of ArpFid values and marked as a
 * BusEvent so MainThreadBus delivers it on the main thread. The constructor indexes the fids by
 * number in a FidMap and reads eight known FidEnum codes into public final fields. A code that is
 * absent leaves its field null, and hasAnyValue tells whether anything was found.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.bus.BusEvent;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.arp.ArpFid;

import java.util.HashMap;
import java.util.List;

public class XPayTransactionProgress implements BusEvent {

    public static final String TAG = Log2.shortTagOf(XPayTransactionProgress.class);

    public final String transactionId;
    public final Integer amount, cashbackAmount;
    public final String description, stan, truncatedPan;
    public final String cardBrand, cardExpiration;

    public XPayTransactionProgress(final List<ArpFid> fids) {
        FidMap map = new FidMap(fids);

        transactionId = map.getString(FidEnum.p);
        amount = map.getInteger(FidEnum.A);
        cashbackAmount = map.getInteger(FidEnum.E);
        description = map.getString(FidEnum.D);
        stan = map.getString(FidEnum.N);
        truncatedPan = map.getString(FidEnum.P);
        cardBrand = map.getString(FidEnum.K);
        cardExpiration = map.getString(FidEnum.V);
    }

    private boolean anyNonNull(Object... values) {
        for (Object value : values) {
            if (value != null) return true;
        }
        return false;
    }

    /**
     * An empty fid list leaves all eight fields null and gives false. A list holding only amount
     * "100" gives amount 100 and true.
     */
    public boolean hasAnyValue() {
        return anyNonNull(transactionId, amount, cashbackAmount, description, stan, truncatedPan, cardBrand, cardExpiration);
    }

    @Override
    public String toString() {

        return new StringBuilder()
                .append("XPayTransactionProgress{")
                .append("transactionId='").append(transactionId).append("'")
                .append(", amount=").append(amount)
                .append(", cashbackAmount=").append(cashbackAmount)
                .append(", description='").append(description).append("'")
                .append(", stan='").append(stan).append("'")
                .append(", truncatedPAN='").append(truncatedPan).append("'")
                .append(", cardBrand='").append(cardBrand).append("'")
                .append(", cardExpiration='").append(cardExpiration).append("'")
                .append("}")
                .toString();

    }

    private class FidMap extends HashMap<Integer, ArpFid> {

        public FidMap(List<ArpFid> fids) {
            super(fids.size());
            for (ArpFid fid : fids) {
                // When two fids share a number, the later one in the list overwrites the earlier.
                put(fid.fid, fid);
            }
        }

        private String getString(FidEnum id) {
            ArpFid fid = get((int) id.getCode());
            return fid == null ? null : fid.value;
        }

        private Integer getInteger(FidEnum id) {
            ArpFid fid = get((int) id.getCode());
            // Integer.valueOf throws NumberFormatException for a value that is not a decimal
            // integer, such as "12.50" or an empty string, and that makes the whole constructor
            // fail.
            return fid == null ? null : Integer.valueOf(fid.value);
        }

    }

}
