package com.telbelia.mpos.printing;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.telbelia.mpos.payment.ReceiptPrintFragment;
import com.telbelia.mpos.ui.preference.BluetoothDevicePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import securetrading.mpos.trust.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3 through the Android printing framework: the test print of the printer settings screen
 * exports the receipt as a PDF, opens the print activity for it, and the activity hands the PDF
 * whole to the system print service; when the service is done the PDF is deleted. The cloud print
 * dialog (the system option below API 19) opened by the same test print gives its page the print
 * scripts, the receipt PDF through its bridge, and scan links to the scanner app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidPrintingTest.ShadowPrintService.class)
public class AndroidPrintingTest {

    /** The system print service: keeps the document adapter it is handed. */
    @Implements(PrintManager.class)
    public static class ShadowPrintService {
        static PrintDocumentAdapter adapter;

        @Implementation
        protected android.print.PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            return null;
        }
    }

    /** Picks the printer on the printer settings screen and starts its test print. */
    private static SettingsPrintingActivity testPrint(Manufacturer printer) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsPrintingActivity settings = Robolectric.buildActivity(SettingsPrintingActivity.class).setup().get();
        SettingsPrintingFragment fragment = null;
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsPrintingFragment) {
                fragment = (SettingsPrintingFragment) f;
            }
        }
        fragment.onPreferenceChange(fragment.findPreference("prefPrintingAllowed"), true);
        BluetoothDevicePreference printers = fragment.findPreference("prefAvailablePrinters");
        fragment.onPreferenceChange(printers, printer.toString());
        Preference testPrint = fragment.findPreference("prefPrintingTest");
        fragment.onPreferenceTreeClick(testPrint);
        return settings;
    }

    @Test
    public void testPrintHandsTheReceiptPdfToThePrintService() throws Exception {
        ShadowPrintService.adapter = null;
        SettingsPrintingActivity settings = testPrint(Manufacturer.ANDROID_PRINTING_FRAMEWORK);

        ShadowActivity shadowSettings = shadowOf(settings);
        ShadowActivity.IntentForResult started = null;
        long end = System.currentTimeMillis() + 10000;
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowSettings.getNextStartedActivityForResult();
            Thread.sleep(20);
        }
        assertNotNull("print activity started", started);
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag(
                ReceiptPrintFragment.class.getSimpleName()) != null);
        Intent intent = started.intent;
        assertEquals(AndroidPrintingFrameworkActivity.class.getName(), intent.getComponent().getClassName());
        File pdf = new File(((Uri) intent.getParcelableExtra("urikey")).getPath());
        byte[] exported = Files.readAllBytes(pdf.toPath());
        assertTrue("a PDF", new String(exported, 0, 5, "US-ASCII").equals("%PDF-"));

        AndroidPrintingFrameworkActivity printing = Robolectric.buildActivity(AndroidPrintingFrameworkActivity.class, intent)
                .setup().get();
        assertNotNull(ShadowPrintService.adapter);
        File spooled = File.createTempFile("spool", ".pdf");
        ParcelFileDescriptor destination = ParcelFileDescriptor.open(spooled, ParcelFileDescriptor.MODE_WRITE_ONLY);
        final PageRange[][] written = new PageRange[1][];
        ShadowPrintService.adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = pages;
                    }
                });
        destination.close();
        assertTrue(Arrays.equals(new PageRange[] { PageRange.ALL_PAGES }, written[0]));
        assertTrue(Arrays.equals(exported, Files.readAllBytes(spooled.toPath())));

        ShadowPrintService.adapter.onFinish();
        assertFalse(pdf.exists());
        assertTrue(printing.isFinishing());
    }

    @Test
    public void cloudPrintDialogGetsTheReceiptPdfAndSendsScanLinksToTheScanner() throws Exception {
        SettingsPrintingActivity settings = testPrint(Manufacturer.GOOGLE_CLOUD_PRINT);
        Intent intent = null;
        long end = System.currentTimeMillis() + 10000;
        while (intent == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(settings).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull("print dialog started", intent);
        assertEquals(PrintDialogActivity.class.getName(), intent.getComponent().getClassName());
        PrintDialogActivity dialog = Robolectric.buildActivity(PrintDialogActivity.class, intent).setup().get();
        WebView webView = dialog.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        String printUrl = "https://www.google.com/cloudprint/dialog.html";
        assertEquals(printUrl, web.getLastLoadedUrl());

        web.getWebViewClient().onPageFinished(webView, printUrl);
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:window.addEventListener('message'"));
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());

        web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://zxing.appspot.com/scan");
        assertEquals("com.google.zxing.client.android.SCAN",
                shadowOf(dialog).getNextStartedActivityForResult().intent.getAction());

        // the scripts hand the page the document through the bridge, and its close message ends the dialog
        PrintDialogActivity.PrintDialogJsBridge bridge =
                (PrintDialogActivity.PrintDialogJsBridge) web.getJavascriptInterface("AndroidPrintDialog");
        assertEquals("application/pdf", bridge.getType());
        assertEquals(dialog.getString(R.string.receipt), bridge.getTitle());
        byte[] pdf = Files.readAllBytes(new File(intent.getData().getPath()).toPath());
        assertTrue(new String(pdf, 0, 5, "US-ASCII").equals("%PDF-"));
        assertTrue(Arrays.equals(pdf, Base64.decode(bridge.getContent(), Base64.DEFAULT)));
        assertEquals("base64", bridge.getEncoding());
        bridge.onPostMessage("cp-dialog-on-load");
        assertFalse(dialog.isFinishing());
        bridge.onPostMessage("cp-dialog-on-close");
        assertTrue(dialog.isFinishing());
    }
}
