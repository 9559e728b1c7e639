/*
 * Receipt-related lookups: which merchant name to print or mail, how many characters fit on a
 * printed line, and capturing the merchant name from an approved handshake receipt.
 * storeMerchantName extracts the second receipt line, validates it and saves it to AppPreferences.
 * getReceiptMerchantName later reads that saved value back as its second choice.
 */
package com.telbelia.mpos.util;

import android.content.Context;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.printing.Manufacturer;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import securetrading.mpos.trust.R;

public class ReceiptHelper {

    /**
     * Order of choice: the profile name when the profile flag is set; else the stored merchant if
     * not empty; else the first shop item's company name. The result is an empty string if none
     * applies.
     */
    public static CharSequence getReceiptMerchantName(Context context) {

        AppPreferences appPreferences = AppPreferences.getInstance();
        CharSequence name = "";

        if (SmartPosApp.getProfile().emailMerchantNameFromProfile) {
            name = SmartPosApp.getProfile().getProfileName();
        } else if (!StringUtils.isEmpty(appPreferences.getCurrentMerchant())) {
            name = appPreferences.getCurrentMerchant();
        } else {
            ShopItem shopItem = new ShopItemProvider(context).getFirst();
            if (!StringUtils.isEmpty(shopItem.getCompanyName())) {
                name = shopItem.getCompanyName();
            }
        }

        return name;
    }

    /**
     * Other transaction types or states are ignored. A missing or invalid merchant line throws
     * before anything is saved, leaving the stored value as it was.
     */
    public static void storeMerchantName(TransactionReceipt transactionReceiptPojo) throws MerchantNotFoundException {

        if (transactionReceiptPojo.getTransaction() != null &&
                transactionReceiptPojo.getTransaction().getState() == XPayTransactionState.APPROVED &&
                transactionReceiptPojo.getTransaction().getTransactionType() == XPayTransactionType.HANDSHAKE) {

            AppPreferences appPreferences = AppPreferences.getInstance();
            appPreferences.setCurrentMerchant(extractMerchantLine(transactionReceiptPojo));
        }
    }

    /**
     * Returns at the first letter or digit, so dashes are counted only before it. Only a line made
     * entirely of dashes, like ----, is rejected; --- *** has 3 dashes in 7 characters and passes.
     */
    private static void validateMerchantLine(String line) throws MerchantNotFoundException {
        if (StringUtils.isEmpty(line)) {
            throw new MerchantNotFoundException("Merchant line is null or empty");
        }

        int symbolsLength = 0;
        for (char c : line.toCharArray()) {
            if (Character.isLetter(c) || Character.isDigit(c)) {
                return;
            }

            if (c == '-') {
                symbolsLength += 1;
            }
        }

        if (line.length() == symbolsLength) {
            throw new MerchantNotFoundException("Whole line is made of dashes '-'. Does not seem as valid merchant name");
        }
    }

    public static class MerchantNotFoundException extends Exception {

        public MerchantNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Uses the printer manufacturer's limit when one is stored, otherwise the app resource
     * default.
     */
    public static int getMaxCharactersPerLine(Context context) {
        Manufacturer manufacturer = AppPreferences.getInstance().getPrinterManufacturer();

        if (manufacturer == null) {
            return context.getResources().getInteger(R.integer.max_characters_per_line_at_receipt);
        }

        return manufacturer.getMaxCharactersPerLine(context);
    }

    /**
     * Takes the second line, trimmed: for text HEAD, a newline, then '  Shop  ', the result is
     * Shop. Null text or a single line throws.
     */
    private static String extractMerchantLine(TransactionReceipt transactionReceiptPojo) throws MerchantNotFoundException {

        String text = transactionReceiptPojo.getFullText();
        if (text != null) {
            String[] lines = text.split("\n");
            if (lines.length > 1) {
                String candidate = lines[1].trim();

                validateMerchantLine(candidate);

                return candidate;
            }
        }

        throw new MerchantNotFoundException("Receipt has less lines than two.");
    }
}
