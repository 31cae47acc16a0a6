/*
 * Part of the fusion login/payment SDK stand-in (outside code, the host that loads TencentYSdkPlatform
 * and shows the SDK views): called members only, doing the local work; its server and billing are stand-ins.
 */
package com.valrovan.sdk.dto;

/**
 * A request's fields are what OkHttpAsyncTask posts; apiUrl is the path it posts them to.
 */
public class BaseRequest {
    private transient String apiUrl;

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }
}
