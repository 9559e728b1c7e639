/*
 * Lists a transaction's receipts, each row showing an upper-cased title for the receipt type.
 * getView reuses the holder tagged on a recycled row or inflates and tags a new one. The holder
 * maps the receipt's int type through ReceiptTypeEnum to a string resource.
 */
package com.telbelia.mpos.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.TransactionReceipt;

import java.util.List;

import securetrading.mpos.trust.R;

public class TransactionsReceiptListAdapter extends ArrayAdapter<TransactionReceipt> {

    private LayoutInflater inflater;

    public TransactionsReceiptListAdapter(Activity context, List<TransactionReceipt> transactionReceipts) {
        super(context, R.layout.transaction_receipt_list_item, transactionReceipts);
        inflater = context.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TransactionReceipt receipt = getItem(position);

        // A recycled row is assumed to carry the ReceiptViewHolder set below.
        if (convertView != null) {
            ReceiptViewHolder viewHolder = (ReceiptViewHolder) convertView.getTag();
            viewHolder.bind(receipt);
        } else {
            convertView = inflater.inflate(R.layout.transaction_receipt_list_item, parent, false);
            convertView.setTag(new ReceiptViewHolder(convertView, receipt));
        }
        return convertView;
    }

    static class ReceiptViewHolder {
        @BindView(R.id.text_receipt_type)
        TextView receiptTypeTv;

        /**
         * Type last drawn, where -1 means nothing has been drawn yet, so the first bind renders
         * unless the receipt's type is itself -1.
         */
        private int receiptType = -1;

        public ReceiptViewHolder(View view, TransactionReceipt receipt) {
            ButterKnife.bind(this, view);
            bind(receipt);
        }

        private void showReceiptType(int receiptType) {
            if (this.receiptType == receiptType) {
                return;
            }
            // Text comes from the application's resources, not the row's context, and is
            // upper-cased with the device's default locale.
            Resources res = SmartPosApp.getContext().getResources();
            String receiptTypeStr = res.getText(titleResourceFor(receiptType)).toString();
            receiptTypeTv.setText(receiptTypeStr.toUpperCase());
            this.receiptType = receiptType;
        }

        private int titleResourceFor(int receiptType) {
            ReceiptTypeEnum type = ReceiptTypeEnum.fromValue(receiptType);
            // Both customer copies share one title, and any value not listed gets the merchant
            // title.
            switch (type) {
                case CUSTOMER_1:
                case CUSTOMER_5:
                    return R.string.title_receipt_for_customer;
                case CASH_RECEIPT:
                    return R.string.cash_receipt;
                case SIGNATURE:
                    return R.string.signature;
                default:
                    return R.string.title_receipt_for_merchant;
            }
        }

        public void bind(TransactionReceipt transactionReceipt) {
            // getType gives the int code that showReceiptType compares and maps.
            showReceiptType(transactionReceipt.getType());
        }
    }
}
