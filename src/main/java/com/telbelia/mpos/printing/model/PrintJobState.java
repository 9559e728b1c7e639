/*
 * Each job state carries the string resource id of its user-facing description.
 */
package com.telbelia.mpos.printing.model;

import securetrading.mpos.trust.R;

public enum PrintJobState {

    UNKNOWN(R.string.unknown_value_text),
    IN_PROGRESS(R.string.printing_in_progress),
    PRINTED(R.string.successfuly_printed),
    FAILED(R.string.printer_failed),
    DISCONNECTED(R.string.printer_not_connected),
    PRINTER_IS_BUSY(R.string.printer_is_busy);

    public final int descriptionsId;

    PrintJobState(final int descriptionsId) {
        this.descriptionsId = descriptionsId;
    }
}
