/*
 * Converts app and payment SDK values into merchant-portal types. Decimal money becomes an Amount
 * in cents with divider 100, and decimals become a DecimalNumber with a power-of-ten divider. SDK
 * enums map onto portal enums, and stored signature images become Base64 PNG text. All methods are
 * static and keep no state. The enum mappings throw IllegalArgumentException for constants they do
 * not list, so callers must filter such values first.
 */
package com.telbelia.mpos.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.telbelia.cloud.merchantportal.Amount;
import com.telbelia.cloud.merchantportal.DecimalNumber;
import com.telbelia.cloud.merchantportal.ReceiptType;
import com.telbelia.cloud.merchantportal.SalesState;
import com.telbelia.cloud.merchantportal.TransactionState;
import com.telbelia.cloud.merchantportal.TransactionType;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.util.DecimalHelper;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Currency;

public class CloudMapper {

    public static String encodeBitmapToBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect, and the whole compressed image
        // is held in memory in baos.
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    public static Amount toCloudAmount(BigDecimal value, XPayCurrency currency) {
        BigInteger cents = DecimalHelper.toCents(value);
        // The value in cents is paired with divider 100, meaning two decimal places; longValue
        // keeps only the low 64 bits of a BigInteger too large for a long.
        return new Amount(cents.longValue(), 100, toCurrency(currency));
    }

    public static DecimalNumber toCloudDecimalNumber(BigDecimal value, int decimalPlaces) {
        BigInteger unscaled = DecimalHelper.toUnscaledInteger(value, decimalPlaces);
        int divider = 1;
        // Zero places keeps divider 1. Otherwise the divider is 10 to the power of the places,
        // e.g. 2 places gives 100, matching the scale of the unscaled integer.
        if (decimalPlaces != 0) {
            divider = (int) Math.pow(10, decimalPlaces);
        }
        return new DecimalNumber(unscaled.longValue(), divider);
    }

    public static Currency toCurrency(XPayCurrency currencyCode) {
        // The SDK enum constant name is used as the ISO 4217 code, and Currency.getInstance throws
        // IllegalArgumentException for a name that is not one.
        return Currency.getInstance(currencyCode.name());
    }

    public static Currency parseCurrency(String currencyCode) {
        // Upper-casing lets lower-case codes match the enum constants; an unknown code makes
        // valueOf throw IllegalArgumentException.
        return toCurrency(XPayCurrency.valueOf(currencyCode.toUpperCase()));
    }

    public static ReceiptType toCloudReceiptType(ReceiptTypeEnum receiptType) {

        switch (receiptType) {
            case MERCHANT:
            case MERCHANT_2:
                return ReceiptType.MERCHANT;
            case CUSTOMER_1:
            case CUSTOMER_5:
                return ReceiptType.CUSTOMER;
            // Cash receipts map to no portal type, so callers get null here; any other constant,
            // such as SIGNATURE, throws.
            case CASH_RECEIPT:
                return null;
            default:
                throw new IllegalArgumentException("Unsupported receipt type " + receiptType);
        }
    }

    public static TransactionState toCloudTransactionState(XPayTransactionState transactionState) {
        switch (transactionState) {
            case APPROVED:
                return TransactionState.APPROVED;
            case CONNECTION_ERROR:
            case DECLINED:
            case EXPIRED:
                return TransactionState.DECLINED;
            case UNKNOWN:
                return TransactionState.UNKNOWN;
            default:
                throw new IllegalArgumentException("Unsupported card payment state" + transactionState);
        }
    }

    public static SalesState toSalesState(XPayTransactionState state) {
        switch (state) {
            // Only an approved state counts as a completed sale; every other constant is reported
            // as cancelled.
            case APPROVED:
                return SalesState.OK;
            default:
                return SalesState.CANCEL;
        }
    }

    public static TransactionType toCloudTransactionType(XPayTransactionType transactionType) {
        switch (transactionType) {
            case SALE:
                return TransactionType.SALE;
            case REFUND:
                return TransactionType.REFUND;
            case CLOSE_BATCH:
                return TransactionType.CLOSE_BATCH;
            case VOID:
                return TransactionType.REVERSE;
            default:
                throw new IllegalArgumentException("Unsupported transaction type " + transactionType);
        }
    }

    public static String loadImageAsBase64(String file, Context context) {
        // The name is resolved against the app's private files directory, and decodeFile returns
        // null when the file is missing or is not a decodable image.
        File imgFile = new File(context.getFilesDir(), file);
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        // A missing or unreadable signature file is sent like no signature.
        if (bitmap == null) {
            return "";
        }
        return encodeBitmapToBase64(bitmap);
    }
}
