package com.telbelia.mpos.task;

import android.content.Context;
import android.graphics.Bitmap;

import com.telbelia.mpos.util.FileUtils;
import com.telbelia.mpos.util.ReceiptPdfExporter;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.File;
import java.io.IOException;

/**
 * Writes one receipt (or, without a receipt part, only the signature) as a PDF into the export
 * directory off the main thread; the result reaches the bus as ExportTaskSuccess or
 * ExportTaskError.
 */
public class ReceiptPdfTask extends FileTask {

    private final Context context;
    private final String fileName;
    private final Bitmap signature;
    private final ReceiptPdfExporter.PageSettings pageSettings;
    private final ReceiptPdfExporter.ReceiptPart[] parts;

    public ReceiptPdfTask(Context context, String fileName, Bitmap signature, ReceiptPdfExporter.PageSettings pageSettings,
                          ReceiptPdfExporter.ReceiptPart... parts) {
        super(Log2.shortTagOf(ReceiptPdfTask.class));
        this.context = context;
        this.fileName = fileName;
        this.signature = signature;
        this.pageSettings = pageSettings;
        this.parts = parts;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            File directory = FileUtils.getExportDirectory(context);
            return new ReceiptPdfExporter(signature, pageSettings, parts).export(directory, fileName);
        } catch (IOException e) {
            Log2.error(tag, "Cannot write " + fileName + ". " + e.getMessage());
            setFailure(e);
            return null;
        }
    }
}
