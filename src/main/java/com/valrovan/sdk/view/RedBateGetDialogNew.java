/*
 * Shows a plain dialog built in code: a text, either passed in or taken from a named string
 * resource, above a button that dismisses it. Strings are looked up by resource name at run time
 * rather than through R constants.
 */
package com.valrovan.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 首次红包弹窗：显示新人红包提示，按钮关闭弹窗
 */
public class RedBateGetDialogNew extends Dialog {
    private final Activity mActivity;
    private final String mContent;

    public RedBateGetDialogNew(Activity activity, int theme) {
        this(activity, theme, null);
    }

    protected RedBateGetDialogNew(Activity activity, int theme, String content) {
        super(activity, theme);
        mActivity = activity;
        // The fallback is resolved here in the constructor, so the named resource must exist
        // before the dialog is ever shown.
        mContent = content != null ? content : getString("lnfusion_red_notice");
    }

    private String getString(String name) {
        // getIdentifier answers 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return mActivity.getString(mActivity.getResources().getIdentifier(name, "string", mActivity.getPackageName()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        TextView content = new TextView(mActivity);
        content.setText(mContent);
        layout.addView(content);
        Button ok = new Button(mActivity);
        ok.setText(getString("lnfusion_dialog_ok"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }
}
