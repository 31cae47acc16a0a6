/*
 * Part of the YSDK stand-in (the login and payment SDK, not rebuilt: no real sign-in or billing).
 */
package com.tencent.ysdk.framework.login;

public interface IYsdkLoginController {
    void onGameLoginSuccess();
}
