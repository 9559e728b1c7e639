package com.telbelia.mpos.settings.cards;

/**
 * Implemented by SettingsCardReaderActivity, whose showBugReportDialog() queues the bug report dialog.
 */
interface Refreshable {

    void showBugReportDialog();
}
