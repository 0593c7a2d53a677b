/*
 * Calls FloatWindowServiceTest.logOut first, then starts MainActivity through its full setup
 * lifecycle. It checks that App.instance is the activity's application and that the first tab
 * shows its start button. It then switches to the second tab, tagged me, and checks that the
 * logout view exists and the login view is visible. Each tab is drawn to a PNG file along the way,
 * and the activity is destroyed at the end.
 */
package top.answer.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import top.answer.assistant.ui.MainActivity;

/**
 * The start: App and MainActivity come up, both tabs show, and a PNG of each is written to
 * target/screenshots (the README's start command runs this test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void startsWithBothTabs() throws Exception {
        top.answer.assistant.service.FloatWindowServiceTest.logOut();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Idling the main looper runs the work the activity posted during setup before any view is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.instance, activity.getApplication());
        assertNotNull(activity.findViewById(R.id.start_btn));
        shot(activity, "answer.png");

        activity.tabHost.setCurrentTab(1);
        // The tab switch may post further UI work, so the looper is idled again before the me tab
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("me", activity.tabHost.getCurrentTabTag());
        assertNotNull(activity.findViewById(R.id.logout));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
        shot(activity, "me.png");
        // later tests' users must not reach this activity's tabs
        controller.pause().stop().destroy();
    }

    /**
     * Lays the window's decor view out at exactly 1080 by 1920 pixels and draws it into a bitmap
     * of the same size. The bitmap is written as a PNG under target/screenshots, relative to the
     * working directory, overwriting any earlier file of that name.
     */
    private static void shot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screenshots");
        // Fails the test when the folder neither exists nor can be created.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
