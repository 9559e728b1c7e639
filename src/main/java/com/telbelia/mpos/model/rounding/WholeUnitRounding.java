package com.telbelia.mpos.model.rounding;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds value to the whole unit. 12.53 is rounded to 13. Uses {@link RoundingMode#HALF_UP}
 */
public class WholeUnitRounding implements Rounding {

    @Override
    public BigDecimal round(BigDecimal value) {
        if (value == null) {
            throw new IllegalArgumentException("Null value can't be rounded");
        }
        // HALF_UP rounds ties away from zero: 12.5 gives 13, -12.5 gives -13, 12.49 gives 12.
        return value.setScale(0, RoundingMode.HALF_UP);
    }

    @Override
    public int getScale() {
        return 0;
    }
}
