/*
 * Lets the user send pictures to the peer on the shared client socket, picked through the two
 * option rows, the float events or the cached preview. Setup shows the connection state, then on
 * Lollipop and later checks the overlay permission (Marshmallow and later) and asks for
 * screen-capture consent. The consent is kept in FloatEntityData before Service1 is started. Sends
 * from taps, onEvent and activity results all end in startSendFile with myHandler, whose messages
 * close the waiting dialog, report the outcome and refresh the preview.
 */
package cc.soft.screenhelper.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cc.soft.screenhelper.R;
import cc.soft.screenhelper.ScreenHelperApp;
import cc.soft.screenhelper.common.Const;
import cc.soft.screenhelper.common.MessageEvent;
import cc.soft.screenhelper.compoment.Service1;
import cc.soft.screenhelper.file.FileUtil;
import cc.soft.screenhelper.ui.BaseActivity;
import cc.soft.screenhelper.utils.ClientSocketUtils;
import cc.soft.screenhelper.utils.FloatEntityData;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;
import me.iwf.photopicker.utils.ImageCaptureManager;
import me.iwf.photopicker.utils.PermissionsUtils;

public class ScreenSelectorActivity extends BaseActivity {

    @Bind(R.id.llScreenShot)
    LinearLayout llScreenShot;

    @Bind(R.id.tvDevice)
    TextView tvDevice;

    @Bind(R.id.llPic)
    LinearLayout llPic;

    @Bind(R.id.ivSendPic)
    ImageView ivSendPic;

    @Bind(R.id.llCachePic)
    LinearLayout llCachePic;

    @Bind(R.id.ivPhoto)
    ImageView ivPhoto;

    /**
     * Path of the picture shown in ivSendPic. It is null until updateCache finds a file or the
     * handler receives a Screen_Pic_Success path, and a preview tap passes it to startShotAct.
     */
    private String latestFilePath;
    private String TAG = "****ScreenSelectorActivity";
    /**
     * Request code of the overlay settings page; onActivityResult tests for it before any other
     * code.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_selector_layout);
        setToolBar();
        // Binding must come before initLayout, which writes tvDevice and may show or hide
        // llCachePic.
        ButterKnife.bind(this);
        setTitle("传送图片");
        initLayout();
        register();
    }

    @Override
    protected void showLog(String ss) {
        Log.e(TAG, ss);
    }

    private void register() {
        // The toolbar's left text works as the back control and closes this screen.
        getLeftTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The link counts as up only when the shared socket exists and is not closed. A connected peer
     * with no name shows just the label.
     */
    private void updateDeviceState() {
        if (ClientSocketUtils.getInstance().getmClientSocket() != null && !ClientSocketUtils
                .getInstance().getmClientSocket().isClosed()) {
            tvDevice.setText("当前连接设备:" + (ClientSocketUtils.getInstance().getName() == null ? "" :
                    ClientSocketUtils.getInstance().getName()));
        } else {
            tvDevice.setText("当前连接已断开");
        }
    }

    private void initLayout() {
        updateDeviceState();
        setLeftDrable(R.drawable.btn_back_selector);
        setLeftTxt("返回");
        // Nothing is requested below Lollipop. From Lollipop on, requestWriteSettings leads to the
        // overlay check and then to screen-capture consent.
        if (isSdkAllow()) {
            requestWriteSettings();
        }
        captureManager = new ImageCaptureManager(this);
        // Cached pictures are listed only with write storage permission; otherwise updateCache
        // runs from onRequestPermissionsResult once that permission is granted.
        if (PermissionsUtils.checkWriteStoragePermission(this)) {
            updateCache();
        }
    }

    private void updateCache() {
        // When the screenshot path is empty or is not a directory, the cache row keeps whatever
        // visibility it already has.
        if (!FileUtil.getScreenShotDir().equals("")) {
            File file = new File(FileUtil.getScreenShotDir());
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files.length > 0) {
                    llCachePic.setVisibility(View.VISIBLE);
                    // The newest file becomes the preview and the target of the ivSendPic tap.
                    // listFiles has no order, so the files are sorted by time first. An empty
                    // directory hides the cache row.
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File a, File b) {
                            return Long.compare(a.lastModified(), b.lastModified());
                        }
                    });
                    // The sort is oldest first, so the last entry is the newest. Files modified at
                    // 100, 300 and 200 order as 100, 200, 300, and the one at 300 is taken.
                    latestFilePath = files[files.length - 1].getAbsolutePath();
                    Glide.with(ScreenSelectorActivity.this).load(latestFilePath)
                            .into(ivSendPic);
                } else {
                    llCachePic.setVisibility(View.GONE);
                }
            }
        }
    }

    private boolean isSdkAllow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void onEvent(MessageEvent event) {
        showLog("onEvent");
        // Screen_Pic_Success with a path both refreshes the preview through myHandler and sends
        // that picture, while a null path is ignored. The two float events run the same actions as
        // the llScreenShot and llPic taps.
        switch (event.EventType) {
            case MessageEvent.Screen_Pic_Success:
                showLog("Screen_Pic_Success");
                if (event.obj != null) {
                    myHandler.obtainMessage(MessageEvent.Screen_Pic_Success, event.obj).sendToTarget();
                    startShot((String) event.obj);
                }
                break;
            case MessageEvent.MESSAGE_FLOAT_PHOTO:
                showLog("MESSAGE_FLOAT_PHOTO");
                takePhoto();
                break;
            case MessageEvent.MESSAGE_FLOAT_PIC:
                showLog("MESSAGE_FLOAT_PIC");
                selectPhoto();
                break;
            default:
                break;
        }
    }

    private void requestWriteSettings() {
        // Below Marshmallow no overlay permission is needed, so capture consent is asked at once.
        // If the overlay page is opened, onActivityResult goes on with startIntent once the
        // permission is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                showToast("请在设置中开启悬浮窗权限!");
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                //注意这里是 startActivityForResult而不是startActivity
                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            } else {
                startIntent();
            }
        } else {
            startIntent();
        }
    }

    @OnClick({R.id.llScreenShot, R.id.llPic, R.id.ivSendPic})
    public void onClick(View view) {
        // Each of the three ids bound in the view binder has its own action; ivSendPic opens the
        // current preview picture.
        switch (view.getId()) {
            case R.id.llScreenShot:
                takePhoto();
                break;
            case R.id.llPic:
                selectPhoto();
                break;
            case R.id.ivSendPic:
                startShotAct(latestFilePath);
                break;
            default:
                break;
        }
    }

    /**
     * Posting Screen_Pic_Success makes the handler show this path in the preview, and
     * ShotPicActivity opens with the same path. The size log runs after startActivity returns.
     */
    private void startShotAct(String path) {
        showLog("startShotAct path=" + path);
        myHandler.obtainMessage(MessageEvent.Screen_Pic_Success, path).sendToTarget();
        Intent intent = new Intent(this, ShotPicActivity.class);
        intent.putExtra(Const.Shot_Pic_Path, path);
        startActivity(intent);
        getPicSize(path);
    }

    /**
     * Sends one picture as a one-item list. With no open socket only a toast is shown and nothing
     * is sent.
     */
    private void startShot(String path) {
        if (ClientSocketUtils.getInstance().getmClientSocket() != null && !ClientSocketUtils
                .getInstance().getmClientSocket().isClosed()) {
            List<String> picList = new ArrayList<>();
            picList.add(path);
            showWaiting(false, "传输中");
            ClientSocketUtils.getInstance().startSendFile(picList, myHandler, 0);
        } else {
            showToast("当前连接已断开,请重新连接");
        }
    }

    /**
     * All chosen photos go in one startSendFile call under a single waiting dialog, which closes
     * only when a result message reaches myHandler.
     */
    private void sendMultiPic(List<String> photos) {
        showLog("sendMultiPic path=" + photos.size());
        if (ClientSocketUtils.getInstance().getmClientSocket() != null && !ClientSocketUtils.getInstance()
                .getmClientSocket().isClosed()) {
            showWaiting(false, "传输中");
            ClientSocketUtils.getInstance().startSendFile(photos, myHandler, 0);
        } else {
            showToast("当前连接已断开,请重新连接");
        }
    }

    private void getPicSize(String path) {
        File file = new File(path);
        // Kilobytes use integer division: a 1,500-byte file logs 1kb and a 2,560,000-byte file
        // logs 2500kb.
        long fileLength = file.length();
        String s = "****length=" + fileLength + "****" + fileLength / 1024 + "kb";
        BitmapFactory.Options options = new BitmapFactory.Options();

        // A bounds-only decode fills outWidth and outHeight without loading pixels, so the log
        // stays cheap even for large photos.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        String s1 = "****width=" + (options.outWidth) + "****height=" + options.outHeight;
        Log.e("****", "sb=" + (s + s1));
    }

    /**
     * Saved screen-capture consent. A result of 0 with a null intent means none has been given
     * yet, so startIntent asks for it.
     */
    private int result = 0;
    private Intent intent = null;
    private int REQUEST_MEDIA_PROJECTION = 10;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startIntent() {
        // The manager is created lazily and kept, because onActivityResult later hands this same
        // instance to FloatEntityData.
        if (mMediaProjectionManager == null) {
            mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        // With stored consent, Service1 starts straight away. Otherwise the consent screen opens,
        // and onActivityResult starts the service once the user approves.
        if (this.intent != null && result != 0) {
            Intent intent = new Intent(getApplicationContext(), Service1.class);
            startService(intent);
        } else {
            startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first grant result counts. A granted write-storage request reloads the cache
        // row, while an empty or denied result shows the toast whatever the request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PermissionsUtils.REQUEST_EXTERNAL_STORAGE_WRITE_PERMISSION:
                    if (PermissionsUtils.checkWriteStoragePermission(this)) {
                        updateCache();
                    }
                    break;
                default:
                    break;
            }
        } else if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || !isSdkAllow()) {
            Toast.makeText(this, "No read storage permission! Cannot perform the action.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_WRITE_SETTINGS) {
            // 1: photo taken with the camera
            if (requestCode == 1 && resultCode == RESULT_OK) {
                if (captureManager == null) {
                    captureManager = new ImageCaptureManager(this);
                }
                captureManager.galleryAddPic();
                File file = new File(photoPath);
                // A zero length covers both a missing file and an empty capture, so no empty
                // picture is opened in ShotPicActivity.
                if (file.length() <= 0) {
                    showToast("图片出错");
                } else {
                    startShotAct(photoPath);
                }
            } else if (requestCode == REQUEST_MEDIA_PROJECTION) {
                if (resultCode == RESULT_OK && data != null) {
                    if (resultCode != 0) {
                        // The consent is kept in result and intent so the next startIntent skips
                        // the consent screen. It is also stored in FloatEntityData, with the
                        // manager, before Service1 starts.
                        result = resultCode;
                        this.intent = data;
                        FloatEntityData.getInstance().setResult(this.result);
                        FloatEntityData.getInstance().setIntent(this.intent);
                        FloatEntityData.getInstance().setmMediaProjectionManager(mMediaProjectionManager);
                        Intent intent = new Intent(getApplicationContext(), Service1.class);
                        startService(intent);
                    }
                }
            } else if (resultCode == RESULT_OK
                    && (requestCode == PhotoPicker.REQUEST_CODE || requestCode == 666) && data != null) {
                // 233 / 666: photos chosen in the picker or its preview
                ArrayList<String> photos =
                        data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);
                // The picker can return several paths, and all of them go out in one transfer.
                sendMultiPic(photos);
            }
        } else if (Settings.canDrawOverlays(this)) {
            // Back from the overlay settings page with the permission: capture consent comes next.
            startIntent();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hands this activity to the application singleton each time it comes to the front.
        ScreenHelperApp.getInstance().setAct(this);
    }

    /**
     * The handler is created with the activity on the main thread, so its cases run there and may
     * touch views. It takes Screen_Pic_Success posts from this class and is handed to
     * startSendFile for transfer outcomes.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MessageEvent.MESSAGE_SOCKET_SendSuccess:
                    hideWaiting();
                    showToast("图片发送成功");
                    break;
                case MessageEvent.MESSAGE_SOCKET_FAILED:
                    hideWaiting();
                    showToast("连接已断开,请重新连接主机");
                    // After a failure the connection line reads the socket state again.
                    updateDeviceState();
                    break;
                case MessageEvent.Screen_Pic_Success:
                    if (msg.obj != null) {
                        String picPath = (String) msg.obj;
                        if (picPath != null) {
                            // A path that arrives while the cache row is hidden makes the row
                            // visible, so the first picture taken with an empty cache still gets a
                            // preview.
                            if (llCachePic.getVisibility() == View.GONE) {
                                llCachePic.setVisibility(View.VISIBLE);
                            }
                            // The newest path replaces the preview, so a later ivSendPic tap opens
                            // this picture and not the one updateCache found.
                            latestFilePath = picPath;
                            Glide.with(ScreenSelectorActivity.this).load(latestFilePath)
                                    .into(ivSendPic);
                        }
                    }
                    break;
                case MessageEvent.MESSAGE_SOCKET_CONNECTED:
                    showWaiting(false);
                    break;
                case MessageEvent.MESSAGE_Send_File_Time_out:
                    hideWaiting();
                    showToast("图片未发送成功,请重新发送");
                    break;
                default:
                    break;
            }
        }
    };
}
