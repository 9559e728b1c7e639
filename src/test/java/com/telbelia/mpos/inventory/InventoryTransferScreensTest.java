/*
 * Robolectric tests of the list screen's export and import menu actions, with the test playing the
 * host's file picker and share targets. setUp seeds two items, opens NewInventoryActivity and
 * waits until both are listed, reusing the polling helper from InventoryScreensTest. Each test
 * clicks a menu item, waits for the screen to request a file, answers with a Uri, confirms the
 * dialog that follows, and then checks either the written zip and the share chooser or the
 * database after the import.
 */
package com.telbelia.mpos.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.telbelia.mpos.app.SmartPosTestApp;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.model.inventory.ArticleBuilder;
import com.telbelia.mpos.model.inventory.GoodsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import securetrading.mpos.trust.R;

/** Export and import of the inventory from the list screen's menu, the file picker answered as the host would. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class InventoryTransferScreensTest {

    private Context context;
    private InventoryItemProvider items;
    /**
     * The list screen under test, shared by both tests through setUp.
     */
    private NewInventoryActivity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        items = new InventoryItemProvider(context);
        // Storage write permission is granted so that export and import go ahead without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String name : new String[]{"Tea", "Coffee"}) {
            items.create(ArticleBuilder.builder().setText(name).setPrice(BigDecimal.ONE).setCurrency(InventoryScreensTest.currency()).build());
        }
        activity = Robolectric.buildActivity(NewInventoryActivity.class).setup().get();
        final GridView grid = activity.findViewById(R.id.items_list_gridview);
        InventoryScreensTest.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
    }

    /** Waits for the screen to ask the host for a file, and returns that request. */
    private ShadowActivity.IntentForResult awaitFileRequest() throws Exception {
        // A one-element array lets the lambda store the request it takes, because a lambda cannot
        // assign a local variable.
        final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes the request from the shadow's queue, so the
        // lambda has to keep it the moment it is non-null.
        InventoryScreensTest.await(() -> (request[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return request[0];
    }

    /**
     * Presses button1, the positive button, on the most recently shown dialog.
     */
    private static void clickPositive() {
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void exportWritesTheZipAndSharesIt() throws Exception {
        File zip = new File(context.getCacheDir(), "export.zip");
        Uri document = Uri.parse("content://documents/export.zip");
        // Writes the screen makes to the document Uri end up in the local export.zip, which the
        // test then opens as a zip.
        shadowOf(context.getContentResolver()).registerOutputStream(document, new FileOutputStream(zip));
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
        // A handler for text/plain ACTION_SEND, so the share intent the export starts has a
        // target.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, new IntentFilter(Intent.ACTION_SEND, "text/plain"));

        shadowOf(activity).clickMenuItem(R.id.action_export_inventory);
        ShadowActivity.IntentForResult create = awaitFileRequest();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        // The suggested file name has to end in _InventoryExport.zip.
        assertTrue(create.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith("_InventoryExport.zip"));
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(document));
        // The confirmation dialog appears only after the zip has been written off the main thread,
        // so the test waits until it is showing and has a positive button.
        InventoryScreensTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1) != null);
        clickPositive();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser and has to carry the same document Uri as its
        // stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(document, send.getParcelableExtra(Intent.EXTRA_STREAM));
        try (ZipFile exported = new ZipFile(zip)) {
            ZipEntry csv = exported.getEntry("goodsList.csv");
            assertNotNull(csv);
            // The CSV inside the zip is decoded as UTF-16LE; both seeded names have to be in it.
            String text = new String(exported.getInputStream(csv).readAllBytes(), StandardCharsets.UTF_16LE);
            assertTrue(text, text.contains("Tea") && text.contains("Coffee"));
        }
    }

    @Test
    public void importReplacesTheItemsAndReportsFailedRowsByNumber() throws Exception {
        File zip = new File(context.getCacheDir(), "chosen.zip");
        // The file starts with a byte order mark and a header, followed by three rows: Milk is
        // valid, Bread has the price "abc", and Juice has the currency XXX. Counting the header as
        // row 1, the two bad rows are 3 and 4.
        String csv = "\ufeffname,currency,price\nMilk," + InventoryScreensTest.currency() + ",0.80\nBread," + InventoryScreensTest.currency() + ",abc\nJuice,XXX,1.20\n";
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("goodsList.csv"));
            out.write(csv.getBytes(StandardCharsets.UTF_16LE));
            out.closeEntry();
        }

        shadowOf(activity).clickMenuItem(R.id.action_import_inventory);
        InventoryScreensTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Confirms the warning that the current items will be replaced; only after that does the
        // screen ask for a file.
        clickPositive(); // everything will be replaced
        ShadowActivity.IntentForResult choose = awaitFileRequest();
        shadowOf(activity).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // The expected error text lists the failed rows as "3, 4", formatted by the same string
        // resource the screen uses.
        final String rows = context.getString(R.string.import_error_at_rows, "3, 4");
        InventoryScreensTest.await(() -> {
            Dialog dialog = (Dialog) ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            return message != null && message.getText().toString().contains(rows);
        });

        // Tea and Coffee are gone and only the valid Milk row is stored, so an import replaces the
        // items and skips bad rows instead of stopping.
        assertEquals(1, items.count());
        GoodsItem milk = items.getAllItems().get(0);
        assertEquals("Milk", milk.getText());
        GridView grid = activity.findViewById(R.id.items_list_gridview);
        // The list has to reload after the import and show the single remaining item.
        InventoryScreensTest.await(() -> grid.getAdapter().getCount() == 1);
    }
}
