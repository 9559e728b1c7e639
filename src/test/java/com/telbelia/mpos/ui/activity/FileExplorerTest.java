/*
 * Tests FileExplorer in import mode under SmartPosTestApp. It creates items.csv in a temporary
 * folder, starts the activity with "is_import" and "start_dir" pointing there, finds the file in
 * the list of the dialog the activity shows, and clicks it. The activity must then finish with
 * RESULT_OK and a result whose data ends with the file name.
 */
package com.telbelia.mpos.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.telbelia.mpos.app.SmartPosTestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import securetrading.mpos.trust.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file chooser of inventory import: a picked file is handed back to the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class FileExplorerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickedFileIsReturned() throws Exception {
        File items = folder.newFile("items.csv");
        // The permission and the mounted external storage state are set before the activity is
        // built, so it sees them from its first callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileExplorer.class)
                .putExtra("is_import", true)
                .putExtra("start_dir", folder.getRoot().getAbsolutePath());
        FileExplorer activity = Robolectric.buildActivity(FileExplorer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The file list sits in an AlertDialog, taken as the latest dialog Robolectric recorded.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.file_list);
        int row = -1;
        // Rows are matched by toString, so the check works whether items hold names or paths. If
        // several rows match, the last one wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains("items.csv")) {
                row = i;
            }
        }
        assertTrue("the file is listed", row >= 0);
        // Clicks with a null view, passing the row as both position and id.
        list.performItemClick(null, row, row);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The default of true makes the assertion fail if the extra is missing, so a picked
        // existing file must report false.
        assertFalse(result.getBooleanExtra("is_new_file", true));
        assertTrue(result.getData().toString().endsWith("items.csv"));
    }
}
