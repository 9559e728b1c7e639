/*
 * Callback that receives either a device API response or a bare error signal.
 */
package com.telbelia.mpos.api.device;

public interface BlockCheckListener {

    void onResult(DeviceApiResponse deviceApiResponse);

    void onError();
}
