/*
 * Turns a terminal information reply into an XPayTransactionTerminalInfoResponse. handleField
 * first lets the base handler process the message, with parseField doing nothing here, and then
 * applyFields walks the whole fid list once. Sub-fids of fid x map to single response properties,
 * and fid y supplies the receipt header lines. Fids T and r together decide whether the terminal
 * id and payment app version are overwritten after the loop.
 */
package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.XPayUpdateCategory;
import com.telbelia.sdk.mpos.bus.event.device.TransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionTerminalInfoResponse;
import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.util.CommonUtils;
import com.telbelia.sdk.mpos.util.DateUtils;
import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.arp.ArpFid;

import java.util.Arrays;
import java.util.List;

class TerminalInformationTask extends BaseTaskHandler {

    private static final String logTag = Log2.shortTagOf(TerminalInformationTask.class);

    /**
     * All known sub fids of fid x contained inside terminal information response.
     */
    private static final int[] knownFids = new int[]{'A',
                                                     'C',
                                                     'D',
                                                     'M',
                                                     'O',
                                                     'S',
                                                     'T',
                                                     'U',
                                                     'V',
                                                     'u',
                                                     'c',
                                                     's',
                                                     'p',
                                                     'B',
                                                     'h',
                                                     'a'};

    /**
     * These sub-fids carry a third level (F with A, C, a or c, and b with P). Unlike the known
     * list, they pass the filter even when a sub-sub-fid is present.
     */
    private static final int[] binaryFids = new int[]{'F',
                                                      'b'};

    static {
        // binarySearch in isKnownFid and isBinaryFid needs sorted arrays. The literals are not in
        // order, so without this sort the lookups could miss codes that are present.
        Arrays.sort(knownFids);
        Arrays.sort(binaryFids);
    }

    /**
     * Maps the numeric text to an enum constant by ordinal, so "2" gives values()[2]. Null (read
     * as ""), "abc", "-1" and any number past the last constant all give UNKNOWN.
     */
    private XPayUpdateCategory parseUpdateCategory(String value) {
        String text = (value == null) ? "" : value;
        try {
            int ordinal = Integer.parseInt(text);
            return XPayUpdateCategory.values()[ordinal];
        } catch (NumberFormatException e) {
            Log2.error(logTag, "Unable to parse '" + text + "' as number");
            return XPayUpdateCategory.UNKNOWN;
        } catch (ArrayIndexOutOfBoundsException e) {
            Log2.error(logTag, "No value of UpdateCategoryEnum for number value '" + value + "'");
            return XPayUpdateCategory.UNKNOWN;
        }
    }

    private void applyFields(XPayTransactionTerminalInfoResponse result, List<ArpFid> fids) {
        // Holds the last top-level T value; it is used only if fid r marks the payment app
        // unavailable.
        String originalPayApp = "";
        // Each r fid sets or clears this flag, so only the last r in the message counts.
        boolean paymentAppUnavailable = false;
        for (ArpFid fid : fids) {
            switch (fid.fid) {
                case 'T':
                    originalPayApp = fid.value;
                    break;
                case 'x':
                    // Reads only x fids that have a single sub-fid level from the known list, or
                    // any F or b fid; anything else is logged and skipped.
                    if (isKnownFid(fid) || isBinaryFid(fid)) {
                        String value = fid.value;
                        switch (fid.subFid) {
                            // Deferred limits and counters arrive as F sub-sub-fids; any other
                            // third-level code under F is ignored.
                            case 'F':
                                switch (fid.subSubFid) {
                                    case 'A':
                                        result.setConfDeferredMaxAmount(Integer.valueOf(value));
                                        break;
                                    case 'C':
                                        result.setConfDeferredMaxCount(Integer.valueOf(value));
                                        break;
                                    case 'a':
                                        result.setActualDeferredAmount(Integer.valueOf(value));
                                        break;
                                    case 'c':
                                        result.setActualDeferredCount(Integer.valueOf(value));
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 'M':
                                result.setOwner(value);
                                break;
                            case 'O':
                                result.setWifiMacAddress(value);
                                break;
                            case 'h':
                                result.setTerminalModel(value);
                                break;
                            case 'p':
                                // Only the exact text "1" means true; "0", "" or "true" all give
                                // false.
                                result.setPrinterAvailable(Boolean.valueOf("1".equals(value)));
                                break;
                            case 's':
                                result.setSerialNumber(value);
                                break;
                            case 'u':
                                result.setPendingUpdateNotification("1".equals(value));
                                break;
                            case 'A':
                                result.setPaymentAppVersion(value);
                                break;
                            case 'B':
                                result.setBatteryCapacity(Integer.valueOf(value));
                                break;
                            case 'C':
                                // An empty category leaves the earlier value untouched instead of
                                // setting UNKNOWN.
                                if (!CommonUtils.isEmpty(value)) {
                                    result.setPendingUpdateCategory(parseUpdateCategory(value));
                                }
                                break;
                            case 'D':
                                if (!CommonUtils.isEmpty(value)) {
                                    try {
                                        result.setPendingUpdateDeadline(DateUtils.parse(value));
                                    } catch (ArpException e) {
                                        Log2.verbose(logTag, "Set pending update deadline exception '" + value + "'", e);
                                    }
                                }
                                break;
                            case 'S':
                                // Network names come tab-separated, so "Home\tOffice" gives two
                                // names. The empty check matters because splitting "" would give
                                // one empty name instead of none.
                                result.setAvailableWifiNetworks(value.isEmpty() ? new String[]{} : value.split(Character.toString('\t')));
                                break;
                            case 'T':
                                result.setTerminalId(value);
                                break;
                            case 'U':
                                result.setWifiUpdateEnabled("1".equals(value));
                                break;
                            case 'V':
                                result.setTerminalOsVersion(value);
                                break;
                            case 'a':
                                result.setAlias(value);
                                break;
                            case 'b':
                                // Only the P third level of b is read; b with no third level, or
                                // with another code, sets nothing.
                                if (fid.subSubFid == 'P') {
                                    result.setChargingIndicator(Boolean.valueOf("1".equals(value)));
                                }
                                break;
                            case 'c':
                                result.setCurrency(parseCurrency(value));
                                break;
                            default:
                                break;
                        }
                    } else {
                        Log2.warn(logTag, "Unknown  " + fid.encode() + " in TerminalInformation fid x");
                    }
                    break;
                case 'y':
                    result.setReceiptHeader(splitPipeValues(fid.value));
                    break;
                case 'r':
                    // The value 10000 marks the payment app unavailable, and any other number
                    // clears the flag.
                    if (Integer.valueOf(fid.value) == 10000) {
                        paymentAppUnavailable = true;
                    } else {
                        paymentAppUnavailable = false;
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs after the loop, so it overrides the version from x A and the id from x T whatever
        // order the fids arrived in. The version becomes "0", and the terminal id becomes the last
        // top-level T value, or "" if none came.
        if (paymentAppUnavailable) {
            result.setPaymentAppVersion("0");
            result.setTerminalId(originalPayApp);
        }
    }

    private boolean isKnownFid(ArpFid fid) {
        // hasSubFidOnly rejects fids that also carry a sub-sub-fid, so an x M with a third level
        // is not read.
        return fid.hasSubFidOnly() && Arrays.binarySearch(knownFids, fid.subFid) >= 0;
    }

    private boolean isBinaryFid(ArpFid fid) {
        return Arrays.binarySearch(binaryFids, fid.subFid) >= 0;
    }

    private String[] splitPipeValues(String value) {
        // \Q|\E quotes the pipe, which regex would otherwise read as alternation, so "Shop|Main
        // St" gives ["Shop", "Main St"]. Null stays null.
        return (value == null) ? null : value.split("\\Q|\\E");
    }

    private XPayCurrency parseCurrency(String fidD) {
        try {
            // valueOf needs the exact constant name, so a case difference or an unknown code falls
            // through the catch to UNKNOWN.
            return (fidD == null) ? XPayCurrency.UNKNOWN : XPayCurrency.valueOf(fidD);
        } catch (IllegalArgumentException e) {
            Log2.error(logTag, "Unknown CurrencyEnum value for fid c='" + fidD + '\'');
            return XPayCurrency.UNKNOWN;
        }
    }

    @Override
    public TransactionResponse createResult(XPayTransactionType transactionType) {
        return createTerminalInfo(transactionType);
    }

    @Override
    public void processEmptyResponse(TransactionResponse result, XPayTransactionType transactionType, boolean success, boolean npTransaction) {
        // The cast means a result not built by createResult in this class fails with
        // ClassCastException.
        processEmptyResponse((XPayTransactionTerminalInfoResponse) result, transactionType, success, npTransaction);
    }

    public void processEmptyResponse(XPayTransactionTerminalInfoResponse result,
                                     XPayTransactionType transactionType,
                                     boolean success,
                                     boolean npTransaction) {
        // Leaves the response exactly as createTerminalInfo built it; only the log records the
        // empty reply.
        Log2.verbose(logTag,
                     "Processing TerminalInformationResponse with no input data. Empty unsuccessful " +
                     "result will be send.");
    }

    @Override
    public void handleField(ArpMessage message, TransactionResponse result) {
        //noinspection CastToConcreteClass
        onTerminalInfoResponse(message, (XPayTransactionTerminalInfoResponse) result);
    }

    public void onTerminalInfoResponse(ArpMessage message, XPayTransactionTerminalInfoResponse response) {
        // The base handling runs before applyFields reads all the fids together.
        super.handleField(message, response);
        applyFields(response, message.getFids());
    }

    @Override
    void parseField(ArpFid fid, TransactionResponse response) {
        handleTerminalInfoField(fid, (XPayTransactionTerminalInfoResponse) response);
    }

    /**
     * Per-fid calls that come through parseField leave the response unchanged.
     */
    void handleTerminalInfoField(ArpFid fid, XPayTransactionTerminalInfoResponse response) {
        // fids are applied together in applyFields
    }

    /**
     * The transaction type is not used; each call returns a fresh empty response.
     */
    public XPayTransactionTerminalInfoResponse createTerminalInfo(XPayTransactionType transactionType) {
        return new XPayTransactionTerminalInfoResponse();
    }

}
