package com.bixolon.printer.handler;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bixolon.printer.codec.TextEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a Bixolon code page: the handler reads the printer's settings, writes them back with the
 * new page, and reports the page of the settings the printer answers with.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterHandlerTest {

    @Test
    public void settingACodePageReportsThePageOnceThePrinterAnswers() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Message> replies = new ArrayList<>();
        Handler caller = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        };
        PrinterHandler handler = new PrinterHandler(new PrinterConnection(app, caller, null), app, caller);
        byte[] page = { 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 };
        byte[] settings = new byte[11];
        settings[0] = 0x37;
        settings[1] = 0x21;
        System.arraycopy(page, 0, settings, 2, 8);

        handler.setState(27);
        handler.dispatchData(settings);                        // the current settings
        handler.dispatchData(new byte[] { 0x37, 0x20, 0x00 }); // ready: the new settings are written
        handler.dispatchData(settings);                        // the settings as written
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, replies.size());
        assertEquals(26, replies.get(0).arg1);
        assertEquals(TextEncoder.pageNameOf(page), replies.get(0).getData().getString("code_page"));
    }
}
