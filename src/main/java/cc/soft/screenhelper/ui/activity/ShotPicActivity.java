/*
 * Shows one picture and sends it, or pictures picked elsewhere, to the connected host through the
 * ClientSocketUtils singleton. The picture path comes from the launching Intent, from a
 * Screen_Pic_Success event or from a camera result, and changePic draws whichever path is current.
 * Sending first checks that the shared socket is open, then shows a waiting dialog and calls
 * startSendFile from position 0. Progress comes back as Messages on myHandler, which hides the
 * dialog, shows a toast and closes the screen once the host has acknowledged every file.
 */
package cc.soft.screenhelper.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cc.soft.screenhelper.R;
import cc.soft.screenhelper.ScreenHelperApp;
import cc.soft.screenhelper.common.Const;
import cc.soft.screenhelper.common.MessageEvent;
import cc.soft.screenhelper.ui.BaseActivity;
import cc.soft.screenhelper.utils.ClientSocketUtils;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;
import me.iwf.photopicker.utils.ImageCaptureManager;

public class ShotPicActivity extends BaseActivity {
    @Bind(R.id.ivPic)
    ImageView ivPic;
    @Bind(R.id.btnQuit)
    Button btnQuit;
    @Bind(R.id.btnShot)
    Button btnShot;
    @Bind(R.id.llShot)
    LinearLayout llShot;
    private String picPath;
    private String TAG = "****ShotPicActivity";
    /**
     * Created on the activity's thread, so messages posted by socket worker threads and by onEvent
     * are handled there, where the views can be touched.
     */
    private Handler myHandler = new Handler() {
        // 重写消息处理函数
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A screenshot path is shown and sent at once, unlike a camera picture, which
                // waits for btnShot.
                case MessageEvent.Screen_Pic_Success:
                    if (msg.obj != null) {
                        picPath = (String) msg.obj;
                        changePic();
                        startShot(picPath);
                    }
                    break;
                case MessageEvent.MESSAGE_SOCKET_FAILED:
                    hideWaiting();
                    showToast("连接已断开,请重新连接主机");
                    break;
                case MessageEvent.MESSAGE_SOCKET_SendSuccess:
                    hideWaiting();
                    showToast("发送成功");
                    finish();
                    break;
                case MessageEvent.MESSAGE_SOCKET_CONNECTED:
                    showWaiting(false);
                    break;
                // Posted by the watchdog in ClientSocketUtils when the files are not all
                // acknowledged in time, which is ten seconds per file.
                case MessageEvent.MESSAGE_Send_File_Time_out:
                    hideWaiting();
                    showToast("图片未发送成功,请重新发送");
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shot_pic_topc_layout);
        ButterKnife.bind(this);
        setTitle("图片");
        initLayout();
        register();
    }

    private void register() {
        getLeftTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initLayout() {
        setLeftDrable(R.drawable.btn_back_selector);
        setLeftTxt("返回");
        // With no extras the screen opens with no picture, and picPath stays null until an event
        // or a camera result sets it.
        if (getIntent() == null || getIntent().getExtras() == null) {
            return;
        }
        picPath = getIntent().getStringExtra(Const.Shot_Pic_Path);
        changePic();
    }

    /**
     * An address starting with http is parsed as is, and any other path is treated as a local
     * file, so /sdcard/a.png becomes a file Uri. A null path leaves the view unchanged. Glide
     * shows a tenth-size thumbnail first and caps the decode at 800 by 800 pixels.
     */
    private void changePic() {
        if (picPath != null) {
            Uri uri;
            if (picPath.startsWith("http")) {
                uri = Uri.parse(picPath);
            } else {
                uri = Uri.fromFile(new File(picPath));
            }
            Glide.with(this).load(uri)
                    .thumbnail(0.1f)
                    .dontAnimate()
                    .dontTransform()
                    .override(800, 800)
                    .placeholder(R.drawable.__picker_ic_photo_black_48dp)
                    .error(R.drawable.__picker_ic_broken_image_black_48dp)
                    .into(ivPic);
        }
    }

    /**
     * Wraps one path in a list and sends it from position 0. If the shared socket is missing or
     * closed, only a toast is shown and nothing is queued.
     */
    private void startShot(String path) {
        if (ClientSocketUtils.getInstance().getmClientSocket() == null || ClientSocketUtils.getInstance().getmClientSocket().isClosed()) {
            showToast("当前连接已断开,请重新连接");
        } else {
            List<String> picList = new ArrayList<>();
            picList.add(path);
            showWaiting(false, "传输中");
            ClientSocketUtils.getInstance().startSendFile(picList, myHandler, 0);
        }
    }

    /**
     * ivPic is bound to this handler but falls to the default branch, so tapping the picture does
     * nothing.
     */
    @OnClick({R.id.ivPic, R.id.btnQuit, R.id.btnShot})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnQuit:
                finish();
                break;
            case R.id.btnShot:
                if (ClientSocketUtils.getInstance().getmClientSocket() == null || ClientSocketUtils.getInstance().getmClientSocket().isClosed()) {
                    showToast("当前连接已断开,请重新连接");
                } else {
                    List<String> picList = new ArrayList<>();
                    // Sends whatever picPath holds at the moment of the tap, so a camera picture
                    // shown by onActivityResult is sent only from here.
                    picList.add(picPath);
                    showWaiting(false, "传输中");
                    ClientSocketUtils.getInstance().startSendFile(picList, myHandler, 0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void showLog(String ss) {
        Log.e(TAG, ss);
    }


    @Override
    protected void onResume() {
        super.onResume();
        ScreenHelperApp.getInstance().setAct(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Screenshot results are forwarded to myHandler rather than handled here, so the picture is
     * drawn and sent on the handler's thread; events with a null obj are dropped.
     */
    @Override
    public void onEvent(MessageEvent event) {
        showLog("onEvent");
        switch (event.EventType) {
            case MessageEvent.Screen_Pic_Success:// 获取截图事件
                showLog("Screen_Pic_Success");
                if (event.obj != null) {
                    myHandler.obtainMessage(MessageEvent.Screen_Pic_Success, event.obj).sendToTarget();
                }
                break;
            case MessageEvent.MESSAGE_FLOAT_PHOTO:// 悬浮窗口拍照
                showLog("MESSAGE_FLOAT_PHOTO");
                takePhoto();
                break;
            case MessageEvent.MESSAGE_FLOAT_PIC:// 悬浮窗口选择图片
                showLog("MESSAGE_FLOAT_PIC");
                selectPhoto();
                break;
        }
    }

    /**
     * Sends every photo returned by the picker in one batch, so the watchdog in startSendFile
     * allows ten seconds per photo. photos must not be null, since its size is logged first.
     */
    private void sendMultiPic(List<String> photos) {
        showLog("sendMultiPic photos=" + photos.size());
        if (ClientSocketUtils.getInstance().getmClientSocket() == null || ClientSocketUtils.getInstance().getmClientSocket().isClosed()) {
            showToast("当前连接已断开,请重新连接");
        } else {
            showWaiting(false, "传输中");
            ClientSocketUtils.getInstance().startSendFile(photos, myHandler, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String permission) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1: 拍照返回, 233/666: 选择或预览图片返回
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (captureManager == null) {
                captureManager = new ImageCaptureManager(this);
            }

            captureManager.galleryAddPic();
            // A camera picture is only shown, not sent: the file at photoPath must be non-empty,
            // otherwise an error toast is shown and picPath keeps its earlier value.
            File file = new File(photoPath);
            if (file.length() <= 0) {
                showToast("图片出错");
            } else {
                picPath = photoPath;
                changePic();
            }
        } else if (resultCode == RESULT_OK && (requestCode == PhotoPicker.REQUEST_CODE || requestCode == 666) && data != null) {
            // Picker and preview results, PhotoPicker.REQUEST_CODE or 666, send the selected
            // photos straight away without showing them.
            List<String> photos = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);
            sendMultiPic(photos);
        }
    }
}
