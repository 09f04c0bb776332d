/*
 * Runs a LAN discovery exchange over UDP through one shared instance. startUdpCast binds a
 * listening socket on the configured receive port, then starts a sender thread that sends "find"
 * to a configured probe address every three seconds, plus a one-shot timer that reports timeOut
 * after MAXTIME ms. Each received datagram is decoded as UTF-8 and passed to the callback. Both
 * loops share the isContinue flag; closeSocket clears it, closes the listening socket so a blocked
 * receive throws, and cancels the timer. The sender then stops after its current sleep.
 */
package cc.soft.screenhelper.utils;

import android.os.Handler;
import android.util.Log;

import cc.soft.screenhelper.common.Const;
import cc.soft.screenhelper.common.MessageEvent;
import cc.soft.screenhelper.common.Setting;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class UdpSocketUtils {
    public UdpSocketUtils(){}
    /**
     * Set by startUdpCast; while non-null, every log line is also posted to it as MESSAGE_Log.
     */
    private Handler handler;
    private final String tag="****UdpSocketUtils";
    /**
     * Holds only the listening socket; the sender opens its own short-lived socket for each probe.
     */
    private DatagramSocket ds=null;//发现或发送或接收局域网内Android设备
    /**
     * Stop flag read by both the send loop and the receive loop; cleared by closeSocket and by any
     * send error.
     */
    private boolean isContinue=true;
    private UdpCastCallBack listener;
    /**
     * Milliseconds: the timer reports timeOut 15 s after a search starts.
     */
    public final int MAXTIME=15000;
    private Timer timer;
    private TimerTask timerTask;
    private int udp_send_port;
    private int udp_receive_port;
    //获取广播单例
    public static UdpSocketUtils getInstance(){
        return  UdpSocketUtils.UdpSocketUtilsHolder.instance;
    }
    /**
     * Closing ds makes a receive blocked in another thread throw SocketException, and that
     * thread's catch then ends its loop.
     */
    public void closeSocket(){
        showLog("closeSocket");
        isContinue=false;
        if(ds!=null) {
            ds.close();
        }
        stopTimeCountDown();
    }

    //使用静态内部类单例
    private static class UdpSocketUtilsHolder{
        /**
         * Created when the holder class is first loaded, that is, on the first getInstance call.
         */
        private static UdpSocketUtils instance=new UdpSocketUtils();
    }

    private void showLog(String ss){
        Log.e(tag,ss);
        if(handler!=null) {
            handler.obtainMessage(MessageEvent.MESSAGE_Log, ss).sendToTarget();
        }
    }

    public void startSendData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each round opens a new socket, sends one probe, closes the socket and waits 3000
                // ms before checking the flag again.
                while (isContinue) {
                    try {
                        DatagramSocket socket = new DatagramSocket();
                        showLog("startSendData");
                        String message = "find";
                        byte[] buf = message.getBytes("UTF-8");
                        // The address and port are read again each round, so values saved from the
                        // port dialog apply to the next probe without a restart.
                        InetAddress dest = InetAddress.getByName(Setting.getNormalValue(Setting.Udp_Probe_Address, "255.255.255.255"));
                        udp_send_port=Setting.getNormalIntValue(Setting.Udp_Send_Port,Const.Udp_Send_Port);
                        DatagramPacket dp = new DatagramPacket(buf, buf.length, dest,udp_send_port);
                        socket.send(dp);
                        socket.close();
                        Thread.sleep(3000);
                    } catch (SocketException e) {
                        showLog("startSendData SocketException e="+e.getMessage());
                        // Any failure also clears the shared flag, so the receive loop exits after
                        // its next packet.
                        isContinue=false;
                        e.printStackTrace();
                    } catch (IOException e) {
                        showLog("startSendData IOException e="+e.getMessage());
                        isContinue=false;
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        isContinue=false;
                        showLog("startSendData InterruptedException e="+e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    public void startUdpCast(final UdpCastCallBack listener, Handler handler) {
        this.handler=handler;
        this.listener=listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Records which socket this thread opened, so the catch blocks can tell whether ds
                // has since been replaced by a newer search.
                DatagramSocket own = null;
                try {
                    if(ds!=null) {//任何情况下只可存在一个服务
                        ds.close();
                        ds=null;
                    }
                    // Read once per search; a changed receive port only takes effect on the next
                    // startUdpCast.
                    udp_receive_port=Setting.getNormalIntValue(Setting.Udp_Receive_Port,Const.Udp_Port);
                    ds=new DatagramSocket(udp_receive_port);
                    own=ds;
                    // Datagrams longer than 1024 bytes are truncated to the buffer size.
                    byte[] buf = new byte[1024];
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    // Re-arms the flag cleared by an earlier closeSocket, before the send loop reads it.
                    isContinue=true;//是否持续接收
                    // The sender starts only after the bind, so replies to the first probe already
                    // have a socket to arrive on.
                    startSendData();//开始发送UDP询问
                    startSearchTimeCountDown();//开始搜索倒计时

                    while (isContinue) {
                        ds.receive(dp);
                        byte[] data = dp.getData();
                        // getLength limits decoding to this datagram's bytes, so leftovers from a
                        // longer earlier packet in the reused buffer are ignored.
                        String content = new String(data, 0, dp.getLength(), "UTF-8");
                        showLog("callBack   "+content);
                        if (listener != null) {
                            // The callback runs on this background thread, not on the UI thread.
                            listener.callBack(content);
                        }
                    }
                    //UDPSocket.receive(packet) 该方法会一直阻塞/等待, 直到收到新的UDP包才能继续执行；所以要放到循环里，在子线程中执行。
                } catch (SocketException e) {
                    showLog("SocketException="+e.getMessage());
                    // Any socket error, including the one closeSocket itself causes, runs the same
                    // cleanup, unless a newer search has already replaced this socket.
                    if (ds == own) {
                        closeSocket();
                    }
                    e.printStackTrace();
                } catch (IOException e) {
                    showLog("IOException="+e.getMessage());
                    if (ds == own) {
                        closeSocket();
                    }
                    e.printStackTrace();
                }
            }
        }).start();
    }
    //-----------------检测是否搜索到PC端-----------------------
    private void startSearchTimeCountDown(){
        showLog("startSearchTimeCountDown");
        // The task runs once, on the Timer's own thread, MAXTIME ms after the search starts,
        // whether or not replies arrived, unless closeSocket cancels it first.
        timer=new Timer();
        timerTask=new TimerTask() {
            @Override
            public void run() {
                if(listener!=null){
                    listener.timeOut();
                }
            }
        };
        timer.schedule(timerTask,MAXTIME);
    }
    /**
     * callBack is called once per received datagram; timeOut is called once when the search timer
     * expires.
     */
    public interface UdpCastCallBack{
        void callBack(String result);
        void timeOut();
    }
    private void stopTimeCountDown(){
        showLog("stopTimeCountDown");
        // The null checks and resets make repeated closeSocket calls harmless.
        if(timerTask!=null){
            timerTask.cancel();
            timerTask=null;
        }
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
    }
}
