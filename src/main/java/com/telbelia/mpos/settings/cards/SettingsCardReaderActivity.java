/*
 * Hosts the card reader settings screen and runs a three-step bug report flow through its message
 * handler. showBugReportDialog posts the first message, which adds a dialog fragment. That
 * fragment is given the id of the next step, which adds the report fragment. The report fragment
 * is given the id of the final step, which stores the recipient's contact name and passes the
 * email address and attachment to BugReportMailer.
 */
package com.telbelia.mpos.settings.cards;

import android.os.Bundle;
import android.os.Message;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.logging.BugReportFragment;
import com.telbelia.mpos.logging.BugReportMailer;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.BugReportDialogFragment;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SETTINGS_PAYMENT_CARD)
public class SettingsCardReaderActivity extends BaseActivity implements Refreshable {

    private static final int MSG_OPEN_BUG_REPORT_DIALOG = 131073;
    private static final int MSG_OPEN_BUG_REPORT_FRAGMENT = 131074;
    private static final int MSG_SEND_BUG_REPORT = 131075;

    /**
     * data[0] and data[1] must be strings, what happened and when. For example, {"Crash", "at
     * start"} produces both labelled sections, separated by a blank line.
     */
    private String buildErrorMessage(final Object[] data) {
        String what = (String) data[0];
        String date = (String) data[1];
        return getString(R.string.what_happened) + ":\n" +
                what +
                "\n\n" +
                getString(R.string.when_it_happened) + ":\n" +
                date;
    }

    @Override
    protected Object resolveFragment(final Object savedObject) {
        return savedObject != null ? savedObject : new SettingsCardReaderFragment();
    }

    @Override
    public void showBugReportDialog() {
        // The message is posted instead of being handled here, so the dialog is added later from
        // the handler.
        getMessageHandler().sendEmptyMessage(MSG_OPEN_BUG_REPORT_DIALOG);
    }

    @Override
    public void onHandlerMessage(final Message msg) {
        MessageBusFragment f = null;
        switch (msg.what) {
            case MSG_OPEN_BUG_REPORT_DIALOG:
                f = BugReportDialogFragment.newInstance(MSG_OPEN_BUG_REPORT_FRAGMENT);
                break;
            case MSG_OPEN_BUG_REPORT_FRAGMENT:
                f = BugReportFragment.newInstance(buildErrorMessage((Object[]) msg.obj), MSG_SEND_BUG_REPORT);
                break;
            case MSG_SEND_BUG_REPORT: {
                // msg.obj must be an Object[] whose first element is the recipient. A null
                // recipient ends the flow without sending anything.
                BugReportMailer.BugReportRecipient bugReportRecipient = (BugReportMailer.BugReportRecipient) ((Object[]) msg.obj)[0];
                if (bugReportRecipient == null) return;
                AppPreferences.getInstance().setContactsProfileName(bugReportRecipient.getContactName());
                BugReportMailer.sendBugReport(this, bugReportRecipient.email, null, bugReportRecipient.attachmentUri);
                return;
            }
            default:
                super.onHandlerMessage(msg);
                return;
        }

        // Only the two fragment-opening cases reach this line, because the other cases return
        // earlier.
        addFragment(f);
    }

    @Override
    protected void onSetupState(final Bundle state) {
        super.onSetupState(state);
        onMessage(getMessageHandler().obtainMessage(MSG_OPEN_BUG_REPORT_DIALOG));
        onMessage(getMessageHandler().obtainMessage(MSG_OPEN_BUG_REPORT_FRAGMENT));
        onMessage(getMessageHandler().obtainMessage(MSG_SEND_BUG_REPORT));
    }
}
