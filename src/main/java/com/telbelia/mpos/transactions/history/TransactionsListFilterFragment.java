/*
 * Lets the user edit a transactions filter model (date range, amount range, variable symbol,
 * transaction state and type) and reports confirmation or dismissal to the hosting activity. Each
 * edit writes straight into the shared filterModel through listeners: spinner selections, text
 * watchers, amount listeners and date picker callbacks. refreshViews pushes the model back into
 * the views. After a date or amount edit, FilterValidator recomputes that group's error message.
 * Error texts and the id of the field whose date picker is open are kept in fields of this
 * instance. Because the instance is retained, they survive view recreation and can be re-shown or
 * re-attached in onCreateView.
 */
package com.telbelia.mpos.transactions.history;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.TransactionLabels;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.ui.view.KeyboardHiddenEditText;
import com.telbelia.mpos.ui.view.decimal_input.AmountEditText;
import com.telbelia.mpos.ui.view.decimal_input.DecimalInputEditText;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import securetrading.mpos.trust.R;

public class TransactionsListFilterFragment extends TitledFragment
        implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener,
        AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener, KeyboardHiddenEditText.OnKeyboardDismissedListener,
        DecimalInputEditText.InputValidator {

    private static final String LOG_TAG = Log2.shortTagOf(TransactionsListFilterFragment.class);

    /**
     * Maps a spinner position back to a value. This only works because the spinner adapters are
     * built from the same map's keySet() order, so position N is the N-th key.
     */
    private <T> T valueAt(Map<String, T> map, int position) {
        List<String> keys = new ArrayList<>(map.keySet());
        return map.get(keys.get(position));
    }

    //region LifeCycle
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public int getTitleResId() {
        return R.string.transaction_filter;
    }
    //endregion

    @BindView(R.id.filter_error_date) TextView errorDate;
    @BindView(R.id.filter_error_amount) TextView errorAmount;
    @BindView(R.id.from_date) TextView transactionFrom;
    @BindView(R.id.to_date) TextView transactionTo;
    @BindView(R.id.from_amount) AmountEditText amountFrom;
    @BindView(R.id.to_amount) AmountEditText amountTo;
    @BindView(R.id.editVariableSymbol) TextView variableSymbol;
    @BindView(R.id.purchase_state_spinner) Spinner transactionStateSpinner;
    @BindView(R.id.purchase_type_spinner) Spinner transactionTypesSpinner;
    @BindView(R.id.btn_clear) View clearFilter;
    @BindView(R.id.btn_ok) View okBtn;
    @BindView(R.id.layout_buttons) View layoutButtons;
    @BindView(R.id.api14_do_not_cover) View headline;

    /**
     * -1 means not yet computed, and onCreateView uses that to compute the height only once per
     * instance.
     */
    private int headlineHeight = -1;
    /**
     * Gates onFocusChange. It is true only between onResume and onPause.
     */
    private boolean resumed;
    /**
     * Package-private and mutated in place by every listener below, so the activity reads the
     * user's edits through getFilterModel.
     */
    TransactionsFilter filterModel;

    private FilterValidator validator;
    private TransactionDialogCallback filterListener;

    private Map<String, XPayTransactionType> transactionTypesByName;
    private Map<String, XPayTransactionState> transactionStatesByName;

    /**
     * Id of the date field whose picker was last opened. It is persisted as "view_id" so the
     * picker's listeners can be re-attached after recreation.
     */
    private int pendingViewId = -1;

    /**
     * Error texts keyed by the view id as a decimal string. Because the instance is retained, they
     * outlive the view and are re-applied by restoreTexts.
     */
    private final Bundle savedTexts = new Bundle();
    private final Bundle savedState = new Bundle();

    /**
     * With overlap, it measures the headline (while it is bound). Without overlap, it uses the
     * dim_3 dimension. With overlap and no headline, it returns the last cached value, which may
     * still be -1.
     */
    public int getHeadlineHeight(boolean overlap) {
        if (overlap && headline != null) {
            headlineHeight = computeHeadlineHeight();
        } else if (!overlap) {
            headlineHeight = getResources().getDimensionPixelSize(R.dimen.dim_3);
        }
        return headlineHeight;
    }

    private int computeHeadlineHeight() {

        // Before the first layout pass a view reports height 0, so the fallback estimates the
        // height as the theme's actionBarSize plus dim_3. If the attribute does not resolve, the
        // previous value is kept.
        if (headline.getHeight() > 0) {
            headlineHeight = headline.getHeight();
        } else {
            TypedValue typedValue = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
                headlineHeight = actionBarHeight + getResources().getDimensionPixelSize(R.dimen.dim_3);
            }
        }
        return headlineHeight;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_transaction_list_filter, container, false);
        ButterKnife.bind(this, v);
        // Here filterModel must already be set by onCreate. The headline is assumed to overlap
        // only when some filter is active.
        if (headlineHeight < 0) {
            getHeadlineHeight(filterModel.hasAnyFilter());
        }
        // The hosting activity must implement TransactionDialogCallback, otherwise this cast
        // throws ClassCastException.
        filterListener = (TransactionDialogCallback) getActivity();

        transactionFrom.setOnClickListener(this);
        transactionTo.setOnClickListener(this);
        clearFilter.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        transactionTypesByName = com.telbelia.mpos.helpers.TransactionLabels.typeFilterOptions(getResources());
        ArrayAdapter<String> typesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                new ArrayList<>(transactionTypesByName.keySet()));
        transactionTypesSpinner.setAdapter(typesAdapter);
        transactionTypesSpinner.setOnItemSelectedListener(this);
        transactionStatesByName = com.telbelia.mpos.helpers.TransactionLabels.stateFilterOptions(getResources());
        ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                new ArrayList<>(transactionStatesByName.keySet()));
        transactionStateSpinner.setAdapter(stateAdapter);
        transactionStateSpinner.setOnItemSelectedListener(this);
        // Only afterTextChanged matters. Setting the text from refreshViews also passes through
        // here and writes the same value back.
        variableSymbol.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable edit) {
                filterModel.setVariableSymbol(edit.toString());
            }
        });

        transactionTo.setOnFocusChangeListener(this);
        amountFrom.setOnFocusChangeListener(this);
        transactionFrom.setOnFocusChangeListener(this);
        transactionTo.setOnFocusChangeListener(this);
        amountFrom.setOnFocusChangeListener(this);
        amountTo.setOnFocusChangeListener(this);
        amountFrom.setOnKeyboardDismissedListener(this);
        amountTo.setOnKeyboardDismissedListener(this);
        amountFrom.setOnEditorActionListener(this);
        amountTo.setOnEditorActionListener(this);
        amountTo.setNumberFormat(DisplayFormatter.getAmountFormat());
        amountTo.setValidator(this);
        amountFrom.setNumberFormat(DisplayFormatter.getAmountFormat());
        amountFrom.setValidator(this);
        // A null amount, meaning an empty or unparsable field, clears the bound. Otherwise the
        // value is stored as a plain string, for example 1E+3 becomes "1000".
        amountFrom.addAmountListener(new DecimalInputEditText.OnAmountChangedListener() {
            @Override
            public void onAmountChanged(BigDecimal value) {
                filterModel.setMinAmount(value == null ? null : value.toPlainString());
            }
        });
        amountTo.addAmountListener(new DecimalInputEditText.OnAmountChangedListener() {
            @Override
            public void onAmountChanged(BigDecimal value) {
                filterModel.setMaxAmount(value == null ? null : value.toPlainString());
            }
        });

        // Copies the incoming state only when nothing was kept from an earlier save in this
        // retained instance.
        if (savedInstanceState != null && savedState.isEmpty()) {
            savedState.putAll(savedInstanceState);
        }

        if (savedInstanceState != null) {
            pendingViewId = savedInstanceState.getInt("view_id", -1);
            // A date picker shown under the "datePicker" tag is restored by the fragment manager
            // without this fragment's listeners. Re-attaching them makes its date or clear action
            // still update the right bound.
            DatePickerDialog picker = (DatePickerDialog) getActivity().getSupportFragmentManager().findFragmentByTag("datePicker");
            if (picker != null && pendingViewId != -1) {
                picker.setOnDateSetListener(createDateSetListener(pendingViewId));
                picker.setOnCancelListener(createCancelListener(pendingViewId));
            }
        }

        restoreTexts(v);

        return v;
    }

    /**
     * Each key is parsed back to the id it was stored under by saveText. showError then re-applies
     * the text and visibility and re-saves the same value.
     */
    private void restoreTexts(View v) {
        for (String id : savedTexts.keySet()) {
            int viewId = Integer.parseInt(id);
            TextView textView = v.findViewById(viewId);
            CharSequence text = savedTexts.getString(id);
            showError(text, textView);
        }
    }

    @Override
    public CharSequence validate(DecimalInputEditText editText, CharSequence newContent) {
        return null;
    }

    @Override
    public void onKeyboardDismissed(KeyboardHiddenEditText editText, int actionId, KeyEvent event) {
        // Hiding the keyboard does not necessarily move focus, so the amount error is refreshed
        // here as well.
        if (editText == amountFrom || editText == amountTo) {
            updateAmountError();
        }
    }

    /**
     * A TextWatcher with empty before and during callbacks, so anonymous subclasses implement only
     * afterTextChanged.
     */
    abstract class SimpleTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry the TransactionsFilter under "filter_model_arg". Retaining the
        // instance means this runs once, so later edits in filterModel are not replaced by the
        // original argument on rotation.
        filterModel = getArguments().getParcelable("filter_model_arg");
        validator = new FilterValidator();
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists which date field owns an open picker, so onCreateView can reconnect the
        // picker's callbacks.
        outState.putInt("view_id", pendingViewId);
        savedState.clear();
        // Mirrors the outgoing state into savedState, replacing any earlier copy.
        savedState.putAll(outState);
    }
    //endregion

    public void refreshViews() {
        // Values are written before the validators run, so the error texts reflect the model just
        // shown.
        updateDateViews();
        updateAmounts();
        updateVariableSymbol();
        selectTransactionState();
        selectTransactionType();
        updateDateError();
        updateAmountError();
    }

    public TransactionsFilter getFilterModel() {
        return filterModel;
    }

    @Override
    public void onClick(View v) {
        if (v == transactionTo || v == transactionFrom) {
            showDatePicker(v);

        } else if (v == clearFilter) {
            layoutButtons.requestFocus(); // take the focus from text field
            filterModel.reset();
            refreshViews();

        } else if (v == okBtn) {
            // The activity is told about confirmation at once. The dismiss callback follows 800 ms
            // later on the main thread through the button row's handler.
            filterListener.onConfirmed();
            layoutButtons.postDelayed(new Runnable() {
                @Override
                public void run() {
                    filterListener.onDismissed();
                }
            }, 800);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Other dialogs are ignored. Date pickers re-render both date fields and the date error
        // however they closed.
        if (dialog instanceof DatePickerDialog) {
            updateDateViews();
            updateDateError();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == amountFrom || v == amountTo) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                updateAmountError();
            }
        }
        // Returning false leaves the default IME handling in place, such as moving to the next
        // field.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus changes before the resumed flag is set by onResume() (it is cleared by onPause()) are ignored,
        // so restoring focus does not open a picker or show errors.
        if (!resumed) {
            return;
        }
        // Focusing a date field opens its picker just as a click does.
        if ((hasFocus && v == transactionFrom) || (hasFocus && v == transactionTo)) {
            showDatePicker(v);

        } else if (!hasFocus) {
            // Losing focus validates the group the field belongs to: amounts or dates.
            if (v == amountFrom || v == amountTo) {
                updateAmountError();

            } else if (v == transactionFrom || v == transactionTo) {
                updateDateError();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == transactionStateSpinner) {
            XPayTransactionState state = valueAt(transactionStatesByName, position);
            filterModel.setState(state);
        } else if (parent == transactionTypesSpinner) {
            XPayTransactionType type = valueAt(transactionTypesByName, position);
            filterModel.setTransactionType(type);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // An empty selection removes the corresponding criterion from the model.
        if (parent == transactionStateSpinner) {
            filterModel.setState(null);
        } else if (parent == transactionTypesSpinner) {
            filterModel.setTransactionType(null);
        }
    }

    private String formatDate(TransactionsFilter.DateFilter date) {
        return DisplayFormatter.formatLocalDate(TransactionLabels.dayBoundary(date, true), 2);
    }

    private void updateDateViews() {
        // A disabled bound is shown as an empty field, whatever date it still stores.
        transactionTo.setText(filterModel.getDateTo().isEnabled() ? formatDate(filterModel.getDateTo()) : "");
        transactionFrom.setText(filterModel.getDateFrom().isEnabled() ? formatDate(filterModel.getDateFrom()) : "");
    }

    private void updateAmountError() {
        showError(validator.getAmountError(), errorAmount);
    }

    private void updateDateError() {
        showError(validator.getDateError(), errorDate);
    }

    /**
     * An error that StringUtils.isEmpty treats as empty hides the container and stores "". Any
     * other error is shown. In both cases the text is saved so it can be restored with the view.
     */
    private void showError(CharSequence error, TextView container) {
        int visibility;
        if (StringUtils.isEmpty(error)) {
            error = "";
            visibility = View.GONE;
        } else {
            error = error.toString();
            visibility = View.VISIBLE;
        }

        container.setVisibility(visibility);
        container.setText(error);

        saveText(error, container);
    }

    private void saveText(CharSequence text, TextView view) {
        String key = String.valueOf(view.getId());
        savedTexts.putString(key, text.toString());
    }

    private void selectTransactionState() {
        // The values list is in the same order as the keys the adapter was built from, so the
        // index found here is the spinner position of the model's state.
        int indexOf = new ArrayList<>(transactionStatesByName.values()).indexOf(filterModel.getState());
        transactionStateSpinner.setSelection(indexOf);
    }

    private void selectTransactionType() {
        int indexOf = new ArrayList<>(transactionTypesByName.values()).indexOf(filterModel.getTransactionType());
        transactionTypesSpinner.setSelection(indexOf);
    }

    private void updateVariableSymbol() {
        variableSymbol.setText(StringUtils.toStringSafe(filterModel.getVariableSymbol(), false));
    }

    private void updateAmounts() {
        // The model stores amounts as strings, set from the amount listeners, and they are
        // converted back for display here.
        amountFrom.setText(StringUtils.objectToString(filterModel.getMinAmount(), false));
        amountTo.setText(StringUtils.objectToString(filterModel.getMaxAmount(), false));
    }

    private void showDatePicker(View v) {
        // Has the side effect of recording this field's id in pendingViewId.
        DatePickerDialog.OnDateSetListener listener = createDateSetListener(v.getId());
        TransactionsFilter.DateFilter date = getDateForView(v);
        // The picker opens on the date already stored for that bound, even when the bound is
        // disabled.
        DatePickerDialog picker = DatePickerDialog.newInstance(listener, date.getYear(), date.getMonth(), date.getDay());
        // The cancel button is relabelled "clear". The cancel listener below disables the bound
        // instead of only closing the dialog.
        picker.setCancelText(R.string.clear);
        picker.setOnCancelListener(createCancelListener(v.getId()));
        picker.setThemeDark(false);
        picker.setAccentColor(SmartPosApp.getContext().getResources().getColor(R.color.action_bar_background));
        picker.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    private TransactionsFilter.DateFilter getDateForView(View v) {
        TransactionsFilter.DateFilter date;
        // Only the two date fields are valid. Any other view throws.
        if (v == transactionTo) {
            date = filterModel.getDateTo();
        } else if (v == transactionFrom) {
            date = filterModel.getDateFrom();
        } else {
            throw new IllegalArgumentException("View must be 'transactionTo' or 'transactionFrom' button");
        }
        return date;
    }

    private DatePickerDialog.OnDateSetListener createDateSetListener(int viewId) {
        DatePickerDialog.OnDateSetListener datesetListener;
        pendingViewId = viewId;
        if (viewId == transactionTo.getId()) {
            datesetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                    // Picking a date both stores it and enables the bound. The field text and date
                    // error are then refreshed.
                    final TransactionsFilter.DateFilter dateTo = filterModel.getDateTo();
                    dateTo.setDate(year, monthOfYear, dayOfMonth);
                    dateTo.setEnabled(true);
                    updateDateViews();
                    updateDateError();
                }
            };
        } else if (viewId == transactionFrom.getId()) {
            datesetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                    final TransactionsFilter.DateFilter dateFrom = filterModel.getDateFrom();
                    dateFrom.setDate(year, monthOfYear, dayOfMonth);
                    dateFrom.setEnabled(true);
                    updateDateViews();
                    updateDateError();
                }
            };
        } else {
            throw new IllegalArgumentException("View must be 'transactionTo' or 'transactionFrom' button");
        }
        return datesetListener;
    }

    private DialogInterface.OnCancelListener createCancelListener(int viewId) {
        DialogInterface.OnCancelListener listener;
        if (viewId == transactionTo.getId()) {
            listener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling, which includes the relabelled "clear" button, disables the bound
                    // without resetting its stored date.
                    filterModel.getDateTo().setEnabled(false);
                    updateDateViews();
                    updateDateError();
                }
            };
        } else if (viewId == transactionFrom.getId()) {
            listener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    filterModel.getDateFrom().setEnabled(false);
                    updateDateViews();
                    updateDateError();
                }
            };
        } else {
            throw new IllegalArgumentException("View must be 'transactionTo' or 'transactionFrom' button");
        }
        return listener;
    }

    /**
     * Inner class, so it reads the current filterModel and amount fields directly rather than
     * taking values as parameters.
     */
    private class FilterValidator {

        /**
         * Both checks append to one builder, so an empty result means no date error. For example,
         * a from date after the to date and also in the future yields both messages separated by a
         * blank line.
         */
        public CharSequence getDateError() {
            StringBuilder error = new StringBuilder();
            TransactionsFilter.DateFilter from = filterModel.getDateFrom();
            TransactionsFilter.DateFilter to = filterModel.getDateTo();
            if (from.isEnabled() && to.isEnabled()) {
                checkDateRange(from, to, error);
            }
            if (from.isEnabled()) {
                checkDateNotInFuture(from, error);
            }
            return error;
        }

        private void checkDateRange(TransactionsFilter.DateFilter from, TransactionsFilter.DateFilter to, StringBuilder error) {
            // Both bounds use the same dayBoundary variant. Equal days are therefore not "after"
            // each other and pass, for example from = to = the same day.
            Date dateFrom = TransactionLabels.dayBoundary(from, true);
            Date dateTo = TransactionLabels.dayBoundary(to, true);
            if (dateFrom.after(dateTo)) {
                error.append(getString(R.string.filter_error_date_from_bigger_to));
            }
        }

        private void checkDateNotInFuture(TransactionsFilter.DateFilter from, StringBuilder error) {
            Date dateFrom = TransactionLabels.dayBoundary(from, true);
            if (dateFrom.after(new Date())) {
                // The separator is added only when a range error is already present.
                error.append(error.length() == 0 ? "" : "\n\n");
                error.append(getString(R.string.filter_error_date_from_bigger_today));
            }
        }

        public CharSequence getAmountError() {
            // Both amount fields must be non-empty before the amounts are compared. compareTo
            // ignores scale, so 10.0 and 10.00 count as equal. From 20 and to 10 gives the error,
            // while from 10 and to 10 does not.
            if (!StringUtils.isEmpty(amountFrom.getText())
                    && !StringUtils.isEmpty(amountTo.getText())
                    && amountFrom.getAmount().compareTo(amountTo.getAmount()) > 0) {
                return getString(R.string.filter_error_amount);
            }
            // Null is passed to showError, which hides the amount error.
            return null;
        }
    }
}
