/*
 * Asks the user to confirm a card step with a message and yes/no buttons. The factory stores the
 * message, two result ids, a state model and an amount text in the arguments. onViewCreated()
 * shows the message, and each button hands its stored id straight to the activity with
 * XPayConfirmationType.CARD.
 */
package com.telbelia.mpos.payment.card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.telbelia.mpos.payment.common.AbstrStateLayoutFragment;
import com.telbelia.mpos.payment.common.StateLayoutModel;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationType;

import securetrading.mpos.trust.R;

public class ConfirmationCardFragment extends AbstrStateLayoutFragment {

    @BindView(R.id.message)
    TextView message;

    static ConfirmationCardFragment newInstance(CharSequence confirmationRequestMessage, StateLayoutModel state, CharSequence amountText,
                                                int yesId, int noId) {
        ConfirmationCardFragment instance = new ConfirmationCardFragment();
        Bundle args = new Bundle();
        args.putCharSequence("msg", confirmationRequestMessage);
        args.putInt("yes", yesId);
        args.putInt("no", noId);
        args.putParcelable("state", state);
        args.putCharSequence("amount", amountText);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Expects the arguments set by newInstance(); a null message leaves the text empty.
        message.setText(getArguments().getCharSequence("msg"));
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_icmp_confirm, container, false);
    }

    @OnClick({R.id.btn_yes, R.id.btn_no})
    public void onClick(View v) {
        // Neither path shows a confirmation dialog. The choice is reported with a single
        // deliverResult() call carrying the yes or no id.
        ResultCallback callback = getBaseActivity();
        switch (v.getId()) {
            case R.id.btn_yes:
                callback.deliverResult(getArguments().getInt("yes"), XPayConfirmationType.CARD);
                break;
            case R.id.btn_no:
                callback.deliverResult(getArguments().getInt("no"), XPayConfirmationType.CARD);
                break;
            default:
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
