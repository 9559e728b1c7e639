package com.telbelia.mpos.core;

/**
 * Stores status of asking for WRITE_EXTERNAL_STORAGE permission.
 */
public enum WritePermissionAskingStatus {

    /**
     * NOT_ASKED_YET is the state before any permission request has been made.
     */
    NOT_ASKED_YET,
    PERMISSION_GRANTED,
    PERMISSION_REJECTED;
}
