/*
 * Watches a view for five taps within three seconds and then opens a dialog for editing the UDP
 * send and receive ports, saving them through Setting when confirmed. The tap fields persist
 * across clicks on the view given to setTestListener, so each instance tracks one tap sequence.
 * The saved ports are what UdpSocketUtils reads the next time it sends a probe or starts
 * listening.
 */
package cc.soft.screenhelper.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.soft.screenhelper.R;
import cc.soft.screenhelper.common.Const;
import cc.soft.screenhelper.common.Setting;

public class PortTestUtils {

    /**
     * Number of taps needed; a round ends when count reaches this value.
     */
    int maxCount = 5;
    int count = 0;
    /**
     * firstTime is stamped on the first tap of a round and lastTime on the maxCount-th, so their
     * difference spans the whole round.
     */
    private long firstTime;
    private long lastTime;
    /**
     * Clicks are counted only while this is false.
     */
    private boolean isVisible=false;
    public void setTestListener(final Context contxt,View view){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isVisible) {
                    if (count < maxCount) {
                        count++;
                        if (count == 1) {
                            firstTime = System.currentTimeMillis();
                        }
                        if (count == maxCount) {
                            lastTime = System.currentTimeMillis();
                            long time = lastTime - firstTime;
                            // Example: taps at 0, 500, 1000, 1800 and 2900 ms give 2900 <= 3000,
                            // so the dialog opens; if the fifth tap instead lands at 3100 ms,
                            // count resets and all five taps are lost.
                            if (time <= 3000) {
                                isVisible=false;
                                // Resetting before showing the dialog lets a later round start
                                // from zero.
                                firstTime = 0;
                                lastTime = 0;
                                count = 0;
                                showSettingDialog(contxt);
                            } else {
                                // Too slow: the next tap starts a fresh round.
                                count = 0;
                            }
                        }
                    }
                }
            }
        });
    }
    private void showSettingDialog(Context context){
        final Dialog dialog=new Dialog(context);
        View view= LayoutInflater.from(context).inflate(R.layout.port_setting_test_layout,null);
        dialog.setContentView(view);
        // Back press and outside touches do not close the dialog, so the Sure button is the only
        // way out.
        dialog.setCancelable(false);
        final EditText etSend=view.findViewById(R.id.etSendProt);
        final EditText etReceive=view.findViewById(R.id.etReceiveProt);
        // The fields are prefilled from the Const defaults, not from values saved earlier through
        // Setting.
        etSend.setText(String.valueOf(Const.Udp_Send_Port));
        etReceive.setText(String.valueOf(Const.Udp_Port));

        Button btnSure=view.findViewById(R.id.btnSure);

        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the check, so it closes even when a field is
                // empty.
                dialog.dismiss();
                Log.e("****","send="+etSend.getText().toString()+"receive="+etReceive.getText().toString());
                // Both fields must be non-empty; if either is empty, neither port is stored.
                if(!TextUtils.isEmpty(etSend.getText()) && !TextUtils.isEmpty(etReceive.getText())){
                    Setting.setNormalIntValue(Setting.Udp_Send_Port,Integer.parseInt(etSend.getText().toString()));
                    Setting.setNormalIntValue(Setting.Udp_Receive_Port,Integer.parseInt(etReceive.getText().toString()));
                }
            }
        });

        dialog.show();
    }

}
