/*
 * Hands a runnable to View.postOnAnimation, so it runs on the next animation frame; that call
 * needs API 16.
 */
package cc.soft.screenhelper.photoView;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SDK16 {

    public static void postOnAnimation(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }
	
}
