/*
 * Connects the return-amount text view and the confirm and cancel buttons of
 * NegativeTransactionOverviewFragment's layout to the fragment. Both button clicks go to its
 * onClick through ButterKnife's debouncing listener, which ignores rapid repeated clicks. unbind
 * releases every reference and listener and may run only once; a second call throws
 * IllegalStateException.
 */
package com.telbelia.mpos.payment.cash;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class NegativeTransactionOverviewFragment_ViewBinding implements Unbinder {

    private NegativeTransactionOverviewFragment target;

    private View cancelButton;
    private View confirmButton;

    public NegativeTransactionOverviewFragment_ViewBinding( NegativeTransactionOverviewFragment target, View source ) {
        this.target = target;

        // findRequiredView fails with the quoted description if the id is missing, so the layout
        // must contain all three views.
        target.amountToReturn = Utils.findRequiredViewAsType( source, R.id.return_amount_text, "field 'amountToReturn'", TextView.class );
        confirmButton = Utils.findRequiredView( source, R.id.btn_confirm, "method 'onClick'" );
        confirmButton.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick( View clicked ) {
                target.onClick( clicked );
            }
        } );
        cancelButton = Utils.findRequiredView( source, R.id.btn_cancel, "method 'onClick'" );
        cancelButton.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick( View clicked ) {
                target.onClick( clicked );
            }
        } );
    }

    @Override
    public void unbind() {
        NegativeTransactionOverviewFragment target = this.target;
        if ( target == null ) {
            throw new IllegalStateException( "Bindings already cleared." );
        }
        // Clearing target first marks the binding as released, which is what the check above tests
        // on a later call.
        this.target = null;

        target.amountToReturn = null;

        confirmButton.setOnClickListener( null );
        confirmButton = null;
        cancelButton.setOnClickListener( null );
        cancelButton = null;
    }
}
