/*
 * Deletes logo files in a directory that no receipt uses, working on an AsyncTask background
 * thread. Every file except the one named like keepPath is checked against the logo repository. A
 * file with no ReceiptLogo record, or whose record no transaction references, is deleted. A
 * database error skips that file and moves on to the next.
 */
package com.telbelia.mpos.wizard;

import android.os.AsyncTask;

import com.telbelia.mpos.database.ReceiptLogoProvider;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.model.receipt.ReceiptLogo;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.SQLException;

class UnusedLogoCleaner extends AsyncTask<Void, Void, Void> {
    private static final String logTag = Log2.shortTagOf(UnusedLogoCleaner.class);

    private final File directory;
    private final String keepPath;
    private final ReceiptLogoProvider logoRepository;
    private final TransactionProvider receiptRepository;

    public UnusedLogoCleaner(File directory, String keepPath, ReceiptLogoProvider logoRepository, TransactionProvider receiptRepository) {
        this.directory = directory;
        this.keepPath = keepPath;
        this.logoRepository = logoRepository;
        this.receiptRepository = receiptRepository;
    }

    private void deleteFile(File file) {
        Log2.info(logTag, "Deleting file '" + file + "' because it is not used.");

        if (!file.delete()) {
            Log2.warn(logTag, "Deleting of unused logo file '" + file + "' was not successful.");
        }
    }

    private File[] listUnusedFiles() {
        // With no keep path every file is a candidate; otherwise only the file name is compared,
        // so keepPath "/a/logo1.png" spares any file called logo1.png in directory.
        if (StringUtils.isEmpty(keepPath)) {
            return directory.listFiles();
        } else {
            final String keep = new File(keepPath).getName();
            return directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !filename.equals(keep);
                }
            });
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        File[] files = listUnusedFiles();
        // listFiles returns null when directory is not a readable directory, which ends the task
        // without deleting anything.
        if (files == null) {
            return null;
        }

        for (File file : files) {
            try {
                ReceiptLogo logo = logoRepository.findByBitmapPath(file);

                // Only a found logo with a non-zero usage count is kept; a missing logo falls
                // through to deletion after being logged.
                if (logo != null && receiptRepository.countByReceiptLogo(logo) != 0) {
                    continue;
                } else if (logo == null) {
                    Log2.info(logTag, "No ReceiptLogo with path '" + file + "' found. Deleting the logo file");
                }

                deleteFile(file);
            } catch (SQLException e) {
                Log2.error(logTag, "Unable to query for ReceiptLogo with logoPath '" + file + "'");
            }
        }
        return null;
    }
}
