/*
 * Opens the app database through DatabaseHelper in two ways, both in SmartPosTestApp. On an empty
 * data folder, creation must leave the seed rows. On a hand-built old-scheme file, opening must
 * upgrade it, keep its goods row and end at CURRENT_DATABASE_VERSION.
 */
package com.telbelia.mpos.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;
import com.telbelia.mpos.model.inventory.VatItem;

import com.telbelia.mpos.app.SmartPosTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The app database through the real helper: created with its seed rows, or upgraded from scheme v1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class DatabaseHelperTest {

    @Test
    public void freshDatabaseHoldsTheSeedRows() throws Exception {
        DaoProvider helper = new DatabaseHelper(RuntimeEnvironment.getApplication());

        // Seed rows: the default VAT, eight measurement units including PAIR, one shop item, and
        // no goods.
        assertNotNull(helper.getVatItemDao().queryForId(VatItem.DEFAULT.getUid()));
        assertEquals(8, helper.getMeasurementUnitDao().countOf());
        assertNotNull(helper.getMeasurementUnitDao().queryForId(MeasurementUnitItem.PAIR.getUid()));
        assertEquals(1, helper.getShopItemDao().countOf());
        assertEquals(0, helper.getGoodsItemDao().countOf());
    }

    @Test
    public void schemeV1DatabaseIsUpgradedWithItsItems() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Created under the file name the helper opens, so the helper finds an existing database
        // instead of creating a new one.
        SQLiteDatabase old = context.openOrCreateDatabase("aevi_smartpos.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE goods_items (id INTEGER PRIMARY KEY, name TEXT, imagePath TEXT, price TEXT, currency TEXT)");
        old.execSQL("CREATE TABLE transactions (id INTEGER PRIMARY KEY, paymentId TEXT, paymentIdCard TEXT, orderNumber TEXT,"
                + " merchantId TEXT, aquirerCode TEXT, secretToken TEXT, deviceId TEXT, date TEXT, amount TEXT, currencyCode TEXT,"
                + " paymentMethod TEXT, transactionType TEXT, state TEXT, responseCode TEXT, reversal TEXT, itemsDetail TEXT,"
                + " hasSignature TEXT)");
        old.execSQL("CREATE TABLE transaction_receipt (id INTEGER PRIMARY KEY, type TEXT, text TEXT, transaction_id INTEGER)");
        // One goods row with no image path, to be carried through the upgrade.
        old.execSQL("INSERT INTO goods_items (name, price, currency) VALUES (?, ?, ?)", new Object[]{"Tea", "2.50", "EUR"});
        // The user_version is what the helper reads as the old version on open. close() releases
        // the file before the helper opens it.
        old.setVersion(3);
        old.close();

        DatabaseHelper helper = new DatabaseHelper(context);

        List<GoodsItem> items = helper.getGoodsItemDao().queryForAll();
        assertEquals(1, items.size());
        assertEquals("Tea", items.get(0).getText());
        // The Tea row survives the upgrade and gets VatItem.DEFAULT, although the old table held
        // no VAT at all.
        assertEquals(VatItem.DEFAULT, items.get(0).getVatItem());
        // tables and units that only the steps after scheme v2 add
        assertEquals(0, helper.getDiscountDao().countOf());
        assertEquals(0, helper.getTransactionLocationDao().countOf());
        assertEquals(0, helper.getSyncRecordDao().countOf());
        assertNotNull(helper.getMeasurementUnitDao().queryForId(MeasurementUnitItem.KILOMETER.getUid()));
        // user_version holds the version the database was stamped with once the upgrade finished.
        Cursor version = helper.getReadableDatabase().rawQuery("PRAGMA user_version", null);
        assertTrue(version.moveToFirst());
        assertEquals(DatabaseHelper.CURRENT_DATABASE_VERSION, version.getInt(0));
        version.close();
    }
}
