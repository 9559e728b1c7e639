/*
 * Writes items into a ZIP archive at a content URI or at a file. The archive holds one CSV entry
 * with all rows plus any extra entries, such as images. Each item goes through the ArchiveHandler,
 * which calls the anonymous ArchiveVisitor: CSV rows go into an in-memory UTF-16LE buffer and
 * binary entries go straight into the ZIP. The CSV buffer is added as the last entry. Failures for
 * single items are collected and sent along with the result, and progress counts the items plus
 * two closing steps.
 */
package com.telbelia.mpos.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.ExportTaskError;
import com.telbelia.mpos.eventbus.ExportTaskProgress;
import com.telbelia.mpos.eventbus.ExportTaskSuccess;
import com.telbelia.mpos.io.ArchiveHandler;
import com.telbelia.mpos.io.ArchiveVisitor;
import com.telbelia.mpos.io.ShareTarget;
import com.telbelia.mpos.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import au.com.bytecode.opencsv.CSVWriter;
import securetrading.mpos.trust.R;

/**
 * Task to export inventory items into an archived CSV and images.
 */
public class ExportTask<T> extends AsyncTask {

    private final List<T> items;
    private final String entryName;
    private final File file;
    private final Uri uri;
    /**
     * Messages gathered during the export; an item error is added without stopping the run, and
     * both the error and the success events carry the list.
     */
    private final List<String> failures = new ArrayList<>();
    private final ArchiveHandler<T> archiveHandler;
    private final String[] header;
    private final Context context;

    public ExportTask(Context context, ArchiveHandler<T> archiveHandler, ShareTarget target, List<T> items, String[] header) {
        this.context = context;
        this.archiveHandler = archiveHandler;
        this.items = items;
        entryName = target.getName();
        file = target.getFile();
        uri = target.getUri();
        this.header = header;
    }

    private boolean deleteExisting() throws IOException {
        // True when there is no file or it was removed; a file that cannot be deleted stops the
        // export.
        return !file.exists() || file.delete();
    }

    protected Uri doExport(Void... arg) {
        List<Closeable> closeables = new ArrayList<>();
        try {
            // Only a file target is cleared first; a content URI is opened for writing as it is.
            if (uri == null && !deleteExisting()) {
                failures.add(context.getString(R.string.export_cannot_create_file, file.getPath()));
                return null;
            }
            publishProgress(new Integer[]{0});
            ByteArrayOutputStream itemsCsv = new ByteArrayOutputStream();
            Writer csvWriter = new OutputStreamWriter(itemsCsv, Charset.forName("UTF_16LE"));
            final CSVWriter csvOut = new CSVWriter(csvWriter);
            closeables.add(csvOut);
            // Writes the character U+FEFF as a byte order mark, the same mark ImportTask strips
            // from the first cell when it reads the file back.
            csvWriter.write(65279);
            OutputStream outputStreamToUse;

            if (this.uri != null) {
                outputStreamToUse = SmartPosApp.getContext().getContentResolver().openOutputStream(this.uri);
            } else {
                outputStreamToUse = new FileOutputStream(this.file);
            }

            // Entries go straight to the target stream; closing it in the finally block writes the
            // end of the archive.
            final ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(outputStreamToUse));
            closeables.add(zipOut);
            if (header != null) {
                csvOut.writeNext(header);
            }
            ArchiveVisitor archiveVisitor = new ArchiveVisitor() {

                // Names already written to the ZIP, so the handler can skip a second copy of the
                // same image.
                private final Set<String> entryNames = new HashSet<>();

                @Override
                public void onEntryNames(String[] names) {
                    csvOut.writeNext(names);
                }

                @Override
                public void onEntry(ZipEntry zipEntry, byte[] bytes) throws IOException {
                    zipOut.putNextEntry(zipEntry);
                    zipOut.write(bytes);
                    zipOut.closeEntry();
                    entryNames.add(zipEntry.getName());
                }

                @Override
                public boolean accept(String entryName) {
                    return entryNames.contains(entryName);
                }
            };

            int processed = 0;
            for (T item : items) {
                try {
                    archiveHandler.processWith(item, archiveVisitor);
                } catch (IOException e) {
                    failures.add(e.getMessage());
                }
                // Progress counts items from 1 to n, then n+1 after the CSV flush and n+2 after
                // the handler's final step; with 3 items the first one reports 1 of 5, which is 20
                // percent.
                publishProgress(new Integer[]{++processed});
            }

            csvOut.flush();
            publishProgress(new Integer[]{++processed});

            byte[] itemsData = itemsCsv.toByteArray();
            // A UTF-16LE byte order mark alone is 2 bytes, so the CSV entry is added only when at
            // least one more character was written.
            if (itemsData.length > 3) {
                zipOut.putNextEntry(new ZipEntry(entryName));
                zipOut.write(itemsData);
                zipOut.closeEntry();
            }
            // Called with the file even when the target is a content URI.
            archiveHandler.process(file);
            publishProgress(new Integer[]{++processed});

            if (uri != null) {
                return uri;
            } else {
                return FileUtils.getFileUri(file);
            }
        } catch (IOException e) {
            failures.add(e.getLocalizedMessage());
            return null;
        } finally {
            // Closed in the order added: the CSV writer first, then the ZIP stream.
            for (Closeable closeable : closeables) {
                FileUtils.closeQuietly(closeable);
            }
        }
    }

    protected void deliverResult(Uri result) {
        // Replaces the StrictMode VM policy with one built with no checks before the result is
        // posted.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build()); // reset the VM policy to an empty one
        if (result == null) {
            EventBusHelper.post(new ExportTaskError(this, failures));
        } else {
            EventBusHelper.post(new ExportTaskSuccess(this, result, failures));
        }
    }

    protected void updateProgress(Integer... values) {
        // Divides by the item count plus the two closing steps, so the last publish reaches 100
        // percent.
        float progress = (float) values[0] / (items.size() + 2) * 100;
        EventBusHelper.post(new ExportTaskProgress(Math.round(progress)));
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return doExport();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Uri) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }
}
