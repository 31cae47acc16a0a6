/*
 * Part of the fusion login/payment SDK stand-in (outside code, the host that loads TencentYSdkPlatform
 * and shows the SDK views): called members only, doing the local work; its server and billing are stand-ins.
 */
package com.valrovan.sdk.jsbridge.logic;

import android.app.Activity;

/** The object a page of the SDK reaches through the JS bridge. */
public class SdkApiAdapter {
    public SdkApiAdapter(Activity activity) {
    }
}
