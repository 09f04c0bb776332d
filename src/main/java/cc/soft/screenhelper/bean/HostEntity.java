package cc.soft.screenhelper.bean;

/**
 * A PC receiver as it answers the UDP search and as it is cached: Gson reads and writes the
 * fields className, ip and port by name.
 */
public class HostEntity {
    private String className;  //设备名
    private String ip;
    private int    port;

    public HostEntity() {
    }

    public HostEntity(String className, String ip, int port) {
        this.className = className;
        this.ip = ip;
        this.port = port;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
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
}
