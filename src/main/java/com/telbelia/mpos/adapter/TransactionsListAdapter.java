/*
 * Lists transactions as rows showing the reference, a payment method icon, the date, the state,
 * and the amount with a type icon and label. getView reuses a row's tagged ViewHolder or inflates
 * and tags a new one, and ViewHolder.bind runs four update steps. The date, state, type and
 * payment method steps remember what they last drew in holder fields and skip work when the new
 * transaction matches.
 */
package com.telbelia.mpos.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.ui.view.transaction.TransactionViews;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import java.util.Date;
import java.util.List;

import securetrading.mpos.trust.R;

public class TransactionsListAdapter extends ArrayAdapter<Transaction> {

    private final LayoutInflater inflater;

    public TransactionsListAdapter(Activity context, List<Transaction> transactions) {
        super(context, R.layout.transaction_list_item, transactions);
        // The inflater comes from the activity, so rows are inflated with its theme.
        inflater = context.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Transaction transaction = getItem(position);
        if (convertView != null) {
            // Any convertView here is assumed to be a row this adapter inflated, carrying its
            // ViewHolder tag.
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.bind(convertView, transaction);
        } else {
            View layout = inflater.inflate(R.layout.transaction_list_item, parent, false);
            // The new holder binds in its constructor, so the fresh row is returned already
            // filled.
            layout.setTag(new ViewHolder(layout, transaction));
            return layout;
        }
        return convertView;
    }

    static class ViewHolder {

        /**
         * Read once from the app context when the class first loads and shared by all holders; it
         * picks a one-line date and time on tablets and two lines otherwise.
         */
        final static boolean IS_TABLET = SmartPosApp.getContext().getResources().getBoolean(R.bool.isTablet);

        @BindView(R.id.text_amount)
        TextView amountTextView;

        @BindView(R.id.text_date)
        TextView dateTextView;

        @BindView(R.id.text_state)
        TextView stateTextView;

        @BindView(R.id.text_tranction_type)
        TextView transactionTypeTextView;

        @BindView(R.id.text_reference)
        TextView referenceTextView;

        @BindView(R.id.transaction_state_image)
        ImageView viewStateImage;

        @BindView(R.id.transaction_type_image)
        ImageView transactionTypeImage;

        @BindView(R.id.payment_method_image)
        ImageView paymentMethodImage;

        /**
         * Last values drawn into this row, compared on the next bind to skip redrawing; they are 0
         * and null before any bind.
         */
        long dateMillis;
        PaymentMethodEnum paymentMethod;
        XPayTransactionState transactionState;
        XPayTransactionType transactionType;

        public ViewHolder(View view, Transaction transaction) {
            ButterKnife.bind(this, view);
            bind(view, transaction);
        }

        private void updateState(XPayTransactionState state, PaymentMethodEnum paymentMethod) {
            // A null cached state never counts as a match, so a row with no state recorded is
            // redrawn on every bind.
            if (transactionState != null && transactionState == state) {
                return;
            }
            Context context = stateTextView.getContext();
            CharSequence text = TransactionViews.transactionStateText(context, state);
            stateTextView.setText(text);
            viewStateImage.setImageResource(TransactionViews.transactionStateIcon(state));
            transactionState = state;
        }

        private void updateDate(Date date) {
            // Dates are compared to the millisecond, and the date must be non-null.
            if (dateMillis == date.getTime()) {
                return;
            }

            if (IS_TABLET) {
                dateTextView.setText(DisplayFormatter.formatDateAndTime(date, 2));
            } else {
                // On the phone layout a date becomes two lines: the local date, then the time.
                String dateStr = DisplayFormatter.formatLocalDate(date, 2);
                String timeStr = DisplayFormatter.formatTime(date, 2);
                dateTextView.setText(dateStr + "\n" + timeStr);
            }

            dateMillis = date.getTime();
        }

        private void updateAmount(View convertView, Transaction transaction) {
            Context context = amountTextView.getContext();
            CharSequence amount = TransactionViews.amountText(context, transaction);
            // The amount text is set on every bind since it depends on the whole transaction; only
            // the type icon and label are cached by type.
            amountTextView.setText(amount);

            if (transactionType == transaction.getTransactionType()) {
                return;
            }

            int typeImageId = TransactionViews.transactionTypeIcon(transaction.getTransactionType());
            // A zero resource id means no icon; any image the row already shows is cleared.
            if (typeImageId != 0) {
                transactionTypeImage.setImageResource(typeImageId);
            } else {
                transactionTypeImage.setImageDrawable(null);
            }
            transactionTypeTextView.setText(TransactionViews.transactionTypeLabel(transactionTypeTextView.getContext(),
                    transaction.getTransactionType()));

            transactionType = transaction.getTransactionType();
        }

        private void updateReference(View convertView, Transaction transaction) {
            referenceTextView.setText(TransactionViews.referenceText(transaction));

            // The icon changes only when the method differs from the one last drawn, while the
            // reference text is always rewritten.
            if (paymentMethod != transaction.getPaymentMethod()) {
                int payMethodImageId = TransactionViews.paymentMethodIcon(transaction.getPaymentMethod());
                paymentMethodImage.setImageResource(payMethodImageId);
            }
            paymentMethod = transaction.getPaymentMethod();
        }

        public void bind(View convertView, Transaction transaction) {
            // The four steps touch separate views, so their order does not matter.
            updateReference(convertView, transaction);
            updateDate(transaction.getDate());
            updateState(transaction.getState(), transaction.getPaymentMethod());
            updateAmount(convertView, transaction);
        }
    }
}
