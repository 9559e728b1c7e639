package com.telbelia.mpos.printing;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.util.StreamUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.IOException;
import java.io.InputStream;

import securetrading.mpos.trust.R;

/**
 * Loads the Cloud Print dialog in a WebView with JavaScript enabled, and hands QR-code scan links
 * to an external scanner app.
 */
public class PrintDialogActivity extends BaseActivity {

    Intent launchIntent;
    private WebView webView;
    private ProgressBar progressBar;
    private volatile boolean printDialogShown;

    @Override
    protected Object resolveFragment(Object existingFragment) {
        return null;
    }

    /**
     * Shows or hides the progress bar.
     */
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The same request code is used when starting the scanner, which links its result back
        // here.
        if (requestCode == 65743) {
            // Passes the result of the ZXing QR code scan back to the Cloud
            // Print dialog
            if (resultCode == RESULT_OK) {
                // On success the scanned text is loaded as a URL in the dialog.
                String contents = data.getStringExtra("SCAN_RESULT");
                webView.loadUrl(contents);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Injects the print document and a message listener once the Cloud Print
     * dialog has loaded, and hands QR code links to a scanner app.
     */
    private final class PrintDialogWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            printDialogShown = false;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setProgressVisible(false);
            // The scripts are only injected into the print dialog page itself, not into pages it
            // navigates to.
            if (PRINT_URL.equals(url)) {
                printDialogShown = true;
                view.loadUrl(STARTUP_SCRIPT);
                view.loadUrl(MESSAGE_LISTENER_SCRIPT);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Scanner links are sent to an installed scanner app; if none is installed the link
            // just opens in the WebView.
            if (url.startsWith("http://zxing.appspot.com")) {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                try {
                    startActivityForResult(intent, 65743);
                } catch (ActivityNotFoundException e) {
                    view.loadUrl(url);
                }
            } else {
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * JavaScript interface exposed to the dialog as AndroidPrintDialog.
     */
    final class PrintDialogJsBridge {

        @JavascriptInterface
        public String getType() {
            return launchIntent.getType();
        }

        @JavascriptInterface
        public String getTitle() {
            return launchIntent.getStringExtra("title");
        }

        /**
         * The document at the intent's Uri, base64-encoded; empty when it cannot be read or the
         * print dialog page is not the one shown.
         */
        @JavascriptInterface
        public String getContent() {
            if (!printDialogShown) {
                return "";
            }
            try (InputStream in = getContentResolver().openInputStream(launchIntent.getData())) {
                return Base64.encodeToString(StreamUtils.readAllBytes(in), Base64.NO_WRAP);
            } catch (IOException e) {
                Log2.error("PrintDialogActivity", "Cannot read the print document " + launchIntent.getData(), e);
                return "";
            }
        }

        @JavascriptInterface
        public String getEncoding() {
            return "base64";
        }

        /**
         * Closes the dialog when the page posts its close message.
         */
        @JavascriptInterface
        public void onPostMessage(String message) {
            if (message.startsWith(CLOSE_POST_MESSAGE_NAME)) {
                finish();
            }
        }
    }


    /**
     * Compared for exact equality with the finished page URL, so any change in scheme or query
     * stops script injection.
     */
    private static final String PRINT_URL = "https://www.google.com/cloudprint/dialog.html";

    /**
     * The message the dialog page posts when the user closes it.
     */
    private static final String CLOSE_POST_MESSAGE_NAME = "cp-dialog-on-close";

    /**
     * Passes the print document from the JavaScript interface to the dialog.
     */
    private static final String STARTUP_SCRIPT = "javascript:printDialog.setPrintDocument(printDialog.createPrintDocument("
            + "window.AndroidPrintDialog.getType()," + "window.AndroidPrintDialog.getTitle(),"
            + "window.AndroidPrintDialog.getContent()," + "window.AndroidPrintDialog.getEncoding()" + "))";

    /**
     * Forwards posted messages to the JavaScript interface.
     */
    private static final String MESSAGE_LISTENER_SCRIPT = "javascript:"
            + "window.addEventListener('message',function(evt){window.AndroidPrintDialog.onPostMessage(evt.data)}, false)";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.print_dialog);

        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progressBar);

        launchIntent = getIntent();

        // Setup the WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PrintDialogWebViewClient());

        PrintDialogJsBridge jsBridge = new PrintDialogJsBridge();
        // The name must match window.AndroidPrintDialog used in STARTUP_SCRIPT and
        // MESSAGE_LISTENER_SCRIPT.
        webView.addJavascriptInterface(jsBridge, "AndroidPrintDialog");

        // The progress bar stays visible until a page finishes loading.
        setProgressVisible(true);
        webView.loadUrl(PRINT_URL);
    }

}
