package com.telbelia.mpos.model.rounding;

import java.math.BigDecimal;

/**
 * Interface for defining rounding methods
 */
public interface Rounding {

    /**
     * Rounds value according to the implemented logic
     *
     * @param value value to be rounded
     */
    BigDecimal round(BigDecimal value);

    /**
     * Gets the number of digits in the fractional part of the rounding unit
     *
     * @return number of floating zeros
     */
    int getScale();
}
