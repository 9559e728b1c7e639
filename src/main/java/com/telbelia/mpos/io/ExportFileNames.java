/*
 * Builds export file names from the app name with spaces turned into underscores; for example, an
 * app name "A B" gives "A_B_InventoryExport.zip". The constants are fixed at class load, while
 * transaction names add the current time.
 */
package com.telbelia.mpos.io;

import com.telbelia.mpos.app.SmartPosApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import securetrading.mpos.trust.R;

public final class ExportFileNames {

    /**
     * Requires SmartPosApp.getInstance() to return the app when this class first loads.
     */
    private static final String appPrefix = SmartPosApp.getInstance().getString(R.string.app_name).replace(" ", "_");
    public static final String INVENTORY_EXPORT_ZIP = appPrefix + "_InventoryExport.zip";
    public static final String BUG_REPORT_ZIP = appPrefix + "_BugReport.zip";

    private static final String transactionFileFormat = appPrefix + "_Transactions_%s.zip";
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());

    public static String transactionsFileName() {
        // The pattern yyyy-MM-dd_HH-mm-ss puts hyphens in place of colons in the time part.
        return String.format(Locale.US, transactionFileFormat, dateFormat.format(new Date()));
    }
}
