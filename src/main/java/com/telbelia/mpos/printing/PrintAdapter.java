/*
 * The contract each printer backend meets: it is initialised for a manufacturer or bound to a
 * printer, prints receipts under a task id, reports readiness and notifies registered listeners.
 */
package com.telbelia.mpos.printing;

import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.ui.activity.BaseActivity;

public interface PrintAdapter {

    void init(Manufacturer manufacturer);

    void addCallback(PrintJobListener printJobListener);

    void setPrinter(Printer printer);

    void print(BaseActivity activity, TransactionReceipt receipt, PrinterTaskId taskId);

    void removeCallback(PrintJobListener printJobListener);

    Printer getPrinter();

    void disconnect();

    void release();

    boolean isReady();

}
