/*
 * Imports items from a CSV entry inside a ZIP archive, creating each parsed row in the database
 * and reporting progress and the result on the event bus. The whole CSV entry is read into memory
 * so its charset can be detected before parsing. The importer may read a header, and can open
 * other entries through openEntry while it parses a row. Failed rows are collected by row number
 * and returned as a message string; a null result means success, after which the importer's clear
 * step runs. The ZIP file is opened in the constructor and closed at the end of doImport.
 */
package com.telbelia.mpos.task;

import android.content.Context;
import android.os.AsyncTask;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.EntityProvider;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.ImportTaskError;
import com.telbelia.mpos.eventbus.ImportTaskFinished;
import com.telbelia.mpos.eventbus.ImportTaskProgress;
import com.telbelia.mpos.io.FileDestination;
import com.telbelia.mpos.io.FileImporter;
import com.telbelia.mpos.io.ParseException;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import au.com.bytecode.opencsv.CSVReader;
import securetrading.mpos.trust.R;

/**
 * Task for importing archived CSV files and images.
 */
public class ImportTask<T> extends AsyncTask implements EntryStreamProvider {
    private static final String logTag = ImportTask.class.getSimpleName();

    /**
     * The byte order mark as a one-character string; ExportTask writes the same mark at the start
     * of its CSV.
     */
    private static final String bomString = String.valueOf('\ufeff');

    private final Context context;
    private final FileImporter<T> itemSource;
    /**
     * Row numbers, counted from 1, of rows that failed to parse or were not created.
     */
    private final List<Integer> failedRows = new ArrayList<>();
    private final EntityProvider<T> itemDao;
    private final ZipFile zipFile;
    private final FileDestination csvFile;

    /**
     * Percentage so far, capped at 100 by advanceProgress; progressStep is added for each CSV row
     * read.
     */
    private float progress;
    private float progressStep;

    public ImportTask(Context context, FileImporter<T> itemSource, FileDestination csvFile,
            EntityProvider<T> itemDao) throws IOException {
        this.context = context.getApplicationContext();
        this.itemSource = itemSource;
        this.itemDao = itemDao;
        this.csvFile = csvFile;
        zipFile = new ZipFile(csvFile.getArchive());
    }

    private float advanceProgress() {
        progress = Math.min(100, progress + progressStep);
        return progress;
    }

    private float progressStepFor(float steps) {
        // Spreads the remaining percentage over the given count; from 0 with 4 archive entries,
        // each step is 25.
        return (100 - progress) / steps;
    }

    private void stripBom(String[] cells) {
        if (cells.length > 0 && cells[0] != null && cells[0].startsWith(bomString)) {
            Log2.verbose(logTag, "Removing UTF_16_LE_BOM character from the first item in the first line of the CSV file");
            cells[0] = cells[0].substring(bomString.length());
        }
    }

    private void importRow(String[] row, String[] header, RowState rowState) {
        // Only the first line can carry the mark; when a header was read, rowNumber starts at 1
        // and the header was already stripped in readHeader.
        if (rowState.rowNumber == 0) {
            stripBom(row);
        }

        // Counts from 1; with a header, the first data row is reported as row 2, which is its line
        // in the file.
        int rowNumberReadable = rowState.rowNumber + 1;

        try {
            T item = itemSource.parse(this, itemSource, header, row);
            // A row whose create does not return 1 is recorded as failed but still counted as
            // parsed.
            if (itemDao.create(item) != 1) {
                Log2.warn(logTag, "Creating item '" + item + "' in the DB failed");
                failedRows.add(rowNumberReadable);
            }
            ++rowState.parsedCount;
        } catch (ParseException e) {
            Log2.warn(logTag, "Importing failed at row: " + rowNumberReadable + ". Message: " + e.getMessage());
            failedRows.add(rowNumberReadable);
        } finally {
            // Runs even after a parse failure, so later rows keep their numbers.
            rowState.rowNumber++;
        }
    }

    private byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int bytesRead;
        while ((bytesRead = stream.read(data)) != -1) {
            buffer.write(data, 0, bytesRead);
        }
        return buffer.toByteArray();
    }

    private String[] readHeader(CSVReader reader) throws IOException {
        String[] header = reader.readNext();
        if (header != null) {
            stripBom(header);
        } else {
            // A CSV with no lines at all fails the import with this message.
            throw new IOException("No header found in CSV file '" + csvFile.getEntryName() + "'");
        }
        return header;
    }

    @Override
    public InputStream openEntry(String name) throws IOException {
        ZipEntry entry = zipFile.getEntry(name);
        // Lets the importer read images or other entries from the same archive; a missing name
        // throws instead of returning null.
        if (entry == null) {
            throw new IOException("Entry '" + name + "' not found in ZIP archive");
        }
        return zipFile.getInputStream(entry);
    }

    @SuppressWarnings("VariableNotUsedInsideIf")
    protected String doImport(Void... arg) {
        progress = 0;
        progressStep = 0;
        // An empty array makes updateProgress report the current progress, here 0.
        publishProgress(new Float[0]);
        Closeables closeables = new Closeables();
        try {
            // The step is based on the number of entries in the archive, not on CSV rows; because
            // advanceProgress caps at 100, a CSV with more rows than entries reaches 100 early and
            // stays there.
            progressStep = progressStepFor(zipFile.size());
            ZipEntry entry = zipFile.getEntry(csvFile.getEntryName());
            if (entry == null) {
                throw new IOException("CSV file '" + csvFile.getEntryName() + "' not found in ZIP archive");
            }
            byte[] csvData = readAll(closeables.track(zipFile.getInputStream(entry)));
            // The bytes are kept in memory so the charset can be detected before a reader is built
            // over them.
            Charset charset = FileUtils.detectCharset(csvData);
            CSVReader reader = closeables.track(new CSVReader(
                    new InputStreamReader(new ByteArrayInputStream(csvData), charset)));

            String[] header = itemSource.isEmpty() ? readHeader(reader) : null;

            RowState rowState = new RowState(itemSource.isEmpty() ? 1 : 0);
            String[] row;
            while ((row = reader.readNext()) != null) {
                try {
                    importRow(row, header, rowState);
                } finally {
                    // Published in finally, so progress moves for failed rows too.
                    publishProgress(new Float[]{advanceProgress()});
                }
            }

            // No parsed rows, which includes a CSV with only a header, returns this message even
            // when some rows failed.
            if (rowState.parsedCount == 0) {
                return context.getString(R.string.import_no_parsed_items);
            }

            // Any failed row makes the import report an error; one row gives the singular message,
            // and several give a comma-separated list such as "2, 5".
            if (!failedRows.isEmpty()) {
                String error;
                if (failedRows.size() == 1) {
                    error = context.getString(R.string.import_error_at_row, String.valueOf(failedRows.get(0)));
                } else {
                    error = context.getString(R.string.import_error_at_rows, StringUtils.joinWith(failedRows, ", ", false));
                }
                return error;
            }

            progress = 100;
            publishProgress(new Float[0]);
            // clear runs only after an import where every row succeeded.
            itemSource.clear();
            return null;
        } catch (IOException e) {
            Log2.error(logTag, "An error occurred when importing: " + e.getMessage(), e);
            return SmartPosApp.getContext().getResources().getString(R.string.error_occured_when_importing) + "\n\n" + e.getMessage();
        } finally {
            // Closes the CSV reader and the entry stream, then the ZIP archive itself, on every
            // path.
            for (Closeable closeable : closeables) {
                FileUtils.closeQuietly(closeable);
            }
            FileUtils.closeQuietly(zipFile);
        }
    }

    /**
     * Reports the published value, or the current progress when none was published.
     */
    protected void updateProgress(Float... values) {
        EventBusHelper.post(new ImportTaskProgress(Math.round(values.length > 0 ? values[0] : progress)));
    }

    protected void deliverResult(String result) {
        // A non-null string is an error message; null means success.
        if (result != null) {
            EventBusHelper.post(new ImportTaskError(this, Collections.singletonList(result)));
        } else {
            EventBusHelper.post(new ImportTaskFinished(this));
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return doImport();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Float[]) values);
    }

    private static class RowState {
        int rowNumber;
        int parsedCount;

        RowState(int rowNumber) {
            this.rowNumber = rowNumber;
        }
    }

    /**
     * A list in which track adds a closeable and returns it, so a stream is registered where it is
     * created and closed in doImport's finally block.
     */
    private static class Closeables extends ArrayList<Closeable> {
        <T extends Closeable> T track(T closeable) {
            add(closeable);
            return closeable;
        }
    }
}
