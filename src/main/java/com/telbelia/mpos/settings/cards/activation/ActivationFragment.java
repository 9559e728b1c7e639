/*
 * Hosts one terminal activation run and turns its progress and outcome into dialogs on the base
 * activity. onCreate starts a DeviceActivator, which reports back through the ActivationView
 * methods. Progress and hide requests travel as event-bus events to the @Subscribe handlers. Final
 * outcomes are shown at once when the fragment is resumed; otherwise they are packed into a Bundle
 * and sent through the handler, which is paused in onPause and flushed in onResume. A fragment
 * rebuilt from saved state sets restored, ignores every callback and closes its window on resume.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.telbelia.mpos.controller.ExternalTerminalController;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.MessageDialog;
import com.telbelia.mpos.ui.dialog.MessageDialogFragment;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import securetrading.mpos.trust.R;

public class ActivationFragment extends MessageBusFragment implements DeviceActivator.ActivationView, MessageHandler.MessageCallback {

    
    /**
     * Dialog fragment currently shown. It can be null or detached after recreation, so it is
     * looked up again by the "dialog" tag before use.
     */
    private AppCompatDialogFragment dialog = null;
    
    /**
     * Carries the 0x4002 to 0x4004 result messages built while paused; onMessage switches on the
     * same codes.
     */
    private MessageHandler handler = new MessageHandler(this);

    /**
     * Null on a restored instance, because onCreate returns before creating it.
     */
    private DeviceActivator activator;
    /**
     * Set when the fragment is recreated from saved state. No activator runs then, so every view
     * callback and bus handler returns early and onResume closes the window.
     */
    private boolean restored;

    /**
     * Shared dialog configuration that the activator's tasks write into and showProgress reads. It
     * is null on a restored instance, which is why the restored check must come before any access.
     */
    private ActivationDialogs state;


    public ActivationFragment() {
    }


    /**
     * The int arguments are action codes later passed to getBaseActivity().deliverResult().
     */
    public static ActivationFragment newInstance(
            ActivationRequest deviceToActivate,
            String currentDeviceAddress,
            int sendBugReportAction,
            int goToDashboardAction,
            int startTerminalUpdateAction,
            int updatePreferenceSummaryAction,
            int disableAutomaticUpdatesAction,
            int setTerminalAsPrinter) {
        // The request and every action code go into the arguments Bundle so they survive
        // recreation; the rest of the class reads them back by these exact keys.
        ActivationFragment instance = new ActivationFragment();
        Bundle args = new Bundle(8);
        args.putParcelable("deviceToActivate", deviceToActivate);
        args.putString("currentDeviceAddress", currentDeviceAddress);
        args.putInt("sendBugReportAction", sendBugReportAction);
        args.putInt("goToDashboardAction", goToDashboardAction);
        args.putInt("startTerminalUpdateAction", startTerminalUpdateAction);
        args.putInt("updatePreferenceSummaryAction", updatePreferenceSummaryAction);
        args.putInt("disableAutomaticUpdatesAction", disableAutomaticUpdatesAction);
        args.putInt("setTerminalAsPrinter", setTerminalAsPrinter);
        instance.setArguments(args);
        return instance;    
    }

    
    
    @Override
    public void onResume() {
        // super shall be called at the almost the beginning
        super.onResume();
        
        // Releases messages held while paused, so an outcome reported in the background is shown
        // now.
        handler.resumeAndFlush();

        // A restored instance has nothing to wait for, so it closes right away.
        if (restored) {
            closeWindow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        if (!isReady()) {
            queueEvents();
        } else {
            queueEvents(this);
        }

        // From here on, outcome messages are held until the next onResume.
        handler.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Cancels an activation still running when the fragment is destroyed; activator is null on
        // a restored instance.
        if (activator != null) {
            activator.cancel();
        }
    }

    @Override
    protected int getFinishMessageCode() {
        // Same code as the onMessage case that dismisses the dialog, closes the window and removes
        // this fragment.
        return 0x4005;
    }
    
    @Override
    protected CharSequence getErrorMessage() {
        // The terminal name in the request fills the terminal_activated_failed string.
        ActivationRequest device = getArguments().getParcelable("deviceToActivate");
        assert device != null;
        
        return getString(R.string.terminal_activated_failed, device.getName());
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start creates the dialog state and starts the activator. A recreated
        // fragment restores the handler's saved messages and returns, leaving activator and state
        // null.
        if (savedInstanceState == null) {
            state = new ActivationDialogs();
        } else {
            handler.restoreState(savedInstanceState);
            restored = true;
            return;
        }
        
        ActivationRequest request = getArguments().getParcelable("deviceToActivate");
        // A missing request fails before anything is registered on the bus.
        if (request == null) {
            throw new NullPointerException("deviceToActivate == null");
        }

        activator = new DeviceActivator(
                getActivity().getApplicationContext(), state, this, request, 0x4001);
        // Registration comes before activator.start() so bus events posted while starting reach
        // the subscribers below.
        registerOnBus();

        activator.start();
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
        
        // Picks up a dialog left under the "dialog" tag by an earlier instance.
        dialog = findDialog();

        // Passes message 0x4001 and then 0x4005 to the base activity, in that order; onMessage
        // describes what each code does.
        getBaseActivity().onMessage(handler.obtainMessage(0x4001));
        
        getBaseActivity().onMessage(handler.obtainMessage(0x4005));
    }

    @Subscribe
    public void onHideDialogTaskFinished(TaskFinishedEvent event) {
        if (restored) {
            return;
        }
        
        // Unlike onHideDialog, this path also finishes the task and removes the fragment.
        showWhenResumed(event, true);
    }

    @Subscribe
    public void onShowDialog(ShowOrUpdateDialog event) {
        if (restored) {
            return;
        }
        
        // While not resumed, the event is queued instead of touching dialogs.
        boolean onStartCalled = isResumed();
        
        Log2.verbose(tag, "Got event " + event + " when fragment is " + (onStartCalled ? "" : "not ") + "resumed");
        
        if (onStartCalled) {
            ActivationDialogs.Dialog config = event.dialog;
        
            // A zero resource id means no text and becomes an empty string instead of a getString
            // lookup.
            String title = config.titleId == 0 ? "" : getString(config.titleId);
            String message = config.messageId == 0 ? "" : getString(config.messageId);
            String buttonText = config.negativeButton.labelId != 0 ? getString(config.negativeButton.labelId) : ""; // negative button in our dialogs at this moment
            int action = config.negativeButton.actionCode;
            int visibility = config.negativeButton.visibility;

            // The cached field can be null after recreation, so the fragment manager is searched
            // by tag.
            if (dialog == null) {
                dialog = findDialog();
            }

            // it may be from previous start
            if (dialog != null) {
                // A dialog whose getDialog() is null or that is not showing is dropped and replaced.
                AppCompatDialog dlg = (AppCompatDialog) dialog.getDialog();
                if (dlg == null || !dlg.isShowing()) {
                    dialog = null;
                }
            }
            
            // Only a MessageDialog is updated in place. Any other dialog has dismiss() called and is
            // replaced.
            if (!(dialog instanceof MessageDialog)) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The button action is set only when the dialog is created; later updates change
                // title, message and button visibility, not the action.
                dialog = MessageDialog.createWithButton(title, message, buttonText, action, false);
                getBaseActivity().showDialog(dialog);
            }

            // At this point dialog is always a MessageDialog, either the one already showing or
            // the one just created.
            MessageDialog messageDialog = (MessageDialog) dialog;
            messageDialog.setTitle(title);
            messageDialog.setMessage(message);
            messageDialog.setButtonVisibility(visibility);
        } else {
            queueEvents(event);
        }
    }

    @Subscribe
    public void onHideDialog(EmptyPlaceholder event) {
        if (restored) {
            return;
        }

        showWhenResumed(event, false);
    }

    @Override
    public boolean consumeMessage(Message msg) {
        // nothing to consume by this object
        return false;
    }

    /** 
     * @param closeWindow - true when the task has finished
     */
    public void showWhenResumed(Object message, boolean closeWindow) {
        // closeWindow true runs finishTask and unregisterView before the dialog is dismissed; when
        // not resumed, the original event is queued for later.
        if (isResumed()) {
            if (closeWindow) {
                finishTask();
                unregisterView();
            }
            dismissDialog();
        } else {
            queueEvents(message);
        }
    }

    private void dismissDialog() {
        // When the cached dialog is missing or detached, the tag lookup is tried; a dialog still
        // without a window is left as is.
        if (dialog == null || dialog.getDialog() == null) {
            // dialog not attached by any reason
            dialog = findDialog();
        }

        if (dialog != null && dialog.getDialog() != null) {
            dialog.dismiss();
        }
    }
    
    private void showResultDialog(String terminalName, boolean updateTerminalNow, XPayExternalDevice device, String... messages) {
        dismissDialog();
       
        // Update terminal summary accordingly
        getBaseActivity().deliverResult(getArguments().getInt("updatePreferenceSummaryAction"));
        
        // Each non-null message is formatted with the terminal name and separated by a blank line.
        // For example, {"Terminal %s ready", null, "Note"} with name "T1" gives "Terminal T1
        // ready\n\nNote".
        StringBuilder sb = new StringBuilder();
        for (String msg : messages) {
            if (msg == null) {
                continue;
            }
            sb.append(sb.length() > 0 ? "\n\n" : "")
                    .append(String.format(msg, terminalName));
        }    
         
        int positiveText;
        int positiveAction;
        int negativeText = 0;
        int negativeAction = 0;
        
        // No update gives a single OK leading to the dashboard; an update gives Yes to start the
        // terminal update and No to go to the dashboard.
        if (!updateTerminalNow) {
            positiveText = R.string.ok;
            positiveAction = getArguments().getInt("goToDashboardAction");
        } else {
            positiveText = R.string.yes;
            positiveAction = getArguments().getInt("startTerminalUpdateAction");
            negativeText = R.string.no;
            negativeAction = getArguments().getInt("goToDashboardAction");
        }
        
        // For an MP200, automatic updates are switched off through the base activity.
        if (device == XPayExternalDevice.MP200) {
            // disable automatic updates
            getBaseActivity().deliverResult(getArguments().getInt("disableAutomaticUpdatesAction"));
        }

        // The terminal is set as printer only when the Bluetooth adapter can supply the device;
        // otherwise a warning is logged and activation still completes.
        if (AppPreferences.getInstance().isTerminalPrinterAvailable()) {
            // assign connected terminal as printer
            BluetoothDevice bluetoothDevice = getBluetoothDevice();

            if (bluetoothDevice != null) {
                getBaseActivity().deliverResult(getArguments().getInt("setTerminalAsPrinter"), bluetoothDevice, device);
            } else {
                Log2.warn(tag, "Terminal " + terminalName + " (" + device
                        + ") will not be set as printer because it was not possible to obtain it from BT adapter.");
            }
        }

        ActionDialog.MessageDialogBuilder builder = new ActionDialog.MessageDialogBuilder()
                .setTitle(getString(R.string.terminal_activated, terminalName))
                .setMessage(sb)
                .setPositiveButton(positiveText, positiveAction);

        // Zero means no negative button: true for the OK case, and also when goToDashboardAction
        // is 0.
        if (negativeAction != 0) {
            builder.setNegativeButton(negativeText, negativeAction);
        }

        ActionDialog dialog = builder.create();

        getBaseActivity().showDialog(dialog);

        // Stored so a later dismissDialog can close this result dialog.
        this.dialog = dialog;
        
        // finishTask and unregisterView run after the dialog is handed to the activity.
        finishTask();
        
        unregisterView();
    }

    private void showFailDialog(boolean sendToSupport, String terminalName, String... messages) {
        // just in case
        ExternalTerminalController.getInstance().setKeepAwake(false);

        dismissDialog();

        // Update terminal summary accordingly
        getBaseActivity().deliverResult(getArguments().getInt("updatePreferenceSummaryAction"));

        // The raw messages and terminal name are passed as they are, together with the support
        // flag and the bug-report action code.
        MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(
                getString(R.string.terminal_activated_failed),
                messages,
                terminalName,
                sendToSupport,
                getArguments().getInt("sendBugReportAction"));

        getBaseActivity().showDialog(dialogFragment);

        dialog = dialogFragment;

        finishTask();
        
        unregisterView();
    }

    /**
     * Unlike the other two outcome paths, the cancelled dialog is not stored in the dialog field,
     * and finishTask runs before the summary update.
     */
    private void showCancelledDialog(int messageId) {
        // just in case
        ExternalTerminalController.getInstance().setKeepAwake(false);
        
        dismissDialog();

        finishTask();
        
        // Update terminal summary accordingly
        getBaseActivity().deliverResult(getArguments().getInt("updatePreferenceSummaryAction"));

        ActionDialog dialog = ActionDialog.create(getString(R.string.cancelled_by_user),
                                                                  getString(messageId),
                                                                  0);
        
        getBaseActivity().showDialog(dialog);
        
        unregisterView();
    }

    /**
     * Returns null when the device has no Bluetooth adapter or the request is missing from the
     * arguments.
     */
    private BluetoothDevice getBluetoothDevice() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();

        BluetoothDevice device = null;
        if (defaultAdapter != null) {
            ActivationRequest request = getArguments().getParcelable("deviceToActivate");

            if (request != null) {
                device = defaultAdapter.getRemoteDevice(request.getAddress());
            }
        }
        return device;
    }

    private void unregisterView() {
        // just in case
        ExternalTerminalController.getInstance().setKeepAwake(false);

        getBaseActivity().removeFragment(this);
    }

    private AppCompatDialogFragment findDialog() {
        // The cast assumes whatever holds the "dialog" tag is an AppCompatDialogFragment.
        return (AppCompatDialogFragment) getBaseActivity().getSupportFragmentManager().findFragmentByTag("dialog");
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Saves the handler's pending messages so onCreate of a recreated instance can restore
        // them.
        handler.saveState(outState);
    }

    /*
     * View interface
     */

    @Override
    public void hideDialog() {
        if (restored) {
            return;
        }

        // Posting, instead of dismissing directly, lets onHideDialog either act now or queue the
        // event.
        EventBusHelper.post(new EmptyPlaceholder());
    }
    
    @Override
    public void showActivationResult(String terminalName, boolean updateTerminalNow, XPayExternalDevice device, String... message) {
        if (restored) {
            return;
        }
        
        if (isResumed()) {
            showResultDialog(terminalName, updateTerminalNow, device, message);
        } else {
            // Keys must match the 0x4002 case in onMessage; the device type is stored by name()
            // and rebuilt with valueOf.
            Bundle bundle = new Bundle();
            
            bundle.putString("terminalName", terminalName);
            bundle.putBoolean("updateTerminalNow", updateTerminalNow);
            bundle.putString("deviceType", device.name());
            bundle.putStringArray("messages", message);
            
            Message msg = handler.obtainMessage(0x4002, bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void showProgress() {
        if (restored) {
            return;
        }

        if (state.getDialog() == null) {
            return;
        }

        // The event carries the shared configuration object itself, so onShowDialog reads whatever
        // values it holds when the event is delivered.
        EventBusHelper.post(new ShowOrUpdateDialog(state.getDialog()));
    }

    @Override
    public void showFailure(boolean sendException, String terminalName, String... message) {
        if (restored) {
            return;
        }

        if (isResumed()) {
            showFailDialog(sendException, terminalName, message);
        } else {
            // Keys must match the 0x4003 case in onMessage.
            Bundle bundle = new Bundle();

            bundle.putBoolean("sendToSupport", sendException);
            bundle.putString("terminalName", terminalName);
            bundle.putStringArray("messages", message);

            Message msg = handler.obtainMessage(0x4003, bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void showMessage(boolean cancelled, int messageId) {
        if (restored) {
            return;
        }
        
        if (isResumed()) {
            showCancelledDialog(messageId);
        } else {
            // Key must match the 0x4004 case in onMessage.
            Bundle bundle = new Bundle();

            bundle.putInt("messageId", messageId);
  
            Message msg = handler.obtainMessage(0x4004, bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void showPendingDialog() {
        if (restored) {
            return;
        }
        
        if (state.getDialog() == null) {
            return;
        }    
        
        EventBusHelper.post(new ShowOrUpdateDialog(state.getDialog()));
    }

    @Override
    public void onMessage(Message message) {
        switch (message.what) {
            
            // Queued by onActivityCreated(). Cancels the activation and shows a revert wait dialog with its button
            // hidden.
            case 0x4001:
                if (activator != null) {
                    activator.cancel();
                }
                ActivationDialogs.Dialog dialog = new ActivationDialogs.Dialog();
                dialog.titleId = R.string.external_device_revert_title;
                dialog.messageId = R.string.please_wait;
                dialog.negativeButton = new ActivationDialogs.DialogButton();
                dialog.negativeButton.visibility = View.GONE;
                EventBusHelper.post(new ShowOrUpdateDialog(dialog));
                break;
                
           // Unpacks the bundle built by showActivationResult while paused.
           case 0x4002:
                Bundle bundle = (Bundle) message.obj;
                String terminalName = bundle.getString("terminalName");
                boolean updateTerminalNow = bundle.getBoolean("updateTerminalNow");
               String deviceName = bundle.getString("deviceType");
               String[] messages = bundle.getStringArray("messages");
               
               showResultDialog(terminalName, updateTerminalNow, XPayExternalDevice.valueOf(deviceName), messages);
                break;
                
            case 0x4003:
                // Reuses the bundle variable declared in the 0x4002 case, since all cases of a
                // switch share one scope.
                bundle = (Bundle) message.obj;
                showFailDialog(bundle.getBoolean("sendToSupport"), bundle.getString("terminalName"), bundle.getStringArray("messages"));
               break;
               
            case 0x4004:
               bundle = (Bundle) message.obj;
               showCancelledDialog(bundle.getInt("messageId"));
               break;

            // Queued by onActivityCreated() after the cancel step. Dismisses the dialog, closes the window and
            // removes the fragment.
            case 0x4005:
                dismissDialog();

                // close the window
                closeWindow();

                finishTask();

                unregisterView();
                break;

            default:
                break;
        }    
    }
}
