package com.telbelia.mpos;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The program's start command (not a test): Robolectric is the host. It boots the application the
 * manifest names, launches the activity of the manifest's MAIN/LAUNCHER filter, follows the
 * activities it starts at once (on a fresh install the dashboard opens the first-run wizard), prints
 * what the screen shows and saves it as target/screen.png. The application is named here too, as
 * the tests start a subclass of it (robolectric.properties).
 *
 * <pre>mvn test -Dtest=StartApp</pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.telbelia.mpos.app.SmartPosApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Activities started one after another without a user action, followed at most this far. */
    private static final int MAX_FOLLOWED = 3;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + context.getClass().getName());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        if (launcher == null) {
            throw new IllegalStateException("The manifest names no MAIN/LAUNCHER activity");
        }
        launch.setComponent(new ComponentName(launcher.activityInfo.packageName, launcher.activityInfo.name));

        Activity top = launch(launch);
        for (int i = 0; i < MAX_FOLLOWED; i++) {
            Intent next = Shadows.shadowOf(top).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            System.out.println(top.getClass().getSimpleName() + " started " + next.getComponent().getClassName());
            top = launch(next);
        }

        System.out.println();
        System.out.println("Screen: " + top.getClass().getName());
        System.out.println("Title:  " + top.getTitle());
        View root = top.getWindow().getDecorView();
        print(root, "  ");
        File png = save(root, new File(System.getProperty("startapp.out", "target"), "screen.png"));
        System.out.println();
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** One line per visible text, input, control or picture, in layout order. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = describe(view);
        if (line != null) {
            System.out.println(indent + line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static String describe(View view) {
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            return "[input " + (edit.getHint() == null ? "" : edit.getHint()) + ": " + edit.getText() + "]";
        }
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            return "[" + (button.isChecked() ? "x" : " ") + "] " + button.getText();
        }
        if (view instanceof Checkable && view instanceof TextView) {
            return "[" + (((Checkable) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText();
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() == 0) {
                return null;
            }
            boolean control = view.isClickable() && view instanceof android.widget.Button;
            return control ? "<" + text.getText() + (view.isEnabled() ? "" : " (disabled)") + ">" : text.getText().toString();
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            CharSequence description = view.getContentDescription();
            return "(picture" + (description == null ? "" : ": " + description) + ")";
        }
        return null;
    }

    private static File save(View root, File file) throws IOException {
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
