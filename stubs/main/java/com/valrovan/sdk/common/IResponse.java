/*
 * Part of the fusion login/payment SDK stand-in (outside code, the host that loads TencentYSdkPlatform
 * and shows the SDK views): called members only, doing the local work; its server and billing are stand-ins.
 */
package com.valrovan.sdk.common;

import com.valrovan.sdk.exception.ValroVanFusionException;

public interface IResponse<T> {
    void onStart();

    void onError(ValroVanFusionException e);

    void onComplete(T t);
}
