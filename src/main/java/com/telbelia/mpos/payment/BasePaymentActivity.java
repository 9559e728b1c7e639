/*
 * A payment screen registers one PaymentLocationListener through addLocationListener, which either
 * asks for fine location permission or connects the Google API client. onConnected builds a
 * high-accuracy request once and checks the location settings, and onResult or onActivityResult
 * then starts fused updates. Each better fix is stored and forwarded to the listener, while a
 * refused permission, a failed connection, declined settings or a stale last fix end in
 * onLocationUnavailable. The receipt given to showReceipt is shared or printed by adding
 * fragments, and onDestroy reports analytics for a pending sale before removing location updates.
 */
package com.telbelia.mpos.payment;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.cloud.CloudSynchronizationService;
import com.telbelia.mpos.cloud.TransactionEventParcel;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.WeakLocationListener;
import com.telbelia.mpos.kooperativa.KNZSynchronizationService;
import com.telbelia.mpos.kooperativa.KnzReceiptTask;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.printing.Manufacturer;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.activity.PaymentView;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

/**
 * Base activity of payment screens; tracks the device location and handles cash receipts.
 */
public abstract class BasePaymentActivity extends BaseActivity implements PaymentView,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult>,
        LocationListener {

    private static final String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * These two request codes keep the permission dialog result, handled in
     * onRequestPermissionsResult, apart from the settings dialog result, handled in
     * onActivityResult.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 129;
    private static final int REQUEST_CHECK_SETTINGS = 130;
    /**
     * Key of the TransactionRequest extra in the launching intent; it is read in onDestroy and
     * shareReceipt.
     */
    private static final String TRANSACTION_REQUEST = "transaction_request";
    /**
     * Set through setTransaction or restored from saved state; onDestroy reads it to decide
     * whether analytics are sent.
     */
    private Transaction transaction;
    /**
     * Receipt given by showReceipt; shareReceipt and printReceipt throw while it is null.
     */
    private TransactionReceipt cashReceipt;
    /**
     * Set by shareReceipt and printReceipt and passed to analytics; the printed flag also decides
     * whether the printer manufacturer is reported.
     */
    private boolean receiptShared;
    private boolean receiptPrinted;
    /**
     * Best fix so far as judged by LocationFilter.isBetterLocation, kept across recreation and
     * replayed to a newly added listener.
     */
    private Location currentLocation;
    /**
     * Only one listener is held; adding a different one replaces the previous one.
     */
    private PaymentLocationListener locationListener;
    /**
     * Built once, on the first onConnected; while it is null the location settings check has not
     * been started.
     */
    private LocationRequest locationRequest;
    private GoogleApiClient googleApiClient;
    /**
     * Listener built around this activity in onSetupState and handed to the fused location API
     * both when requesting and when removing updates.
     */
    private WeakLocationListener locationHelper;

    /**
     * Sends analytics for transaction
     *
     * @param transaction    to send report
     * @param transactionRequest
     */
    private void sendAnalytics(Transaction transaction, TransactionRequest transactionRequest) {
        // The external device type is reported only for card payments and is null otherwise;
        // likewise the printer manufacturer only when a receipt was printed.
        XPayExternalDevice externalDeviceType = null;
        if (transaction.getPaymentMethod() == PaymentMethodEnum.CARD) {
            externalDeviceType = AppPreferences.getInstance().getExternalDeviceType();
        }
        Manufacturer printerManufacturer = null;
        if (receiptPrinted) {
            printerManufacturer = AppPreferences.getInstance().getPrinterManufacturer();
        }
        PaymentAnalytics.report(getApplicationContext(), getScreen(), transaction, transactionRequest, externalDeviceType, receiptShared,
                printerManufacturer);
    }

    /**
     * The first call builds and connects the client, and onConnected follows later through the
     * callback. A later call with a connected client replays onConnected at once, and a call while
     * the client is still connecting does nothing.
     */
    private void connectGoogleApiClient() {
        // Create an instance of GoogleAPIClient.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();
        } else if (googleApiClient.isConnected()) {
            onConnected(new Bundle());
        }
    }

    private void startLocationUpdates() {
        // The permission is checked again because this runs from callbacks that come some time
        // after the earlier check in addLocationListener or onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log2.warn("BaseActivity", "startLocationUpdates called when ACCESS_FINE_LOCATION permission was not granted. Bailing out.");
            return;
        }

        try {
            // Continuous updates are registered first, then the last known fix is used at once if
            // LocationFilter finds it recent. Otherwise the listener hears that no location is
            // available, though later updates may still reach onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationHelper);
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (LocationFilter.isRecent(location)) {
                onLocationChanged(location);
            } else if (locationListener != null){
                locationListener.onLocationUnavailable();
            }
        } catch (Exception e) {
            // The connection state in the log separates a missing client from a connected or
            // disconnected one.
            String googleApiClientConnectionState = googleApiClient == null
                    ? "googleApiClient == null"
                    : googleApiClient.isConnected() ? "connected" : "disconnected";
            Log2.error("BaseActivity", "An exception thrown when calling #getLastLocation(googleApiClient). GoogleApiClient's connection state " + googleApiClientConnectionState + e);
            if (locationListener != null) {
                locationListener.onLocationUnavailable();
            }
        }
    }

    /**
     * Each concrete payment activity must carry the GoogleAnalyticsScreen annotation, or this
     * throws; from onDestroy the exception is caught and logged.
     */
    private GoogleAnalyticsScreen.Screen getScreen() {
        GoogleAnalyticsScreen annotation = getClass().getAnnotation(GoogleAnalyticsScreen.class);
        if (annotation == null) {
            throw new IllegalStateException("Payment activity " + getClass() + " is not annotated with " + GoogleAnalyticsScreen.class.getSimpleName() + " annotation");
        }
        return annotation.value();
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        // Restores the values written by onSaveInstanceState under the same keys; on a fresh start
        // the fields keep their defaults.
        super.onSetupState(savedInstanceState);
        // Read position from bundle
        if (savedInstanceState != null) {
            cashReceipt = savedInstanceState.getParcelable("cashReceipt");
            receiptShared = savedInstanceState.getBoolean("receiptShared");
            receiptPrinted = savedInstanceState.getBoolean("receiptPrinted");
            currentLocation = savedInstanceState.getParcelable("currentLocation");
            transaction = savedInstanceState.getParcelable("transaction");
        }
        locationHelper = new WeakLocationListener(this);
    }

    @Override
    public final boolean isCalledByApi() {
        // False when the launching intent has no called_by_api extra.
        return getIntent().getBooleanExtra("called_by_api", false);
    }

    // <editor-fold defaultstate="collapsed" desc="PaymentView methods">

    @Override
    public void sendCloudTransactionEvent(TransactionEventParcel transactionEventParcel) {
        // Transaction events go to the cloud service only when cloud synchronization is on;
        // otherwise they are dropped.
        if (CloudPreferences.getInstance().isCloudSynchronized()) {
            Intent intent = CloudSynchronizationService.createTransactionIntent(this, transactionEventParcel);
            startService(intent);
        }
    }

    @Override
    public void sendKooperativaReceipt(KnzReceiptTask knzReceiptTask) {
        // The receipt task is sent only when the app profile has knzSupported set; otherwise it is
        // dropped.
        if (SmartPosApp.getProfile().knzSupported) {
            Intent intent = KNZSynchronizationService.createPaymentIntent(this, knzReceiptTask);
            startService(intent);
        }
    }

    @Override
    public void returnApiResult(int responseCode, Transaction transaction) {
        // Only an API launch may return a result: the transaction goes back under the given code,
        // the activity finishes with no transition animation, and any other launch throws.
        if (isCalledByApi()) {
            Intent resultIntent = new Intent().putExtra("transaction", transaction);
            // Return result back to caller
            setResult(responseCode, resultIntent);
            finish();
            overridePendingTransition(0, 0);
        } else {
            throw new IllegalStateException("Called #onApiTransactionFinished(Transaction) for transaction not executed by API");
        }
    }

    @Override
    public final void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public void showReceipt(TransactionReceipt cashReceipt) {
        this.cashReceipt = cashReceipt;
    }

    //</editor-fold>

    //<editor-fold desc="PaymentListener methods">

    @Override
    public void addLocationListener(PaymentLocationListener listener) {
        // Adding the same listener again does nothing. With the permission, the client is
        // connected and a stored fix is delivered at once; without it, the permission dialog opens
        // and onRequestPermissionsResult carries on.
        if (this.locationListener != listener) {
            this.locationListener = listener;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                connectGoogleApiClient();

                if (currentLocation != null) {
                    listener.onLocationChanged(currentLocation);
                }
            } else {
                ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSIONS);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="OnLocationUpdatedListener methods">

    @Override
    public void onLocationChanged(Location location) {
        // Keep only a location that is better than the current one
        if (LocationFilter.isBetterLocation(location, currentLocation)) {
            currentLocation = location;
            if (locationListener != null) {
                locationListener.onLocationChanged(location);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log2.info("BaseActivity", "onConnectionSuspended because " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection means no location will come, so the listener is told.
        Log2.error("BaseActivity", "Connection to Google Play Services failed. " + connectionResult);
        if (locationListener != null) {
            locationListener.onLocationUnavailable();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Only the first connection builds the request and checks the settings. Later calls restart
        // the location updates with the existing request.
        if (locationRequest == null) {
            // Updates are asked for every 1000 ms and accepted as often as every 500 ms at high
            // accuracy; the settings check result arrives in onResult.
            locationRequest = new LocationRequest();
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(500);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            LocationServices.SettingsApi
                    .checkLocationSettings(googleApiClient, builder.build())
                    .setResultCallback(this);
        } else {
            // Later connections, including replays from connectGoogleApiClient, skip the settings
            // check and start updates directly.
            startLocationUpdates();
        }
    }

    //</editor-fold>

    //<editor-fold desc="ResultCallback<LocationSettingsResult> methods">

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        Status status = locationSettingsResult.getStatus();
        // Codes are matched as raw numbers, named in the trailing notes; any other code starts
        // nothing and does not notify the listener.
        switch (status.getStatusCode()) {
            case 0: // SUCCESS
                startLocationUpdates();
                break;

            case 6: // RESOLUTION_REQUIRED
                // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    // When the dialog cannot be shown, only a debug line is logged; updates are
                    // not started and the listener is not told.
                    Log2.debug("BaseActivity", "Unable to show location settings dialog", e);
                }
                break;

            case 8502: // SETTINGS_CHANGE_UNAVAILABLE
                // Location settings are not satisfied. However, we have no way to fix the
                // settings so we won't show the dialog.
                Log2.warn("BaseActivity", "Unable to get location - LocationSettingsStatusCode: SETTINGS_CHANGE_UNAVAILABLE");
                // Updates are started even though the settings are not satisfied, so fixes may
                // never arrive.
                startLocationUpdates();
                break;
        }

    }
    //</editor-fold>

    @Override
    public void removeLocationListener(PaymentLocationListener listener) {
        // Only the current listener can remove itself; updates stop but the client stays
        // connected.
        if (listener == locationListener) {
            locationListener = null;
            if (googleApiClient != null && googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationHelper);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CHECK_SETTINGS returns from the dialog started in onResult: RESULT_OK starts
        // updates, and any other result reports the location unavailable.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case RESULT_OK:
                        startLocationUpdates();
                        break;
                    default:
                        if (locationListener != null) {
                            locationListener.onLocationUnavailable();
                        }
                        break;
                }
                break;
            default:
                // Request codes this class does not own go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Analytics are sent only for a pending sale when the activity is finishing and not
            // being recreated for a configuration change. Any exception, such as a missing
            // TRANSACTION_REQUEST extra or screen annotation, is logged so the teardown below
            // still runs.
            if (transaction != null && transaction.isPending() && transaction.getTransactionType() == XPayTransactionType.SALE && !isChangingConfigurations() && isFinishing()) {
                TransactionRequest transactionRequest = getIntent().getExtras().getParcelable(TRANSACTION_REQUEST);
                assert transactionRequest!= null;
                sendAnalytics(transaction, transactionRequest);
            }
        } catch (Exception e) {
            Log2.error("BaseActivity", "Send event to Google analytics", e);
        }


        // Updates are removed before disconnecting because removal needs a connected client; the
        // listener is cleared only when a client was created.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationHelper);
            }
            googleApiClient.disconnect();
            locationListener = null;
        }
    }

    //<editor-fold desc="BaseActivity method overrides">
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSIONS: {
                // An empty result array counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectGoogleApiClient();

                    // Replays a fix held from saved state or earlier updates; new fixes arrive
                    // once the client connects.
                    if (locationListener != null && currentLocation != null) {
                        locationListener.onLocationChanged(currentLocation);
                    }

                } else {
                    Log2.warn("BaseActivity", "User revoked the permission ACCESS_FINE_LOCATION. No location will be supplied.");
                    if (locationListener != null) {
                        locationListener.onLocationUnavailable();
                    }
                }
            }
            break;
        }
        // The base class still receives every result, this code included.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onSetupState, or the value is lost after recreation.
        outState.putParcelable("currentLocation", currentLocation);
        outState.putParcelable("cashReceipt", cashReceipt);
        outState.putBoolean("receiptShared", receiptShared);
        outState.putBoolean("receiptPrinted", receiptPrinted);
        outState.putParcelable("transaction", transaction);
    }

    //</editor-fold>

    protected Transaction getTransaction() {
        // Last transaction set through setTransaction or restored from state; it may be null.
        return transaction;
    }

    //<editor-fold desc="Common methods">

    /**
     * Exports Cash Receipt so it can be shared, using {@link ReceiptExportFragment}.
     * <p>
     * <b>NOTE: You MUST call #showReceipt method before calling this method!</b><br/>
     */
    @Override
    public final void shareReceipt() {
        // showReceipt must be called first. The request's customer e-mail is passed on, or
        // null when the intent has no TransactionRequest.
        if (cashReceipt == null) {
            throw new IllegalStateException("printReceipt called when cashReceipt is null");
        }
        TransactionRequest transactionRequest = getIntent().getParcelableExtra(TRANSACTION_REQUEST);
        addFragment(ReceiptExportFragment.newInstanceForReceipt(
                cashReceipt,
                null,
                transactionRequest == null ? null : transactionRequest.getCustomerEmail()));
        // Marked when the export fragment is added, before the export finishes or succeeds;
        // analytics reads this flag.
        receiptShared = true;
    }

    @Override
    public final void printReceipt() {
        // showReceipt must be called first.
        if (cashReceipt == null) {
            throw new IllegalStateException("printReceipt called when cashReceipt is null");
        }

        addFragment(ReceiptPrintFragment.newInstance(cashReceipt));
        // Marked when the print fragment is added, not when printing completes.
        receiptPrinted = true;
    }
    //</editor-fold>

    public interface PaymentLocationListener {
        /**
         * Receives each fix judged better than the previous one, and the stored fix when a
         * listener is added.
         */
        void onLocationChanged(Location location);
        /**
         * Called when permission, connection, settings or a stale last fix leave no location;
         * updates may still follow afterwards.
         */
        void onLocationUnavailable();
    }
}
