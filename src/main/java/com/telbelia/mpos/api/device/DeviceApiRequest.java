/*
 * Request body for the device API, with device, app and terminal data filled in when an instance
 * is created.
 */
package com.telbelia.mpos.api.device;

import android.os.Build;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.sdk.mpos.XPayExternalDevice;

public class DeviceApiRequest {

    public String apiVersion = "2.0";

    public Data data;

    public DeviceApiRequest() {
        this.data = new Data();
        // Terminal values are read from preferences once, here, so later preference changes do not
        // reach an existing request. A missing device type becomes null.
        data.terminal.id = AppPreferences.getInstance().getActiveExternalDeviceTerminalId();
        XPayExternalDevice type = AppPreferences.getInstance().getExternalDeviceType();
        data.terminal.type = type != null ? type.name() : null;
    }

    public static class Data {

        public Device device = new Device();

        public Application application = new Application();

        public Terminal terminal = new Terminal();
    }

    @SuppressWarnings("unused")
    public static class Device {

        /**
         * Android ID, OS release and model are read when Device is created, so each new request
         * carries the values current at that moment.
         */
        public String id = SmartPosApp.getAndroidId(SmartPosApp.getContext());

        public String os = "android";

        public String osVersion = Build.VERSION.RELEASE;

        public String model = Build.MODEL;
    }

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public static class Application {

        public String version = "4.3.0";

        public String brand = "trust";
    }

    @SuppressWarnings("unused")
    public static class Terminal {

        public String id;

        public String type;
    }
}
