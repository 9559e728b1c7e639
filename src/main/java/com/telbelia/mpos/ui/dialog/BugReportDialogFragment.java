/*
 * Collects a bug report in two steps inside one alert dialog. Step 0 asks what happened and step 1
 * asks when; confirming step 1 hands the action code, the text and the formatted date to the host
 * activity's deliverResult. On a fresh start, storage permission is checked first and requested if
 * missing, and the dialog appears only once it is granted. The step, the text and the chosen date
 * are fields that survive re-creation through saved state. When the step changes, the dialog's
 * content view is swapped in place, and any dismissal removes this fragment from the base
 * activity.
 */
package com.telbelia.mpos.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.text.DateFormat;
import java.util.Locale;

import org.joda.time.DateTime;

import securetrading.mpos.trust.R;

/**
 * Creates a dialog to report bugs. It will perform navigation to a second screen so data can be collected.
 * If shown from an activity, this activity will be called on deliverResult when positive button is clicked.
 */
public class BugReportDialogFragment extends MessageBusFragment implements DialogInterface.OnDismissListener,
        DialogInterface.OnShowListener, TextWatcher {

    /**
     * Registered on both builder buttons so the dialog creates them. onShow then replaces click
     * handling on the Button views, which stops AlertDialog from dismissing on click and lets one
     * dialog move between steps.
     */
    private static final DialogInterface.OnClickListener NO_OP_LISTENER = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {}
    };

    private AppCompatDialog dialog;
    private Button positiveButton;
    /**
     * The current step: 0 shows the description view and 1 shows the date and time view.
     * showDialog throws for any other value.
     */
    private int step = 0;
    /**
     * Starts empty, which keeps the positive button disabled at step 0 until text is typed.
     */
    private String whatHappened = "";
    /**
     * Defaults to the moment the fragment is created. After the first picker change, seconds and
     * milliseconds become zero, because new values are built only down to the minute.
     */
    private DateTime selectedDateTime = DateTime.now();

    /**
     * The positive_action argument holds the result code that step 1 passes to deliverResult.
     */
    public static BugReportDialogFragment newInstance(int positiveAction) {
        BugReportDialogFragment instance = new BugReportDialogFragment();
        Bundle args = new Bundle();
        args.putInt("positive_action", positiveAction);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // request code of the storage permission request below
            case 111:
                // An empty result array counts as denied.
                boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    Log2.debug(tag, "WRITE_EXTERNAL_STORAGE permission granted - starting export of bug report.");
                    // Shows step 0 now, because onActivityCreated returned without a dialog while
                    // the request was open.
                    showDialog();
                } else {
                    Log2.warn(tag, "WRITE_EXTERNAL_STORAGE permission denied - bailing out exporting of bug report");
                    // Without permission the report is abandoned by removing the fragment.
                    getBaseActivity().removeFragment(this);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a first creation reports the analytics screen, so re-creation after a configuration
        // change does not count it again.
        if (savedInstanceState == null) {
            GoogleAnalyticsScreen.Screen.SETTINGS_BUG_REPORT.sendScreen(getBaseActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A restored fragment reads back the step, text and date and skips the permission check. A
        // new one requests the permission first and waits for onRequestPermissionsResult to show
        // the dialog.
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt("step");
            whatHappened = savedInstanceState.getString("whatHappendMessage");
            selectedDateTime = (DateTime) savedInstanceState.getSerializable("selectedDateTime");
        } else {
            if (!FileUtils.hasStoragePermission()) {
                Log2.debug(tag, "WRITE_EXTERNAL_STORAGE permission not granted - requesting it.");
                requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 111);
                return;
            }
        }
        showDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onActivityCreated(); the spelling "whatHappendMessage" has to
        // stay the same in both places.
        outState.putInt("step", step);
        outState.putString("whatHappendMessage", whatHappened);
        outState.putSerializable("selectedDateTime", selectedDateTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // The dismiss listener is cleared before dismissing, so tearing down the view does not run
        // onDismiss and call removeFragment on a fragment that is already going away.
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroyView();
    }

    private View createWhatView(ViewGroup parent) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.bug_report_dialog_what, parent, false);
        EditText whatHappened = root.findViewById(R.id.what_happened_et);
        // The saved text is set before the watcher is added, so restoring it does not trigger
        // afterTextChanged.
        whatHappened.setText(this.whatHappened);
        whatHappened.setSelection(this.whatHappened.length()); // move cursor to the end
        whatHappened.addTextChangedListener(this);
        return root;
    }

    private View createWhenView(ViewGroup parent) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.bug_report_dialog_when, parent, false);
        DatePicker datePicker = root.findViewById(R.id.bug_report_date_picker);
        TimePicker timePicker = root.findViewById(R.id.bug_report_time_picker);

        // Time is always entered in 24-hour form, whatever the device setting.
        timePicker.setIs24HourView(true);

        int year = selectedDateTime.getYear();
        int month = selectedDateTime.getMonthOfYear() - 1; // joda uses 2 as Feb, datepicker uses 1 for Feb
        int day = selectedDateTime.getDayOfMonth();

        int hour = selectedDateTime.getHourOfDay();
        int minute = selectedDateTime.getMinuteOfHour();

        // setHour and setMinute exist from API 23; older releases need the deprecated
        // setCurrentHour and setCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        // The date listener keeps the current hour and minute. Picking 3 March gives month 2 from
        // the picker, and the code stores month 3.
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                // datepicker months start at 0, joda months start at 1
                selectedDateTime = new DateTime(year, month + 1, day,
                        selectedDateTime.getHourOfDay(), selectedDateTime.getMinuteOfHour());
            }
        });

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Rebuilds the value with the chosen hour and minute while keeping year, month and
                // day; for example, choosing 14:05 on 3 March still gives 3 March.
                selectedDateTime = new DateTime(selectedDateTime.getYear(),
                        selectedDateTime.getMonthOfYear(), selectedDateTime.getDayOfMonth(), hourOfDay, minute);
            }
        });

        return root;
    }

    private AppCompatDialog createStepOneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_bugreport);
        builder.setPositiveButton(R.string.ok, NO_OP_LISTENER);
        builder.setNegativeButton(R.string.cancel, NO_OP_LISTENER);
        // Passing null as the parent inflates the view without a container. Later step changes go
        // through showStep and do not build a new dialog.
        builder.setView(createWhatView(null));
        return builder.create();
    }

    private AppCompatDialog createStepTwoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_bugreport);
        builder.setPositiveButton(R.string.ok, NO_OP_LISTENER);
        // A dialog built directly at step 1, as after a restore, labels its negative button Back,
        // which onNegativeButtonClicked handles by returning to step 0.
        builder.setNegativeButton(R.string.back, NO_OP_LISTENER);
        builder.setView(createWhenView(null));
        return builder.create();
    }

    public void showDialog() {
        AppCompatDialog stepDialog;
        // Builds the dialog for the current step, so after a restore the user sees the step they
        // were on.
        switch (step) {
            case 0:
                stepDialog = createStepOneDialog();
                break;
            case 1:
                stepDialog = createStepTwoDialog();
                break;
            default:
                throw new IllegalArgumentException("Unexpected step value " + step);
        }

        // Kept in a field so that hideKeyboard, showStep and onDestroyView act on the visible
        // dialog.
        dialog = stepDialog;
        // Listeners are set before show so that onShow runs and wires the buttons.
        dialog.setOnShowListener(this);
        dialog.setOnKeyListener(createKeyListener());
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal, whether from confirming step 1 or from cancelling, removes this fragment.
        getBaseActivity().removeFragment(this);
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        final AlertDialog alertDialog = (AlertDialog) dialogInterface;
        // Kept so afterTextChanged can enable or disable the button as the text changes.
        positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast happens on every positive click, so the host activity must implement
                // ResultCallback.
                ResultCallback callback = (ResultCallback) getActivity();
                switch (step) {
                    case 0:
                        // Moving to step 1 hides the keyboard of the description field first,
                        // while that field is still in the dialog, then swaps the content view.
                        step = 1;
                        hideKeyboard();
                        showStep(step);
                        break;
                    case 1:
                        // Passes the action code from newInstance, the description and the date
                        // formatted for the saved language, then dismisses, which removes the
                        // fragment.
                        callback.deliverResult(getArguments().getInt("positive_action"), whatHappened,
                                formatSelectedDateTime());
                        dialogInterface.dismiss();
                        break;
                }
            }
        });

        // At step 0 an empty description disables confirming; at step 1 the button's state is left
        // unchanged.
        if (step == 0) {
            positiveButton.setEnabled(whatHappened.length() > 0);
        }

        // Negative clicks go through onNegativeButtonClicked, so Back at step 1 does not dismiss
        // the dialog.
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegativeButtonClicked(alertDialog);
            }
        });
    }

    private DialogInterface.OnKeyListener createKeyListener() {
        return new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // At step 1 the back key acts like the Back button. At step 0, returning false
                // leaves the dialog's default back handling, which cancels it.
                if (step > 0 && keyCode == KeyEvent.KEYCODE_BACK) {
                    onNegativeButtonClicked((AlertDialog) dialog);
                    return true;
                }
                return false;
            }
        };
    }

    private void onNegativeButtonClicked(AlertDialog dialog) {
        // From step 1 the view returns to step 0 and the label goes back to Cancel; from step 0
        // the dialog is dismissed.
        if (step == 1) {
            step = 0;
            showStep(step);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.cancel);
        } else {
            dialog.dismiss();
        }
    }

    private void hideKeyboard() {
        // Looks up the description field in the current dialog; at step 1 it is absent and the
        // null result is skipped.
        View view = dialog.findViewById(R.id.what_happened_et);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showStep(int step) {
        // R.id.custom is the container AlertDialog uses for a view set with setView. If it is
        // missing, an IllegalStateException is thrown.
        ViewGroup parentView = dialog.findViewById(R.id.custom);
        if (parentView == null) {
            throw new IllegalStateException("No View with id 'android.support.v7.appcompat.R.id.custom' exists " +
                    "in the dialog layout");
        }
        parentView.removeAllViews(); // remove previous views
        switch (step) {
            case 0:
                parentView.addView(createWhatView(parentView));
                break;
            case 1:
                // Step 1 also relabels the negative button to Back, because showStep can be
                // reached from a dialog built at step 0, whose button reads Cancel.
                parentView.addView(createWhenView(parentView));
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.back);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Keeps the field in step with the edit text, so saved state and the delivered result use
        // the latest description.
        whatHappened = s.toString();
        // The button is null until onShow has run.
        if (positiveButton != null) {
            positiveButton.setEnabled(s.length() > 0);
        }
    }

    private String formatSelectedDateTime() {
        // Uses a long date and a short time in the locale of the saved language code, built from
        // the Joda value converted to a java.util.Date.
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT,
                new Locale(LocaleHelper.getSavedLanguage(SmartPosApp.getContext())))
                .format(selectedDateTime.toDate());

    }
}
