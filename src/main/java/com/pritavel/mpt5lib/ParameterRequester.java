/*
 * Asks the device for single parameters and later hands their values to callers. requestParam
 * clears an item's loaded flag and sends a get request; setParam marks the item loaded and stores
 * the reply through applyParameter. The send methods copy the stored GPS value, so they give data
 * only after a reply has arrived.
 */
package com.pritavel.mpt5lib;

import com.pritavel.mpt5lib.NationalSpecific.NationalParameters;

public class ParameterRequester extends NationalParameters {
    MPT5 mpt5;

    public ParameterRequester(MPT5 mpt5_) {
        this.mpt5 = mpt5_;
    }

    static byte[] encodeParam(NationalParameters.Individual_t id) {
        // The ordinal travels as two bytes, high byte first: ordinal 300 gives {1, 44}.
        return new byte[]{(byte) (id.ordinal() >> 8), (byte) id.ordinal()};
    }

    private boolean requestParam(NationalParameters.Individual_t id) {
        // The loaded flag is cleared before sending, so an older value is not treated as current
        // while the reply is pending. Returns false when sendCommand fails (below 0; 0 means sent).
        this.itemLoaded[id.ordinal()] = 0;
        if (MessageDispatcher.sendCommand(MessageDispatcher.CommandCode.PARAM_VALUE_GET_REQ, 0, encodeParam(id), this.mpt5) < 0) {
            return false;
        }
        return true;
    }

    void setParam(int i, byte[] arg) {
        // i is the ordinal from the reply; a value outside the enum makes values()[i] throw.
        NationalParameters.Individual_t id = NationalParameters.Individual_t.values()[i];
        this.itemLoaded[id.ordinal()] = 1;
        applyParameter(id, arg);
    }

    boolean requestStartRideGps() {
        return requestParam(NationalParameters.Individual_t.START_RIDE_GPS);
    }

    boolean sendStartRideGps(MPT5Records.GpsCoordinate target) {
        if (this.itemLoaded[NationalParameters.Individual_t.START_RIDE_GPS.ordinal()] == 0) {
            // true means the value has not arrived yet and target is untouched; false means target
            // was filled.
            return true;
        }
        this.startRideGps.copyTo(target);
        return false;
    }

    boolean requestEndRideGps() {
        return requestParam(NationalParameters.Individual_t.END_RIDE_GPS);
    }

    boolean sendEndRideGps(MPT5Records.GpsCoordinate target) {
        if (this.itemLoaded[NationalParameters.Individual_t.END_RIDE_GPS.ordinal()] == 0) {
            return true;
        }
        this.endRideGps.copyTo(target);
        return false;
    }
}
