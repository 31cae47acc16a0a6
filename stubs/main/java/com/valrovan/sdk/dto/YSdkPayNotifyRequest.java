/*
 * Part of the fusion login/payment SDK stand-in (outside code, the host that loads TencentYSdkPlatform
 * and shows the SDK views): called members only, doing the local work; its server and billing are stand-ins.
 */
package com.valrovan.sdk.dto;

public class YSdkPayNotifyRequest extends BaseRequest {
    private String access_token;
    private String appsecret;
    private String openid;
    private String openkey;
    private String order_id;
    private String pay_token;
    private String pf;
    private String pfkey;
    private String time;
    private String zoneid;
    private String platform;

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setAppsecret(String appsecret) {
        this.appsecret = appsecret;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setOpenkey(String openkey) {
        this.openkey = openkey;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setPay_token(String pay_token) {
        this.pay_token = pay_token;
    }

    public void setPf(String pf) {
        this.pf = pf;
    }

    public void setPfkey(String pfkey) {
        this.pfkey = pfkey;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setZoneid(String zoneid) {
        this.zoneid = zoneid;
    }

    public void setPaltform(String platform) {
        this.platform = platform;
    }
}
