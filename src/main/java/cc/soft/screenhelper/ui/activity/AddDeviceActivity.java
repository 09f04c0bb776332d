/*
 * A screen where the user enters an IPv4 address in four octet fields, plus a port, and connects
 * to a host over TCP. register wires the octet fields so that focus moves forward after three
 * characters or on the Next action, and moves back after delete in an empty field. On Add, a
 * background thread resolves a host name and calls ClientSocketUtils.connectTcpServer with
 * handler. handler's messages arrive on the main thread, where it hides the spinner, caches the
 * host, IP and port, and opens ScreenSelectorActivity. Destroying this activity stops Service1,
 * closes the socket and kills the process.
 */
package cc.soft.screenhelper.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cc.soft.screenhelper.R;
import cc.soft.screenhelper.bean.HostEntity;
import cc.soft.screenhelper.common.Const;
import cc.soft.screenhelper.common.ExitAppHelper;
import cc.soft.screenhelper.common.MessageEvent;
import cc.soft.screenhelper.common.Setting;
import cc.soft.screenhelper.compoment.Service1;
import cc.soft.screenhelper.ui.BaseActivity;
import cc.soft.screenhelper.utils.ClientSocketUtils;
import cc.soft.screenhelper.utils.CommonUils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AddDeviceActivity extends BaseActivity {
    @Bind(R.id.tvName)
    TextView tvName;
    @Bind(R.id.etFirst)
    EditText etFirst;
    @Bind(R.id.etSecond)
    EditText etSecond;
    @Bind(R.id.etThird)
    EditText etThird;
    @Bind(R.id.etFour)
    EditText etFour;
    @Bind(R.id.etPort)
    EditText etPort;
    @Bind(R.id.btnAdd)
    Button btnAdd;
    @Bind(R.id.tvHadLink)
    TextView tvHadLink;

    /**
     * Counts delete-key releases in an empty field and is shared by all four fields. It starts at
     * -1: the first release takes it to 0, the second to 1, which moves focus back and resets it
     * to -1.
     */
    private int delectCount = -1;

    /**
     * ip, port and name are set on the main thread in onClick and read by the connect thread that
     * onClick starts.
     */
    private String ip;
    private String port;
    /**
     * Set by the connect thread to the resolved host name, or to ip when resolution fails.
     */
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_layout);
        setToolBar();
        // Binding must follow setContentView so the views exist. It must also come before
        // initLayout and register, which use the bound fields.
        ButterKnife.bind(this);
        setTitle("连接设备");
        initLayout();
        register();
    }

    /**
     * Created in initLayout; onKeyUp asks it whether back should exit.
     */
    private ExitAppHelper exitAppHelper;


    private void register() {
        // Index j fixes each field's neighbours: the next field is j+1 for fields 0 to 2, and the
        // previous field is j-1 for fields 1 to 3.
        final EditText[] mArray = {etFirst, etSecond, etThird, etFour};
        for (int i = 0; i < mArray.length; i++) {
            final int j = i;
            mArray[j].setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        if (j == 0 || j == 1 || j == 2) {
                            mArray[j + 1].setFocusable(true);
                            mArray[j + 1].setFocusableInTouchMode(true);
                            mArray[j + 1].requestFocus();
                        }
                    }
                    // Returning false leaves the Next action unconsumed, so the default IME
                    // handling still runs.
                    return false;
                }
            });

            mArray[j].setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of delete counts, so one press is counted once.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
                        if (j == 1 || j == 2 || j == 3) {
                            // Example: with the third field empty, the first delete release takes
                            // delectCount from -1 to 0. The second takes it to 1, moves focus to
                            // the second field with the cursor at the end of its text, and resets
                            // the count.
                            if (TextUtils.isEmpty(mArray[j].getText())) {
                                delectCount++;
                                if (delectCount == 1) {
                                    mArray[j - 1].setFocusable(true);
                                    mArray[j - 1].setFocusableInTouchMode(true);
                                    mArray[j - 1].requestFocus();
                                    mArray[j - 1].setSelection(mArray[j - 1].getText().toString().length());
                                    delectCount = -1;
                                }
                            }
                        }
                    }

                    return false;
                }
            });

            mArray[j].addTextChangedListener(new TextWatcher() {
                private CharSequence temp;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Keeps the new text for afterTextChanged, which the framework calls after
                    // this.
                    temp = s;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Reaching exactly three characters jumps forward; for example, typing "192"
                    // in the first field moves focus to the second. The fourth field never jumps,
                    // and text that skips past length 3 does not jump either.
                    if (temp.length() == 3) {
                        if (j == 0 || j == 1 || j == 2) {
                            mArray[j + 1].setFocusable(true);
                            mArray[j + 1].setFocusableInTouchMode(true);
                            mArray[j + 1].requestFocus();
                        }
                    }
                }
            });

        }
    }

    private void initLayout() {
        tvName.setText("您的设备名为:安卓-" + Build.MODEL);
        exitAppHelper = new ExitAppHelper();

        // The link to cached devices shows only when the device cache string is non-empty.
        String device = Setting.getNormalValue(Setting.Device_Cache, "");
        if (device == null || device.equals("")) {
            tvHadLink.setVisibility(View.GONE);
        } else {
            tvHadLink.setVisibility(View.VISIBLE);
        }

        // setFlags replaces the paint's whole flag set with underline alone, so antialiasing has
        // to be turned on again on the next line.
        tvHadLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tvHadLink.getPaint().setAntiAlias(true);//抗锯齿


        String ipCache = Setting.getNormalValue(Setting.DeviceIP_Cache, "");
        String port = Setting.getNormalValue(Setting.Deviceport_Cache, "");
        if (port != null && !port.equals("")) {//输入端口
            etPort.setText(port);
        }

        if (ipCache != null && !ipCache.equals("")) {
            String[] ips = ipCache.split("\\.");
            if (ips.length > 0) {
                if (ips.length == 4) {
                    etFirst.setText(ips[0]);
                    etSecond.setText(ips[1]);
                    etThird.setText(ips[2]);
                    etFour.setText(ips[3]);
                }
            }
        }
        hideKeyBoard();
    }

    @Override
    public void onEvent(MessageEvent messageEvent) {
        // Acts only on Screen_Pic_Success with a non-null obj, which must be a String or the cast
        // throws.
        switch (messageEvent.EventType) {
            case MessageEvent.Screen_Pic_Success:
                if (messageEvent.obj != null) {
                    startShotAct((String) messageEvent.obj);
                }
                break;
            default:
                break;
        }
    }

    // 跳转到截屏界面
    private void startShotAct(String path) {
        Intent it = new Intent(this, ShotPicActivity.class);
        // ShotPicActivity receives the screenshot path under Const.Shot_Pic_Path.
        it.putExtra(Const.Shot_Pic_Path, path);
        startActivity(it);
    }


    @Override
    protected void onDestroy() {
        // super runs first and unregisters from EventBus. Then Service1 is stopped, the shared
        // client socket is closed, and killProcess ends the whole process, taking any other
        // activity in it along.
        super.onDestroy();

        Intent intent = new Intent(getApplicationContext(), Service1.class);
        stopService(intent);
        ClientSocketUtils.getInstance().closeSocket();

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean flag = false;
        // The switch uses the event's own key code. Back returns false even after finishing, and
        // it finishes only when ExitAppHelper allows. Because back never reaches
        // BaseActivity.onKeyUp, that class's finish-on-back is bypassed; every other key goes to
        // it.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK: {
                if (exitAppHelper.isNeedExitOnBackKey(this)) {
                    finish();
                }
            }
            break;

            default:
                flag = super.onKeyUp(keyCode, event);
        }
        return flag;
    }

    @OnClick({R.id.btnAdd, R.id.tvHadLink})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAdd:
                if (TextUtils.isEmpty(etFirst.getText()) || TextUtils.isEmpty(etSecond.getText())
                        || TextUtils.isEmpty(etThird.getText())
                        || TextUtils.isEmpty(etFour.getText())) {
                    showToast("请填写IP地址");
                } else {
                    if (TextUtils.isEmpty(etPort.getText())) {
                        showToast("请填写端口号");
                    } else {
                        ip = etFirst
                                .getText()
                                .toString()
                                + "."
                                + etSecond.getText()
                                .toString()
                                + "."
                                + etThird
                                .getText()
                                .toString()
                                + "."
                                + etFour
                                .getText()
                                .toString();
                        port = etPort.getText().toString();
                        // Shows a spinner that cannot be cancelled. It stays until a handler
                        // message or onPause hides it.
                        showWaiting(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // getByName does no lookup for a dotted address. getHostName
                                    // may then do a reverse lookup, which must stay off the main
                                    // thread, and it returns the address text when no name is
                                    // found.
                                    InetAddress inetAddr = InetAddress.getByName(ip);
                                    name = inetAddr.getHostName();

                                    if (name == null) {
                                        name = ip;
                                    }

                                } catch (UnknownHostException e) {
                                    e.printStackTrace();
                                    name =ip;
                                }

                                // Runs on the worker thread; the outcome comes back as a message
                                // to handler.
                                ClientSocketUtils.getInstance().connectTcpServer(ip,
                                        Integer.parseInt(port), name, handler);
                            }
                        }).start();
                    }
                }
                break;
            case R.id.tvHadLink:
                // Opens the list of cached devices.
                Intent intent = new Intent(this, CacheListActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void showLog(String toast) {
    }

    /**
     * Created on the main thread, so handleMessage runs there and can touch views. It handles the
     * MessageEvent codes sent with the connect call.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MessageEvent.MESSAGE_SOCKET_FAILED:
                    //连接异常
                    hideWaiting();
                    showToast("连接失败,请检查ip地址是否正确");
                    break;
                case MessageEvent.MESSAGE_SOCKET_CONNECTED://连接成功
                    hideWaiting();
                    // On success msg.obj must be a HostEntity. Its IP and port replace the cached
                    // values that prefill the fields next time. tvHadLink is then refreshed, since
                    // the device cache may have just been filled.
                    HostEntity entity = (HostEntity) msg.obj;
                    CommonUils.setDeviceToCache(entity, AddDeviceActivity.this);
                    Setting.setNormalValue(Setting.DeviceIP_Cache,
                            entity.getIp());
                    Setting.setNormalValue(Setting.Deviceport_Cache,
                            entity.getPort() + "");
                    String device = Setting.getNormalValue(Setting.Device_Cache,
                            "");
                    if (device == null || device.equals("")) {
                        tvHadLink.setVisibility(View.GONE);
                    } else {
                        tvHadLink.setVisibility(View.VISIBLE);
                    }

                    startActivity(new Intent(AddDeviceActivity.this,
                            ScreenSelectorActivity.class));
                    break;
                case MessageEvent.MESSAGE_SOCKET_SendSuccess://图片发送成功
                    hideWaiting();
                    showToast("图片发送成功");
                    break;
                case MessageEvent.MESSAGE_SOCKET_ALREADYCONNECT:
                    // An existing connection opens the selector directly, without caching anything
                    // again.
                    hideWaiting();
                    startActivity(new Intent(AddDeviceActivity.this, ScreenSelectorActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the spinner whenever the screen leaves the foreground, for example when
        // ScreenSelectorActivity opens over it.
        hideWaiting();
    }
}
