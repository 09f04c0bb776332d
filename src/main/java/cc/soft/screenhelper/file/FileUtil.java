package cc.soft.screenhelper.file;

import android.os.Environment;

import java.io.File;

public class FileUtil {

    /**
     * 截屏和拍照的存储目录. The folder is created when missing; the path ends with a separator so
     * a file name can be appended. "" when external storage is not mounted.
     */
    public static String getScreenShotDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "ScreenHelper");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
