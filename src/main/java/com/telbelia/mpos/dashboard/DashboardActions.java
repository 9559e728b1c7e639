/*
 * Declares the screen commands that dashboard tiles, the drawer's options menu and
 * LauncherShortcut call, plus registration of DashboardModel listeners. The hosting activity
 * supplies the implementation, since both fragments cast their activity or context to this type.
 */
package com.telbelia.mpos.dashboard;

interface DashboardActions {

    void openReversal();

    void openRefund();

    void openInventorySale();

    void openQuickSale();

    void openCloseBatch();

    void openInventory();

    void openConnectionTest();

    void openQrScanner();

    void openAccountInfo();

    void openContacts();

    void openTransactions();

    void openCloudSynchronization();

    void openSettings();

    /**
     * Both fragments call addDashboardListener while building their view. DashboardFragment calls
     * removeDashboardListener from onDestroyView.
     */
    void removeDashboardListener(DashboardModel.DashboardListener listener);

    void addDashboardListener(DashboardModel.DashboardListener listener);

}
