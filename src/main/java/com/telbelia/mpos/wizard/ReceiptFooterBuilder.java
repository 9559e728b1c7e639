/*
 * Builds the header and footer text printed on receipts and stores it on the shop item returned by
 * ShopItemProvider.getFirst. Header text is a company block of name, street, zip with city, and
 * labelled ICO and DIC lines. Footer text is an optional not-VAT-payer notice followed by a
 * thank-you line. Every result passes through limitLines, which caps it at five lines of at most
 * maxLineLength characters. The two public adjust methods rebuild the header only when the user
 * has not edited it, rewrite the bottom lines, copy both to an optional ReceiptLines holder and
 * save the item back.
 */
package com.telbelia.mpos.wizard;

import android.content.Context;
import android.content.res.Resources;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.util.ResourceLocalizer;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.List;
import java.util.Locale;

import securetrading.mpos.trust.R;

public class ReceiptFooterBuilder {

    private static final String logTag = Log2.shortTagOf(ReceiptFooterBuilder.class);

    private final Context context;
    /**
     * Longest line kept on a receipt; limitLines cuts longer lines to this many characters.
     */
    private final int maxLineLength;


    public ReceiptFooterBuilder(Context context, int maxLineLength) {
        this.context = context;
        this.maxLineLength = maxLineLength;
    }

    /**
     * Keeps the first five lines of the text, cuts each to maxLineLength characters and rejoins
     * them with single newlines; empty input gives an empty string. For example, with
     * maxLineLength 32 a seven-line text becomes its first five lines, and a 40-character line
     * among them keeps only its first 32 characters.
     */
    private String limitLines(String text) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        String[] inLines = StringUtils.splitLines(text);
        StringBuilder outFooter = new StringBuilder();
        int maxLines = Math.min(inLines.length, 5);
        for (int i = 0; i < maxLines; i++) {
            String line = inLines[i];
            if (line.length() > maxLineLength) {
                line = line.substring(0, maxLineLength);
            }
            // The newline goes only between lines, so the result never ends with one.
            if (outFooter.length() != 0) {
                outFooter.append('\n');
            }
            outFooter.append(line);
        }

        text = outFooter.toString();
        return text;
    }

    /**
     * Puts each non-empty part on its own line in the order name, street, zip and city, ICO, DIC,
     * so a missing part leaves no blank line. The five possible lines fit under the limitLines
     * cap, though each is still cut to maxLineLength.
     */
    private String buildCompanyBlock(String companyName, String street, String city, String zipCode, String ico, String dic) {
        // Trimmed so a missing zip or city leaves no stray space: zip 11000 with an empty city
        // gives 11000.
        String zipCityStr = (StringUtils.toStringSafe(zipCode, false) + " " + StringUtils.toStringSafe(city, false)).trim();

        // A labelled line is made only when the value is non-empty; otherwise the part stays empty
        // and its line is skipped below.
        String icoStr = StringUtils.isEmpty(ico) ? "" : context.getString(R.string.ico) + ": " + ico;
        String dicStr = StringUtils.isEmpty(dic) ? "" : context.getString(R.string.dic) + ": " + dic;

        return limitLines(new StringBuilder(250)
                .append(StringUtils.toStringSafe(companyName, false)).append(StringUtils.toStringSafe(companyName, false).length() > 0 ? "\n" : "")
                .append(StringUtils.toStringSafe(street, false)).append(StringUtils.toStringSafe(street, false).length() > 0 ? "\n" : "")
                .append(StringUtils.toStringSafe(zipCityStr, false)).append(StringUtils.toStringSafe(zipCityStr, false).length() > 0 ? "\n" : "")
                .append(StringUtils.toStringSafe(icoStr, false)).append(StringUtils.toStringSafe(icoStr, false).length() > 0 ? "\n" : "")
                .append(StringUtils.toStringSafe(dicStr, false))
                .toString()
        );
    }

    private String getNotVatPayerText(Locale locale) {
        return ResourceLocalizer.getStringInLocale(getResources(), R.string.not_vat_tax_payer, locale);
    }

    /**
     * Resource flag; when false no notice is ever added, and adjustReceiptLanguage replaces an
     * existing notice with an empty string.
     */
    private boolean isVatSupported() {
        return context.getResources().getBoolean(R.bool.feature_vat_support);
    }

    private Resources getResources() {
        return context.getResources();
    }

    private String getThankYouText(Locale locale) {
        return ResourceLocalizer.getStringInLocale(getResources(), R.string.thank_for_purchase, locale);
    }

    /**
     * Trimming the joined text drops blank lines at the start and end before the five-line cap is
     * applied.
     */
    private String joinAndLimitLines(String[] formattedLines) {
        String text = StringUtils.joinLines(formattedLines).toString().trim();
        text = limitLines(text);
        return text;
    }

    /**
     * Builds the company block that both adjust methods use as the receipt header, from the shop
     * item's name and address plus the ICO and DIC saved in AppPreferences.
     */
    String formatReceiptFooter(ShopItem shopItem) {
        AppPreferences appPreferences = AppPreferences.getInstance();
        return buildCompanyBlock(
                shopItem.getCompanyName(), shopItem.getStreet(), shopItem.getCity(),
                shopItem.getZipCode(), appPreferences.getCompanyIco(), appPreferences.getCompanyDic());
    }

    /**
     * Same company block, built from the values the wizard stored under the company_* keys.
     */
    String formatCompanyFooter(WizardData data) {
        return buildCompanyBlock(
                data.getString("company_name"), data.getString("company_street"),
                data.getString("company_city"), data.getString("company_postal_code"),
                data.getString("company_ico"), data.getString("company_dic"));
    }

    /**
     * Adds or removes the not-VAT-payer notice, written in the saved app language, then re-applies
     * the five-line cap. A VAT payer loses the notice, together with its trailing newline when one
     * follows it, so no blank line remains. A non-payer gets the notice prepended as the first
     * line when VAT support is on and the text is not already present. Prepending to a full
     * five-line footer pushes its last line out.
     */
    String adjustFooterVatPayer(String footer, boolean isVatPayer) {
        Log2.verbose(logTag, "adjustFooterVatPayer in footer '" + footer + "'. User " + (isVatPayer ? "is" : "is not") + " a vat tax payer");

        Locale savedLocale = new Locale(LocaleHelper.getSavedLanguage(SmartPosApp.getContext()));
        String notVatPayerText = getNotVatPayerText(savedLocale);
        String formattedNotVatPayerText = notVatPayerText + "\n";

        if (isVatPayer) {
            // The form with a newline is checked first; the bare text covers a notice on the last
            // line, where no newline follows it.
            if (footer.contains(formattedNotVatPayerText)) {
                Log2.verbose(logTag, "adjustFooterVatPayer -> footer contains '" + notVatPayerText + "\\n'. This will be removed");
                footer = footer.replaceAll(formattedNotVatPayerText, "");
            } else if (footer.contains(notVatPayerText)) {
                Log2.verbose(logTag, "adjustFooterVatPayer -> footer contains '" + notVatPayerText + "'. This will be removed");
                footer = footer.replace(notVatPayerText, "");
            }
        } else {
            // The contains check stops repeated calls from adding the notice twice.
            if (isVatSupported() && !footer.contains(notVatPayerText)) {
                footer = formattedNotVatPayerText + footer;
            }
        }

        footer = limitLines(footer);

        return footer;
    }

    /**
     * Produces the default footer in the given locale: the notice line only for a non-payer with
     * VAT support, then the thank-you text. The text is split and rejoined so the cap applies to
     * every resulting line.
     */
    String buildFooterText(boolean isVatPayer, Locale locale) {
        StringBuilder notVatPayerStrBuilder = new StringBuilder();
        if (!isVatPayer && isVatSupported()) {
            String notVatPayerText = getNotVatPayerText(locale);
            notVatPayerStrBuilder.append(notVatPayerText).append("\n");
        }
        String footerStr = getThankYouText(locale);
        footerStr = notVatPayerStrBuilder + footerStr;

        return joinAndLimitLines(StringUtils.splitLines(footerStr));
    }

    /**
     * Joins, trims and caps the lines, giving the same result as formatFooterLines.
     */
    String formatLines(String[] lines) {
        return joinAndLimitLines(lines);
    }

    /**
     * Moves the receipt texts to the saved app language. An unedited header is rebuilt from the
     * shop item, and an unedited footer is rebuilt by buildFooterText. An edited footer keeps its
     * wording, but its notice and thank-you texts in oldReceiptLanguage are swapped for the new
     * locale's, or the notice is removed when VAT support is off. Lines are trimmed, stored on the
     * shop item, copied to receiptLinesHolder when given, and saved through update.
     */
    public void adjustReceiptLanguage(WizardReceiptFormatSettingsFragment.ReceiptLines receiptLinesHolder, Locale oldReceiptLanguage, boolean isVatPayer) {
        // The preferences record whether the user edited each text; empty here means not edited,
        // so generated text may replace it.
        boolean isHeaderEmpty = !AppPreferences.getInstance().isReceiptHeaderChangedByUser();
        boolean isFooterEmpty = !AppPreferences.getInstance().isReceiptFooterChangedByUser();

        Locale savedLocale = new Locale(LocaleHelper.getSavedLanguage(SmartPosApp.getContext()));
        Log2.debug(logTag, "Adjusting receipt language from " + oldReceiptLanguage + " to " + savedLocale);

        ShopItemProvider shopItemProvider = new ShopItemProvider(context);
        ShopItem shopItem = shopItemProvider.getFirst();

        if (isHeaderEmpty) {
            shopItem.clearTopLines();
            String receiptHeader = formatReceiptFooter(shopItem);
            // Splits on LF or CRLF, and each piece becomes one top line by index.
            String[] lines = receiptHeader.split("\\r?\\n");
            for (int i = 0; i < lines.length; i++) {
                shopItem.setTopLine(i, lines[i] != null ? lines[i].trim() : "");
            }
            if (receiptLinesHolder != null) {
                receiptLinesHolder.setHeaderLines(lines);
            }
        }

        String[] footerLines;
        if (isFooterEmpty) {
            String receiptFooter = buildFooterText(isVatPayer, savedLocale);
            footerLines = receiptFooter.split("\\r?\\n");
        } else {
            // A replacement takes place only where the stored footer holds the old-locale text
            // exactly; any other edited text is left as it is.
            String notVatPayerLocalizedString = getNotVatPayerText(oldReceiptLanguage);
            String notVatPayerReplacement = isVatSupported() ? getNotVatPayerText(savedLocale) : "";
            String thankYouLocalizedString = getThankYouText(oldReceiptLanguage);
            String thankYouReplacement = getThankYouText(savedLocale);

            List<String> bottomLines = shopItem.getBottomLines();
            String complexFooter = formatFooterLines(bottomLines.toArray(new String[bottomLines.size()]))
                    .replace(notVatPayerLocalizedString, notVatPayerReplacement)
                    .replace(thankYouLocalizedString, thankYouReplacement);
            footerLines = StringUtils.splitLines(complexFooter);
        }
        // Cleared before the lines are set by index, so the stored footer holds only the new
        // lines.
        shopItem.clearBottomLines();
        for (int i = 0; i < footerLines.length; i++) {
            shopItem.setBottomLine(i, footerLines[i] != null ? footerLines[i].trim() : "");
        }
        if (receiptLinesHolder != null) {
            receiptLinesHolder.setFooterLines(footerLines);
        }
        // Persists the header and footer changes made above in one update.
        shopItemProvider.update(shopItem);
    }

    /**
     * Re-applies the VAT-payer choice to the footer without changing its language. The footer
     * starts from the holder's lines when it has any, and otherwise from the stored bottom lines.
     * The header is regenerated under the same rule as in adjustReceiptLanguage.
     */
    public void adjustReceiptFooter(WizardReceiptFormatSettingsFragment.ReceiptLines receiptLinesHolder, boolean isVatPayer) {
        boolean isHeaderEmpty = !AppPreferences.getInstance().isReceiptHeaderChangedByUser();

        ShopItemProvider shopItemProvider = new ShopItemProvider(context);
        ShopItem shopItem = shopItemProvider.getFirst();
        if (isHeaderEmpty) {
            shopItem.clearTopLines();
            String receiptHeader = formatReceiptFooter(shopItem);
            String[] lines = receiptHeader.split("\\r?\\n");
            for (int i = 0; i < lines.length; i++) {
                shopItem.setTopLine(i, lines[i] != null ? lines[i].trim() : "");
            }
            if (receiptLinesHolder != null) {
                receiptLinesHolder.setHeaderLines(lines);
            }
        }
        String[] footerLines;

        List<String> bottomLines;
        if (receiptLinesHolder != null && receiptLinesHolder.hasFooterLines()) {
            bottomLines = receiptLinesHolder.getFooterLines();
        } else {
            bottomLines = shopItem.getBottomLines();
        }
        // The lines are joined and capped first, then the notice is added or removed and the
        // result is capped again.
        String adjustedFooter = adjustFooterVatPayer(formatFooterLines(bottomLines.toArray(new String[bottomLines.size()])), isVatPayer);
        footerLines = StringUtils.splitLines(adjustedFooter);

        shopItem.clearBottomLines();
        for (int i = 0; i < footerLines.length; i++) {
            shopItem.setBottomLine(i, footerLines[i] != null ? footerLines[i].trim() : "");
        }
        if (receiptLinesHolder != null) {
            receiptLinesHolder.setFooterLines(footerLines);
        }
        shopItemProvider.update(shopItem);
    }

    String formatFooterLines(String[] lines) {
        return joinAndLimitLines(lines);
    }
}
