/*
 * Decodes a reply holding a label and an amount into the PriceInfo record and sets state to
 * COMPLETED or FAILED; a nonzero status leaves info unchanged. Its timeout and retry counts are 5,
 * where the other request types use 99.
 */
package com.pritavel.mpt5lib;

import com.pritavel.mpt5lib.NationalSpecific.NationalParameters;

import java.io.UnsupportedEncodingException;

class TaxiIdRequest extends NationalParameters {
    MPT5 mpt5;
    byte status;
    int timeoutSeconds = 5;
    private int maxRetries = 5;
    TaxiIdState state = TaxiIdState.COMPLETED;
    MPT5Records.PriceInfo info = (new MPT5Records()).new PriceInfo();

    enum TaxiIdState {
        COMPLETED,
        REQUEST_SENDED,
        FAILED
    }

    TaxiIdRequest(MPT5 mpt5_) {
        this.mpt5 = mpt5_;
    }

    void onResponse(byte stat, int cmd_var, byte[] memory) {
        TaxiIdState newState;
        this.status = stat;
        if (this.status != 0) {
            newState = TaxiIdState.FAILED;
        } else {
            String label = "";
            try {
                byte[] byteArray = new byte[11];
                int strLen;
                // The label runs to the first zero byte or to 11 bytes and is decoded as
                // windows-1250, or becomes "?" if that charset is unsupported.
                for (strLen = 0; strLen < 11 && memory[strLen] != 0; strLen++) {
                    byteArray[strLen] = memory[strLen];
                }
                label = ("" + new String(byteArray, 0, strLen, "windows-1250"));
            } catch (UnsupportedEncodingException e) {
                label = ("" + "?");
            }
            // Four bytes at offset 11 in hundredths: 250 gives 2.50.
            this.info.amount = ((double) CodecUtils.readBytesAsInt(memory, 11, 4)) / 100.0;
            this.info.label = label;
            newState = TaxiIdState.COMPLETED;
        }
        setState(newState);
    }

    void setState(TaxiIdState newState) {
        synchronized (this.state) {
            this.state = newState;
        }
    }
}
