/*
 * Keeps at most one dialog fragment shown by this helper through a FragmentManager, always under
 * the tag "dialog", and remembers it in currentDialog. Showing a new dialog dismisses the tracked
 * one first. When the field is null, the fragment manager is searched by that tag, so a dialog
 * attached before this helper existed is still found and replaced.
 */
package com.telbelia.mpos.helpers;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.MessageDialog;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.List;

/**
 * Dialog helper that allows simple management and display of information dialogs, based on the current fragment manager.
 */
public class DialogHelper {

    private static final String logTag = Log2.shortTagOf(DialogHelper.class);

    private FragmentManager fragmentManager;
    private AppCompatDialogFragment currentDialog;

    public DialogHelper(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        currentDialog = findDialog("dialog");
    }

    private AppCompatDialogFragment findDialog(String tag) {
        return (AppCompatDialogFragment) fragmentManager.findFragmentByTag(tag);
    }

    private void showDialogInternal(AppCompatDialogFragment dialogFragment) {
        try {
            dismissDialog();
            dialogFragment.show(fragmentManager, "dialog");
            currentDialog = dialogFragment;
        } catch (IllegalStateException e) {
            Log2.error(logTag, e.getMessage() + " when showing " + dialogFragment);
            currentDialog = null;
        }
    }

    private boolean hideDialog(AppCompatDialogFragment dialogFragment) {
        if (dialogFragment == null) {
            return false;
        }

        // The dismiss style depends on the tracked dialog's type, not on the argument's: a tracked
        // MessageDialog makes the call tolerate lost state.
        if (currentDialog instanceof MessageDialog) {
            dialogFragment.dismissAllowingStateLoss();
        } else {
            dialogFragment.dismiss();
        }

        // The field is cleared only when the dismissed dialog is the tracked one; false is
        // returned only for null.
        if (dialogFragment == currentDialog) {
            currentDialog = null;
        }

        return true;
    }

    public AppCompatDialogFragment showMessage(String message) {
        return showInfoDialog(null, message);
    }

    public AppCompatDialogFragment showInfoDialog(String title, String message) {
        if (currentDialog == null) {
            currentDialog = findDialog("dialog");
        }

        // An info dialog already on screen is reused by changing only its message, so a new title
        // is ignored in that case.
        if (currentDialog instanceof MessageDialog) {
            ((MessageDialog) currentDialog).setMessage(message);
        } else {
            hideDialog(currentDialog);
            AppCompatDialogFragment dialog = MessageDialog.create(title, message);
            try {
                dialog.show(fragmentManager, "dialog");
                currentDialog = dialog;
            } catch (IllegalStateException e) {
                Log2.error(logTag, e.getMessage() + " when showing " + dialog);
                currentDialog = null;
                // On failure the caller gets the new, never-shown dialog while no dialog stays
                // tracked.
                return dialog;
            }
        }
        return currentDialog;
    }

    public AppCompatDialogFragment showListDialog(String title, List<String> messages) {
        // The messages are joined one per line and shown as an ActionDialog error, not as a
        // MessageDialog.
        return showErrorDialog(title, StringUtils.joinWith(messages, "\n", false));
    }

    public void dismissDialog() {
        hideDialog(currentDialog == null ? findDialog("dialog") : currentDialog);
    }

    public void showDialog(AppCompatDialogFragment dialogFragment) {
        showDialogInternal(dialogFragment);
    }

    public AppCompatDialogFragment getDialog() {
        return currentDialog;
    }

    public AppCompatDialogFragment showErrorDialog(String title, String message) {
        ActionDialog dialog =
                ActionDialog.create(title, message, 0);
        showDialog(dialog);
        return dialog;
    }
}
