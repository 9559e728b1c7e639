/*
 * Turns a drive statistics reply into the driveStats record and records in state whether it
 * succeeded. A nonzero status only sets FAILED and leaves driveStats with its previous values;
 * status 0 decodes fixed offsets from memory and sets COMPLETED.
 */
package com.pritavel.mpt5lib;

import com.pritavel.mpt5lib.NationalSpecific.NationalParameters;

class DriveStatisticsRequest extends NationalParameters {
    MPT5 mpt5;
    byte status;
    int timeoutSeconds = 99;
    private int maxRetries = 99;
    DriveStatisticsState state = DriveStatisticsState.COMPLETED;
    MPT5Records.DriveStatistics driveStats = (new MPT5Records()).new DriveStatistics();

    enum DriveStatisticsState {
        COMPLETED,
        REQUEST_SENDED,
        FAILED
    }

    DriveStatisticsRequest(MPT5 mpt5_) {
        this.mpt5 = mpt5_;
    }

    void onResponse(byte stat, byte index, byte[] memory) {
        DriveStatisticsState newState;
        this.status = stat;
        if (this.status != 0) {
            newState = DriveStatisticsState.FAILED;
        } else {
            this.driveStats.index = index;
            // Offsets: the active flag is at 0 and the distance at 1 to 4 in hundredths, so 1234
            // gives 12.34. Time is at 5 to 6 divided by 1000, the price per km at 7 to 8 unscaled,
            // and the price per minute at 9 to 10 and the tariff sum at 11 to 12, both in
            // hundredths. Memory needs at least 13 bytes.
            this.driveStats.active = CodecUtils.readBytesAsInt(memory, 0, 1) != 0;
            this.driveStats.totalDistance = ((double) CodecUtils.readBytesAsInt(memory, 1, 4)) / 100.0;
            this.driveStats.totalTime = ((double) CodecUtils.readBytesAsInt(memory, 5, 2)) / 1000.0;
            this.driveStats.pricePerKm = (double) CodecUtils.readBytesAsInt(memory, 7, 2);
            this.driveStats.pricePerMin = ((double) CodecUtils.readBytesAsInt(memory, 9, 2)) / 100.0;
            this.driveStats.tariffSum = ((double) CodecUtils.readBytesAsInt(memory, 11, 2)) / 100.0;
            newState = DriveStatisticsState.COMPLETED;
        }
        setState(newState);
    }

    void setState(DriveStatisticsState newState) {
        synchronized (this.state) {
            this.state = newState;
        }
    }
}
