/*
 * Decides whether a terminal update should run, be asked about, or be skipped, and builds the
 * dialog that asks to close the batch for it. resolveUpdateAction consults TerminalUpdateTracker
 * first and the app preference read by isBatchClosable second.
 */
package com.telbelia.mpos.ui.helper;

import android.content.res.Resources;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.util.TerminalUpdateTracker;

import securetrading.mpos.trust.R;

public class CloseBathUpdateHelper {

    public enum UpdateAction {ASK, UPDATE, NOTHING}

    public static AppCompatDialogFragment buildCloseBatchDialog(Resources resources, int image, int tint) {
        return ActionDialog.create(resources.getString(R.string.update), resources.getString(R.string.terminal_update_close_batch), 0, image,
                tint, R.string.terminal_update_close_batch_now, R.string.terminal_update_close_batch_not_now);
    }

    public static UpdateAction resolveUpdateAction(String terminalId) {
        // Takes precedence over the preference: a terminal already updated today gives NOTHING;
        // otherwise the preference being true gives UPDATE, and false gives ASK.
        if (TerminalUpdateTracker.getInstance().wasUpdatedToday(terminalId)) {
            return UpdateAction.NOTHING;
        }

        if (isBatchClosable()) {
            return UpdateAction.UPDATE;
        }

        return UpdateAction.ASK;
    }

    public static boolean isBatchClosable() {
        return AppPreferences.getInstance().isCloseBatchTerminalUpdate();
    }
}
