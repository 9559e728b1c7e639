/*
 * A StateDisplay that can also show a free-text message.
 */
package com.telbelia.mpos.payment.common;

public interface MessageDisplay extends StateDisplay {
    void setMessage(CharSequence msg);
}
