/*
 * Holds one TCP connection to a host and sends a list of image files over it one at a time, in
 * step with replies from the host. connectTcpServer must run first: it opens the socket, creates
 * the shared output stream dos and starts a reader thread. startSendFile then stores the paths and
 * the caller's Handler, arms a timeout thread and writes the header of the first file. The reader
 * thread drives the rest: on sendfile the file bytes follow, and on success the next header is
 * written. After the last file the Handler gets MESSAGE_SOCKET_SendSuccess. Results reach callers
 * as Messages on that Handler.
 */
package cc.soft.screenhelper.utils;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import cc.soft.screenhelper.bean.HostEntity;
import cc.soft.screenhelper.common.MessageEvent;
import cc.soft.screenhelper.common.Setting;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ClientSocketUtils {
    private final String tag = "****ClientSocketUtils";
    private String name;
    private Socket mClientSocket;
    private String ip;
    private int port;
    /**
     * Receives the status Messages. It is replaced by each call to connectTcpServer, outPutText
     * and startSendFile, so only the latest caller hears about results.
     */
    private Handler handler;
    private List<String> pathList = new ArrayList<>();
    /**
     * Index in pathList of the file being sent. It is advanced by each success reply and reset to
     * 0 after the last one.
     */
    private int currentPosition;
    private MyListenerThread listenerThread;


    /**
     * getInstance creates the shared instance when it first loads this holder class. The public
     * constructor can still make others.
     */
    private static class ClientSocketUtilsHolder {
        private static ClientSocketUtils instance = new ClientSocketUtils();
    }

    public ClientSocketUtils() {
    }

    public static ClientSocketUtils getInstance() {
        return ClientSocketUtilsHolder.instance;
    }

    public List<String> getPathList() {
        return pathList;
    }

    public Socket getmClientSocket() {
        return mClientSocket;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPathList(List<String> pathList) {
        this.pathList = pathList;
    }

    /**
     * If any step throws, the reference is still set to null, so later null checks treat the
     * connection as gone.
     */
    public void closeSocket() {
        try {
            if (mClientSocket != null) {
                mClientSocket.shutdownInput();
                mClientSocket.shutdownOutput();
                mClientSocket.close();
                mClientSocket = null;
            }
        } catch (Exception e) {
            mClientSocket = null;
        }
    }

    private void showLog(String ss) {
        Log.e(tag, ss);
    }


    /**
     * Timeout watchdog: it sleeps count times ten seconds, so 3 files give 30 seconds, then posts
     * MESSAGE_Send_File_Time_out. Interrupting it during the sleep ends it after a log line and no
     * message.
     */
    private class MyListenerThread extends Thread {
        private int WAIT_TIME = 10 * 1000;// 等待时长
        private int count;

        public MyListenerThread(int count) {
            this.count = count;
        }

        @Override
        public void run() {
            super.run();
            try {
                Thread.sleep(count * WAIT_TIME);// 每张图片等待的时长
                // Only the all-sent path of the reader interrupts the watchdog, so after a failure
                // the timeout message can still arrive.
                if (handler != null) {
                    handler.obtainMessage(MessageEvent.MESSAGE_Send_File_Time_out, null).sendToTarget();
                }
            } catch (InterruptedException e) {
                Log.e("****", "InterruptedException");
                e.printStackTrace();
            }
        }
    }

    /**
     * 启动服务端消息读取线程
     */
    private void startReadThread() {
        // Reads one line per reply from the host until the socket reference is null. End of stream
        // closes the connection and reports failure. Any reply other than sendfile or success is
        // ignored.
        Thread mThread = new Thread(new Runnable() {

            public void run() {
                try {
                    while (mClientSocket != null) {
                        br = new BufferedReader(new InputStreamReader(mClientSocket.getInputStream()));
                        final String msg = br.readLine();
                        showLog("read from server response msg=" + msg);
                        if (msg == null) {
                            closeSocket();
                            if (handler != null) {
                                handler.obtainMessage(MessageEvent.MESSAGE_SOCKET_FAILED, null).sendToTarget();
                            }
                            return;
                        } else if (msg.equals("sendfile")) {
                            // sendfile asks for the bytes of the file whose header was just
                            // written; a reply arriving after the index has passed the end of the
                            // list is ignored.
                            if (currentPosition < pathList.size()) {
                                outPutFile(currentPosition);
                            }
                        } else if (msg.equals("success")) {
                            // After the last file the index goes back to 0 and the watchdog is
                            // stopped, but only when a Handler is set; otherwise the index stays
                            // at the list size.
                            currentPosition++;
                            if (currentPosition == pathList.size()) {
                                if (handler != null) {
                                    currentPosition = 0;
                                    handler.obtainMessage(MessageEvent.MESSAGE_SOCKET_SendSuccess, null).sendToTarget();
                                    if (listenerThread!=null && listenerThread.isAlive()){
                                        listenerThread.interrupt();
                                        listenerThread=null;
                                    }
                                }
                            } else {
                                outPutText(handler, currentPosition);
                            }
                        }
                    }
                } catch (Exception e) {
                    showLog("read Exception e=" + e.getMessage());
                    closeSocket();
                    if (handler != null) {
                        handler.obtainMessage(MessageEvent.MESSAGE_SOCKET_FAILED, null).sendToTarget();
                    }
                    e.printStackTrace();
                }
            }
        });
        mThread.start();
    }

    /**
     * Writes the header for the file at pos on a new thread and does nothing for an empty list.
     * pos also becomes currentPosition, so a later success reply counts on from it.
     */
    public void outPutText(Handler myHandler, final int pos) {
        if (pathList.size() > 0) {
            handler = myHandler;
            if (currentPosition != pos) {
                currentPosition = pos;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showLog("outPutText position=" + currentPosition);
                        if (mClientSocket == null || mClientSocket.isClosed()) {
                            if (handler != null) {
                                handler.obtainMessage(MessageEvent.MESSAGE_SOCKET_FAILED, null).sendToTarget();
                            }
                        } else {
                            StringBuilder sb = new StringBuilder();
                            sb.append("|");
                            File file = new File(pathList.get(pos));
                            long fileLength = file.length();
                            // The extension is taken after the last dot of the file name, and a name
                            // without one is sent as png. For example, /sdcard/a.jpg of 20480 bytes
                            // gives "|20480.jpg|".
                            String[] split = file.getName().split("\\.");
                            // A name that ends in a dot, such as a., splits into one part and is
                            // also sent as png.
                            if (split.length > 1) {
                                sb.append(fileLength + "." + split[split.length - 1] + "|");
                            } else {
                                sb.append(fileLength + ".png|");
                            }
                            showLog("outPutText sb=" + sb.toString());

                            // 发送图片尺寸，大小
                            StringBuilder sb2 = new StringBuilder();
                            // Size is in whole kilobytes by integer division, so 1500 bytes are
                            // logged as 1kb.
                            sb2.append("currentImg=" + currentPosition + "****length=" + fileLength / 1024 + "kb");
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // inJustDecodeBounds reads only the image size, not its pixels; width
                            // and height are -1 when the file cannot be decoded.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            sb2.append("****width=" + options.outWidth + "****height=" + options.outHeight);
                            if (handler != null) {
                                handler.obtainMessage(MessageEvent.MESSAGE_Log, sb2.toString()).sendToTarget();
                            }

                            // writeUTF sends a two-byte length before the text, so the host
                            // receives the header length-prefixed and ending in CR LF. dos exists
                            // only after connectTcpServer; before that the write throws and ends
                            // in the failure branch.
                            dos.writeUTF(sb.toString() + "\r\n");
                            dos.flush();
                        }
                    } catch (Exception e) {
                        closeSocket();
                        if (handler != null) {
                            handler.obtainMessage(MessageEvent.MESSAGE_SOCKET_FAILED, null).sendToTarget();
                        }
                        showLog("send Exception e=" + e.getMessage());
                    }

                }
            }).start();
        }
    }


    /**
     * Created by connectTcpServer around the socket's output stream and shared by the header and
     * file writers. The other fields are scratch state of the reader and file threads.
     */
    DataOutputStream dos = null;
    BufferedReader br = null;
    FileInputStream fis;
    byte[] sendBytes = null;
    int length = 0;

    /**
     * Streams the raw bytes of the file at currentPosition on a new thread, in 1024-byte chunks,
     * flushing after each. With no connected socket or no dos it returns without any message. A
     * missing file or a write error closes the socket and reports failure.
     */
    private void outPutFile(final int currentPosition) {
        if (pathList.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showLog("outPutFile position=" + currentPosition);
                        File file = new File(pathList.get(currentPosition));
                        showLog("outPutFile file=" + file.getAbsolutePath());
                        fis = new FileInputStream(file);
                        sendBytes = new byte[1024];
                        if (mClientSocket == null || !mClientSocket.isConnected() || dos == null) {
                            fis.close();
                            return;
                        }
                        showLog("outPutFile startSenfFile=" + file.getAbsolutePath());
                        while ((length = fis.read(sendBytes, 0, sendBytes.length)) > 0) {
                            dos.write(sendBytes, 0, length);
                            dos.flush();
                        }
                        fis.close();
                    } catch (IOException e) {
                        showLog("outPutFile IOException=" + e.getMessage());
                        closeSocket();
                        if (handler != null) {
                            handler.obtainMessage(MessageEvent.MESSAGE_SOCKET_FAILED, null).sendToTarget();
                        }
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Reuses the open socket and reports MESSAGE_SOCKET_ALREADYCONNECT when ip matches the last
     * one; the port is not compared. Otherwise it closes any open socket, waits 200 ms, then
     * connects on the calling thread with a 10 second timeout.
     */
    public void connectTcpServer(final String ip, final int port, final String name, Handler myHandler) {
        Log.e(tag, "connectTcpServer ip=" + ip + "port=" + port + "name=" + name);
        handler = myHandler;
        if (this.ip != null && this.ip.equals(ip) && mClientSocket != null && !mClientSocket.isClosed()) {
            if (handler != null) {
                handler.obtainMessage(MessageEvent.MESSAGE_SOCKET_ALREADYCONNECT, new HostEntity(name, ip, port)).sendToTarget();
            }
        } else {
            if (mClientSocket != null && !mClientSocket.isClosed()) {
                closeSocket();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            handler = myHandler;
            mClientSocket = null;
            try {
                this.ip = ip;
                this.port = port;
                this.name = name;
                mClientSocket = new Socket();
                SocketAddress socketAddress = new InetSocketAddress(ip, port);
                mClientSocket.connect(socketAddress, 10000);
                showLog("connect to server success socket=" + mClientSocket);
                if (handler != null) {
                    handler.obtainMessage(MessageEvent.MESSAGE_SOCKET_CONNECTED, new HostEntity(name, ip, port)).sendToTarget();
                }
                HostEntity entity = new HostEntity();
                entity.setIp(ip);
                entity.setPort(port);
                entity.setClassName(name);
                Gson gson = new Gson();
                String ss = gson.toJson(entity);
                Setting.setNormalValue(Setting.DeviceEntity_Cache, ss);
                dos = new DataOutputStream(new BufferedOutputStream(mClientSocket.getOutputStream()));
                startReadThread();
            } catch (Exception e) {
                closeSocket();
                if (handler != null) {
                    handler.obtainMessage(MessageEvent.MESSAGE_SOCKET_FAILED, null).sendToTarget();
                }
                showLog("connect to server fail e=" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignored unless pics is non-empty and myHandler is set. Any earlier watchdog is interrupted
     * and a new one is started for pics.size() files. The list then replaces pathList and the
     * header of the file at pos is written.
     */
    public void startSendFile(List<String> pics, Handler myHandler, int pos) {
        if (pics != null && pics.size() > 0 && myHandler != null) {
            if (listenerThread == null) {
                Log.e("****", "startSendFile");
                listenerThread = new MyListenerThread(pics.size());
                listenerThread.start();
            } else {
                listenerThread.interrupt();
                listenerThread = new MyListenerThread(pics.size());
                listenerThread.start();
            }
            pathList = pics;
            handler = myHandler;
            outPutText(handler, pos);
        }
    }
}
