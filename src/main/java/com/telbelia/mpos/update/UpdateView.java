/*
 * Lists the user actions the update screen offers, while the screen itself observes UpdateState
 * through ModelObservable.
 */
package com.telbelia.mpos.update;

import com.telbelia.mpos.app.ModelObservable;

interface UpdateView extends ModelObservable<UpdateState> {
    void performButtonAction(int action);

    void startWifiUpdate(String wifiPassword);

    void selectWifiNetwork(String ssid);

    void startBluetoothUpdate();

    void finishUpdate();

    void refreshWifiNetworks();

    void startWifiSelection();
}
