package com.telbelia.mpos.dashboard;

interface DashboardActions {

    void openReceipts();

    void openSettings();

    void openInventorySale();

    void openQuickSale();

    void openPayments();

    void openRefunds();

    void openConnectionTest();

    void openCustomers();

    void openReports();

    void openContacts();

    void openTransactions();

    void openCloudSynchronization();

    void openSupport();

    /**
     * Both fragments call setState while building their view. DashboardFragment calls updateState
     * from aP_.
     */
    void updateState(DashboardModel.DashboardListener listener);

    void setState(DashboardModel.DashboardListener listener);

}
