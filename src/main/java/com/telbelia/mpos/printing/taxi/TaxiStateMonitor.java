/*
 * Watches a taxi meter through the MPT5 library and derives printer availability from the meter's
 * taxi state. Each status report is compared with the last known state. On a change, the old and
 * new states are mapped to PrinterStatus states, and the listener is told only when that mapping
 * differs. A change into KASA also opens the sale overview screen prefilled with the fare. Reports
 * arrive only between start and stop.
 */
package com.telbelia.mpos.printing.taxi;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;
import com.telbelia.mpos.printing.bus.PrinterStatus;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;
import com.google.common.base.Objects;
import com.pritavel.mpt5lib.MPT5;
import com.pritavel.mpt5lib.NationalSpecific.NationalStatus;
import com.pritavel.mpt5lib.ParameterOfDrive;
import com.pritavel.mpt5lib.StatusReader;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

public class TaxiStateMonitor implements StatusReader.StatusListener {

    private static final String TAG = Log2.shortTagOf(TaxiStateMonitor.class);

    /**
     * Keyed by TaxiState ordinal; a state missing from the map falls back to NOT_CONNECTED in
     * mapState.
     */
    private static final SparseArray<PrinterStatus.State> STATE_MAP =
            new SparseArray<>(ParameterOfDrive.TaxiState.values().length);

    static {
        STATE_MAP.put(ParameterOfDrive.TaxiState.FREE.ordinal(), PrinterStatus.State.NORMAL);
        STATE_MAP.put(ParameterOfDrive.TaxiState.HIRED.ordinal(), PrinterStatus.State.BUSY);
        STATE_MAP.put(ParameterOfDrive.TaxiState.KASA.ordinal(), PrinterStatus.State.NORMAL);
        // assuming that printer cannot be used
        STATE_MAP.put(ParameterOfDrive.TaxiState.UNKNOWN.ordinal(), PrinterStatus.State.NOT_CONNECTED);
        STATE_MAP.put(ParameterOfDrive.TaxiState.OFF.ordinal(), PrinterStatus.State.NOT_CONNECTED);
    }

    private final Context context;
    private final StateListener listener;

    /**
     * Starts as UNKNOWN, which maps to NOT_CONNECTED, so a first report of FREE already counts as
     * a change from NOT_CONNECTED to NORMAL.
     */
    private ParameterOfDrive.TaxiState taxiState = ParameterOfDrive.TaxiState.UNKNOWN;

    public interface StateListener {

        void onPrinterStateChanged(PrinterStatus.State state);
    }

    public TaxiStateMonitor(Context context, StateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Builds a one-line dump of a status report, used only in the verbose log when a sale is
     * started.
     */
    private String describeState(StatusReader.StatusData taxiState) {
        return (("TaxiCurrentState{Day=" + taxiState.day
                + ", Month=" + taxiState.month
                + ", Year=" + taxiState.year
                + ", Hour=" + taxiState.hour
                + ", Minute=" + taxiState.minute
                + ", Second=" + taxiState.second
                + ", State=" + taxiState.taxiState
                + ", InitialCharge=" + taxiState.initialCharge
                + ", Fare=" + taxiState.fare
                + ", FareName='" + taxiState.fareName
                + "', Supplement=" + taxiState.supplement
                + ", SupplementName='" + taxiState.supplementName
                + "', DiscountAbsolute=" + taxiState.discountAbsolute
                + ", DiscountAbsoluteName='" + taxiState.discountAbsoluteName + '\''
                + ", CurrentTariff=" + taxiState.currentTariff
                + ", CurrentTariffName='" + taxiState.currentTariffName
                + "', DiscountPercent=" + taxiState.discountPercent
                + ", DiscountPercentInPercent=" + ((int) taxiState.discountPercentInPercent)
                + ", DiscountPercentName='" + taxiState.discountPercentName
                + "', SerialNumber=" + taxiState.serialNumber)
                + ", IsFixedPrice=" + taxiState.fixedPrice + '}');
    }

    private PrinterStatus.State mapState() {
        return STATE_MAP.get(taxiState.ordinal(), PrinterStatus.State.NOT_CONNECTED);
    }

    public void start() {
        // Any failure while initialising or registering is rethrown unchecked, so callers need not
        // handle checked exceptions.
        try {
            MPT5.init(context);
            NationalStatus.setStatusListener(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onStatus(StatusReader.StatusData taxiCurrentState) {
        // Repeated reports of the same state do nothing, so a sale opens once per entry into KASA,
        // not once per report.
        if (!Objects.equal(taxiState, taxiCurrentState.taxiState)) { // state changed
            // Must be computed before taxiState is overwritten, since mapState reads that field.
            PrinterStatus.State previousPrinterState = mapState();

            ParameterOfDrive.TaxiState previousState = taxiState;
            taxiState = taxiCurrentState.taxiState;

            if (taxiCurrentState.taxiState == ParameterOfDrive.TaxiState.KASA) { // Generate a new transaction
                Log2.verbose(TAG, "Taxi state changed to " + taxiCurrentState.taxiState
                        + " with data " + describeState(taxiCurrentState));

                // A quick sale carrying the inventory items currently attached; the fare becomes
                // the amount, in CZK.
                TransactionRequest transactionRequest =
                        new TransactionRequest(XPayTransactionType.SALE, GoogleAnalyticsEvents.PaymentType.QUICK_SALE,
                                null, new InventoryItemProvider(context).getAttachedItems());
                BigDecimal fare = BigDecimal.valueOf(taxiCurrentState.fare);
                transactionRequest.setAmountAndCurrency(fare, XPayCurrency.CZK);

                TransactionOptions.TransactionOptionsBuilder transactionOptionsBuilder = new TransactionOptions.TransactionOptionsBuilder()
                        .withTransactionRequest(transactionRequest)
                        .withVatSelectionEnabled(true)
                        .withTransactionDescriptions(true)
                        .withTitleId(R.string.dashboard_sale);
                Intent intent = NewOverviewActivity.createIntent(context, transactionOptionsBuilder.build());
                // The context need not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                Log2.verbose(TAG, "Taxi state changed from " + previousState + " to " + taxiCurrentState.taxiState);
            }

            PrinterStatus.State newPrinterState = mapState();
            // For example, HIRED to KASA maps BUSY to NORMAL and notifies the listener, while FREE
            // to KASA stays NORMAL, so only the sale screen opens.
            if (previousPrinterState != newPrinterState) {
                listener.onPrinterStateChanged(newPrinterState);
            }
        }
    }

    public void stop() {
        // Shuts down the MPT5 library that start initialised.
        MPT5.stop();
    }
}
