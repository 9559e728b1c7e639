/*
 * Prints a PDF file through the Android print service. createIntent packs the file Uri and a
 * printer task id, and onCreate reads them back and hands them to printPdf. printPdf gives
 * PrintManager an adapter that streams the file to the print service. The activity stays open
 * while the print job runs, and the adapter's onFinish deletes the file and closes the activity.
 * If writing fails, the result carries the task id back to the caller with RESULT_FIRST_USER.
 */
package com.telbelia.mpos.printing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.sdk.mpos.util.CommonUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import securetrading.mpos.trust.R;

public class AndroidPrintingFrameworkActivity extends BaseActivity {

    /**
     * These two extra keys must match the ones read in onCreate.
     */
    public static Intent createIntent(Activity activity, Uri pdfPath, int printerTaskId) {
        Intent intent = new Intent(activity, AndroidPrintingFrameworkActivity.class);
        intent.putExtra("urikey", pdfPath);
        intent.putExtra("printertaskidkey", printerTaskId);
        return intent;
    }

    @Override
    protected Object resolveFragment(Object existingFragment) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        final Uri uri = intent.getParcelableExtra("urikey");
        // -1 when the extra is missing.
        final int printerTaskId = intent.getIntExtra("printertaskidkey", -1);

        printPdf(this, uri, printerTaskId);
    }

    private void printPdf(Activity activity, final Uri pdfPath, final int printerTaskId) {

        PrintDocumentAdapter pda = new PrintDocumentAdapter() {

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle metadata) {

                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }

                // No page count is set, so it stays unknown to the print service.
                PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("receipt").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();

                // second argument is a boolean that specifies
                // whether the layout (i.e. the print document)
                // has changed or not. This can be used to reduce
                // unnecessary calls to onWrite
                callback.onLayoutFinished(pdi, true);

            }

            @Override
            public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {

                BufferedInputStream input = null;
                BufferedOutputStream output = null;

                try {
                    // The Uri's path is opened as a local file, so the Uri must point to a file on
                    // disk.
                    input = new BufferedInputStream(new FileInputStream(pdfPath.getPath()));
                    output = new BufferedOutputStream(new FileOutputStream(destination.getFileDescriptor()));

                    FileUtils.copyStream(input, output);

                    // All pages have been written
                    PageRange[] writtenPages = { PageRange.ALL_PAGES };
                    callback.onWriteFinished(writtenPages);

                } catch (IOException e) {
                    Log2.error("BaseActivity", "An error occurred when printing PDF document " + pdfPath);
                    // The result is set before failure is reported, so the caller learns which
                    // printer task failed once the activity finishes.
                    setResult(RESULT_FIRST_USER, new Intent().putExtra("printerTaskId", printerTaskId));
                    callback.onWriteFailed(AndroidPrintingFrameworkActivity.this.getResources().getString(R.string.printer_failed));
                } finally {
                    CommonUtils.closeQuietly(input);
                    CommonUtils.closeQuietly(output);
                }

            }

            @Override
            public void onFinish() {
                try {
                    // new File(null) throws NullPointerException when the Uri or its path is null;
                    // that case is ignored so that finish() still runs.
                    File file = new File(pdfPath.getPath());
                    file.delete();
                } catch (NullPointerException ne) {
                    // ignored
                }
                // The activity ends only here, once the print service is done with the document.
                finish();
            }

        };

        // baseContext comes from BaseActivity.
        PrintManager printManager = (PrintManager) baseContext.getSystemService(Context.PRINT_SERVICE);
        printManager.getPrintJobs().size();
        // Null attributes let the print dialog start from its defaults.
        printManager.print(activity.getString(R.string.print), pda, null);

    }
}
