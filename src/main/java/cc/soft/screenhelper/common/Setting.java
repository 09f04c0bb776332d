/*
 * Reads and writes typed key/value settings in one private SharedPreferences file named by
 * SETTING_NORMAL_GROUP. Every getter and setter opens that file through
 * ScreenHelperApp.baseContext. None of them may be called before the application's onCreate has
 * set that field, or they fail with NullPointerException.
 */
package cc.soft.screenhelper.common;

import android.content.Context;
import android.content.SharedPreferences;

import cc.soft.screenhelper.ScreenHelperApp;

public class Setting {
    public static final String SETTING_NORMAL_GROUP = "app_secrenHelper_setting";


    public static final String DeviceIP_Cache = "DeviceIP_Cache"; //服务端IP
    public  static final String Deviceport_Cache = "Deviceport_Cache";   //投屏端口号
    public static final String DeviceEntity_Cache = "DeviceEntity_Cache";
    public static final String Device_Cache = "device_cache";
    public static final String Udp_Receive_Port = "Udp_Receive_Port";
    public static final String Udp_Send_Port = "Udp_Send_Port";
    /**
     * Where the "find" probe goes; 255.255.255.255 (the whole LAN) unless set.
     */
    public static final String Udp_Probe_Address = "Udp_Probe_Address";


    /**
     * Returns defValue when the key is absent. SharedPreferences throws ClassCastException if the
     * key holds a value of another type.
     */
    public static Boolean getNormalBooleanValue(String key, boolean defValue) {
        SharedPreferences mPrefs = ScreenHelperApp.baseContext.getSharedPreferences(SETTING_NORMAL_GROUP, Context.MODE_PRIVATE);
        return mPrefs.getBoolean(key, defValue);
    }

    public static void setNormalBooleanValue(String key, boolean value) {
        SharedPreferences mPrefs = ScreenHelperApp.baseContext.getSharedPreferences(SETTING_NORMAL_GROUP, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean(key, value);
        // commit writes synchronously and blocks the calling thread until the file is saved. Its
        // boolean result is ignored here.
        ed.commit();
    }

    /**
     * @param defValue 默认值
     */
    public static int getNormalIntValue(String key, int defValue) {
        SharedPreferences mPrefs = ScreenHelperApp.baseContext.getSharedPreferences(SETTING_NORMAL_GROUP, Context.MODE_PRIVATE);
        return mPrefs.getInt(key, defValue);
    }

    public static void setNormalIntValue(String key, int value) {
        SharedPreferences mPrefs = ScreenHelperApp.baseContext.getSharedPreferences(SETTING_NORMAL_GROUP, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putInt(key, value);
        ed.commit();
    }

    /**
     * Ints and longs are stored as distinct types. A key written with setNormalIntValue must
     * therefore be read with getNormalIntValue, since getNormalLongValue would throw
     * ClassCastException on it.
     */
    public static long getNormalLongValue(String key, long defValue) {
        SharedPreferences mPrefs = ScreenHelperApp.baseContext.getSharedPreferences(SETTING_NORMAL_GROUP, Context.MODE_PRIVATE);
        return mPrefs.getLong(key, defValue);
    }


    public static void setNormalLongValue(String key, long value) {
        SharedPreferences mPrefs = ScreenHelperApp.baseContext.getSharedPreferences(SETTING_NORMAL_GROUP, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putLong(key, value);
        ed.commit();
    }


    /**
     * Returns null when the key is absent and defValue is null, so callers passing null must check
     * the result.
     */
    public static String getNormalValue(String key, String defValue) {
        SharedPreferences mPrefs = ScreenHelperApp.baseContext.getSharedPreferences(SETTING_NORMAL_GROUP, Context.MODE_PRIVATE);
        return mPrefs.getString(key, defValue);
    }

    /**
     * Passing null as value removes the key, because putString treats null like remove.
     */
    public static void setNormalValue(String key, String value) {
        SharedPreferences mPrefs = ScreenHelperApp.baseContext.getSharedPreferences(SETTING_NORMAL_GROUP, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString(key, value);
        ed.commit();
    }
}
