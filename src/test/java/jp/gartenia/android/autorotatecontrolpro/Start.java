/*
 * Sets both app ops through one helper, builds each screen as a Robolectric activity, and passes
 * it to show. show prints every visible non-empty TextView depth-first and draws the decor view
 * into a bitmap that is written out as a PNG. NATIVE graphics mode lets Canvas drawing produce
 * real pixels rather than an empty image.
 */
package jp.gartenia.android.autorotatecontrolpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric as the system would: the launcher opens the main screen, which hands
 * on to the permission screen; then usage access and write-settings are granted, as the settings
 * screens would, and the main screen opens again. Each screen's texts are printed and a PNG of it is
 * saved under target/. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MODE_DEFAULT for both ops leaves neither granted, so the main screen queues a start of
        // the permission screen, and that intent carries the extras it needs.
        setUsageAndWriteSettings(app, AppOpsManager.MODE_DEFAULT);
        Activity main = Robolectric.buildActivity(AutoRotateMainActivityNew.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        show(Robolectric.buildActivity(MP_PermissionActivity.class, next).setup().get(), "permission-screen");

        // Both ops allowed means a freshly built main screen has nothing left to ask for.
        setUsageAndWriteSettings(app, AppOpsManager.MODE_ALLOWED);
        main = Robolectric.buildActivity(AutoRotateMainActivityNew.class).setup().get();
        // The pause and idle let work posted during setup finish before the screen is captured.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        show(main, "main-screen");
    }

    private static void setUsageAndWriteSettings(Application app, int mode) {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // The size comes from the laid-out decor view; createBitmap throws if either dimension is
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/" + name + ".png");
    }

    private static void printTexts(View view) {
        // Hidden or empty TextViews are skipped, so only text a user could read is printed.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
