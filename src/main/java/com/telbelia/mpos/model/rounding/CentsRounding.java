/*
 * Rounds amounts to two decimal places by delegating to DecimalHelper with a fixed scale.
 */
package com.telbelia.mpos.model.rounding;

import com.telbelia.mpos.util.DecimalHelper;

import java.math.BigDecimal;

/**
 * Logic for cent rounding: rounds values to two decimal places
 */
public class CentsRounding implements Rounding {

    private static final int SCALE = 2;

    @Override
    public BigDecimal round(BigDecimal value) {
        if (value == null) {
            throw new IllegalArgumentException("Null value can't be rounded");
        }
        // getScale reports the same SCALE constant, so callers formatting values see the same
        // number of digits that round produces.
        return DecimalHelper.setScaleHalfUp(value, SCALE);
    }

    @Override
    public int getScale() {
        return SCALE;
    }
}
