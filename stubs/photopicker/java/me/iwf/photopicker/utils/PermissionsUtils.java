/*
 * Stand-in for the PhotoPicker library (me.iwf.photopicker): its permission check.
 */
package me.iwf.photopicker.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionsUtils {
    public static final int REQUEST_EXTERNAL_STORAGE_WRITE_PERMISSION = 3;

    /**
     * True when the app may write external storage; else asks the user, with request code 3, and
     * returns false.
     */
    public static boolean checkWriteStoragePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_EXTERNAL_STORAGE_WRITE_PERMISSION);
        return false;
    }
}
