/*
 * Robolectric tests of the two ways to reach ScreenSelectorActivity without a search: typing an
 * address into AddDeviceActivity, and picking a saved device in CacheListActivity. Tests that
 * connect start a Loopback named after the device and read its TCP port, and tearDown closes it so
 * the next test starts clean. The started screen may appear only some time after the click, so
 * startedScreen polls with waitFor. The cache written through CommonUils and Setting carries over
 * from one screen to the next within a test.
 */
package cc.soft.screenhelper;

import static cc.soft.screenhelper.Loopback.click;
import static cc.soft.screenhelper.Loopback.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cc.soft.screenhelper.bean.HostEntity;
import cc.soft.screenhelper.common.Setting;
import cc.soft.screenhelper.ui.activity.AddDeviceActivity;
import cc.soft.screenhelper.ui.activity.CacheListActivity;
import cc.soft.screenhelper.ui.activity.ScreenSelectorActivity;
import cc.soft.screenhelper.utils.CommonUils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** AddDeviceActivity connects to a typed address, CacheListActivity to a saved one. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    /**
     * Null in tests that never connect, which is why tearDown checks it.
     */
    private Loopback loopback;

    @After
    public void tearDown() throws Exception {
        if (loopback != null) {
            loopback.close();
        }
    }

    private static EditText field(AddDeviceActivity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * peekNextStartedActivity leaves the intent in place while waiting, and getNextStartedActivity
     * then takes it, so each call consumes one started screen.
     */
    private static String startedScreen(android.app.Activity activity) {
        waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void typedAddressConnectsCachesAndIsFilledInNextTime() throws Exception {
        loopback = new Loopback("MyPC");
        String port = String.valueOf(loopback.receiver.getTcpPort());
        AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        // Nothing is cached yet, so the saved-devices link stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.tvHadLink).getVisibility());

        // Typing 127, three digits, moves focus to the second part by itself. The one-digit 0 does
        // not, so the test sends IME_ACTION_NEXT to move on.
        field(activity, R.id.etFirst).setText("127");
        assertTrue(field(activity, R.id.etSecond).isFocused());
        field(activity, R.id.etSecond).setText("0");
        field(activity, R.id.etSecond).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(field(activity, R.id.etThird).isFocused());
        field(activity, R.id.etThird).setText("0");
        field(activity, R.id.etFour).setText("1");
        field(activity, R.id.etPort).setText(port);
        click(activity.findViewById(R.id.btnAdd));

        assertEquals(ScreenSelectorActivity.class.getName(), startedScreen(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvHadLink).getVisibility());
        assertEquals("127.0.0.1", Setting.getNormalValue(Setting.DeviceIP_Cache, ""));
        assertEquals(port, Setting.getNormalValue(Setting.Deviceport_Cache, ""));

        // A new screen is filled from the cache: the address is split back into its four parts,
        // and the port is filled in too.
        AddDeviceActivity again = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        assertEquals("127", field(again, R.id.etFirst).getText().toString());
        assertEquals("1", field(again, R.id.etFour).getText().toString());
        assertEquals(port, field(again, R.id.etPort).getText().toString());
    }

    @Test
    public void emptyFieldsAreRefusedAndDeleteStepsBack() {
        AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        field(activity, R.id.etFirst).setText("127");
        // Only the first part is set, so the address check fails before the port is looked at.
        click(activity.findViewById(R.id.btnAdd));
        assertEquals("请填写IP地址", ShadowToast.getTextOfLatestToast());

        field(activity, R.id.etSecond).setText("0");
        field(activity, R.id.etThird).setText("0");
        field(activity, R.id.etFour).setText("1");
        // With all four parts but no port, the port toast comes next. Neither refusal starts a
        // screen.
        click(activity.findViewById(R.id.btnAdd));
        assertEquals("请填写端口号", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        EditText second = field(activity, R.id.etSecond);
        second.setText("");
        second.requestFocus();
        // On an empty part, the first delete only keeps focus there and the second moves it back
        // to the previous part. Only ACTION_UP events are sent.
        KeyEvent delete = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
        second.dispatchKeyEvent(delete);
        assertTrue(second.isFocused());
        second.dispatchKeyEvent(delete);
        assertTrue(field(activity, R.id.etFirst).isFocused());
    }

    private static ListView rows(CacheListActivity activity) {
        return activity.findViewById(R.id.lvContent);
    }

    private static void tapRow(CacheListActivity activity, int position) {
        // With no row view and id 0, the list still calls its item-click listener with the
        // position.
        rows(activity).performItemClick(null, position, 0);
    }

    private static int checkOf(CacheListActivity activity, int position) {
        // Builds a new row view from the adapter rather than using the one on screen, so it
        // reflects the selection the adapter holds right now.
        return rows(activity).getAdapter().getView(position, null, rows(activity)).findViewById(R.id.ivCheck).getVisibility();
    }

    @Test
    public void savedDeviceIsChosenFromTheListAndConnects() throws Exception {
        loopback = new Loopback("MyPC");
        // The cache appends the newest entry last, so Other is row 0 and MyPC is row 1. Other's
        // port 1 is never dialled.
        CommonUils.setDeviceToCache(new HostEntity("Other", "127.0.0.2", 1), RuntimeEnvironment.getApplication());
        CommonUils.setDeviceToCache(new HostEntity("MyPC", "127.0.0.1", loopback.receiver.getTcpPort()),
                RuntimeEnvironment.getApplication());
        AddDeviceActivity entry = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        TextView link = entry.findViewById(R.id.tvHadLink);
        assertEquals(View.VISIBLE, link.getVisibility());
        // The link is drawn underlined through the paint flag.
        assertTrue((link.getPaint().getFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        click(link);
        // Peeked before startedScreen takes it, so the same intent can start the list screen.
        Intent next = shadowOf(entry).peekNextStartedActivity();
        assertEquals(CacheListActivity.class.getName(), startedScreen(entry));

        CacheListActivity activity = Robolectric.buildActivity(CacheListActivity.class, next).setup().get();
        assertEquals(2, rows(activity).getAdapter().getCount());
        // tvHadLink stays hidden here until a device from the list connects, and then it carries
        // that device's name.
        assertEquals(View.GONE, activity.findViewById(R.id.tvHadLink).getVisibility());
        tapRow(activity, 1);
        assertEquals(View.VISIBLE, checkOf(activity, 1));
        click(activity.findViewById(R.id.btnSure));
        assertEquals(ScreenSelectorActivity.class.getName(), startedScreen(activity));
        assertEquals("已成功连接设备:MyPC", ((TextView) activity.findViewById(R.id.tvHadLink)).getText().toString());
    }

    @Test
    public void secondTapClearsTheSelectionAndSureNeedsOne() {
        // One cached row is enough, and its port is never used because Sure is refused.
        CommonUils.setDeviceToCache(new HostEntity("MyPC", "127.0.0.1", 1), RuntimeEnvironment.getApplication());
        CacheListActivity activity = Robolectric.buildActivity(CacheListActivity.class).setup().get();
        tapRow(activity, 0);
        assertEquals(View.VISIBLE, checkOf(activity, 0));
        // A second tap on the selected row clears the selection instead of keeping it.
        tapRow(activity, 0);
        assertEquals(View.GONE, checkOf(activity, 0));
        click(activity.findViewById(R.id.btnSure));
        assertEquals("请选择要连接的设备", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
