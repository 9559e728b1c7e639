/*
 * Robolectric tests that start the inventory screens the way the app starts them, over a real
 * InventoryItemProvider database, and then check what the user would see or what gets stored. The
 * list-screen tests seed items through the provider, build NewInventoryActivity and poll with
 * await until the grid's adapter holds the expected count, because the screen loads its items off
 * the main thread. The editor tests build NewInventoryItemActivity from its own createIntent, fill
 * its fields, press save, and read the stored row back. The scanner, camera and picker tests
 * answer each started activity through the shadow's receiveResult, so one screen's result is
 * handed to the next. await, currency and shown are package-visible so that the transfer tests can
 * reuse them.
 */
package com.telbelia.mpos.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.EditText;
import androidx.appcompat.widget.SearchView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.telbelia.mpos.database.InventoryGroupProvider;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.ScannedBarcode;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenuItem;

import android.widget.GridView;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.model.inventory.ArticleBuilder;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.util.PhotoUtils;

import org.junit.Before;
import com.telbelia.mpos.app.SmartPosTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import securetrading.mpos.trust.R;

/** The inventory list and the item editor, started as the program starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class InventoryScreensTest {

    /**
     * Application context, shared by the providers and the intents built in each test.
     */
    private Context context;
    /**
     * The same database the screens read, so rows created here show up in the activities and saved
     * rows can be checked here.
     */
    private InventoryItemProvider items;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The default currency is set before any item is built, because every article below uses
        // currency() and the screens expect a default to exist.
        items = new InventoryItemProvider(context);
        // as the setup wizard leaves it
        CurrencyPrefs.setDefaultCurrencyIfUnset(SmartPosApp.getProfile().getCurrencies().get(0));
    }

    /**
     * Name of the profile's first currency, the same currency that setUp makes the default.
     */
    static String currency() {
        return SmartPosApp.getProfile().getCurrencies().get(0).name();
    }

    /** Runs the main looper until the background work the screen started has delivered. */
    static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times, idling the main looper and then sleeping 10 ms each time, which
        // allows about five seconds for background loads to post their results.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked right after the looper is idled, so callbacks posted by
            // background threads have already run when it is evaluated.
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // Reached only when the condition stays false through all 500 rounds.
        throw new AssertionError("timed out");
    }

    /**
     * Names of the grid's items in adapter order; the search assertions compare these against
     * ordered lists.
     */
    private static List<String> shown(GridView grid) {
        List<String> names = new ArrayList<>();
        // Reads getCount on each pass, so the list reflects the adapter as it is at the moment of
        // the call.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((GoodsItem) grid.getAdapter().getItem(i)).getText());
        }
        return names;
    }

    @Test
    public void searchFindsItemsByNameOrBarcodeWithinTheChosenGroup() throws Exception {
        InventoryGroupProvider groups = new InventoryGroupProvider(context);
        // A group has to exist in the group table before an article can be assigned to it and
        // before the group panel can list it.
        ArticleGroupItem drinks = new ArticleGroupItem();
        drinks.setText("Drinks");
        drinks.setColor("#FF0000");
        drinks.setOrder(3);
        groups.create(drinks);
        // Tea is the only article in Drinks and has a barcode; Green tea has neither a group nor a
        // barcode; Cake has a barcode but no group.
        items.create(ArticleBuilder.builder().setText("Tea").setPrice(BigDecimal.ONE).setCurrency(currency())
                .setGroup(drinks).setEan("8594000000011").build());
        items.create(ArticleBuilder.builder().setText("Green tea").setPrice(BigDecimal.ONE).setCurrency(currency()).build());
        items.create(ArticleBuilder.builder().setText("Cake").setPrice(BigDecimal.ONE).setCurrency(currency())
                .setEan("8594000000028").build());
        NewInventoryActivity activity = Robolectric.buildActivity(NewInventoryActivity.class).setup().get();
        final GridView grid = activity.findViewById(R.id.items_list_gridview);
        // All three items have to be listed before searching, or the filter would run against a
        // list that is still loading.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);

        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        // The SearchView only exists once the menu's search action has been expanded, and the
        // looper must be idled before it can be fetched.
        search.expandActionView();
        shadowOf(Looper.getMainLooper()).idle();
        SearchView query = (SearchView) search.getActionView();
        query.setQuery("tea", false);
        // "tea" matches both "Tea" and "Green tea", so matching ignores case and finds the word
        // inside the name; the test also expects "Green tea" to be listed first.
        await(() -> shown(grid).equals(Arrays.asList("Green tea", "Tea")));
        // "000028" appears only inside Cake's barcode 8594000000028, so barcodes are searched by
        // substring as well.
        query.setQuery("000028", false);
        await(() -> shown(grid).equals(Arrays.asList("Cake")));

        // the title opens the group panel, where Drinks narrows the search
        activity.getSupportActionBar().getCustomView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AbsListView panel = activity.findViewById(R.id.group_list);
        // Position 2 of the group panel is expected to be Drinks; clicking it restricts the search
        // that follows to that group.
        panel.performItemClick(null, 2, 0);
        // "8594" is a prefix of both barcodes, so without the group filter Tea and Cake would both
        // match; inside Drinks only Tea is left.
        query.setQuery("8594", false);
        await(() -> shown(grid).equals(Arrays.asList("Tea")));
    }

    @Test
    public void listShowsTheStoredItemsAndAddOpensTheEditor() throws Exception {
        for (String name : new String[]{"Tea", "Coffee"}) {
            items.create(ArticleBuilder.builder().setText(name).setPrice(BigDecimal.ONE).setCurrency(currency()).build());
        }

        Activity activity = Robolectric.buildActivity(NewInventoryActivity.class).setup().get();
        final GridView grid = activity.findViewById(R.id.items_list_gridview);
        // The grid has to show both stored items before the menu is used.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        shadowOf(activity).clickMenuItem(R.id.action_add_goods_item);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewInventoryItemActivity.class.getName(), editor.getComponent().getClassName());
        // The add action has to mark the editor intent as creating a new item, not as editing an
        // existing one.
        assertTrue(editor.getBooleanExtra("creatingNewItem", false));
    }

    @Test
    public void editorSavesANewItem() throws Exception {
        Intent intent = NewInventoryItemActivity.createIntent(context, ArticleBuilder.builder(), true);
        final Activity activity = Robolectric.buildActivity(NewInventoryItemActivity.class, intent).setup().get();
        // The editor binds its views and loads its data after setup, so the looper is idled before
        // the fields are filled.
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.goods_item_name)).setText("Espresso");
        ((EditText) activity.findViewById(R.id.article_number_edittext)).setText("A-17");
        ((EditText) activity.findViewById(R.id.goods_item_price)).setText("2.5");
        ((EditText) activity.findViewById(R.id.goods_item_barcode)).setText("8594001234567");
        // The looper is idled so that anything the field edits posted has run before save reads
        // the fields.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_save).performClick();
        // Saving finishes the activity, possibly after background work, so the test waits for
        // isFinishing instead of checking right away.
        await(activity::isFinishing);

        List<GoodsItem> stored = items.getAllItems();
        assertEquals(1, stored.size());
        GoodsItem item = stored.get(0);
        assertEquals("Espresso", item.getText());
        assertEquals("A-17", item.getAnr());
        assertEquals("8594001234567", item.getEan());
        // compareTo is used because BigDecimal equals also compares scale, and the stored price
        // could be held as 2.50 rather than 2.5.
        assertEquals(0, new BigDecimal("2.5").compareTo(item.getPrice()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void scannedBarcodeReachesTheEditor() throws Exception {
        // Both the camera feature and the CAMERA permission are granted, so that the scan button
        // goes on to start the scanner.
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = NewInventoryItemActivity.createIntent(context, ArticleBuilder.builder(), true);
        Activity editor = Robolectric.buildActivity(NewInventoryItemActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.scan_bar_btn).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(BarcodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());

        // The scanner is built from the very intent the editor sent, and a barcode posted on the
        // event bus stands in for a decoded camera frame.
        Activity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan.intent).setup().get();
        EventBusHelper.post(new ScannedBarcode(BarcodeFormat.EAN_13, "4006381333931"));
        shadowOf(Looper.getMainLooper()).idle();
        // The scanner is expected to finish with RESULT_OK as soon as it receives the posted
        // barcode.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // The scanner's result intent is handed back to the editor as the answer to its request,
        // as the system would deliver it.
        shadowOf(editor).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4006381333931", ((EditText) editor.findViewById(R.id.goods_item_barcode)).getText().toString());
    }

    @Test
    public void photoTakenByTheCameraBecomesTheItemPicture() throws Exception {
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        // Registers an activity that handles ACTION_IMAGE_CAPTURE in the default category, so the
        // editor's capture intent resolves to a camera.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        Intent intent = NewInventoryItemActivity.createIntent(context, ArticleBuilder.builder(), true);
        Activity editor = Robolectric.buildActivity(NewInventoryItemActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.goods_item_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult capture;
        // The screen may start other activities for result first, such as its storage permission
        // request, so requests are taken until the capture request comes up.
        do { // passes the screen's storage permission request
            capture = shadowOf(editor).getNextStartedActivityForResult();
        } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction()));

        // the camera writes its picture where it was asked to, then answers without data
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The camera is played by writing a 64×48 JPEG to the Uri the editor put in EXTRA_OUTPUT;
        // the editor then has to read the picture from that Uri, since the result carries no data.
        try (OutputStream out = context.getContentResolver().openOutputStream(
                (Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(editor).receiveResult(capture.intent, Activity.RESULT_OK, null);
        final ImageView picture = editor.findViewById(R.id.goods_item_image);
        // A width of 64 shows that the image view holds the picture written above, not a
        // placeholder.
        await(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64);

        ((EditText) editor.findViewById(R.id.goods_item_name)).setText("Cake");
        ((EditText) editor.findViewById(R.id.goods_item_price)).setText("3");
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.btn_save).performClick();
        await(editor::isFinishing);

        // On save the picture has to be copied into the article photo folder as ItemPhoto_*.jpg,
        // and the stored path must point to that copy.
        File stored = new File(items.getAllItems().get(0).getImagePath());
        assertTrue(stored.getName(), stored.getName().startsWith("ItemPhoto_") && stored.getName().endsWith(".jpg"));
        // Canonical paths are compared so that symbolic links or relative segments cannot make
        // equal folders look different.
        assertEquals(PhotoUtils.getArticleItemsFolder(context).getCanonicalPath(), stored.getParentFile().getCanonicalPath());
        assertEquals(64, BitmapFactory.decodeFile(stored.getPath()).getWidth());
    }

    @Test
    public void attachedArticlePickerOffersNoItemThatWouldCloseACycle() throws Exception {
        GoodsItem edited = ArticleBuilder.builder().setText("Crate").setPrice(BigDecimal.ONE).setCurrency(currency()).build();
        items.create(edited);
        GoodsItem holder = ArticleBuilder.builder().setText("Beer").setPrice(BigDecimal.ONE).setCurrency(currency())
                .setParent(edited).build();
        items.create(holder);
        GoodsItem free = ArticleBuilder.builder().setText("Bottle").setPrice(BigDecimal.ONE).setCurrency(currency()).build();
        items.create(free);

        Intent intent = PickupAttachedArticleActivity.createIntent(context, edited.getUid(), currency());
        final Activity picker = Robolectric.buildActivity(PickupAttachedArticleActivity.class, intent).setup().get();
        final GridView grid = picker.findViewById(R.id.items_list_gridview);
        // The test waits until the list is no longer empty and then asserts exactly one entry, so
        // an item offered wrongly would fail the assertion instead of timing out.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals(1, grid.getAdapter().getCount());

        View cell = grid.getAdapter().getView(0, null, grid);
        // A tap on a cell's overlay picks the article; the picker has to finish and return it in
        // the "pickupedAttachedArticle" extra.
        cell.findViewById(R.id.overlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isFinishing());
        GoodsItem picked = shadowOf(picker).getResultIntent().getParcelableExtra("pickupedAttachedArticle");
        assertEquals("Bottle", picked.getText());
    }

    @Test
    public void selectedItemIsDeletedAfterConfirmation() throws Exception {
        for (String name : new String[]{"Tea", "Coffee"}) {
            items.create(ArticleBuilder.builder().setText(name).setPrice(BigDecimal.ONE).setCurrency(currency()).build());
        }
        NewInventoryActivity activity = Robolectric.buildActivity(NewInventoryActivity.class).setup().get();
        final GridView grid = activity.findViewById(R.id.items_list_gridview);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        // Selection mode has to be on before the overlay tap selects an item instead of opening
        // it.
        shadowOf(activity).clickMenuItem(R.id.action_select_items);
        shadowOf(Looper.getMainLooper()).idle();
        GoodsItem first = (GoodsItem) grid.getAdapter().getItem(0);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.overlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The action mode callback is called directly with the discard item; the mode argument is
        // null because this path uses only the item id.
        activity.onActionItemClicked(null, new RoboMenuItem(R.id.action_discard_goods_item));
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        // The delete runs off the main thread, so the test waits for the row count to fall from 2
        // to 1.
        await(() -> items.count() == 1);

        assertFalse(items.exists(first.getUid()));
        // Deleting items has to leave the list screen open.
        assertFalse(activity.isFinishing());
    }
}
