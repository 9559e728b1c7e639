/*
 * Creates one group and three goods items in the database, exports them to a ZIP with ExportTask,
 * empties both tables and imports the ZIP with ImportTask. It then checks that the items come back
 * with their group, attached article, price and unit. The test object registers with
 * EventBusHelper, so the tasks' results arrive as events and are appended to the events list in
 * order. finish waits for a task's background work and idles the main looper, so the result events
 * are delivered before the test reads the list.
 */
package com.telbelia.mpos.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.InventoryGroupProvider;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.ExportTaskSuccess;
import com.telbelia.mpos.eventbus.ImportTaskError;
import com.telbelia.mpos.eventbus.ImportTaskFinished;
import com.telbelia.mpos.io.FileDestination;
import com.telbelia.mpos.io.ShareTarget;
import com.telbelia.mpos.model.inventory.ArticleBuilder;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import com.telbelia.mpos.app.SmartPosTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Inventory export to the ZIP and import of it back into an emptied database, through the real tasks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class InventoryExportImportTest {

    private Context context;
    private InventoryItemProvider items;
    private InventoryGroupProvider groups;
    /**
     * Holds every export and import event in arrival order. The export check reads the first entry
     * and importZip reads the last.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        items = new InventoryItemProvider(context);
        groups = new InventoryGroupProvider(context);
        // Paired with the unregister in tearDown, so this object receives events only during its
        // own test.
        EventBusHelper.register(this);
    }

    @After
    public void tearDown() {
        EventBusHelper.unregister(this);
    }

    @Subscribe
    public void onEvent(ExportTaskSuccess event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(ImportTaskFinished event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(ImportTaskError event) {
        events.add(event);
    }

    private static String currency() {
        // The first currency of the profile. Every item is built with it.
        return SmartPosApp.getProfile().getCurrencies().get(0).name();
    }

    private GoodsItem item(String name, String price, ArticleGroupItem group, GoodsItem attached, MeasurementUnitItem unit) throws Exception {
        GoodsItem item = ArticleBuilder.builder().setText(name).setPrice(new BigDecimal(price)).setCurrency(currency())
                .setGroup(group).setParent(attached).setMeasurementUnit(unit).build();
        // create must return 1 for each item. The built item is returned so that it can be
        // attached to another item.
        assertEquals(1, items.create(item));
        return item;
    }

    private static void finish(android.os.AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work ends and rethrows its failure. Idling the main
        // looper then runs the main-thread completion that posts the result events.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when the import ends without an ImportTaskError, otherwise the error's first
     * message. So the assertNull below shows the error text if the import fails.
     */
    private String importZip(File zip) throws Exception {
        // The entry name must match the "goodsList.csv" that the export's ShareTarget was given,
        // and the cache directory is passed as the third argument.
        FileDestination destination = new FileDestination(zip, "goodsList.csv", context.getCacheDir());
        ImportTask<GoodsItem> task = new ImportTask<>(context, new CsvItemImporter(context, destination, groups), destination, items);
        task.execute();
        finish(task);
        Object last = events.get(events.size() - 1);
        return last instanceof ImportTaskError ? ((ImportTaskError) last).messages.get(0) : null;
    }

    @Test
    public void exportedItemsComeBackWithTheirGroupAndAttachedArticle() throws Exception {
        ArticleGroupItem drinks = new ArticleGroupItem();
        drinks.setText("Drinks");
        drinks.setColor("#FF0000");
        // Colour and order are set on the group, but only its text is checked after the import.
        drinks.setOrder(2);
        groups.create(drinks);
        // The deposit item is created first, so that it exists when it is attached to Lemonade.
        GoodsItem bottle = item("Bottle deposit", "0.25", null, null, MeasurementUnitItem.DEFAULT_COMMON_UNITS);
        item("Lemonade", "1.50", drinks, bottle, MeasurementUnitItem.KILOGRAM);
        item("Cake", "2.10", null, null, MeasurementUnitItem.PAIR);

        File zip = new File(context.getCacheDir(), "inventory.zip");
        ExportTask<GoodsItem> export = new ExportTask<>(context, new InventoryExportWriter(context),
                new ShareTarget("goodsList.csv", zip, null), items.getAllItems(), GoodsItem.getCsvHeaders());
        export.execute();
        finish(export);
        assertTrue(events.get(0) instanceof ExportTaskSuccess);

        // Emptying both tables means the group and the attachment must be rebuilt from the ZIP
        // rather than found in place.
        items.deleteAll();
        groups.deleteAll();
        assertEquals(0, items.count());

        assertNull(importZip(zip));
        assertTrue(events.get(events.size() - 1) instanceof ImportTaskFinished);
        Map<String, GoodsItem> byName = new HashMap<>();
        for (GoodsItem item : items.getAllItems()) {
            byName.put(item.getText(), item);
        }
        // Three distinct names, so no item was lost or imported twice under the same name.
        assertEquals(3, byName.size());
        GoodsItem lemonade = byName.get("Lemonade");
        assertEquals("Drinks", lemonade.getArticleGroup().getText());
        assertEquals("Bottle deposit", lemonade.getAttachedArticle().getText());
        // compareTo ignores scale, so 1.5 and 1.50 both pass.
        assertEquals(0, new BigDecimal("1.50").compareTo(lemonade.getPrice()));
        assertEquals(MeasurementUnitItem.KILOGRAM, lemonade.getMeasurementUnit());
        assertEquals(MeasurementUnitItem.PAIR, byName.get("Cake").getMeasurementUnit());
    }
}
