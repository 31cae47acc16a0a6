/*
 * Part of the YSDK stand-in (the login and payment SDK, not rebuilt: no real sign-in or billing).
 */
package com.tencent.ysdk.framework.login;

import com.tencent.ysdk.framework.common.ePlatform;

import java.util.Arrays;

public class YsdkLoginConfig {
    private boolean phoneLoginPlatform;
    private String couponViewActivity;
    private boolean autoLogin;
    private boolean skipAntiAddiction;
    private boolean antiAddictionDialog;
    private ePlatform[] loginPlatforms = new ePlatform[0];
    private boolean showCloseButton;
    private boolean showLoginFailToast;

    public ePlatform[] getLoginPlatforms() {
        return loginPlatforms;
    }

    @Override
    public String toString() {
        return "YsdkLoginConfig{phone=" + phoneLoginPlatform + ", couponView=" + couponViewActivity
                + ", autoLogin=" + autoLogin + ", skipAntiAddiction=" + skipAntiAddiction
                + ", antiAddictionDialog=" + antiAddictionDialog + ", platforms=" + Arrays.toString(loginPlatforms)
                + ", closeButton=" + showCloseButton + ", failToast=" + showLoginFailToast + "}";
    }

    public static class Builder {
        private final YsdkLoginConfig config = new YsdkLoginConfig();

        public Builder configPhoneLoginPlatform(boolean enable) {
            config.phoneLoginPlatform = enable;
            return this;
        }

        public Builder configCouponViewShownInActivityClassName(String className) {
            config.couponViewActivity = className;
            return this;
        }

        public Builder configYsdkAutoLogin(boolean enable) {
            config.autoLogin = enable;
            return this;
        }

        public Builder configSkipYsdkAntiAddiction(boolean skip) {
            config.skipAntiAddiction = skip;
            return this;
        }

        public Builder configYsdkAntiAddictionDialog(boolean show) {
            config.antiAddictionDialog = show;
            return this;
        }

        public Builder configLoginPlatform(ePlatform... platforms) {
            config.loginPlatforms = platforms;
            return this;
        }

        public Builder configShowCloseButton(boolean show) {
            config.showCloseButton = show;
            return this;
        }

        public Builder configShowLoginFailToast(boolean show) {
            config.showLoginFailToast = show;
            return this;
        }

        public YsdkLoginConfig create() {
            return config;
        }
    }
}
