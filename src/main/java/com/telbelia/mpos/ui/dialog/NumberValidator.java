package com.telbelia.mpos.ui.dialog;

import android.content.Context;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * Parcelable so NumberInputDialog can read it back from a Bundle with getParcelable.
 * getValidationError also learns whether the amount matches an excluded value.
 */
public interface NumberValidator extends Parcelable {

    /**
     * Apply a format to the current input amount
     *
     * @param context for resource lookup
     * @return CharSequence to be handled by input, return null if no change desired
     */
    CharSequence formatInput(Context context, CharSequence currentInput);

    /**
     * Validate the current amount
     *
     * @param context for resource lookup
     * @return error message to be shown to user, no changes to input are made, return null if no error
     */
    CharSequence getValidationError(Context context, boolean isExcludedValue, BigDecimal currentAmount);
}
