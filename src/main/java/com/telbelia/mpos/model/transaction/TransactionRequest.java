/*
 * Gathers everything a payment needs before it runs: transaction type, payment method, an amount
 * given either directly or through an item basket, discount, VAT rate, currency and customer
 * details. Each setter that changes money-related fields recomputes the cached paymentConfig
 * through the country's AmountCalculator; the basket triggers the same through onChanged. Once
 * getOrCreateBasket has created a basket, the direct amount setters throw, so a request works in
 * one mode or the other. writeToParcel and the parcel constructor use the same field order.
 */
package com.telbelia.mpos.model.transaction;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.allocation.AmountCalculator;
import com.telbelia.mpos.allocation.CashReceiptAmounts;
import com.telbelia.mpos.allocation.VatAmount;
import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.kooperativa.params.SyncParams;
import com.telbelia.mpos.model.CountryEnum;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.util.DecimalHelper;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class TransactionRequest implements Parcelable, ItemBasket.ChangeListener {

    /**
     * Used only when paymentMethod is null, so amounts can be computed before the customer picks a
     * method.
     */
    private static final PaymentMethodEnum DEFAULT_PAYMENT_METHOD = PaymentMethodEnum.CARD;
    public String description = "";
    public String itemsDetail = "";
    public final XPayTransactionType type;

    private final GoogleAnalyticsEvents.PaymentType paymentType;
    private final CountryEnum country;
    /**
     * Insertion-ordered; getFirstAmount and hasValuedAmount look only at the first entry.
     * setAmount stores its amount as a key with a null value.
     */
    private final LinkedHashMap<BigDecimal, BigDecimal> amounts = new LinkedHashMap<>();
    private PaymentMethodEnum paymentMethod;
    private String customerEmail;
    private BigDecimal amount = BigDecimal.ZERO;
    private Discount discount = Discount.NONE;
    private BigInteger originalDocumentNumber;
    /**
     * Last result of updateSelectedPaymentConfig; getPaymentConfigs and getAmountDue read it,
     * while getSelectedPaymentConfig computes afresh.
     */
    private CashReceiptAmounts paymentConfig;
    private SyncParams syncParams;
    private String virtualAccountId;
    private String variableSymbol;
    /**
     * Fixed at construction and may be null, which hasItems treats as no items.
     */
    private final Set<GoodsItem> items;
    private ItemBasket basket;
    private Bundle extras;
    private XPayCurrency currency;
    private BigDecimal vatRate = BigDecimal.ZERO;

    public TransactionRequest(XPayTransactionType type, GoogleAnalyticsEvents.PaymentType paymentType,
            PaymentMethodEnum paymentMethod, Set<GoodsItem> items) {

        // A sale must name its payment type; other transaction types accept UNSPECIFIED.
        if (type == XPayTransactionType.SALE && paymentType == GoogleAnalyticsEvents.PaymentType.UNSPECIFIED)
            throw new IllegalArgumentException("argument paymentType cannot be " + paymentType + " for " + type);

        // Without a configured default currency, currency stays null until set.
        if (CurrencyPrefs.hasDefaultCurrency()) {
            currency = XPayCurrency.fromValue(CurrencyPrefs.getDefaultCurrencyCode());
        }

        this.type = type;
        this.paymentType = paymentType;
        this.paymentMethod = paymentMethod;
        this.items = items;
        CountryEnum countryEnum = AppPreferences.getInstance().getCompanyCountry();
        // Falls back to OTHER when no company country is stored, so getAmountCalculator always has
        // a country.
        this.country = null != countryEnum ? countryEnum : CountryEnum.OTHER;
    }

    private void updateSelectedPaymentConfig() {
        // A null method is computed as CARD. DecimalHelper.checkMaxPrice runs only once a method
        // has been set explicitly, and only when the result differs from the cached one.
        final PaymentMethodEnum effectivePaymentMethod = paymentMethod == null ? DEFAULT_PAYMENT_METHOD : paymentMethod;
        CashReceiptAmounts pc = getPaymentConfig(effectivePaymentMethod);
        // Guava's Objects.equal accepts nulls, so the first computation, when paymentConfig is
        // still null, always replaces it.
        if (!Objects.equal(paymentConfig, pc)) {
            paymentConfig = pc;
            if (paymentMethod != null) {
                DecimalHelper.checkMaxPrice(pc.getVatTotal());
            }
        }
    }

    private CashReceiptAmounts getPaymentConfig(PaymentMethodEnum paymentMethod) {
        // Builds a new calculator from the country on every call; nothing is cached here.
        return getAmountCalculator().buildAmounts(createPaymentConfigBuilder(paymentMethod));
    }

    private AmountCalculator.Builder createPaymentConfigBuilder(PaymentMethodEnum paymentMethod) {
        // The builder gets this request itself, together with the VAT-payer flag, the method and
        // the items.
        return new AmountCalculator.Builder()
                .setVatIncluded(AppPreferences.getInstance().isVatTaxpayer())
                .setTransaction(this)
                .setPaymentMethod(paymentMethod)
                .setItems(items);
    }

    @Override
    public void onChanged() {
        // Without a basket the callback does nothing; an emptied basket clears the currency
        // instead of recomputing.
        if (basket != null) {
            if (basket.isEmpty()) {
                currency = null;
            } else
                updateSelectedPaymentConfig();
        }
    }

    public void reportItems(InventoryItemProvider inventoryItemProvider) {
        if (basket != null)
            basket.reportItems(inventoryItemProvider);
    }

    public void setSyncParams(SyncParams syncParams) {
        this.syncParams = syncParams;
    }

    public void setDiscount(Discount discount) {
        // Recomputes only when the discount actually changes; setPaymentMethod, setVatRate and
        // setAmounts follow the same pattern.
        if (!Objects.equal(this.discount, discount)) {
            this.discount = discount;
            updateSelectedPaymentConfig();
        }
    }

    public void setPaymentMethod(PaymentMethodEnum paymentMethod) {
        if (!Objects.equal(this.paymentMethod, paymentMethod)) {
            this.paymentMethod = paymentMethod;
            updateSelectedPaymentConfig();
        }
    }

    void setCurrency(XPayCurrency currency) {
        this.currency = currency;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public void setAmount(BigDecimal amount) {
        // Direct amounts are rejected once a basket exists, since getAmount then reports the
        // basket total.
        if (basket != null)
            throw new IllegalStateException("This method cannot be used together with itemBasket. Use item basket!");

        // Skips work when the map already holds exactly this amount as its only key. {10:null}
        // with setAmount(10) does nothing, while {10:null, 5:x} is cleared down to {10:null}.
        if (amounts.size() != 1 || !amounts.containsKey(amount)) {
            amounts.clear();
            amounts.put(amount, null);
            updateSelectedPaymentConfig();
        }
    }

    public void setAmountAndCurrency(BigDecimal amount, XPayCurrency currency) {
        if (basket != null)
            throw new IllegalStateException("This method cannot be used together with itemBasket. Add items to basket!");

        // Sets the single amount field, not the amounts map, and always recomputes.
        this.amount = amount;
        this.currency = currency;
        updateSelectedPaymentConfig();
    }

    /**
     * The single VAT rate chosen on the overview for an amount without items; the allocation
     * splits the amount to pay by it.
     */
    public void setVatRate(BigDecimal vatRate) {
        if (!Objects.equal(this.vatRate, vatRate)) {
            this.vatRate = vatRate;
            updateSelectedPaymentConfig();
        }
    }

    public BigDecimal getVatRate() {
        return vatRate;
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    public void setOriginalDocumentNumber(BigInteger originalDocumentNumber) {
        this.originalDocumentNumber = originalDocumentNumber;
    }

    public void setAmounts(Map<BigDecimal, BigDecimal> amounts) {
        if (!Objects.equal(this.amounts, amounts)) {
            this.amounts.clear();
            this.amounts.putAll(amounts);
            updateSelectedPaymentConfig();
        }
    }

    public void setVariableSymbol(String variableSymbol) {
        this.variableSymbol = variableSymbol;
    }

    public boolean hasBasket() {
        return basket != null;
    }

    /**
     * Registers this request as a listener on every call, including when the basket already
     * exists.
     */
    public ItemBasket getOrCreateBasket() {
        if (basket == null) {
            basket = new ItemBasket();
        }

        basket.addListener(this);
        return basket;
    }

    public void setVirtualAccountId(String virtualAccountId) {
        if (basket != null)
            throw new IllegalStateException("This method cannot be used together with itemBasket. Use item basket!");

        if (this.virtualAccountId == null || !this.virtualAccountId.equals(virtualAccountId))
            this.virtualAccountId = virtualAccountId;
    }

    public BigDecimal getAmount() {
        // When a basket exists, its total replaces the amount field.
        return basket != null ? basket.getTotal() : amount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getVirtualAccountId() {
        return virtualAccountId;
    }

    public BigDecimal getFirstAmount() {
        if (basket != null)
            throw new IllegalStateException("This method cannot be used together with itemBasket. Use item basket!");

        // First inserted key, or zero when no amounts were set.
        final Iterator<BigDecimal> iterator = amounts.keySet().iterator();
        if (iterator.hasNext()) {
            return iterator.next();
        }
        return BigDecimal.ZERO;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public String getVariableSymbol() {
        return variableSymbol;
    }

    public SyncParams getSyncParams() {
        return syncParams;
    }

    public Discount getDiscount() {
        return discount;
    }

    public Iterable<Map.Entry<GoodsItem, ItemBasketQuantity>> getBasketItems() {
        // Without a basket, callers get an iterable over the shared empty iterator, so loops need
        // no null check.
        return basket == null ?
                new Iterable<Map.Entry<GoodsItem, ItemBasketQuantity>>() {
                    @Override
                    public Iterator<Map.Entry<GoodsItem, ItemBasketQuantity>> iterator() {
                        return EMPTY_ITERATOR;
                    }
                }
                : basket;
    }

    public int getBasketItemCount() {
        return basket == null ? 0 : basket.size();
    }

    public boolean hasScannedItems() {
        return basket != null && basket.hasScanned();
    }

    public boolean hasAttachedItems() {
        return basket != null && basket.hasAttachedQuantity();
    }

    public BigInteger getOriginalDocumentNumber() {
        return originalDocumentNumber;
    }

    public Map<BigDecimal, BigDecimal> getAmounts() {
        // Read-only view, so changes must go through setAmount or setAmounts, which recompute the
        // config.
        return Collections.unmodifiableMap(amounts);
    }

    public GoogleAnalyticsEvents.PaymentType getPaymentType() {
        return paymentType;
    }

    public boolean hasValuedAmount() {
        // True only when the first entry carries a value; after setAmount that value is null, so
        // the result is false.
        final Iterator<Map.Entry<BigDecimal, BigDecimal>> iterator = amounts.entrySet().iterator();
        if (iterator.hasNext())
            return iterator.next().getValue() != null;
        return false;
    }

    public CashReceiptAmounts getSelectedPaymentConfig() {
        // Requires an explicit method, unlike updateSelectedPaymentConfig, which falls back to
        // CARD.
        if (paymentMethod == null)
            throw new IllegalStateException("No payment method specified in the TransactionRequest");

        return getPaymentConfig(paymentMethod);
    }

    public AmountCalculator getAmountCalculator() {
        return country.createAmountCalculator();
    }

    public AmountCalculator.Builder getSelectedPaymentConfigBuilder() {
        if (paymentMethod == null)
            throw new IllegalStateException("No payment method specified in the TransactionRequest yet");

        return createPaymentConfigBuilder(paymentMethod);
    }

    public PaymentMethodEnum getPaymentMethod() {
        return paymentMethod;
    }

    public List<VatAmount> getPaymentConfigs() {
        // Empty until a config has been computed at least once.
        return paymentConfig == null ? Collections.<VatAmount>emptyList() : paymentConfig.getVatAmounts();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null payment method and null currency are written as "" and restored as null. Every
        // write here must match the read order in the parcel constructor.
        dest.writeString(paymentMethod == null ? "" : paymentMethod.name());
        dest.writeString(type.name());
        dest.writeString(paymentType.name());
        dest.writeString(country.name());
        dest.writeString(description);
        dest.writeString(itemsDetail);
        dest.writeString(customerEmail);
        dest.writeString(virtualAccountId);
        dest.writeString(variableSymbol);
        dest.writeString(currency != null ? currency.name() : "");
        dest.writeParcelable(basket, flags);
        dest.writeSerializable(amount);
        dest.writeParcelable(discount, 0);
        dest.writeSerializable(amounts);
        dest.writeSerializable(originalDocumentNumber);
        dest.writeParcelable(paymentConfig, flags);
        dest.writeParcelable(syncParams, flags);
        // The item set is copied into a list for writeTypedList, and the reader rebuilds a
        // HashSet.
        dest.writeTypedList(new ArrayList<>(items));
        dest.writeBundle(extras);
        dest.writeSerializable(vatRate);
    }

    public BigDecimal getAmountDue() {
        // Zero until a config has been computed.
        return paymentConfig == null ? BigDecimal.ZERO : paymentConfig.getSubtotalAfterDiscount();
    }

    private TransactionRequest(Parcel in) {
        String paymentMethod = in.readString();
        // An empty string stands for "no payment method chosen".
        if (!StringUtils.isEmpty(paymentMethod))
            this.paymentMethod = PaymentMethodEnum.valueOf(paymentMethod);
        this.type = XPayTransactionType.valueOf(in.readString());
        this.paymentType = GoogleAnalyticsEvents.PaymentType.valueOf(in.readString());
        this.country = CountryEnum.valueOf(in.readString());
        this.description = in.readString();
        this.itemsDetail = in.readString();
        this.customerEmail = in.readString();
        this.virtualAccountId = in.readString();
        this.variableSymbol = in.readString();
        String currency = in.readString();
        if (!StringUtils.isEmpty(currency))
            this.currency = XPayCurrency.valueOf(currency);
        this.basket = in.readParcelable(ItemBasket.class.getClassLoader());
        this.amount = (BigDecimal) in.readSerializable();
        this.discount = in.readParcelable(Discount.class.getClassLoader());
        // Goes through setAmounts, which recomputes a config when the map is non-empty even though
        // items are not yet restored; the read just after replaces paymentConfig with the
        // parcelled one.
        setAmounts((LinkedHashMap<BigDecimal, BigDecimal>) in.readSerializable());
        this.originalDocumentNumber = (BigInteger) in.readSerializable();
        this.paymentConfig = in.readParcelable(CashReceiptAmounts.class.getClassLoader());
        this.syncParams = in.readParcelable(SyncParams.class.getClassLoader());
        List<GoodsItem> list = new ArrayList<>();
        in.readTypedList(list, GoodsItem.CREATOR);
        this.items = new HashSet<>(list);
        // The bundle may be null when no extras were ever created.
        this.extras = in.readBundle(getClass().getClassLoader());
        this.vatRate = (BigDecimal) in.readSerializable();
    }

    public Bundle getExtras() {
        // Created on first access, so callers can always put values into it.
        if (extras == null) {
            extras = new Bundle();
        }

        return extras;
    }

    /**
     * Stateless and shared: hasNext is always false and next always throws.
     */
    private static final Iterator<Map.Entry<GoodsItem, ItemBasketQuantity>> EMPTY_ITERATOR = new Iterator<Map.Entry<GoodsItem, ItemBasketQuantity>>() {

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Map.Entry<GoodsItem, ItemBasketQuantity> next() {
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new IllegalStateException();
        }
    };

    public static final Creator<TransactionRequest> CREATOR = new Creator<TransactionRequest>() {

        @Override
        public TransactionRequest createFromParcel(Parcel source) {
            return new TransactionRequest(source);
        }

        @Override
        public TransactionRequest[] newArray(int size) {
            return new TransactionRequest[size];
        }
    };

    public XPayCurrency getCurrency() {
        return currency;
    }
}
