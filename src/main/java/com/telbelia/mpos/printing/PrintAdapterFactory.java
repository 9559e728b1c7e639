/*
 * Builds a new print adapter for a manufacturer. PrinterManager calls this only when its cache
 * holds no adapter for that manufacturer, so each result is kept and reused.
 */
package com.telbelia.mpos.printing;

import android.content.Context;

import com.telbelia.mpos.printing.bixolon.BixolonDriver;
import com.telbelia.mpos.printing.bixolon.BixolonPrinter;
import com.telbelia.mpos.printing.bluetooth.BluetoothPrinter;
import com.telbelia.mpos.printing.bluetooth.ZebraPrinterAdapter;
import com.telbelia.mpos.printing.miura.MiuraPrinter;
import com.telbelia.mpos.printing.rongta.RongtaPrinter;
import com.telbelia.mpos.printing.start.StarMicronicsPrinter;

class PrintAdapterFactory {

    static PrintAdapter createAdapter(Context context, Manufacturer m) {
        switch (m) {
            case GOOGLE_CLOUD_PRINT:
                return new GoogleCloudPrintController();
            case ANDROID_PRINTING_FRAMEWORK:
                return new AndroidPrintingController();
            case VEGA_3000:
                return new VegaPrinter(context);
            case PRITAVEL:
                return new PritavelPrinter(context);
            // The two driver-based backends pass one driver object to both the adapter and its
            // scheduler, so the adapter and the scheduler's worker thread act on the same driver.
            // Building the scheduler here also starts its worker thread.
            case BIXOLON_SPP_R200II: {
                BixolonDriver driver = new BixolonDriver();
                return new BixolonPrinter(context, driver, new PrintScheduler(driver));
            }
            case ZEBRA_ZQ110: {
                ZebraPrinterAdapter driver = new ZebraPrinterAdapter();
                return new BluetoothPrinter(context, driver, new PrintScheduler(driver));
            }
            case MIURA:
                return new MiuraPrinter(context);
            case STAR_MPOP:
                return new StarMicronicsPrinter(context);
            case SUNMI_V1:
                return new SunmiPrinter(context);
            case RONGTA:
                return new RongtaPrinter(context);
            // A manufacturer with no case fails here rather than yielding a null adapter. A null m
            // never reaches this line, because switching on a null enum throws
            // NullPointerException.
            default:
                throw new IllegalArgumentException("Manufacturer '" + m + "' manufacturer is not supported");
        }
    }

}
