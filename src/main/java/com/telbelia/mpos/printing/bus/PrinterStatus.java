/*
 * Carries one printer state over the event bus. Each State keeps the string resource id that
 * describes it, and NORMAL reuses the platform's OK string.
 */
package com.telbelia.mpos.printing.bus;

import securetrading.mpos.trust.R;

public class PrinterStatus {

    public enum State {

        NORMAL(android.R.string.ok),
        COVER_OPENED(R.string.printer_cover_opened),
        NOT_CONNECTED(R.string.printer_not_connected),
        NO_PAPER(R.string.printer_out_of_paper),
        BUSY(R.string.printer_is_busy);

        public final int descriptionsId;

        State(int descriptionsId) {
            this.descriptionsId = descriptionsId;
        }
    }

    public final State state;

    public PrinterStatus(State status) {
        this.state = status;
    }
}
