/*
 * Anything that shows a transaction state model together with an already formatted price string.
 */
package com.telbelia.mpos.payment.common;

public interface StateDisplay {

    void updateState(StateLayoutModel model, String formatedPrice);

}
