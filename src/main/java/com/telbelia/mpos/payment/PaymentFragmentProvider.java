/*
 * Supplies the MessageBusFragment a payment option shows.
 */
package com.telbelia.mpos.payment;

import com.telbelia.mpos.ui.fragment.MessageBusFragment;

public interface PaymentFragmentProvider {

    MessageBusFragment getFragment();
}
