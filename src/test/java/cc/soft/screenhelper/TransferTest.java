/*
 * Exercises the transfer screens under Robolectric against a Loopback receiver. Covered are the
 * selector's preview, overlay and consent requests, sending one picture from ShotPicActivity,
 * sending picked or camera photos, a closed receiver and a silent server. connect puts the
 * receiver into the loopback field, which tearDown closes; picture writes small PNGs into the
 * screenshot folder, and assertReceived polls the receiver's folder and compares bytes. request
 * and picture are static because FloatServiceTest reuses them. Results of started screens are
 * handed back by hand with receiveResult, and waitFor keeps the main looper running so Glide loads
 * and delayed messages get through.
 */
package cc.soft.screenhelper;

import static cc.soft.screenhelper.Loopback.click;
import static cc.soft.screenhelper.Loopback.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cc.soft.screenhelper.compoment.Service1;
import cc.soft.screenhelper.file.FileUtil;
import cc.soft.screenhelper.ui.activity.ScreenSelectorActivity;
import cc.soft.screenhelper.ui.activity.ShotPicActivity;
import cc.soft.screenhelper.utils.ClientSocketUtils;
import cc.soft.screenhelper.utils.FloatEntityData;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import me.iwf.photopicker.PhotoPickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The transfer screen and the pictures it sends to the receiver replacement. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * Null until connect runs, as in the tests that need no receiver.
     */
    private Loopback loopback;

    @Before
    public void setUp() {
        // the device's part: mounted storage, and the user allowed writing it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        if (loopback != null) {
            loopback.close();
        }
        // Closed again because noSuccessWithinTenSecondsIsReported connects the singleton without
        // any Loopback.
        ClientSocketUtils.getInstance().closeSocket();
    }

    /** A small PNG in the screenshot folder; rgb gives each picture bytes of its own. */
    static File picture(String name, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            // Pixel i goes to column i % 8, row i / 8 with colour rgb + i, so i = 9 sets (1, 1) to
            // rgb + 9 and every pixel of one picture differs.
            image.setRGB(i % 8, i / 8, rgb + i);
        }
        File file = new File(FileUtil.getScreenShotDir(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The app's connection to the receiver replacement, as the selector finds it. */
    private void connect() throws IOException {
        loopback = new Loopback("MyPC");
        ClientSocketUtils.getInstance().connectTcpServer("127.0.0.1", loopback.receiver.getTcpPort(), "MyPC", null);
    }

    private void assertReceived(File... sent) throws IOException {
        // Waits on the count only; a wrong number of files times out rather than failing the byte
        // check.
        waitFor("the files at the receiver", () -> loopback.received.list().length == sent.length);
        File[] received = loopback.received.listFiles();
        // File sorts by path name, and the i-th sent file must equal the i-th received one in that
        // order, so callers list sent files in the order their copies sort.
        Arrays.sort(received);
        for (int i = 0; i < sent.length; i++) {
            assertArrayEquals(Files.readAllBytes(sent[i].toPath()), Files.readAllBytes(received[i].toPath()));
        }
    }

    /** The screen's next request for a result with this code; the overlay settings request goes first. */
    static ShadowActivity.IntentForResult request(Activity activity, int requestCode) {
        ShadowActivity.IntentForResult next;
        // Each call pops requests off the shadow's queue and drops those with other codes; when
        // none is left, getNextStartedActivityForResult gives null and next.requestCode throws,
        // failing the test.
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next.requestCode != requestCode);
        return next;
    }

    private static ShotPicActivity shotPic(File pic) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShotPicActivity.class)
                .putExtra("shot_pic_path", pic.getAbsolutePath());
        return Robolectric.buildActivity(ShotPicActivity.class, intent).setup().get();
    }

    private static void waitForToast(String text) {
        // Only the latest toast counts; an earlier toast with this text that another toast
        // followed is missed.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void selectorPreviewsNewestAndAsksForCaptureConsent() throws Exception {
        File newest = picture("b.png", 0x102030);
        File older = picture("a.png", 0x405060);
        // Sixty seconds older on disk although a.png sorts first by name, so the preview must be
        // chosen by modification time.
        older.setLastModified(newest.lastModified() - 60_000);
        ShadowSettings.setCanDrawOverlays(true);
        ScreenSelectorActivity activity = Robolectric.buildActivity(ScreenSelectorActivity.class).setup().get();
        // No connection is made in this test, so the device label shows the disconnected text.
        assertEquals("当前连接已断开", ((TextView) activity.findViewById(R.id.tvDevice)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llCachePic).getVisibility());
        ImageView preview = activity.findViewById(R.id.ivSendPic);
        waitFor("the preview", () -> preview.getDrawable() instanceof GlideBitmapDrawable);

        ShadowActivity.IntentForResult consent = request(activity, 10);
        Intent grant = new Intent();
        // An empty grant is enough here: the selector stores it for the service and starts
        // Service1, as the next two checks show.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, grant);
        assertEquals(grant, FloatEntityData.getInstance().getIntent());
        assertEquals(Service1.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        click(activity.findViewById(R.id.ivSendPic));
        Intent shot = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShotPicActivity.class.getName(), shot.getComponent().getClassName());
        assertEquals(newest.getAbsolutePath(), shot.getStringExtra("shot_pic_path"));
    }

    @Test
    public void missingOverlayPermissionOpensItsSettingsPage() {
        ShadowSettings.setCanDrawOverlays(false);
        ScreenSelectorActivity activity = Robolectric.buildActivity(ScreenSelectorActivity.class).setup().get();
        assertTrue(ShadowToast.showedToast("请在设置中开启悬浮窗权限!"));
        // The overlay settings page is requested with code 999, for a result, so the selector
        // learns when the user comes back.
        ShadowActivity.IntentForResult settings = request(activity, 999);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // Android answers a request that opens a new task with an at once cancelled result
        assertEquals(0, settings.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // the user allows the overlay and comes back: the capture consent is asked next
        ShadowSettings.setCanDrawOverlays(true);
        // The result is RESULT_CANCELED, yet consent must follow, so the selector has to go by
        // canDrawOverlays on return rather than by the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        request(activity, 10);
    }

    @Test
    public void shotPicShowsAndSendsOnePicture() throws Exception {
        connect();
        File pic = picture("shot.png", 0x336699);
        ShotPicActivity activity = shotPic(pic);
        ImageView ivPic = activity.findViewById(R.id.ivPic);
        // waitFor keeps the main looper running so Glide can finish loading the picture into
        // ivPic.
        waitFor("the picture", () -> ivPic.getDrawable() instanceof GlideBitmapDrawable);

        click(activity.findViewById(R.id.btnShot));
        waitForToast("发送成功");
        assertTrue(activity.isFinishing());
        assertReceived(pic);
        // The sent picture must be closed after sending; polling is needed because closing may
        // happen after the toast.
        waitFor("the sent file closed", () -> !isOpen(pic));
    }

    /** Whether this process holds the file open; Linux lists each descriptor in /proc/self/fd. */
    private static boolean isOpen(File file) {
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            // toRealPath resolves symbolic links so the path compares equal to readlink's targets,
            // which are real paths.
            Path path = file.toPath().toRealPath();
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).equals(path)) {
                        return true;
                    }
                } catch (IOException closedMeanwhile) {
                    // the descriptor was closed while listing
                }
            }
            return false;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sendWithoutConnectionIsRefused() throws Exception {
        ShotPicActivity activity = shotPic(picture("shot.png", 0x336699));
        // No connect here, so the send must be refused with the disconnected toast and the screen
        // left open.
        click(activity.findViewById(R.id.btnShot));
        assertEquals("当前连接已断开,请重新连接", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pickedPhotosAreAllSentInOrder() throws Exception {
        connect();
        File first = picture("first.png", 0x111111);
        File second = picture("second.png", 0x222222);
        ScreenSelectorActivity activity = Robolectric.buildActivity(ScreenSelectorActivity.class).setup().get();
        click(activity.findViewById(R.id.llPic));
        ShadowActivity.IntentForResult pick = request(activity, 233);

        // The selector's request intent carries the picker's extras, so building from it gives the
        // picker the count and column settings the selector chose.
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick.intent).setup().get();
        // The picker's content root holds a vertical LinearLayout whose child 0 is the grid and
        // child 1 the done button.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(0);
        // second is checked before first; the picker returns paths in checking order, so the
        // receiver must get second first.
        checkItem(grid, second.getName());
        checkItem(grid, first.getName());
        root.getChildAt(1).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result is handed to the selector by hand, as Robolectric routes no result
        // between the two activities.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        waitForToast("图片发送成功");
        assertReceived(second, first);
    }

    private static void checkItem(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            CheckBox item = (CheckBox) grid.getChildAt(i);
            if (item.getText().toString().equals(name)) {
                // performClick toggles the checkbox, whose listener adds the path to the picker's
                // selection.
                item.performClick();
                return;
            }
        }
        // No row has this file name, so the picker never listed the picture.
        throw new AssertionError("no item " + name);
    }

    @Test
    public void cameraPhotoOpensShotPicAndEmptyOneIsRefused() throws Exception {
        ScreenSelectorActivity activity = Robolectric.buildActivity(ScreenSelectorActivity.class).setup().get();
        // The same selector runs twice: first the camera writes nothing, then it writes a PNG;
        // each pass needs a fresh code 1 request.
        for (boolean empty : new boolean[]{true, false}) {
            click(activity.findViewById(R.id.llScreenShot));
            ShadowActivity.IntentForResult camera = request(activity, 1);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // photoPath is the file the camera was told to write; its folder must be the
            // screenshot folder, which getScreenShotDir returns with a trailing separator.
            File file = new File(activity.photoPath);
            assertEquals(FileUtil.getScreenShotDir(), file.getParent() + File.separator);
            if (!empty) {
                // the camera writes its picture where the intent says
                try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                    out.write(Files.readAllBytes(picture("camera.png", 0x7f7f7f).toPath()));
                }
            }
            // The data is null, so the selector has to work from photoPath.
            shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
            if (empty) {
                // An empty file is refused with an error toast and ShotPicActivity is not opened.
                assertEquals("图片出错", ShadowToast.getTextOfLatestToast());
                // the newest screen started is still the camera
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
            } else {
                Intent shot = shadowOf(activity).getNextStartedActivity();
                assertEquals(ShotPicActivity.class.getName(), shot.getComponent().getClassName());
                assertEquals(file.getAbsolutePath(), shot.getStringExtra("shot_pic_path"));
            }
        }
    }

    @Test
    public void receiverClosingIsReported() throws Exception {
        connect();
        ScreenSelectorActivity activity = Robolectric.buildActivity(ScreenSelectorActivity.class).setup().get();
        // With the connection made before setup, the label shows the name MyPC given in connect.
        assertEquals("当前连接设备:MyPC", ((TextView) activity.findViewById(R.id.tvDevice)).getText().toString());
        File pic = picture("shot.png", 0x336699);
        click(activity.findViewById(R.id.llPic));
        // The picker is skipped: its result is faked with one path under SELECTED_PHOTOS, the key
        // PhotoPicker returns.
        shadowOf(activity).receiveResult(request(activity, 233).intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(Arrays.asList(pic.getAbsolutePath()))));
        waitForToast("图片发送成功");

        // Closing the receiver ends the connection; the app must notice it by itself, report it
        // and reset the label.
        loopback.receiver.close();
        waitForToast("连接已断开,请重新连接主机");
        assertEquals("当前连接已断开", ((TextView) activity.findViewById(R.id.tvDevice)).getText().toString());
    }

    @Test
    public void noSuccessWithinTenSecondsIsReported() throws Exception {
        // Backlog 1 on the loopback address; the socket is accepted but never read or answered, so
        // no success reply arrives.
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            ClientSocketUtils.getInstance().connectTcpServer("127.0.0.1", silent.getLocalPort(), "Silent", null);
            try (Socket peer = silent.accept()) {
                click(shotPic(picture("shot.png", 0x336699)).findViewById(R.id.btnShot));
                // waitFor advances the fake clock 20 ms per pass alongside real time, so a
                // ten-second timeout fires after about 500 passes (10 000 / 20), inside waitFor's
                // 20 s limit.
                waitForToast("图片未发送成功,请重新发送");
            }
        }
    }
}
