/*
 * Turns receipt and signature bitmaps into PDF file tasks and shares finished receipts.
 * exportReceipt builds a file name from the sale time and receipt type, creates a ReceiptPdfTask
 * and hands it to the ReceiptExportListener without running it, so the listener owns what happens
 * next. shareReceipt later fills a share builder with subject and body text chosen by
 * ExportedReceiptType. It attaches the file and an optional recipient, then passes the builder to
 * ShareUtils.
 */
package com.telbelia.mpos.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.task.FileTask;
import com.telbelia.mpos.task.ReceiptPdfTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import securetrading.mpos.trust.R;

public class ReceiptExporter {

    /**
     * Minute resolution: two exports of the same type within one minute get the same file name.
     */
    private static final DateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);

    /**
     * Passed only to the five-argument ReceiptPdfTask built by createTypedTask; signature tasks do
     * not receive it.
     */
    private final ReceiptPdfExporter.ReceiptPart storage;
    private final Context context;
    private final ReceiptExportListener exportListener;

    public interface ReceiptExportListener {

        void onReceiptReady(FileTask fileTask, ReceiptTypeEnum type);
    }

    /**
     * Each constant supplies the email subject and body through its own text provider; applyTo
     * writes both into a share builder.
     */
    public enum ExportedReceiptType {
        CUSTOMER(new ReceiptTextProvider() {
            @Override
            public String getSubject(Context context) {
                CharSequence mName = ReceiptHelper.getReceiptMerchantName(context);
                // Falls back to the plain receipt title when no merchant name can be found.
                return StringUtils.isEmpty(mName) ? context.getString(R.string.receipt) : context.getString(R.string.send_receipt_email_subject, mName);
            }

            @Override
            public String getBody(Context context) {
                return context.getString(R.string.send_receipt_email_body) + "\n\n" + ReceiptHelper.getReceiptMerchantName(context);
            }
        }),
        MERCHANT(new ReceiptTextProvider() {
            @Override
            public String getSubject(Context context) {
                return context.getString(R.string.receipt);
            }

            @Override
            public String getBody(Context context) {
                String body = context.getString(R.string.send_receipt_email_body_merchant);
                // The merchant name is appended after a blank line only when the profile flag asks
                // for it.
                return SmartPosApp.getProfile().emailMerchantNameFromProfile ? body + "\n\n" + ReceiptHelper.getReceiptMerchantName(context) : body;
            }
        }),
        CLOSE_BATCH(new ReceiptTextProvider() {
            @Override
            public String getSubject(Context context) {
                return context.getString(R.string.close_batch);
            }

            @Override
            public String getBody(Context context) {
                // Close batch mail reuses the merchant body, including its profile-dependent
                // merchant name.
                return MERCHANT.textProvider.getBody(context);
            }
        });

        private final ReceiptTextProvider textProvider;

        ExportedReceiptType(ReceiptTextProvider textProvider) {
            this.textProvider = textProvider;
        }

        public void applyTo(Activity activity, ShareUtils.ShareIntentBuilder builder) {
            builder.setSubject(textProvider.getSubject(activity)).setText(textProvider.getBody(activity));
        }
    }

    private interface ReceiptTextProvider {

        String getSubject(Context context);

        String getBody(Context context);
    }

    public ReceiptExporter(ReceiptPdfExporter.ReceiptPart storage, Context context, ReceiptExportListener exportListener) {
        this.storage = storage;
        this.context = context;
        this.exportListener = exportListener;
    }

    private FileTask createTask(Bitmap bitmap, String fileName, ReceiptPdfExporter.PageSettings listener) {
        return new ReceiptPdfTask(context.getApplicationContext(), fileName, bitmap, listener);
    }

    /**
     * Only MERCHANT receipts carry the bitmap into the task; every other type gets null there,
     * while all typed tasks get the storage part.
     */
    private FileTask createTypedTask(ReceiptTypeEnum type, Bitmap bitmap, String fileName, ReceiptPdfExporter.PageSettings listener) {
        return type == ReceiptTypeEnum.MERCHANT ?
                new ReceiptPdfTask(context.getApplicationContext(), fileName, bitmap, listener, storage) :
                new ReceiptPdfTask(context.getApplicationContext(), fileName, null, listener, storage);
    }

    /**
     * SIGNATURE yields signature_ plus the time in yyyyMMdd_HHmm form plus .pdf. Every other type
     * yields receipt_ with the same time pattern and extension.
     */
    private String buildReceiptFileName(ReceiptTypeEnum type, Date now) {
        String fileNameTemplate;

        if (type == ReceiptTypeEnum.SIGNATURE) {
            fileNameTemplate = "signature_%s";
        } else {
            fileNameTemplate = "receipt_%s";
        }

        fileNameTemplate += ".pdf";

        String time = fileNameFormat.format(now);
        return String.format(Locale.US, fileNameTemplate, time);
    }

    private void sendSignature(Bitmap signatureBitmap, Date saleTime, ReceiptPdfExporter.PageSettings listener) {
        String signatureFileName = buildReceiptFileName(ReceiptTypeEnum.SIGNATURE, saleTime);

        FileTask task = createTask(signatureBitmap, signatureFileName, listener);
        exportListener.onReceiptReady(task, ReceiptTypeEnum.SIGNATURE);
    }

    private void sendReceipt(ReceiptTypeEnum type, Date saleTime, Bitmap customerSignature, ReceiptPdfExporter.PageSettings listener) {
        String receiptFileName = buildReceiptFileName(type, saleTime);

        FileTask task = createTypedTask(type, customerSignature, receiptFileName, listener);
        exportListener.onReceiptReady(task, type);
    }


    /**
     * SIGNATURE needs a bitmap and throws IllegalStateException without one. Other types pass the
     * bitmap on, with null allowed, and it reaches the task only for MERCHANT.
     */
    public void exportReceipt(Bitmap signatureBitmap, ReceiptTypeEnum type, Date saleTime, ReceiptPdfExporter.PageSettings listener) {
        if (type == ReceiptTypeEnum.SIGNATURE) {
            if (signatureBitmap == null) {
                throw new IllegalStateException("signatureBitmap is null for receiptType " + type);
            }

            sendSignature(signatureBitmap, saleTime, listener);
        } else {
            sendReceipt(type, saleTime, signatureBitmap, listener);
        }
    }

    /**
     * Returns whatever ShareUtils.share reports. The file URI is converted by FileUtils before it
     * is attached, and the recipient list is set only when an address is given.
     */
    public boolean shareReceipt(Activity activity, Uri uri, ExportedReceiptType receiptType, String emailAddress) {
        ShareUtils.ShareIntentBuilder builder = new ShareUtils.ShareIntentBuilder();
        receiptType.applyTo(activity, builder);

        builder.setStream(FileUtils.toShareableUri(uri));

        if (emailAddress != null) {
            builder.setEmailAddresses(new String[]{emailAddress});
        }

        return ShareUtils.share(activity, context.getResources().getString(R.string.send_receipt), builder);
    }
}
