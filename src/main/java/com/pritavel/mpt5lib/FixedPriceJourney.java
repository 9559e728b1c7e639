/*
 * Holds the result of a fixed-price journey request. handleResult sets state to COMPLETED for a
 * zero error byte and to FAILED otherwise, then stores that byte.
 */
package com.pritavel.mpt5lib;

public class FixedPriceJourney
    {
        MPT5 mpt5;
        enum JourneyState
        {
            COMPLETED,
            REQUEST_SENDED,
            FAILED
        }

        public enum ErrorIDs_t
        {
            OK,
            FUNCTIONALITY_DISABLED,
            BLOCKED_BY_TAXIMETER_STATE,
            INVALID_PRICE,
            OTHER_ERROR,
            CONNECTION_ERROR
        };

    ErrorIDs_t errorId = ErrorIDs_t.OK;
    /**
     * Static, so every instance shares the last error byte.
     */
    static byte errorCode;
    JourneyState state = JourneyState.COMPLETED;

    public FixedPriceJourney(MPT5 mpt5)
        {
            this.mpt5 = mpt5;
        }

    void handleResult(byte err)
        {
            setState(err == 0 ? JourneyState.COMPLETED : JourneyState.FAILED);
            // The byte is stored after the state changes, so a reader that sees the new state may
            // briefly read the previous code.
            errorCode = err;
        }

    void setState(JourneyState value)
        {
            synchronized (state)
                {
                    state = value;
                }
        }
    }
