package com.telbelia.sdk.mpos.bus.event.mcmobile;

import java.math.BigDecimal;

/**
 * Limit class to store service specific limits.
 */
public class AmountLimits {

    /**
     * Maximal amount accepted for a transaction register request.
     */
    public static final BigDecimal MAX_AMOUNT = BigDecimal.valueOf(20000000L);
}
