/*
 * Tracks a device identification request. The state moves from START to REQUEST_SENDED to
 * COMPLETED. parseIdentification fills identity from the answer and sets COMPLETED. poll sets
 * COMPLETED after 2000 ms without an answer and leaves identity unchanged.
 */
package com.pritavel.mpt5lib;

import android.os.SystemClock;

import java.io.UnsupportedEncodingException;

public class Identification
{
        MPT5 mpt5;
        public enum IdentStatus
        {
            INVALID,
            VALID,
        }

        enum IdentState
        {
            COMPLETED,
            START,
            REQUEST_SENDED
        }

        public class IdentResult
        {
            public String identifier;
            public int version;
            public IdentStatus status;
        }

        IdentState state = IdentState.COMPLETED;
        long lastRequestTime = SystemClock.elapsedRealtime();
        /**
         * Fields stay null (version 0) until an answer with nonzero length arrives.
         */
        IdentResult identity = new IdentResult();

        Identification(MPT5 parent)
        {
            mpt5 = parent;
        }
    IdentState getState()
    {
        synchronized (state)
        {
            return state;
        }
    }
    void setState(IdentState value)
    {
        synchronized (state)
        {
            state = value;
        }
    }

        /**
         * Only a nonzero length updates identity. The identifier is the ASCII text up to the first
         * zero byte, and the version is copied from statusReader. The state always ends COMPLETED.
         */
        void parseIdentification(byte[] data, int dataLength)
        {
            if (dataLength > 0)
            {
                String identifier = "unknown";
                try {
                    // The whole array is decoded, and dataLength only decides whether to decode at
                    // all. Bytes 'A','B',0,'C' give "AB", and an array with no zero byte is used
                    // in full.
                    identifier = new String(data, "ASCII");

                    int end = identifier.indexOf(0);
                    if (end >= 0)
                        identifier = identifier.substring(0, end);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                identity.identifier = identifier;
                // The version comes from the status reader's latest state, not from this answer.
                identity.version = mpt5.statusReader.latestState.version;
                identity.status = IdentStatus.VALID;
            }
            setState(IdentState.COMPLETED);
        }

    void poll()
    {
        checkTimeout();
    }

    void checkTimeout()
        {
            IdentState currentState = getState();
            switch (currentState)
            {
                case REQUEST_SENDED:
                    // A timeout marks the request COMPLETED without touching identity, so callers
                    // cannot tell a timeout from success by state alone.
                    if (CodecUtils.isExpired(lastRequestTime, 2000))
                        setState(IdentState.COMPLETED);
                    break;
            }
        }

}
