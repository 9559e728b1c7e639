/*
 * Runs one driver exchange at a time with the device: reading the current driver record, logging
 * in with the name and code held in result, or logging out. A caller puts the object in a START_*
 * state. sendRequest then sends the matching frame through mpt5 with a fresh sequence number and
 * moves to a LOADING_* state. handleResponse matches the reply's command and sequence, stores the
 * outcome in result and returns to COMPLETED. checkTimeout ends any exchange left unanswered for
 * 2000 ms. Login sends whatever name and code result currently holds, such as those stored by an
 * earlier load.
 */
package com.pritavel.mpt5lib;

import android.os.Handler;
import android.os.SystemClock;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Drivers
{
        MPT5 mpt5;
        MPT5.DeviceModel deviceModel;
        int defaultLength = 41;
        /**
         * Start of the 2000 ms timeout window; sendRequest restarts it after each frame it sends.
         */
        long lastActionTime = SystemClock.elapsedRealtime();
        /**
         * Outcome of the latest exchange. It starts as a timeout failure, so a caller reading it
         * before any reply sees success false.
         */
        DriverResult result = new DriverResult("", 0, false, "Timeout Expired");
        /**
         * Sequence number of the request in flight; replies carrying another sequence are reported
         * as "Bad synchronization".
         */
        byte expectedId = 0;
        DriverState state = DriverState.COMPLETED;

        enum DriverState
    {
        COMPLETED,
        START_LOAD,
        LOADING_GET_DRIVER,
        START_LOG_IN,
        LOADING_LOG_IN,
        START_LOGOUT,
        LOADING_LOGOUT
    }

    public Drivers(MPT5 mpt5)
    {
        this.mpt5 = mpt5;
        this.deviceModel = mpt5.deviceModel;
    }

    DriverState getState()
        {
            synchronized (state)
                {
                    return state;
                }

        }
    void setState(DriverState newState)
        {
            synchronized (state)
                {
                    state = newState;
                }
        }

        /**
         * The reply starts at index with a status byte, which must be zero. The name field starts
         * three bytes later and holds up to 31 bytes, ending at the first zero byte. The code is
         * an unsigned short stored right after the 31-byte field. Example: with index 10, the name
         * is read from 13 and the code from 44.
         */
        void parseDriver(ArrayList<Byte> data, int index)
        {
            int answerIndex = index;

            if (data.get(answerIndex) != 0x00)
                {
                    result = new DriverResult("", 0, false, "Bad result");
                    return;
                }
            // Skips the status byte and the two bytes that handleResponse has already checked
            // equal 21.
            answerIndex += 3;
            String driverName = "";

            // Name is null-terminated, at most 31 bytes
            for (int j = 0; (j < 31) && (data.get(answerIndex + j) != 0x00); j++)
                try {
                    // Each byte is decoded on its own, which works because windows-1250 uses one
                    // byte per character.
                    driverName += new String(new byte[]{data.get(answerIndex + j)}, "windows-1250");
                } catch (UnsupportedEncodingException e) {
                    // If the charset is not supported, each byte becomes '?', so the name keeps
                    // its length.
                    driverName += '?';
                }
            int driverCode = CodecUtils.readUnsignedShort(data, answerIndex + 31);

            result = new DriverResult(driverName, driverCode, true, "");
        }

        boolean isExpectedId(byte sequence)
        {
            return sequence == expectedId;
        }

        /**
         * Returns true for commands 2, 49 and 51, which are the replies to this class's requests
         * 1, 48 and 50, so the caller can stop dispatching. A reply that arrives when no matching
         * LOADING_* state is active is consumed and ignored. A command 2 whose value after the
         * status byte is not 21 returns false and is left for other handlers.
         */
        boolean handleResponse(ArrayList<Byte> data, int commandId, int payloadLength, byte sequence, int pos, Handler callbackHandler)
        {
            switch (commandId) {
                case 2:
                    if (CodecUtils.readUnsignedShort(data, pos + 1) != 21)
                        return false;
                    if (getState() == DriverState.LOADING_GET_DRIVER)
                        {
                            if (!isExpectedId(sequence))
                                result = new DriverResult("", 0, false, "Bad synchronization");
                            else
                                parseDriver(data, pos);
                            // The state returns to COMPLETED on success, bad status or bad
                            // sequence alike, so a caller polling getState always sees the
                            // exchange end.
                            setState(DriverState.COMPLETED);
                        }

                    return true;
                case 49:
                    if (getState() == DriverState.LOADING_LOG_IN)
                        {
                            if (!isExpectedId(sequence))
                                result = new DriverResult("", 0, false, "Bad synchronization");
                            else
                                parseLogIn(data, pos);
                            setState(DriverState.COMPLETED);
                        }

                    return true;
                case 51:
                    if (getState() == DriverState.LOADING_LOGOUT)
                        {
                            if (!isExpectedId(sequence))
                                result = new DriverResult("", 0, false, "Bad synchronization");
                            else
                                result = new DriverResult("", 0, data.get(pos) == 0, "");
                            setState(DriverState.COMPLETED);
                        }

                    return true;
            }
            return false;
        }

    /**
     * Only a START_* state sends anything, and it moves straight to the matching LOADING_* state,
     * so repeated calls never resend. Each call ends with checkTimeout, so frequent calls are
     * needed for a pending exchange to time out.
     */
    void sendRequest()
        {
            DriverState currentState = getState();

            switch (currentState) {
                case START_LOAD:
                    // The sequence must be taken before the frame is built, because it becomes the
                    // payload's first byte.
                    expectedId = mpt5.nextSeq();
                    // Payload: sequence, then 0x00 and 0x15, the value 21 that the command 2 reply
                    // is checked against.
                    byte[] getDriverReq = mpt5.buildFrame((byte)1, new byte[]{expectedId, 0x00, 0x15});
                    mpt5.sendRaw(getDriverReq);
                    setState(DriverState.LOADING_GET_DRIVER);
                    lastActionTime = SystemClock.elapsedRealtime();
                    break;
                case START_LOG_IN:
                    expectedId = mpt5.nextSeq();
                    byte[] logInReq = mpt5.buildFrame((byte)48, buildLogInPayload());
                    mpt5.sendRaw(logInReq);
                    setState(DriverState.LOADING_LOG_IN);
                    lastActionTime = SystemClock.elapsedRealtime();
                    break;
                case START_LOGOUT:
                    expectedId = mpt5.nextSeq();
                    byte[] logoutReq = mpt5.buildFrame((byte)50, new byte[]{expectedId});
                    mpt5.sendRaw(logoutReq);
                    setState(DriverState.LOADING_LOGOUT);
                    lastActionTime = SystemClock.elapsedRealtime();
                    break;
            }

            checkTimeout();
        }

        public class DriverResult
        {
            public String data;
            public int code;
            public boolean success;
            public String error;

            public DriverResult(String data, int code, boolean success, String error)
            {
                this.data = data;
                this.code = code;
                this.success = success;
                this.error = error;
            }
        }

        /**
         * Keeps the name and code of the previous result and only updates success, so after a
         * login result still holds the credentials that were sent.
         */
        public void parseLogIn(ArrayList<Byte> data, int pos)
        {
            result = new DriverResult(result.data, result.code, data.get(pos) == 0, "");
        }

        /**
         * The 42-byte payload holds the sequence at 0 and the windows-1250 name at 1 to 30. A
         * longer name is cut to 30 bytes. Byte 31 is never written and stays zero. The code is
         * written at offset 32, and all other bytes stay zero.
         */
        byte[] buildLogInPayload()
        {
            byte[] payload = new byte[42];
            payload[0] = expectedId;
            try
                {
                    byte[] bytes = result.data.getBytes("Windows-1250");
                    for (int i = 0; (i < 30) && (i < bytes.length); i++)
                        {
                            payload[i + 1] = bytes[i];
                        }
                } catch (UnsupportedEncodingException e) {
                // If encoding fails, the name field stays zeros but the code is still written.
                e.printStackTrace();
            }
            CodecUtils.writeUnsignedShort(payload, 32, result.code);
            return payload;
        }

    void checkTimeout()
        {
            DriverState currentState = getState();

            switch (currentState)
                {
                    case LOADING_GET_DRIVER:
                        if (CodecUtils.isExpired(lastActionTime, 2000))
                            {
                                result = new DriverResult("", 0, false, "Timeout Expired");
                                setState(DriverState.COMPLETED);
                            }
                        break;
                    case LOADING_LOG_IN:
                        if (CodecUtils.isExpired(lastActionTime, 2000))
                            {
                                // A login timeout keeps the name and code, so a new login can be
                                // started without reloading the driver.
                                result = new DriverResult(result.data, result.code, false, "Timeout Expired");
                                setState(DriverState.COMPLETED);
                            }
                        break;
                    case LOADING_LOGOUT:
                        if (CodecUtils.isExpired(lastActionTime, 2000))
                            {
                                result = new DriverResult("", 0, false, "Timeout Expired");
                                setState(DriverState.COMPLETED);
                            }
                        break;
                }
        }
    }
