/*
 * Shows a one-off alert dialog in the foreground activity from anywhere in the app by broadcasting
 * the title and text inside the app's own package. Each activity registers a receiver while it is
 * active. The receivers are kept in a static map per activity and ranked by registration order,
 * and the one that gets the ordered broadcast first aborts it and shows the dialog on its
 * activity.
 */
package com.telbelia.mpos.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;

public class SyncDialogHelper {

    public static void sendDialogBroadcast(Context context, String title, String text) {
        Intent dialogIntent = new Intent("SyncDialog.INTENT_DISPLAY_RESULT");
        dialogIntent.putExtra("dialogTitle", title);
        dialogIntent.putExtra("dialogText", text);
        // Limiting the intent to this app's package keeps receivers in other apps from getting the
        // dialog text.
        dialogIntent.setPackage(context.getPackageName());
        // Ordered, so the first receiver (the newest activity) can abort it and one dialog shows.
        context.sendOrderedBroadcast(dialogIntent, null);
    }

    /**
     * Each register should be matched by unregisterDialogReceiver on the same activity, since the
     * static map holds the activity until then.
     */
    public static void registerDialogReceiver(final Activity context) {
        DialogResultReceiver.register(context);
    }

    public static void unregisterDialogReceiver(final Activity context) {
        DialogResultReceiver.unregister(context);
    }

    private static void showDialog(Context context, String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be dismissed with back or by touching outside it; only the Ok button
        // closes it.
        builder.setTitle(title).setMessage(text).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private static class DialogResultReceiver extends BroadcastReceiver {

        private Context activity;
        private static HashMap<Activity, DialogResultReceiver> receiversByActivity = new HashMap<Activity, DialogResultReceiver>();

        private DialogResultReceiver(Activity context) {
            this.activity = context;
        }

        static void register(Activity activity) {
            DialogResultReceiver receiver = new DialogResultReceiver(activity);
            IntentFilter filter = new IntentFilter("SyncDialog.INTENT_DISPLAY_RESULT");
            // A later activity gets a higher priority and so the broadcast first.
            filter.setPriority(receiversByActivity.size());
            // From Android 13 the receiver is registered as not exported, so only broadcasts from
            // this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
            receiversByActivity.put(activity, receiver);
        }

        static void unregister(Activity activity) {
            DialogResultReceiver receiver = receiversByActivity.get(activity);
            // Unregistering an activity that has no receiver in the map does nothing.
            if (receiver != null) {
                activity.unregisterReceiver(receiver);
                receiversByActivity.remove(activity);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();

            String dialogTitle = intent.getStringExtra("dialogTitle");
            String dialogText = intent.getStringExtra("dialogText");
            // The dialog is built on the stored activity rather than on the receiver's context,
            // since an AlertDialog needs an activity window.
            showDialog(this.activity, dialogTitle, dialogText);
        }
    }

}
