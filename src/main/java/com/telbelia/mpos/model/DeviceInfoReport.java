/*
 * Builds a plain-text device diagnostics report. The constructor takes one value per section, and
 * toString prints them in the order application, hardware, operating system, screen, terminal,
 * then the device API request as pretty-printed JSON, with a blank line between sections. Each
 * nested info type renders its own block as a heading, an underline of '=' as long as the heading,
 * and one aligned label and value line per field, padding labels with spaces so the values start
 * in one column.
 */
package com.telbelia.mpos.model;

import com.telbelia.mpos.api.device.DeviceApiRequest;
import com.telbelia.mpos.profile.BuildType;

import java.util.Locale;

public class DeviceInfoReport {

    private final OsInfo osInfo;
    private final ScreenInfo screenInfo;
    private final HardwareInfo hardwareInfo;
    private final ApplicationInfo applicationInfo;
    private final TerminalInfo terminalInfo;
    /**
     * Used only for the JSON section.
     */
    private final DeviceApiRequest request;

    /**
     * Parameter order matches the section order of toString, not the field declaration order.
     */
    public DeviceInfoReport(ApplicationInfo applicationInfo, HardwareInfo hardwareInfo, OsInfo osInfo, ScreenInfo screenInfo, TerminalInfo terminalInfo,
                            DeviceApiRequest request) {
        this.applicationInfo = applicationInfo;
        this.hardwareInfo = hardwareInfo;
        this.osInfo = osInfo;
        this.screenInfo = screenInfo;
        this.terminalInfo = terminalInfo;
        this.request = request;
    }

    /**
     * Display metrics; the constructor takes height before width, and the printout keeps that
     * order.
     */
    public static class ScreenInfo {

        private final int heightPixels;
        private final int widthPixels;
        private final float density;
        private final int densityDpi;
        private final float scaledDensity;
        private final float xDpi;
        private final float yDpi;

        public ScreenInfo(int heightPixels, int widthPixels, float density, int densityDpi, float scaledDensity, float xDpi, float yDpi) {
            this.heightPixels = heightPixels;
            this.widthPixels = widthPixels;
            this.density = density;
            this.densityDpi = densityDpi;
            this.scaledDensity = scaledDensity;
            this.xDpi = xDpi;
            this.yDpi = yDpi;
        }

        @Override
        public String toString() {
            // The 300 is only an initial capacity; the builder grows if the text is longer.
            StringBuilder sb = new StringBuilder(300)
                .append("Screen Info")
                .append("\n")
                .append("===========")
                .append("\n")
                .append("Height Pixels:  ").append(heightPixels).append("\n")
                .append("Width Pixels:   ").append(widthPixels).append("\n")
                .append("Density:        ").append(density).append("\n")
                .append("Density Dpi:    ").append(densityDpi).append("\n")
                .append("Scaled Density: ").append(scaledDensity).append("\n")
                .append("X dpi:          ").append(xDpi).append("\n")
                .append("Y dpi:          ").append(yDpi).append("\n");

            return sb.toString();
        }
    }

    /**
     * The constructor takes buildDate before buildType, while the printout shows build type first;
     * versionName and buildDate are adjacent String parameters, so swapping them at a call site
     * compiles but mislabels both lines.
     */
    public static class ApplicationInfo {

        private final String label;
        private final String packageName;
        private final int versionCode;
        private final String versionName;
        private  final String buildDate;
        private final String sdkVersionName;
        private final int sdkVersionCode;
        private final BuildType buildType;
        private final String merchantPortalVersion;

        public ApplicationInfo(String label, String packageName, int versionCode, String versionName, String buildDate,
                               BuildType buildType, int sdkVersionCode, String sdkVersionName, String merchantPortalVersion) {
            this.label = label;
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.buildDate = buildDate;
            this.sdkVersionName = sdkVersionName;
            this.sdkVersionCode = sdkVersionCode;
            this.buildType = buildType;
            this.merchantPortalVersion = merchantPortalVersion;
        }

        @Override
        public String toString() {
            // A null String field is appended as the text "null", not as an empty value.
            StringBuilder sb = new StringBuilder(250)
                .append("Application Info")
                .append("\n")
                .append("================")
                .append("\n")
                .append("Application label:            ").append(label).append("\n")
                .append("Application package:          ").append(packageName).append("\n")
                .append("Application version code:     ").append(versionCode).append("\n")
                .append("Application version name:     ").append(versionName).append("\n")
                .append("Application build type:       ").append(buildType).append("\n")
                .append("Application build date:       ").append(buildDate).append("\n")
                .append("Application SDK version code: ").append(sdkVersionCode).append("\n")
                .append("Application SDK version name: ").append(sdkVersionName).append("\n")
                .append("Merchant portal SDK version:  ").append(merchantPortalVersion).append("\n");

            return sb.toString();
        }
    }

    /**
     * The only section that replaces a null value with "unknown" instead of printing "null".
     */
    public static class TerminalInfo {

        private final String applicationVersion;
        private final String osVersion;

        public TerminalInfo(String applicationVersion, String osVersion) {
            this.applicationVersion = applicationVersion;
            this.osVersion = osVersion;
        }

        /**
         * Package-private helper that starts the block with its heading and underline; toString
         * appends the field lines to the same builder.
         */
        StringBuilder header() {
            return new StringBuilder(300)
                .append("Terminal Info")
                .append("\n")
                .append("=============")
                .append("\n");
        }

        @Override
        public String toString() {
            // Each value is tested for null on its own, so a missing OS version still prints the
            // application version.
            StringBuilder sb = header()
                .append("Payment application version:       ").append(applicationVersion != null ? applicationVersion : "unknown").append("\n")
                .append("Terminal operating system version: ").append(osVersion != null ? osVersion : "unknown").append("\n");

            return sb.toString();
        }
    }

    /**
     * Build identification strings; each appears on its own line in the order the constructor
     * takes them.
     */
    public static class HardwareInfo {

        private final String board;
        private final String brand;
        private final String device;
        private final String model;
        private final String product;
        private final String tags;

        public HardwareInfo(String board, String brand, String device, String model, String product, String tags) {
            this.board = board;
            this.brand = brand;
            this.device = device;
            this.model = model;
            this.product = product;
            this.tags = tags;
        }

        @Override
        public String toString() {
            // Capacity 200 is a hint only; longer field values make the builder grow.
            StringBuilder sb = new StringBuilder(200)
                    .append("Hardware Info")
                    .append("\n")
                    .append("=============")
                    .append("\n")
                    .append("Board:   ").append(board).append("\n")
                    .append("Brand:   ").append(brand).append("\n")
                    .append("Device:  ").append(device).append("\n")
                    .append("Model:   ").append(model).append("\n")
                    .append("Product: ").append(product).append("\n")
                    .append("Tags:    ").append(tags).append("\n");
            return sb.toString();
        }
    }

    /**
     * Operating system build details plus locale and country; time is printed as the raw long, not
     * as a formatted date, and the locale through Locale.toString, for example "en_GB".
     */
    public static class OsInfo {

        private final String buildRelease;
        private final String buildReleaseIncremental;
        private final String displayBuild;
        private final String fingerPrint;
        private final String buildId;
        private final long time;
        private final String type;
        private final String user;
        private final Locale locale;
        private final String country;

        /**
         * Eight of the ten parameters are Strings, most of them in a row, so callers must pass
         * them in exactly this order; a swap compiles and mislabels the output.
         */
        public OsInfo(String buildRelease, String buildReleaseIncremental, String displayBuild, String fingerPrint, String buildId, long time, String type,
                      String user, Locale locale, String country) {
            this.buildRelease = buildRelease;
            this.buildReleaseIncremental = buildReleaseIncremental;
            this.displayBuild = displayBuild;
            this.fingerPrint = fingerPrint;
            this.buildId = buildId;
            this.time = time;
            this.type = type;
            this.user = user;
            this.locale = locale;
            this.country = country;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(400)
                    .append("Operating System Info")
                    .append("\n")
                    .append("=====================")
                    .append("\n")
                    .append("Build Release:               ").append(buildRelease).append("\n")
                    .append("Build Release Incremental:   ").append(buildReleaseIncremental).append("\n")
                    .append("Display Build:               ").append(displayBuild).append("\n")
                    .append("Finger Print:                ").append(fingerPrint).append("\n")
                    .append("Build ID:                    ").append(buildId).append("\n")
                    .append("Time:                        ").append(time).append("\n")
                    .append("Type:                        ").append(type).append("\n")
                    .append("User:                        ").append(user).append("\n")
                    .append("Locale:                      ").append(locale).append("\n")
                    .append("Country:                     ").append(country).append("\n");

            return sb.toString();
        }
    }

    /**
     * Heads the JSON with "Device API" and an underline of ten '=' characters, one per heading
     * character, then pretty-prints the request with Gson, which serialises its fields by
     * reflection; a null request prints as "null".
     */
    private String requestJson() {
        StringBuilder sb = new StringBuilder(1024);

        sb.append("Device API").append("\n");
        for (int i = 0; i < 10; i++) {
            sb.append('=');
        }
        sb.append("\n");

        sb.append(new com.google.gson.GsonBuilder()
                .setPrettyPrinting()
                .create()
                .toJson(request));

        return sb.toString();
    }

    @Override
    public String toString() {
        // String concatenation turns a null section into the text "null" instead of throwing, so
        // the report still builds with sections missing.
        return applicationInfo + "\n\n"
                + hardwareInfo + "\n\n"
                + osInfo + "\n\n"
                + screenInfo + "\n\n"
                + terminalInfo + "\n\n"
                + requestJson();
    }
}
