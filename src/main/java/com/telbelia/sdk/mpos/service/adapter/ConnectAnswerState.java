/*
 * Holds a single flag for whether a CONNECT has been sent and its answer is still unseen.
 * acceptAnswer clears the flag and returns false for a NACK.
 */
package com.telbelia.sdk.mpos.service.adapter;

import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.ack.ResponseListener;

class ConnectAnswerState {

    private static final String LOG_TAG = Log2.tagOf(ConnectAnswerState.class);

    private boolean answerPending;

    public void setWaitingForAnswer(boolean waiting) {
        answerPending = waiting;
        if (waiting) {
            Log2.debug(LOG_TAG, "Got CONNECT message. Now waiting for answer");
        }
    }

    public boolean isWaitingForAnswer() {
        return answerPending;
    }

    /**
     * Throws IllegalStateException unless a wait is active, so callers check isWaitingForAnswer
     * first.
     */
    public boolean acceptAnswer(byte[] answer) {
        if (!answerPending) {
            throw new IllegalStateException("Not waiting for answer!");
        }
        answerPending = false;
        return !ResponseListener.isNack(answer);
    }
}
