package com.telbelia.mpos.allocation;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * This class ensures that VAT Amount is rounded to 4th decimal place
 */
public class RoundedAmount extends DiscountAllocator {

    /**
     * Rounds the inherited tax portion HALF_UP to four decimals, for example 17.35537 to 17.3554.
     */
    @Override
    protected BigDecimal taxPortion(BigDecimal amount) {
        return super.taxPortion(amount).setScale(4, RoundingMode.HALF_UP);
    }
}
