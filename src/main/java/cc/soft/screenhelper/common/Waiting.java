package cc.soft.screenhelper.common;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The waiting dialog of one screen. Every call may come from any thread: the dialog itself is
 * only touched on the UI thread.
 */
public class Waiting {
    private final Activity activity;
    private ProgressDialog dialog;

    public Waiting(Activity activity) {
        this.activity = activity;
    }

    public void showWaiting(boolean isCanCancel) {
        showWaiting(isCanCancel, "请稍候...");
    }

    public void showWaiting(final boolean isCanCancel, final String info) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) {
                    dialog = new ProgressDialog(activity);
                }
                dialog.setCancelable(isCanCancel);
                dialog.setMessage(info);
                dialog.show();
            }
        });
    }

    public void hideWaiting() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }
}
