/*
 * Callback contract for events coming from the device side; an implementation is registered with
 * ResponseDispatcher as the global listener and again alongside each spool command's
 * ResponseHandler.
 */
package com.dallemex.miuralibrary;

import com.dallemex.miuralibrary.enums.BatteryData;
import com.dallemex.miuralibrary.enums.DeviceStatus;
import com.dallemex.miuralibrary.enums.M012Printer;
import com.dallemex.miuralibrary.tlv.CardData;

public interface MiuraListener {
    void onReady();

    void onProgress(int progress);

    void onBatteryChanged(BatteryData data);

    void onDeviceStatus(DeviceStatus status, String message);

    void onPrinterStatus(M012Printer status);

    void onCardData(CardData cardData);

    void onMessage(String message);

    void onStateChanged(boolean state);

    void onDisconnected();
}
