package com.telbelia.mpos.payment.card;

/**
 * Event used to communicate actions of card terminal update
 */
class TerminalUpdateEvent {
    /**
     * Carries one TerminalUpdate state and never changes after construction.
     */
    private final TerminalUpdate state;

    TerminalUpdateEvent(TerminalUpdate state) { this.state = state; }

    public TerminalUpdate getState() {
        return state;
    }

    @Override
    public String toString() {
        return "TerminalUpdateEvent{" + state + "}";
    }
}
