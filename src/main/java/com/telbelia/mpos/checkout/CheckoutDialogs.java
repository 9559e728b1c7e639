/*
 * Static factories for the checkout's dialogs: an article detail fragment, a yes/no warning before
 * leaving checkout, and a numeric quantity prompt. The caller chooses the integer action codes
 * that the buttons are wired to.
 */
package com.telbelia.mpos.checkout;

import android.content.Context;
import android.view.Gravity;

import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.NumberInputDialog;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

final class CheckoutDialogs {

  static ArticleItemDetailDialogFragment createDetailDialog(GoodsItem articleItem) {
    return ArticleItemDetailDialogFragment.newInstance(articleItem);
  }

  /**
   * The yes button carries the caller's action code and the no button carries -1.
   */
  static ActionDialog createLeaveDialog(Context context, final int positiveAction) {
    return new ActionDialog.MessageDialogBuilder()
        .setTitle(context.getString(R.string.dialog_warning_title))
        .setMessage(context.getString(R.string.leave_checkout_message))
        .setPositiveButton(R.string.yes, positiveAction)
        .setNegativeButton(R.string.no, -1)
        .create();
  }

  /**
   * Creates a numeric input dialog for the quantity of the given {@link GoodsItem}, pre-filled with the
   * current value unless it is zero.
   */
  static NumberInputDialog createQuantityDialog(Context context, GoodsItem item, int positiveDecimalPlaces,
      boolean allowNegative, int positiveAction, int negativeAction, BigDecimal currentValue) {
    // Uses compareTo rather than equals, so 0, 0.0 and 0.00 all leave the field empty; a null
    // currentValue throws here. The article's measurement unit fills the suffix and the
    // subheadline. positiveDecimalPlaces is passed as the input type, BasketLengthFilter validates
    // what is typed and allows negatives only when requested, and the article is attached as the
    // result parcelable under key -1.
    return new NumberInputDialog.NominalInputDialogBuilder().setCurrentValue(
        BigDecimal.ZERO.compareTo(currentValue) == 0 ? null : currentValue)
        .setTitle(context.getString(R.string.select_quantity_title))
        .setEditTextSuffix(item.getMeasurementUnit().getShortText())
        .setSubHeadline(context.getString(R.string.select_quantity,
                                          item.getTextNormalized(),
                                          item.getMeasurementUnit().getLongText()))
        .setInputAlign(Gravity.END)
        .setNumberValidator(new BasketLengthFilter(allowNegative))
        .setAllowNegative(allowNegative)
        .setInputType(positiveDecimalPlaces)
        .setPositiveText(android.R.string.ok)
        .setNegativeText(android.R.string.cancel)
        .setPositiveAction(positiveAction)
        .setResultParcelable(-1, item)
        .setNegativeAction(negativeAction)
        .create();
  }
}
