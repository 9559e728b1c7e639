/*
 * Checks a typed variable symbol, and optionally a repeated entry of it, returning a
 * VariableSymbolValidity with a state and a localized message.
 */
package com.telbelia.mpos.overview;

import android.content.Context;
import android.text.TextUtils;

import com.telbelia.mpos.overview.VariableSymbolValidity.VariableSymbolValidityEnum;

import securetrading.mpos.trust.R;

class VariableSymbolValidator {

    private final boolean required;
    private final int symbolLength;
    private final int maxLength;
    private final Context context;

    VariableSymbolValidator(Context context, int symbolLength, int maxLength) {
        this.context = context;
        // A positive symbolLength makes the field mandatory, and symbolLength also acts as the
        // minimum length.
        this.required = symbolLength > 0;
        this.symbolLength = symbolLength;
        this.maxLength = maxLength;
    }

    /**
     * Checks run in order and the first failure wins: empty input, exact length when symbolLength
     * equals maxLength, minimum length, then a match against repeatedSymbol. With symbolLength 4,
     * the input 123 fails as wrong length if maxLength is 4, and as too short if maxLength is 10.
     * maxLength is used only in that equality test.
     */
    VariableSymbolValidity validate(CharSequence currentVariableSymbol, CharSequence repeatedSymbol) {
        int currentLength = currentVariableSymbol.length();

        if (currentLength == 0) {
            if (required) {
                return new VariableSymbolValidity(VariableSymbolValidityEnum.WRONG_FORMAT, context.getString(R.string
                        .required_field));
            }
            return new VariableSymbolValidity(VariableSymbolValidityEnum.VALID, null);
        }

        // When both lengths are 0, any non-empty input fails here.
        if (symbolLength == maxLength && symbolLength != currentVariableSymbol.length()) {
            return new VariableSymbolValidity(VariableSymbolValidityEnum.WRONG_FORMAT, context.getString(R.string
                    .variable_symbol_wrong_length, symbolLength));
        }

        if (currentVariableSymbol.length() < symbolLength) {
            return new VariableSymbolValidity(VariableSymbolValidityEnum.WRONG_FORMAT, context.getString(R.string
                    .variable_symbol_too_short, symbolLength));
        }


        // A null repeatedSymbol skips the match check. An empty one still gives SYMBOLS_MISHMASH,
        // but with a null message.
        if (repeatedSymbol != null) {
            boolean valid = TextUtils.equals(repeatedSymbol, currentVariableSymbol);
            String errorMessage = null;

            if (!valid && repeatedSymbol.length() != 0) {
                errorMessage = context.getString(R.string.variable_symbols_do_not_match);
            }


            return new VariableSymbolValidity(valid ? VariableSymbolValidityEnum.VALID : VariableSymbolValidityEnum
                    .SYMBOLS_MISHMASH, errorMessage);
        }
        return new VariableSymbolValidity(VariableSymbolValidityEnum.VALID, null);
    }
}
