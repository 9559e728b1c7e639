/*
 * Holds the dashboard's view state and builds the drawer menu, the cloud-user notice and terminal
 * transactions for the presenter. init must run first, because it supplies the callback, the
 * status presenter and the context that the menu, warning and refresh code read. refresh compares
 * the saved language, cloud login and menu options with what is held, and calls notifyListeners
 * for each part that changed. Status changes from the presenter, and each new registration, reach
 * listeners with the argument 1. Only the locale survives parceling, so a restored model needs
 * init and refresh again.
 */
package com.telbelia.mpos.dashboard;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.cloud.MerchantPortalHelper;
import com.telbelia.mpos.core.FeatureFlags;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.helpers.TerminalTransactionFactory;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import securetrading.mpos.trust.R;

/** Maintain view-model to drive presenter. */
class DashboardModel implements Parcelable {

    /**
     * Receives the model after a change. typeArgs is 1 for status changes and for the first call
     * on registration, and empty for changes found by refresh.
     */
    interface DashboardListener {

        void onChanged(DashboardModel model, int... typeArgs);
    }

    /**
     * Login state from the last refresh, compared with the current state to decide whether to
     * rebuild the cloud user item.
     */
    private boolean connected;
    /**
     * Language seen on the last refresh, and the only field written to a Parcel.
     */
    private Locale locale;
    private Context context;
    private NoticeItem cloudUser;
    private DashboardStatusPresenter statusPresenter;
    /**
     * Drawer entries built by createMenuItems; null until the first refresh.
     */
    private List<DrawerMenuItem> menuItems;
    private MenuFactory.MenuContent menuContent;
    private TransactionProvider store;
    /**
     * Registered listeners in insertion order; addListener refuses duplicates.
     */
    private final List<DashboardListener> listeners = new ArrayList<>();
    private DashboardActions callback;

    DashboardModel() {}

    /**
     * Predicts how many entries createMenuItems would build by testing the same conditions in the
     * same order, so refresh can spot a changed option set without building the list. Example:
     * refund available, ready for transactions with reverse on and close batch off, quick QR off
     * and cloud not synced gives 1 + 1 + 1 + 1 for settings = 4. Any condition added to
     * createMenuItems needs a matching line here.
     */
    private int countMenuItems() {
        int n = 0;
        // n is still 0 here, so assigning 1 is the same as adding one.
        n = isRefundAvailable() ? 1 : n;
        if (FeatureFlags.isReadyForTransactions()) {
            n += 1;
            n = SmartPosApp.getProfile().reverseSupported ? n + 1 : n;
            n = SmartPosApp.getProfile().closeBatchEnabled ? n + 1 : n;
        }
        n = SmartPosApp.getProfile().quickQrEnabled ? n + 1 : n;
        n = CloudPreferences.getInstance().isCloudSynchronized() ? n + 1 : n;
        return n + 1; // settings
    }

    /**
     * Restores only the locale. Context, presenter, callback and listeners stay null until init is
     * called.
     */
    private DashboardModel(Parcel in) {
        this();
        locale = (Locale) in.readSerializable();
    }

    /**
     * Refund first needs the build's feature_refund flag. After that, enabled cash payments are
     * enough on their own; otherwise card refunds need both transaction readiness and the
     * card_refund_enabled resource.
     */
    private boolean isRefundAvailable() {
        if (!context.getResources().getBoolean(R.bool.feature_refund)) {
            return false;
        }
        if (AppPreferences.getInstance().isCashPaymentEnabled()) {
            return true;
        }
        return FeatureFlags.isReadyForTransactions() && context.getResources().getBoolean(R.bool.card_refund_enabled);
    }

    /**
     * Created lazily on first use, and it holds the application context rather than the context
     * passed to init.
     */
    private TransactionProvider getStore() {
        if (store == null) {
            store = new TransactionProvider(context.getApplicationContext());
        }
        return store;
    }

    /**
     * Caches the icon menu; forceCreate rebuilds it even when a cached one exists.
     */
    MenuFactory.MenuContent getMenuContent(boolean forceCreate) {
        if (menuContent == null || forceCreate) {
            MenuFactory factory = new MenuFactory();
            menuContent = factory.createMenu(context);
        }
        return menuContent;
    }

    DashboardWarning getWarning() {
        return statusPresenter.getMessage();
    }

    /**
     * The presenter's listener turns every status change into notifyListeners(1), so warning
     * changes reach listeners through the same path as model changes.
     */
    void init(DashboardActions callback, DashboardStatusPresenter presenter, Context context) {
        this.callback = callback;
        this.statusPresenter = presenter;
        this.context = context;
        presenter.setListener(new DashboardStatusPresenter.StateListener() {
            @Override
            public void onStateChanged() {
                notifyListeners(1);
            }
        });
    }

    /**
     * A new listener is called at once with 1, so it can draw the current state without waiting
     * for the next change. Adding the same listener again does nothing.
     */
    void addListener(DashboardListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            listener.onChanged(this, 1);
        }
    }

    public void notifyListeners(int... typeArgs) {
        for (DashboardListener listener : listeners) {
            listener.onChanged(this, typeArgs);
        }
    }

    int getPoweredByVisibility() {
        return View.VISIBLE;
    }

    void removeListener(DashboardListener listener) {
        listeners.remove(listener);
    }

    int getWelcomeVisibility() {
        return context.getResources().getBoolean(R.bool.show_welcome_label) ? View.VISIBLE : View.GONE;
    }

    /**
     * Each of the three steps notifies separately, so one refresh can call listeners up to three
     * times with no arguments. The first call always rebuilds the cloud item and the menu, because
     * both start null.
     */
    public void refresh() {
        Locale nextLocale = new Locale(LocaleHelper.getSavedLanguage(SmartPosApp.getContext()));
        boolean updateConnected = MerchantPortalHelper.isLoggedIn();
        String username = CloudPreferences.getInstance().getMerchantPortalLogin();
        String flavour = CloudPreferences.getInstance().getCurrentAccountName();
        // Rebuilds when there is no item yet, when the login or account name differs from the
        // item's summary or title, or when the login state flipped. The summary holds the login
        // and the title holds the account name, matching createCloudUserItem.
        boolean shouldUpdate = cloudUser == null || !StringUtils.equalsNullSafe(cloudUser.getSummary(), username) ||
                !StringUtils.equalsNullSafe(cloudUser.getTitle(), flavour) || connected != updateConnected;
        if (shouldUpdate) {
            connected = updateConnected;
            this.cloudUser = createCloudUserItem();
            notifyListeners();
        }

        // if menu options possibly changed, then generate list
        if (menuItems == null || countMenuItems() != menuItems.size()) {
            // The comparison is by size only, so options that change without changing the count
            // keep the existing list.
            menuItems = createMenuItems();
            notifyListeners();
        }

        // The first refresh finds locale null and only stores the language without notifying.
        // Later calls notify only when the language differs from the stored one.
        if (locale != null && !locale.equals(nextLocale)) {
            locale = nextLocale;
            notifyListeners();
        } else {
            locale = nextLocale;
        }
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The title is the current account name and the summary is the portal login. Tapping runs
     * callback.openAccountInfo, so init must have set callback first.
     */
    NoticeItem createCloudUserItem() {
        String username = CloudPreferences.getInstance().getMerchantPortalLogin();
        String flavour = CloudPreferences.getInstance().getCurrentAccountName();
        return new NoticeItem(flavour, username, new Runnable() {
            @Override
            public void run() {
                callback.openAccountInfo();
            }
        });
    }

    /**
     * Builds entries in a fixed order: refund, connection test, reversal, close batch,
     * transactions, cloud synchronization, settings. Settings is always present, and each entry
     * calls the matching callback method when performed.
     */
    List<DrawerMenuItem> createMenuItems() {
        List<DrawerMenuItem> items = new ArrayList<>();

        if (isRefundAvailable()) {
            items.add(new ActionItem(context.getString(R.string.refund), R.drawable.ic_refund_white,
                    new Runnable() {
                        @Override
                        public void run() {
                            callback.openRefund();
                        }
                    }));
        }

        // Connection test, reversal and close batch appear only while the app is ready for
        // transactions; reversal and close batch also need their profile flags.
        if (FeatureFlags.isReadyForTransactions()) {
            items.add(new ActionItem(context.getString(R.string.connection_test), R.drawable.ic_connection_test_white,
                    new Runnable() {
                        @Override
                        public void run() {
                            callback.openConnectionTest();
                        }
                    }));
            if (SmartPosApp.getProfile().reverseSupported) {
                items.add(new ActionItem(context.getString(R.string.transaction_reverse),
                        R.drawable.ic_reverse_white, new Runnable() {
                    @Override
                    public void run() {
                        callback.openReversal();
                    }
                }));
            }
            if (SmartPosApp.getProfile().closeBatchEnabled) {
                items.add(new ActionItem(context.getString(R.string.close_batch),
                        R.drawable.ic_close_batch_white, new Runnable() {
                            @Override
                            public void run() {
                                callback.openCloseBatch();
                            }
                        }));
            }
        }

        if (SmartPosApp.getProfile().quickQrEnabled) {
            items.add(new ActionItem(context.getString(R.string.dashboard_trans),
                    R.drawable.file_search, new Runnable() {
                @Override
                public void run() {
                    callback.openTransactions();
                }
            }));
        }

        if (CloudPreferences.getInstance().isCloudSynchronized()) {
            items.add(new ActionItem(context.getString(R.string.title_activity_cloud_events),
                    R.drawable.merchant_portal_sync_black_vector_animation, new Runnable() {
                @Override
                public void run() {
                    callback.openCloudSynchronization();
                }
            }));
        }

        items.add(new ActionItem(context.getString(R.string.action_settings), R.drawable.ic_action_setting,
                new Runnable() {
                    @Override
                    public void run() {
                        callback.openSettings();
                    }
                }));

        return items;
    }

    /**
     * Both lifecycle hooks ask the presenter to re-evaluate its state, and any change reaches
     * listeners through the listener set in init.
     */
    void onPause() {
        statusPresenter.refreshState();
    }

    void onStop() {
        statusPresenter.refreshState();
    }

    /**
     * The handshake is created in the store before it is returned, so the caller receives a
     * transaction that already exists there.
     */
    Transaction createHandshakeTransaction() {
        Transaction last = TerminalTransactionFactory.getInstance().createHandshake();
        getStore().create(last);
        return last;
    }

    /**
     * Like the handshake, the close-batch transaction is stored before it is returned.
     */
    Transaction createCloseBatchTransaction() {
        Transaction pending = TerminalTransactionFactory.getInstance().createCloseBatch();
        getStore().create(pending);
        return pending;
    }

    /**
     * Returns null when there is no last purchase, or when isApprovedCard, checked against the
     * same store, rejects it.
     */
    Transaction findLastApprovedCardPurchase() {
        Transaction t = getStore().findLastPurchase();
        return t == null || !t.isApprovedCard(getStore()) ? null : t;
    }

    /**
     * Writes only the locale, matching the Parcel constructor.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(locale);
    }

    public static final Creator<DashboardModel> CREATOR = new Creator<DashboardModel>() {
        @Override public DashboardModel createFromParcel(Parcel source) {
            return new DashboardModel(source);
        }

        @Override public DashboardModel[] newArray(int size) {
            return new DashboardModel[size];
        }
    };
}
