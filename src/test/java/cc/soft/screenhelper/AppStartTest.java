/*
 * Robolectric checks of app start-up: the launcher entries and LinkActivity's top bar, the
 * double-back exit on both entry screens, and two small helpers, HPEditText's digit grouping and
 * SDK16.postOnAnimation. Each test builds its screen with Robolectric.buildActivity(...).setup(),
 * which takes it through to resumed.
 */
package cc.soft.screenhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.TextView;


import cc.soft.screenhelper.photoView.SDK16;
import cc.soft.screenhelper.ui.activity.AddDeviceActivity;
import cc.soft.screenhelper.ui.activity.LinkActivity;
import cc.soft.screenhelper.widget.HPEditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensLinkActivityThroughTheApp() {
        ScreenHelperApp app = (ScreenHelperApp) RuntimeEnvironment.getApplication();
        // The running Application is the same object as the ScreenHelperApp singleton.
        assertEquals(app, ScreenHelperApp.getInstance());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> entries = new ArrayList<>();
        // Both AddDeviceActivity and LinkActivity answer the launcher intent. The test then aims
        // the intent at LinkActivity explicitly.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
            entries.add(info.activityInfo.name);
        }
        assertTrue(entries.contains(AddDeviceActivity.class.getName()));
        assertTrue(entries.contains(LinkActivity.class.getName()));
        launch.setClassName(app, LinkActivity.class.getName());

        LinkActivity activity = Robolectric.buildActivity(LinkActivity.class, launch).setup().get();
        assertEquals("连接设备", ((TextView) activity.findViewById(R.id.topBarCenter)).getText().toString());
        assertEquals("搜索", ((Button) activity.findViewById(R.id.btnSearch)).getText().toString());
        // the bar grows by the status bar it reaches under, and leaves the screen to the content
        int barHeight = activity.findViewById(R.id.toolbar).getLayoutParams().height;
        assertTrue(barHeight > 0 && barHeight < activity.getResources().getDisplayMetrics().heightPixels / 4);
    }

    @Test
    public void secondBackWithinTwoSecondsExitsEachEntryScreen() {
        // For each entry screen, the first back only shows the toast and keeps the screen open.
        // The second back is sent at once, well within 2000 ms, and finishes it.
        for (Class<? extends android.app.Activity> entry : new Class[]{LinkActivity.class, AddDeviceActivity.class}) {
            ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(entry).setup();
            android.app.Activity activity = controller.get();
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
            assertFalse(activity.isFinishing());
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
            // The class name labels which screen failed.
            assertTrue(entry.getSimpleName(), activity.isFinishing());
        }
    }

    @Test
    public void hpEditTextGroupsInFours() {
        HPEditText editText = new HPEditText(RuntimeEnvironment.getApplication(), null);
        editText.setText("12345678901");
        // Eleven digits come out in groups of four with a space between: 1234, 5678, then the
        // remaining 901.
        assertEquals("1234 5678 901", editText.getText().toString());
    }

    @Test
    public void postOnAnimationRunsOnNextFrame() {
        AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        AtomicBoolean ran = new AtomicBoolean();
        SDK16.postOnAnimation(activity.findViewById(R.id.btnAdd), () -> ran.set(true));
        // The runnable does not run during the call; the paused main looper holds it until time
        // moves on.
        assertFalse(ran.get());
        // Moving the main looper 100 ms forward covers the next frame, so by now the runnable has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ran.get());
    }
}
