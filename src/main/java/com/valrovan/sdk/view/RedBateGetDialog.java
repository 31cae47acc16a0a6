/*
 * A rebate dialog that passes its activity, theme and content to RedBateGetDialogNew, which does
 * all the building.
 */
package com.valrovan.sdk.view;

import android.app.Activity;

/**
 * 获取返利弹窗：显示返利内容，按钮关闭弹窗
 */
public class RedBateGetDialog extends RedBateGetDialogNew {
    public RedBateGetDialog(Activity activity, String content, RebateFloatView floatView, String tk, String type, int theme) {
        super(activity, theme, content);
    }
}
