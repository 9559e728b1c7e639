/*
 * Final-state payment screen: the base state line and price, plus a message, a repeat button and a
 * block of unknown-state buttons whose visibility comes from the model. Taps on the state line or
 * on any of three buttons become int result codes, taken from the arguments set in newInstance,
 * and are delivered to the host activity through ResultCallback. The message survives recreation
 * through saved state.
 */
package com.telbelia.mpos.payment.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.sdk.mpos.util.Log2;

import securetrading.mpos.trust.R;

public class TransactionStateFragment extends AbstrStateLayoutFragment implements MessageDisplay {
    private static final String TAG = Log2.shortTagOf(TransactionStateFragment.class);
    /**
     * May be set before the view exists; it is kept here and applied in onViewCreated.
     */
    private CharSequence message;
    @BindView(R.id.btn_payment_repeat)
    View repeatPaymentButton;
    @BindView(R.id.message)
    TextView messageView;
    @BindView(R.id.unknown_state_buttons_layout)
    View unknownStateButtons;

    public static TransactionStateFragment newInstance(StateLayoutModel model, CharSequence amount, int finalState,
                                                       int repeatPager, int contactsPager, int duplicateReceiptPager) {
        TransactionStateFragment f = new TransactionStateFragment();
        Bundle extras = new Bundle();
        extras.putParcelable("state", model);
        extras.putCharSequence("amount", amount);
        extras.putInt("finalState", finalState);
        extras.putInt("repeat", repeatPager);
        extras.putInt("contacts", contactsPager);
        extras.putInt("receiptDuplicate", duplicateReceiptPager);
        f.setArguments(extras);
        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A message set directly takes precedence over the saved one.
        if (message == null && savedInstanceState != null) {
            message = savedInstanceState.getCharSequence("message");
        }
        messageView.setText(message);
    }

    @Override
    protected void onStateChanged(StateLayoutModel model, String amount) {
        // onStateChanged is only called when the base views are bound, so these fields are
        // non-null here.
        unknownStateButtons.setVisibility(model.getUnknownVisibility());
        repeatPaymentButton.setVisibility(model.getRepeatVisibility());
    }

    @Override
    public void setMessage(CharSequence msg) {
        this.message = msg;
        // A null view means the view is not created yet; onViewCreated applies the stored message
        // later.
        if (messageView != null) {
            messageView.setText(msg);
        }
        Log2.verbose(TAG, "Message set to '" + this.message + "'");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_icmp_final, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("message", message);
    }

    @OnClick({R.id.layout_state, R.id.btn_payment_repeat, R.id.show_contacts_btn, R.id.receipt_duplicate_btn})
    public void onClick(View v) {
        ResultCallback resultCallback = getBaseActivity();
        // Compared by reference, because stateLine is the base class's bound layout_state view.
        if (v == stateLine) {
            resultCallback.deliverResult(getArguments().getInt("finalState"));
            return;
        }

        // Each button sends its own argument code; for example, receipt_duplicate_btn sends the
        // duplicateReceiptPager value stored under "receiptDuplicate". Any other id sends nothing.
        switch (v.getId()) {
            case R.id.btn_payment_repeat:
                resultCallback.deliverResult(getArguments().getInt("repeat"));
                break;
            case R.id.receipt_duplicate_btn:
                resultCallback.deliverResult(getArguments().getInt("receiptDuplicate"));
                break;
            case R.id.show_contacts_btn:
                resultCallback.deliverResult(getArguments().getInt("contacts"));
                break;
        }
    }
}
