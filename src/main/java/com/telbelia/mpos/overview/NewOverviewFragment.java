/*
 * Shows a transaction's payment overview and fills it from an OverviewPresenter. The overview
 * covers basket and final prices, VAT selection or per-rate VAT rows, account, discount,
 * description, document number, symbol fields and payment buttons. The host activity, cast to
 * OverviewView in onAttach, is both the source of model updates and the target of user edits. The
 * fragment registers with it in onActivityCreated and unregisters in onDestroyView, and each
 * onChanged call redraws the views from the model. Layout setup that depends on the model runs
 * only on the first onChanged, text watchers push edits back through the host, and a
 * DashboardStatusPresenter feeds a warning banner while the view exists.
 */
package com.telbelia.mpos.overview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;
import butterknife.OnTextChanged;

import com.telbelia.mpos.allocation.VatAmount;
import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.dashboard.DashboardStatusPresenter;
import com.telbelia.mpos.dashboard.DashboardWarning;
import com.telbelia.mpos.gcp.AccountItem;
import com.telbelia.mpos.kooperativa.params.SyncParams;
import com.telbelia.mpos.kooperativa.SyncRequestBuilder;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.model.transaction.Discount;
import com.telbelia.mpos.ui.TextViewHelper;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.MessageDialog;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.ui.helper.MaxLengthInputFilter;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.util.Log2;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import securetrading.mpos.trust.R;

/**
 * Listens for overview model changes and also serves as the callback for the length filters placed
 * on both symbol fields.
 */
public class NewOverviewFragment extends TitledFragment implements ModelListener<OverviewPresenter>,
        MaxLengthInputFilter.MaxLengthCallback {


    private static final String logTag = Log2.shortTagOf(NewOverviewFragment.class);

    @BindView(R.id.text_price_overview)
    TextView basketPriceTextView;

    @BindView(R.id.text_price_final)
    TextView finalPriceTextView;

    @BindView(R.id.vat_layout)
    View vatLayout;

    @BindView(R.id.text_vat)
    TextView vatTextView;

    @BindView(R.id.accounts_layout)
    View accountsLayout;

    @BindView(R.id.text_account)
    EditText accountEditText;

    @BindView(R.id.editVariableSymbol)
    EditText variableSymbolEditText;

    @BindView(R.id.editDoubleCheckVariableSymbol)
    EditText variableSymbolDoubleCheckEditText;

    @BindView(R.id.variableSymbolLayout)
    View variableSymbolLayout;

    @BindView(R.id.variableSymbolDoubleCheckLayout)
    View variableSymbolDoubleCheckLayout;

    @BindView(R.id.discount)
    DiscountLayout discountView;

    @BindView(R.id.discount_layout)
    View discountLayout;

    @BindView(R.id.description_layout)
    View descriptionLayout;

    @BindView(R.id.document_number_layout)
    ViewGroup documentNumberLayout;

    @BindView(R.id.warning_text_prehled)
    TextView warningText;

    /**
     * Sentinel default discount meaning no default applies; it is compared with BigDecimal.equals,
     * which also checks scale, so -1 matches but -1.0 does not.
     */
    static final BigDecimal negativeOne = new BigDecimal("-1");

    @BindView(R.id.text_description)
    TextView descriptionTextView;

    @BindView(R.id.edit_document_number)
    DocumentNumberEditText documentNumber;

    @BindView(R.id.layout_overview_bottom)
    PaymentButtons paymentsButtons;

    @BindView(R.id.emailLayout)
    View emailLayout;

    @BindView(R.id.editEmail)
    TextView emailEditText;

    @BindView(R.id.layout_vat_rows)
    ViewGroup vatLayoutRows;

    /**
     * Host activity, null before onAttach and after onDetach, so every use here assumes the
     * fragment is attached.
     */
    private OverviewView callbacks;

    /**
     * Holds the fragment only weakly, so a queued OPEN_DASHBOARD message does not keep a destroyed
     * fragment reachable.
     */
    private final FragmentHandler handler = new FragmentHandler(this);

    /**
     * Set on the first onChanged so the one-time view setup runs once; nothing in this class
     * resets it.
     */
    private boolean discountInitialized;

    /**
     * Last seen payment-in-progress state, used to dismiss the dialog only when payment goes from
     * in progress to finished.
     */
    private boolean processing;

    /**
     * Created in onCreateView and nulled in onDestroyView or onDetach; startRefresh and
     * stopRefresh check for null because of this.
     */
    private DashboardStatusPresenter refresher;

    /**
     * Copy of the VAT list the current vatMenu was built from, compared on each update to decide
     * whether to rebuild the menu.
     */
    private final List<VatItem> vatItems = new ArrayList<>();

    private PopupMenu vatMenu;

    /**
     * Copy of the account list behind accountMenu, kept for the same change check as vatItems.
     */
    private final List<AccountItem> accountItems = new ArrayList<>();

    private PopupMenu accountMenu;

    /**
     * Builds a popup anchored at the end of the VAT text with one entry per item, labelled by its
     * formatted percent. Each listener captures its own VatItem, so a click selects exactly that
     * rate through the host and reports the click as handled.
     */
    private PopupMenu createVatMenu(List<VatItem> vatItems) {
        final PopupMenu popupMenu = new PopupMenu(getActivity(), vatTextView, Gravity.END);
        final Menu menu = popupMenu.getMenu();

        for (int i = 0; i < vatItems.size(); i++) {
            final VatItem vatItem = vatItems.get(i);
            MenuItem item = menu.add(DisplayFormatter.formatPercent(vatItem.getValue()));
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    callbacks.selectVat(vatItem);

                    return true;
                }
            });
        }

        return popupMenu;
    }

    private CharSequence formatAmount(BigDecimal price, XPayCurrency currency) {
        return DisplayFormatter.formatPrice(price, currency);
    }

    /**
     * A null warning hides the banner; otherwise its colour, text and click action all come from
     * the warning before the banner is shown.
     */
    private void showWarning(DashboardWarning info) {
        if (info == null) {
            warningText.setVisibility(View.GONE);
        } else {
            warningText.setBackgroundColor(info.backgroundColor);
            warningText.setText(info.text);
            warningText.setOnClickListener(info.action);
            warningText.setVisibility(View.VISIBLE);
        }
    }

    /** Applies discount default in case discount is not yet defined by user and default discount isn't -1 */
    private void applyDiscountDefault(DiscountLayout discountView, BigDecimal discountDefault) {
        // A null default does not match the sentinel and goes on to the checks below.
        if (com.google.common.base.Objects.equal(negativeOne, discountDefault)) {
            return;
        }

        // Any text already in the field, typed by the user or set earlier, wins over the default.
        if (!StringUtils.isEmpty(discountView.discountEditText.getText().toString())) {
            return;
        }

        discountView.setText(discountDefault);
    }

    /**
     * Same pattern as createVatMenu, anchored at the account field and labelled by each account's
     * type label.
     */
    private PopupMenu createAccountMenu(List<AccountItem> accountItems) {
        final PopupMenu popupMenu = new PopupMenu(getActivity(), accountEditText, Gravity.END);
        final Menu menu = popupMenu.getMenu();

        for (int i = 0; i < accountItems.size(); i++) {
            final AccountItem accountItem = accountItems.get(i);
            MenuItem item = menu.add(accountItem.getTypeLabel());
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    callbacks.selectAccount(accountItem);

                    return true;
                }
            });
        }

        return popupMenu;
    }

    /**
     * Rebuilds the VAT rows from scratch on every update; old rows are removed first, even when
     * VAT is unsupported.
     */
    private void showVatRows(OverviewPresenter model) {
        vatLayoutRows.removeAllViews();

        //if vat is not supported return
        if (!model.isVatSupported()) {
            return;
        }

        // Copied into a new list so the sort below does not reorder the presenter's own list.
        final List<VatAmount> vatAmountList = new ArrayList<>(model.getVatAmounts());

        // This overrides the rows' visibility chosen during first-time setup in onChanged, based
        // only on whether any amounts exist.
        vatLayoutRows.setVisibility(vatAmountList.isEmpty() ? View.GONE : View.VISIBLE);

        if (vatAmountList.isEmpty()) {
            return;
        }

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Rows appear in ascending order of gross amount, so amounts 10 and 21 give the 10 row
        // first.
        Collections.sort(vatAmountList, new Comparator<VatAmount>() {
            @Override
            public int compare(VatAmount o1, VatAmount o2) {
                return o1.getGrossAmount().compareTo(o2.getGrossAmount());
            }
        });
        for (final VatAmount vatAmount : vatAmountList) {
            // Inflated with attachToRoot false and added explicitly, so the row takes layout
            // params from the container without being attached twice.
            final View row = inflater.inflate(R.layout.overview_fragment_vat_row, vatLayoutRows, false);

            final TextView label = row.findViewById(R.id.vat_label);
            label.setText(getString(R.string.vat_overview_total_label_android, DisplayFormatter.formatPercent(vatAmount.getGrossAmount())));

            final TextView value = row.findViewById(R.id.vat_value);
            value.setText(DisplayFormatter.formatPrice(vatAmount.getVatRate(), model.getCurrency()));

            vatLayoutRows.addView(row);
        }
    }

    /**
     * Every return to this screen clears the host's launched-transaction flag and asks the status
     * presenter to check its timeout.
     */
    @Override
    public void onResume() {
        super.onResume();
        callbacks.clearTransactionLaunched();
        stopRefresh();
    }

    /**
     * Falls back to the plain overview title when there are no arguments or no TransactionOptions
     * under the overviewActivityParams key.
     */
    @Override
    public int getTitleResId() {
        Bundle params = getArguments();

        if (params == null) {
            return R.string.title_activity_overview;
        }

        TransactionOptions options = params.getParcelable("overviewActivityParams");

        if (options != null) {
            return options.getPaymentActivityTitleId();
        }

        return R.string.title_activity_overview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_overview, container, false);
        // Binding must come before any use of the annotated view fields below or in onChanged.
        ButterKnife.bind(this, view);

        basketPriceTextView.requestFocus();

        // The status presenter lives as long as this view and is released in onDestroyView.
        refresher = new DashboardStatusPresenter(getBaseActivity());

        //Enable auto display of the warnings to the user
        refresher.setListener(new DashboardStatusPresenter.StateListener() {
            @Override
            public void onStateChanged() {
                // The listener can fire after the fragment is removed, so the banner is touched
                // only while it is added.
                if (isAdded()) {
                    showWarning(refresher.getMessage());
                }
            }
        });

        // Requests the current state at once, so a warning can appear without waiting for a
        // change.
        startRefresh();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement OverviewView.
        callbacks = (OverviewView) context;
    }

    @Override
    public void resetError(EditText editText) {
        // nothing to reset
    }

    @Override
    public void showMaxLengthError(EditText editText, int maxLength) {
        // Both symbol fields share this callback; the flag is true for the main symbol field and
        // false for the confirmation field.
        callbacks.revalidateSymbol(editText.getId() == R.id.editVariableSymbol);
    }

    /**
     * Redraws the whole screen from the model on every change. One-time setup runs first. Then
     * come, in order, the menus, symbol texts and validation, errors, payment path, description,
     * discount, document number, prices, VAT rows and dialog state.
     */
    @Override
    public void onChanged(OverviewPresenter model) {
        if (!discountInitialized) {
            discountInitialized = true;
            discountLayout.setVisibility(model.isDiscountAllowed() ? View.GONE : View.VISIBLE);

            if (!model.isDiscountAllowed()) {
                final Discount discount = model.getDiscount();
                discountView.init(callbacks, discount.getType(), discount.getValue(), model.getTotal());
            }

            // VAT support decides the setup: selection enabled shows the selector, selection
            // disabled shows the rows, and no support hides both.
            if (model.isVatSupported()) {
                if (!model.isVatSelectionEnabled()) {
                    vatLayout.setVisibility(View.GONE);
                    vatLayoutRows.setVisibility(View.VISIBLE);
                } else {
                    vatLayout.setVisibility(View.VISIBLE);
                    vatLayoutRows.setVisibility(View.GONE);
                }
            } else {
                vatLayout.setVisibility(View.GONE);
                vatLayoutRows.setVisibility(View.GONE);
            }

            documentNumberLayout.setVisibility(model.isDocumentNumberVisible() ? View.VISIBLE : View.GONE);
            if (model.isDocumentNumberVisible()) {
                // The receipt number is editable only while it is not read-only.
                documentNumber.setEnabled(!model.isDocumentNumberReadOnly());
            }

            descriptionLayout.setVisibility(model.isDescriptionVisible() ? View.VISIBLE : View.GONE);
            variableSymbolLayout.setVisibility(model.isVariableSymbolRequired() ? View.VISIBLE : View.GONE);
            // The confirmation field is shown only for double-checked symbols when the symbol
            // is editable.
            variableSymbolDoubleCheckLayout
                    .setVisibility(
                            model.isDoubleCheckedVariableSymbol() && !model.isVariableSymbolNotEditable() ? View.VISIBLE : View.GONE);

            // With a confirmation field present, the keyboard action on the main symbol moves on
            // to the next field.
            if (model.isDoubleCheckedVariableSymbol()) {
                variableSymbolEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }

            // When the symbol is not editable, the symbol field gets no keyboard input and no touch
            // focus, and so acts as a display only.
            variableSymbolEditText.setInputType(
                    model.isVariableSymbolNotEditable() ? InputType.TYPE_NULL : InputType.TYPE_CLASS_NUMBER);

            if (model.isVariableSymbolNotEditable()) {
                variableSymbolEditText.setFocusableInTouchMode(false);
                variableSymbolEditText.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), android.R.color.transparent));
            }

            // Both symbol fields get the same limit and report to this fragment as the filter
            // callback; setFilters replaces any filters set in the layout.
            final int maxLength = model.getVariableSymbolMaxLength();
            variableSymbolEditText.setFilters(new InputFilter[] {
                    new MaxLengthInputFilter(this, variableSymbolEditText, maxLength)
            });
            variableSymbolDoubleCheckEditText.setFilters(new InputFilter[] {
                    new MaxLengthInputFilter(this, variableSymbolDoubleCheckEditText, maxLength)
            });

            // When a symbol is required, the keyboard action on the discount moves on rather than
            // finishing input.
            if (model.isVariableSymbolRequired()) {
                discountView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }

            if (model.hasCustomerEmail()) {
                emailLayout.setVisibility(View.VISIBLE);
                TextViewHelper.setTextPreservingSelection(emailEditText, model.getCustomerEmail());
            }
        }

        // List equality compares element by element, so the VAT menu is rebuilt only when the
        // items differ, not on every update.
        if (!com.google.common.base.Objects.equal(vatItems, model.getVatList())) {
            vatItems.clear();
            vatItems.addAll(model.getVatList());
            vatMenu = createVatMenu(vatItems);
        }

        // The accounts row appears only when the profile supports account lists and the list has
        // changed; nothing here hides it again.
        if (SmartPosApp.getProfile().accountsListSupported && !com.google.common.base.Objects.equal(accountItems, model.getAccountList())) {
            accountsLayout.setVisibility(View.VISIBLE);
            accountItems.clear();
            accountItems.addAll(model.getAccountList());
            accountMenu = createAccountMenu(accountItems);
        }

        final String variableSymbol = model.getVariableSymbol();
        TextViewHelper.setTextPreservingSelection(variableSymbolEditText, variableSymbol);

        final String doubleCheckedSymbol = model.getSpecificSymbol();
        TextViewHelper.setTextPreservingSelection(variableSymbolDoubleCheckEditText, doubleCheckedSymbol);

        // takeValidationFailed is evaluated first, on every update and whatever the validity; the
        // focus handling below runs only when it returns true and the symbol is not valid.
        final VariableSymbolValidity symbolValidity = model.validateVariableSymbolInput();
        if (model.takeValidationFailed() && symbolValidity.validity != VariableSymbolValidity.VariableSymbolValidityEnum.VALID) {
            variableSymbolEditText.requestFocus();

            // For mismatched symbols, an empty confirmation field gets focus so the user can fill
            // it; if both are filled, both are cleared to be typed again.
            if (symbolValidity.validity == VariableSymbolValidity.VariableSymbolValidityEnum.SYMBOLS_MISHMASH) {

                // focus the empty confirmation field, otherwise clear both symbols
                if (variableSymbolDoubleCheckEditText.length() == 0) {
                    variableSymbolDoubleCheckEditText.requestFocus();
                } else {
                    TextViewHelper.setTextPreservingSelection(variableSymbolEditText, "");
                    TextViewHelper.setTextPreservingSelection(variableSymbolDoubleCheckEditText, "");
                }
            }
        }

        // Errors are set on every update, so a null error from the model clears the one shown
        // before.
        variableSymbolEditText.setError(model.getVariableSymbolError());
        accountEditText.setError(model.getAccountError());
        variableSymbolDoubleCheckEditText.setError(model.getSpecificSymbolError());

        final SyncParams koopParams = model.getTransaction().getSyncParams();

        // A KOOP1 sync request, when the profile supports it, starts the KOOP flow instead of
        // showing payment buttons.
        if (SmartPosApp.getProfile().knzSupported && koopParams != null && "KOOP1".equals(koopParams.getRequestType())) {
            startKoopPayment(model);
        } else {
            showPaymentButtons(model);
        }

        TextViewHelper.setTextPreservingSelection(descriptionTextView, model.getDescription());

        // An applied discount clears the field; otherwise the model's discount value is offered as
        // a default only while the field is empty.
        if (!model.isDiscountAllowed()) {
            if (!model.isDiscountApplied()) {
                applyDiscountDefault(discountView, model.getDiscount().getValue());
            } else {
                discountView.setText(null);
            }
        }

        if (model.isDocumentNumberVisible()) {
            // A null document number is passed on as null rather than as the text "null".
            TextViewHelper.setTextPreservingSelection(documentNumber, StringUtils.toStringOr(model.getDocumentNumber(), null));
        }

        TextViewHelper.setTextPreservingSelection(vatTextView, DisplayFormatter.formatPercent(model.getVat().getValue()));
        TextViewHelper.setTextPreservingSelection(accountEditText, model.getAccount().getTypeLabel());

        TextViewHelper.setTextPreservingSelection(basketPriceTextView, formatAmount(model.getTotal(), model.getCurrency()));
        TextViewHelper.setTextPreservingSelection(finalPriceTextView, formatAmount(model.getTotalWithVat(), model.getCurrency()));

        showVatRows(model);

        // With a pending dialog, a change in payment progress is recorded, and a switch to not in
        // progress dismisses the current dialog before the new one is shown. For example,
        // processing true and model now false gives processing false, a dismiss, then the new
        // dialog. Without a dialog, the open dialog is dismissed once payment stops.
        if (model.hasDialog()) {
            final boolean nowProcessing = model.isPaymentInProgress();

            if (processing != nowProcessing) {
                processing = nowProcessing;

                if (!processing) {
                    getComponent().dismissDialog();
                }
            }

            getBaseActivity().showDialog(model.takeDialog());
        } else if (processing && !model.isPaymentInProgress()) {
            processing = false;
            getComponent().dismissDialog();
        }
    }

    @Override
    public void onDetach() {
        // Drops the host and presenter references; onDestroyView runs before this in the fragment
        // lifecycle and has already used callbacks.
        super.onDetach();
        callbacks = null;
        refresher = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters the receiver and drops the listener, so the status presenter cannot call
        // into this fragment once its view is gone.
        if (refresher != null) {
            refresher.unregisterReceiver();
            refresher.setListener(null);
            refresher = null;
        }

        // Stops model updates to this fragment; it needs callbacks, which is still set because
        // onDetach comes later.
        callbacks.removeListener(this);
    }

    public void showProgressDialog() {
        // Progress dialog with no title, shown through the fragment's component, which onChanged
        // also uses to dismiss dialogs.
        final MessageDialog progress = MessageDialog.create(null, getString(R.string.processing));

        getComponent().showDialog(progress);
    }

    public void showPaymentButtons(OverviewPresenter model) {
        // Buttons are filled only when the smart POS is not blocked; otherwise they are left as
        // they were.
        if (!model.isSmartPosBlocked()) {
            new PaymentMethodFilter(callbacks, model.getPaymentMethods()).showButtons(paymentsButtons, model.isCalledByApi(), callbacks);
        }
    }

    /**
     * Limits the KOOP flow to one start per fragment instance, since onChanged calls
     * startKoopPayment on every update.
     */
    private boolean koopFlowStarted = false;

    public void startKoopPayment(OverviewPresenter model) {
        if (koopFlowStarted) {
            return;
        }

        koopFlowStarted = true;

        // The progress dialog is shown before the sync request is built.
        showProgressDialog();

        SyncRequestBuilder.create().build().withOption(new Object() {
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only becoming visible has an effect; hiding just logs.
        Log2.verbose(logTag, "OverviewFragment visibility changed to " + (hidden ? "hidden" : "visible"));

        if (!hidden) {
            // Clears the launched-transaction flag the same way onResume does.
            callbacks.clearTransactionLaunched();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers for model updates only once the activity exists; the matching removal is in
        // onDestroyView.
        callbacks.addListener(this);

        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(FragmentHandler.OPEN_DASHBOARD));
    }

    public void startRefresh() {
        // No-op once the view is destroyed and the refresher has been released.
        if (refresher != null) {
            refresher.refreshState();
        }
    }

    public void stopRefresh() {
        if (refresher != null) {
            refresher.checkTimeout();
        }
    }

    public void openDashboard() {
        // Pops the parent manager's whole back stack, including the bottom entry, before leaving
        // for the dashboard.
        getParentFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        final Intent intent = new Intent(getActivity(), DashboardActivity.class);
        // CLEAR_TOP finishes the activities above an existing dashboard in the task instead of
        // stacking a new copy on top of them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * A zero title id leaves the title as it is. Any title other than the plain overview is
     * prefixed with it and joined by an en dash, for example overview title, " – ", payment title.
     * The result goes to the activity and, when present, to the action bar.
     */
    @Override
    protected void updateTitle() {
        final int titleResId = getTitleResId();
        if (titleResId == 0) {
            return;
        }

        final BaseActivity activity = getBaseActivity();
        if (activity != null) {
            String title = getString(titleResId);

            if (titleResId != R.string.title_activity_overview) {
                title = getString(R.string.title_activity_overview) + " \u2013 " + title;
            }

            activity.setTitle(title);

            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * One handler serves the description, VAT and account views; each view is matched by identity
     * against the bound fields.
     */
    @OnClick({R.id.text_description, R.id.vat_layout, R.id.text_vat, R.id.text_account})
    public void onClick(View v) {
        if (v == descriptionTextView) {
            callbacks.showDescriptionDialog();
            // Moves focus back to the price text so that a later focus on the description opens
            // the dialog again through the focus handler.
            basketPriceTextView.requestFocus();
        } else if (v == vatTextView) {
            // The menu exists only after the first onChanged, when the VAT list has differed from
            // the initially empty one.
            if (vatMenu != null) {
                vatMenu.show();
            } else {
                Log2.warn(logTag, "Clicked on VAT layout when there is no POP UP menu");
            }
        } else if (v == accountEditText) {
            if (accountMenu != null) {
                accountMenu.show();
            } else {
                Log2.warn(logTag, "Clicked on accounts layout when there is no POP UP menu");
            }
        }
    }

    /**
     * Focusing the VAT or account field opens its menu as if it were clicked.
     */
    @OnFocusChange({R.id.text_vat, R.id.text_account})
    public void onVatValueViewFocusChange(View v, boolean hasFocus) {
        if (v == vatTextView || v == accountEditText) {
            if (hasFocus) {
                onClick(v);
            }
        }
    }

    @OnFocusChange({R.id.text_description})
    public void onDescriptionsViewFocusChange(View v, boolean hasFocus) {
        // Ignored until the fragment is resumed, so focus changes during setup do not open the
        // description dialog.
        if (!isResumed()) {
            return;
        }

        if (v == descriptionTextView) {
            if (hasFocus) {
                onClick(v);
            }
        }
    }

    @OnTextChanged(value = R.id.editVariableSymbol, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void onReferenceNumberChanged(Editable text) {
        // Every edit goes to the host at once, including the text set by onChanged itself.
        callbacks.setVariableSymbol(text.toString());
    }

    @OnTextChanged(value = R.id.editDoubleCheckVariableSymbol, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void onReferenceNumberConfirmationChanged(Editable text) {
        callbacks.setSpecificSymbol(text.toString());
    }

    @OnTextChanged(value = R.id.edit_document_number, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void onOriginalReceiptNumberChanged(Editable text) {
        final String receiptNumber = text.toString();

        // Empty text sets the number to null; other text is parsed as a BigInteger, which throws
        // NumberFormatException for anything that is not an integer.
        if (!StringUtils.isEmpty(receiptNumber)) {
            callbacks.setDocumentNumber(new BigInteger(text.toString()));
        } else {
            callbacks.setDocumentNumber(null);
        }
    }

    /**
     * Uses the no-argument Handler constructor, so messages run on the looper of the thread that
     * creates the fragment.
     */
    private static class FragmentHandler extends Handler {

        private static final int OPEN_DASHBOARD = 1;

        private final WeakReference<NewOverviewFragment> fragmentRef;

        public FragmentHandler(NewOverviewFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected fragment turns the message into a logged no-op.
            final NewOverviewFragment fragment = fragmentRef.get();

            if (fragment == null) {
                Log2.warn(logTag, "Reference to WizardCloudConfigFragment was garbage collected");
                return;
            }

            switch (msg.what) {
                case OPEN_DASHBOARD:
                    fragment.openDashboard();
                    break;
                // Unknown message codes are ignored.
                default:
                    break;
            }
        }
    }

}
