/*
 * Converts a cloud DecimalNumber to a BigDecimal with two decimal places by dividing its long
 * value by its precision. A null input throws CloudInvalidParameterException.
 */
package com.telbelia.mpos.cloud.model2;

import android.content.Context;

import com.telbelia.cloud.merchantportal.DecimalNumber;
import com.telbelia.mpos.cloud.exception.CloudException;
import com.telbelia.mpos.cloud.exception.CloudInvalidParameterException;

import java.math.BigDecimal;

class DecimalConverter extends Converter<DecimalNumber, BigDecimal> {

    DecimalConverter(Context context) {
        super(context);
    }

    public BigDecimal convert(DecimalNumber decimalNumber) throws CloudException {
        if (decimalNumber == null) {
            throw new CloudInvalidParameterException("decimalNumber is null");
        }

        // Example: long value 2150 with precision 100 gives 21.50, and 1 over 3 rounds half up to
        // 0.33. A precision of zero makes divide throw ArithmeticException.
        return new BigDecimal(decimalNumber.getLongValue()).divide(new BigDecimal(decimalNumber.getPrecision()), 2, BigDecimal.ROUND_HALF_UP);
    }
}
