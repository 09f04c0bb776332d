/*
 * Finds devices on the network by UDP broadcast, lists them, connects to a chosen one over TCP,
 * and sends pictures to the connected device. On creation it tries to reconnect to the device
 * saved in settings after a one-second delay. UDP replies, socket results and log lines all reach
 * the single handler on the main thread, which updates deviceList, the search button label and
 * isSearch. Pictures from capture, the picker or onEvent go out through the shared
 * ClientSocketUtils connection, and destroying the activity stops Service1, closes the client
 * socket and ends the process.
 */
package cc.soft.screenhelper.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cc.soft.screenhelper.R;
import cc.soft.screenhelper.ScreenHelperApp;
import cc.soft.screenhelper.adapter.LinkAdapter;
import cc.soft.screenhelper.bean.HostEntity;
import cc.soft.screenhelper.common.Const;
import cc.soft.screenhelper.common.ExitAppHelper;
import cc.soft.screenhelper.common.MessageEvent;
import cc.soft.screenhelper.common.Setting;
import cc.soft.screenhelper.compoment.Service1;
import cc.soft.screenhelper.ui.BaseActivity;
import cc.soft.screenhelper.utils.ClientSocketUtils;
import cc.soft.screenhelper.utils.CommonUils;
import cc.soft.screenhelper.utils.PortTestUtils;
import cc.soft.screenhelper.utils.UdpSocketUtils;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;
import me.iwf.photopicker.utils.ImageCaptureManager;

public class LinkActivity extends BaseActivity implements LinkAdapter.LinkCallBack {
    @Bind(R.id.btnSearch)
    Button btnSearch;
    @Bind(R.id.lvContent)
    ListView lvContent;
    @Bind(R.id.tvLog)
    TextView tvLog;

    private LinkAdapter adapter;
    /**
     * Shared with LinkAdapter; only the handler's UDP branch adds to it, and it skips entries
     * whose ip is already listed.
     */
    private List<HostEntity> deviceList = new ArrayList<>();
    private ExitAppHelper exitAppHelper; //退出App的Helper
    private PortTestUtils portTestUtils;//端口检测

    private String TAG = "****LinkActivity";
    /**
     * True while a UDP search runs; onClick toggles on it, and the timeout, connected and
     * already-connected branches reset it to false.
     */
    private boolean isSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_layout);

        setToolBar();
        ButterKnife.bind(this);
        setTitle("连接设备");

        initLayout();
        register();
    }

    @Override
    protected void showLog(String log) {
        // Besides logging to logcat, posts the line to handler so tvLog is appended on the main
        // thread even when showLog runs on a worker thread.
        Log.e(TAG, log);
        handler.obtainMessage(MessageEvent.MESSAGE_Log, log).sendToTarget();
    }

    private void register() {

    }

    private void initLayout() {
        exitAppHelper = new ExitAppHelper();
        portTestUtils = new PortTestUtils();
        adapter = new LinkAdapter(LinkActivity.this, deviceList);
        lvContent.setAdapter(adapter);
        //进软件时连接上次缓存的设备

        String device = Setting.getNormalValue(Setting.DeviceEntity_Cache, "");
        // A saved device means a previous connection, so the button offers a fresh search and a
        // reconnect is attempted.
        if (!TextUtils.isEmpty(device)) {
            btnSearch.setText("重新搜索");
            Gson gson = new Gson();
            final HostEntity entity = gson.fromJson(device, HostEntity.class);
            if (entity != null && entity.getIp() != null) {
                showWaiting(false);
                // The reconnect waits one second on the main thread, then runs connectTcpServer on
                // a new thread; the result comes back through handler.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ClientSocketUtils.getInstance().connectTcpServer(entity.getIp(), entity.getPort(), entity.getClassName(), handler);
                            }
                        }).start();
                    }
                }, 1000);
            }
        } else {
            btnSearch.setText("搜索");
        }


        portTestUtils.setTestListener(LinkActivity.this, getTitleView());
    }

    @OnClick(R.id.btnSearch)
    public void onClick() {
        // The same button starts and cancels a search. While searching, a click closes the UDP
        // socket and restores the label; otherwise it starts a broadcast whose callbacks are
        // forwarded to handler as messages.
        if (isSearch) {
            hideWaiting();
            btnSearch.setText("重新搜索");
            isSearch = false;
            UdpSocketUtils.getInstance().closeSocket();
        } else {
            showWaiting(false);
            btnSearch.setText("取消搜索");
            isSearch = true;
            UdpSocketUtils.getInstance().startUdpCast(new UdpSocketUtils.UdpCastCallBack() {
                @Override
                public void callBack(String msg) {
                    // A null reply only dismisses the waiting indicator; a non-null reply is
                    // queued for parsing on the main thread.
                    hideWaiting();
                    if (msg != null) {
                        handler.obtainMessage(MessageEvent.MESSAGE_UDP_CallBack, msg).sendToTarget();
                    }
                }

                @Override
                public void timeOut() {
                    handler.obtainMessage(MessageEvent.MESSAGE_UDP_Search_Time_out, null).sendToTarget();
                }
            }, handler);
        }
    }

    @Override
    public void onEvent(MessageEvent event) {
        // Log events are appended to tvLog, and screenshot paths go to startShot; the two float
        // events start taking or choosing a picture.
        switch (event.EventType) {
            case MessageEvent.MESSAGE_Log:
                handler.obtainMessage(MessageEvent.MESSAGE_Log, event.obj).sendToTarget();
                break;
            case MessageEvent.MESSAGE_FLOAT_PHOTO:
                takePhoto();
                break;
            case MessageEvent.MESSAGE_FLOAT_PIC:
                selectPhoto();
                break;
            case MessageEvent.Screen_Pic_Success:
                if (event.obj != null) {
                    String path = (String) event.obj;
                    startShot(path);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity with the application object each time it returns to the
        // foreground, and redraws the list rows.
        ScreenHelperApp.getInstance().setAct(LinkActivity.this);
        adapter.notifyDataSetChanged();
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
        // Request code 1 is the capture result: the picture is added to the gallery and opened in
        // ShotPicActivity unless the file at photoPath has length 0, as File.length reports for a
        // missing file. Picker results (PhotoPicker.REQUEST_CODE or 666) send all selected paths
        // in one call.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (captureManager == null) {
                captureManager = new ImageCaptureManager(LinkActivity.this);
            }
            captureManager.galleryAddPic();
            File f = new File(photoPath);
            if (f.length() <= 0) {
                showToast("图片出错");
                return;
            }
            startShotAct(photoPath);
        } else if (resultCode == Activity.RESULT_OK && (requestCode == PhotoPicker.REQUEST_CODE || requestCode == 666) && data != null) {
            List<String> photos = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);
            sendMultiPic(photos);
        }
    }

    /**
     * Opens ShotPicActivity with the picture path in the Const.Shot_Pic_Path extra.
     */
    private void startShotAct(String path) {
        handler.obtainMessage(MessageEvent.Screen_Pic_Success, path).sendToTarget();
        Intent intent = new Intent(LinkActivity.this, ShotPicActivity.class);
        intent.putExtra(Const.Shot_Pic_Path, path);
        startActivity(intent);
    }

    private void startShot(String path) {
        // Sending needs an open client socket. The single path is wrapped in a list so it uses the
        // same startSendFile call as multi-picture sends, with the outcome arriving on handler as
        // SendSuccess or Send_File_Time_out.
        if (ClientSocketUtils.getInstance().getmClientSocket() == null || ClientSocketUtils.getInstance().getmClientSocket().isClosed()) {
            showToast("当前连接已断开,请重新连接");
        } else {
            List<String> photos = new ArrayList<>();
            photos.add(path);
            showWaiting(false, "传输中");
            ClientSocketUtils.getInstance().startSendFile(photos, handler, 0);
        }
    }

    private void sendMultiPic(List<String> photos) {
        // The logged number after path= is the count of selected paths, not a path.
        showLog("sendMultiPic path=" + photos.size());
        if (ClientSocketUtils.getInstance().getmClientSocket() == null || ClientSocketUtils.getInstance().getmClientSocket().isClosed()) {
            showToast("当前连接已断开,请重新连接");
        } else {
            showWaiting(false, "传输中");
            ClientSocketUtils.getInstance().startSendFile(photos, handler, 0);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MessageEvent.MESSAGE_Log://日志
                    if (msg != null && msg.obj != null) {
                        // Each log entry is appended below the existing text with a separator
                        // line, keeping all earlier entries.
                        String old = tvLog.getText().toString();
                        String newS = String.valueOf(msg.obj);
                        tvLog.setText(old + "\n**************************************\n" + newS);
                    }
                    break;
                case MessageEvent.MESSAGE_UDP_Search_Time_out://UDP搜索超时
                    hideWaiting();
                    showLog("MESSAGE_UDP_Search_Time_out");
                    btnSearch.setText("重新搜索");
                    isSearch = false;
                    UdpSocketUtils.getInstance().closeSocket();

                    // The not-found toast appears only when the list is still empty at timeout, so
                    // devices kept from an earlier search suppress it.
                    if (deviceList == null || deviceList.size() == 0) {
                        showToast("找不到设备,请检查网络情况..");
                    }
                    break;
                case MessageEvent.MESSAGE_UDP_CallBack://UDP搜索到设备
                    if (msg != null && msg.obj != null) {
                        Gson gson = new Gson();
                        try {
                            // Each reply is expected to be a JSON HostEntity; a parse failure is
                            // logged through showLog instead of propagating.
                            HostEntity entity = gson.fromJson((String) msg.obj, HostEntity.class);
                            if (entity != null && entity.getIp() != null) {
                                boolean isShould = false;
                                // A device without a name is labelled by its ip.
                                if (TextUtils.isEmpty(entity.getClassName())) {
                                    entity.setClassName(entity.getIp());
                                }

                                // Duplicate check by ip: a reply whose ip equals any listed
                                // entry's ip is dropped, so repeated answers from one device
                                // produce a single row.
                                for (int i = 0; i < deviceList.size(); i++) {
                                    if (deviceList != null && deviceList.get(i) != null && deviceList.get(i).getIp() != null) {
                                        if (deviceList.get(i).getIp().equals(entity.getIp())) {
                                            isShould = true;
                                            break;
                                        }
                                    }
                                }
                                if (!isShould) {
                                    deviceList.add(entity);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {
                            showLog("callBack  Exception " + e.getMessage());
                        }
                    }
                    break;
                case MessageEvent.MESSAGE_SOCKET_FAILED://连接失败
                    hideWaiting();
                    adapter.notifyDataSetChanged();
                    showToast("连接失败,请检查ip地址是否正确");
                    break;
                case MessageEvent.MESSAGE_SOCKET_SendSuccess:
                    hideWaiting();
                    showToast("图片发送成功");
                    break;
                case MessageEvent.MESSAGE_Send_File_Time_out:
                    hideWaiting();
                    showToast("图片未发送成功,请重新发送");
                    break;
                case MessageEvent.MESSAGE_SOCKET_CONNECTED://连接成功
                    hideWaiting();
                    // On connect, saves ip, port and the entity as the cached device, ends any
                    // running search, and opens ScreenSelectorActivity.
                    final HostEntity entity = (HostEntity) msg.obj;
                    Setting.setNormalValue(Setting.DeviceIP_Cache, entity.getIp());
                    Setting.setNormalValue(Setting.Deviceport_Cache, entity.getPort() + "");
                    CommonUils.setDeviceToCache(entity, LinkActivity.this);
                    adapter.notifyDataSetChanged();
                    btnSearch.setText("重新搜索");
                    isSearch = false;
                    UdpSocketUtils.getInstance().closeSocket();
                    startActivity(new Intent(LinkActivity.this, ScreenSelectorActivity.class));
                    break;
                // When already connected, does the same search reset and navigation as a new
                // connection, but writes nothing to settings.
                case MessageEvent.MESSAGE_SOCKET_ALREADYCONNECT:
                    hideWaiting();
                    adapter.notifyDataSetChanged();
                    btnSearch.setText("重新搜索");
                    isSearch = false;
                    UdpSocketUtils.getInstance().closeSocket();
                    startActivity(new Intent(LinkActivity.this, ScreenSelectorActivity.class));
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        hideWaiting();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Leaving this activity stops Service1 and closes the client socket before ending the
        // app's process.
        Intent intent = new Intent(getApplicationContext(), Service1.class);
        stopService(intent);

        ClientSocketUtils.getInstance().closeSocket();
        android.os.Process.killProcess(android.os.Process.myPid());
        UdpSocketUtils.getInstance().closeSocket();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On the back key, exitAppHelper decides whether this press exits; finish then leads to
        // onDestroy, which ends the process. In both cases false is returned without calling
        // super, so the default back handling in onKeyUp does not run.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (exitAppHelper.isNeedExitOnBackKey(this)) {//退出软件
                finish();
            }
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Callback from LinkAdapter with the tapped row. It does nothing while the list is empty;
     * otherwise it stops any UDP search and connects on a worker thread, with the result arriving
     * on handler.
     */
    @Override
    public void linkListener(final int position) {
        if (deviceList != null && deviceList.size() > 0) {
            showWaiting(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final HostEntity entity = deviceList.get(position);
                    if (entity != null && entity.getIp() != null) {
                        UdpSocketUtils.getInstance().closeSocket();
                        ClientSocketUtils.getInstance().connectTcpServer(entity.getIp(), entity.getPort(), entity.getClassName(), handler);
                    }
                }
            }).start();
        }
    }
}
