package com.telbelia.mpos.payment.common;

/**
 * Asks the payment screen to show a message with a state layout. The bus is shared, so only the
 * fragment whose identity hash equals targetHash acts on it.
 */
public class ShowMessageEvent {

    public final int targetHash;
    public final CharSequence text;
    public final StateLayoutModel model;

    public ShowMessageEvent(int targetHash, CharSequence text, StateLayoutModel model) {
        this.targetHash = targetHash;
        this.text = text;
        this.model = model;
    }

    @Override
    public String toString() {
        return "ShowMessageEvent{" + text + "}";
    }
}
