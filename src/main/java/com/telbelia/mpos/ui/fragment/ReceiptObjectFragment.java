/*
 * Shows a single TransactionReceipt in a ReceiptView. newInstance puts the receipt into the
 * arguments, and each onCreateView binds the view fields, reads the receipt back and hands it to
 * the receipt view.
 */
package com.telbelia.mpos.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.ui.view.ReceiptView;

import securetrading.mpos.trust.R;

public class ReceiptObjectFragment extends Fragment {

    @BindView(R.id.receipt)
    ReceiptView receiptView;


    public static Fragment newInstance(TransactionReceipt transactionReceipt) {
        Fragment f = new ReceiptObjectFragment();
        Bundle args = new Bundle();
        // This key must match the one read in onCreateView.
        args.putParcelable("transactionreceipt", transactionReceipt);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_receipt_page, container, false);
        ButterKnife.bind(this, rootView);

        // The receipt is read again on every view creation, so a recreated view shows the same
        // receipt.
        TransactionReceipt receipt = getArguments().getParcelable("transactionreceipt");
        this.receiptView.setReceipt(receipt);

        return rootView;
    }
}
