/*
 * Robolectric test that the basket keeps one line per article even when the same article shows up
 * as separate objects. It stores a chain of articles linked by parent (Crate to Beer to Bottle)
 * and adds Crate and then Bottle to a sale's basket, each freshly loaded from the database the way
 * the checkout grid passes them. The test then iterates the basket's lines and requires a single
 * Bottle line with a quantity of 2.
 */
package com.telbelia.mpos.model.transaction;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.app.SmartPosTestApp;
import com.telbelia.mpos.database.InventoryGroupProvider;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.model.inventory.ArticleBuilder;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;

/** The basket keeps one line per article, however the article was loaded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class ItemBasketTest {

    @Test
    public void articleReachedThroughAnAttachedChainSharesItsLine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A default currency is set and its name is used for every article, as the other inventory
        // tests do.
        CurrencyPrefs.setDefaultCurrencyIfUnset(SmartPosApp.getProfile().getCurrencies().get(0));
        String currency = SmartPosApp.getProfile().getCurrencies().get(0).name();
        InventoryItemProvider items = new InventoryItemProvider(context);
        ArticleGroupItem deposits = new ArticleGroupItem();
        deposits.setText("Deposits");
        deposits.setColor("#F44336");
        deposits.setOrder(3);
        // Bottle goes into a saved group of its own, so it differs from the other two articles in
        // more than its name.
        new InventoryGroupProvider(context).create(deposits);
        GoodsItem bottle = ArticleBuilder.builder().setText("Bottle").setPrice(new BigDecimal("0.10"))
                .setCurrency(currency).setGroup(deposits).build();
        items.create(bottle);
        // Each article's parent is the one before it, so Crate leads through Beer to Bottle.
        GoodsItem beer = ArticleBuilder.builder().setText("Beer").setPrice(BigDecimal.ONE).setCurrency(currency).setParent(bottle).build();
        items.create(beer);
        GoodsItem crate = ArticleBuilder.builder().setText("Crate").setPrice(BigDecimal.ONE).setCurrency(currency).setParent(beer).build();
        items.create(crate);

        TransactionRequest request = new TransactionRequest(XPayTransactionType.SALE,
                GoogleAnalyticsEvents.PaymentType.SALE, null, new HashSet<>());
        // The basket belongs to the sale request, and changeQuantity receives the same request.
        ItemBasket basket = request.getOrCreateBasket();
        // as the checkout grid hands them over: each item loaded from the database
        basket.changeQuantity(items.getById(crate.getUid()), BigDecimal.ONE, false, request, new HashSet<>());
        basket.changeQuantity(items.getById(bottle.getUid()), BigDecimal.ONE, false, request, new HashSet<>());

        int bottleLines = 0;
        // The basket can be iterated as pairs of article and quantity, one pair for each line.
        for (Map.Entry<GoodsItem, ItemBasketQuantity> line : basket) {
            if ("Bottle".equals(line.getKey().getText())) {
                bottleLines++;
                // Bottle is reached once through Crate's chain and once directly, so its single
                // line has to total 2.
                assertEquals(0, new BigDecimal(2).compareTo(line.getValue().getTotal()));
            }
        }
        // Exactly one Bottle line shows that the copy reached through the chain and the one added
        // directly were merged.
        assertEquals(1, bottleLines);
    }
}
