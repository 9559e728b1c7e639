/*
 * Builds the status screens shown for a payment's transaction state. createFragment maps an
 * XPayTransactionState to one of the layout builders below, and each builder fills a
 * StateLayoutModel with text, background and view visibilities. That model is wrapped in a
 * TransactionStateFragment together with the stored margins. In every builder, the showAmount flag
 * decides whether the price line is shown. The factory is Parcelable, so its five settings can
 * travel in a Bundle or Intent and be rebuilt through CREATOR.
 */
package com.telbelia.mpos.payment.common;

import android.bluetooth.BluetoothAdapter;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.telbelia.sdk.mpos.XPayTransactionState;

import securetrading.mpos.trust.R;

public class TransactionStateFactory implements Parcelable {

    /**
     * Read by every layout builder: true makes the price line VISIBLE, false makes it GONE.
     */
    private final boolean showAmount;
    /**
     * The four margins are passed unchanged to every fragment that createFragment makes.
     */
    private final int marginTop;
    private final int marginBottom;
    private final int marginStart;
    private final int marginEnd;

    public TransactionStateFactory(boolean showAmount, int marginTop, int marginBottom, int marginStart, int marginEnd) {
        this.showAmount = showAmount;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
        this.marginStart = marginStart;
        this.marginEnd = marginEnd;
    }

    /**
     * Only APPROVED, UNKNOWN and CONNECTION_ERROR have their own branch; every other state falls
     * out of the switch to the declined layout after it.
     */
    public TransactionStateFragment createFragment(XPayTransactionState state, Resources resources, String amount) {
        switch (state) {
            case APPROVED:
                return TransactionStateFragment.newInstance(approvedLayout(resources), amount, marginTop, marginBottom, marginStart, marginEnd);
            // The unknown state uses the in-process layout rather than unknownLayout, plus a
            // please-wait message, so the screen looks like a transaction still running.
            case UNKNOWN:
                TransactionStateFragment unknownStateFragment =
                        TransactionStateFragment.newInstance(inProcessLayout(resources), amount, marginTop, marginBottom, marginStart, marginEnd);
                unknownStateFragment.setMessage(resources.getString(R.string.please_wait));
                return unknownStateFragment;
            case CONNECTION_ERROR:
                TransactionStateFragment connectionErrTstateFragment =
                        TransactionStateFragment.newInstance(connectionErrorLayout(resources), amount, marginTop, marginBottom, marginStart, marginEnd);
                // Null when the device has no Bluetooth adapter; in that case no message is set on
                // the fragment.
                CharSequence status = getBluetoothStatusText(resources);
                if (status != null) {
                    connectionErrTstateFragment.setMessage(status);
                }
                return connectionErrTstateFragment;
        }
        // Reached for any state not handled in the switch.
        return TransactionStateFragment.newInstance(declinedLayout(resources), amount, marginTop, marginBottom, marginStart, marginEnd);
    }

    /**
     * Shows the spinner and hides the arrow; repeat visibility is left at the model's default.
     */
    public StateLayoutModel inProcessLayout(Resources resources) {
        StateLayoutModel model = new StateLayoutModel();
        model.setText(resources.getString(R.string.transaction_state_inprocess).toUpperCase());
        model.setBackgroundRes(R.drawable.state_layout_background_inprocess);
        model.setProgressVisibility(View.VISIBLE);
        model.setArrowVisibility(View.GONE);
        model.setPriceLineVisibility(showAmount ? View.VISIBLE : View.GONE);
        model.setPriceLineColor(R.color.gray_215);
        return model;
    }

    /**
     * Differs from declinedLayout only in its text, background drawable and price line colour.
     */
    public StateLayoutModel approvedLayout(Resources resources) {
        StateLayoutModel model = new StateLayoutModel();
        model.setText(resources.getString(R.string.transaction_state_approved).toUpperCase());
        model.setBackgroundRes(R.drawable.state_layout_background_approved);
        model.setArrowVisibility(View.VISIBLE);
        model.setProgressVisibility(View.GONE);
        model.setRepeatVisibility(View.GONE);
        model.setPriceLineVisibility(showAmount ? View.VISIBLE : View.GONE);
        model.setPriceLineColor(R.color.approved_state_price_layout_background);
        return model;
    }

    public StateLayoutModel declinedLayout(Resources resources) {
        StateLayoutModel model = new StateLayoutModel();
        model.setText(resources.getString(R.string.transaction_state_declined).toUpperCase());
        model.setBackgroundRes(R.drawable.state_layout_background_declined);
        model.setArrowVisibility(View.VISIBLE);
        model.setProgressVisibility(View.GONE);
        model.setRepeatVisibility(View.GONE);
        model.setPriceLineVisibility(showAmount ? View.VISIBLE : View.GONE);
        model.setPriceLineColor(R.color.gray_215);
        return model;
    }

    /**
     * Sets only the text, the unknown marker and the colour itself. Background, hidden progress
     * and repeat views and price line visibility come from applyDeclinedStyle, and arrow
     * visibility is never set.
     */
    public StateLayoutModel unknownLayout(Resources resources) {
        StateLayoutModel model = new StateLayoutModel();
        model.setText(resources.getString(R.string.transaction_state_unknown).toUpperCase());
        model.setUnknownVisibility(View.VISIBLE);
        model.setPriceLineColor(R.color.gray_215);
        return applyDeclinedStyle(model);
    }

    /**
     * Same declined styling as unknownLayout, but without the unknown marker.
     */
    public StateLayoutModel connectionErrorLayout(Resources resources) {
        StateLayoutModel model = new StateLayoutModel();
        model.setText(resources.getString(R.string.transaction_state_connection_error).toUpperCase());
        model.setPriceLineColor(R.color.gray_215);
        return applyDeclinedStyle(model);
    }

    public StateLayoutModel errorLayout(Resources resources) {
        StateLayoutModel model = new StateLayoutModel();
        // The only builder that keeps the string's case instead of upper-casing it.
        model.setText(resources.getString(R.string.error_occurred));
        model.setBackgroundRes(R.drawable.state_layout_background_declined);
        model.setProgressVisibility(View.GONE);
        model.setArrowVisibility(View.VISIBLE);
        model.setPriceLineVisibility(showAmount ? View.VISIBLE : View.GONE);
        model.setPriceLineColor(R.color.gray_215);
        return model;
    }

    /**
     * Changes the given model and returns it, so callers can end with return
     * applyDeclinedStyle(model).
     */
    private StateLayoutModel applyDeclinedStyle(StateLayoutModel model) {
        model.setBackgroundRes(R.drawable.state_layout_background_declined);
        model.setProgressVisibility(View.GONE);
        model.setRepeatVisibility(View.GONE);
        model.setPriceLineVisibility(showAmount ? View.VISIBLE : View.GONE);
        model.setPriceLineColor(R.color.gray_215);
        return model;
    }

    /**
     * Picks the message from the adapter's state: null with no adapter, the bt-on text when
     * Bluetooth is enabled, and the first line of the bt-off text when it is disabled.
     */
    private CharSequence getBluetoothStatusText(Resources resources) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return null;
        }
        String status;
        if (!bluetoothAdapter.isEnabled()) {
            status = resources.getString(R.string.external_device_not_available_bt_off);
            // Keeps only the text before the first line break, so the bt-off resource must contain
            // one; without it indexOf gives -1 and substring(0, -1) throws.
            return status.substring(0, status.indexOf('\n'));
        }

        return resources.getString(R.string.external_device_not_available_bt_on);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel: the flag as one
        // byte, then the top, bottom, start and end margins.
        dest.writeByte((byte) (showAmount ? 1 : 0));
        dest.writeInt(marginTop);
        dest.writeInt(marginBottom);
        dest.writeInt(marginStart);
        dest.writeInt(marginEnd);
    }

    public static final Creator<TransactionStateFactory> CREATOR = new Creator<TransactionStateFactory>() {
        @Override
        public TransactionStateFactory createFromParcel(Parcel in) {
            // Values are read in the order they were written, which is also the constructor's
            // parameter order; a byte of 1 restores showAmount as true.
            return new TransactionStateFactory(in.readByte() == 1, in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public TransactionStateFactory[] newArray(int size) {
            return new TransactionStateFactory[size];
        }
    };
}
