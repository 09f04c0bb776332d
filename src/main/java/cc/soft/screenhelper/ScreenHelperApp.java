/*
 * Holds process-wide state. onCreate stores the application in static fields for global context
 * and instance access, then starts the ClientSocketUtils singleton. FloatCallBack forwards a
 * MessageEvent to whichever activity was last given through setAct.
 */
package cc.soft.screenhelper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import cc.soft.screenhelper.common.MessageEvent;
import cc.soft.screenhelper.ui.BaseActivity;
import cc.soft.screenhelper.utils.ClientSocketUtils;

public class ScreenHelperApp extends Application {

    private static ScreenHelperApp mApplication;

    /**
     * 该context是项目的全局上下文，其生命周期同APP的生命周期
     */
    public static Context baseContext;
    private Activity     act;

    @Override
    public void onCreate () {
        super.onCreate ();
        baseContext = this;
        mApplication = this;
        ClientSocketUtils.getInstance ();

    }

    public void setAct (Activity act) {
        this.act = act;
    }

    @Override
    public void onTerminate () {
        super.onTerminate ();
    }

    public synchronized static ScreenHelperApp getInstance () {
        return mApplication;
    }

    //接收到分发到事件
    public void FloatCallBack (MessageEvent event) {
        // Events are dropped when no activity is registered or it is finishing. The registered
        // activity must be a BaseActivity, or the cast throws ClassCastException.
        if (act != null) {
            if (!act.isFinishing ())
                ((BaseActivity) act).onEvent (event);
        }
    }

}
