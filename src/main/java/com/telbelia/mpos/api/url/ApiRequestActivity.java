/*
 * Handles a payment request that another app sends as an intent Uri, and answers by starting an
 * intent back to that app. onSetupState chooses UrlParams or LegacyUrlApiConfig by the Uri
 * authority and builds the request and its ResponseUrlBuilder. It then either opens the overview
 * screen under request code 321 or starts the transaction screen under 322. Results of those
 * screens flow through onActivityResult into sendResult, cancelTransaction or a bail-out, and each
 * of these ends in finishWithIntent. Dialog buttons and TerminalBusyFragment report back through
 * handler messages 123, 124 and 445.
 */
package com.telbelia.mpos.api.url;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;

import com.telbelia.mpos.controller.ExternalTerminalController;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.overview.PaymentMethodFilter;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.sdk.mpos.util.Log2;

import securetrading.mpos.trust.R;

public class ApiRequestActivity extends BaseActivity {

    private final static String LOG_TAG = Log2.shortTagOf(ApiRequestActivity.class);

    /**
     * Null until the request builds; set once in onSetupState and used by every later reply path.
     */
    private ResponseUrlBuilder requestHandler;

    @Override
    protected Object resolveFragment(Object args) {
        return null;
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // Marked only on first creation; the activity's intent, with this extra, is kept when
            // the activity is recreated.
            getIntent().putExtra("called_by_api", true);
            Log2.info(LOG_TAG, System.identityHashCode(this) + " in onCreate for the first time. Got "
                + getIntent());
        } else {
            Log2.info(LOG_TAG, System.identityHashCode(this) + " in onCreate with saved state");
        }

        Uri uri = getIntent().getData();
        if (uri == null) {
            // Without a Uri there is no back URL to reply to, so the activity just closes.
            Log2.error(LOG_TAG, "No Uri specified in supplied intent");
            finish();
            return;
        }

        String authority = uri.getAuthority();

        // The newer parameter set is tried first and LegacyUrlApiConfig is the fallback. An
        // authority that neither supports gets a reply with no result.
        UrlParamSet urlParamSet = new UrlParams();
        if (!urlParamSet.isSupportedType(authority)) {
            urlParamSet = new LegacyUrlApiConfig();
            if (!urlParamSet.isSupportedType(authority)) {
                // requestHandler is not built yet, so the reply comes from the raw Uri.
                Log2.error(LOG_TAG, "Not supported authority '" + authority + "'");
                bailOut(new BailIntentFactory(uri, urlParamSet), false);
                return;
            }
        }

        try {
            ApiTransactionRequest apiRequest = BaseUrlRequest.create(uri, urlParamSet).buildRequest(true);
            requestHandler = new ResponseUrlBuilder(apiRequest, urlParamSet);

            // An unconfigured app cannot pay, so the request ends with includeResult false.
            if (AppPreferences.getInstance().isWizardNeeded()) {
                ApiException exception = new ApiException("Unable to do payment transaction. mPOS in not configured yet.", false);
                bailOutWithError(exception);
                return;
            }

            // Checked only on a fresh start, so a restored activity is not turned away by the
            // keep-awake state. A busy terminal gets a reply with includeResult true.
            if (savedInstanceState == null && ExternalTerminalController.getInstance().isKeepAwake()) {
                Log2.warn(LOG_TAG, "Terminal service is busy, seems like there is another transaction being processed. Bailing out as BUSY");
                ApiException exception = new ApiException("Terminal service is busy, seems like there is another transaction being processed.",
                    true);
                bailOutWithError(exception);
                return;
            }
            super.onSetupState(savedInstanceState);
            // These codes match onHandlerMessage: 123 comes from the back-URL error dialog, 124 from
            // the unprocessable dialog's OK button, and 445 from the terminal-busy fragment.
            onMessage(getMessageHandler().obtainMessage(123));
            onMessage(getMessageHandler().obtainMessage(124));
            onMessage(getMessageHandler().obtainMessage(445));

            // Both branches launch a child activity, so they run only on a fresh start; a restored
            // activity launches no second one, and the running child's result still arrives
            // through onActivityResult.
            if (savedInstanceState == null) {
                requestHandler.checkPaymentMethods(new OverviewListener());

                if (requestHandler.canStart()) {
                    // continue immediately
                    openOverview(null);
                } else {
                    startTransaction();
                }
            }
        } catch (ImpossibleToProcessApiTransaction unprocessable) {
            // The subclasses must be caught before ApiException, or Java rejects the later catch
            // clauses as unreachable. An unprocessable request shows a dialog whose OK button
            // leads to message 124.
            Log2.error(LOG_TAG, "Not possible to process transaction. " + unprocessable);
            showUnprocessableError(unprocessable);
        } catch (InvalidRequestApiException ivrEx) {
            Log2.error(LOG_TAG, ivrEx.getMessage());
            // Replies from the raw Uri with no result, since requestHandler may not be set when
            // the request fails to build.
            bailOut(new BailIntentFactory(uri, urlParamSet), false);
        } catch (ApiException apex) {
            bailOutWithError(apex);
        }
    }

    /*
        OVERRIDE
     */

    @Override
    public void onHandlerMessage(Message msg) {
        switch (msg.what) {
            case 123:
                finish();
                break;
            case 124:
                // The button's parcelable arrives as the first element of an Object array; here it
                // is the ImpossibleToProcessApiTransaction attached in showUnprocessableError.
                Object[] deviceParams = (Object[]) msg.obj;
                ApiException exception = (ApiException) deviceParams[0];
                bailOutWithError(exception);
                break;
            case 445:
                deviceParams = (Object[]) msg.obj;
                // The first element is the exception that TerminalBusyFragment delivered; its busy
                // flag decides whether the reply includes a result.
                Checkable checkable = (Checkable) deviceParams[0];
                bailOutWithError(checkable);
                break;
            default:
                super.onHandlerMessage(msg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Overview screen result. OK carries the intent of the next screen, which is launched as
        // the transaction screen under 322, with the share button hidden when
        // requestHandler.isOverview is true.
        if (requestCode == 321) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    data.putExtra("called_by_api", true)
                        .putExtra("hide_share_button", requestHandler.isOverview());
                    startActivityForResult(data, 322);
                    overridePendingTransition(0, 0);
                } else {
                    throw new IllegalStateException("Overview activity returned OK result with no data");
                }
            } else if (resultCode == RESULT_FIRST_USER) {
                ApiException exception = new ApiException("An error occured during Overview activity processing", false);
                bailOutWithError(exception);
            } else {
                // Any other result, such as a cancel, still reports a transaction if the overview
                // returned one; otherwise the caller gets the cancel reply.
                Transaction transaction = data != null ? data.getParcelableExtra("transaction") : null;
                if (transaction != null) {
                    sendResult(transaction);
                } else {
                    cancelTransaction();
                }
            }
        } else {
            // Transaction screen result. OK with a transaction sends it. RESULT_FIRST_USER returns
            // to the overview when canStart allows it, or else reports the last transaction or
            // cancels. Anything else ends with an error reply.
            if (requestCode == 322) {
                Transaction transaction;
                if (resultCode == RESULT_OK && (data != null) && (transaction = data.getParcelableExtra("transaction")) != null) {
                    sendResult(transaction);
                } else if (resultCode == RESULT_FIRST_USER) {
                    if ((data != null) && requestHandler.canStart()) {
                        Transaction transactionResult = data.getParcelableExtra("transaction");
                        openOverview(transactionResult);
                    } else if (data != null) {
                        Transaction lastTransaction = data.getParcelableExtra("transaction");
                        if (lastTransaction != null) {
                            sendResult(lastTransaction);
                        } else {
                            cancelTransaction();
                        }
                    } else {
                        cancelTransaction();
                    }
                } else {
                    ApiException exception = new ApiException("No transaction has been done", false);
                    bailOutWithError(exception);
                }
            }
            // Only request codes other than 321 reach the base class, including 322 after it was
            // handled here.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back answers the caller with a reply instead of just closing the activity.
        cancelTransaction();
    }

    /*
        TRANSACTION FLOW
     */

    private void startTransaction() throws ApiException {
        try {
            Intent startTransactionIntent = requestHandler.startTransaction(this);
            startActivityForResult(startTransactionIntent, 322);
            overridePendingTransition(0, 0);
        } catch (ApiTransactionRequest.CannotStartTransactionNowException e) {
            Log2.warn(LOG_TAG, "Cannot start the intent now. Exception: " + e.toString());
            // The dialog's OK press comes back as message 445 and ends the request through
            // bailOutWithError.
            e.showDialog(this, 445);
        }
    }

    private void openOverview(Transaction transaction) {
        Intent intent = requestHandler.createIntent(this);
        // transaction is null on the first opening and holds the last result when the transaction
        // screen sends the user back.
        intent.putExtra("transaction", transaction);
        startActivityForResult(intent, 321);
        overridePendingTransition(0, 0);
    }

    private void showUnprocessableError(ImpossibleToProcessApiTransaction unprocessable) {
        // The exception rides on the positive button, so pressing OK posts message 124 with it.
        // Because the dialog cannot be cancelled, that press is the only way on.
        showDialog(new ActionDialog.MessageDialogBuilder()
            .setTitle(getString(R.string.dialog_warning_title))
            .setMessage(getString(R.string.dialog_no_configured_payment_method))
            .setPositiveButton(android.R.string.ok, 124)
            .setCancelable(false)
            .setButtonParcelable(DialogInterface.BUTTON_POSITIVE, unprocessable)
            .create());
    }

    private void sendResult(Transaction transaction) {
        Log2.debug(LOG_TAG, "Sending result of transaction: " + transaction);
        Intent intent = requestHandler.createTransactionIntent(transaction);
        finishWithIntent(intent);
        overridePendingTransition(0, 0);
    }

    private void cancelTransaction() {
        Log2.verbose(LOG_TAG, "Transaction cancelled by user");
        returnToCaller();
    }

    // go back to the caller
    private void returnToCaller() {
        finishWithIntent(requestHandler.createCurrentIntent());
    }

    private void finishWithIntent(Intent intent) {
        try {
            Log2.debug(LOG_TAG, "Finishing Url SDK with intent " + intent);
            // If no app handles the reply, the activity stays open and shows an error dialog whose
            // button finishes it through message 123.
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException e) {
            Log2.error(LOG_TAG, "Cannot return to calling app", e);
            showBackUrlError();
        }
    }

    /*
        DIALOGS
     */

    // creates dialog and shows it
    private void showBackUrlError() {
        showDialog(ActionDialog.create(getString(R.string.error_occurred), getString(R.string.transaction_api_back_url_not_valid), 0,
            123));
    }

    /*
        BAILOUT
     */

    private void bailOutWithError(Checkable checkable) {
        Log2.debug(LOG_TAG, "Bailing out because: " + checkable.getMessage());
        // For ApiException and CannotStartTransactionNowException, isValid is the busy flag, so
        // with these only a busy terminal gets a reply that includes a result.
        bailOut(requestHandler, checkable.isValid());
    }

    private void bailOut(Bailable bailable, boolean includeResult) {
        try {
            Intent intent = bailable.buildReturnIntent(includeResult);
            finishWithIntent(intent);
        } catch (Bailable.ImpossibleToBail impossibleToBail) {
            // base url could not be used
            Log2.error(LOG_TAG, "Cannot return to calling app, backUrl==null");
            showBackUrlError();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes every menu selection, including the home button, without acting on it.
        return true;
    }

    /**
     * Filter context for API calls. The amount counts as negative when the request is a refund,
     * and card and MCM never count as hidden.
     */
    private class OverviewListener implements PaymentMethodFilter.FilterContext {

        @Override
        public boolean isAmountNegative() {
            return requestHandler.isRefund();
        }

        @Override
        public boolean isCardHidden() {
            return false;
        }

        @Override
        public boolean isMcmHidden() {
            return false;
        }

        @Override
        public boolean isCalledByApi() {
            return true;
        }
    }
}
