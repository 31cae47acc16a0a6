/*
 * Part of the fusion login/payment SDK stand-in (outside code, the host that loads TencentYSdkPlatform
 * and shows the SDK views): called members only, doing the local work; its server and billing are stand-ins.
 */
package com.valrovan.sdk.common;

public class FusionSdkContext {
    public static boolean forceDefaultPlatformPay = false;
    public static String fusionAppKey = "";
    public static InitResult initResult = new InitResult();

    /** What the fusion server answered at SDK init. */
    public static class InitResult {
        public String accessToken = "";
        public boolean payFailOver = false;

        public String getAccessToken() {
            return accessToken;
        }

        public boolean isPayFailOver() {
            return payFailOver;
        }
    }
}
