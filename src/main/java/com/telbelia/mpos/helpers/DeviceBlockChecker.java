/*
 * Asks a backend device API whether this mPOS is blocked or out of date, keeps the answer in
 * AppPreferences, and builds the dialogs and message text that show that state. sendDeviceApiCheck
 * posts a JSON request, and its callback stores the blocked and out-of-date flags and the time of
 * the last answer with a body. For error codes, an empty body or a non-2xx status, the callback
 * also stores a shifted retry timestamp. isRetryDue, needsUpdateNotice and the private helpers
 * read those stored timestamps back, together with two flags from the profile; all members are
 * static.
 */
package com.telbelia.mpos.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.telbelia.mpos.api.device.BlockCheckListener;
import com.telbelia.mpos.api.device.DeviceApiRequest;
import com.telbelia.mpos.api.device.DeviceApiResponse;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.core.CoreConfig;
import com.telbelia.mpos.profile.ProfileSettings;
import com.telbelia.mpos.task.DeviceApiClient;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.MessageDialog;
import com.telbelia.sdk.mpos.util.Log2;
import com.google.gson.Gson;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import securetrading.mpos.trust.R;

public class DeviceBlockChecker {

    private static final String logTag = Log2.shortTagOf(DeviceBlockChecker.class);
    /**
     * The profile is read once, when the class is initialized, and is reused by isBlocked and
     * isOutOfDate.
     */
    private static final ProfileSettings profile = SmartPosApp.getProfile();
    /**
     * Integer division by the milliseconds in an hour truncates, so a 90-minute timeout would give
     * 1; the value only feeds the retry log message.
     */
    private static final long retryIntervalHours = CoreConfig.inactivityTimeoutMillis / (60 * 60 * 1000);

    public static DeviceApiClient sendDeviceApiCheck(final BlockCheckListener blockCheckListener) {
        // Create request
        DeviceApiRequest deviceApiRequest = new DeviceApiRequest();

        // Create JSON String from request object
        Gson requestObject = new Gson();
        String request = requestObject.toJson(deviceApiRequest);

        // Create http client with settings
        DeviceApiClient httpClient = new DeviceApiClient();

        // Send request
        httpClient.send(request, new Callback<DeviceApiResponse>() {
            @Override
            public void onResponse(Call<DeviceApiResponse> call, Response<DeviceApiResponse> response) {

                if (response.isSuccessful()) {
                    DeviceApiResponse deviceApiResponse = response.body();
                    if (deviceApiResponse != null) {
                        Log2.debug(logTag, "Received DeviceApi response: " + new Gson().toJson(deviceApiResponse));
                        // Any non-null body is stored as a success time, even one whose header
                        // carries an error.
                        AppPreferences.getInstance().setBackendTaskLastSuccess(System.currentTimeMillis());

                        if (deviceApiResponse.getHeader().getStatus() == DeviceApiResponse.Header.ResponseStatus.OK) {
                            Log2.debug(logTag, "mPOS not blocked!");
                            AppPreferences.getInstance().setSmartPosOutOfDate(false);
                            AppPreferences.getInstance().setSmartPosBlocked(false);

                        } else {
                            // Both flags are cleared before the switch, so at most one of them is
                            // set again from the error code. Codes other than SERVICE_BLOCKED and
                            // INVALID_VERSION leave the device stored as neither blocked nor out
                            // of date.
                            AppPreferences.getInstance().setSmartPosOutOfDate(false);
                            AppPreferences.getInstance().setSmartPosBlocked(false);
                            switch (deviceApiResponse.getHeader().getError().getCode()) {
                                case SERVICE_BLOCKED:
                                    Log2.debug(logTag, "mPOS blocked!");
                                    AppPreferences.getInstance().setSmartPosBlocked(true);
                                    break;
                                case INVALID_VERSION:
                                    Log2.debug(logTag, "mPOS is out-of-date");
                                    AppPreferences.getInstance().setSmartPosOutOfDate(true);
                                    break;
                                case INVALID_REQUEST:
                                    Log2.error(logTag, "Device API rejected sent request - " + deviceApiResponse.getHeader().getError().getMessage());
                                    scheduleRetry();
                                    break;
                                case SERVICE_UNAVAILABLE: {
                                    Log2.error(logTag, "Device API service unavailable - " + deviceApiResponse.getHeader().getError().getMessage());
                                    scheduleRetry();
                                    break;
                                }
                                default: {
                                    Log2.error(logTag, "Unrecognized Response code: " + deviceApiResponse.getHeader().getError().getCode());
                                }
                            }
                        }
                        // The listener receives the parsed response for OK and error headers
                        // alike, so it can tell the cases apart only from the header.
                        if (blockCheckListener != null) {
                            blockCheckListener.onResult(deviceApiResponse);
                        }
                    } else {
                        Log2.error(logTag, "DeviceApiResponse is null.");
                        scheduleRetry();
                        if (blockCheckListener != null) {
                            blockCheckListener.onError();
                        }
                    }
                } else {
                    // isSuccessful covers every 2xx code, so this branch handles the rest; like a
                    // null body, it schedules a retry before reporting onError.
                    Log2.error(logTag, "Status code in HttpResponse is not 200. It is " + response.code() + ".");
                    scheduleRetry();
                    if (blockCheckListener != null) {
                        blockCheckListener.onError();
                    }
                }
            }

            @Override
            public void onFailure(Call<DeviceApiResponse> call, Throwable t) {
                // A transport failure only reports onError. Unlike the branches above, it does not
                // call scheduleRetry, so the interval timestamp set when sending stays as it is.
                Log2.error(logTag, "Sending DeviceApi request failure " + t);
                if (blockCheckListener != null) {
                    blockCheckListener.onError();
                }
            }
        });
        Log2.debug(logTag, "Sending DeviceApi request");
        // Stamps the backend task interval with the sending time; scheduleRetry later shifts this
        // same stored value.
        AppPreferences.getInstance().setBackendTaskInterval(System.currentTimeMillis());
        return httpClient;
    }

    /**
     * The dialog is built non-cancelable, with the caller's action codes on the notify and cancel
     * buttons.
     */
    public static ActionDialog.MessageDialogBuilder createBlockedDialog(Context context, int onCancelAction, int onNotifyAction) {
        String title = context.getString(R.string.error_occurred);
        String message = context.getString(R.string.blocked_app_notify_text);
        return new ActionDialog.MessageDialogBuilder()
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.notify_smartpos_unlock, onNotifyAction)
                .setNegativeButton(android.R.string.cancel, onCancelAction);
    }

    public static ActionDialog createErrorDialog(Activity activity) {
        String title = activity.getString(R.string.error_occurred);
        String message = activity.getString(R.string.notify_smartpos_check_error);

        return ActionDialog.create(title, message, R.drawable.ic_status_fail_hand_48_black);
    }

    public static ActionDialog createWarningDialog(Activity activity, boolean blocked, boolean outOfDate) {
        String title = activity.getString(R.string.dialog_warning_title);

        CharSequence message = buildBlockedMessage(activity.getResources(), blocked, outOfDate);

        return ActionDialog.create(title, message, 0);
    }

    public static MessageDialog.Builder createProgressDialog(Context context) {
        String title = context.getString(R.string.processing);
        String message = context.getString(R.string.please_wait);
        return new MessageDialog.Builder()
                .setTitle(title)
                .setMessage(message);
    }

    /**
     * The blocked text comes first, and a newline is added only when both parts are present; with
     * both flags false the result is empty.
     */
    public static CharSequence buildBlockedMessage(Resources res, boolean blocked, boolean older) {
        StringBuilder builder = new StringBuilder();

        if (blocked) {
            builder.append(res.getString(R.string.blocked));
        }

        if (older) {
            builder.append(blocked ? "\n" : "");
            builder.append(res.getString(R.string.smart_pos_out_of_date_summary));
        }

        return builder;
    }

    /**
     * Returns the profile's appBlockedTaskEnabled flag, not the blocked state stored from a server
     * answer.
     */
    public static boolean isBlocked() {
        return profile.appBlockedTaskEnabled;
    }

    public static ActionDialog.MessageDialogBuilder createNotBlockedDialog(Context context) {
        CharSequence title = context.getText(R.string.dialog_warning_title);
        CharSequence message = context.getText(R.string.not_blocked);

        return new ActionDialog.MessageDialogBuilder()
                .setTitle(title)
                .setMessage(message);
    }

    /**
     * True only when both profile flags read by isOutOfDate are set and no answer was recorded on
     * today's calendar day.
     */
    public static boolean needsUpdateNotice() {
        return isOutOfDate() && !wasCheckedToday();
    }

    public static boolean isRetryDue() {
        // A plain send leaves the stored time at the send moment, so this stays true for
        // transactionTimeoutMillis. After scheduleRetry moves the stored time back, it stays true
        // for only inactivityTimeoutMillis from the send.
        return System.currentTimeMillis() - AppPreferences.getInstance().getBackendTaskInterval() < CoreConfig.transactionTimeoutMillis;
    }

    private static void scheduleRetry() {
        String message = "mPOS backend server problem... Next try will be in " + retryIntervalHours + " hours";

        if (needsUpdateNotice()) {
            message += " or on next transaction";
        }

        Log2.debug(logTag, message + ".");

        AppPreferences.getInstance().setBackendTaskInterval(retryTimestamp());

    }

    private static long retryTimestamp() {
        // Moves the stored time back by transactionTimeoutMillis minus inactivityTimeoutMillis. If
        // those were 24 h and 4 h and the last send was at 10:00, the stored value becomes 14:00
        // the previous day, and isRetryDue turns false at 14:00 today, 4 h after the send.
        long difference = CoreConfig.transactionTimeoutMillis - CoreConfig.inactivityTimeoutMillis;
        return AppPreferences.getInstance().getBackendTaskInterval() - difference;
    }

    private static boolean isOutOfDate() {
        // Combines two profile flags; the out-of-date flag stored by sendDeviceApiCheck is not
        // read here.
        return isBlocked() && profile.blockedTaskOnTransactionEnabled;
    }

    private static boolean wasCheckedToday() {
        long lastCheckedInMillis = AppPreferences.getInstance().getBackendTaskLastSuccess();
        // Zero means no answer time was ever stored, which counts as not checked today.
        if (lastCheckedInMillis == 0) {
            return false;
        }

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(lastCheckedInMillis);

        // The calendar day is compared, in the default time zone.
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }
}
