/*
 * Length check for basket item-count text, used both as a dialog number validator and as a decimal
 * input field validator: input longer than a limit from resources yields an empty string, anything
 * else yields null. The object can also travel through a Parcel.
 */
package com.telbelia.mpos.checkout;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.ui.dialog.NumberValidator;
import com.telbelia.mpos.ui.view.decimal_input.DecimalInputEditText;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

class BasketLengthFilter implements NumberValidator, DecimalInputEditText.InputValidator {

    /**
     * Read once when the class loads, so the application context must already be available by
     * then.
     */
    private static final int maxLength = SmartPosApp.getContext().getResources()
            .getInteger(R.integer.max_item_count_in_basket_string_length);

    private final boolean enforceLimit;

    BasketLengthFilter(boolean enforceLimit) {
        this.enforceLimit = enforceLimit;
    }

    @Override
    public CharSequence formatInput(Context context, CharSequence input) {
        // With a limit of N, input of N+1 characters yields "" and input of exactly N characters
        // yields null.
        if (input.length() > maxLength) {
            return "";
        }
        return null;
    }

    @Override
    public CharSequence getValidationError(Context context, boolean negativeValuesAllowed, BigDecimal value) {
        return null;
    }

    @Override
    public CharSequence validate(DecimalInputEditText view, CharSequence valueToCheck) {
        return formatInput(view.getContext(), valueToCheck);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as 1 or 0; createFromParcel reads any nonzero value back as true.
        dest.writeInt(enforceLimit ? 1 : 0);
    }

    public static final Parcelable.Creator<BasketLengthFilter> CREATOR = new Parcelable.Creator<BasketLengthFilter>() {
        public BasketLengthFilter createFromParcel(Parcel in) {
            return new BasketLengthFilter(in.readInt() != 0);
        }

        public BasketLengthFilter[] newArray(int size) {
            return new BasketLengthFilter[size];
        }
    };
}
