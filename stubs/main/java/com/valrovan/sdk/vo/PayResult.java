/*
 * Part of the fusion login/payment SDK stand-in (outside code, the host that loads TencentYSdkPlatform
 * and shows the SDK views): called members only, doing the local work; its server and billing are stand-ins.
 */
package com.valrovan.sdk.vo;

public class PayResult {
    private int amount;
    private String payIdentify;

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setPayIdentify(String payIdentify) {
        this.payIdentify = payIdentify;
    }

    @Override
    public String toString() {
        return "PayResult{amount=" + amount + ", payIdentify=" + payIdentify + "}";
    }
}
