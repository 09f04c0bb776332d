/*
 * Event passed between components: EventType holds one of the constants below, and obj carries a
 * payload whose type depends on that event. ScreenHelperApp.FloatCallBack forwards such events to
 * the registered activity. Both fields are final, so an event cannot change after construction.
 */
package cc.soft.screenhelper.common;

public class MessageEvent {
    public static final int Screen_Pic_Success = 0x01;

    public static final int MESSAGE_SOCKET_FAILED         = 0x02;
    public static final int MESSAGE_SOCKET_CONNECTED      = 0x03;
    public static final int MESSAGE_SOCKET_SendSuccess    = 0x04;
    public static final int MESSAGE_SOCKET_ALREADYCONNECT = 5;

    public static final int MESSAGE_FLOAT_PHOTO = 6;
    public static final int MESSAGE_FLOAT_PIC   = 7;  //截图
    public static final int MESSAGE_Log         = 8;  //回调日志
    public static final int MESSAGE_UDP_CallBack = 9; //通讯回调
    public static final int MESSAGE_UDP_Search_Time_out  = 10; //通讯搜索设备超时
    public static final int MESSAGE_Send_File_Time_out  = 11;  //传送文件超时
    public final Object obj;
    public final int    EventType;


    public MessageEvent (int EventType, Object obj) {
        this.EventType = EventType;
        this.obj = obj;
    }
}
