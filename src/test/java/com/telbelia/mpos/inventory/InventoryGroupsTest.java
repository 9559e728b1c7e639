/*
 * Tests InventoryGroupManagementActivity in both modes, managing groups and picking one, in
 * SmartPosTestApp. Groups are seeded through InventoryGroupProvider with group(), and the screen
 * is started with start(), which waits for the BoardView's column. Tiles are fetched by adapter
 * position with tile(), and dialogs are confirmed with saveDialog(). Each test then waits with
 * InventoryScreensTest.await until the stored groups show the change.
 */
package com.telbelia.mpos.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.app.SmartPosTestApp;
import com.telbelia.mpos.database.InventoryGroupProvider;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.model.inventory.ArticleBuilder;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.woxthebox.draglistview.BoardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import securetrading.mpos.trust.R;

/** Group management (create, rename, recolour, delete, reorder) and the group picker, through their screen's tiles. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class InventoryGroupsTest {

    private Context context;
    private InventoryGroupProvider groups;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Seeds groups before the screen starts and reads the stored result afterwards.
        groups = new InventoryGroupProvider(context);
    }

    /**
     * Stores a group with the given name and order and a fixed colour; the tests compare the
     * stored order afterwards.
     */
    private ArticleGroupItem group(String name, int order) {
        ArticleGroupItem group = new ArticleGroupItem();
        group.setText(name);
        group.setColor("#F44336");
        group.setOrder(order);
        groups.create(group);
        return group;
    }

    private static InventoryGroupManagementActivity start(Intent intent) throws Exception {
        InventoryGroupManagementActivity activity =
                Robolectric.buildActivity(InventoryGroupManagementActivity.class, intent).setup().get();
        BoardView board = activity.findViewById(R.id.board_view);
        // Tiles live in column 0, so the wait ends once the board has a column.
        InventoryScreensTest.await(() -> board.getColumnCount() > 0);
        return activity;
    }

    /** The tile at the position, as the board shows it (the last one is the add tile). */
    private static View tile(Activity activity, int position) {
        RecyclerView list = ((BoardView) activity.findViewById(R.id.board_view)).getRecyclerView(0);
        // A RecyclerView creates and binds view holders only when laid out. An exact 1000 by 2000
        // measure and layout makes the holder exist; otherwise findViewHolderForAdapterPosition
        // returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> namesInOrder() {
        List<String> names = new ArrayList<>();
        for (ArticleGroupItem group : groups.getAllOrdered()) {
            names.add(group.getText());
        }
        return names;
    }

    private static AlertDialog saveDialog() throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Waits until the positive button is enabled before clicking it.
        InventoryScreensTest.await(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void newCategoryIsStored() throws Exception {
        InventoryGroupManagementActivity activity = start(InventoryGroupManagementActivity.createIntent(context));

        // No groups exist, so position 0 is the add tile, which opens the new-group dialog.
        tile(activity, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.group_item_name)).setText("Drinks");
        saveDialog();
        InventoryScreensTest.await(() -> groups.getByName("Drinks") != null);

        // The first new group is ordered right after FAVORITE_ORDER.
        assertEquals(ArticleGroupItem.FAVORITE_ORDER + 1, groups.getByName("Drinks").getOrder());
    }

    @Test
    public void categoryIsRenamedAndRecoloured() throws Exception {
        group("Drinks", 3);
        InventoryGroupManagementActivity activity = start(InventoryGroupManagementActivity.createIntent(context));

        // With one group, tile 0 is that group, and its group_layout opens the edit dialog.
        tile(activity, 0).findViewById(R.id.group_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.group_item_name)).setText("Beverages");
        TableLayout colours = dialog.findViewById(R.id.table_colors);
        ((TableRow) colours.getChildAt(0)).getChildAt(1).performClick();
        saveDialog();
        InventoryScreensTest.await(() -> groups.getByName("Beverages") != null);

        assertEquals("#FFCCBC", groups.getByName("Beverages").getColor());
        // Renaming keeps a single group rather than adding a second one.
        assertEquals(Arrays.asList("Beverages"), namesInOrder());
        // The result intent tells the caller that the groups changed.
        InventoryScreensTest.await(() -> shadowOf(activity).getResultIntent().getBooleanExtra("articleGroupsHaveChanged", false));
    }

    @Test
    public void deletedCategoryIsClearedFromItsItems() throws Exception {
        ArticleGroupItem drinks = group("Drinks", 3);
        InventoryItemProvider items = new InventoryItemProvider(context);
        GoodsItem tea = ArticleBuilder.builder().setText("Tea").setPrice(BigDecimal.ONE)
                .setCurrency(SmartPosApp.getProfile().getCurrencies().get(0).name()).setGroup(drinks).build();
        items.create(tea);
        InventoryGroupManagementActivity activity = start(InventoryGroupManagementActivity.createIntent(context));

        // remove asks for confirmation; android.R.id.button1 is the dialog's positive button.
        tile(activity, 0).findViewById(R.id.remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        InventoryScreensTest.await(() -> groups.getAll().isEmpty());

        // Deleting the group leaves Tea stored, only without a group.
        assertNull(items.getById(tea.getUid()).getArticleGroup());
        // The management screen stays open after a delete.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void draggedCategoryKeepsItsNewPlace() throws Exception {
        group("Bakery", 3);
        group("Drinks", 4);
        group("Fruit", 5);
        InventoryGroupManagementActivity activity = start(InventoryGroupManagementActivity.createIntent(context));
        BoardView board = activity.findViewById(R.id.board_view);
        InventoryGroupManagementFragment screen = null;
        // Keeps the last InventoryGroupManagementFragment found; the drop is reported to it below.
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InventoryGroupManagementFragment) {
                screen = (InventoryGroupManagementFragment) fragment;
            }
        }

        // what the board does while Bakery is dragged below Fruit, and when it is dropped there
        board.getAdapter(0).changeItemPosition(0, 2);
        // The arguments are from column, from row, to column and to row, so Bakery moves from row
        // 0 to row 2 of column 0.
        screen.onItemDragEnded(0, 0, 0, 2);
        // The stored order must follow the drop: Drinks, Fruit, Bakery.
        InventoryScreensTest.await(() -> namesInOrder().equals(Arrays.asList("Drinks", "Fruit", "Bakery")));
    }

    @Test
    public void pickerReturnsTheTappedCategory() throws Exception {
        group("Bakery", 3);
        group("Drinks", 4);
        // The pickup intent opens the same screen in picking mode.
        InventoryGroupManagementActivity activity = start(InventoryGroupManagementActivity.createPickupIntent(context));

        // Tile 1 is Drinks, after Bakery, matching their orders of 3 and 4.
        tile(activity, 1).findViewById(R.id.group_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A tap in picking mode finishes the screen with RESULT_OK and the group in
        // pickupArticleGroupAction.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArticleGroupItem picked = shadowOf(activity).getResultIntent().getParcelableExtra("pickupArticleGroupAction");
        assertEquals("Drinks", picked.getText());
    }
}
