/*
 * Shows a web page in a dialog over the activity, sized and anchored by screen orientation, and
 * links the page's script bridge to an SdkApiAdapter. The constructor stores the URL and creates
 * the adapter. onCreate inflates the layout and calls the DialogViewListener; initDialog then
 * sizes the window, wires the close and retry controls, installs the web clients, registers the
 * bridge and loads the URL. A global layout listener on the activity's content view stops outside
 * touches from cancelling while the soft keyboard is up. dismiss and cancel undo the bridge
 * registration, and dismiss also removes the layout listener.
 */
package com.valrovan.sdk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovan.sdk.jsbridge.LnJsWebView;
import com.valrovan.sdk.jsbridge.logic.SdkApiAdapter;
import com.valrovan.sdk.jsbridge.reactive.RxUtil;
import com.valrovan.sdk.util.AndroidUtil;
import com.valrovan.sdk.util.ResourcesUtil;
import com.valrovan.sdk.util.ViewUtils;

public class LnWebViewDialog extends AlertDialog {
    public interface LnWebListener {
        void close();
    }
    private static final String TAG = LnWebViewDialog.class.getSimpleName();


    /**
     * Must be set through setDialogViewListener before the dialog is shown, because onCreate calls
     * it without a null check.
     */
    private DialogViewListener mDialogListener;
    private View mRootView;
    private Activity mActivity;
    private String mUrl;
    /**
     * Compared with "1" in initDialog: "1" makes the portrait dialog full height, and any other
     * value gives half height.
     */
    private String mIs_vertical_open;
    private ProgressBar mProgressBar;
    private TextView mRetryText;
    private LinearLayout mErrorLayout;
    /**
     * Created for each dialog in the constructor, registered with the web view in initDialog and
     * unregistered on dismiss or cancel.
     */
    private SdkApiAdapter mJsApiAdapter;
    /**
     * Kept so dismiss can remove this same listener instance from the activity's view tree once
     * the dialog closes.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;


    public LnWebViewDialog(Activity activity, String url, String is_vertical_open) {
        super(activity);
        this.mUrl = url;
        this.mActivity = activity;
        mJsApiAdapter = new SdkApiAdapter(activity);
        mIs_vertical_open = is_vertical_open;
        // Hides the system bars on the dialog's window before it is shown, matching the
        // FLAG_FULLSCREEN that initDialog adds later.
        ViewUtils.HideSystemUi(getWindow());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
            super.onCreate(savedInstanceState);
        }
        setContentView(LayoutInflater.from(mActivity).inflate(ResourcesUtil.get().getLayout("lnfusion_webview"), null));
        // The listener gets this dialog after the content view exists, so it can look up views;
        // initDialog runs after it.
        mDialogListener.bindViewListener(this);
        initDialog();
        Log.i("LnWebViewDialog", this.mUrl);
    }

    /**
     * Returns this so calls can be chained before show, as RebateFloatView does.
     */
    public LnWebViewDialog setCancel(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
        return this;
    }

    public LnWebViewDialog setDialogViewListener(DialogViewListener listener) {
        mDialogListener = listener;
        return this;
    }

    public interface DialogViewListener {
        void bindViewListener(LnWebViewDialog dialog);
    }

    private void initDialog() {
        getWindow().setDimAmount(0.5f);
        setCanceledOnTouchOutside(true);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        // ORs in the fullscreen flag so the window's existing flags are kept.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

        //如果是横屏
        if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){

            // In landscape the dialog is pinned to the top-left at full height and 52% of the
            // screen width; on a 2000 px wide screen the width is (int)(2000*0.52) = 1040 px.
            layoutParams.gravity = Gravity.START|Gravity.TOP;
            layoutParams.width = (int) (AndroidUtil.getScreenPixWidth(mActivity)*0.52);
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }else if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            //如果是竖屏 判断是否开启竖屏显示
            if (this.mIs_vertical_open.equals("1")){
                layoutParams.gravity = Gravity.START|Gravity.BOTTOM;
                layoutParams.width = AndroidUtil.getScreenPixWidth(mActivity);
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            }else{
                // A half-height sheet at the bottom: on a 1920 px tall screen the height is
                // (int)(1920*0.5) = 960 px, with full width.
                layoutParams.gravity = Gravity.START|Gravity.BOTTOM;
                layoutParams.width = AndroidUtil.getScreenPixWidth(mActivity);
                layoutParams.height = (int) (AndroidUtil.getScreenPixHeight(mActivity)*0.5);
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Dims the status and navigation bar icons while the dialog is shown.
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        getWindow().setAttributes(layoutParams);
        // A transparent window background leaves only the inflated layout visible, without the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final LnJsWebView webview = (LnJsWebView) findViewById(ResourcesUtil.get().getId("ln_webview_webview"));
        mProgressBar = (ProgressBar) findViewById(ResourcesUtil.get().getId("ln_webview_progress"));
        ImageView close = (ImageView) findViewById(ResourcesUtil.get().getId("ln_webview_img_close"));
        mRetryText = (TextView) findViewById(ResourcesUtil.get().getId("ln_webview_retry_connect_tv"));
        mErrorLayout = (LinearLayout) findViewById(ResourcesUtil.get().getId("ln_webview_error_ly"));
        // Underlines the retry text so it reads as a link.
        mRetryText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });
        mRetryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the error panel before reloading; the web client shows it again if the
                // reload fails.
                hideError();
                webview.reload();
            }
        });
        webview.setWebChromeClient(new LnWebChromeClient());
        webview.setWebViewClient(new LnWebViewClient());
        // Registers the web view with the adapter in RxUtil before the first load, so bridge calls
        // can be handled from the start of the page.
        RxUtil.get().register(webview, mJsApiAdapter);
        webview.loadUrl(mUrl);

        // The activity's content view is compared against its window's visible frame to detect the
        // soft keyboard.
        mRootView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content); //获取根视图
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // While the keyboard is showing, a touch outside the dialog does not close it;
                // once the keyboard is hidden, outside touches cancel again.
                if (isKeyboardShown(mRootView)) {
                    setCanceledOnTouchOutside(false);
                } else {
                    setCanceledOnTouchOutside(true);
                }
            }
        });
    }

    //通过可见区域的高度判断软键盘是否显示
    private  static boolean isKeyboardShown(View rootView) {
        // The keyboard counts as shown when the root view's bottom lies more than 100 dp below the
        // visible frame's bottom. At density 3.0 the threshold is 300 px, so a 700 px gap counts
        // as shown and a 48 px gap does not.
        final int softKeyboardHeight = 100;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }

    @Override
    public void show() {
        super.show();
        // Clearing these flags lets the page's input fields take focus and raise the soft
        // keyboard, which SOFT_INPUT_STATE_VISIBLE asks to show. This runs after super.show, once
        // the window is set up.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void cancel() {
        super.cancel();
        // Releases the adapter from RxUtil so it stops taking bridge calls after the dialog
        // closes.
        RxUtil.get().unregister(mJsApiAdapter);
    }

    @Override
    public void dismiss() {
        super.dismiss();

        RxUtil.get().unregister(mJsApiAdapter);
        // mRootView is set only in initDialog, so it is null if the dialog is dismissed before
        // onCreate has run.
        if (mRootView != null) {
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        }

    }

    private void showError() {
        mErrorLayout.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        mErrorLayout.setVisibility(View.GONE);
    }

    class LnWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (null != mProgressBar) {
                mProgressBar.setProgress(newProgress);
                // Progress runs from 0 to 100; the bar stays visible below 100 and is hidden once
                // the page reports 100.
                mProgressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }

            super.onProgressChanged(view, newProgress);
        }

    }

    class LnWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, url);

            // This one fixed URL is handed to an external app through ACTION_VIEW instead of being
            // loaded here.
            if ("https://tb.53kf.com/code/client/YOUR_53KF_CLIENT_ID/1?custom_channel=hongbao".equals(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mActivity.startActivity(intent);
                Log.i(TAG, "客服-" + url);

            } else if (!(url.startsWith("http") || url.startsWith("https"))) {
                // Links whose scheme does not start with "http", such as tel:, also go to
                // ACTION_VIEW; the catch covers the case where no installed app handles the
                // intent.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                Log.i(TAG, "非http-" + url);
                try {
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Ordinary web links load in this same view.
                view.loadUrl(url);
                Log.i(TAG, url);

            }
            // Always true, because every branch has already handled the URL itself.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Only host lookup, connect and timeout errors count, and only while the view is still
            // on the starting URL; other failures leave the page as it is.
            if ((errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) && view.getUrl().equals(mUrl)) {
                Toast.makeText(mActivity, "加载网页失败 " + errorCode + ",请重试", Toast.LENGTH_SHORT).show();
                showError();
            }
        }



        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // The call to isForMainFrame on WebResourceRequest is kept behind Lollipop (API 21).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Any status of 400 or above for the main frame of the starting URL shows the
                // error panel; failing subresources such as images do not.
                if (errorResponse.getStatusCode() >= 400 && request.isForMainFrame() && view.getUrl().equals(mUrl)) {
                    showError();
                }
            }
        }
    }
}
