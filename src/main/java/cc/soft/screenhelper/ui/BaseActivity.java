/*
 * Base for the app's screens. onCreate builds a Waiting helper and registers the activity with the
 * default EventBus, and onDestroy unregisters it, so subclasses must call through to both. The
 * top-bar helpers look up the topBarLeft, topBarCenter and topBarRight views. When the layout
 * lacks them, the helpers do nothing or return a new detached TextView. startActivity and finish
 * are overridden to add the app's enter, hold and exit transitions. Image input comes either from
 * PhotoPicker or from the camera, which writes to the file named in photoPath and reports back
 * under request code 1.
 */
package cc.soft.screenhelper.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import cc.soft.screenhelper.R;
import cc.soft.screenhelper.common.MessageEvent;
import cc.soft.screenhelper.common.Waiting;
import cc.soft.screenhelper.file.FileUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.iwf.photopicker.PhotoPicker;
import me.iwf.photopicker.utils.ImageCaptureManager;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Built in onCreate, so calling showWaiting or hideWaiting before super.onCreate would hit
     * null.
     */
    private Waiting waiting;
    /**
     * Stays null until the first openCamera call, which replaces it on every call.
     */
    public SimpleDateFormat dateFormat = null;
    /**
     * Each openCamera call resets this to the screenshot directory plus a timestamp name, so a
     * second capture replaces the path of the first.
     */
    public String photoPath;//相机保存图片路径
    /**
     * Created lazily on the first camera capture and reused after that.
     */
    public ImageCaptureManager captureManager;//拍照管理类

    public MediaProjectionManager mMediaProjectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        waiting = new Waiting(this);
        // Registration relies on the public onEvent(MessageEvent) below, so every subclass
        // receives posted MessageEvents until onDestroy unregisters it.
        if(EventBus.getDefault()!=null) {
            EventBus.getDefault().register(this);
        }
    }

    public void showToast(String toast) {
        // A failure to show the toast is logged with an empty tag instead of being thrown to the
        // caller.
        try {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.d("", e.toString());
        }
    }

    /**
     * Each subclass must supply this; AddDeviceActivity leaves it empty.
     */
    protected abstract void showLog(String toast);

    /**
     * Call this after setContentView, because it looks up R.id.toolbar in the content. It only
     * installs the toolbar when no action bar exists yet.
     */
    public void setToolBar(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            // From KitKat on, the status bar is made translucent so content can draw under it; the
            // toolbar below grows by the status bar's height.
            localLayoutParams.flags = localLayoutParams.flags | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        if(getSupportActionBar()==null){
            Toolbar toolbar= findViewById(R.id.toolbar);
            if(toolbar!=null) {
                // The toolbar grows by the system status_bar_height. For example, a 56 px toolbar
                // with a 24 px status bar becomes 80 px, so its content sits below the bar.
                toolbar.getLayoutParams().height = toolbar.getLayoutParams().height + getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));
                toolbar.requestLayout();
                setSupportActionBar(toolbar);
            }
        }
    }

    /**
     * Writes into the layout's topBarCenter view rather than the action bar title. It does nothing
     * when that view is missing or is not a TextView.
     */
    public void setTitle(String string){
        View view=findViewById(R.id.topBarCenter);
        if(view!=null&&view instanceof TextView){
            TextView tv= (TextView) view;
            tv.setText(string);
        }
    }


    /**
     * When the view is absent, callers get a fresh TextView that is not on screen, so they can set
     * text without a null check, but nothing shows.
     */
    public TextView getTitleView(){
        TextView tv=findViewById(R.id.topBarCenter);
        if(tv!=null&&tv instanceof TextView) {
            return tv;
        }
        return new TextView(this);
    }

    /**
     * setCompoundDrawables draws only with explicit bounds, so the drawable is first sized to its
     * minimum width and height.
     */
    public void setLeftDrable(int id){
        TextView left=findViewById(R.id.topBarLeft);
        if(left!=null&&left instanceof TextView){
            Drawable leftDrawable= getResources().getDrawable(id);
            leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(),leftDrawable.getMinimumHeight());
            left.setCompoundDrawables(leftDrawable, null, null, null);
        }
    }

    /**
     * The drawable goes into the left slot of topBarRight, so it appears before that view's text.
     */
    public void setRightDrable(int id){
        TextView right=findViewById(R.id.topBarRight);

        if(right!=null&&right instanceof TextView) {
            Drawable rightDrawable = getResources().getDrawable(id);
            rightDrawable.setBounds(0,0,rightDrawable.getMinimumWidth(),rightDrawable.getMinimumHeight());
            right.setCompoundDrawables(rightDrawable,null,null,null);
        }
    }

    /**
     * Does nothing when the layout has no topBarLeft TextView.
     */
    public void setLeftTxt(String left){
        TextView tv=findViewById(R.id.topBarLeft);
        if(tv!=null&&tv instanceof TextView){
            tv.setText(left);
        }

    }

    public void setRightTxt(String right){
        TextView tv=findViewById(R.id.topBarRight);
        if(tv!=null&&tv instanceof TextView){
            tv.setText(right);
        }

    }

    /**
     * Same fallback as getTitleView: a detached TextView when topBarLeft is absent.
     */
    public TextView getLeftTextView(){
        TextView left=findViewById(R.id.topBarLeft);
        if(left!=null&&left instanceof TextView){
            return left;
        }
        return new TextView(this);
    }

    public TextView getRightTextView(){
        TextView right=findViewById(R.id.topBarRight);

        if(right!=null&&right instanceof TextView) {
            return right;

        }
        return new TextView(this);
    }

    /**
     * 跳转Activity的操作
     *
     * @param activity 当前Activity
     * @param actClass 下一个Activity
     */
    public void startIntent(Activity activity, Class<? extends Activity> actClass) {
        // activity serves only as the Intent's context. The launch goes through this class's
        // startActivity override, which has already set the enter and hold transition before the
        // next line sets it again.
        Intent intent = new Intent(activity, actClass);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_hold);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 跳转Activity的操作
     *
     * @param activity    当前Activity
     * @param actClass    下一个Activity
     */
    public void startResultIntent(Activity activity, Class<? extends Activity> actClass, int requestCode) {
        Intent intent = new Intent(activity, actClass);
        // startActivityForResult does not pass through the startActivity override, so the
        // transition is set only by the next line.
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_hold);
    }


    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the bus stops delivering events to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }

    /**
     * An empty default. It gives EventBus registration a subscriber method, and subclasses
     * override it to react to events.
     */
    public void onEvent(MessageEvent messageEvent) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 隐藏输入框
     */
    public void hideKeyBoard() {
        // The Handler binds to the calling thread's looper, so call this from a thread that has
        // one, such as the main thread. The keyboard hides 200 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView()
                        .getWindowToken(), 0); // 强制隐藏键盘
            }
        }, 200);
    }

    /**
     * 显示输入框
     */
    public void showKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard against the decor view, not against a particular focused field.
        imm.showSoftInput(getWindow().getDecorView(),
                InputMethodManager.SHOW_FORCED); // 强制显示键盘
    }

    /**
     * Every finish, including the back-key path in onKeyUp, plays the hold and exit transition.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_hold, R.anim.activity_exit);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean flag = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Only the first back-key release finishes the activity. Repeats from holding the
                // key go to the default handling.
                if (event.getRepeatCount() == 0) {
                    finish();
                    flag = true;
                } else {
                    flag = super.onKeyUp(keyCode, event);
                }
            }
            break;

            default:
                flag = super.onKeyUp(keyCode, event);
        }
        return flag;
    }
    public final void showWaiting(boolean isCanCancel, String info) {
        waiting.showWaiting(isCanCancel, info);
    }

    public void showWaiting(boolean isCanCancel) {
        waiting.showWaiting(isCanCancel);
    }

    public void hideWaiting() {
        waiting.hideWaiting();
    }

    @Override
    public void startActivity(Intent intent){
        super.startActivity(intent);
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_hold);
    }

    /**
     * 重启程序
     */
    protected void restartApplication() {
        // CLEAR_TOP removes activities above an existing launcher instance in the task. The launch
        // passes through the startActivity override, so the enter transition plays.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    /**
     * 调用图片选择器
     */
    public void selectPhoto() {
        // Lets the user pick up to 9 images, GIFs included, from a 3-column grid, with this
        // activity as the picker's host.
        PhotoPicker.builder()
                .setPhotoCount(9)
                .setGridColumnCount(3)
                .setShowGif(true)
                .start(this)
        ;
    }

    /**
     * 拍照.
     */
    public void takePhoto() {
        openCamera();
    }


    private void openCamera() {
        try {
            if (captureManager == null) {
                captureManager = new ImageCaptureManager(this);
            }
            // Names the file by the current time to the second (yyyy_MM_dd_HH_mm_ss.jpg), so two
            // captures in the same second reuse one file.
            dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String strDate = dateFormat.format(new Date());

            // The name is appended straight to getScreenShotDir, so that path must end with a
            // separator.
            photoPath = FileUtil.getScreenShotDir() + strDate + ".jpg";//原图保存路径
            File file = new File(photoPath);
            // The empty file is created up front for the camera to write into. An IOException is
            // printed and shown as the picture error, and no camera is started.
            if (!file.exists()) {
                file.createNewFile();
            }

            Intent intent = captureManager.dispatchTakePictureIntent(file);
            // Request code 1 marks the camera result; photoPath already names the file the camera
            // writes into.
            startActivityForResult(intent, 1);

        } catch (IOException e) {
            e.printStackTrace();
            showToast("图片出错");
        }
    }



}
