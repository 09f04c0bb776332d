/*
 * Drives Service1's floating window under Robolectric. startFloat builds ScreenSelectorActivity,
 * answers its capture-consent request with a fake projection grant, and creates Service1 from the
 * service intent the selector started, so it must run before any control lookup. control finds a
 * floating-window button among the views the shadow window manager recorded. The tests check that
 * the overlay is shown after startFloat and gone once the service is destroyed, and that its
 * camera and pictures buttons make the selector issue its own requests. They also check that a
 * frame drawn on the service's virtual display is saved, previewed and received by the Loopback
 * receiver.
 */
package cc.soft.screenhelper;

import static cc.soft.screenhelper.Loopback.click;
import static cc.soft.screenhelper.Loopback.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cc.soft.screenhelper.compoment.Service1;
import cc.soft.screenhelper.file.FileUtil;
import cc.soft.screenhelper.ui.activity.LinkActivity;
import cc.soft.screenhelper.ui.activity.ScreenSelectorActivity;
import cc.soft.screenhelper.utils.ClientSocketUtils;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Service1's floating window hands its controls to the screen in front. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatServiceTest {
    private ScreenSelectorActivity selector;
    private ServiceController<Service1> service;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With overlays allowed, the selector asks for capture consent straight away instead of
        // first opening the overlay settings page (request 999).
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // The socket singleton outlives each test and the screenshot test connects it, so it is
        // closed here for the next test.
        ClientSocketUtils.getInstance().closeSocket();
    }

    /** The system's capture consent: a projection token whose calls all succeed. */
    private static Intent captureGrant() {
        Binder token = new Binder();
        // Every call on the proxy succeeds: asBinder returns the token, boolean methods return
        // true, int methods return 0, and anything else returns null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return method.getName().equals("asBinder") ? token
                            : type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) 0 : null;
                });
        // Registering the proxy as the token's local interface lets
        // IMediaProjection.Stub.asInterface hand it back in-process instead of wrapping the binder
        // in a remote proxy.
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** The transfer screen in front, consent given, and the service it starts. */
    private void startFloat() {
        selector = Robolectric.buildActivity(ScreenSelectorActivity.class).setup().get();
        // Code 10 is the consent request; TransferTest.request skips any other request queued
        // before it.
        shadowOf(selector).receiveResult(TransferTest.request(selector, 10).intent, Activity.RESULT_OK, captureGrant());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(Service1.class, started).create();
    }

    private static List<View> overlays() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** The floating window's control, or null while no floating window is shown. */
    private static View control(int id) {
        for (View view : overlays()) {
            // The first window holding the id wins; after the service is destroyed none holds it
            // and control returns null.
            if (view.findViewById(id) != null) {
                return view.findViewById(id);
            }
        }
        return null;
    }

    @Test
    public void overlayIsShownUntilAnEntryScreenEnds() {
        startFloat();
        assertEquals(View.VISIBLE, control(R.id.btnFloatShot).getVisibility());
        // Building and destroying LinkActivity plays an entry screen ending, which must ask for
        // Service1 to stop.
        Robolectric.buildActivity(LinkActivity.class).setup().destroy();
        assertEquals(Service1.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop request, so onDestroy is run here by hand before
        // checking that the overlay is gone.
        service.destroy();
        assertNull(control(R.id.btnFloatShot));
    }

    @Test
    public void cameraAndPicturesControlsReachTheFrontScreen() {
        startFloat();
        click(control(R.id.btnFloatPhoto));
        // The floating camera button makes the selector itself start the camera with request code
        // 1.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, TransferTest.request(selector, 1).intent.getAction());
        click(control(R.id.btnFloatPic));
        // request throws if no request with code 233, the picker's code, was started, so this call
        // is itself the assertion.
        TransferTest.request(selector, 233);
    }

    @Test
    public void screenshotIsSavedPreviewedAndSent() throws Exception {
        Loopback loopback = new Loopback("MyPC");
        try {
            ClientSocketUtils.getInstance().connectTcpServer("127.0.0.1", loopback.receiver.getTcpPort(), "MyPC", null);
            startFloat();
            click(control(R.id.btnFloatShot));

            // the screen's part: one frame on the surface the service gave its virtual display
            Field field = Service1.class.getDeclaredField("mVirtualDisplay");
            field.setAccessible(true);
            VirtualDisplay display = (VirtualDisplay) field.get(service.get());
            // Drawing through lockHardwareCanvas needs real rendering, hence GraphicsMode NATIVE
            // on the class; the service's screenshot comes from this one frame.
            Canvas canvas = display.getSurface().lockHardwareCanvas();
            // rgb(30, 120, 200) is 0x1E78C8 (30 = 0x1E, 120 = 0x78, 200 = 0xC8), the value checked
            // at the centre pixel below.
            canvas.drawColor(Color.rgb(30, 120, 200));
            display.getSurface().unlockCanvasAndPost(canvas);

            waitFor("the screenshot at the receiver", () -> loopback.received.list().length == 1);
            File[] shots = new File(FileUtil.getScreenShotDir()).listFiles();
            assertEquals(1, shots.length);
            assertTrue(shots[0].getName().endsWith(".png"));
            BufferedImage saved = ImageIO.read(shots[0]);
            // getRGB returns ARGB; masking with 0xFFFFFF drops the alpha byte so only the drawn
            // colour is compared.
            assertEquals(0x1E78C8, saved.getRGB(saved.getWidth() / 2, saved.getHeight() / 2) & 0xFFFFFF);
            // The received bytes must equal the saved PNG, so the file goes out as saved, not
            // re-encoded.
            assertArrayEquals(Files.readAllBytes(shots[0].toPath()),
                    Files.readAllBytes(loopback.received.listFiles()[0].toPath()));
            ImageView preview = selector.findViewById(R.id.ivSendPic);
            waitFor("the preview", () -> preview.getDrawable() instanceof GlideBitmapDrawable);
        } finally {
            loopback.close();
        }
    }
}
