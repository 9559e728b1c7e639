/*
 * Static factories that map an external device type or a bound service to the matching service,
 * adapter and task classes. createIntent picks the service class to bind, createForwardedAdapter
 * turns the binder of that service into an adapter, and createTask picks the task that drives the
 * adapter. MP10, MP200, VEGA3000 and INGENICO go to XPayGenericTransactionService, and LAN and
 * LAN_MDNS go to XPayLanTransactionService.
 */
package com.telbelia.sdk.mpos.service.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telbelia.sdk.mpos.ServiceType;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.TransactionResponse;
import com.telbelia.sdk.mpos.model.DeviceInfo;
import com.telbelia.sdk.mpos.model.XPayHostSettings;
import com.telbelia.sdk.mpos.service.TerminalCommunication;
import com.telbelia.sdk.mpos.service.TerminalLink;
import com.telbelia.sdk.mpos.service.XPayGenericTransactionService;
import com.telbelia.sdk.mpos.service.XPayLanTransactionService;
import com.telbelia.sdk.mpos.task.ConnectionManager;
import com.telbelia.sdk.mpos.task.PmgMessageTask;
import com.telbelia.sdk.mpos.task.TaskCallbacks;
import com.telbelia.sdk.mpos.task.TerminalAsyncTask;
import com.telbelia.sdk.mpos.task.TerminalMessageTask;
import com.telbelia.sdk.mpos.util.Log2;

@SuppressWarnings("WeakerAccess")
public class ForwardedAdapters {

    private static final String LOG_TAG = Log2.shortTagOf(ForwardedAdapters.class);

    /**
     * Creates intent to bind to the service handling the given device.
     *
     * @param context the instance of Context.
     * @return the Intent instance to bind to the service.
     */
    public static Intent createIntent(Context context, XPayExternalDevice externalDevice) {
        // Any device not listed throws IllegalArgumentException. The intent is built on the
        // application context, not the caller's context.
        switch (externalDevice) {
            case MP10:
            case MP200:
            case VEGA3000:
            case INGENICO:
                return new Intent(context.getApplicationContext(), XPayGenericTransactionService.class);
            case LAN:
            case LAN_MDNS:
                return new Intent(context.getApplicationContext(), XPayLanTransactionService.class);
            default:
                throw new IllegalArgumentException("Cannot create intent for device " + externalDevice);
        }
    }

    public static ServiceType getServiceType(DeviceInfo device, XPayHostSettings settings) {
        // Devices not listed return UNKNOWN. For the four generic devices a null settings gives BT
        // and any settings gives BT_FORWARDED; settings is ignored for LAN devices.
        ServiceType type = ServiceType.UNKNOWN;
        switch (device.getExternalDevice()) {
            case MP10:
            case MP200:
            case VEGA3000:
            case INGENICO:
                type = (null == settings) ? ServiceType.BT : ServiceType.BT_FORWARDED;
                break;
            case LAN:
            case LAN_MDNS:
                type = ServiceType.LAN;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Matches the bound component by class name and casts the binder to that service's
     * LocalBinder, so the binder must come from that service. For the generic service a non-null
     * sender gives a GenericForwardedAdapter that relays through the host, and a null sender gives
     * a GenericTransactionAdapter. The LAN service ignores sender. Any other component throws
     * IllegalArgumentException.
     */
    public static TerminalCommunication createForwardedAdapter(ComponentName name, IBinder binder, ConnectionManager sender) {
        if (XPayGenericTransactionService.class.getName().equals(name.getClassName())) {
            XPayGenericTransactionService.LocalBinder localBinder = (XPayGenericTransactionService.LocalBinder) binder;
            if (null != sender) {
                return new GenericForwardedAdapter(sender, localBinder.getService());
            } else {
                return new GenericTransactionAdapter(localBinder.getService());
            }
        } else if (XPayLanTransactionService.class.getName().equals(name.getClassName())) {
            XPayLanTransactionService.LocalBinder localBinder = (XPayLanTransactionService.LocalBinder) binder;
            return new LanTransactionAdapter(localBinder.getService());
        } else {
            throw new IllegalArgumentException("Unsupported Forwarded Terminal ComponentName '" +
                    name + "'");
        }
    }

    public static <RESULT extends TransactionResponse> TerminalAsyncTask<?, RESULT> createTask(
            TerminalCommunication adapter, TaskCallbacks<RESULT> callbacks, final XPayTransactionType transactionType) {
        // Only TerminalLink adapters, which include every BaseForwardedAdapter, get a
        // PmgMessageTask; all others get a TerminalMessageTask.
        if (adapter instanceof TerminalLink) {
            return new PmgMessageTask<>((TerminalLink) adapter, callbacks, transactionType);
        } else {
            return new TerminalMessageTask<>(adapter, callbacks, transactionType);
        }
    }
}
