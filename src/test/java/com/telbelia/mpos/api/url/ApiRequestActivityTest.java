package com.telbelia.mpos.api.url;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6, the URL API: a request the app cannot take is answered at the caller's back URL with an
 * error status, and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestActivityTest {

    private static Intent reply(String request) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request));
        ApiRequestActivity activity = Robolectric.buildActivity(ApiRequestActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        // The screen may ask for permissions first; the reply is the VIEW intent.
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void unsupportedOperationIsRefusedAtTheBackUrl() {
        Intent reply = reply("com.telbelia.payment://refund?backUrl=" + Uri.encode("https://caller.example/done"));

        assertEquals(Intent.ACTION_VIEW, reply.getAction());
        assertEquals("https://caller.example/done?state=ERROR", reply.getData().toString());
    }

    @Test
    public void purchaseIsRefusedWhileTheAppIsNotConfigured() {
        Intent reply = reply("com.telbelia.payment://purchaseV2?AM=1250&CC=826&BU=" + Uri.encode("https://caller.example/done"));

        Uri back = reply.getData();
        assertEquals("caller.example", back.getHost());
        assertEquals("ERROR", back.getQueryParameter("ST"));
    }
}
