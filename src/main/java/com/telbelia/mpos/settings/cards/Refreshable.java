package com.telbelia.mpos.settings.cards;

/**
 * Implemented by SettingsCardReaderActivity, whose refresh() queues the bug report dialog.
 */
interface Refreshable {

    void refresh();
}
