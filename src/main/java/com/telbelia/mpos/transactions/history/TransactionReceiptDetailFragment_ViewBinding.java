package com.telbelia.mpos.transactions.history;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.view.ReceiptView;

import securetrading.mpos.trust.R;

/**
 * Fills the fragment's three view fields. The warning is bound as a plain View, so a view of any
 * type with that id is accepted.
 */
public class TransactionReceiptDetailFragment_ViewBinding implements Unbinder
{
    private TransactionReceiptDetailFragment target;

    public TransactionReceiptDetailFragment_ViewBinding(TransactionReceiptDetailFragment target,
            View source)
    {
        this.target = target;
        target.receiptView = Utils.findRequiredViewAsType(source, R.id.receipt, "field 'receiptView'", ReceiptView.class);
        target.receiptTooWideWarning = Utils.findRequiredView(source, R.id.warning_text, "field 'receiptTooWideWarning'");
        target.signatureImage = Utils.findRequiredViewAsType(source, R.id.signature_image, "field 'signatureImage'", ImageView.class);
    }

    @Override
    public void unbind()
    {
        TransactionReceiptDetailFragment target = this.target;
        // A second unbind throws. Nulling the fields means the fragment holds no views after
        // unbinding.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.receiptView = null;
        target.receiptTooWideWarning = null;
        target.signatureImage = null;
    }
}
