/*
 * Shows an InventoryItemEditState as the item form and sends every user edit back to the hosting
 * activity through InventoryItemEditCallbacks. The host is cast in onAttach. The fragment
 * registers as a model listener when the options menu is created and unregisters in onDestroyView.
 * Each state change arrives in onChanged, which redraws the form from the whole state. Text
 * watchers, the amount listener, clicks, menu items and scanned-barcode events from the event bus
 * push values into the activity. The activity updates the state, and the state triggers onChanged
 * again. For that reason the render helpers skip values that have not changed and keep cursor
 * positions instead of rewriting fields blindly.
 */
package com.telbelia.mpos.inventory;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.telbelia.mpos.adapter.ColoredListAdapter;
import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.core.CoreConfig;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.ScannedBarcode;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.ui.TextViewHelper;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.ui.view.decimal_input.AmountEditText;
import com.telbelia.mpos.ui.view.decimal_input.DecimalInputEditText;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;
import com.google.common.base.Objects;

import org.greenrobot.eventbus.Subscribe;

import java.math.BigDecimal;
import java.util.List;

import securetrading.mpos.trust.R;

public class NewInventoryItemFragment extends TitledFragment implements
        ModelListener<InventoryItemEditState>,
        DecimalInputEditText.OnAmountChangedListener,
        DecimalInputEditText.InputValidator {
    @BindView(R.id.change_currency_warning)
    TextView changeCurrencyWarning;
    @BindView(R.id.article_number_edittext)
    EditText anrEditText;

    @BindView(R.id.group_layout)
    LinearLayout articleGroupLayout;
    @BindView(R.id.article_group)
    TextView articleGroupTextView;

    @BindView(R.id.goods_item_name)
    EditText nameEditText;
    @BindView(R.id.measurement_spinner)
    Spinner measurementUnitSpinner;
    @BindView(R.id.currency_spinner)
    Spinner currencySpinner;
    @BindView(R.id.vat_spinner)
    Spinner vatRateSpinner;
    @BindView(R.id.goods_item_price)
    AmountEditText priceEditText;
    @BindView(R.id.goods_item_barcode)
    EditText barcodeEditText;
    @BindView(R.id.goods_item_image)
    ImageView pictureImageView;
    @BindView(R.id.loadingProgressBar)
    View loadingImageProgressBar;

    @BindView(R.id.btn_save)
    View saveButton;

    @BindView(R.id.barcode_layout)
    LinearLayout barcodeLayout;
    @BindView(R.id.attached_article_layout)
    LinearLayout attachedArticleLayout;
    @BindView(R.id.attached_article_text_view)
    TextView attachedArticleTextView;
    @BindView(R.id.attached_article_remove_btn)
    View attachedArticleRemoveButton;

    @BindView(R.id.include_vat_layout)
    LinearLayout vatRatesLayout;

    /**
     * In read-only mode setInputsEnabled hides these four action buttons entirely instead of
     * greying them out.
     */
    @BindViews({R.id.attached_article_search_btn, R.id.attached_article_remove_btn, R.id.scan_bar_btn, R.id.article_group_delete_btn})
    List<View> buttons;

    /**
     * Stays null until onCreateOptionsMenu runs. onChanged checks it because a render can come
     * before the menu exists.
     */
    private Menu optionsMenu;

    /**
     * The hosting activity. It is set in onAttach and cleared in onDetach, so it is only usable
     * between those two calls.
     */
    private InventoryItemEditCallbacks listener;

    @Override
    public int getTitleResId() {
        // The "creatingNewItem" argument picks the add or edit title. onCreateOptionsMenu also
        // uses it to hide the discard action.
        return getArguments().getBoolean("creatingNewItem")
                ? R.string.title_activity_goods_item_add
                : R.string.title_activity_goods_item_edit;
    }

    /**
     * A null value or a missing adapter (spinners are built lazily on the first render that has
     * VAT items) leaves the spinner unchanged. Otherwise setSelection is called only when the
     * shown position differs from the value's adapter position.
     */
    private void selectSpinnerItem(AdapterView spinner, Object selectedValue) {
        if (selectedValue == null) {
            return;
        }
        ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
        if (adapter == null) {
            return;
        }

        int pos = adapter.getPosition(selectedValue);
        if (spinner.getSelectedItemPosition() != pos) {
            spinner.setSelection(pos);
        }
    }

    /**
     * Without a bitmap, the placeholder is centred without scaling up. A real picture is fitted to
     * the view.
     */
    private void setPicture(ImageView pictureImageView, Bitmap value) {
        ImageView.ScaleType scaleType;
        if (value == null) {
            pictureImageView.setImageResource(R.drawable.noimage);
            scaleType = ImageView.ScaleType.CENTER_INSIDE;
        } else {
            pictureImageView.setImageBitmap(value);
            scaleType = ImageView.ScaleType.FIT_CENTER;
        }
        pictureImageView.setScaleType(scaleType);
    }

    private void setPriceAmount(AmountEditText priceEditText, BigDecimal price) {
        // The state's INVALID_PRICE marker is never written into the field, so the text the user
        // typed stays in place.
        if (Objects.equal(InventoryItemEditState.INVALID_PRICE, price)) {
            return;
        }
        // only fill in the amount while the field is empty
        if (!StringUtils.isEmpty(priceEditText.getText().toString())) {
            return;
        }
        // For example, with the cursor at 5 and a new amount text "1.00" of length 4, the cursor
        // moves to 4 instead of past the end.
        int prevSelStart = priceEditText.getSelectionStart();
        priceEditText.setAmount(price);
        // in case amount string is shorter than the previous selection
        priceEditText.setSelection(Math.min(prevSelStart, priceEditText.getText().length()));
    }

    private void setInputsEnabled(boolean isEnabled) {
        // The price field's enabled flag stands in for all controls. Because every control below
        // is switched together, an unchanged flag means nothing needs touching on this render.
        if (priceEditText.isEnabled() == isEnabled) {
            return;
        }

        changeCurrencyWarning.setEnabled(isEnabled);
        nameEditText.setEnabled(isEnabled);
        priceEditText.setEnabled(isEnabled);
        barcodeEditText.setEnabled(isEnabled);
        anrEditText.setEnabled(isEnabled);
        pictureImageView.setEnabled(isEnabled);
        currencySpinner.setEnabled(isEnabled);
        measurementUnitSpinner.setEnabled(isEnabled);
        articleGroupLayout.setEnabled(isEnabled);
        articleGroupTextView.setEnabled(isEnabled);
        attachedArticleTextView.setEnabled(isEnabled);
        attachedArticleRemoveButton.setEnabled(isEnabled);
        vatRateSpinner.setEnabled(isEnabled);
        loadingImageProgressBar.setEnabled(isEnabled);

        vatRatesLayout.setEnabled(isEnabled);
        barcodeLayout.setEnabled(isEnabled);
        attachedArticleLayout.setEnabled(isEnabled);

        // Action buttons are removed from the layout instead of disabled, so read-only items show
        // no search, remove or scan buttons.
        for (View btn : buttons) {
            btn.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_item, container, false);
        // Binding must come before the price setup because the bound fields are null until
        // ButterKnife fills them.
        ButterKnife.bind(this, v);

        priceEditText.setNumberFormat(DisplayFormatter.getAmountFormat());
        // The fragment is both validator and amount listener. validate supplies the field error,
        // and onAmountChanged forwards each value to the state.
        priceEditText.setValidator(this);
        priceEditText.addAmountListener(this);
        return v;
    }

    @Override
    public CharSequence validate(DecimalInputEditText editText, CharSequence s) {
        try {
            BigDecimal value = new BigDecimal(s.toString());
            if (value.compareTo(CoreConfig.maxAmount) > 0) {
                return getString(R.string.dialog_warning_price_too_big, DisplayFormatter.formatSampleNumber());
            }
        } catch (NumberFormatException e) {
            // not a number: no warning is shown here
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The host must implement InventoryItemEditCallbacks, or this cast throws
        // ClassCastException. The event-bus registration is undone in onDestroyView.
        listener = (InventoryItemEditCallbacks) activity;
        EventBusHelper.register(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.inventory_item_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // A new item has nothing stored to delete, so the discard action is shown only when
        // editing.
        menu.findItem(R.id.action_discard_item).setVisible(!getArguments().getBoolean("creatingNewItem"));
        optionsMenu = menu;
        // Registration for renders is tied to menu creation; the matching removeListener call is
        // in onDestroyView.
        listener.addListener(this);
    }

    @Override
    public void onChanged(InventoryItemEditState editModel) {
        // A saved state ends the screen through closeWithResult before any field is rendered.
        if (editModel.isSaved()) {
            // closes view and exits with result
            listener.closeWithResult();
            return;
        }

        // Until VAT items exist the adapters stay null, and selectSpinnerItem below then leaves
        // every spinner alone.
        if (currencySpinner.getAdapter() == null && editModel.hasVatItems()) {
            // spinners are set up lazily, only once
            setupSpinners(editModel);
        }

        boolean readOnly = editModel.isReadOnly();
        setInputsEnabled(!readOnly);

        saveButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);

        setPicture(pictureImageView, editModel.getImageBitmap());

        TextViewHelper.setTextPreservingSelection(nameEditText, editModel.getName());
        nameEditText.setError(editModel.getNameError());

        setPriceAmount(priceEditText, editModel.getPrice());
        priceEditText.setError(editModel.getPriceError());

        selectSpinnerItem(currencySpinner, editModel.getCurrency());
        selectSpinnerItem(measurementUnitSpinner, editModel.getMeasurementUnit());

        TextViewHelper.setTextPreservingSelection(anrEditText, editModel.getArticleNumber());

        // The VAT, article group, barcode and attached-article fields are updated only when the
        // state supports them, matching the section visibility set in setupSpinners.
        if (editModel.canUseVat()) {
            selectSpinnerItem(vatRateSpinner, editModel.getSelectedVatItem());
        }

        if (editModel.isArticleGroupsSupported()) {
            TextViewHelper.setTextPreservingSelection(
                    articleGroupTextView, editModel.getArticleGroup() == null ? null : editModel.getArticleGroup().getText());
        }

        if (editModel.isScannerAvailable()) {
            TextViewHelper.setTextPreservingSelection(barcodeEditText, editModel.getBarcode());
            barcodeEditText.setError(editModel.getBarcodeError());
        }

        if (editModel.isAttachedArticleSupported()) {
            TextViewHelper.setTextPreservingSelection(attachedArticleTextView,
                    editModel.getAttachedArticle() != null ? editModel.getAttachedArticle().getTextNormalized() : null);
            currencySpinner.setEnabled(editModel.isCurrencyLocked());
            attachedArticleRemoveButton.setVisibility(!readOnly && editModel.getAttachedArticle() != null ? View.VISIBLE : View.GONE);
        }
        // The currency-change warning is shown, and its text refreshed, only while the currency is
        // not locked.
        changeCurrencyWarning.setVisibility(editModel.isCurrencyLocked() ? View.GONE : View.VISIBLE);
        if (!editModel.isCurrencyLocked()) {
            changeCurrencyWarning.setText(editModel.getCurrencyChangeWarning());
        }

        // The first render can run before the menu exists. The favorite icon and menu visibility
        // are then applied on a later render.
        if (optionsMenu != null) {
            // set favorite icon
            MenuItem favMenuItem = optionsMenu.findItem(R.id.action_favorite);
                favMenuItem.setIcon(editModel.isFavorite() ? R.drawable.content_favorite_yes : R.drawable.content_favorite_no);
                favMenuItem.setEnabled(!readOnly);

            if (readOnly) {
                optionsMenu.findItem(R.id.action_add_image).setVisible(false);
                optionsMenu.findItem(R.id.action_remove_image).setVisible(false);
                optionsMenu.findItem(R.id.action_discard_item).setVisible(false);
            } else {
                // In edit mode only the remove-image action depends on the state. It is visible
                // exactly when a picture is set.
                optionsMenu.findItem(R.id.action_remove_image).setVisible(editModel.hasPicture());
            }
        }
        loadingImageProgressBar.setVisibility(
                editModel.isLoadingPicture() ? View.VISIBLE : View.GONE);

        saveButton.setEnabled(editModel.isValid());

        // A dialog that the state requests is taken through consumeDialogModel and shown on the
        // base activity.
        if (editModel.hasDialog()) {
            ActionDialog.MessageDialogBuilder model = editModel.consumeDialogModel();
            getBaseActivity().showDialog(model.create());
        }
    }

    @Override
    public void onAmountChanged(BigDecimal amount) {
        // A parsed amount is sent as a plain string without an exponent; for example, 1E+3 becomes
        // "1000". When parsing fails, the raw US-locale text is sent so the state can judge it.
        listener.setPrice(
                amount == null ? priceEditText.getUsLocaleText().toString() : amount.toPlainString());

    }

    void onItemCurrencySelected(AdapterView<?> spinner, int position) {
        // The first selection event after a spinner is set up finds no tag. That event is
        // swallowed and the tag is set, so the spinner's initial selection does not overwrite the
        // state. Each spinner keeps its own tag.
        if (spinner.getTag() == null) {
            // cancel event
            spinner.setTag(getClass());
            return;
        }
        Object v = spinner.getSelectedItem();
        if (v != null) {
            listener.setCurrency(v.toString());
        }
    }

    void onItemMeasurementUnitSelected(AdapterView<?> spinner, int position) {
        if (spinner.getTag() == null) {
            // cancel event
            spinner.setTag(getClass());
            return;
        }
        // The adapter holds MeasurementUnitItem values, as set in setupSpinners, so the cast
        // matches what the spinner shows.
        MeasurementUnitItem mseu = (MeasurementUnitItem) spinner.getSelectedItem();
        if (mseu != null) {
            listener.setMeasurementUnit(mseu);
        }
    }

    void onItemVatSelected(AdapterView<?> spinner, int position) {
        if (spinner.getTag() == null) {
            // cancel event
            spinner.setTag(getClass());
            return;
        }
        VatItem vatItem = (VatItem) spinner.getSelectedItem();
        if (vatItem != null) {
            listener.selectVat(vatItem);
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the addListener call made in onCreateOptionsMenu, so a destroyed view no longer
        // receives renders.
        listener.removeListener(this);
        EventBusHelper.unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This flag makes onCreateOptionsMenu run. That method also registers the fragment as a
        // model listener, so without the flag the form would never receive state changes.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the four handled items and leaves every other item to the superclass.
        switch (item.getItemId()) {
            case R.id.action_add_image:
                listener.pickImage();
                break;
            case R.id.action_remove_image:
                listener.removeImage();
                break;
            case R.id.action_discard_item:
                listener.discardItem();
                break;
            case R.id.action_favorite:
                listener.toggleFavorite();
                break;
            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    @SuppressWarnings("unused")
    @OnTextChanged(value = R.id.goods_item_name, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void onNameChanged(Editable editable) {
        // Runs after every edit, including text that onChanged writes back, and sends the whole
        // field text to the state.
        listener.setName(editable.toString());
    }

    @SuppressWarnings("unused")
    @OnTextChanged(value = R.id.article_number_edittext, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void onAnrChanged(Editable editable) {
        listener.setArticleNumber(editable.toString());
    }

    @SuppressWarnings("unused")
    @OnTextChanged(value = R.id.goods_item_barcode, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void onEanChanged(Editable editable) {
        listener.setBarcode(editable.toString());
    }

    @OnClick(R.id.goods_item_image)
    void onImageClicked() {
        listener.pickImage();
    }

    @OnClick({R.id.attached_article_search_btn, R.id.attached_article_text_view})
    void onPickupAttachedArticleClicked() {
        listener.pickAttachedArticle();
    }

    @OnClick(R.id.btn_save)
    void onSaveButtonClicked() {
        listener.save();
    }

    @OnClick(R.id.scan_bar_btn)
    void onScanBarcodeClicked() {
        listener.scanBarcode();
    }

    @OnClick(R.id.attached_article_remove_btn)
    void onDeleteAttachedArticleClicked() {
        listener.removeAttachedArticle();
    }

    @OnClick(R.id.article_group_delete_btn)
    void onDeleteArticleGroupClicked() {
        listener.clearArticleGroup();
    }

    @OnClick(R.id.article_group)
    void onArticleGroupClicked() {
        listener.openCategorySelect();
    }

    /**
     * The optional sections are shown or hidden once here, together with the adapter setup, from
     * the capabilities the state reports at that point.
     */
    private void setupSpinners(InventoryItemEditState model) {
        articleGroupLayout.setVisibility(model.isArticleGroupsSupported() ? View.VISIBLE : View.GONE);

        vatRatesLayout.setVisibility(model.canUseVat() ? View.VISIBLE : View.GONE);
        barcodeLayout.setVisibility(model.isScannerAvailable() ? View.VISIBLE : View.GONE);
        attachedArticleLayout.setVisibility(model.isAttachedArticleSupported() ? View.VISIBLE : View.GONE);

        ColoredListAdapter currencyAdapter = new ColoredListAdapter<>(getActivity(),
                model.getCurrencies(),
                createCurrencyFormatter(),
                R.color.black);
        currencySpinner.setAdapter(currencyAdapter);

        ColoredListAdapter muAdapter = new ColoredListAdapter<>(getActivity(),
                model.getMeasurementUnits(),
                createMeasurementFormatter(),
                R.color.black);
        measurementUnitSpinner.setAdapter(muAdapter);

        ColoredListAdapter vatAdapter = new ColoredListAdapter<>(getActivity(),
                model.getVatItems(),
                createVatFormatter(),
                R.color.black);
        vatRateSpinner.setAdapter(vatAdapter);
    }

    private ColoredListAdapter.ItemTextFormatter<CharSequence> createCurrencyFormatter() {
        return new ColoredListAdapter.ItemTextFormatter<CharSequence>() {
            @Override
            public String format(CharSequence currency, int position) {
                return currency.toString();
            }
        };
    }

    private ColoredListAdapter.ItemTextFormatter<MeasurementUnitItem> createMeasurementFormatter() {
        return new ColoredListAdapter.ItemTextFormatter<MeasurementUnitItem>() {
            @Override
            public String format(MeasurementUnitItem mse, int position) {
                // A null unit is shown as the literal text "null" instead of failing. Other units
                // use their long text.
                return mse == null ? "null" : mse.getLongText();
            }
        };
    }

    private ColoredListAdapter.ItemTextFormatter<VatItem> createVatFormatter() {
        return new ColoredListAdapter.ItemTextFormatter<VatItem>() {
            @Override
            public String format(VatItem vatItem, int position) {
                if (vatItem == null) {
                    // A null VAT item has no text. Otherwise the rate is shown through
                    // DisplayFormatter.formatPercent.
                    return null;
                }
                return DisplayFormatter.formatPercent(vatItem.getValue());
            }
        };
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onCodeScanned(ScannedBarcode code) {
        // A barcode delivered over the event bus goes to the same setBarcode path as text typed
        // into the field.
        Log2.debug("NewInventoryItemFragmen", "Scanned barcode text '" + code.value + "'. Type " + code.format);
        listener.setBarcode(code.value);
    }
}
