/*
 * Drives CheckoutActivity under Robolectric with one stored article and an empty SALE
 * TransactionRequest passed as the "transaction_request" extra. Both tests follow the same order:
 * turn off the wizard flag, store the article, build the activity, wait for the RecyclerView to
 * fill, lay it out so it has view holders, click, then idle the main looper so click handlers and
 * fragment transactions run. The second test goes on from the quantity dialog to the basket list
 * and then to the basket item's detail dialog.
 */
package com.telbelia.mpos.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.inventory.ArticleBuilder;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.ui.dialog.NumberInputDialog;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.HashSet;

import securetrading.mpos.trust.R;

/** The sale screen: the article grid lists the stored articles and a tapped article asks for its quantity. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest {

    @Test
    public void theGridShowsTheArticlesAndATapAsksForTheQuantity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance().setWizardRequired(false);
        // The currency name comes from the first entry of the app profile's currency list, not
        // from a fixed code, so the article is priced in a currency the running profile has.
        GoodsItem coffee = ArticleBuilder.builder().setText("Coffee").setPrice(new BigDecimal("2.50"))
                .setCurrency(SmartPosApp.getProfile().getCurrencies().get(0).name())
                .setMeasurementUnit(MeasurementUnitItem.DEFAULT_COMMON_UNITS).build();
        // create must return 1 for this single article, and the grid assertion below expects
        // exactly this one item.
        assertEquals(1, new InventoryItemProvider(context).create(coffee));

        // The basket set is empty and the third constructor argument is null, so only the stored
        // article can appear in the grid.
        Intent intent = new Intent(context, CheckoutActivity.class).putExtra("transaction_request",
                new TransactionRequest(XPayTransactionType.SALE, GoogleAnalyticsEvents.PaymentType.SALE, null, new HashSet<GoodsItem>()));
        CheckoutActivity activity = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();

        RecyclerView grid = activity.findViewById(R.id.article_grid);
        // Polls at most 50 times with 100 ms sleeps, about 5 seconds. The adapter may be set or
        // filled after setup, so each pass sleeps and then idles the main looper to deliver what
        // was posted. The loop stops as soon as an adapter with at least one item is present.
        for (int i = 0; i < 50 && (grid.getAdapter() == null || grid.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, grid.getAdapter().getItemCount());

        // A RecyclerView creates and binds view holders only during layout, so it is measured and
        // laid out at a fixed 480 by 800 pixels. Without this step
        // findViewHolderForAdapterPosition(0) returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Runs the work the click posted, including the fragment transaction that adds the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        boolean quantityDialog = false;
        // The |= keeps the flag true once any added fragment is a DialogFragment, so a single
        // dialog among all fragments is enough to pass.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            quantityDialog |= fragment instanceof DialogFragment;
        }
        assertTrue(quantityDialog);
    }

    @Test
    public void clearingTheCountInTheBasketItemDetailTakesTheArticleOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance().setWizardRequired(false);
        GoodsItem tea = ArticleBuilder.builder().setText("Tea").setPrice(new BigDecimal("3.00"))
                .setCurrency(SmartPosApp.getProfile().getCurrencies().get(0).name()).build();
        assertEquals(1, new InventoryItemProvider(context).create(tea));
        Intent intent = new Intent(context, CheckoutActivity.class).putExtra("transaction_request",
                new TransactionRequest(XPayTransactionType.SALE, GoogleAnalyticsEvents.PaymentType.SALE, null, new HashSet<GoodsItem>()));
        CheckoutActivity activity = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();

        // two teas into the basket through the quantity dialog
        firstItem(activity.findViewById(R.id.article_grid)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // If the tap added no NumberInputDialog, shownDialog fails the test with an AssertionError
        // that names the class.
        NumberInputDialog quantity = shownDialog(activity, NumberInputDialog.class);
        ((EditText) quantity.getDialog().findViewById(R.id.vat_rate)).setText("2");
        ((AlertDialog) quantity.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button the basket list should hold the article with a count of 2, and
        // the next step opens that row.
        shadowOf(Looper.getMainLooper()).idle();

        // the basket item opens its detail; its count is cleared and the detail closed
        firstItem(activity.findViewById(R.id.cart_items_list)).findViewById(R.id.layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The detail dialog is looked up the same way as the quantity dialog, and it must actually
        // be showing before its count is edited.
        ArticleItemDetailDialogFragment detail = shownDialog(activity, ArticleItemDetailDialogFragment.class);
        assertTrue(detail.getDialog().isShowing());
        ((EditText) detail.getDialog().findViewById(R.id.article_count)).setText("");
        // Lets anything that reacts to the emptied count text run before the dialog is closed.
        shadowOf(Looper.getMainLooper()).idle();
        // The detail is closed by dismiss, not by a button. The assertion below expects the
        // emptied count to have removed the article by this point.
        detail.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Zero rows means the article left the basket entirely, rather than staying with a count
        // of zero.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.cart_items_list)).getAdapter().getItemCount());
    }

    /**
     * Uses the same 50 × 100 ms poll as the first test, then lays the list out at 480 by 800 and
     * returns the itemView of position 0. If the list stays empty the view holder lookup gives
     * null and the caller fails with a NullPointerException.
     */
    private static View firstItem(RecyclerView list) throws InterruptedException {
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * Returns the first added fragment of the requested class, cast to it. When none is present it
     * throws an AssertionError with the class's simple name, so callers need no null check.
     */
    private static <T extends DialogFragment> T shownDialog(CheckoutActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }
}
