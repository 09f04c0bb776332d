/*
 * Stand-in for the PC receiver of ScreenHelper, which can't be had here: a small working
 * replacement, on loopback only, written from the app's own callers.
 *
 * - UDP: each "find" probe that arrives on udpPort is answered with this receiver's HostEntity
 *   JSON ({"className":..,"ip":..,"port":..}; no className when the name is empty), sent to the
 *   prober's address at appReceivePort.
 * - TCP: on tcpPort, per file: the writeUTF header "|<size>.<ext>|\r\n", answered "sendfile";
 *   then exactly <size> raw bytes, saved as a new file in outDir and answered "success".
 *
 * Start: java stubs/receiver/pcreceiver/PcReceiver.java <tcpPort> <udpPort> <appReceivePort> <name> <outDir>
 */
package pcreceiver;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PcReceiver {
    private final String name;
    private final File outDir;
    private final int appReceivePort;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private int fileCount;

    public PcReceiver(int tcpPort, int udpPort, int appReceivePort, String name, File outDir) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        this.name = name;
        this.outDir = outDir;
        this.appReceivePort = appReceivePort;
        outDir.mkdirs();
        udp = new DatagramSocket(udpPort, loopback);
        tcp = new ServerSocket(tcpPort, 50, loopback);
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    public void start() {
        new Thread(this::answerProbes).start();
        new Thread(this::acceptClients).start();
    }

    /** Stops both sockets; each connected app sees the connection close. */
    public void close() throws IOException {
        udp.close();
        tcp.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void answerProbes() {
        byte[] buf = new byte[1024];
        try {
            while (true) {
                DatagramPacket probe = new DatagramPacket(buf, buf.length);
                udp.receive(probe);
                if (!"find".equals(new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8))) {
                    continue;
                }
                String json = "{" + (name.isEmpty() ? "" : "\"className\":\"" + jsonEscape(name) + "\",")
                        + "\"ip\":\"" + udp.getLocalAddress().getHostAddress() + "\",\"port\":" + getTcpPort() + "}";
                byte[] reply = json.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, probe.getAddress(), appReceivePort));
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void acceptClients() {
        try {
            while (true) {
                Socket client = tcp.accept();
                clients.add(client);
                new Thread(() -> receiveFiles(client)).start();
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    private void receiveFiles(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                // "|20480.jpg|\r\n": the size, then the extension after its first dot
                String header = in.readUTF().trim();
                String sizeAndExt = header.substring(1, header.lastIndexOf('|'));
                int dot = sizeAndExt.indexOf('.');
                long size = Long.parseLong(sizeAndExt.substring(0, dot));
                out.write("sendfile\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                File file = nextFile(sizeAndExt.substring(dot + 1));
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    for (long left = size; left > 0; ) {
                        int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                        if (n < 0) {
                            throw new EOFException("connection closed inside a file");
                        }
                        fos.write(buf, 0, n);
                        left -= n;
                    }
                }
                System.out.println("received " + file + " (" + size + " bytes)");
                out.write("success\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | RuntimeException ended) {
            // the app closed the connection, or close() was called
        } finally {
            clients.remove(client);
        }
    }

    /** received_0001.jpg, received_0002.png, ...: the order the files came in. */
    private synchronized File nextFile(String ext) {
        File file;
        do {
            file = new File(outDir, String.format("received_%04d.%s", ++fileCount, ext));
        } while (file.exists());
        return file;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 5) {
            System.err.println("usage: PcReceiver <tcpPort> <udpPort> <appReceivePort> <name> <outDir>");
            System.exit(2);
        }
        PcReceiver receiver = new PcReceiver(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2]), args[3], new File(args[4]));
        receiver.start();
        System.out.println("PC receiver on 127.0.0.1: TCP " + receiver.getTcpPort() + ", UDP " + args[1]);
    }
}
