/*
 * Part of the fusion login/payment SDK stand-in (outside code, the host that loads TencentYSdkPlatform
 * and shows the SDK views): called members only, doing the local work; its server and billing are stand-ins.
 */
package com.valrovan.sdk.open;

import android.app.Activity;
import android.content.Context;

import com.valrovan.sdk.util.LogUtil;

public class ValroVanSdk {
    private static ValroVanSdk instance;

    public static ValroVanSdk getInstance(Activity activity) {
        if (instance == null) {
            instance = new ValroVanSdk();
        }
        return instance;
    }

    /**
     * The SDK's own default payment channel, a billing stand-in: it logs the order and answers unpaid.
     */
    public void valroVanCharge(Context context, String orderId, String goodName, long amount, String serverNo,
                               String roleName, String roleLevel, boolean isFixed, String extension,
                               CallbackHandler.OnChargeListener listener) {
        LogUtil.i("ValroVanSdk", "valroVanCharge orderId=" + orderId + " good=" + goodName + " amount=" + amount
                + " server=" + serverNo + " role=" + roleName + " level=" + roleLevel + " fixed=" + isFixed
                + " ext=" + extension);
        if (listener != null) {
            listener.onFailure(-102, "unpaid");
        }
    }
}
