/*
 * Runs XPayLanTransactionService under Robolectric with settings stored under one preference key
 * prefix. The first test stores an mDNS device type and terminal name and plays the NsdManager
 * discovery and resolve callbacks by hand through its shadow. It then checks that the resolved
 * host and port are written back under the same prefix. The second test sets an enabled
 * ConnectivityNotification on XPaySdk before the service is created and checks that the service
 * goes foreground with that title.
 */
package com.telbelia.sdk.mpos.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telbelia.sdk.mpos.XPaySdk;
import com.telbelia.sdk.mpos.model.ConnectivityNotification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;

/** The LAN service finds an mDNS terminal by its name and keeps its address; its status notification. */
@RunWith(RobolectricTestRunner.class)
public class LanMdnsDiscoveryTest {

    /**
     * The service reads type and name under this prefix and writes address and port under it; each
     * key is the prefix plus that suffix.
     */
    private static final String PREFIX = "com.telbelia.sdk.mpos.service.preference_device_lan_";

    private ServiceController<XPayLanTransactionService> service;

    @After
    public void tearDown() {
        // Clears the notification set on XPaySdk so a later test starts without it.
        XPaySdk.getInstance().setConnectivityNotification(null);
        service.destroy();
    }

    @Test
    public void resolvedTerminalAddressIsSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the settings are in place before the service is
        // created on the next line.
        prefs.edit().putString(PREFIX + "type", "LAN_MDNS").putString(PREFIX + "name", "Terminal 7").commit();
        service = Robolectric.buildService(XPayLanTransactionService.class).create();
        // Discovery is started explicitly; the test then expects exactly one listener registered
        // for "_terminals._tcp".
        service.get().startDiscoveryIfNeeded();

        NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        NsdManager.DiscoveryListener discovery = shadowOf(nsd).getDiscoveryListeners("_terminals._tcp").get(0);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Terminal 7");
        found.setServiceType("_terminals._tcp");
        // The found name matches the stored "Terminal 7", so the service is expected to ask for it
        // to be resolved; the idle runs anything the callback posted to the main looper.
        discovery.onServiceFound(found);
        shadowOf(Looper.getMainLooper()).idle();

        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("Terminal 7");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(4711);
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
        shadowOf(Looper.getMainLooper()).idle();

        // The address is stored as a string and the port as an int, so getString and getInt must
        // be used.
        assertEquals("127.0.0.1", prefs.getString(PREFIX + "address", null));
        assertEquals(4711, prefs.getInt(PREFIX + "port", -1));
    }

    @Test
    public void enabledNotificationMakesTheServiceForeground() {
        XPaySdk.getInstance().setConnectivityNotification(new ConnectivityNotification().setEnabled(true).setContentTitle("Terminal"));
        service = Robolectric.buildService(XPayLanTransactionService.class).create();

        // "android.title" is the Notification extra that carries the content title.
        assertEquals("Terminal", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
    }
}
