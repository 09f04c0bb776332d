/*
 * Fixed UDP port numbers and the key name for the screenshot storage path.
 */
package cc.soft.screenhelper.common;

public class Const {
    public static final int    Udp_Port      = 20001;    //udp端口
    public static final int    Udp_Send_Port = 20006;    //udp发送端口
    public static final String Shot_Pic_Path = "shot_pic_path";  //截屏存储路径

}
