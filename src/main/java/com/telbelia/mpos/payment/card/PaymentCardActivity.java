/*
 * Hosts a card payment, with the work done by a CardPaymentFragment added without a view. This
 * activity handles the title, navigation and the end of the flow. Back and the toolbar home button
 * both reload the current transaction by id through TransactionProvider and pass it to the
 * EftCancelHandler created in onSetupState(). finishPayment() and finishToDashboard() end the flow
 * differently depending on isCalledByApi().
 */
package com.telbelia.mpos.payment.card;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.controller.TransactionCancelHandler;
import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.ActivityRestarter;
import com.telbelia.mpos.payment.BasePaymentActivity;
import com.telbelia.mpos.ui.activity.PaymentView;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.util.Log2;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SALE_CARD)
public class PaymentCardActivity extends BasePaymentActivity implements PaymentView {

	TransactionCancelHandler paymentController;
	CardPaymentFragment cardFragment;
	private PaymentView.PaymentListener backListener;

	/**
	 * Home-button path. When a finished transaction exists, it notifies the listener's onCancel
	 * and shows the transaction. It then always passes getTransaction() to the cancel handler, even
	 * when that is null.
	 */
	private void handleHomePressed() {
		if (backListener != null && getTransaction() != null) {
			backListener.onCancel();
		}
		if (getTransaction() != null) {
			setTransaction(new TransactionProvider(this).findById(Integer.valueOf(getTransaction().getId())));
		}

		paymentController.onBackPressed(getTransaction());

	}

	@Override
	protected Object resolveFragment(Object args) {
		// Looking the fragment up by tag reuses the instance the fragment manager kept across
		// recreation, so a second controller is not added.
		cardFragment = (CardPaymentFragment) getSupportFragmentManager().findFragmentByTag("cardController");
		if (cardFragment == null) {
			cardFragment = new CardPaymentFragment();
			cardFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(cardFragment, "cardController").commit();
		}
		return null;
	}

	@Override
	protected void onSetupState(Bundle savedState) {
		super.onSetupState(savedState);
		paymentController = new TransactionCancelHandler.EftCancelHandler(this);
		Window paymentWindow = getWindow();
		if (paymentWindow != null) {
			// Keeps the screen on while this window is shown.
			paymentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onRestoreState(Bundle savedState) {
		super.onRestoreState(savedState);
		// A title id of 0 means no extra was given, and applyTitle() then leaves the title alone.
		applyTitle(getIntent().getIntExtra("title", 0));
	}

	protected void applyTitle(int titleId) {
		if (titleId != 0) {
			setTitle(titleId);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(titleId);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (backListener != null && getTransaction() != null) {
			backListener.onConfirm();
		}
		if (getTransaction() != null) {
			// Replaces the stored transaction with a fresh database copy before the handler sees
			// it. When there is none, null is passed to onTransactionCancelled().
			setTransaction(new TransactionProvider(this).findById(Integer.valueOf(getTransaction().getId())));
		}
		paymentController.onTransactionCancelled(getTransaction());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityRestarter.setCurrentActivity(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			handleHomePressed();
		}
		// Returns true for every item, so no selection reaches the superclass handler.
		return true;
	}

	@Override
	public Context getViewContext() {
		return this;
	}

	@Override
	public void finishPayment() {
		try {
			if (isCalledByApi()) {
				XPayTransactionState paymentStatus = getTransaction().getState();
				// API callers get RESULT_OK only for APPROVED; any other state gives result code
				// 1.
				returnApiResult(paymentStatus == XPayTransactionState.APPROVED ? RESULT_OK : 1, getTransaction());
			} else {
				// Calls the superclass back handling, bypassing this class's onBackPressed() and
				// its cancel handler.
				super.onBackPressed();
			}
		} catch (NullPointerException | IllegalStateException e) {
			Log2.error("BaseActivity", e.getMessage());
		}
	}

	@Override
	public void finishToDashboard() {
		try {
			if (isCalledByApi()) {
				finishPayment();
			} else {
				Intent intent = new Intent(this, DashboardActivity.class);
				// When DashboardActivity is already in the task, CLEAR_TOP brings it back and
				// closes the activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		} catch (IllegalStateException e) {
			Log2.error("BaseActivity", e.getMessage());
		}
	}

}
