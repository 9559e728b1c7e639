/*
 * Immutable title, summary and action for a notice row. DashboardModel puts the account name in
 * the title and the portal login in the summary.
 */
package com.telbelia.mpos.dashboard;

class NoticeItem {

    private final CharSequence title;
    private final CharSequence summary;
    private final Runnable action;

    public NoticeItem(CharSequence title, CharSequence summary, Runnable action) {
        this.title = title;
        this.summary = summary;
        this.action = action;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getSummary() {
        return summary;
    }

    /**
     * Runs the action given at construction, once per call.
     */
    public void run() {
        action.run();
    }
}
