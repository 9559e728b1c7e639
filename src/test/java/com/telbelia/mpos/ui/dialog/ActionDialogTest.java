/*
 * Checks that a dialog built by ActionDialog.create and shown through the activity's showDialog
 * turns a button click into its action code. Messages registered under codes 5 and 6 record
 * whichever code arrives. The main looper is idled once after showing, so the dialog exists, and
 * once after clicking, so the message is dispatched.
 */
package com.telbelia.mpos.ui.dialog;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.telbelia.mpos.ui.activity.SettingsActivity;

import com.telbelia.mpos.app.SmartPosTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialog kit: a button of an action dialog hands its action code back to the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class ActionDialogTest {

    @Test
    public void buttonsDeliverTheirActionCodes() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final List<Integer> codes = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        };
        activity.onMessage(handler.obtainMessage(5));
        activity.onMessage(handler.obtainMessage(6));

        // The last two arguments are the action codes 5 and 6; the test expects the negative
        // button to send 6, the second of them.
        activity.showDialog(ActionDialog.create("Title", "Message", 0, 5, 6));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one code arrives, so the negative click does not also send 5.
        assertEquals(1, codes.size());
        assertEquals(6, (int) codes.get(0));
    }
}
