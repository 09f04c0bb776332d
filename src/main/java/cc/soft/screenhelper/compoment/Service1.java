/*
 * Puts a small window with three buttons on top of whatever is on screen. Two of the buttons only
 * forward a MessageEvent. The screenshot button runs startCapture, and that needs the capture
 * grant to be stored in FloatEntityData first. The MediaProjection is built on the first shot and
 * kept for later ones. Each shot builds its own ImageReader and VirtualDisplay, and stopCapture
 * tears both down once the first frame has been copied. The frame and stop callbacks are both
 * posted to handler, so they run one after the other and never at the same time.
 */
package cc.soft.screenhelper.compoment;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import cc.soft.screenhelper.R;
import cc.soft.screenhelper.ScreenHelperApp;
import cc.soft.screenhelper.common.MessageEvent;
import cc.soft.screenhelper.file.FileUtil;
import cc.soft.screenhelper.utils.FloatEntityData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 悬浮窗服务. The floating window offers screenshot, camera and pictures. A screenshot is one
 * frame of the screen, taken through the capture grant in FloatEntityData and saved as a PNG in
 * the screenshot folder; every control hands its MessageEvent to the screen in front through
 * ScreenHelperApp.FloatCallBack, on the main thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Service1 extends Service {
    private final String TAG = "****Service1";
    private WindowManager windowManager;
    private View floatView;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;
    /**
     * Made in onCreate. The image listener and the projection's stop callback are both posted to
     * it, so their work on mVirtualDisplay and mImageReader never overlaps.
     */
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so returning null offers no binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        floatView = LayoutInflater.from(this).inflate(R.layout.float_layout, null);
        floatView.findViewById(R.id.btnFloatShot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCapture();
            }
        });
        floatView.findViewById(R.id.btnFloatPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenHelperApp.getInstance().FloatCallBack(new MessageEvent(MessageEvent.MESSAGE_FLOAT_PHOTO, null));
            }
        });
        floatView.findViewById(R.id.btnFloatPic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenHelperApp.getInstance().FloatCallBack(new MessageEvent(MessageEvent.MESSAGE_FLOAT_PIC, null));
            }
        });

        // TYPE_APPLICATION_OVERLAY is the overlay type allowed from Android O on, and TYPE_PHONE
        // is the one used before it. FLAG_NOT_FOCUSABLE keeps key input, back included, going to
        // the screen underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With LEFT|TOP and x and y left at 0, the window sits in the top-left corner.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        windowManager.addView(floatView, params);
    }

    /**
     * Mirrors the screen into an ImageReader; the first frame that arrives is saved.
     */
    private void startCapture() {
        // Only the first shot builds the projection from the stored grant. Later shots reuse it
        // until the system stops it.
        if (mMediaProjection == null) {
            FloatEntityData data = FloatEntityData.getInstance();
            mMediaProjection = data.getmMediaProjectionManager().getMediaProjection(data.getResult(), data.getIntent());
            // the system may end the capture at any time: its virtual display goes with it
            mMediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopCapture();
                    // Clearing the field makes the next shot build a fresh projection from
                    // FloatEntityData's grant.
                    mMediaProjection = null;
                }
            }, handler);
        }
        // The capture is sized to the display in pixels, so the saved PNG has the screen's
        // resolution.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // 截屏时隐藏悬浮窗
        floatView.setVisibility(View.INVISIBLE);
        // RGBA_8888 gives four bytes per pixel, which is the layout the ARGB_8888 bitmap below
        // copies byte for byte. Up to two frames may wait in the reader.
        mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // A null means no frame is ready, and then nothing else is done.
                Image image = reader.acquireNextImage();
                if (image == null) {
                    return;
                }
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                int pixelStride = plane.getPixelStride();
                // Rows in the buffer can be longer than width pixels. Example: width 1080, pixel
                // stride 4 and row stride 4352 give 4352 - 4320 = 32 bytes of padding, which is 8
                // extra pixels. The bitmap is then 1088 wide, and the createBitmap call in
                // savePic's argument crops it back to 1080.
                int rowPadding = plane.getRowStride() - pixelStride * width;
                Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                // The image is closed and the capture torn down before saving, so only this first
                // frame is used and the display stops mirroring.
                image.close();
                stopCapture();
                // The float window is shown again only after the frame has been copied, so it does
                // not appear in the picture.
                floatView.setVisibility(View.VISIBLE);
                savePic(Bitmap.createBitmap(bitmap, 0, 0, width, height));
            }
        }, handler);
        // Frames start flowing to the reader's surface only from here, after the listener is in
        // place. AUTO_MIRROR makes the virtual display copy the default screen.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen-shot", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
    }

    private void savePic(Bitmap bitmap) {
        // The file is named by the time to the second. A second shot within the same second opens
        // the same path, and FileOutputStream replaces the earlier file.
        String path = FileUtil.getScreenShotDir() + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".png";
        // try-with-resources closes the stream on both paths. On an IOException the success event
        // is not sent.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "savePic IOException e=" + e.getMessage());
            return;
        }
        ScreenHelperApp.getInstance().FloatCallBack(new MessageEvent(MessageEvent.Screen_Pic_Success, path));
    }

    /**
     * Each step is skipped when its field is already null, so calling this twice, or before any
     * shot, does nothing. The listener is removed before close, so the reader stops calling back
     * before it is closed.
     */
    private void stopCapture() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mImageReader != null) {
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
            mImageReader = null;
        }
    }

    @Override
    public void onDestroy() {
        // The order is: the per-shot objects first, then the projection, then the window added in
        // onCreate.
        stopCapture();
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        windowManager.removeView(floatView);
        super.onDestroy();
    }
}
