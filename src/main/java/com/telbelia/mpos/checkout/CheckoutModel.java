/*
 * Holds the state of a checkout screen: loaded articles, article groups, attached articles, VAT
 * suggestions, search text, sliding-panel and barcode-scan flags and one pending dialog, all
 * wrapped around a TransactionRequest whose basket records quantities. AsyncTasks query the
 * inventory providers in the background, write the results back in onPostExecute and then call
 * notifyListeners so observers re-read the state. The providers, resources and dialogs need the
 * Context stored by init, so init must run before the loading, scanning and title methods. The
 * whole state round-trips through a Parcel, with writeToParcel and the Parcel constructor using
 * the same field order. Dialogs and scanned items are handed out once: check with hasDialog or
 * hasScannedItem, then take.
 */
package com.telbelia.mpos.checkout;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.telbelia.mpos.adapter.ArticleGroupListener;
import com.telbelia.mpos.allocation.AmountCalculator;
import com.telbelia.mpos.allocation.VatAmount;
import com.telbelia.mpos.app.ObservableModel;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.cloud.MerchantPortalHelper;
import com.telbelia.mpos.cloud.SyncStateChecker;
import com.telbelia.mpos.controller.ItemQuantityChanger;
import com.telbelia.mpos.database.InventoryGroupProvider;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.errors.ErrorDialogs;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.model.CountryEnum;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.transaction.ItemBasketQuantity;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.scan.ScanFeatures;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.google.common.base.Objects;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import securetrading.mpos.trust.R;

/**
 * Observable checkout state; every mutator that changes visible state ends with notifyListeners,
 * and several skip it when the value is unchanged to avoid redundant redraws.
 */
final class CheckoutModel extends ArticleGroupListener.ArticleGroupsState {

    /**
     * Maps a QuantityChange ordinal to its warning; outcomes with no entry return null from get,
     * which makes showWarning clear any pending dialog.
     */
    private static final SparseArray<WarningMessage> warnings = new SparseArray<>();

    static {
        warnings.put(ItemQuantityChanger.QuantityChange.CURRENCY_MISHMASH.ordinal(),
                     new WarningMessage(R.string.warning_message_currency_mix, null));
        warnings.put(ItemQuantityChanger.QuantityChange.NEGATIVE_AMOUNT.ordinal(),
                     new WarningMessage(R.string.warning_message_negative_amount, null));
        // The too-high-price message takes a sample number as format argument, produced by the
        // supplier only when the message text is built.
        warnings.put(ItemQuantityChanger.QuantityChange.PRICE_TO_HIGH.ordinal(),
                     new WarningMessage(R.string.dialog_warning_price_too_big, new TextSupplier() {
                         @Override
                         public String get() {
                             return DisplayFormatter.formatSampleNumber();
                         }
                     }));
    }

    /**
     * Rebuilds a model through the private Parcel constructor.
     */
    public static final Parcelable.Creator<CheckoutModel> CREATOR = new Parcelable.Creator<CheckoutModel>() {
        @Override
        public CheckoutModel createFromParcel(Parcel parcel) {
            return new CheckoutModel(parcel);
        }

        @Override
        public CheckoutModel[] newArray(int i) {
            return new CheckoutModel[i];
        }
    };

    private final ArrayList<GoodsItem> items = new ArrayList<>();
    private final ArrayList<ArticleGroupItem> groups = new ArrayList<>();
    /**
     * Articles counted as attached; used by isAttached, passed to the basket on every quantity
     * change and copied for suggestion building.
     */
    private final Set<GoodsItem> attachedArticles = new HashSet<>();
    /**
     * VAT amounts filled by loadSuggestions, sorted by ascending gross amount.
     */
    private final List<VatAmount> suggestions = new ArrayList<>();
    private ArticleGroupItem selectedGroup = ArticleGroupItem.ALL;
    private String searchText = "";

    private boolean searchActive;
    private boolean scanPending;
    private GoodsItem scannedItem;
    private boolean offline;

    private boolean panelDragging;
    private boolean panelOpen;
    private boolean panelSliding;
    private boolean refreshPending;

    /**
     * Not parcelled, so a model restored from a Parcel has a null context until init is called
     * again.
     */
    private Context context;

    /**
     * Pending dialog for the UI; replaced by warnings and errors, cleared by takeDialog.
     */
    private ActionDialog.MessageDialogBuilder dialog;
    /**
     * Toggled on every unknown barcode, so misses alternate between a silent rescan and the
     * warning dialog.
     */
    private boolean firstAttempt = true;

    /**
     * Button action ids from init: okAction for the unknown-barcode dialog, cancelAction for
     * quantity warnings.
     */
    private int okAction;
    private int cancelAction;

    private enum CurrentScreen {
        CHECKOUT,
        BARCODE_SCANNING
    }

    private CurrentScreen screen = CurrentScreen.CHECKOUT;
    /**
     * Starts true so the first screen shows progress until a load or cloud check finishes.
     */
    private boolean loading = true;

    /**
     * Created lazily from the context and never parcelled.
     */
    private InventoryItemProvider inventoryQuery;
    private InventoryGroupProvider groupQuery;

    private final TransactionRequest transaction;
    /**
     * Camera delay preference read once at construction; used as the postDelayed delay before
     * scanning is re-armed.
     */
    private final long delay;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the model, which is
     * where scanTimeoutTask runs.
     */
    private final Handler handler = new Handler();

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one must be
     * mirrored in the other. Attached articles arrive as a list and go into the set, so duplicates
     * collapse. The screen comes back from its ordinal, so reordering CurrentScreen constants
     * changes which screen is restored.
     */
    private CheckoutModel(Parcel in) {
        in.readTypedList(items, GoodsItem.CREATOR);
        in.readTypedList(groups, ArticleGroupItem.CREATOR);
        final ArrayList<GoodsItem> attachedDuplicate = new ArrayList<>();
        in.readTypedList(attachedDuplicate, GoodsItem.CREATOR);
        attachedArticles.addAll(attachedDuplicate);
        in.readTypedList(suggestions, VatAmount.CREATOR);
        transaction = in.readParcelable(TransactionRequest.class.getClassLoader());
        delay = in.readLong();
        selectedGroup = in.readParcelable(ArticleGroupItem.class.getClassLoader());
        panelOpen = in.readByte() != 0;
        panelSliding = in.readByte() != 0;
        refreshPending = in.readByte() != 0;
        searchText = in.readString();
        searchActive = in.readByte() != 0;
        dialog = in.readParcelable(ActionDialog.MessageDialogBuilder.class.getClassLoader());
        firstAttempt = in.readByte() != 0;
        scanPending = in.readByte() != 0;
        scannedItem = in.readParcelable(GoodsItem.class.getClassLoader());
        final int screenIndex = in.readInt();
        screen = CurrentScreen.values()[screenIndex];
        loading = in.readByte() != 0;
        offline = in.readByte() != 0;
        panelDragging = in.readByte() != 0;
    }

    /**
     * New model for a transaction; the scan re-arm delay is fixed from preferences here.
     */
    CheckoutModel(TransactionRequest transactionRequest) {
        this.transaction = transactionRequest;
        this.delay = AppPreferences.getInstance().getCameraDelayValue();
    }

    /**
     * Loads all items, attached items and groups in one background pass. The providers are fetched
     * when the task is created on the calling thread, so the context must already be set. Each
     * list is replaced only when its bundle entry is non-null, and loading is cleared either way.
     */
    private AsyncTask<Void, Void, Bundle> loadCartTask() {
        return new AsyncTask<Void, Void, Bundle>() {

            final InventoryItemProvider inventoryQuery = getInventoryQuery();
            final InventoryGroupProvider groupQuery = getGroupQuery();

            @Override
            protected Bundle doInBackground(Void... voids) {
                // Capacity 3 matches the three keys put below.
                final Bundle bundle = new Bundle(3);
                bundle.putParcelableArrayList("items", new ArrayList<>(inventoryQuery.getAllItems()));
                bundle.putParcelableArrayList("attachedArticles", new ArrayList<>(inventoryQuery.getAttachedItems()));
                bundle.putParcelableArrayList("groups", new ArrayList<>(groupQuery.getAll()));
                return bundle;
            }

            @Override
            protected void onPostExecute(Bundle result) {
                final ArrayList<GoodsItem> allItems = result.getParcelableArrayList("items");
                if (allItems != null) {
                    CheckoutModel.this.items.clear();
                    CheckoutModel.this.items.addAll(allItems);
                }
                final ArrayList<GoodsItem> attachedArticles = result.getParcelableArrayList("attachedArticles");
                if (attachedArticles != null) {
                    CheckoutModel.this.attachedArticles.clear();
                    CheckoutModel.this.attachedArticles.addAll(attachedArticles);
                }
                final ArrayList<ArticleGroupItem> groupItems = result.getParcelableArrayList("groups");
                if (groupItems != null) {
                    CheckoutModel.this.groups.clear();
                    CheckoutModel.this.groups.addAll(groupItems);
                }
                CheckoutModel.this.loading = false;
                notifyListeners();
            }

            @Override
            protected void onPreExecute() {
                // Notifies only on the false-to-true flip, so a task started while already loading
                // stays silent until it finishes.
                if (!CheckoutModel.this.loading) {
                    CheckoutModel.this.loading = true;
                    notifyListeners();
                }
            }
        };
    }

    /**
     * Reloads only the article list, filtered by group, sort preference and search text. Those
     * fields are read in doInBackground, so values changed after execute but before the task runs
     * are the ones used.
     */
    private AsyncTask<Void, Void, List<GoodsItem>> loadArticlesTask() {
        return new AsyncTask<Void, Void, List<GoodsItem>>() {

            final InventoryItemProvider inventoryQuery = getInventoryQuery();

            @Override
            protected List<GoodsItem> doInBackground(Void... voids) {
                return inventoryQuery.search(selectedGroup, AppPreferences.getInstance().getCheckoutSortVariant(),
                                             searchText);
            }

            @Override
            protected void onPostExecute(List<GoodsItem> result) {
                // A null result keeps the old list, but loading is still cleared so the progress
                // indicator stops.
                if (result != null) {
                    CheckoutModel.this.items.clear();
                    CheckoutModel.this.items.addAll(result);
                }
                CheckoutModel.this.loading = false;
                notifyListeners();
            }

            @Override
            protected void onPreExecute() {
                if (!CheckoutModel.this.loading) {
                    CheckoutModel.this.loading = true;
                    notifyListeners();
                }
            }
        };
    }

    /**
     * Lazily creates the provider on first use and reuses it afterwards.
     */
    private InventoryItemProvider getInventoryQuery() {
        if (inventoryQuery == null) {
            inventoryQuery = new InventoryItemProvider(context);
        }
        return inventoryQuery;
    }

    private InventoryGroupProvider getGroupQuery() {
        if (groupQuery == null) {
            groupQuery = new InventoryGroupProvider(context);
        }
        return groupQuery;
    }

    /**
     * Returns this same instance rather than a copy, so observers see live state.
     */
    @Override
    public ObservableModel snapshot() {
        return asCheckoutModel();
    }

    public CheckoutModel asCheckoutModel() {
        return this;
    }

    /**
     * Stores the context and button ids. With showCloudProgress false nothing is loaded. When
     * logged into the cloud, the sync check runs with download set, so the cart loads once
     * configuration is synced; otherwise the cart loads from the local inventory at once.
     */
    void init(boolean showCloudProgress, Context context, int cancelResId, int okResId) {
        this.context = context;
        this.cancelAction = cancelResId;
        this.okAction = okResId;

        if (!showCloudProgress) {
            return;
        }
        if (isCloudLoggedIn()) {
            refreshCloudStatus(true);
        } else {
            loadCartTask().execute();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Payment is possible only while the basket holds something.
     */
    boolean canPay() {
        return transaction.getOrCreateBasket().isNotEmpty();
    }

    /**
     * Manual change, passed with scanned false so the basket can treat it apart from scanner
     * input.
     */
    void applyQuantity(GoodsItem item, BigDecimal quantity) {
        applyQuantityChange(item, quantity, false);
    }

    public TransactionRequest getTransaction() {
        return transaction;
    }

    /**
     * Stores the transaction currency as default when none is set yet.
     */
    void prepareTransaction() {
        initCurrency();
        // The items detail is whatever the basket's toString produces at this point.
        transaction.itemsDetail = transaction.getOrCreateBasket().toString();
    }

    /**
     * One entry per loaded article in list order, each paired with its current basket quantity,
     * whatever that quantity is.
     */
    List<BasketItem> getCartItems() {
        final ArrayList<BasketItem> cartItems = new ArrayList<>();
        for (GoodsItem item : items) {
            cartItems.add(new BasketItem(item, transaction.getOrCreateBasket().getItemQuantity(item)));
        }
        return Collections.unmodifiableList(cartItems);
    }

    /**
     * collectNonZero fills a LinkedHashMap, so entries keep the order in which the basket adds
     * them and contain only items with a non-zero quantity.
     */
    List<BasketItem> getPaymentEntries() {
        final Map<GoodsItem, ItemBasketQuantity> group = new LinkedHashMap<>();
        transaction.getOrCreateBasket().collectNonZero(group);
        final ArrayList<BasketItem> entries = new ArrayList<>();
        for (Map.Entry<GoodsItem, ItemBasketQuantity> entry : group.entrySet()) {
            entries.add(new BasketItem(entry));
        }
        return Collections.unmodifiableList(entries);
    }

    boolean isAttached(GoodsItem item) {
        return attachedArticles.contains(item);
    }

    BigDecimal getQuantity(GoodsItem item) {
        return transaction.getOrCreateBasket().getQuantity(item);
    }

    BigDecimal getTotal() {
        return transaction.getAmount();
    }

    public XPayCurrency getCurrency() {
        return transaction.getCurrency();
    }

    boolean hasDialog() {
        return dialog != null;
    }

    /**
     * Hands the dialog out once and clears it, so a rotation or second observer does not show it
     * again; throws if none is pending.
     */
    ActionDialog.MessageDialogBuilder takeDialog() {
        if (dialog == null) {
            throw new NullPointerException("dialog == null. Call #hasDialog() to check it first");
        }
        final ActionDialog.MessageDialogBuilder dialog = this.dialog;
        this.dialog = null;
        return dialog;
    }

    /**
     * && binds tighter than ||, so this reads as panelOpen or (logged in and offline); the
     * scanning screen always shows the barcode view.
     */
    boolean shouldShowBarcode() {
        if (screen == CurrentScreen.BARCODE_SCANNING) {
            return true;
        }
        return panelOpen || isCloudLoggedIn() && isOffline();
    }

    boolean isBarcodeScreen() {
        return screen == CurrentScreen.BARCODE_SCANNING;
    }

    /**
     * Feature flag from resources; needs the context set by init.
     */
    boolean isArticleGroupsSupported() {
        return context.getResources().getBoolean(R.bool.feature_article_groups_support);
    }

    /**
     * On checkout the title is the selected group's text when groups are supported, otherwise a
     * fixed list title; the scanning screen has its own title.
     */
    String getTitle() {
        if (screen == CurrentScreen.CHECKOUT) {
            return isArticleGroupsSupported() ? selectedGroup.getText() :
                    context.getString(R.string.title_activity_goods_list);
        } else {
            return context.getString(R.string.scan_bar_code);
        }
    }

    void showCheckout() {
        setScreen(CurrentScreen.CHECKOUT);
    }

    void showBarcodeScanning() {
        setScreen(CurrentScreen.BARCODE_SCANNING);
    }

    private boolean isCloudLoggedIn() {
        return MerchantPortalHelper.isLoggedIn();
    }

    /**
     * Runs the sync check only when the cloud feature is built in, without forced download, so the
     * cart reloads only when coming back online.
     */
    void refreshIfCloud() {
        if (context.getResources().getBoolean(R.bool.feature_cloud)) {
            refreshCloudStatus(false);
        }
    }

    /**
     * Clears a pending refresh and notifies only if one was pending.
     */
    void consumeRefresh() {
        if (refreshPending) {
            refreshPending = false;
            notifyListeners();
        }
    }

    /**
     * Marks a refresh as pending and notifies only on the change.
     */
    void requestRefresh() {
        if (!refreshPending) {
            refreshPending = true;
            notifyListeners();
        }
    }

    /**
     * Notifies only when the panel was open.
     */
    void closePanel() {
        final boolean flagConsumed = consumePanelOpen();

        if (flagConsumed) {
            notifyListeners();
        }
    }

    /**
     * Opening the panel consumes any pending refresh first; that path notifies inside
     * consumeRefresh and again below.
     */
    void openPanel() {
        if (!panelOpen) {
            if (isRefreshPending()) {
                consumeRefresh();
            }
            panelOpen = true;
            notifyListeners();
        }
    }

    boolean isPanelOpen() {
        return panelOpen;
    }

    boolean isGroupsScreen() {
        return screen == CurrentScreen.CHECKOUT && isArticleGroupsSupported();
    }

    /**
     * Objects.equal is null-safe. A new group starts a reload of the article list; both the group
     * change and the panel close are folded into a single notification.
     */
    void setSelectedGroup(ArticleGroupItem item) {
        boolean changed = false;
        if (!Objects.equal(item, selectedGroup)) {
            changed = true;
            selectedGroup = item;
            loadArticlesTask().execute();
        }
        // the open panel is always closed, even when the group changed
        changed = consumePanelOpen() || changed;

        if (changed) {
            notifyListeners();
        }
    }

    /**
     * Records only whether the panel is being dragged; no listeners are notified.
     */
    void setPanelState(SlidingUpPanelLayout.PanelState state) {
        panelDragging = state == SlidingUpPanelLayout.PanelState.DRAGGING;
    }

    /**
     * Field order must match the Parcel constructor. The attached set is written as a list and the
     * screen as its ordinal.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeTypedList(items);
        out.writeTypedList(groups);
        out.writeTypedList(new ArrayList<>(attachedArticles));
        out.writeTypedList(suggestions);
        out.writeParcelable(transaction, i);
        out.writeLong(delay);
        out.writeParcelable(selectedGroup, i);
        out.writeByte(panelOpen ? (byte) 1 : (byte) 0);
        out.writeByte(panelSliding ? (byte) 1 : (byte) 0);
        out.writeByte(refreshPending ? (byte) 1 : (byte) 0);
        out.writeString(searchText);
        out.writeByte(searchActive ? (byte) 1 : (byte) 0);
        out.writeParcelable(dialog, i);
        out.writeByte(firstAttempt ? (byte) 1 : (byte) 0);
        out.writeByte(scanPending ? (byte) 1 : (byte) 0);
        out.writeParcelable(scannedItem, i);
        out.writeInt(screen.ordinal());
        out.writeByte(loading ? (byte) 1 : (byte) 0);
        out.writeByte(offline ? (byte) 1 : (byte) 0);
        out.writeByte(panelDragging ? (byte) 1 : (byte) 0);
    }

    String getSearchText() {
        return searchText;
    }

    /**
     * Reloads only when the text really changes; listeners hear of it through the task's
     * onPreExecute and onPostExecute.
     */
    void setSearchQuery(String value) {
        if (!Objects.equal(searchText, value)) {
            searchText = value;
            loadArticlesTask().execute();
        }
    }

    boolean isSearchActive() {
        return searchActive;
    }

    /**
     * Closing search while text is set clears the text, which starts an unfiltered reload before
     * listeners are notified.
     */
    void setSearchActive(boolean active) {
        if (searchActive != active) {
            searchActive = active;
            if (!active && !StringUtils.isEmpty(searchText)) {
                setSearchQuery("");
            }
            notifyListeners();
        }
    }

    @Override
    public List<ArticleGroupItem> getArticleGroups() {
        return Collections.unmodifiableList(groups);
    }

    /**
     * Whether barcode scanning is enabled for this context.
     */
    boolean isCameraAvailable() {
        return ScanFeatures.isBarcodeScanningEnabled(context);
    }

    /**
     * Arms the scanner; notifies only if it was not armed already.
     */
    void setScanPending() {
        if (!scanPending) {
            scanPending = true;
            notifyListeners();
        }
    }

    boolean isScanPending() {
        return scanPending;
    }

    /**
     * Looks up the EAN in the background. A hit disarms scanning, stores the item for the UI, adds
     * one unit as a scanned change and re-arms after the delay. A miss with firstAttempt true
     * re-arms at once and flips it to false; the next miss sets the warning dialog and flips it
     * back, so misses alternate.
     */
    void scanBarcode(final String barcode) {
        new AsyncTask<Void, Void, GoodsItem>() {

            InventoryItemProvider inventoryQuery = getInventoryQuery();

            @Override
            protected GoodsItem doInBackground(Void... voids) {
                return inventoryQuery.getByEan(barcode);
            }

            @Override
            protected void onPostExecute(GoodsItem item) {
                scanPending = false;
                if (item != null) {
                    scannedItem = item;
                    applyQuantityChange(item, BigDecimal.ONE, true);
                    // Re-arms scanning once the camera delay has passed, giving the user time
                    // before the next read.
                    handler.postDelayed(scanTimeoutTask(), delay);
                } else {
                    // an unknown barcode is scanned once more before the warning is shown
                    if (firstAttempt) {
                        scanPending = true;
                    } else {
                        dialog = new ActionDialog.MessageDialogBuilder()
                                .setTitle(context.getString(R.string.dialog_warning_title))
                                .setMessage(context.getString(R.string.no_article_with_the_ean, barcode))
                                .setPositiveButton(R.string.ok, okAction);
                    }
                    firstAttempt = !firstAttempt;
                    notifyListeners();
                }
            }
        }.execute();
    }

    /**
     * Re-arms scanning after the delay unless something already re-armed it.
     */
    private Runnable scanTimeoutTask() {
        return new Runnable() {

            @Override
            public void run() {
                if (!scanPending) {
                    scanPending = true;
                    notifyListeners();
                }
            }
        };
    }

    boolean hasScannedItem() {
        return scannedItem != null;
    }

    /**
     * Hands the scanned item out once and clears it; throws when none is stored.
     */
    GoodsItem takeScannedItem() {
        if (scannedItem == null) {
            throw new NullPointerException("scannedItem == null, call #wasItemBarcodeScanned() to check it");
        }
        final GoodsItem item = scannedItem;
        scannedItem = null;
        return item;
    }

    boolean isRefreshPending() {
        return refreshPending;
    }

    boolean isPanelSliding() {
        return panelSliding;
    }

    /**
     * Any non-zero offset counts as sliding; 0 means fully collapsed.
     */
    void updatePanelSliding(float slideOffset) {
        final boolean sliding = slideOffset != 0;
        if (panelSliding != sliding) {
            panelSliding = sliding;
            notifyListeners();
        }
    }

    /**
     * The panel counts as open past the halfway point: 0.5 gives closed, 0.51 gives open.
     */
    void updatePanelOpen(float slideOffset) {
        final boolean open = slideOffset > 0.5;
        if (open != panelOpen) {
            panelOpen = open;
            notifyListeners();
        }
    }

    /**
     * Suggestions depend on the VAT taxpayer preference.
     */
    boolean isSuggestionsEnabled() {
        return AppPreferences.getInstance().isVatTaxpayer();
    }

    List<VatAmount> getSuggestions() {
        return Collections.unmodifiableList(suggestions);
    }

    /**
     * Builds VAT suggestions in the background from a calculator, the payable flag, a copy of the
     * attached set and a parcel copy of the transaction, all taken on the calling thread so later
     * basket edits cannot change the input mid-run. An empty basket yields an empty list, which
     * clears the suggestions.
     */
    private void loadSuggestions() {
        if (!isSuggestionsEnabled()) {
            return;
        }
        final AsyncTask<Void, Void, List<VatAmount>> task = new AsyncTask<Void, Void, List<VatAmount>>() {

            private final AmountCalculator calculator = getAmountCalculator();
            private final boolean payable = canPay();
            private final Set<GoodsItem> articles = new HashSet<>(attachedArticles);
            private final TransactionRequest request = copyTransaction();

            @Override
            protected List<VatAmount> doInBackground(Void... params) {
                if (!payable) {
                    return Collections.emptyList();
                }
                final AmountCalculator.Builder builder = new AmountCalculator.Builder()
                        .setItems(articles)
                        .setPaymentMethod(PaymentMethodEnum.CARD)
                        .setVatIncluded(true)
                        .setTransaction(request);
                final List<VatAmount> vatAmounts = calculator.buildAmounts(builder).getVatAmounts();
                // Sorts by gross amount, smallest first, for display order.
                Collections.sort(vatAmounts, new Comparator<VatAmount>() {
                    @Override
                    public int compare(VatAmount lhs, VatAmount rhs) {
                        return lhs.getGrossAmount().compareTo(rhs.getGrossAmount());
                    }
                });
                return vatAmounts;
            }

            @Override
            protected void onPostExecute(List<VatAmount> vatAmounts) {
                suggestions.clear();
                suggestions.addAll(vatAmounts);
                notifyListeners();
            }
        };
        task.execute();
    }

    /**
     * Falls back to CountryEnum.OTHER when no company country is stored.
     */
    private AmountCalculator getAmountCalculator() {
        final CountryEnum country = AppPreferences.getInstance().getCompanyCountry();
        return (country == null ? CountryEnum.OTHER : country).createAmountCalculator();
    }

    /**
     * Writes the transaction into a Parcel and reads it back, giving a separately built
     * TransactionRequest; the parcel is recycled even if reading fails.
     */
    private TransactionRequest copyTransaction() {
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(transaction, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(TransactionRequest.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    boolean isOffline() {
        return offline;
    }

    boolean isLoading() {
        return loading;
    }

    boolean isPanelDragging() {
        return panelDragging;
    }

    private void setScreen(CurrentScreen screen) {
        if (this.screen != screen) {
            this.screen = screen;
            notifyListeners();
        }
    }

    /**
     * The basket applies the change and returns its outcome. The matching warning replaces the
     * pending dialog, or clears it when the outcome has none. Suggestions are rebuilt only for
     * QUANTITY_CHANGED, and listeners are notified every time.
     */
    private void applyQuantityChange(GoodsItem item, BigDecimal arg, boolean scanned) {
        final ItemQuantityChanger.QuantityChange change = transaction.getOrCreateBasket().changeQuantity(item, arg, scanned, transaction, attachedArticles);
        showWarning(warnings.get(change.ordinal()));
        if (change == ItemQuantityChanger.QuantityChange.QUANTITY_CHANGED && isSuggestionsEnabled()) {
            loadSuggestions();
        }
        notifyListeners();
    }

    /**
     * Warning dialogs are not cancelable and their button uses cancelAction; a null warning
     * removes any pending dialog.
     */
    private void showWarning(WarningMessage warning) {
        dialog = warning == null ? null : new ActionDialog.MessageDialogBuilder()
                .setTitle(context.getString(R.string.dialog_warning_title))
                .setMessage(warning.getMessage(context))
                .setPositiveButton(R.string.ok, cancelAction)
                .setCancelable(false);
    }

    /**
     * A SQLException while creating the checker becomes the generic error dialog; no listeners are
     * notified on that path.
     */
    private void refreshCloudStatus(boolean download) {
        try {
            createCloudCheckTask(download).execute();
        } catch (SQLException e) {
            dialog = ErrorDialogs.createErrorDialog(context);
        }
    }

    /**
     * Sets offline to the opposite of the sync result and clears loading. The cart is reloaded
     * only when online and either a download was requested or the model was offline before: from
     * init with synced true it loads; from refreshIfCloud it loads only on an offline-to-online
     * change.
     */
    private AsyncTask<Void, Void, Boolean> createCloudCheckTask(final boolean download) throws SQLException {
        return new AsyncTask<Void, Void, Boolean>() {

            final SyncStateChecker checker = new SyncStateChecker(context);

            @Override
            protected Boolean doInBackground(Void... voids) {
                return checker.isConfigurationSynced();
            }

            @Override
            protected void onPostExecute(Boolean synced) {
                final boolean oldOffline = offline;
                final boolean newOffline = !synced;
                if (oldOffline != newOffline) {
                    offline = newOffline;
                }
                loading = false;
                notifyListeners();
                if (!newOffline && (download || oldOffline)) {
                    loadCartTask().execute();
                }
            }

            @Override
            protected void onPreExecute() {
                if (!loading) {
                    loading = true;
                    notifyListeners();
                }
            }
        };
    }

    /**
     * Closes the panel without notifying and returns whether it was open, so callers can batch one
     * notification.
     */
    private boolean consumePanelOpen() {
        if (panelOpen) {
            panelOpen = false;
            return true;
        }
        return false;
    }

    /**
     * The transaction's currency becomes the default only when no default is stored.
     */
    private void initCurrency() {
        if (!CurrencyPrefs.hasDefaultCurrency()) {
            CurrencyPrefs.setDefaultCurrencyIfUnset(transaction.getCurrency());
        }
    }

    /**
     * Message resource id plus an optional supplier for its single format argument.
     */
    private static class WarningMessage {

        final int messageResId;
        final TextSupplier supplier;

        WarningMessage(int messageResId, TextSupplier supplier) {
            this.messageResId = messageResId;
            this.supplier = supplier;
        }

        /**
         * Without a supplier the plain string is used; otherwise the supplied text is formatted
         * into it.
         */
        public CharSequence getMessage(Context context) {
            return supplier == null ? context.getString(messageResId) : context.getString(messageResId, supplier.get());
        }
    }

    /**
     * Supplies text at the moment a message is built.
     */
    private interface TextSupplier {
        String get();
    }
}
