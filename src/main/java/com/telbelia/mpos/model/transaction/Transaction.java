/*
 * Represents one payment-terminal transaction as an ORMLite row in the transactions table that can
 * also be passed between Android components as a Parcelable. Setters fill in amounts, card data,
 * response codes and links to a document header, location, discount and receipts. Predicates then
 * classify the record as pending, failed, financial, a refund or batchable. toExportRow turns a
 * record into 25 strings whose positions match getExportHeaders, taking VAT and item summaries
 * from the linked document header. writeToParcel and the private Parcel constructor must handle
 * fields in the same order, and both the receipt accessors and the Parcel constructor bind the
 * receipts collection lazily through the database helper.
 */
package com.telbelia.mpos.model.transaction;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.DatabaseHelperProvider;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.database.VatProvider;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.model.receipt.DocumentHeader;
import com.telbelia.mpos.model.receipt.DocumentItem;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import securetrading.mpos.trust.R;

/**
 * ORMLite maps each field through the column name in its annotation, so a field can be renamed
 * freely, but changing a columnName stops it matching existing rows.
 */
@DatabaseTable(tableName = "transactions")
public class Transaction implements Parcelable {

    private static final String tag = Log2.shortTagOf(Transaction.class);
    /**
     * Shared formatter for item quantities in getItemsSummary, with at least one and at most two
     * fraction digits: 2 prints "2.0", 1.5 prints "1.5", and longer fractions are rounded to two
     * digits.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.0#");
    /**
     * Types that may go into a batch. isBatchable also applies a state test, and CLOSE_BATCH
     * counts here even though it is not in financialTypes.
     */
    private static final EnumSet<XPayTransactionType> typesForBatch =
            EnumSet.of(XPayTransactionType.SALE, XPayTransactionType.REFUND, XPayTransactionType.VOID, XPayTransactionType.CLOSE_BATCH);
    /**
     * States that isPending treats as unresolved. Any state outside this set, and a null state,
     * counts as resolved in isPending and getEffectiveState.
     */
    private static final EnumSet<XPayTransactionState> unresolvedStates =
            EnumSet.of(XPayTransactionState.REVERSAL, XPayTransactionState.APPROVED, XPayTransactionState.DECLINED, XPayTransactionState.EXPIRED,
                       XPayTransactionState.UNKNOWN, XPayTransactionState.CONNECTION_ERROR);

    /**
     * Set used by isFinancial: sales, refunds and voids only, so CLOSE_BATCH and any other type
     * are excluded.
     */
    public static final EnumSet<XPayTransactionType> financialTypes =
            EnumSet.of(XPayTransactionType.SALE, XPayTransactionType.REFUND, XPayTransactionType.VOID);

    static {
        // Forces '.' as the decimal separator whatever the device's default locale is, so a German
        // default still gives "1.5" rather than "1,5" in the items summary.
        DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
    }

    /**
     * Column names in the exact order toExportRow fills its 25-slot array, so adding or moving a
     * header needs the same change in toExportRow. A new array is built on each call, so a caller
     * may modify it.
     */
    public static String[] getExportHeaders() {
        return new String[] {
                "date", "amount", "currency code", "variable symbol", "vat detail", "items detail", "transaction type", "device id",
                "merchant id", "acquirer code", "order number", "payment id", "payment id card", "payment method", "state", "response code",
                "authorization code", "items data", "branch", "guid", "document id", "batch id", "latitude", "longitude", "tip"
        };
    }

    /**
     * Receipts linked to this transaction. ORMLite fills this collection for rows read from the
     * database; on a new object it stays null until ensureReceipts assigns an empty one.
     */
    @ForeignCollectionField(columnName = "transactionReceipts")
    ForeignCollection<TransactionReceipt> receipts;

    /**
     * Generated by the database on insert and 0 on an unsaved object, which getSignatureFileName
     * uses to tell whether a row exists yet.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /**
     * Unique per record. The no-argument constructor seeds a random UUID string, and ORMLite
     * overwrites it with the stored value when loading an existing row.
     */
    @DatabaseField(columnName = "guid", unique = true)
    private String guid;

    @DatabaseField(columnName = "paymentId", canBeNull = true)
    private Long paymentId;

    @DatabaseField(columnName = "paymentIdCard", canBeNull = true)
    private String paymentIdCard;

    @DatabaseField(columnName = "orderNumber", canBeNull = true)
    private String orderNumber;

    @DatabaseField(columnName = "merchantId")
    private String merchantId;

    @DatabaseField(columnName = "aquirerCode")
    private String acquirerCode;

    @DatabaseField(columnName = "secretToken", canBeNull = true)
    private String secretToken;

    @DatabaseField(columnName = "deviceId")
    private String deviceId;

    /**
     * Stored as epoch milliseconds (DATE_LONG), as is originalTrxDate.
     */
    @DatabaseField(columnName = "date", dataType = DataType.DATE_LONG)
    private Date date;

    @DatabaseField(columnName = "original_trx_date", dataType = DataType.DATE_LONG)
    private Date originalTrxDate;

    /**
     * Base amount without the tip; getTotalAmount adds tipAmount on top of it.
     */
    @DatabaseField(columnName = "amount")
    private BigDecimal amount;

    /**
     * Optional tip where null means none was recorded. toExportRow keeps that apart from a zero
     * tip by leaving the tip column null.
     */
    @DatabaseField(columnName = "tipAmount")
    private BigDecimal tipAmount;

    @DatabaseField(columnName = "currencyCode")
    private XPayCurrency currencyCode;

    @DatabaseField(columnName = "paymentMethod")
    private PaymentMethodEnum paymentMethod;

    @DatabaseField(columnName = "transactionType")
    private XPayTransactionType transactionType;

    @DatabaseField(columnName = "state")
    private XPayTransactionState state;

    @DatabaseField(columnName = "responseCode")
    private Integer responseCode;

    @DatabaseField(columnName = "reversal", canBeNull = true)
    private boolean reversal;

    @DatabaseField(columnName = "itemsDetail", canBeNull = true)
    private String itemsDetail;

    /**
     * Despite the column name, this holds either a flag-like value ("0", "1", "true", "false") or
     * an actual file name; hasSignature and getSignatureOrFileName interpret both forms.
     */
    @DatabaseField(columnName = "hasSignature", canBeNull = true)
    private String signatureFileName;

    @DatabaseField(columnName = "variableSymbol", canBeNull = true)
    private String variableSymbol;

    @DatabaseField(columnName = "authCode", canBeNull = true)
    private String authCode;

    @DatabaseField(columnName = "descriptions", canBeNull = true)
    private String descriptions;

    /**
     * Refreshed automatically when the transaction is read, so getDocumentHeader returns a loaded
     * header rather than one carrying only its id.
     */
    @DatabaseField(columnName = "documentHeaderUid", foreign = true, foreignAutoRefresh = true)
    private DocumentHeader documentHeader;

    @DatabaseField(columnName = "batch_id", canBeNull = true)
    private String batchId;

    @DatabaseField(columnName = "track2", canBeNull = true)
    private String track2;

    @DatabaseField(columnName = "aid", canBeNull = true)
    private String aid;

    @DatabaseField(columnName = "pan", canBeNull = true)
    private String pan;

    @DatabaseField(columnName = "cardType", canBeNull = true)
    private String cardType;

    /**
     * Optional location. attachLocation reuses this object when present, so the same location row
     * is updated instead of a second one being created.
     */
    @DatabaseField(columnName = "transactionLocation", foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private TransactionLocation transactionLocation;

    @DatabaseField(columnName = "paymentToken")
    private String paymentToken;

    @DatabaseField(columnName = "transactionResponseDate")
    private Date transactionResponseDate;

    /**
     * foreignAutoCreate makes ORMLite insert a not-yet-saved Discount when the transaction is
     * created, so callers need not persist it first.
     */
    @DatabaseField(columnName = "discount", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private Discount discount;

    @DatabaseField(columnName = "cardExpiration")
    private String cardExpiration;

    @DatabaseField(columnName = "responseCodeDescriptions")
    private String responseCodeDescriptions;

    /**
     * The Parcel constructor does not chain to this one and reads guid from the parcel instead.
     */
    public Transaction() {
        // Generate unique guid for transaction
        guid = UUID.randomUUID().toString();
    }

    /**
     * Builds one entry per rate from the localized VAT label, the rate with '%', the formatted
     * amount and the currency code, joined with "; " in ascending rate order. For rates 20 and 10,
     * the 10% entry comes first. An empty table returns null rather than an empty string, so the
     * export cell stays null.
     */
    private String buildVatSummary(Context context, Map<BigDecimal, BigDecimal> vatTable) {
        if (vatTable.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        List<BigDecimal> vatKeys = new ArrayList<>(vatTable.keySet());
        // BigDecimal keys sort by compareTo, so rates are ordered by numeric value.
        Collections.sort(vatKeys);
        String vatPrefix = context.getString(R.string.vat);
        for (BigDecimal vatKey : vatKeys) {
            if (sb.length() > 0) {
                sb.append(';').append(' ');
            }
            String formattedValue = DisplayFormatter.formatAmount(vatTable.get(vatKey));
            // toPlainString keeps a rate stored as 1E+1 from printing in scientific notation; it
            // prints as 10.
            sb.append(vatPrefix).append(' ').append(vatKey.toPlainString()).append('%').append(':')
                    .append(' ').append(formattedValue).append(' ').append(getCurrencyCode());
        }
        return sb.toString();
    }

    /**
     * Fallback VAT computation. Without items, the header's single selected rate maps to its total
     * VAT and is skipped if either value is null. With items, VAT totals are summed per rate:
     * items (20, 1.00), (20, 0.50) and (10, 0.30) give {20: 1.50, 10: 0.30}.
     */
    private void accumulateVat(DocumentHeader documentHeader, Map<BigDecimal, BigDecimal> vatTable) {
        if (documentHeader.getItems() == null || documentHeader.getItems().isEmpty()) {
            BigDecimal vat = documentHeader.getSelectedVatValue();
            BigDecimal totalVat = documentHeader.getTotalVat();
            if (vat != null && totalVat != null) {
                vatTable.put(vat, totalVat);
            }
            return;
        }
        for (DocumentItem documentItem : getDocumentHeader().getItems()) {
            BigDecimal vat = documentItem.getVatIndex();
            // Items without a VAT rate add nothing to any rate.
            if (vat == null) {
                continue;
            }
            BigDecimal existingValue = vatTable.get(vat);
            BigDecimal currentAmount = documentItem.getTotalVat();
            // Map keys are matched by BigDecimal equals, which includes scale, so rates 20 and
            // 20.0 end up as separate entries.
            if (existingValue != null) {
                currentAmount = existingValue.add(currentAmount);
            }
            vatTable.put(vat, currentAmount);
        }
    }

    /**
     * Requires a non-null transaction type, since name() is called on it; toExportRow calls this
     * for every row.
     */
    private String getTransactionTypeName() {
        return getTransactionType().name();
    }

    /**
     * Binds receipts lazily by asking the transaction DAO to assign an empty foreign collection to
     * this object under the name "transactionReceipts". A SQLException leaves the field null, so
     * callers must handle a null return, as addReceipt, getReceipts and the Parcel constructor do.
     */
    private ForeignCollection<TransactionReceipt> ensureReceipts() {
        if (receipts == null) {
            try {
                // Uses the application context rather than one passed in, so this can run from the
                // Parcel constructor, where no Context is available.
                new DatabaseHelperProvider().getHelper(SmartPosApp.getContext()).getTransactionDao()
                        .assignEmptyForeignCollection(this, "transactionReceipts");
            } catch (SQLException se) {
                // Receipts stay unassigned
            }
        }
        return receipts;
    }

    /**
     * Builds the "items data" export cell from quantity and article-code pairs joined by ";".
     * Quantities 2 and 1.5 with codes "A1" and none give "2.0 A1;1.5 N/A". Returns null when there
     * is no header or item collection, and "" for an empty collection.
     */
    private String getItemsSummary() {
        DocumentHeader documentHeader = getDocumentHeader();
        if (documentHeader == null) {
            return null;
        }
        Collection<DocumentItem> documentItems = documentHeader.getItems();
        if (documentItems == null) {
            return null;
        }
        String items = "";
        for (DocumentItem documentItem : documentItems) {
            final String qty = decimalFormat.format(documentItem.getQuantity());
            String ref = documentItem.getAnrCode() == null ? "N/A" : documentItem.getAnrCode();
            if (!items.isEmpty()) {
                items += ";";
            }
            items += qty + " " + ref;
        }
        return items;
    }

    /**
     * Feeds the "document id" export column, or gives null when no header is attached.
     */
    private BigInteger getDocumentNumber() {
        DocumentHeader documentHeader = getDocumentHeader();
        return documentHeader == null ? null : documentHeader.getDocumentNumber();
    }

    /**
     * Prefers the VAT table stored on the document header and recomputes from items only when that
     * table is null. A missing header is logged and yields null, which leaves the export cell
     * empty.
     */
    private String formatVat(Context context) {
        final DocumentHeader documentHeader = getDocumentHeader();
        if (documentHeader == null) {
            Log2.warn(tag, "DocumentHeader is null for transaction " + this);
            return null;
        }
        Map<BigDecimal, BigDecimal> vatTable = getDocumentHeader().getVatTable();
        if (vatTable == null) {
            Log2.warn(tag, "No vat table stored in the document header. Using fallback computation from items");
            vatTable = new HashMap<>();
            accumulateVat(getDocumentHeader(), vatTable);
        }
        return buildVatSummary(context, vatTable);
    }

    public String getBatchId() {
        return batchId;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public String getVariableSymbol() {
        return variableSymbol;
    }

    /**
     * Derives a name rather than reading signatureFileName. It uses the card payment id when that
     * is non-empty, otherwise the database id once the row exists, and otherwise a random UUID.
     * With id 42 and no card id the result is "signature_42.png", while an unsaved record without
     * a card id gets a different name on each call.
     */
    public String getSignatureFileName() {
        String fileNameSeed;
        if (!StringUtils.isEmpty(getPaymentIdCard())) {
            fileNameSeed = getPaymentIdCard();
        } else {
            if (getId() != 0) {
                fileNameSeed = String.valueOf(getId());
            } else {
                fileNameSeed = UUID.randomUUID().toString();
            }
        }
        return "signature_" + fileNameSeed + ".png";
    }

    public String getAuthCode() {
        return authCode;
    }

    public DocumentHeader getDocumentHeader() {
        return documentHeader;
    }

    public boolean isRefund() {
        // A REFUND type returns true without reading the amount. Any other type is a refund only
        // if the total including tip is negative, such as a SALE of -5.00 with no tip, so the
        // total must be non-null then.
        return getTransactionType() == XPayTransactionType.REFUND || getTotalAmount().compareTo(BigDecimal.ZERO) < 0;
    }

    public boolean isFailed() {
        // Only these three states count as failed; a null state, APPROVED and the other unresolved
        // states all return false.
        return getState() == XPayTransactionState.DECLINED || getState() == XPayTransactionState.CONNECTION_ERROR ||
                getState() == XPayTransactionState.EXPIRED;
    }

    public String getAid() {
        return aid;
    }

    public String getPan() {
        return pan;
    }

    public String getCardType() {
        return cardType;
    }

    public TransactionLocation getTransactionLocation() {
        return transactionLocation;
    }

    public boolean isSuccessfulSale() {
        return getTransactionType() == XPayTransactionType.SALE && getState() == XPayTransactionState.APPROVED;
    }

    public boolean isBatchable() {
        // A record qualifies when its type is in typesForBatch and its state is either outside
        // unresolvedStates (null included) or exactly UNKNOWN. A SALE in UNKNOWN qualifies and a
        // SALE in DECLINED does not, while a type outside typesForBatch never does.
        return (!isPending() || getState() == XPayTransactionState.UNKNOWN) && typesForBatch.contains(transactionType);
    }

    public boolean hasAdditionalInfo() {
        // An auth code counts only for MCM payments; for other methods only a variable symbol or a
        // nonzero tip makes this true.
        return hasVariableSymbol() || hasTip() || (getPaymentMethod() == PaymentMethodEnum.MCM && hasAuthCode());
    }

    public boolean hasVariableSymbol() {
        return !StringUtils.isEmpty(getVariableSymbol());
    }

    public boolean hasTip() {
        // compareTo ignores scale, so a tip of 0.00 leaves total and amount equal and reports no
        // tip. A tip of 1.50 on 10.00 gives 11.50 and reports one.
        return getTotalAmount() != null && getAmount() != null && getTotalAmount().compareTo(getAmount()) != 0;
    }

    public boolean hasAuthCode() {
        return !StringUtils.isEmpty(getAuthCode());
    }

    public boolean hasDescriptions() {
        return !StringUtils.isEmpty(getDescriptions());
    }

    public boolean hasItemsDetail() {
        return !StringUtils.isEmpty(getItemsDetail());
    }

    public boolean hasDeviceId() {
        return !StringUtils.isEmpty(getDeviceId());
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public boolean isFinancial() {
        // A null type returns false, since EnumSet.contains reports false for null.
        return financialTypes.contains(getTransactionType());
    }

    public Date getTransactionResponseDate() {
        return transactionResponseDate;
    }

    public boolean hasDiscount() {
        return discount != null;
    }

    public String getGuid() {
        return guid;
    }

    public void setDocumentHeader(DocumentHeader documentHeader) {
        this.documentHeader = documentHeader;
    }

    public void setDiscount(Discount discount) {
        this.discount = discount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * When a location is already attached, only its coordinates are copied from the argument and
     * the attached object is the one persisted, so its existing row is updated. Otherwise the
     * argument becomes the attached location. The location is written through the given provider
     * before the transaction is saved, so the saved row can refer to a persisted location.
     */
    public void attachLocation(TransactionLocation transactionLocation, TransactionProvider transactionProvider, VatProvider locationProvider) {
        // Reuse an already attached location, copying the new coordinates into it
        if (this.transactionLocation != null) {
            this.transactionLocation.copyCoordinatesFrom(transactionLocation);
            // Rebinds the parameter so that createOrUpdate below writes the attached object, not
            // the caller's copy.
            transactionLocation = this.transactionLocation;
        } else {
            this.transactionLocation = transactionLocation;
        }
        locationProvider.createOrUpdate(transactionLocation);
        transactionProvider.save(this);
    }

    public void setPaymentMethod(PaymentMethodEnum paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setCurrencyCode(XPayCurrency currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setState(XPayTransactionState state) {
        this.state = state;
    }

    public void setTransactionType(XPayTransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public void setPaymentId(Long paymentId) {
        this.paymentId = paymentId;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setReversal(boolean reversal) {
        this.reversal = reversal;
    }

    // True for an approved card sale or refund
    public boolean isApprovedCard(TransactionProvider transactionProvider) {
        // A null payment method makes this switch throw NullPointerException, so one must be set.
        // Every method other than CARD returns false.
        switch (getPaymentMethod()) {
            case CARD:
                return getState() == XPayTransactionState.APPROVED &&
                        (getTransactionType() == XPayTransactionType.SALE || getTransactionType() == XPayTransactionType.REFUND);
            default:
                return false;
        }
    }

    /**
     * Returns false when the collection cannot be bound or already holds the receipt, and
     * otherwise the result of add. For an ORMLite foreign collection, add also inserts the receipt
     * into its table, and contains depends on TransactionReceipt equality.
     */
    public boolean addReceipt(TransactionReceipt transactionReceipt) {
        ForeignCollection<TransactionReceipt> transactionReceipts = ensureReceipts();
        return transactionReceipts != null && !transactionReceipts.contains(transactionReceipt) && transactionReceipts.add(transactionReceipt);
    }

    /**
     * Slots 8 and 9 are filled only for MCM payments, slot 15 only when a response code exists,
     * slots 22 and 23 only with a location, and slot 24 only when a tip was recorded; otherwise
     * those slots stay null.
     */
    public String[] toExportRow(Context context) {
        // The date column follows the saved app language, which is read through the application
        // context rather than the context passed in.
        Locale currentLocale = new Locale(LocaleHelper.getSavedLanguage(SmartPosApp.getContext()));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", currentLocale);
        ShopItemProvider shopItemProvider = new ShopItemProvider(context);

        String[] txnData = new String[25];
        txnData[0] = getDate() == null ? null : simpleDateFormat.format(getDate());
        txnData[1] = getAmount() == null ? null : DisplayFormatter.formatAmount(getAmount());
        txnData[2] = StringUtils.objectToString(getCurrencyCode(), true);
        txnData[3] = StringUtils.toNullIfEmpty(getVariableSymbol());
        txnData[4] = formatVat(context);
        // Falls back to descriptions when the items detail is empty, so both share the "items
        // detail" column.
        txnData[5] = StringUtils.toStringSafe(StringUtils.isEmpty(getItemsDetail()) ? getDescriptions() : getItemsDetail(), true);
        txnData[6] = StringUtils.toStringSafe(getTransactionTypeName(), true);
        txnData[7] = StringUtils.toStringSafe(getDeviceId(), true);
        if (getPaymentMethod() == PaymentMethodEnum.MCM) {
            txnData[8] = StringUtils.toStringSafe(getMerchantId(), true);
            txnData[9] = StringUtils.toStringSafe(getAcquirerCode(), true);
        }
        txnData[10] = StringUtils.toStringSafe(getOrderNumber(), true);
        txnData[11] = StringUtils.objectToString(getPaymentId(), true);
        txnData[12] = StringUtils.toStringSafe(getPaymentIdCard(), true);
        txnData[13] = StringUtils.objectToString(getPaymentMethod(), true);
        txnData[14] = StringUtils.objectToString(getState(), true);
        if (getResponseCode() != null) {
            txnData[15] = StringUtils.objectToString(getResponseCode(), true);
        }
        txnData[16] = StringUtils.toStringSafe(getAuthCode(), true);
        txnData[17] = getItemsSummary();
        // The branch column takes the company name of the first shop item, so getFirst must return
        // an item here.
        txnData[18] = StringUtils.toStringSafe(shopItemProvider.getFirst().getCompanyName(), true);
        txnData[19] = StringUtils.toStringSafe(getGuid(), true);
        txnData[20] = StringUtils.objectToString(getDocumentNumber(), true);
        txnData[21] = StringUtils.toStringSafe(getBatchId(), true);

        if (getTransactionLocation() != null) {
            // Coordinates are formatted with Locale.US regardless of the saved app language.
            txnData[22] = DisplayFormatter.formatDegrees(Locale.US, getTransactionLocation().getLatitude().doubleValue()).toString();
            txnData[23] = DisplayFormatter.formatDegrees(Locale.US, getTransactionLocation().getLongitude().doubleValue()).toString();
        }

        // Tests the raw tipAmount so that an absent tip stays null instead of being exported as
        // zero; a tip of 2.00 is exported formatted.
        txnData[24] = tipAmount != null ? DisplayFormatter.formatAmount(getTipAmountOrZero()) : null;
        return txnData;
    }

    public Discount getDiscountOrDefault() {
        // Gives Discount.NONE instead of null when no discount is attached; hasDiscount tells the
        // two cases apart.
        return discount == null ? Discount.NONE : discount;
    }

    public String getCardExpiration() {
        return cardExpiration;
    }

    public String getResponseCodeDescriptions() {
        return responseCodeDescriptions;
    }

    public int getId() {
        return id;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setTipAmount(BigDecimal tipAmountNumber) {
        this.tipAmount = tipAmountNumber;
    }

    public void setOriginalTrxDate(Date originalTrxDate) {
        this.originalTrxDate = originalTrxDate;
    }

    public Long getPaymentId() {
        return paymentId;
    }

    public void setTransactionResponseDate(Date transactionResponseDate) {
        this.transactionResponseDate = transactionResponseDate;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
    }

    public Date getDate() {
        return date;
    }

    public void setSecretToken(String secretToken) {
        this.secretToken = secretToken;
    }

    public Date getOriginalTrxDate() {
        return originalTrxDate;
    }

    public void setDescriptions(String descriptions) {
        this.descriptions = descriptions;
    }

    public BigDecimal getTotalAmount() {
        // Adds the tip only when both values are set: 10.00 and 1.50 give 11.50, a null tip
        // returns the amount unchanged, and a null amount returns null even if a tip exists.
        return tipAmount != null && amount != null ? amount.add(tipAmount) : amount;
    }

    public void setItemsDetail(String itemsDetail) {
        this.itemsDetail = itemsDetail;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setPaymentIdCard(String paymentIdCard) {
        this.paymentIdCard = paymentIdCard;
    }

    public BigDecimal getTipAmountOrZero() {
        // Null without a base amount, otherwise the tip or zero, so amount 10.00 with no tip
        // yields 0.
        if (amount == null) {
            return null;
        }
        return tipAmount == null ? BigDecimal.ZERO : tipAmount;
    }

    public void setSignatureFileName(String signatureFileName) {
        this.signatureFileName = signatureFileName;
    }

    public XPayCurrency getCurrencyCode() {
        return currencyCode;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public XPayTransactionState getState() {
        return state;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public boolean isReversal() {
        return reversal;
    }

    public void setVariableSymbol(String variableSymbol) {
        this.variableSymbol = variableSymbol;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getAcquirerCode() {
        return acquirerCode;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public boolean isPending() {
        XPayTransactionState state = getState();
        // A null state is never pending. APPROVED and DECLINED are in the unresolved set, so
        // isPending holds for them as well.
        return state != null && unresolvedStates.contains(state);
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public XPayTransactionState getEffectiveState() {
        // Returns the stored state only while isPending holds; any other state, and null, is
        // reported as UNKNOWN. DECLINED stays DECLINED, while a null state becomes UNKNOWN.
        if (isPending()) {
            return state;
        }
        return XPayTransactionState.UNKNOWN;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    public String getItemsDetail() {
        return itemsDetail;
    }

    public void setCardExpiration(String cardExpiration) {
        this.cardExpiration = cardExpiration;
    }

    public String getDescriptions() {
        return descriptions;
    }

    public void setResponseCodeDescriptions(String responseCodeDescriptions) {
        this.responseCodeDescriptions = responseCodeDescriptions;
    }

    public PaymentMethodEnum getPaymentMethod() {
        return paymentMethod;
    }

    public String getPaymentIdCard() {
        return paymentIdCard;
    }

    public XPayTransactionType getTransactionType() {
        return transactionType;
    }

    /**
     * Binds the collection on first use and returns a read-only view, which is empty when binding
     * fails. Because toString calls this, printing a transaction can reach the database helper.
     */
    public Collection<TransactionReceipt> getReceipts() {
        if (receipts == null) {
            receipts = ensureReceipts();
        }
        return Collections.unmodifiableCollection(receipts == null ? Collections.emptyList() : receipts);
    }

    /**
     * Parcelable factory that rebuilds transactions through the private Parcel constructor.
     */
    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Leaves out some fields, such as secretToken, track2, paymentToken, discount and
        // cardExpiration.
        return "Transaction{" +
                "id=" + id +
                ", uuid=" + guid +
                ", transactionType=" + transactionType +
                ", paymentId=" + paymentId +
                ", paymentIdCard=" + paymentIdCard +
                ", paymentMethod=" + paymentMethod +
                ", orderNumber='" + orderNumber + '\'' +
                ", merchantId='" + merchantId + '\'' +
                ", acquirerCode='" + acquirerCode + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", date=" + date +
                ", originalTransactionDate=" + originalTrxDate +
                ", amount=" + amount +
                ", tipAmount=" + tipAmount +
                ", currencyCode=" + currencyCode +
                ", state=" + state +
                ", responseCode=" + responseCode +
                ", reversal=" + reversal +
                ", variableSymbol=" + variableSymbol +
                ", authCode=" + authCode +
                ", itemsDetail='" + itemsDetail + '\'' +
                ", descriptions='" + descriptions + '\'' +
                ", signatureFileName='" + signatureFileName + '\'' +
                ", transactionReceipts='" + getReceipts() + '\'' +
                ", documentHeader='" + documentHeader + '\'' +
                ", batchId='" + batchId + '\'' +
                ", aid='" + aid + '\'' +
                ", pan='" + pan + '\'' +
                ", cardType='" + cardType + '\'' +
                ", transactionLocation='" + transactionLocation + '\'' +
                '}';
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a field added to one must be
     * added at the same position in the other.
     */
    private Transaction(Parcel in) {
        id = in.readInt();
        guid = in.readString();
        paymentId = (Long) in.readValue(Long.class.getClassLoader());
        paymentIdCard = in.readString();
        orderNumber = in.readString();
        merchantId = in.readString();
        acquirerCode = in.readString();
        secretToken = in.readString();
        deviceId = in.readString();
        long dateMillis = in.readLong();
        // -1 is the marker writeToParcel uses for a null date.
        date = dateMillis == -1 ? null : new Date(dateMillis);
        long originalTrxDateMillis = in.readLong();
        originalTrxDate = originalTrxDateMillis == -1 ? null : new Date(originalTrxDateMillis);
        amount = (BigDecimal) in.readSerializable();
        tipAmount = (BigDecimal) in.readSerializable();
        int currencyCodeOrdinal = in.readInt();
        // Enums travel as ordinals with -1 for null, so writer and reader must see the same order
        // of enum constants.
        currencyCode = currencyCodeOrdinal == -1 ? null : XPayCurrency.values()[currencyCodeOrdinal];
        int paymentMethodOrdinal = in.readInt();
        paymentMethod = paymentMethodOrdinal == -1 ? null : PaymentMethodEnum.values()[paymentMethodOrdinal];
        int transactionTypeOrdinal = in.readInt();
        transactionType = transactionTypeOrdinal == -1 ? null : XPayTransactionType.values()[transactionTypeOrdinal];
        int stateOrdinal = in.readInt();
        state = stateOrdinal == -1 ? null : XPayTransactionState.values()[stateOrdinal];
        responseCode = (Integer) in.readValue(Integer.class.getClassLoader());
        reversal = in.readByte() != 0;
        itemsDetail = in.readString();
        signatureFileName = in.readString();
        variableSymbol = in.readString();
        authCode = in.readString();
        descriptions = in.readString();
        int receiptsCount = in.readInt();
        // Receipts are bound through the database helper here, so unparcelling needs the
        // application context. Read receipts are added to that collection with duplicates skipped,
        // and they are dropped if binding fails.
        Collection<TransactionReceipt> receipts = ensureReceipts();
        for (int i = 0; i < receiptsCount; i++) {
            TransactionReceipt transactionReceipt = in.readParcelable(TransactionReceipt.class.getClassLoader());
            if (receipts != null && !receipts.contains(transactionReceipt)) {
                receipts.add(transactionReceipt);
            }
        }
        documentHeader = in.readParcelable(DocumentHeader.class.getClassLoader());
        batchId = in.readString();
        track2 = in.readString();
        aid = in.readString();
        pan = in.readString();
        cardType = in.readString();
        transactionLocation = in.readParcelable(TransactionLocation.class.getClassLoader());
        paymentToken = in.readString();
        // Read as a Serializable, unlike date and originalTrxDate, which use the -1 millisecond
        // marker.
        transactionResponseDate = (Date) in.readSerializable();
        discount = in.readParcelable(Discount.class.getClassLoader());
        cardExpiration = in.readString();
        responseCodeDescriptions = in.readString();
    }

    public String getTrack2() {
        return track2;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(guid);
        dest.writeValue(paymentId);
        dest.writeString(paymentIdCard);
        dest.writeString(orderNumber);
        dest.writeString(merchantId);
        dest.writeString(acquirerCode);
        dest.writeString(secretToken);
        dest.writeString(deviceId);
        // Null dates are written as -1 milliseconds, which the constructor decodes back to null.
        dest.writeLong(date != null ? date.getTime() : -1);
        dest.writeLong(originalTrxDate != null ? originalTrxDate.getTime() : -1);
        dest.writeSerializable(amount);
        dest.writeSerializable(tipAmount);
        dest.writeInt(currencyCode == null ? -1 : currencyCode.ordinal());
        dest.writeInt(paymentMethod == null ? -1 : paymentMethod.ordinal());
        dest.writeInt(transactionType == null ? -1 : transactionType.ordinal());
        dest.writeInt(state == null ? -1 : state.ordinal());
        dest.writeValue(responseCode);
        dest.writeByte((byte) (reversal ? 1 : 0));
        dest.writeString(itemsDetail);
        dest.writeString(signatureFileName);
        dest.writeString(variableSymbol);
        dest.writeString(authCode);
        dest.writeString(descriptions);
        // An unbound receipts collection is written as a count of 0, which the reader turns into
        // no receipts.
        if (receipts == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(receipts.size());
            for (TransactionReceipt transactionReceipt : receipts) {
                dest.writeParcelable(transactionReceipt, flags);
            }
        }
        dest.writeParcelable(documentHeader, flags);
        dest.writeString(batchId);
        dest.writeString(track2);
        dest.writeString(aid);
        dest.writeString(pan);
        dest.writeString(cardType);
        dest.writeParcelable(transactionLocation, 0);
        dest.writeString(paymentToken);
        dest.writeSerializable(transactionResponseDate);
        dest.writeParcelable(discount, 0);
        dest.writeString(cardExpiration);
        dest.writeString(responseCodeDescriptions);
    }

    public boolean hasSignature() {
        // Null or empty means no signature, and "0" or "false" in any case are flags meaning none.
        // "1", "true" or a real file name mean a signature exists.
        if (StringUtils.isEmpty(signatureFileName)) {
            return false;
        }
        return !"0".equals(signatureFileName) && !"false".equalsIgnoreCase(signatureFileName);
    }

    public String getSignatureOrFileName() {
        // Flag values, with "true" and "false" matched in any case, are replaced by the name
        // derived in getSignatureFileName. A stored file name, or null, is returned unchanged.
        if ("false".equalsIgnoreCase(signatureFileName) || "true".equalsIgnoreCase(signatureFileName) || "0".equals(signatureFileName) ||
                "1".equals(signatureFileName)) {
            return getSignatureFileName();
        }
        return signatureFileName;
    }
}
