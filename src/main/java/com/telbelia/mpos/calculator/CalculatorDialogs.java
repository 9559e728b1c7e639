/*
 * Builds the calculator's dialogs. These are a non-cancelable currency picker that reports the
 * chosen currency back to a CalculatorScreen, a yes/no builder for repeating a QR payment, and two
 * price warnings shown through the activity. The picker is only created, so callers must show it
 * themselves, while the warnings are shown at once.
 */
package com.telbelia.mpos.calculator;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.telbelia.mpos.adapter.ColoredListAdapter;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.util.List;

import securetrading.mpos.trust.R;

public class CalculatorDialogs {

    /**
     * The list rows and the click index both follow the order of currencies, so that list must
     * stay the same while the dialog is open.
     */
    static AlertDialog showCurrencyDialog(final BaseActivity activity, final CalculatorScreen screen, final List<XPayCurrency> currencies) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.select_currency));

        ColoredListAdapter currencyAdapter =
                new ColoredListAdapter(activity, currencies, new ColoredListAdapter.ItemTextFormatter<XPayCurrency>() {
                    @Override
                    public String format(XPayCurrency object, int position) {
                        return object.toString();
                    }
                });
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position, so 1 picks the second currency in the list.
                XPayCurrency selectedCurrency = currencies.get(which);
                screen.selectCurrency(selectedCurrency);
            }
        };
        builder.setAdapter(currencyAdapter, listener);
        // Back and outside taps do not close it, so the dialog goes away only when a row is
        // tapped, which forces a currency choice.
        builder.setCancelable(false);
        return builder.create();
    }


    /**
     * Returns the builder unbuilt so callers can add to it. The two ids are passed to the positive
     * and negative buttons alongside the yes and no labels.
     */
    public static ActionDialog.MessageDialogBuilder createRepeatPaymentDialog(BaseActivity activity, int yesButtonRes, int noButtonRes) {
        return new ActionDialog.MessageDialogBuilder()
                .setTitle(activity.getString(R.string.dialog_title_qr_payment_repeat))
                .setMessage(activity.getString(R.string.dialog_message_qr_payment_repeat))
                .setPositiveButton(R.string.yes, yesButtonRes)
                .setNegativeButton(R.string.no, noButtonRes);
    }

    static void showInvalidPriceDialog(BaseActivity activity) {
        activity.showDialog(ActionDialog.create(
                activity.getString(R.string.dialog_warning_title),
                activity.getString(R.string.dialog_warning_price_invalid),
                0));
    }

    static void showPriceTooBigDialog(BaseActivity activity) {
        activity.showDialog(ActionDialog.create(
                activity.getString(R.string.dialog_warning_title),
                activity.getString(R.string.dialog_warning_price_too_big, DisplayFormatter.formatSampleNumber()),
                0));
    }

}
