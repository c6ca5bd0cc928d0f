/*
 * Eleven terminal operations, each taking one request string and returning one response string.
 * The Stub dispatches Binder transactions to these methods, and CloudPayBinder implements them by
 * forwarding to the payment service.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

import android.os.IInterface;

public interface ICloudPay extends IInterface {

    public String balanceQuery(String jsonRequest);

    public String consumeCancel(String jsonRequest);

    public String doReverse(String jsonRequest);

    public String getPOSInfo(String jsonRequest);

    public String initKey(String jsonRequest);

    public String login(String jsonRequest);

    public String payCash(String jsonRequest);

    public String printLast(String jsonRequest);

    public String refund(String jsonRequest);

    public String settle(String jsonRequest);

    public String transact(String jsonRequest);
}
