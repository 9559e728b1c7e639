/*
 * Shows a list dialog for picking one Parcelable from an array. All its settings are carried in
 * the fragment arguments Bundle, so they survive recreation. Builder or the static factories fill
 * that Bundle, and buildDialog reads it back. Picking an item or pressing cancel reports to the
 * host activity, which must implement ResultCallback. If a current value is supplied, the list
 * switches to radio-button rows with that item pre-checked.
 */
package com.telbelia.mpos.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ArrayAdapter;

/**
 * Simple dialog to enable user to choose from a set of parcelables
 */
public class ChoiceDialog extends androidx.appcompat.app.AppCompatDialogFragment {

    /**
     * Passes null as the current value, so the list shows plain rows with nothing checked.
     */
    public static ChoiceDialog create(CharSequence dialogTitle, int iconId, Parcelable[] values, int callbackId, int cancelAction) {
        return createWithCurrentValue(dialogTitle, iconId, values, null, callbackId, cancelAction);
    }

    public static ChoiceDialog createWithCurrentValue(CharSequence dialogTitle, int iconId, Parcelable[] values, Parcelable currentValue,
                                                      int callbackId, int cancelAction) {
        return new Builder().setTitle(dialogTitle).setIcon(iconId).setValues(values).setCurrentValue(currentValue)
                .setBase(callbackId).setCancelAction(cancelAction).create();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(savedInstanceState);
    }

    public androidx.appcompat.app.AppCompatDialog buildDialog(Bundle savedInstanceState) {
        // Requires arguments set through Builder or the factories; a missing array fails
        // immediately instead of showing an empty list.
        Parcelable[] values = getArguments().getParcelableArray("values");

        if (values == null) {
            throw new IllegalStateException("No argument with key 'values'");
        }

        final ArrayAdapter<Parcelable> listAdapter;
        int itemSelected = -1;

        // Without a current value, the plain row layout is used and itemSelected stays -1, so no
        // row is checked. With one, radio rows are used and the value's index is looked up; that
        // index is still -1 if the value is not in the array.
        if (getArguments().getParcelable("current_value") == null) {
            listAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, values);
        } else {
            listAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, values);
            itemSelected = indexOf(values, getArguments().getParcelable("current_value"));
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // base is the id given to setBase; it is sent with the chosen item so the activity
                // can tell which request this answers.
                int base = getArguments().getInt("base");
                Parcelable result = listAdapter.getItem(which);
                ((ResultCallback) getActivity()).deliverResult(base, result);
                // Dismisses explicitly, because choosing an item from a single-choice list does
                // not close an AlertDialog by itself.
                dismiss();
            }
        };

        // Set on both the fragment and the AlertDialog, so back presses and outside taps cannot
        // close it; the user leaves only by choosing an item or pressing cancel.
        setCancelable(false);

        return new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setTitle(getArguments().getCharSequence("title"))
                .setIcon(getArguments().getInt("icon"))
                .setSingleChoiceItems(listAdapter, itemSelected, listener)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the id given to setCancelAction, with no value attached.
                        int cancel = getArguments().getInt("cancel_action");
                        ((ResultCallback) getActivity()).deliverResult(cancel);
                    }
                })
                .create();
    }

    /**
     * Compares with equals and skips null entries. Returns the first matching index, or -1, which
     * the list treats as no selection.
     */
    private int indexOf(Parcelable[] values, Parcelable value) {
        for (int i = 0; i < values.length; i++) {
            Parcelable parcelable = values[i];
            if (parcelable != null && parcelable.equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills the arguments Bundle one key per setter and returns itself for chaining. Because it is
     * Parcelable, the builder can itself be passed inside a Bundle or Intent and rebuilt later
     * with the same settings through writeToParcel and CREATOR.
     */
    public static class Builder implements DialogBuilder {

        private final Bundle arguments;

        public Builder() {
            this(new Bundle());
        }

        public Builder(Bundle arguments) {
            this.arguments = arguments;
        }

        public Builder setIcon(int iconId) {
            arguments.putInt("icon", iconId);
            return this;
        }

        public Builder setCurrentValue(Parcelable currentValue) {
            arguments.putParcelable("current_value", currentValue);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            arguments.putCharSequence("title", title);
            return this;
        }

        public Builder setValues(Parcelable[] values) {
            arguments.putParcelableArray("values", values);
            return this;
        }

        public ChoiceDialog create() {
            ChoiceDialog dialog = new ChoiceDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public androidx.appcompat.app.AppCompatDialogFragment build() {
            return create();
        }

        public Builder setBase(int base) {
            arguments.putInt("base", base);
            return this;
        }

        public Builder setCancelAction(int cancelAction) {
            arguments.putInt("cancel_action", cancelAction);
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(arguments);
        }

        public static final Creator<Builder> CREATOR = new Creator<Builder>() {
            @Override
            public Builder createFromParcel(Parcel in) {
                // Reads the bundle with the app's class loader, so the Parcelable values stored
                // inside it can be unmarshalled.
                return new Builder(in.readBundle(getClass().getClassLoader()));
            }

            @Override
            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };
    }
}
