/*
 * Shows a dialog in which the user edits a payment description, either by typing or by picking an
 * earlier value from a history spinner. PaymentDescriptionDialogBuilder fills the fragment's
 * argument bundle with the starting value, the history and two action codes. createDialog reads
 * these, or the saved instance state after recreation, and wires the views. The spinner and the
 * edit text share the history list through HistoryAdapter, and a touch flag lets only user-driven
 * selections overwrite the text. On either button, the hosting activity, which must implement
 * ResultCallback, receives an action code, a value and the history.
 */
package com.telbelia.mpos.overview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbelia.mpos.ui.dialog.DialogBuilder;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.util.StringUtils;

import java.util.ArrayList;

import securetrading.mpos.trust.R;

public class PaymentDescriptionDialog extends androidx.appcompat.app.AppCompatDialogFragment implements DialogInterface.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener {


    /**
     * Set by onTouch and cleared once a selection is applied. It stops selections made by code,
     * such as the initial setSelection, from overwriting the edit text.
     */
    private boolean spinnerTouched;
    private EditText variableSymbolEditText;
    private TextView noHistoryText;
    private Spinner historySpinner;
    /**
     * History shown in the spinner. Index 0 holds an empty placeholder, and the same list object
     * backs HistoryAdapter, so removals made through the adapter are what onClick delivers.
     */
    private ArrayList<String> history;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    /**
     * Returns an empty string until createDialog has inflated the edit text.
     */
    public String getCurrentValue() {
        if (variableSymbolEditText == null) {
            return "";
        }
        return variableSymbolEditText.getText().toString();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // State is written only while a dialog exists. The keys match the argument keys, so
        // createDialog reads either source the same way.
        if (getDialog() != null) {
            outState.putString("currValue", getCurrentValue());
            outState.putStringArrayList("history", history);
        }
    }

    public androidx.appcompat.app.AppCompatDialog createDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        LayoutInflater inflater = getActivity().getLayoutInflater();

        /*
         * Take the current value and the history from the arguments, or from the saved state
         * when the dialog is being restored.
         */
        String currValue;
        if (savedInstanceState == null) {
            currValue = bundle.getString("currValue");
            history = bundle.getStringArrayList("history");
            // Arguments without a history still get a list holding only the placeholder to back the adapter.
            if (history == null) {
                history = new ArrayList<>();
                history.add("");
            }
        } else {
            currValue = savedInstanceState.getString("currValue");
            history = savedInstanceState.getStringArrayList("history");
        }

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.payment_description_title);
        builder.setPositiveButton(R.string.ok, this);
        builder.setNegativeButton(R.string.cancel, this);
        View view = inflater.inflate(R.layout.payment_description_dialog, null);

        variableSymbolEditText = view.findViewById(R.id.payment_description_edit_text);
        historySpinner = view.findViewById(R.id.payment_description_history_spinner);
        noHistoryText = view.findViewById(R.id.payment_description_no_history_tw);
        historySpinner.setOnTouchListener(this);
        ArrayAdapter<String> adapter = new HistoryAdapter(getActivity(), android.R.layout.simple_list_item_1);
        historySpinner.setAdapter(adapter);

        variableSymbolEditText.setText(currValue == null ? "" : currValue);
        // getPosition looks currValue up in the history, so a starting value equal to an earlier
        // entry starts with that entry selected.
        historySpinner.setSelection(adapter.getPosition(currValue));
        // The spinner may still report the initial selection after this listener is attached,
        // which is why onItemSelected also checks spinnerTouched.
        historySpinner.setOnItemSelectedListener(this);
        // Fewer than two entries means only the placeholder is present. For example, history with
        // just the placeholder gives count 1 and shows the no-history text instead of the spinner,
        // while placeholder plus Rent gives count 2 and shows the spinner.
        updateHistoryVisibility(adapter.getCount() < 2);
        builder.setView(view);
        return builder.create();
    }

    /**
     * Cancel reports the value originally passed in the arguments, discarding any edits, while OK
     * reports the edit text. Both send the history as changed by removals in this dialog.
     */
    public void onClick(DialogInterface dialog, int which) {
        // Throws ClassCastException if the host activity does not implement ResultCallback.
        ResultCallback resultCallback = (ResultCallback) getActivity();
        // the first history entry is the empty placeholder and is not delivered
        if (which == Dialog.BUTTON_POSITIVE) {
            int positiveAction = getArguments().getInt("positive_action");
            // subList returns a view over history, not a copy.
            resultCallback.deliverResult(positiveAction, getCurrentValue(), history.subList(1, history.size()));
        } else {
            int negativeAction = getArguments().getInt("negative_action");
            resultCallback.deliverResult(negativeAction, getArguments().getString("currValue"), history.subList(1, history.size()));
        }
    }

    /**
     * Collects the dialog's arguments in a Bundle. As a Parcelable it writes only that bundle, and
     * CREATOR rebuilds it from that bundle.
     */
    public static class PaymentDescriptionDialogBuilder implements DialogBuilder {

        private final Bundle args;

        public PaymentDescriptionDialogBuilder() {
            this(new Bundle());
        }

        private PaymentDescriptionDialogBuilder(Bundle args) {
            this.args = args;
        }

        PaymentDescriptionDialogBuilder setPositiveAction(int action) {
            args.putInt("positive_action", action);
            return this;
        }

        public PaymentDescriptionDialogBuilder setCurrentValue(String value) {
            args.putString("currValue", value);
            return this;
        }

        public PaymentDescriptionDialogBuilder setHistory(ArrayList<String> history) {
            // an empty placeholder goes first, ahead of the real history entries
            ArrayList<String> historyWithNull = new ArrayList<>();
            historyWithNull.add("");
            // history must not be null, or addAll throws NullPointerException. For example, A and
            // B become placeholder, A, B.
            historyWithNull.addAll(history);
            args.putStringArrayList("history", historyWithNull);
            return this;
        }

        /**
         * Each call makes a new fragment whose arguments are this builder's own bundle.
         */
        public PaymentDescriptionDialog create() {
            PaymentDescriptionDialog dialog = new PaymentDescriptionDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public androidx.appcompat.app.AppCompatDialogFragment build() {
            return create();
        }

        public PaymentDescriptionDialogBuilder setNegativeAction(int action) {
            args.putInt("negative_action", action);
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(args);
        }

        public static final Parcelable.Creator<PaymentDescriptionDialogBuilder> CREATOR
                = new Parcelable.Creator<PaymentDescriptionDialogBuilder>() {
            public PaymentDescriptionDialogBuilder createFromParcel(Parcel in) {
                // readBundle gets a class loader so the bundle's contents can be unparcelled.
                return new PaymentDescriptionDialogBuilder(in.readBundle(getClass().getClassLoader()));
            }

            public PaymentDescriptionDialogBuilder[] newArray(int size) {
                return new PaymentDescriptionDialogBuilder[size];
            }
        };
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!spinnerTouched) {
            return;
        }
        CharSequence item = history.get(position);
        variableSymbolEditText.setText(item);
        // Cleared so that a later selection set by code is ignored again.
        spinnerTouched = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        variableSymbolEditText.setText(getArguments().getString("currValue"));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        spinnerTouched = true;
        // Returning false leaves the touch unconsumed, so the spinner still opens its drop-down.
        return false;
    }

    /**
     * Non-static inner adapter backed directly by the dialog's history list. The closed spinner
     * shows rows with a remove button, and the drop-down shows plain ellipsized text.
     */
    class HistoryAdapter extends ArrayAdapter<String> {

        HistoryAdapter(Context context, int resourceId) {
            super(context, resourceId, history);
        }

        private View createItemView(final int position, ViewGroup parent) {
            String item = getItemText(position);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.spinner_item_remove, parent, false);
            TextView textView = itemView.findViewById(R.id.spinner_item_remove_textView);
            textView.setText(item);
            ImageButton btn = itemView.findViewById(R.id.spinner_item_remove_image_button);
            // the empty placeholder entry cannot be removed
            if (position == 0) {
                btn.setVisibility(View.INVISIBLE);
            }
            // position is captured when the row is built, so the click removes the entry that this
            // row showed.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    history.remove(position);
                    notifyDataSetChanged();
                    // The touch flag is set and the spinner moved back to the placeholder, so the
                    // selection callback that follows copies the empty placeholder into the edit
                    // text.
                    resetHistorySelection();
                }
            });
            return itemView;
        }

        String getItemText(int position) {
            // Newlines become spaces so a multi-line entry fits one row. For example, an entry
            // with lines Order and 12 shows as Order 12.
            return StringUtils.toStringSafe(getItem(position), false).replaceAll("\n", " ");
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The base view built from android.R.layout.simple_list_item_1 is a TextView, which is
            // what makes the cast hold.
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setText(getItemText(position));
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, parent);
        }
    }

    private void resetHistorySelection() {
        spinnerTouched = true;
        historySpinner.setSelection(0);
    }

    private void updateHistoryVisibility(boolean isEmpty) {
        // isEmpty true shows the no-history text and hides the spinner; false does the reverse.
        noHistoryText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        historySpinner.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }
}
