/*
 * Static helpers let a test choose the login and pay results YSDKApi hands back, force a kick-out,
 * and put both results and the login back to empty.
 */
package com.tencent.ysdk.api;

import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserLoginRet;

/** Sets the YSDK stand-in's answers for a test; clear() forgets them and the login. */
public class YsdkResults {
    public static void set(UserLoginRet login, PayRet pay) {
        YSDKApi.loginResult = login;
        YSDKApi.payResult = pay;
    }

    public static void kickOut() {
        YSDKApi.kickOut();
    }

    public static void clear() {
        set(null, null);
        YSDKApi.logout();
    }
}
