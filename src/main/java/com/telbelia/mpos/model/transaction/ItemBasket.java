/*
 * Holds the goods chosen for a transaction as an insertion-ordered map from each item to its
 * quantity, and decides whether a requested quantity change may be applied. changeQuantity runs
 * its checks (price sign, non-negative quantity, display length, currency, maximum amount) and
 * only then calls applyChange. applyChange updates the item, pushes the same difference up its
 * chain of attached articles, then notifies listeners. Entries can reach a zero total and stay in
 * the map, so totals, emptiness and reporting work on a snapshot of non-zero entries taken by
 * collectNonZero.
 */
package com.telbelia.mpos.model.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.controller.ItemQuantityChanger.QuantityChange;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;
import com.telbelia.mpos.util.DecimalHelper;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import securetrading.mpos.trust.R;

public class ItemBasket implements Parcelable, Iterable<Map.Entry<GoodsItem, ItemBasketQuantity>> {

    /**
     * Read from the app resources when the class is initialised, so SmartPosApp's context must be
     * available before this class is first used.
     */
    private static final int MAX_QUANTITY_LENGTH = SmartPosApp.getContext()
                                                              .getResources()
                                                              .getInteger(R.integer.max_item_count_in_basket_string_length);

    private final List<ChangeListener> listeners;
    private final Map<GoodsItem, ItemBasketQuantity> quantities;

    interface ChangeListener {
        void onChanged();
    }

    ItemBasket() {
        // The anonymous subclass only changes toString, to item-text→quantity pairs joined by
        // commas.
        quantities = new LinkedHashMap<GoodsItem, ItemBasketQuantity>() {
            @Override
            public String toString() {
                String s = "";
                for (Entry<GoodsItem, ItemBasketQuantity> entry : entrySet()) {
                    s += (s.length() == 0 ? "" : ", ") + entry.getKey().getText() + "\u2192" + entry.getValue();
                }
                return s;
            }
        };
        listeners = new ArrayList<>();
    }

    /**
     * Reads the entry count written by writeToParcel, then that many item and quantity pairs in
     * the same order; listeners start empty.
     */
    private ItemBasket(Parcel p) {
        int n = p.readInt();
        listeners = new ArrayList<>();
        quantities = new LinkedHashMap<>(n);
        for (int i = 0; i < n; i++) {
            quantities.put(
                    p.<GoodsItem>readParcelable(GoodsItem.class.getClassLoader()),
                    p.<ItemBasketQuantity>readParcelable(ItemBasketQuantity.class.getClassLoader())
            );
        }
    }

    /**
     * Multiplies price by quantity and, if plusAttached, adds the same quantity of each article
     * down the attached chain. A 2.50 item with a 1.00 attached article at quantity 3 gives 7.50 +
     * 3.00 = 10.50.
     */
    private BigDecimal calculateTotal(GoodsItem goodItem, BigDecimal q, boolean plusAttached) {
        BigDecimal price = goodItem.getPrice();
        BigDecimal total = price.multiply(q);

        if (plusAttached && goodItem.getAttachedArticle() != null) {
            total = total.add(calculateTotal(goodItem.getAttachedArticle(), q, true));
        }

        return total;
    }

    /**
     * Adds the new cost and price times q for each article in parents to the request's current
     * amount.
     */
    private BigDecimal sumAmount(BigDecimal addition, BigDecimal q, TransactionRequest request, Set<GoodsItem> parents) {
        BigDecimal amount = request.getAmount().add(addition);

        for (GoodsItem parent : parents) {
            amount = amount.add(parent.getPrice().multiply(q));
        }

        return amount;
    }

    /**
     * Any ArithmeticException from checkMaxPrice is taken to mean the amount exceeds the maximum.
     */
    private boolean isValidAmount(GoodsItem item, BigDecimal q, TransactionRequest request, Set<GoodsItem> parents) {
        BigDecimal addition = item.getPrice().multiply(q);

        BigDecimal amount = sumAmount(addition, q, request, parents);

        try {
            DecimalHelper.checkMaxPrice(amount);
            return true;
        } catch (ArithmeticException maxNumberHit) {
            return false;
        }
    }

    /**
     * Walks the attached chain from item and returns true as soon as any article in it meets
     * isChangeAllowed; reaching a null article ends the walk with false.
     */
    private boolean isQuantityBlocked(GoodsItem item, BigDecimal q, Set<GoodsItem> parents) {
        if (item == null) {
            return false;
        }

        boolean isInHierarchy = parents.contains(item);
        boolean isRemovableItem = isChangeAllowed(item, q, isInHierarchy);

        return isRemovableItem || isQuantityBlocked(item.getAttachedArticle(), q, parents);
    }

    private boolean isSameCurrency(XPayCurrency type, TransactionRequest request) {
        return request.getCurrency() == type;
    }

    private boolean isSameCurrency(String type, TransactionRequest request) {
        return isSameCurrency(XPayCurrency.valueOf(type), request);
    }

    /**
     * Returns false for any positive price. For a zero or negative price it returns true when the
     * item is in the hierarchy or diff is zero or positive, and changeQuantity rejects the change
     * in that case.
     */
    private boolean isChangeAllowed(GoodsItem item, BigDecimal diff, boolean isInHierarchy) {
        if (item.getPrice().compareTo(BigDecimal.ZERO) > 0) {
            return false;
        }

        return isInHierarchy || diff.compareTo(BigDecimal.ZERO) >= 0;
    }

    /**
     * Collects every article reachable through getAttachedArticle, not including item itself: A
     * attached to B attached to C gives {B, C}.
     */
    private Set<GoodsItem> collectParents(GoodsItem item) {
        Set<GoodsItem> parents = new HashSet<>();
        for (GoodsItem current = item; current.getAttachedArticle() != null; current = current.getAttachedArticle()) {
            parents.add(current.getAttachedArticle());
        }

        return parents;
    }

    /**
     * A zero diff returns before any change or notification.
     */
    private void applyChange(GoodsItem item, BigDecimal diff, boolean barcodeScanned) {
        if (diff.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        if (quantities.containsKey(item)) {
            ItemBasketQuantity quantity = quantities.get(item);
            quantity.setArticleQuantity(quantity.getQuantityAsArticleItem().add(diff), barcodeScanned);
            // Putting an existing key keeps its original position in the LinkedHashMap.
            quantities.put(item, quantity);
        } else {
            quantities.put(item, new ItemBasketQuantity(diff, barcodeScanned));
        }

        // Propagation runs before the zero check, so attached articles are updated even when item
        // itself drops out.
        propagateToParents(item.getAttachedArticle(), diff, barcodeScanned);

        // Only item is removed at zero; parent entries left at zero stay in the map, which is why
        // readers filter with collectNonZero.
        if (quantities.get(item).getTotal().compareTo(BigDecimal.ZERO) == 0) {
            quantities.remove(item);
        }

        notifyListeners();
    }

    private void propagateToParents(GoodsItem parent, BigDecimal diffFromChild, boolean barcodeScanned) {
        if (parent == null) {
            return;
        }
        // A missing decimal-place count is treated as zero, so quantities round to whole units.
        Integer decimal = parent.getMeasurementUnit().getDecimalPlaces();
        decimal = decimal == null ? 0 : decimal;

        ItemBasketQuantity quantity;

        if (quantities.containsKey(parent)) {
            quantity = quantities.get(parent);
            BigDecimal q = quantity.getQuantityAsAttachedArticle();

            if (BigDecimal.ZERO.compareTo(q) == 0) {
                // A parent with no attached quantity has the difference added to its own article
                // quantity instead.
                quantity.setArticleQuantity(quantity.getQuantityAsArticleItem().add(diffFromChild).setScale(decimal, BigDecimal.ROUND_UP),
                        barcodeScanned);
            } else {
                // ROUND_UP rounds away from zero: with zero decimal places a child diff of 0.25
                // becomes 1, and -0.25 becomes -1.
                q = q.add(diffFromChild).setScale(decimal, BigDecimal.ROUND_UP);
                quantity.setAttachedQuantity(q, barcodeScanned);
            }

        } else {
            quantity = new ItemBasketQuantity();
            BigDecimal rounded = diffFromChild.setScale(decimal, BigDecimal.ROUND_UP);
            quantity.setAttachedQuantity(rounded, barcodeScanned);
        }

        quantities.put(parent, quantity);
        // Passes the child's unrounded diff, so rounding at one level does not carry to the next.
        propagateToParents(parent.getAttachedArticle(), diffFromChild, barcodeScanned);   //also propagate to parent's parents
    }

    /**
     * Only QUANTITY_CHANGED means applyChange ran; the other results leave the basket as it was.
     * itemsInBasket serves as the set of articles in the hierarchy.
     */
    public QuantityChange changeQuantity(GoodsItem item, BigDecimal diff, boolean barcodeScanned,
                                         TransactionRequest request, Set<GoodsItem> itemsInBasket) {
        Set<GoodsItem> parents = itemsInBasket;
        boolean isInHierarchy = parents.contains(item);
        boolean isChangeAllowed = isChangeAllowed(item, diff, isInHierarchy);
        boolean isQuantityBlocked = isQuantityBlocked(item.getAttachedArticle(), diff, parents);

        // This check comes before the zero test, so a zero diff on a zero- or negative-priced item
        // returns NEGATIVE_AMOUNT rather than throwing.
        if (isChangeAllowed || isQuantityBlocked) {
            return QuantityChange.NEGATIVE_AMOUNT;
        }

        if (diff.compareTo(BigDecimal.ZERO) == 0) {
            throw new IllegalArgumentException("Quantity diff cannot be zero");
        }

        BigDecimal currentQuantity = getQuantity(item);
        BigDecimal newQuantity = currentQuantity.add(diff);

        // Items in the hierarchy may go below zero; others may not.
        if (!isInHierarchy && newQuantity.compareTo(BigDecimal.ZERO) < 0) {
            return QuantityChange.QUANTITY_NOT_CHANGED;
        }

        String plainString = newQuantity.toPlainString();

        // The length counts the sign and decimal point too, so "-12.5" is five characters.
        if (plainString.length() > MAX_QUANTITY_LENGTH) {
            return QuantityChange.QUANTITY_NOT_CHANGED;
        }

        // An empty request takes the item's currency, so the first item added fixes the currency.
        if (request.getCurrency() == null || request.getAmount().compareTo(BigDecimal.ZERO) == 0) {
            request.setCurrency(XPayCurrency.valueOf(item.getCurrency())); //empty amount, change currency initially
        }

        boolean isSameCurrency = isSameCurrency(item.getCurrency(), request);
        // The maximum check prices diff, not the new quantity, plus the prices of the item's
        // attached chain.
        boolean isValidAmount = isValidAmount(item, diff, request, collectParents(item));

        if (isSameCurrency && isValidAmount) {
            applyChange(item, diff, barcodeScanned);
            return QuantityChange.QUANTITY_CHANGED;

        } else if (!isSameCurrency) {
            return QuantityChange.CURRENCY_MISHMASH;
        } else {
            return QuantityChange.PRICE_TO_HIGH;
        }
    }

    /**
     * Each entry is priced with plusAttached false because attached articles are entries of their
     * own, and pricing them again would count them twice.
     */
    BigDecimal getTotal() {
        BigDecimal total = BigDecimal.ZERO;
        Map<GoodsItem, ItemBasketQuantity> quantities = new LinkedHashMap<>(this.quantities.size());
        collectNonZero(quantities);

        for (Entry<GoodsItem, ItemBasketQuantity> entry : quantities.entrySet()) {
            total = total.add(calculateTotal(entry.getKey(), entry.getValue().getTotal(), false));
        }

        return total;
    }

    public BigDecimal getQuantity(GoodsItem item) {
        ItemBasketQuantity itemQuantity = quantities.get(item);

        BigDecimal bigDecimal = itemQuantity == null ? null : itemQuantity.getTotal();
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    /**
     * The snapshot is taken under the lock, and the frequency updates run outside it.
     */
    void reportItems(InventoryItemProvider itemProvider) {
        Set<GoodsItem> items;
        synchronized (this) {
            Map<GoodsItem, ItemBasketQuantity> quantities = new LinkedHashMap<>(this.quantities.size());
            collectNonZero(quantities);
            items = new LinkedHashSet<>(quantities.keySet());
        }
        for (GoodsItem item : items) {
            item.incrementFrequencyIndex();
            itemProvider.update(item);
        }
    }

    /**
     * Null and listeners already present (by equals) are ignored.
     */
    void addListener(ChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Copies entries with a non-zero total into the given map; the ItemBasketQuantity objects are
     * shared, not copied.
     */
    public synchronized void collectNonZero(Map<GoodsItem, ItemBasketQuantity> quantities) {
        for (Entry<GoodsItem, ItemBasketQuantity> entry : this.quantities.entrySet()) {
            if (BigDecimal.ZERO.compareTo(entry.getValue().getTotal()) != 0) {
                quantities.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Returns a copy, so changes to it do not reach the basket; an absent item gives an all-zero
     * quantity.
     */
    public ItemBasketQuantity getItemQuantity(GoodsItem goodsItem) {
        ItemBasketQuantity itemBasketQuantity = quantities.get(goodsItem);
        return itemBasketQuantity == null ? new ItemBasketQuantity() : new ItemBasketQuantity(itemBasketQuantity);
    }

    protected void notifyListeners() {
        for (ChangeListener listener : listeners) {
            Log2.info("ItemBasket", "Notifying about change \u2192 " + listener.getClass().getSimpleName());
            listener.onChanged();
        }
    }

    public boolean isEmpty() {
        Map<GoodsItem, ItemBasketQuantity> nonZeroQuantities = new HashMap<>(quantities.size());
        collectNonZero(nonZeroQuantities);
        return nonZeroQuantities.isEmpty();
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Counts every entry, zero-total ones included, so it can be positive while isEmpty is true.
     */
    int size() {
        return quantities.size();
    }

    /**
     * True if any entry has a positive quantity that came from an attached child.
     */
    boolean hasAttachedQuantity() {
        for (ItemBasketQuantity itemBasketQuantity : quantities.values()) {
            if (itemBasketQuantity.getQuantityAsAttachedArticle().compareTo(BigDecimal.ZERO) > 0) {
                return true;
            }
        }
        return false;
    }

    boolean hasScanned() {
        for (ItemBasketQuantity itemBasketQuantity : quantities.values()) {
            if (itemBasketQuantity.isScannedArticleItem()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Iterates the live map, zero-total entries included; removing through the iterator changes
     * the basket.
     */
    @Override
    public Iterator<Entry<GoodsItem, ItemBasketQuantity>> iterator() {
        return quantities.entrySet().iterator();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        // Each entry renders as its total formatted to the unit's decimal places, the unit short
        // text, then the item text.
        for (Entry<GoodsItem, ItemBasketQuantity> entry : this) {
            MeasurementUnitItem measurementUnit = entry.getKey().getMeasurementUnit();

            b.append(b.length() == 0 ? "" : ", ");
            b.append(DisplayFormatter.formatDecimal(entry.getValue().getTotal(), measurementUnit.getDecimalPlaces()));
            b.append(measurementUnit.getShortText());
            b.append(' ');
            b.append(entry.getKey().getText());
        }

        return b.toString();
    }

    /**
     * Listeners are not written.
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(quantities.size());
        for (Entry<GoodsItem, ItemBasketQuantity> entry : quantities.entrySet()) {
            p.writeParcelable(entry.getKey(), flags);
            p.writeParcelable(entry.getValue(), flags);
        }
    }

    public static final Parcelable.Creator<ItemBasket> CREATOR = new Parcelable.Creator<ItemBasket>() {
        public ItemBasket createFromParcel(Parcel in) {
            return readBasket(in);
        }

        public ItemBasket readBasket(Parcel in) {
            return new ItemBasket(in);
        }

        public ItemBasket[] newArray(int size) {
            return newBasketArray(size);
        }

        public ItemBasket[] newBasketArray(int size) {
            return new ItemBasket[size];
        }
    };
}
