package cc.soft.screenhelper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import cc.soft.screenhelper.common.Setting;
import cc.soft.screenhelper.utils.ClientSocketUtils;
import cc.soft.screenhelper.utils.UdpSocketUtils;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import pcreceiver.PcReceiver;

/** The PC receiver replacement on 127.0.0.1, with the app's settings pointed at it. */
final class Loopback {
    final File received;
    final PcReceiver receiver;

    /** Picks two free UDP ports, stores them and the probe address as the app's settings. */
    Loopback(String name) throws IOException {
        Setting.setNormalValue(Setting.Udp_Probe_Address, "127.0.0.1");
        Setting.setNormalIntValue(Setting.Udp_Send_Port, freeUdpPort());
        Setting.setNormalIntValue(Setting.Udp_Receive_Port, freeUdpPort());
        received = Files.createTempDirectory("received").toFile();
        receiver = new PcReceiver(0, Setting.getNormalIntValue(Setting.Udp_Send_Port, 0),
                Setting.getNormalIntValue(Setting.Udp_Receive_Port, 0), name, received);
        receiver.start();
    }

    static int freeUdpPort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Ends the receiver and whatever the app's singletons still hold open. */
    void close() throws IOException {
        receiver.close();
        UdpSocketUtils.getInstance().closeSocket();
        ClientSocketUtils.getInstance().closeSocket();
    }

    /** Clicks as a user does: ButterKnife's debounced listeners take a click only once the main looper has run after the last one. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done, for at most 20 s. */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // the fake clock moves with the real one, so frames are drawn and views laid out
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
