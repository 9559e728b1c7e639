package com.telbelia.mpos.payment.card;

/**
 * State machine for processing Terminal Update after CloseBatch transaction
 */
enum TerminalUpdate {
    /**
     * Starts at INIT. After a close batch only INIT moves on, to ASK_UPDATE or DO_UPDATE.
     */
    INIT, NO_UPDATE, ASK_UPDATE, DO_UPDATE, DOING_UPDATE, UPDATE_DONE
}
