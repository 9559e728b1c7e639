/*
 * Each method returns a dialog builder whose message comes from string resources; showing the
 * dialog is left to the caller. The progress, blocked and not-blocked dialogs are delegated to
 * DeviceBlockChecker, while the error, empty-result, no-network and failed dialogs implement
 * PaymentDialogs. Of the three ints given at construction, warningCode becomes the link action of
 * the failed dialog. The other two go only to the blocked dialog.
 */
package com.telbelia.mpos.overview;

import android.content.Context;

import com.telbelia.mpos.dashboard.DefaultDialogProvider;
import com.telbelia.mpos.helpers.DeviceBlockChecker;
import com.telbelia.mpos.payment.PaymentHandler.PaymentDialogs;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.DialogBuilder;
import com.telbelia.mpos.ui.dialog.LinkDialog;
import com.telbelia.mpos.ui.dialog.MessageDialog;

import securetrading.mpos.trust.R;

/**
 * Builds the dialogs for the overview screen and the payment flow. The action codes are
 * fixed at construction.
 */
class OverviewDialogFactory extends DefaultDialogProvider implements PaymentDialogs {

  /**
   * Used only by getFailedDialog as the link action.
   */
  private final int warningCode;
  private final int cancelAction;
  private final int notifyAction;

  OverviewDialogFactory(int warningCode, int cancelAction, int notifyAction) {
    this.warningCode = warningCode;
    this.cancelAction = cancelAction;
    this.notifyAction = notifyAction;
  }

  /**
   * Not part of PaymentDialogs; the overview screen uses it directly.
   */
  MessageDialog.Builder createProgressDialog(Context context) {
    return DeviceBlockChecker.createProgressDialog(context);
  }

  @Override
  public DialogBuilder getBlockedDialog(Context context) {
    // cancelAction and notifyAction are passed through unchanged to the blocked dialog.
    return DeviceBlockChecker.createBlockedDialog(context, cancelAction, notifyAction);
  }

  @Override
  public DialogBuilder getErrorDialog(Context context) {
    // Generic error shown when the payment cannot go on.
    String message = context.getString(R.string.error_occurred_payment_cannot_continue);
    return new ActionDialog.MessageDialogBuilder().setMessage(message);
  }

  @Override
  public DialogBuilder getEmptyResultDialog(Context context) {
    // An empty result is reported with the service-unavailable message.
    String message = context.getString(R.string.dialog_warning_service_unavailable);
    return new ActionDialog.MessageDialogBuilder().setMessage(message);
  }

  @Override
  public DialogBuilder getNoNetworkDialog(Context context) {
    String message = context.getString(R.string.no_network_available);
    return new ActionDialog.MessageDialogBuilder().setMessage(message);
  }

  @Override
  public DialogBuilder getFailedDialog(Context context) {
    String message = context.getString(R.string.warning_message_wrong_credentials);
    // The only dialog here with a link; the link action is the stored warningCode.
    LinkDialog.WarningDialogBuilder builder = new LinkDialog.WarningDialogBuilder();
    builder.setMessage(message);
    builder.setLinkAction(warningCode);
    return builder;
  }

  DialogBuilder createVariableSymbolMismatchDialog(Context context) {
    // Two messages are joined with one space into a single text.
    String message = context.getString(R.string.variable_symbols_do_not_match)
        + " " + context.getString(R.string.variable_symbols_write_again);
    return new ActionDialog.MessageDialogBuilder().setMessage(message);
  }

  DialogBuilder createSelectAccountDialog(Context context) {
    String message = context.getString(R.string.select_account);
    return new ActionDialog.MessageDialogBuilder().setMessage(message);
  }

  DialogBuilder createNotBlockedDialog(Context context) {
    // Delegates entirely to DeviceBlockChecker, with no action codes.
    return DeviceBlockChecker.createNotBlockedDialog(context);
  }
}
