/*
 * Shows a list of payment methods in a dialog fragment and reports the user's pick back to the
 * hosting activity. The nested Builder packs the method list and two integer action codes into an
 * arguments bundle, and create() attaches that bundle to a new fragment. onCreateDialog later
 * reads the list back from the arguments and builds one list row per method, in list order.
 * Tapping a row delivers the positive action code with the method at that row and dismisses the
 * dialog, while the cancel button delivers the negative action code. The hosting activity must
 * implement ResultCallback, since both paths cast it to that type.
 */
package com.telbelia.mpos.overview;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.ui.dialog.DialogBuilder;
import com.telbelia.mpos.ui.dialog.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

public class OtherPaymentMethodsDialog extends androidx.appcompat.app.AppCompatDialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Filled from the arguments in buildDialog; row positions in the list view index straight into
     * it.
     */
    private ArrayList<PaymentMethodEnum> paymentMethods;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getDialog() != null) {
            outState.putSerializable("methodsEnum", paymentMethods);
        }
    }

    public androidx.appcompat.app.AppCompatDialog buildDialog(Bundle savedInstanceState) {
        Bundle configuration = getArguments();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Unchecked cast of the list put there by Builder.setPositiveAction; without that call
        // this is null and the size() call below throws.
        paymentMethods = (ArrayList<PaymentMethodEnum>) configuration.getSerializable("methodsEnum");

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.other_payment_options_dialog_title);
        builder.setNegativeButton(R.string.cancel, this);

        View layout = inflater.inflate(R.layout.other_payment_methods_dialog, null);
        ListView listView = layout.findViewById(android.R.id.list);

        // Names are added in the same order as paymentMethods, so adapter position n shows method
        // n.
        List<String> paymentMethodNames = new ArrayList<>(paymentMethods.size());
        for (PaymentMethodEnum paymentMethod : paymentMethods) {
            paymentMethodNames.add(getString(paymentMethod.paymentButtonStringId));
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, paymentMethodNames));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);

        builder.setView(layout);

        return builder.create();
    }

    /**
     * Fires for the cancel button; a missing "negative_action" key yields 0, the Bundle default
     * for getInt.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        ((ResultCallback) getActivity()).deliverResult(getArguments().getInt("negative_action"));
    }

    /**
     * Delivers the positive action code with the tapped method, then closes the dialog.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ((ResultCallback) getActivity()).deliverResult(getArguments().getInt("positive_action"), paymentMethods.get(position));
        dismiss();
    }

    public static class Builder implements DialogBuilder {

        public static final Parcelable.Creator<Builder> CREATOR = new Parcelable.Creator<Builder>() {
            public Builder fromParcel(Parcel source) {
                // Reads the bundle back with this creator class's loader, mirroring writeToParcel,
                // which writes only the arguments bundle.
                return new Builder(source.readBundle(getClass().getClassLoader()));
            }

            public Builder[] newArrayOf(int count) {
                return new Builder[count];
            }

            @Override
            public Builder createFromParcel(Parcel source) {
                return fromParcel(source);
            }

            @Override
            public Builder[] newArray(int size) {
                return newArrayOf(size);
            }
        };

        /**
         * Holds everything the dialog needs; the Builder itself is parcelled as just this bundle.
         */
        private final Bundle arguments;

        public Builder() {
            this(new Bundle());
        }

        public Builder(Bundle arguments) {
            this.arguments = arguments;
        }

        public Builder setNegativeAction(int negativeAction) {
            arguments.putInt("negative_action", negativeAction);
            return this;
        }

        /**
         * Package-private; stores both the list that becomes the rows and the code delivered with
         * a pick.
         */
        Builder setPositiveAction(ArrayList<PaymentMethodEnum> paymentMethods, int positiveAction) {
            arguments.putSerializable("methodsEnum", paymentMethods);
            arguments.putInt("positive_action", positiveAction);
            return this;
        }

        public OtherPaymentMethodsDialog create() {
            OtherPaymentMethodsDialog dialog = new OtherPaymentMethodsDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public androidx.appcompat.app.AppCompatDialogFragment build() {
            // Lets generic DialogBuilder callers get the same kind of fragment that create()
            // returns.
            return create();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(arguments);
        }
    }
}
