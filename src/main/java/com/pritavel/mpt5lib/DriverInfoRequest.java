/*
 * Decodes a driver information reply into the info record and sets state to COMPLETED or FAILED. A
 * nonzero status leaves info as it was; status 0 reads a name of up to 11 bytes, then numbers at
 * fixed offsets behind it.
 */
package com.pritavel.mpt5lib;

import com.pritavel.mpt5lib.NationalSpecific.NationalParameters;

import java.io.UnsupportedEncodingException;

class DriverInfoRequest extends NationalParameters {
    MPT5 mpt5;
    byte status;
    int timeoutSeconds = 99;
    private int maxRetries = 99;
    DriverInfoState state = DriverInfoState.COMPLETED;
    MPT5Records.DriverInfo info = (new MPT5Records()).new DriverInfo();

    enum DriverInfoState {
        COMPLETED,
        REQUEST_SENDED,
        FAILED
    }

    DriverInfoRequest(MPT5 mpt5_) {
        this.mpt5 = mpt5_;
    }

    void onResponse(byte stat, int cmd_var, byte[] memory) {
        DriverInfoState newState;
        this.status = stat;
        if (this.status != 0) {
            newState = DriverInfoState.FAILED;
        } else {
            try {
                byte[] byteArray = new byte[11];
                for (int i = 0; i < 11; i++) {
                    byteArray[i] = 0;
                }
                // Name is a zero-terminated string of at most 11 bytes
                int strLen = 0;
                while (strLen < 11 && memory[strLen] != 0) {
                    byteArray[strLen] = memory[strLen];
                    strLen++;
                }
                // Only the strLen bytes before the terminator are decoded with the windows-1250
                // charset, so bytes 'A', 'B', 0 give "AB". If the charset is unsupported the name
                // becomes "?" and the numeric fields are still read.
                this.info.name = new String(byteArray, 0, strLen, "windows-1250");
            } catch (UnsupportedEncodingException e) {
                info.name = "?";
            }
            // The fields after the name are status at 11, count at 12, pin at 13, cardId over 14
            // to 17 and shift at 18, so memory needs at least 19 bytes.
            this.info.status = CodecUtils.readBytesAsInt(memory, 11, 1);
            this.info.count = CodecUtils.readBytesAsInt(memory, 12, 1);
            this.info.pin = CodecUtils.readBytesAsInt(memory, 13, 1);
            this.info.cardId = CodecUtils.readBytesAsInt(memory, 14, 4);
            this.info.shift = CodecUtils.readBytesAsInt(memory, 18, 1);
            newState = DriverInfoState.COMPLETED;
        }
        setState(newState);
    }

    void setState(DriverInfoState newState) {
        synchronized (this.state) {
            this.state = newState;
        }
    }
}
