/*
 * Lets the user choose whether the business pays VAT and keep a list of VAT rates, either inside
 * the setup wizard or when the screen is opened on its own. The rates live in vatItems and are
 * shown by VatAdapter as rows rebuilt into a LinearLayout. Every change goes through onDataChanged
 * or setVatTaxPayer into saveVatState, which persists only while the fragment is resumed. Dialog
 * buttons come back as Handler messages carrying action codes, and currentVat holds the row being
 * edited or deleted between the click and the message. Country changes, cloud sync callbacks and
 * state restoration each rebuild the list from country rates, the VAT store or saved wizard data.
 */
package com.telbelia.mpos.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.database.VatItemProvider;
import com.telbelia.mpos.errors.ErrorDialogs;
import com.telbelia.mpos.eventbus.BaseBusEvent;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.PingEvent;
import com.telbelia.mpos.eventbus.ResetEvent;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.CountryEnum;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.NumberInputDialog;
import com.telbelia.mpos.ui.dialog.NumberValidator;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.ui.view.CloudEmptyView;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import securetrading.mpos.trust.R;

/**
 * Wizard step that edits the VAT taxpayer flag and the list of VAT rates. The working list lives
 * in vatItems, is mirrored into WizardData under the keys written by saveState, and is written
 * to the VAT store by applyTo.
 */
public class WizardVATSettingsFragment extends BaseWizardFragment implements VatAdapter.OnDataChangedListener,
                                                                             VatAdapter.OnVatActionListener,
                                                                             WizardCountrySettingsFragment.CountryChangeListener,
                                                                             CloudSyncRunnable.CloudSyncCallback,
                                                                             WizardStep {

    private static final String TAG = Log2.shortTagOf(WizardVATSettingsFragment.class);

    /**
     * Checks rate input in the number dialog; it keeps no fields, so parceling writes nothing and
     * unparceling just builds a new instance.
     */
    private static class VatDialogValidator implements NumberValidator {

        private static final BigDecimal MAX_RATE = BigDecimal.valueOf(100);

        @Override
        public CharSequence formatInput(Context context, CharSequence input) {
            // Returning null means no warning is shown, so an empty field is accepted here. Any
            // other input is rejected if it starts with '.', cannot be parsed, or is above 100;
            // for example "100" passes, while "100.5", ".5" and "-" get the 0–100 warning.
            if (StringUtils.isEmpty(input)) {
                return null;
            }
            if ('.' == input.charAt(0)) {
                return context.getString(R.string.warning_enter_number_in_interval, "0", "100");
            }
            try {
                BigDecimal newValue = new BigDecimal(input.toString());
                if (newValue.compareTo(MAX_RATE) > 0) {
                    return context.getString(R.string.warning_enter_number_in_interval, "0", "100");
                }
                return null;
            } catch (NumberFormatException ex) {
                return context.getString(R.string.warning_enter_number_in_interval, "0", "100");
            }
        }

        @Override
        public CharSequence getValidationError(Context context, boolean containsValue, BigDecimal value) {
            // containsValue is set by the dialog when the value matches one of the excluded
            // values, which is how duplicate rates are refused.
            if (containsValue) {
                return context.getString(R.string.value_duplicate, DisplayFormatter.formatPercent(value));
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {}

        public static final Parcelable.Creator<VatDialogValidator> CREATOR = new Parcelable.Creator<VatDialogValidator>() {
            @Override
            public VatDialogValidator createFromParcel(Parcel source) {
                return new VatDialogValidator();
            }

            @Override
            public VatDialogValidator[] newArray(int size) {
                return new VatDialogValidator[size];
            }
        };

    }

    /**
     * Message codes for the dialogs' buttons; FragmentHandler maps each one back to a fragment
     * method.
     */
    private static final int REMOVE_ITEM_ACTION = 1;
    private static final int EDIT_ITEM_ACTION_CONFIRMED = 11;
    private static final int CANCEL_ITEM_ACTION = 21;

    @BindView(R.id.vat_list_view)
    LinearLayout vatItemsLayout;
    @BindView(R.id.vat_layout)
    ViewGroup vatLayout;
    @BindView(R.id.is_dph_payer_checkbox)
    CheckedTextView vatTaxPayer;
    @BindView(android.R.id.empty)
    CloudEmptyView synchronizationInProgressLayout;
    @BindView(R.id.warning_text)
    View cloudSynchronizedWarning;

    private WizardCallingVariant callingVariant;
    private VatItem currentVat;
    private NumberInputDialog vatDialog;
    /**
     * The taxpayer flag as it was when the screen first opened; it is kept across recreation
     * through onSaveInstanceState so that applyTo and isNextAllowed can still tell whether the
     * flag changed.
     */
    private boolean vatTaxPayerWhenStarted;

    /**
     * Last amount confirmed in the dialog; it is saved and restored with the wizard state.
     */
    private BigDecimal selectedValue;

    private final List<VatItem> vatItems = new ArrayList<>();

    private VatAdapter vatAdapter;

    private FragmentHandler handler = new FragmentHandler(this);

    /**
     * Mirrors the checkbox so saveState can write it even when the view is not bound.
     */
    private boolean vatTaxPayerSelected;

    /**
     * Set only between onResume and onPause; saveVatState does nothing while this is false.
     */
    private boolean resumed = false;

    /**
     * Read once when the fragment is constructed; in cloud mode the rates are read-only and
     * reloaded from the store after each sync.
     */
    private final boolean cloudSynchronized = CloudPreferences.getInstance().isCloudSynchronized();
    /**
     * Country that was active before the last change; onStateRestored consumes it and then resets
     * it to null.
     */
    private CountryEnum previousCountry;

    private static class FragmentHandler extends Handler {

        /**
         * A weak reference lets a late message find the fragment gone; the message is then logged
         * and dropped instead of reaching a dead view.
         */
        private final WeakReference<WizardVATSettingsFragment> fragmentRef;

        private FragmentHandler(WizardVATSettingsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            WizardVATSettingsFragment currentFragment = fragmentRef.get();
            if (currentFragment == null) {
                Log2.warn(TAG, "WizardVATSettingsFragment was garbage collected. Ignoring Message " + message);
                return;
            }
            switch (message.what) {
                case EDIT_ITEM_ACTION_CONFIRMED:
                    currentFragment.handleDialogValue();
                    break;
                case REMOVE_ITEM_ACTION:
                    currentFragment.removeCurrentVatItem();
                    break;
                case CANCEL_ITEM_ACTION:
                    // Cancel only forgets which row was selected, so the next add is not treated
                    // as an edit.
                    currentFragment.currentVat = null;
                    break;
            }
        }

    }

    /**
     * Replaces the whole list with DEFAULT plus the country's rates that are active now, which
     * drops any custom rates.
     */
    private void loadCountryVatRates(CountryEnum country) {
        vatItems.clear();
        vatItems.add(VatItem.DEFAULT);
        for (VatItem vat : country.getVatItems()) {
            if (isVatItemActive(vat)) {
                vatItems.add(vat);
            }
        }
        Collections.sort(vatItems);

        vatAdapter.refresh();
    }

    /**
     * Strips the given country's rates from the saved rates array using equals, so custom rates
     * survive a country switch. Does nothing when no array has been saved yet.
     */
    private void removeCountryRatesFromState(CountryEnum country, WizardData wizardData) {
        Parcelable[] parcelables = wizardData.getParcelableArray(RATES_KEY);
        if (parcelables == null) {
            return;
        }

        List<Parcelable> vatItems = new ArrayList<>(parcelables.length);
        Collections.addAll(vatItems, parcelables);
        vatItems.removeAll(country.getVatItems());

        wizardData.putParcelableArray(RATES_KEY, vatItems.toArray(new VatItem[vatItems.size()]));
    }

    private void onVatValueSelected(BigDecimal value) {
        Log2.verbose(TAG, "onVatValueSelected. Selected value is " + value);

        addOrUpdateVatItem(value);
        Collections.sort(vatItems);
        vatAdapter.refresh();
    }

    private void showVatItemDialog(BigDecimal vatRate, VatItem currentVat) {
        // Every current value except the one being edited is excluded, so confirming an unchanged
        // rate is not flagged as a duplicate. When adding, vatRate is null and the list keeps all
        // values unless it holds a null.
        List<BigDecimal> excluded = new ArrayList<>();
        for (VatItem vat : vatItems) {
            excluded.add(vat.getValue());
        }
        excluded.remove(vatRate);

        vatDialog = new NumberInputDialog.NominalInputDialogBuilder()
                .setCurrentValue(vatRate)
                .setBottomMessage(currentVat == null ? null : buildUsageWarning(getUsedProducts(currentVat).size()))
                .setTitle(getString(currentVat == null ? R.string.add_vat_item : R.string.vat_rate))
                .setEditTextSuffix("%")
                .setNumberValidator(new VatDialogValidator())
                .setPositiveText(android.R.string.ok)
                .setNegativeText(android.R.string.cancel)
                .setPositiveAction(EDIT_ITEM_ACTION_CONFIRMED)
                .setNegativeAction(CANCEL_ITEM_ACTION)
                .setExcludedValues(excluded.toArray(new BigDecimal[excluded.size()]))
                .create();

        getBaseActivity().showDialog(vatDialog);
    }

    private void setVatTaxPayer(boolean isVatTaxPayer) {
        Log2.verbose(TAG, "Setting user " + (isVatTaxPayer ? "to be" : "not to be") + " a VAT tax payer.");
        vatTaxPayer.setChecked(isVatTaxPayer);
        vatLayout.setVisibility(isVatTaxPayer ? View.VISIBLE : View.GONE);
        // Reads the flag back from the widget rather than trusting the argument, so the field
        // always matches the checkbox.
        vatTaxPayerSelected = vatTaxPayer.isChecked();
        getBaseActivity().invalidateOptionsMenu();
        saveVatState();
    }

    public static boolean isVatItemActive(VatItem vatItem) {
        Date now = new Date();
        // Both comparisons are strict: a rate is active only when its start is before now and its
        // end is after now.
        return vatItem.getValidSince().before(now) && now.before(vatItem.getValidTill());
    }

    private InventoryItemProvider getVatRepository() {
        return ((WizardActivity) getActivity()).getInventoryItemProvider();
    }

    private VatItemProvider getVatItemStore() {
        return ((WizardActivity) getActivity()).getVatItemProvider();
    }

    private void handleDialogValue() {
        // Reads the amount from the dialog stored in vatDialog; after recreation restoreState
        // finds that dialog again by its fragment tag.
        selectedValue = vatDialog.getAmount();
        onVatValueSelected(selectedValue);
    }

    private void removeCurrentVatItem() {
        if (currentVat != null) {
            deleteCurrentVat();
        } else {
            Log2.warn(TAG, "currentVat is null for REMOVE_ITEM_ACTION message!");
        }
    }

    /**
     * Writes the rates into the host's state for this class and then straight into the VAT store
     * through applyTo, so every edit made while resumed is persisted at once.
     */
    private void saveVatState() {
        if (resumed) {
            WizardData wizardData = host.getState(getClass());
            saveState(wizardData);
            applyTo(wizardData, host.getCompanyRepository());
        }
    }

    private void syncVatItemsFromCloud() {
        if (cloudSynchronized) {
            try {
                // CloudSyncRunnable runs on AsyncTask's shared executor and reports back through
                // onSyncComplete. Only its construction is covered by the catch, and it fails with
                // an error dialog.
                AsyncTask.execute(new CloudSyncRunnable(this, synchronizationInProgressLayout));
            } catch (SQLException e) {
                getBaseActivity().showDialog(ErrorDialogs.createErrorDialog(getActivity()).build());
            }
        }
    }

    private static final String RATES_KEY = "vatRates";

    private void deleteCurrentVat() {
        Log2.warn(TAG, "deleting vat rate " + currentVat.toString() + " in wizard");
        vatItems.remove(currentVat);
        vatAdapter.refresh();
        Collections.sort(vatItems);
        currentVat = null;
    }

    private void loadVatItems() {
        // In the ONLY_FRAGMENT variant the list starts from the stored rates. Otherwise it starts
        // from DEFAULT and the country's active rates, and each country rate first removes any
        // entry with the same numeric value, DEFAULT included.
        CountryEnum country = host.getCountry();

        setVatTaxPayer(host.isDicVisible());
        if (callingVariant == WizardCallingVariant.ONLY_FRAGMENT) {
            // This local list hides the field only inside this branch; the else branch below adds
            // to the field.
            List<VatItem> vatItems = getVatItemStore().findAll();
            if (vatItems != null) {
                for (VatItem vatItem : vatItems) {
                    addVatItem(vatItem);
                }
            }
        } else {
            addVatItem(VatItem.DEFAULT);
            for (VatItem vatItem : country.getVatItems()) {
                if (isVatItemActive(vatItem)) {
                    this.removeDuplicateVatRate(vatItem.getValue());
                    Log2.verbose(TAG, "Vat rate " + vatItem.getValue().toString() + "% added to DB, because it is country vat rate.");
                    vatItems.add(vatItem);
                }
            }
        }
        Collections.sort(vatItems);
        vatAdapter.refresh();
    }

    private void addVatItem(VatItem vatItem) {
        // Uses the list's contains, so an item already present (such as one edited in place) is
        // neither added again nor re-sorted here.
        if (vatItem == null || vatItems.contains(vatItem)) {
            return;
        }
        vatItems.add(vatItem);
        Collections.sort(vatItems);
        Log2.verbose(TAG, "addVatItem" + vatItem + " done. Current VatItems " + vatItems);

        vatAdapter.refresh();

    }

    private void restoreState(WizardData stateData) {
        // Keys here must match those written by saveState.
        currentVat = stateData.getParcelable("current_vat");

        selectedValue = (BigDecimal) stateData.getSerializable("selected_value");

        setVatTaxPayer(stateData.getBoolean("vatTaxPayer"));

        // Reattaches a number dialog that survived recreation, so a later confirm can still read
        // its amount.
        Fragment dialog = getFragmentManager().findFragmentByTag("dialog");

        if (dialog instanceof NumberInputDialog) {
            vatDialog = (NumberInputDialog) dialog;
        }

        // Appends the saved rates; onStateRestored clears the list beforehand, so nothing is
        // doubled.
        Parcelable[] parcelables = stateData.getParcelableArray(RATES_KEY);
        if (parcelables != null) {
            for (Parcelable parcelable : parcelables) {
                vatItems.add((VatItem) parcelable);
            }
        }

        // the currentVat may not be the same object as the one in vatItems, so look if there is another one
        if (currentVat != null) {
            int idx = vatItems.indexOf(currentVat);
            currentVat = idx < 0 ? null : vatItems.get(idx);
        }
        Collections.sort(vatItems);
        vatAdapter.refresh();
    }

    /**
     * Edits currentVat in place when it is set, unless it is one of the country's rates, otherwise
     * creates a new item. The rate is valid from now with no practical end, and it is marked as not
     * synced. addVatItem skips an item already in the list, so edits mutate it in place.
     */
    private void addOrUpdateVatItem(BigDecimal vatRate) {
        // The country's rates are shared constants: an edited one is replaced by a new item.
        for (VatItem countryRate : host.getCountry().getVatItems()) {
            // Compared by identity, so only the shared country instance itself matches and not an
            // equal copy such as one restored from a parcel.
            if (countryRate == currentVat) {
                vatItems.remove(currentVat);
                currentVat = null;
            }
        }
        VatItem vatItem = currentVat == null ? new VatItem() : currentVat;
        vatItem.setValue(vatRate);
        vatItem.setValidSince(new Date());
        vatItem.setValidTill(new Date(Long.MAX_VALUE));
        vatItem.setCloudSynchronized(false);
        Log2.verbose(TAG, "addOrUpdate VatItem with value " + vatRate);
        addVatItem(vatItem);
        // Cleared so the next dialog, unless a row is clicked, creates a new rate.
        currentVat = null;
    }

    private void showDeleteWarning(VatItem currentVat) {
        // The usage lines appear only when some product uses the rate; the price warning is always
        // shown. The dialog answers with REMOVE_ITEM_ACTION or CANCEL_ITEM_ACTION.
        int usages = getUsedProducts(currentVat).size();
        String message = "";

        if (usages > 0) {
            message += getResources().getString(R.string.vat_used_warning) + "\n";
            message += getResources().getString(R.string.vat_delete_warning) + "\n\n";
        }
        message += getString(R.string.affectedItemsPriceWarning);
        ActionDialog dialog = ActionDialog
                .create(getString(R.string.dialog_warning_title), message, 0, REMOVE_ITEM_ACTION,
                        CANCEL_ITEM_ACTION);
        getBaseActivity().showDialog(dialog);
    }

    private void removeDuplicateVatRate(BigDecimal vatRate) {
        Iterator<VatItem> vatItemIterator = vatItems.iterator();
        while (vatItemIterator.hasNext()) {
            VatItem vatItem = vatItemIterator.next();
            // Compares with compareTo, so 20 and 20.00 count as the same rate, and every match is
            // removed, not just the first.
            if (vatRate.compareTo(vatItem.getValue()) == 0) {
                Log2.verbose(TAG, "Duplicate vat rate found for value " + vatRate + "%. Removing the old one item " + vatItem);
                vatItemIterator.remove();
            }
        }
    }

    private String buildUsageWarning(int usages) {
        if (usages == 0) {
            return null;
        } else {
            return getResources().getString(R.string.vat_used_warning) + "\n" + getResources().getString(R.string.no_price_change);
        }
    }

    /**
     * Never returns null, so callers can call size() directly; a null rate or a null lookup result
     * yields an empty list.
     */
    private List<GoodsItem> getUsedProducts(VatItem currentVat) {
        if (currentVat == null) {
            return Collections.emptyList();
        }

        List<GoodsItem> usedPGoodsItems = getVatRepository().getByVat(currentVat);
        return usedPGoodsItems == null ? Collections.emptyList() : usedPGoodsItems;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((WizardActivity) getActivity()).invalidateOptionsMenu();
        // From here on saveVatState writes changes through to the state and the VAT store.
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        ((WizardActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public void onSyncComplete() {
        // Replaces the list with what the sync left in the store. The flag is set before
        // onDataChanged because that call persists vatTaxPayerSelected, and setVatTaxPayer then
        // brings the checkbox and visibility into line.
        this.vatItems.clear();
        final List<VatItem> vatItems = getVatItemStore().findAll();
        if (vatItems != null) {
            this.vatItems.addAll(vatItems);
        }
        Collections.sort(this.vatItems);
        vatTaxPayerSelected = host.isDicVisible();
        onDataChanged();
        setVatTaxPayer(host.isDicVisible());
    }

    @Override
    public int getTitleResId() {
        if (host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT) {
            return R.string.vat_settings_title;
        } else {
            return super.getTitleResId();
        }
    }

    @Override
    public int saveState(WizardData data) {
        // Writes nothing until the view is bound, leaving earlier state untouched; the return
        // value is 1 in either case.
        if (vatLayout != null) {
            data.putBoolean("vatTaxPayer", vatTaxPayerSelected);
            data.putParcelable("current_vat", currentVat);
            data.putSerializable("selected_value", selectedValue);
            data.putParcelableArray(RATES_KEY, vatItems.toArray(new VatItem[vatItems.size()]));
        }
        return 1;
    }

    @Override
    protected View createContentView(WizardCallingVariant callingVariant, WizardData stateOnStart, LayoutInflater inflater,
                                     ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wizard_vat_settings, container, false);
        ButterKnife.bind(this, view);

        // On first creation the starting flag comes from the host; after recreation it is taken
        // from the bundle, so the original value is kept.
        vatTaxPayerWhenStarted = savedInstanceState == null ?
                host.isDicVisible() : savedInstanceState.getBoolean("vatTaxPayerWhenStarted");
        this.callingVariant = callingVariant;
        this.vatAdapter = new VatAdapter(getActivity(), android.R.layout.simple_expandable_list_item_1, vatItems, this, this);

        // Draws rows for whatever vatItems holds at this point; onStateRestored fills the list
        // later.
        onDataChanged();

        vatTaxPayerSelected = stateOnStart.isEmpty() ? host.isDicVisible() : stateOnStart.getBoolean("vatTaxPayer");
        getBaseActivity().invalidateOptionsMenu();
        // Paired with unregister in onDestroyView, so the bus handlers below run only while the
        // view exists.
        EventBusHelper.register(this);

        // Cloud mode makes the screen read-only: the checkbox is disabled, the add button hidden,
        // the warning shown, and the list reloaded from the store.
        vatTaxPayer.setEnabled(!cloudSynchronized);
        view.findViewById(R.id.action_add_vat).setVisibility(cloudSynchronized ? View.GONE : View.VISIBLE);
        cloudSynchronizedWarning.setVisibility(cloudSynchronized ? View.VISIBLE : View.GONE);

        if (cloudSynchronized) {
            syncVatItemsFromCloud();
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((WizardCountryCallbacks) activity).addCountryListener(this);
    }

    @Override
    protected void onStateRestored(Bundle savedInstanceState, WizardData stateOnStart) {
        super.onStateRestored(savedInstanceState, stateOnStart);
        this.vatItems.clear();

        // previousCountry survives recreation by name through onSaveInstanceState.
        if (previousCountry == null && savedInstanceState != null) {
            String oldCountryName = savedInstanceState.getString("oldCountry");
            previousCountry = oldCountryName == null ? null : CountryEnum.valueOf(oldCountryName);
        }

        // After a country switch, the old country's rates are stripped from the saved state, the
        // remaining custom rates are restored, and then loadVatItems adds the new country's rates.
        // For example, saved {DEFAULT, oldRate, custom} becomes {DEFAULT, custom} before the new
        // rates are added.
        if (previousCountry != null) {
            Log2.verbose(TAG, "Selected country was changed from " + previousCountry + ". Adjusting VAT rates.");
            removeCountryRatesFromState(previousCountry, stateOnStart);
            restoreState(stateOnStart);
            loadVatItems();

            previousCountry = null;
        } else if (stateOnStart == null || stateOnStart.isEmpty()) {
            loadVatItems();
        } else {
            restoreState(stateOnStart);
        }

        vatAdapter.refresh();
    }

    @Override
    public void onCountryChanged(CountryEnum oldCountry, CountryEnum newCountry) {
        Log2.verbose(TAG, "Country was changed from '" + oldCountry + "' to '" + newCountry + "'");

        if (oldCountry != newCountry) {
            // Only remembered here; the list is rebuilt on the next onStateRestored unless the
            // flag below asks for an immediate reload.
            previousCountry = oldCountry;
        }

        WizardData countryState = host.getState(WizardCountrySettingsFragment.class);
        // The country step's "requestToUpdateVatRates" flag replaces the list with the new
        // country's rates right away.
        if (countryState.getBoolean("requestToUpdateVatRates")) {
            loadCountryVatRates(newCountry);
        }
    }

    @OnClick(R.id.action_add_vat)
    public void onAddButtonClicked(View view) {
        currentVat = null;
        showVatItemDialog(null, null);
    }

    @OnClick(R.id.is_dph_payer_checkbox)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.is_dph_payer_checkbox:
                // Toggles from the widget's current state, which also saves the change when
                // resumed.
                setVatTaxPayer(!vatTaxPayer.isChecked());
                break;
        }
    }

    @Subscribe
    public void onCloudRecordSynchronized(BaseBusEvent event) {
        syncVatItemsFromCloud();
    }

    @Subscribe
    public void onCloudSynchronizationFinished(PingEvent event) {
        syncVatItemsFromCloud();
    }

    /**
     * Sticky, so a ResetEvent posted before this fragment registered is still delivered when it
     * registers.
     */
    @Subscribe(sticky = true)
    public void onCloudSynchronizationStarted(ResetEvent event) {
        syncVatItemsFromCloud();
    }

    @Override
    public void applyTo(WizardData stateData, ShopItemProvider targetProvider) {
        boolean vatTaxPayer = stateData.getBoolean("vatTaxPayer");
        AppPreferences.getInstance().setVatTaxpayer(vatTaxPayer);

        Map<String, VatItem> oldNewVatMap = new HashMap<>();
        List<VatItem> storedVatItems = getVatItemStore().findAll();
        if (storedVatItems != null) {
            for (VatItem vatItem : storedVatItems) {
                oldNewVatMap.put(vatItem.getUid(), vatItem);
            }
        }

        Parcelable[] vatArray = stateData.getParcelableArray(RATES_KEY);
        Map<String, VatItem> vatChanges = new HashMap<>();
        if (vatArray != null && vatArray.length != 0) {
            for (Parcelable vatParcelable : vatArray) {
                VatItem vatItem = (VatItem) vatParcelable;
                vatChanges.put(vatItem.getUid(), vatItem);
            }
        }

        Set<String> handledUids = new HashSet<>();
        for (String existingUid : oldNewVatMap.keySet()) {
            VatItem newVatItem = vatChanges.get(existingUid);
            if (newVatItem != null && newVatItem.getValue() != null) {
                VatItem oldVatItem = oldNewVatMap.get(existingUid);
                if (oldVatItem.getValue() != null && newVatItem.getValue().compareTo(oldVatItem.getValue()) != 0) {
                    getVatItemStore().update(newVatItem);
                }
                handledUids.add(existingUid);
            }
        }

        // Handled uids are removed afterwards, not inside the keySet loop, because changing a
        // HashMap while iterating its key set would throw.
        for (String handledUid : handledUids) {
            vatChanges.remove(handledUid);
            oldNewVatMap.remove(handledUid);
        }

        for (VatItem addedVatRate : vatChanges.values()) {
            getVatItemStore().create(addedVatRate);
        }

        for (VatItem deletedVatRate : oldNewVatMap.values()) {
            getVatItemStore().delete(deletedVatRate);
        }

        // A change of taxpayer status from the starting value tells the host the wizard is
        // finishing.
        if (vatTaxPayerSelected != vatTaxPayerWhenStarted) {
            host.onWizardFinishing();
        }
    }

    @Override
    public boolean isNextAllowed() {
        // The base result is ignored; moving on is always allowed, and a changed taxpayer flag
        // first notifies the host.
        super.isNextAllowed();
        if (vatTaxPayerSelected != vatTaxPayerWhenStarted) {
            Log2.verbose(TAG, "Calling onVatSettingsChanged() from onContinueButton method because vat tax payer preference changed (originally "
                    + (vatTaxPayerWhenStarted ? "" : "not ") + "vat tax payer; now " + (vatTaxPayerSelected ? "vat tax payer" : "not vat tax payer")
                    + ')');
            host.onWizardFinishing();
        }

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(EDIT_ITEM_ACTION_CONFIRMED));
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(REMOVE_ITEM_ACTION));
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(CANCEL_ITEM_ACTION));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("vatTaxPayerWhenStarted", vatTaxPayerWhenStarted);
        // Stored by enum name and turned back with valueOf in onStateRestored.
        outState.putString("oldCountry", previousCountry == null ? null : previousCountry.name());
    }

    @Override
    public void onValueClicked(VatItem selected, int pos) {
        // Set before the dialog opens, so a confirm edits this item and a cancel clears it.
        currentVat = selected;
        Log2.verbose(TAG, "onVatTextClicked. VatItem " + selected);
        showVatItemDialog(selected.getValue(), selected);
    }

    @Override
    public void onDetach() {
        ((WizardCountryCallbacks) host).removeCountryListener(this);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHelper.unregister(this);
    }

    @Override
    public void onDataChanged() {
        // The rows live in a plain LinearLayout, so every change rebuilds all of them from the
        // adapter before saving.
        vatItemsLayout.removeAllViews();
        for (int i = 0; i < vatAdapter.getCount(); i++) {
            View item = vatAdapter.getView(i, null, vatItemsLayout);
            vatItemsLayout.addView(item);
        }
        saveVatState();
    }

    @Override
    public void onRemoveClicked(VatItem selected, int pos) {
        Log2.verbose(TAG, "onVatRemoveButtonClicked. VatItem " + selected);
        // Kept for the REMOVE_ITEM_ACTION message, which deletes whatever currentVat holds when it
        // arrives.
        currentVat = selected;
        showDeleteWarning(selected);
    }

    @Override
    public Activity getHostActivity() {
        // Supplies the activity to CloudSyncRunnable through the CloudSyncCallback interface.
        return super.getActivity();
    }

}
