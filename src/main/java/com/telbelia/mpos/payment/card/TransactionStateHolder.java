/*
 * Wraps one immutable XPayTransactionState; toString renders it as TransactionState{STATE} for
 * logging.
 */
package com.telbelia.mpos.payment.card;

import com.telbelia.sdk.mpos.XPayTransactionState;

class TransactionStateHolder {

    final XPayTransactionState state;

    TransactionStateHolder(XPayTransactionState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "TransactionState{" + state + "}";
    }
}
