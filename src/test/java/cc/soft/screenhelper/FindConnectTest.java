/*
 * Robolectric tests of LinkActivity's UDP search and connect against Loopback receivers on
 * 127.0.0.1. They also cover what surrounds it: the title-tap dialog that changes the UDP ports,
 * the reconnect at launch, restarting a search in UdpSocketUtils, and the device cache in
 * CommonUils. Replies and connects arrive after some delay, so the tests poll with waitFor and
 * read screen state through tvLog, freshly built adapter rows and started intents. Settings such
 * as the probe address and the UDP ports are written before the screen that reads them is built.
 */
package cc.soft.screenhelper;

import static cc.soft.screenhelper.Loopback.click;
import static cc.soft.screenhelper.Loopback.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cc.soft.screenhelper.bean.HostEntity;
import cc.soft.screenhelper.common.Setting;
import cc.soft.screenhelper.ui.activity.LinkActivity;
import cc.soft.screenhelper.ui.activity.ScreenSelectorActivity;
import cc.soft.screenhelper.utils.CommonUils;
import cc.soft.screenhelper.utils.UdpSocketUtils;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pcreceiver.PcReceiver;

/** LinkActivity finds the receiver replacement on 127.0.0.1 and connects. */
@RunWith(RobolectricTestRunner.class)
public class FindConnectTest {
    /**
     * Null when a test starts no receiver. tearDown closes it so its ports are free for the next
     * test.
     */
    private Loopback loopback;

    @After
    public void tearDown() throws Exception {
        if (loopback != null) {
            loopback.close();
        }
    }

    private static String log(LinkActivity activity) {
        // tvLog collects the search's log lines, including one line containing callBack for each
        // reply.
        return ((TextView) activity.findViewById(R.id.tvLog)).getText().toString();
    }

    private static ListView rows(LinkActivity activity) {
        return activity.findViewById(R.id.lvContent);
    }

    private static TextView rowText(LinkActivity activity, int id) {
        // Row 0 is built fresh from the adapter, so its text reflects the adapter's current state.
        return rows(activity).getAdapter().getView(0, null, rows(activity)).findViewById(id);
    }

    /** Searches until the receiver is listed and has answered at least twice. */
    private static LinkActivity searchAndList() {
        LinkActivity activity = Robolectric.buildActivity(LinkActivity.class).setup().get();
        click(activity.findViewById(R.id.btnSearch));
        // The button switches to its cancel label while the search runs.
        assertEquals("取消搜索", ((TextView) activity.findViewById(R.id.btnSearch)).getText().toString());
        // More than two pieces means callBack appears at least twice with text after it. One log
        // line with callBack in the middle of its text splits into two pieces, and two such lines
        // split into three. Finding one row after two replies shows the same receiver is listed
        // only once.
        waitFor("two replies", () -> log(activity).split("callBack").length > 2);
        assertEquals(1, rows(activity).getAdapter().getCount());
        return activity;
    }

    @Test
    public void searchListsReceiverOnceAndRowConnects() throws Exception {
        loopback = new Loopback("MyPC");
        LinkActivity activity = searchAndList();
        assertEquals("MyPC", rowText(activity, R.id.tvName).getText().toString());

        rowText(activity, R.id.tvLink).performClick();
        waitFor("the selector", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenSelectorActivity.class.getName(), next.getComponent().getClassName());
        // The row's link label changes to its connected text. The connect stores the IP, the port,
        // the device list, and the device as JSON, which Gson turns back into a HostEntity.
        assertEquals("已连接", rowText(activity, R.id.tvLink).getText().toString());
        assertEquals("127.0.0.1", Setting.getNormalValue(Setting.DeviceIP_Cache, ""));
        assertEquals(String.valueOf(loopback.receiver.getTcpPort()), Setting.getNormalValue(Setting.Deviceport_Cache, ""));
        assertTrue(Setting.getNormalValue(Setting.Device_Cache, "").contains("MyPC"));
        assertEquals("MyPC", new Gson().fromJson(Setting.getNormalValue(Setting.DeviceEntity_Cache, ""), HostEntity.class).getClassName());

        // The selector is built from the intent the row started, and its heading names the
        // connected device.
        ScreenSelectorActivity selector = Robolectric.buildActivity(ScreenSelectorActivity.class, next).setup().get();
        assertEquals("当前连接设备:MyPC", ((TextView) selector.findViewById(R.id.tvDevice)).getText().toString());
    }

    @Test
    public void replyWithoutNameIsListedUnderItsIp() throws Exception {
        loopback = new Loopback("");
        // With an empty name, the row falls back to showing the reply's IP.
        assertEquals("127.0.0.1", rowText(searchAndList(), R.id.tvName).getText().toString());
    }

    @Test
    public void refusedConnectionShowsFailure() throws Exception {
        loopback = new Loopback("MyPC");
        LinkActivity activity = searchAndList();
        // The receiver is closed after the row is listed, so the search succeeded but the TCP
        // connect is refused. The failure toast appears and no screen starts.
        loopback.receiver.close();
        rowText(activity, R.id.tvLink).performClick();
        waitFor("the failure toast", () -> "连接失败,请检查ip地址是否正确".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void searchWithoutAnswerEndsWithToast() throws Exception {
        Setting.setNormalValue(Setting.Udp_Probe_Address, "127.0.0.1");
        Setting.setNormalIntValue(Setting.Udp_Send_Port, Loopback.freeUdpPort());
        Setting.setNormalIntValue(Setting.Udp_Receive_Port, Loopback.freeUdpPort());
        LinkActivity activity = Robolectric.buildActivity(LinkActivity.class).setup().get();
        click(activity.findViewById(R.id.btnSearch));
        waitFor("the search timeout", () -> "找不到设备,请检查网络情况..".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("重新搜索", ((TextView) activity.findViewById(R.id.btnSearch)).getText().toString());
    }

    @Test
    public void cachedDeviceIsReconnectedAtLaunch() throws Exception {
        loopback = new Loopback("MyPC");
        // With a cached device, LinkActivity reconnects on its own at launch instead of searching,
        // so the button already shows the retry label.
        Setting.setNormalValue(Setting.DeviceEntity_Cache,
                new Gson().toJson(new HostEntity("MyPC", "127.0.0.1", loopback.receiver.getTcpPort())));
        LinkActivity activity = Robolectric.buildActivity(LinkActivity.class).setup().get();
        assertEquals("重新搜索", ((TextView) activity.findViewById(R.id.btnSearch)).getText().toString());
        // Advances the main looper by one second so any task posted with a delay up to that runs.
        // The connect then starts the selector.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the selector", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ScreenSelectorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** PortTestUtils reads the wall clock, so the gaps are real. */
    private static void tapTitle(LinkActivity activity, int taps, long gapMillis) throws InterruptedException {
        // gapMillis is the real pause after each tap, so consecutive taps are at least that far
        // apart.
        for (int i = 0; i < taps; i++) {
            activity.findViewById(R.id.topBarCenter).performClick();
            Thread.sleep(gapMillis);
        }
    }

    @Test
    public void fiveQuickTitleTapsSetThePortsTheNextSearchUses() throws Exception {
        LinkActivity activity = Robolectric.buildActivity(LinkActivity.class).setup().get();
        // Four quick taps are not enough; the fifth opens the port dialog.
        tapTitle(activity, 4, 10);
        assertNull(ShadowDialog.getLatestDialog());
        tapTitle(activity, 1, 10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText send = dialog.findViewById(R.id.etSendProt);
        EditText receive = dialog.findViewById(R.id.etReceiveProt);
        // The dialog opens showing the current ports: 20006 for sending and 20001 for receiving.
        assertEquals("20006", send.getText().toString());
        assertEquals("20001", receive.getText().toString());

        int sendPort = Loopback.freeUdpPort();
        int receivePort = Loopback.freeUdpPort();
        send.setText(String.valueOf(sendPort));
        receive.setText(String.valueOf(receivePort));
        // Sure closes the dialog and stores both numbers as ints under the UDP port settings.
        dialog.findViewById(R.id.btnSure).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(sendPort, Setting.getNormalIntValue(Setting.Udp_Send_Port, 0));
        assertEquals(receivePort, Setting.getNormalIntValue(Setting.Udp_Receive_Port, 0));

        // a receiver that listens on the new send port and answers to the new receive port
        Setting.setNormalValue(Setting.Udp_Probe_Address, "127.0.0.1");
        PcReceiver receiver = new PcReceiver(0, sendPort, receivePort, "NewPorts", Files.createTempDirectory("r").toFile());
        receiver.start();
        try {
            // A search with the new ports finds the receiver, so a row appears. The finally block
            // closes the receiver and the shared UdpSocketUtils socket so later tests can bind
            // those ports again.
            click(activity.findViewById(R.id.btnSearch));
            waitFor("the row", () -> rows(activity).getAdapter().getCount() == 1);
        } finally {
            receiver.close();
            UdpSocketUtils.getInstance().closeSocket();
        }
    }

    @Test
    public void fiveSlowTitleTapsOpenNothingAndTheNextRoundStillCounts() throws Exception {
        LinkActivity activity = Robolectric.buildActivity(LinkActivity.class).setup().get();
        // Taps 800 ms apart never add up to five in time. They also leave no count behind that
        // would stop the next quick five from opening the dialog.
        tapTitle(activity, 5, 800);
        assertNull(ShadowDialog.getLatestDialog());
        tapTitle(activity, 5, 10);
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void searchStartedAgainWhileListeningKeepsListening() throws Exception {
        loopback = new Loopback("MyPC");
        // Replies are added from another thread while waitFor reads them, so a copy-on-write list
        // is used.
        List<String> replies = new CopyOnWriteArrayList<>();
        UdpSocketUtils.UdpCastCallBack listener = new UdpSocketUtils.UdpCastCallBack() {
            @Override
            public void callBack(String result) {
                replies.add(result);
            }

            @Override
            public void timeOut() {
            }
        };
        // The first search gets no handler for its log lines.
        UdpSocketUtils.getInstance().startUdpCast(listener, null);
        waitFor("a reply", () -> replies.size() > 0);
        // the log line of the first search's closed socket comes late, after the second search has bound its own
        Handler late = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // Only the SocketException log message is held back. The sleep runs on the thread
                // that sends the message, so that thread is delayed 500 ms while the main thread
                // is not.
                if (String.valueOf(msg.obj).startsWith("SocketException")) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        };
        // new ports, so the second search never waits for the first one's port to be freed
        Loopback second = new Loopback("Second");
        try {
            // The second start is made while the first search is still listening, and it gets the
            // late handler. More than two replies naming Second show that listening went on after
            // the delayed SocketException line.
            UdpSocketUtils.getInstance().startUdpCast(listener, late);
            waitFor("replies to the second search", () -> replies.stream().filter(r -> r.contains("Second")).count() > 2);
        } finally {
            second.close();
        }
    }

    @Test
    public void deviceCacheReplacesSameIpAndAppendsNewestLast() {
        // An entry with the same IP as an earlier one replaces it. A at port 1, then B, then A2 at
        // port 3 give [B, A2]: the new entry moves to the end rather than staying in A's place.
        CommonUils.setDeviceToCache(new HostEntity("A", "127.0.0.1", 1), RuntimeEnvironment.getApplication());
        CommonUils.setDeviceToCache(new HostEntity("B", "127.0.0.2", 2), RuntimeEnvironment.getApplication());
        CommonUils.setDeviceToCache(new HostEntity("A2", "127.0.0.1", 3), RuntimeEnvironment.getApplication());
        // The list cache is a JSON array, which Gson reads back as HostEntity[].
        HostEntity[] cached = new Gson().fromJson(Setting.getNormalValue(Setting.Device_Cache, ""), HostEntity[].class);
        assertEquals(2, cached.length);
        assertEquals("B", cached[0].getClassName());
        assertEquals("A2", cached[1].getClassName());
        assertEquals(3, cached[1].getPort());
    }
}
