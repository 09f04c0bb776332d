package cc.soft.screenhelper.common;

import android.content.Context;
import android.widget.Toast;

/**
 * Back on an entry screen: the first press only shows a toast, a second one within EXIT_TIME ms
 * means exit.
 */
public class ExitAppHelper {
    private static final long EXIT_TIME = 2000;
    private long lastBackTime = 0;

    public boolean isNeedExitOnBackKey(Context context) {
        long now = System.currentTimeMillis();
        if (lastBackTime != 0 && now - lastBackTime <= EXIT_TIME) {
            return true;
        }
        lastBackTime = now;
        Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT).show();
        return false;
    }
}
