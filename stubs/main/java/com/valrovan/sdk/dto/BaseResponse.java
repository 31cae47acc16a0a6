/*
 * Part of the fusion login/payment SDK stand-in (outside code, the host that loads TencentYSdkPlatform
 * and shows the SDK views): called members only, doing the local work; its server and billing are stand-ins.
 */
package com.valrovan.sdk.dto;

/**
 * The fusion server's answer: code 0 is success, any other code a failure described by msg.
 */
public class BaseResponse {
    public int code;
    public String msg;
}
