/*
 * Binds the views of ReverseFragment's inflated layout to its fields and hooks its two buttons to
 * onConfirm and onCancel; unbind undoes all of this exactly once.
 */
package com.telbelia.mpos.reversal;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class ReverseFragment_ViewBinding implements Unbinder {
    private ReverseFragment target;

    private View confirmButtonView;
    private View cancelButtonView;
    public ReverseFragment_ViewBinding(final ReverseFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is missing from the layout, and the description string
        // names the affected field and method in that error.
        confirmButtonView = view = Utils.findRequiredView(source, R.id.btn_confirm, "field 'confirmButton' and method 'onConfirm'");
        target.confirmButton = Utils.castView(view, R.id.btn_confirm, "field 'confirmButton'", Button.class);
        // DebouncingOnClickListener drops clicks that arrive right after another one, so a double
        // tap does not call onConfirm twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onConfirm();
            }
        });
        target.transactionId = Utils.findRequiredViewAsType(source, R.id.edit_text_transaction_id, "field 'transactionId'", TextView.class);
        target.transactionAmount = Utils.findRequiredViewAsType(source, R.id.edit_text_transaction_amount, "field 'transactionAmount'", TextView.class);
        target.wholeScreen = Utils.findRequiredView(source, R.id.layout_overview, "field 'wholeScreen'");
        target.noTrxWarningText = Utils.findRequiredView(source, R.id.warning_text, "field 'noTrxWarningText'");
        // The cancel button only has a click handler, so its view is kept here for unbind but is
        // not stored in the fragment.
        cancelButtonView = view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancel'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onCancel();
            }
        });
    }

    public void unbind() {
        ReverseFragment target = this.target;
        // A second unbind throws, because target is cleared just below.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.confirmButton = null;
        target.transactionId = null;
        target.transactionAmount = null;
        target.wholeScreen = null;
        target.noTrxWarningText = null;

        confirmButtonView.setOnClickListener(null);
        confirmButtonView = null;
        cancelButtonView.setOnClickListener(null);
        cancelButtonView = null;

    }
}
