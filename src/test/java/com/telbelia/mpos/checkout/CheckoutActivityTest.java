package com.telbelia.mpos.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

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
        GoodsItem coffee = ArticleBuilder.builder().setCode("Coffee").setPrice(new BigDecimal("2.50"))
                .setComment(SmartPosApp.getProfile().getCurrencies().get(0).name())
                .setMeasurementUnit(MeasurementUnitItem.DEFAULT_COMMON_UNITS).build();
        assertEquals(1, new InventoryItemProvider(context).create(coffee));

        Intent intent = new Intent(context, CheckoutActivity.class).putExtra("transaction_request",
                new TransactionRequest(XPayTransactionType.SALE, GoogleAnalyticsEvents.PaymentType.SALE, null, new HashSet<GoodsItem>()));
        CheckoutActivity activity = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();

        RecyclerView grid = activity.findViewById(R.id.article_grid);
        for (int i = 0; i < 50 && (grid.getAdapter() == null || grid.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, grid.getAdapter().getItemCount());

        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        boolean quantityDialog = false;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            quantityDialog |= fragment instanceof DialogFragment;
        }
        assertTrue(quantityDialog);
    }
}
