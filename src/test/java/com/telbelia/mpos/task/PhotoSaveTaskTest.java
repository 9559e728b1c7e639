package com.telbelia.mpos.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.LoadBitmapSuccessEvent;
import com.telbelia.mpos.util.PhotoUtils;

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
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** A taken article photo is stored as a JPEG in the article pictures folder and announced on the bus. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class PhotoSaveTaskTest {

    private final List<LoadBitmapSuccessEvent> saved = new ArrayList<>();

    @Before
    public void setUp() {
        EventBusHelper.register(this);
    }

    @After
    public void tearDown() {
        EventBusHelper.unregister(this);
    }

    @Subscribe
    public void onSaved(LoadBitmapSuccessEvent event) {
        saved.add(event);
    }

    @Test
    public void photoIsStoredAsItemPicture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File taken = new File(context.getCacheDir(), "camera.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(taken)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        PhotoSaveTask task = new PhotoSaveTask(context);
        task.execute(Uri.fromFile(taken));
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, saved.size());
        File stored = new File(saved.get(0).uri.getPath());
        assertTrue(stored.getName(), stored.getName().startsWith("ItemPhoto_") && stored.getName().endsWith(".jpg"));
        assertEquals(PhotoUtils.getArticleItemsFolder(context).getCanonicalPath(), stored.getParentFile().getCanonicalPath());
        assertTrue(stored.length() > 0);
    }
}
