/*
 * Shows the device list saved in settings, lets the user select one row, and connects to that
 * device over TCP. getCache parses the stored JSON into deviceList, which the adapter shares, and
 * row taps toggle position, which update pushes to the adapter. The confirm button starts the
 * connection on a worker thread, and ClientSocketUtils reports back through handler on the main
 * thread. On success, handler saves the device and opens ScreenSelectorActivity, while onResume
 * and the handler refresh the label showing the current connection.
 */
package cc.soft.screenhelper.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cc.soft.screenhelper.R;
import cc.soft.screenhelper.adapter.CacheListAdapter;
import cc.soft.screenhelper.bean.HostEntity;
import cc.soft.screenhelper.common.MessageEvent;
import cc.soft.screenhelper.common.Setting;
import cc.soft.screenhelper.ui.BaseActivity;
import cc.soft.screenhelper.utils.ClientSocketUtils;
import cc.soft.screenhelper.utils.CommonUils;
import cc.soft.screenhelper.widget.MyListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CacheListActivity extends BaseActivity {
    @Bind(R.id.lvContent)
    MyListView lvContent;
    @Bind(R.id.btnSure)
    Button btnSure;
    @Bind(R.id.btnAdd)
    Button btnAdd;
    @Bind(R.id.llControll)
    LinearLayout llControll;
    @Bind(R.id.tvHadLink)
    TextView tvHadLink;
    @Bind(R.id.scrollView)
    ScrollView scrollView;

    /**
     * This is the same list instance handed to the adapter in initLayout, so it is refilled in
     * place with clear plus addAll rather than replaced.
     */
    private List<HostEntity> deviceList = new ArrayList<>();
    private CacheListAdapter adapter;
    public static int COUNT_MAX = 5;

    /**
     * Index of the selected row in deviceList, or -1 when nothing is selected; the confirm button
     * refuses to connect while it is -1.
     */
    private int position = -1;
    private String TAG = "****CacheListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cache_list_layout);

        setToolBar();
        // Views must be bound before initLayout and register, which touch lvContent and the
        // buttons.
        ButterKnife.bind(this);
        setTitle("连接设备");

        initLayout();
        register();
    }

    @Override
    protected void showLog(String log) {

    }

    private void register() {
        lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the list is empty.
                if (deviceList == null || deviceList.size() == 0) {
                    return;
                }
                // Tapping the selected row again clears the selection: with position 2, tapping
                // row 2 sets -1, while tapping row 3 sets 3.
                if (CacheListActivity.this.position == position) {
                    CacheListActivity.this.position = -1;
                } else {
                    CacheListActivity.this.position = position;
                }

                update();
            }
        });

        // The toolbar's left text closes the screen like a back button.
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

        adapter = new CacheListAdapter(CacheListActivity.this, deviceList);
        lvContent.setAdapter(adapter);
        // Must run after the adapter is attached, because getCache calls update, which uses
        // adapter.
        getCache();
    }

    private void updateTvState() {
        // The label is shown only when the shared client socket exists and is not closed; the name
        // shown comes from the same helper.
        if (ClientSocketUtils.getInstance().getmClientSocket() == null || ClientSocketUtils.getInstance().getmClientSocket().isClosed()) {
            tvHadLink.setVisibility(View.GONE);
        } else {
            tvHadLink.setVisibility(View.VISIBLE);
            tvHadLink.setText("已成功连接设备:" +  ClientSocketUtils.getInstance().getName());
        }
    }

    /**
     * 读取缓存的设备列表
     */
    private void getCache() {
        Gson gson = new Gson();
        String device = Setting.getNormalValue(Setting.Device_Cache, "");
        // Skips parsing when the setting is unset (the default) or holds the literal text null.
        if (!"null".equals(device) && !"".equals(device)) {
            try {
                // Parsing into JSONArray first means text that is not a JSON array throws
                // JSONException, which is only printed, leaving deviceList unchanged; otherwise
                // Gson converts the array into HostEntity objects.
                JSONArray js = new JSONArray(device);
                List<HostEntity> localArticleList = gson.fromJson(js.toString(), new TypeToken<List<HostEntity>>() {
                }.getType());

                if (deviceList != null) {
                    deviceList.clear();
                    deviceList.addAll(localArticleList);
                }
                // Pushes the current selection to the adapter, which is -1 on first load.
                update();

                // Posting defers the scroll to a later main-thread message, after the refilled
                // list has been handled, so the ScrollView ends at the top.
                new Handler().post(new Runnable() {
                    public void run() {
                        scrollView.smoothScrollTo(0, 0);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTvState();
    }

    private void update() {
        adapter.update(position);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the waiting indicator so it does not stay up after the user leaves this
        // screen.
        hideWaiting();
    }

    @OnClick({R.id.btnSure, R.id.btnAdd})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSure:
                if (position == -1) {
                    showToast("请选择要连接的设备");
                } else {
                    showWaiting(false);
                    // The connection is made off the main thread; connectTcpServer reports its
                    // result to handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final HostEntity entity = deviceList.get(position);
                            if (entity != null && entity.getIp() != null) {
                                ClientSocketUtils.getInstance().connectTcpServer(entity.getIp(), entity.getPort(), entity.getClassName(), handler);
                            }
                        }
                    }).start();
                }
                break;
            case R.id.btnAdd:
                finish();
                break;
        }
    }

    /**
     * Receives connection and transfer results on the main thread; every case first hides the
     * waiting indicator started by the confirm button.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MessageEvent.MESSAGE_SOCKET_CONNECTED://连接成功
                    hideWaiting();
                    final HostEntity entity = (HostEntity) msg.obj;
                    // Stores the connected device's ip and port as separate settings and passes
                    // the whole entity to CommonUils.setDeviceToCache before refreshing the label
                    // and opening the screen picker.
                    Setting.setNormalValue(Setting.DeviceIP_Cache, entity.getIp());
                    Setting.setNormalValue(Setting.Deviceport_Cache, entity.getPort() + "");
                    CommonUils.setDeviceToCache(entity, CacheListActivity.this);

                    updateTvState();
                    startActivity(new Intent(CacheListActivity.this,ScreenSelectorActivity.class));
                    break;
                case MessageEvent.MESSAGE_SOCKET_FAILED://连接失败
                    hideWaiting();
                    updateTvState();
                    showToast("连接失败,请检查ip地址是否正确");
                    break;
                case MessageEvent.MESSAGE_Send_File_Time_out:
                    hideWaiting();
                    showToast("图片未发送成功,请重新发送");
                    break;
                case MessageEvent.MESSAGE_SOCKET_SendSuccess:
                    hideWaiting();
                    showToast("图片发送成功");
                    break;
                // When already connected, goes straight to the screen picker without writing any
                // settings.
                case MessageEvent.MESSAGE_SOCKET_ALREADYCONNECT:
                    hideWaiting();
                    startActivity(new Intent(CacheListActivity.this,ScreenSelectorActivity.class));
                    break;
            }
        }
    };
}
