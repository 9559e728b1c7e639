/*
 * Supplies the localized labels and filter options for the transaction history filter. Fixed,
 * ordered arrays of types and states, each headed by a null entry meaning all, are turned into
 * insertion-ordered maps from label to value. Feature flags in resources remove the refund type
 * and the states tied to MCM support. stateLabel and typeLabel map each enum value to a string
 * resource and fall back to the enum name otherwise; dayBoundary gives the first or last
 * millisecond of a filter's day.
 */
package com.telbelia.mpos.helpers;

import android.content.res.Resources;

import com.telbelia.mpos.transactions.history.TransactionsFilter;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import securetrading.mpos.trust.R;

public class TransactionLabels {

    /**
     * Sized to the enum's value count; the static block fills slots 0 to 8, with null at 0
     * standing for no type filter.
     */
    private static final XPayTransactionType[] transactionTypes = new XPayTransactionType[XPayTransactionType.values().length];
    /**
     * One slot longer than the enum so slot 0 can hold null, the "all" option, ahead of the nine
     * listed states; any slot left unset stays null.
     */
    private static final XPayTransactionState[] transactionStates = new XPayTransactionState[XPayTransactionState.values().length + 1];
    /**
     * States dropped from the filter when the feature_mcm_support flag is false.
     */
    private static final EnumSet<XPayTransactionState> mcmHiddenStates = EnumSet.of(XPayTransactionState.REVERSAL, XPayTransactionState.EXPIRED,
            XPayTransactionState.ASSIGNED, XPayTransactionState.CREATED, XPayTransactionState.INPROCESS);

    static {
        // Extra options for filtering
        transactionTypes[0] = null;
        transactionTypes[1] = XPayTransactionType.SALE;
        transactionTypes[2] = XPayTransactionType.VOID;
        transactionTypes[3] = XPayTransactionType.REFUND;
        transactionTypes[4] = XPayTransactionType.DUPLICATE_RECEIPT;
        transactionTypes[5] = XPayTransactionType.CLOSE_BATCH;
        transactionTypes[6] = XPayTransactionType.SUBTOTAL;
        transactionTypes[7] = XPayTransactionType.UPDATE_TERMINAL;
        transactionTypes[8] = XPayTransactionType.HANDSHAKE;

        transactionStates[0] = null;
        transactionStates[1] = XPayTransactionState.APPROVED;
        transactionStates[2] = XPayTransactionState.DECLINED;
        transactionStates[3] = XPayTransactionState.REVERSAL;
        transactionStates[4] = XPayTransactionState.CONNECTION_ERROR;
        transactionStates[5] = XPayTransactionState.UNKNOWN;
        transactionStates[6] = XPayTransactionState.EXPIRED;
        transactionStates[7] = XPayTransactionState.ASSIGNED;
        transactionStates[8] = XPayTransactionState.CREATED;
        transactionStates[9] = XPayTransactionState.INPROCESS;
    }

    public static String stateLabel(XPayTransactionState transactionState, Resources resources) {
        if (transactionState == null) {
            return resources.getString(R.string.all);
        } else {
            switch (transactionState) {
                case APPROVED:
                    // State labels are upper-cased with the default locale's rules.
                    return resources.getString(R.string.transaction_state_approved).toUpperCase();
                case DECLINED:
                    return resources.getString(R.string.transaction_state_declined).toUpperCase();
                case REVERSAL:
                    return resources.getString(R.string.transaction_state_reversal).toUpperCase();
                case CONNECTION_ERROR:
                    return resources.getString(R.string.transaction_state_connection_error).toUpperCase();
                case UNKNOWN:
                    return resources.getString(R.string.transaction_state_unknown).toUpperCase();
                case CREATED:
                    return resources.getString(R.string.transaction_state_created).toUpperCase();
                case ASSIGNED:
                    return resources.getString(R.string.transaction_state_assigned).toUpperCase();
                case INPROCESS:
                    return resources.getString(R.string.transaction_state_inprocess).toUpperCase();
                case EXPIRED:
                    return resources.getString(R.string.transaction_state_expired).toUpperCase();
                default:
                    // Any other state shows its constant name as is.
                    return transactionState.name();
            }
        }
    }

    public static String typeLabel(XPayTransactionType transactionType, Resources resources) {
        int stringRes;
        if (transactionType == null) {
            stringRes = R.string.all;
        } else {
            switch (transactionType) {
                case SALE:
                    stringRes = R.string.purchase;
                    break;
                case VOID:
                    // VOID is shown with the reversal type label.
                    stringRes = R.string.transaction_type_reversal;
                    break;
                case REFUND:
                    stringRes = R.string.refund;
                    break;
                case CLOSE_BATCH:
                    stringRes = R.string.close_batch;
                    break;
                case DUPLICATE_RECEIPT:
                    stringRes = R.string.receipt_duplicate;
                    break;
                case SUBTOTAL:
                    stringRes = R.string.subtotal;
                    break;
                case HANDSHAKE:
                    stringRes = R.string.connection_test;
                    break;
                case UPDATE_TERMINAL:
                    stringRes = R.string.update;
                    break;
                default:
                    // Returns early because there is no resource to look up for unmatched types.
                    return transactionType.name();
            }
        }
        return resources.getString(stringRes);
    }

    public static Date dayBoundary(TransactionsFilter.DateFilter dateFilter, boolean start) {
        // Starts from the current time in the default time zone; every field from year down to
        // millisecond is then overwritten.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, dateFilter.getYear());
        // The month is passed to Calendar unchanged, and Calendar counts months from 0 for
        // January.
        calendar.set(Calendar.MONTH, dateFilter.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, dateFilter.getDay());
        // start true gives 00:00:00.000 and false gives 23:59:59.999, so a range from the start of
        // one day to the end of another includes both days whole.
        int hour = start ? 0 : 23;
        int mins = start ? 0 : 59;
        int secs = start ? 0 : 59;
        int millisecs = start ? 0 : 999;
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, mins);
        calendar.set(Calendar.SECOND, secs);
        calendar.set(Calendar.MILLISECOND, millisecs);
        return calendar.getTime();
    }

    public static Map<String, XPayTransactionType> typeFilterOptions(Resources resources) {
        LinkedHashMap<String, XPayTransactionType> options = new LinkedHashMap<>();
        for (XPayTransactionType transactionType : transactionTypes) {
            // EMV_RECEIPT is never offered as a filter option.
            if (transactionType == XPayTransactionType.EMV_RECEIPT) {
                continue;
            }
            // The refund option appears only when the feature_refund flag is set.
            if (transactionType == XPayTransactionType.REFUND && !resources.getBoolean(R.bool.feature_refund)) {
                continue;
            }
            // Keys are labels, so two values sharing a label would keep only the later value.
            options.put(typeLabel(transactionType, resources), transactionType);
        }
        return options;
    }

    public static Map<String, XPayTransactionState> stateFilterOptions(Resources resources) {
        LinkedHashMap<String, XPayTransactionState> options = new LinkedHashMap<>();
        boolean isMcmNotSupported = !resources.getBoolean(R.bool.feature_mcm_support);
        for (XPayTransactionState state : transactionStates) {
            // The null "all" entry is never in the hidden set, so it is always offered.
            if (isMcmNotSupported && mcmHiddenStates.contains(state)) {
                continue;
            }
            // Every null slot yields the same "all" label, so the map holds one such entry, at the
            // position of the first.
            options.put(StringUtils.capitalize(stateLabel(state, resources)), state);
        }
        return options;
    }
}
