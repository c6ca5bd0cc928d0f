/*
 * Maps each ICloudPay call to a numeric request code and runs it through the owning service's
 * handleRequest, then passes the result through finishResponse. Every method is synchronized on
 * this binder, so requests through it run one at a time. doReverse skips the service and returns a
 * fixed message through finishResponse.
 */
package com.brarovik.fuyou.CloudPosPaymentClient.aidl;

class CloudPayBinder extends ICloudPay$Stub {
    final CloudPosPaymentService service;

    CloudPayBinder(CloudPosPaymentService service) {
        this.service = service;
    }


    /**
     * respJson is a static field on the service. It is cleared before each request, and because
     * every caller is synchronized, two requests through this binder cannot interleave between the
     * clear and finishResponse.
     */
    private String callService(int code, String req) {
        CloudPosPaymentService.respJson = null;
        return CloudPosPaymentService.finishResponse(service.handleRequest(code, req));
    }


    @Override
    public synchronized String transact(String req) {
        // The request codes passed here are the service's own codes and differ from the Binder
        // transaction codes in the Stub. For example, transact uses -1 here but arrives as
        // transaction 4.
        return callService(-1, req);
    }


    @Override
    public synchronized String payCash(String req) {
        return callService(1, req);
    }


    @Override
    public synchronized String getPOSInfo(String req) {
        return callService(99, req);
    }


    @Override
    public synchronized String consumeCancel(String req) {
        return callService(13, req);
    }


    @Override
    public synchronized String refund(String req) {
        return callService(3, req);
    }


    @Override
    public synchronized String balanceQuery(String req) {
        return callService(0, req);
    }


    @Override
    public synchronized String printLast(String req) {
        return callService(147, req);
    }


    @Override
    public synchronized String settle(String req) {
        return callService(59, req);
    }


    @Override
    public synchronized String login(String req) {
        return callService(11, req);
    }


    @Override
    public synchronized String initKey(String req) {
        return callService(76, req);
    }


    @Override
    public synchronized String doReverse(String req) {
        // No request reaches handleRequest for this call, and respJson is left as it was.
        return CloudPosPaymentService.finishResponse("尚未支持");
    }
}
