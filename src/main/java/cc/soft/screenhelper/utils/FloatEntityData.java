/*
 * Process-wide holder of the screen-capture grant: the result code, its Intent, and the manager
 * that turns both into a MediaProjection.
 */
package cc.soft.screenhelper.utils;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;

/**
 * Holds the screen-capture grant that ScreenSelectorActivity got from the user, for Service1.
 */
public class FloatEntityData {
    /**
     * These are 0 and null until set. Service1 reads all three at its first screenshot.
     */
    private int result;
    private Intent intent;
    private MediaProjectionManager mMediaProjectionManager;

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily
     * and once, under the class loader's own locking.
     */
    private static class FloatEntityDataHolder {
        private static FloatEntityData instance = new FloatEntityData();
    }

    public static FloatEntityData getInstance() {
        return FloatEntityDataHolder.instance;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public MediaProjectionManager getmMediaProjectionManager() {
        return mMediaProjectionManager;
    }

    public void setmMediaProjectionManager(MediaProjectionManager mMediaProjectionManager) {
        this.mMediaProjectionManager = mMediaProjectionManager;
    }
}
