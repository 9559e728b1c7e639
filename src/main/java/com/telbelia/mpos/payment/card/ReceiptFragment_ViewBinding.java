/*
 * Binds the views of ReceiptFragment by id and attaches a click listener to the send, print,
 * repeat and state-layout views, each forwarding the click to ReceiptFragment.onClick. The state
 * layout gets only a listener, no field of its own here. Each clickable view is also kept in its
 * own field so unbind can detach its listener later. unbind nulls the fragment's fields, removes
 * the four listeners and then lets the parent binding unbind; a second call fails.
 */
package com.telbelia.mpos.payment.card;

import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbelia.mpos.payment.common.AbstrStateLayoutFragment_ViewBinding;
import com.telbelia.mpos.wizard.BulletsLayout;

import securetrading.mpos.trust.R;

public class ReceiptFragment_ViewBinding extends AbstrStateLayoutFragment_ViewBinding {
    private ReceiptFragment target;

    /**
     * These references exist only so unbind can remove the listeners.
     */
    private View sendView;
    private View printView;
    private View repeatView;
    private View stateLayoutView;

    public ReceiptFragment_ViewBinding(final ReceiptFragment target, View source) {
        super(target, source);

        this.target = target;

        View view;
        // The description text appears in the error raised when the id is missing from the layout.
        view = Utils.findRequiredView(source, R.id.btn_send_receipt, "field 'send' and method 'onClick'");
        target.send = Utils.castView(view, R.id.btn_send_receipt, "field 'send'", Button.class);
        sendView = view;
        // The debouncing listener suppresses rapid repeat clicks, so one tap delivers one result
        // code.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_print_receipt, "field 'print' and method 'onClick'");
        target.print = Utils.castView(view, R.id.btn_print_receipt, "field 'print'", Button.class);
        printView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        target.receiptViewPager = Utils.findRequiredViewAsType(source, R.id.receipt_pager, "field 'receiptViewPager'", ViewPager.class);
        target.receiptTooWideWarning = Utils.findRequiredView(source, R.id.warning_text, "field 'receiptTooWideWarning'");
        view = Utils.findRequiredView(source, R.id.btn_payment_repeat, "field 'repeatPaymentButton' and method 'onClick'");
        target.repeatPaymentButton = view;
        repeatView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        target.bulletsLayout = Utils.findRequiredViewAsType(source, R.id.bullets, "field 'bulletsLayout'", BulletsLayout.class);
        // Only a click handler is bound for the state layout, and onClick compares the clicked
        // view with the fragment's stateLine.
        view = Utils.findRequiredView(source, R.id.layout_state, "method 'onClick'");
        stateLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        ReceiptFragment target = this.target;
        // Clearing the target first makes a repeated unbind fail instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.send = null;
        target.print = null;
        target.receiptViewPager = null;
        target.receiptTooWideWarning = null;
        target.repeatPaymentButton = null;
        target.bulletsLayout = null;

        // Each listener captures the fragment, so it is removed to keep the views from holding the
        // fragment after unbind.
        sendView.setOnClickListener(null);
        sendView = null;
        printView.setOnClickListener(null);
        printView = null;
        repeatView.setOnClickListener(null);
        repeatView = null;
        stateLayoutView.setOnClickListener(null);
        stateLayoutView = null;

        super.unbind();
    }
}
