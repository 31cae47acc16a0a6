/*
 * A floating icon in a WindowManager window over the activity, which the user can drag, and tap to
 * open the web page in an LnWebViewDialog. init picks a layout by mStyle. onTouch moves the window
 * while dragging, snaps it to the nearer side edge on release and starts a 2 s timer that shrinks
 * it into a small edge icon. The next touch restores the full icon, and a tap without dragging
 * reaches onClick. Every step edits the shared mWmParams and then pushes it with updateViewLayout.
 */
package com.valrovan.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrovan.sdk.util.AndroidUtil;
import com.valrovan.sdk.util.PreferencesHelper;
import com.valrovan.sdk.util.ResourcesUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 返利悬浮窗
 */

public class RebateFloatView extends LinearLayout implements View.OnTouchListener, View.OnClickListener {
    public static final int REBATE_ICON_DEFAULT_WIDTH=165;
    public static final int REBATE_ICON_DEFAULT_HEIGHT=176;
    public static final int REBATE_ICON_SMALL_WIDTH=85;
    public static final int REBATE_ICON_SMALL_HEIGHT=135;
    /**
     * Replaced on every autoHide call; the previous timer is cancelled first, so only the latest
     * one stays scheduled.
     */
    public Timer timer;
    public TimerTask timerTask;
    private static final String TAG = RebateFloatView.class.getSimpleName();
    /**
     * 悬浮窗图标
     */
    private ImageView rebateImg;
    private TextView red_tips;
    
    /**
     * webview的url
     */
    private String mUrl;
    /**
     * "1" shows the red dot; any other value, or null, hides it.
     */
    private String is_show;

    /**
     * Uses the application context's WindowManager, and every position change goes through it.
     */
    private WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

    /**
     * 布局文件的参数
     */
    private WindowManager.LayoutParams mWmParams;
    /**
     * performclick 控制
     */
    private boolean isCanClick = true;
    /**
     * 状态标番
     */
    //触屏时候的状态标番
    private float mTouchStartX, mTouchStartY, x, y;
    //停靠的方向
    private boolean mIsRight, mIsSlide, mIsSmallIcon;
    // 按下时的位置
    private float downx = 0, downy = 0;
    //状态栏的高度
    private int mStatusBarHeight;
    private Activity mActivity;

    /**
     * Orientation is captured once in init. updateViewDefaultPosition uses this stored value,
     * while updateViewPosition reads the current configuration each time.
     */
    private int mOrientation;

    private String mTk;
    /**
     * 用作显示 dialog 的内容
     */
    private String content;
    /**
     * 返利类型
     */
    private String mType;
    /**
     * 悬浮窗样式，redbag 或 default
     */
    private String mStyle;
    /**
     * 是否开启竖屏显示
     */
    private String mIsVerticalOpen;
    /**
     * 获取返利的dialog
     */
    private RedBateGetDialog redBateGetDialog;

    /**
     * Shown only by the single-argument constructor, and only on first run.
     */
    private RedBateGetDialogNew redBateGetDialogNew;
    /**
     * 加载图片 gif
     */
    private AnimationDrawable animationDrawable;

    /**
     * This constructor only runs the first-run dialog check; it does not call init, so no layout
     * or listeners are set up.
     */
    public RebateFloatView(Activity activity) {
        super(activity, null);
        showGetRedBateDialogNew(activity);
    }

    /**
     * as_order becomes the dialog content and isShow controls the red dot; the other strings are
     * stored for the dialogs and the web view.
     */
    public RebateFloatView(Activity activity, WindowManager.LayoutParams wmParams, String url, String as_order, String isShow,String tk,String type,String style, String isVerticalOpen) {
        super(activity, null);
        Log.i("RebateFloatView", "url: " + url);
        this.mUrl = url;
        this.is_show = isShow;
        this.content = as_order;
        this.mTk = tk;
        this.mType = type;
        this.mStyle = style;
        this.mIsVerticalOpen = isVerticalOpen;
        init(activity, wmParams);
    }

    private void init(Activity activity, WindowManager.LayoutParams wmParams) {
        this.mWmParams = wmParams;
        this.mActivity = activity;
        // In portrait, the status bar height is subtracted from the raw touch y so positions are
        // measured below the bar.
        mStatusBarHeight = AndroidUtil.getStatusBarHeight(activity);


        Log.e(TAG,"悬浮窗样式---"+mStyle);
        // A missing style falls back to the default layout.
        if(mStyle==null){
            mStyle="default";
        }


            if(mStyle.equals("redbag")){
                // Redbag style starts an animated drawable and sets it on the icon; the hide and
                // restore steps later stop and restart it.
                inflate(activity, ResourcesUtil.get().getLayout("lnfusion_rebate"), this);
                red_tips = (TextView) findViewById(ResourcesUtil.get().getId("redbate_red_tips"));
                rebateImg = (ImageView) findViewById(ResourcesUtil.get().getId("img_rebate"));
                animationDrawable = (AnimationDrawable) activity.getResources().getDrawable(ResourcesUtil.get().getDrawable("ln_fusion_rebate_gif"));
                animationDrawable.start();
                rebateImg.setImageDrawable(animationDrawable);

                //判断悬浮窗小红点是否显示
                if (is_show != null && is_show.equals("1")) {
                    red_tips.setVisibility(View.VISIBLE);

                } else {
                    red_tips.setVisibility(View.GONE);

                }
            }else if(mStyle.equals("default")){
                // Default style uses a static image; both styles look up the same red dot id in
                // their layouts.
                inflate(activity, ResourcesUtil.get().getLayout("lnfusion_default"), this);
                rebateImg=(ImageView) findViewById(ResourcesUtil.get().getId("img_float"));
                rebateImg.setImageResource(ResourcesUtil.get().getDrawable("lnfusion_default_float"));

                red_tips = (TextView) findViewById(ResourcesUtil.get().getId("redbate_red_tips"));
                //判断悬浮窗小红点是否显示
                if (is_show != null && is_show.equals("1")) {
                    red_tips.setVisibility(View.VISIBLE);

                } else {
                    red_tips.setVisibility(View.GONE);

                }
            }




        // The view is its own touch and click listener; onTouch decides whether a gesture was a
        // drag or a tap.
        setOnTouchListener(this);
        setOnClickListener(this);

        mOrientation = mActivity.getResources().getConfiguration().orientation;
    }


    /**
     * 首次弹出红包弹窗
     */
    private void showGetRedBateDialogNew(Activity activity) {
        // The shown state is stored under "isShowRed" in the "deviceId" preferences, so the dialog
        // appears only while that flag is unset.
        PreferencesHelper  sp = new PreferencesHelper(activity, "deviceId");

        if (sp.getBoolean("isShowRed",false)) {
            Log.e("lnsdk", "非首次-红包是否显示-"+sp.getBoolean("isShowRed",false));
        } else {
            redBateGetDialogNew = new RedBateGetDialogNew(activity, ResourcesUtil.get().getStyle("MyDialogStyle"));
            redBateGetDialogNew.show();
            // Made non-cancelable, so the back key and outside touches do not close it.
            redBateGetDialogNew.setCancelable(false);
            sp.setBoolean("isShowRed",true);
            Log.e("lnsdk", "首次-红包是否显示-"+sp.getBoolean("isShowRed",false));
        }
        Log.e("lnsdk", AndroidUtil.getStatusBarHeight(activity) + "");
    }

    /**
     * 显示获取返利的弹窗
     */
    private void showGetRedBateDialog() {
        // Passes this view to the dialog along with the order content, token and type.
        redBateGetDialog = new RedBateGetDialog(mActivity,content,this,mTk,mType,ResourcesUtil.get().getStyle("MyDialogStyle"));
        redBateGetDialog.show();
        redBateGetDialog.setCancelable(false);
        Log.e("lnsdk", AndroidUtil.getStatusBarHeight(mActivity) + "");
    }

    /**
     * 更新view以及wm的位置
     */
    private void updateViewPosition(MotionEvent event) {
        // Marks a drag in progress, so a pending auto-hide does nothing until release.
        mIsSlide = true;

        if(mActivity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
            //横屏

            mWmParams.x = (int) (event.getRawX() - getWidth());
            // In landscape, x puts the view's right edge at the finger. y subtracts the touch
            // offset inside the view and half the screen height, then adds half the view height:
            // for a 1080 px tall screen, rawY 700, offset 40 and view height 176, this gives
            // 700-40-540+88 = 208.
            mWmParams.y = (int) (event.getRawY() - mTouchStartY - AndroidUtil.getScreenPixHeight(mActivity) / 2 + getHeight() / 2);
        }else if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            //竖屏
            mWmParams.x = (int) (event.getRawX() - getWidth() / 2);
            // In portrait, x centres the view on the finger and y = rawY - half the screen height
            // - status bar; with a 1920 px height, rawY 1200 and a 72 px bar this gives
            // 1200-960-72 = 168.
            mWmParams.y = (int) (event.getRawY() - AndroidUtil.getScreenPixHeight(mActivity) / 2 - mStatusBarHeight);

        }

        wm.updateViewLayout(this, mWmParams);
    }

    private void updateViewDefaultPosition(MotionEvent event) {
        // Snaps to the half of the screen the release point is in: on a 1080 px wide screen, rawX
        // 700 > 540 picks the right edge (x = 1080), and rawX 300 picks the left edge (x = 0).
        mIsRight = event.getRawX() > AndroidUtil.getScreenPixWidth(mActivity) / 2;

        // Passing false only moves x to the chosen edge and keeps the full icon.
        setHidePosition(false);
        if(mOrientation==Configuration.ORIENTATION_LANDSCAPE){
            //横屏
            mWmParams.y = (int) (event.getRawY() - mTouchStartY - AndroidUtil.getScreenPixHeight(mActivity) / 2 + getHeight() / 2);
        }else if(mOrientation==Configuration.ORIENTATION_PORTRAIT){
            mWmParams.y = (int) (event.getRawY() - AndroidUtil.getScreenPixHeight(mActivity) / 2 - mStatusBarHeight);

        }

        wm.updateViewLayout(this, mWmParams);
        // Clears the drag flag before starting the timer, so the new auto-hide can run.
        mIsSlide = false;
        autoHide();
    }

    private void setHidePosition(boolean hidePosition) {
        // x is the full screen width on the right and 0 on the left.
        mWmParams.x = mIsRight ? AndroidUtil.getScreenPixWidth(mActivity) : 0;

        // With true, the icon switches to the small image for that side and the redbag animation
        // stops; mIsSmallIcon records this so the next touch restores the full icon.
        if (hidePosition) {
            if(mStyle.equals("redbag")){
                rebateImg.setImageResource(ResourcesUtil.get().getDrawable(mIsRight ? "ln_fusion_rebate_small_right" : "ln_fusion_rebate_small_left"));
            }else if(mStyle.equals("default")){
                rebateImg.setImageResource(ResourcesUtil.get().getDrawable(mIsRight ? "lnfusion_default_float_right" : "lnfusion_default_float_left"));
            }
            mIsSmallIcon = true;
            if(mStyle.equals("redbag")){
                animationDrawable.stop();
            }


        }
    }

    public void autoHide() {
        // Cancels any earlier countdown, so each release restarts the 2 s delay instead of
        // stacking timers.
        if (timer != null) {
            timer.cancel();
        }
        timer=new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so the layout change is posted to
                // the main looper, where view updates must happen.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips hiding if a drag started during the delay.
                        if (!mIsSlide) {
                            try {
                                setHidePosition(true);
                                // The catch keeps a late timer from crashing if the view is no
                                // longer attached to the window manager.
                                wm.updateViewLayout(RebateFloatView.this, mWmParams);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        };
        timer.schedule(timerTask, 2000);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event == null) {
            return false;
        }

        x = event.getRawX();
        y = event.getRawY() - mStatusBarHeight;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // getX and getY are offsets inside the view, used by the landscape drag formula;
                // the raw positions are kept to measure how far the finger moved.
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                downx = event.getRawX();
                downy = event.getRawY();

                // A touch on the small icon first restores the full icon at the same edge, before
                // any drag.
                if (mIsSmallIcon) {
                    setHidePosition(false);
                    if(mStyle.equals("redbag")){
                        rebateImg.setImageDrawable(animationDrawable);
                    }else if(mStyle.equals("default")){
                        rebateImg.setImageResource(ResourcesUtil.get().getDrawable("lnfusion_default_float"));
                    }
                    wm.updateViewLayout(this, mWmParams);
                    mIsSmallIcon = false;
                    if(mStyle.equals("redbag")){
                        animationDrawable.start();
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                updateViewPosition(event);
                break;
            case MotionEvent.ACTION_UP:
                updateViewDefaultPosition(event);

                // Movement over 5 px on either axis counts as a drag and consumes the event, so no
                // click follows; from down (100,100) to up (103,102) the method returns false and
                // the click reaches onClick.
                float upx=event.getRawX();
                float upy=event.getRawY();
                // The offsets are reset so they do not carry into the next gesture.
                mTouchStartY = 0;
                mTouchStartX = 0;
                // 拖动过时消费事件，避免触发点击
                return Math.abs(downx - upx)>5 || Math.abs(downy - upy)>5;

        }

        // Down and move return false, so the view's own touch handling still runs and can raise
        // onClick.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (isCanClick) {
                showWebView();

        }
    }

    /**
     * Lets callers turn off both onClick and showWebView.
     */
    public void setIsCanClick(boolean isCan) {
        isCanClick = isCan;
    }


    public void showWebView() {
        if (isCanClick) {
            // Only the two known styles have a red dot view to hide.
            if(mStyle.equals("redbag") || mStyle.equals("default")){
            red_tips.setVisibility(View.GONE);//点击悬浮窗时将其中的小红点隐藏
            }
            // An empty DialogViewListener is still needed, because LnWebViewDialog.onCreate calls
            // the listener unconditionally.
            new LnWebViewDialog(mActivity, mUrl,mIsVerticalOpen)
                    .setCancel(false)
                    .setDialogViewListener(new LnWebViewDialog.DialogViewListener() {
                        @Override
                        public void bindViewListener(LnWebViewDialog dialog) {
                        }
                    }).show();

        }
    }

    public RebateFloatView getRebateFloatView() {
        return this;
    }
}
