/*
 * Lets the user list, add, edit and remove the cash denominations of one currency, saving each
 * change to the app preferences. The list starts from the arguments built by newInstance and
 * survives recreation through saved state. A NominalAdapter shows it and reports taps and removals
 * back here. Add and edit open a NumberInputDialog, and removal opens an ActionDialog. Their
 * button results arrive as handler messages that the activity delivers once onActivityCreated has
 * registered them. NominalInputValidator checks typed input and is parcelable, so the dialog can
 * be rebuilt with it.
 */
package com.telbelia.mpos.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.adapter.NominalAdapter;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyDenominations;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.NumberInputDialog;
import com.telbelia.mpos.ui.dialog.NumberValidator;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import securetrading.mpos.trust.R;

public class SettingsCashNominalsFragment extends TitledFragment implements View.OnClickListener, NominalAdapter.NominalListener {

    @BindView(R.id.nominals_list_view)
    ListView nominalsLayout;
    @BindView(R.id.add_nominal)
    TextView addNominalBtn;

    private NominalAdapter adapter;

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that creates the
     * fragment.
     */
    private NominalMessageHandler handler = new NominalMessageHandler();
    /**
     * The adapter displays this same list object, so every change happens in place and is followed
     * by notifyDataSetChanged.
     */
    private ArrayList<BigDecimal> nominals;
    /**
     * Package-private so SettingsCashFragment can read it for the subtitle.
     */
    XPayCurrency currency;
    /**
     * The most recent nominal dialog, either the one just shown or one re-found after recreation.
     * addOrUpdateNominal reads the entered amount from it.
     */
    private NumberInputDialog dialog;

    /**
     * The currency is stored as its name and restored with valueOf in onCreate, so it must match an
     * XPayCurrency constant.
     */
    public static SettingsCashNominalsFragment newInstance(XPayCurrency currency, BigDecimal[] denominations) {
        SettingsCashNominalsFragment fragment = new SettingsCashNominalsFragment();
        Bundle args = new Bundle(2);
        args.putSerializable("currency", currency.name());
        args.putSerializable("nominals", denominations);
        fragment.setArguments(args);
        return fragment;
    }

    private class NominalMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // 11: a nominal was entered in the dialog, 1: removal of a nominal was confirmed
            switch (msg.what) {
                // Code 12, sent by both dialogs' cancel buttons, has no case here, so cancelling
                // changes nothing.
                case 11:
                    saveNewNominalFromDialog(msg);
                    break;
                case 1:
                    if (msg.obj != null) {
                        removeNominal(msg);
                    }
                    break;
            }
        }
    }

    private void saveNewNominalFromDialog(Message msg) {
        // The result bundle is the first element of the message object. Its value key holds the
        // nominal being edited, or null when adding, as set in showNominalDialog.
        Bundle bundle = (Bundle) ((Object[]) msg.obj)[0];
        BigDecimal preEnteredValue = (BigDecimal) bundle.getSerializable("value");
        addOrUpdateNominal(preEnteredValue);
    }

    private void addOrUpdateNominal(final BigDecimal preEnteredValue) {
        // Without the dialog there is no amount to read. onViewStateRestored() re-attaches the dialog after
        // recreation.
        if (dialog == null) {
            return;
        }

        BigDecimal newNominal = dialog.getAmount();
        // Zero is tested with compareTo, so any form of zero such as 0.00 is rejected. Editing 10
        // and keeping 10 also returns here, because 10 is already in the list.
        if (newNominal.compareTo(BigDecimal.ZERO) == 0 || nominals.contains(newNominal)) {
            // zero or duplicate value
            return;
        }

        // For example, with [5, 10, 20], editing 10 to 15 removes 10, adds 15 and sorts to [5, 15,
        // 20].
        if (preEnteredValue != null) {
            // Replace the value being edited
            nominals.remove(preEnteredValue);
        }

        nominals.add(newNominal);
        // Sorting after each addition keeps the list ascending; adding 15 to [5, 10, 20] gives [5,
        // 10, 15, 20].
        Collections.sort(nominals);
        adapter.notifyDataSetChanged();
        persistNominals();
    }

    private void removeNominal(Message msg) {
        Object[] values = (Object[]) msg.obj;
        BigDecimal nominalToRemove = (BigDecimal) values[0];
        // A value that is not in the list leaves it unchanged, but the adapter is still refreshed
        // and the list saved.
        nominals.remove(nominalToRemove);
        adapter.notifyDataSetChanged();
        persistNominals();
    }

    @Override
    public void onValueClick(BigDecimal value) {
        showNominalDialog(value);
    }

    private void showNominalDialog(BigDecimal value) {
        // Every other nominal is excluded so the dialog can flag duplicates, while an edited value
        // may stay as it is. When adding, value is null and removing it leaves the copy whole.
        List<BigDecimal> excludedValues = new ArrayList<>(nominals);
        excludedValues.remove(value);

        int inputType = CurrencyDenominations.getInstance().createDenominationSet(currency).getScale();
        Bundle args = new Bundle();
        // saveNewNominalFromDialog reads this value back, which tells an edit apart from an
        // addition.
        args.putSerializable("value", value);

        // OK sends code 11 and Cancel code 12 to the handler. The title says add when value is
        // null and change otherwise.
        dialog = new NumberInputDialog.NominalInputDialogBuilder()
                .setCurrentValue(value)
                .setInputType(inputType)
                .setInputAlign(Gravity.END)
                .setNumberValidator(new NominalInputValidator(currency))
                .setEditTextSuffix(currency.name())
                .setTitle(getString((value == null) ? R.string.wizard_add_nominal : R.string.wizard_change_nominal))
                .setPositiveText(android.R.string.ok)
                .setNegativeText(android.R.string.cancel)
                .setPositiveAction(11)
                .setNegativeAction(12)
                .setExcludedValues(excludedValues.toArray(new BigDecimal[excludedValues.size()]))
                .setResultParcelable(Activity.RESULT_OK, args)
                .create();

        getBaseActivity().showDialog(dialog);
    }

    private void setupListeners() {
        addNominalBtn.setOnClickListener(this);
        setupAdapter();
    }

    private void setupAdapter() {
        // this is passed as the NominalListener, so the adapter's onValueClick and onRemove calls
        // come back to this fragment.
        adapter = new NominalAdapter(getActivity(), android.R.layout.simple_list_item_1, nominals, this, currency);
        nominalsLayout.setAdapter(adapter);
    }

    @Override
    public int getTitleResId() {
        return R.string.cash_nominals_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_cash_nominals_fragment, container, false);
        ButterKnife.bind(this, view);

        // Runs on every view creation, so each new view gets a fresh adapter over the nominals set
        // up in onCreate.
        setupListeners();

        return view;
    }

    @Override
    public void onRemove(BigDecimal nominal) {
        String message = getString(R.string.cash_nominals_remove_confirmation);
        String title = getString(R.string.dialog_warning_title);
        // The nominal is attached to the OK button, and OK sends code 1. removeNominal reads that
        // nominal from index 0 of the message object.
        ActionDialog removeConfirmationDialog = new ActionDialog.MessageDialogBuilder()
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, 1)
                .setNegativeButton(android.R.string.cancel, 12)
                .setCancelable(true)
                .setButtonSerializable(DialogInterface.BUTTON_POSITIVE, nominal)
                .create();

        getBaseActivity().showDialog(removeConfirmationDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currency = XPayCurrency.valueOf(getArguments().getString("currency"));

        // The arguments seed the list only on first creation. After that, the list saved in onSaveInstanceState() is
        // used, because the arguments never see later edits.
        if (savedInstanceState == null) {
            BigDecimal[] denominations = (BigDecimal[]) getArguments().getSerializable("nominals");
            if (denominations == null) {
                throw new IllegalStateException("No supplied nominals for currency " + currency);
            }

            // Copied into an ArrayList because Arrays.asList has a fixed size, so adding or
            // removing would fail.
            nominals = new ArrayList<>(Arrays.asList(denominations));
        } else {
            nominals = (ArrayList<BigDecimal>) savedInstanceState.getSerializable("nominals");
        }
    }

    /**
     * Requires the host activity to implement ResultCallback; otherwise the casts below throw.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Register for the dialog results the activity delivers
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(1));
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(11));
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(12));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same key as the arguments, but on recreation onCreate reads this value from the
        // saved state instead.
        outState.putSerializable("nominals", nominals);
    }

    @Override
    public void onClick(View view) {
        // The button is matched by reference. A null value opens the dialog in add mode.
        if (view == addNominalBtn) {
            showNominalDialog(null);
        }
    }

    /**
     * Writes the whole current list for this currency after each addition, edit or removal.
     */
    public void persistNominals() {
        AppPreferences.getInstance().saveUserDefinedNominals(currency, nominals);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        androidx.appcompat.app.AppCompatDialogFragment possibleDialog = (androidx.appcompat.app.AppCompatDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        // Any other dialog kept under the tag dialog leaves the field unchanged.
        if (possibleDialog instanceof NumberInputDialog) {
            dialog = (NumberInputDialog) possibleDialog;
        }
    }

    /**
     * Checks typed nominals for one currency. Only the currency's name is parcelled, and CREATOR
     * rebuilds the validator from that name.
     */
    public static class NominalInputValidator implements NumberValidator {

        private final XPayCurrency currency;
        /**
         * Ten billion; formatInput rejects anything larger.
         */
        private static final BigDecimal MAX_NOMINAL = new BigDecimal("10000000000");

        NominalInputValidator(XPayCurrency currency) {
            this.currency = currency;
        }

        @Override
        public CharSequence formatInput(Context context, CharSequence input) {
            if (StringUtils.isEmpty(input)) {
                return null;
            }

            // A leading point, as in .5, is rejected before parsing.
            if ('.' == input.charAt(0)) {
                return context.getString(R.string.warning_invalid_nominal);
            }

            // Text such as 1.2.3 makes BigDecimal throw and is reported as invalid. 10000000001
            // parses but is over the maximum.
            try {
                BigDecimal newValue = new BigDecimal(input.toString());
                if (newValue.compareTo(MAX_NOMINAL) > 0) {
                    return context.getString(R.string.max_value_reached, DisplayFormatter.formatAmount(MAX_NOMINAL));
                }
            } catch (NumberFormatException e) {
                return context.getString(R.string.warning_invalid_nominal);
            }

            return null;
        }

        @Override
        public CharSequence getValidationError(Context context, boolean duplicate, BigDecimal amount) {
            if (duplicate) {
                return context.getString(R.string.value_duplicate, DisplayFormatter.formatPrice(amount, currency));
            } else if (amount != null && amount.compareTo(BigDecimal.ZERO) == 0) {
                return context.getString(R.string.warning_invalid_nominal);
            } else {
                return null;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must match createFromParcel, which reads this name back through valueOf.
            dest.writeString(currency.name());
        }

        public static final Parcelable.Creator<NominalInputValidator> CREATOR = new Parcelable.Creator<NominalInputValidator>() {
            @Override
            public NominalInputValidator createFromParcel(Parcel source) {
                XPayCurrency currency = XPayCurrency.valueOf(source.readString());
                return new NominalInputValidator(currency);
            }

            @Override
            public NominalInputValidator[] newArray(int size) {
                return new NominalInputValidator[size];
            }
        };
    }
}
