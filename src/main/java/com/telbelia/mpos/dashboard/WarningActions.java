package com.telbelia.mpos.dashboard;

/**
 * The actions behind the dashboard warning banner; each warning source calls the one that fixes
 * its cause.
 */
public interface WarningActions {

    void openAppSettings();

    void startTerminalUpdate();

    void enableBluetooth();

    void refreshLocation();

    void openGooglePlay();

    void closeBatch();
}
