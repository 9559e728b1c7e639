/*
 * Shows the final receipt screen of a payment, where the user pages through one or more receipts
 * and picks send, print, repeat or the state line. The arguments carry the receipts and an integer
 * result code for each button. onClick only forwards the matching code to the base activity's
 * ResultCallback, which decides what follows. Swiping pages moves the bullet indicator, reports
 * the shown receipt to the PaymentView host and toggles the too-wide warning. The attaching
 * context must implement PaymentView.
 */
package com.telbelia.mpos.payment.card;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import com.telbelia.mpos.adapter.ReceiptPagerAdapter;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.payment.common.AbstrStateLayoutFragment;
import com.telbelia.mpos.payment.common.StateLayoutModel;
import com.telbelia.mpos.ui.activity.PaymentView;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.wizard.BulletsLayout;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

public class ReceiptFragment extends AbstrStateLayoutFragment {

    @BindView(R.id.btn_send_receipt)
    Button send;

    @BindView(R.id.btn_print_receipt)
    Button print;

    @BindView(R.id.receipt_pager)
    ViewPager receiptViewPager;

    @BindView(R.id.warning_text)
    View receiptTooWideWarning;

    @BindView(R.id.btn_payment_repeat)
    View repeatPaymentButton;

    @BindView(R.id.bullets)
    BulletsLayout bulletsLayout;

    PaymentView host;
    ReceiptPagerAdapter pagerAdapter;

    /**
     * The list is copied into an ArrayList because the Bundle stores parcelable lists only in that
     * form; each result code is stored under the key that onClick reads back.
     */
    public static ReceiptFragment newInstance(final List<TransactionReceipt> receipts,
                                             final ReceiptTypeEnum receiptType,
                                             final StateLayoutModel stateLayoutModel,
                                             final CharSequence amount,
                                             final boolean hideSendButton,
                                             final int sendResult,
                                             final int printResult,
                                             final int repeatResult,
                                             final int stateLayoutResult) {
        ReceiptFragment fragment = new ReceiptFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("receipts", new ArrayList<>(receipts));
        args.putSerializable("type", receiptType);
        args.putBoolean("sendHidden", hideSendButton);
        args.putInt("send", sendResult);
        args.putInt("print", printResult);
        args.putInt("repeat", repeatResult);
        args.putInt("stateLayout", stateLayoutResult);
        args.putParcelable("state", stateLayoutModel);
        args.putCharSequence("amount", amount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Attaching to a context that is not a PaymentView throws ClassCastException.
        this.host = (PaymentView) context;
    }

    @Override
    protected View createView(final LayoutInflater inflater,
                              final ViewGroup container,
                              final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_icmp_receipt, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        List<TransactionReceipt> receipts = getArguments().getParcelableArrayList("receipts");

        // The adapter uses the activity's fragment manager to host the receipt pages.
        pagerAdapter = new ReceiptPagerAdapter(getActivity().getSupportFragmentManager(), receipts);
        // Bullets appear only for two or more receipts; e.g. three receipts show three bullets
        // with the first selected.
        if (receipts.size() > 1) {
            bulletsLayout.setVisibility(View.VISIBLE);
            bulletsLayout.setBullets(receipts.size(), 0);
        }
        receiptViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                bulletsLayout.setBullets(receipts.size(), position);
                // Only page changes reach the host here; the first receipt is not reported by this
                // code.
                host.showReceipt(receipts.get(position));
                receiptTooWideWarning.setVisibility(receipts.get(position).isTooLong() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        receiptViewPager.setAdapter(pagerAdapter);
        // Sets the warning for the first page; an empty receipts list throws here.
        receiptTooWideWarning.setVisibility(receipts.get(0).isTooLong() ? View.VISIBLE : View.GONE);

        int sendButtonVisibility = getArguments().getBoolean("sendHidden") ? View.GONE : View.VISIBLE;
        send.setVisibility(sendButtonVisibility);
        // Without a configured printer, the print button keeps the visibility set by the layout.
        if (AppPreferences.getInstance().isPrinterConfigured()) {
            print.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStateChanged(final StateLayoutModel stateLayoutModel, final String title) {
        // Only the repeat button follows state changes here; the title is ignored.
        repeatPaymentButton.setVisibility(stateLayoutModel.getRepeatVisibility());
    }

    @OnClick({R.id.btn_send_receipt, R.id.btn_print_receipt, R.id.layout_state, R.id.btn_payment_repeat})
    public void onClick(final View view) {
        // Buttons are matched by identity with the bound fields, and the repeat button by its id;
        // each branch delivers the code stored under its key in newInstance.
        ResultCallback resultCallback = getBaseActivity();
        if (view == send) {
            resultCallback.deliverResult(getArguments().getInt("send"));
        } else if (view == print) {
            resultCallback.deliverResult(getArguments().getInt("print"));
        } else if (view == stateLine) {
            resultCallback.deliverResult(getArguments().getInt("stateLayout"));
        } else if (view.getId() == R.id.btn_payment_repeat) {
            resultCallback.deliverResult(getArguments().getInt("repeat"));
        }
    }
}
