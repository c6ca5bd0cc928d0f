/*
 * Callback contract reporting a command's intermediate progress, failure with an error code, or
 * successful response.
 */
package com.brarovik.fuyou.api;

public interface TradeListener {
    void onProgress(EnumCommand command, int code, String message, Object response);

    void onTransFailed(EnumCommand command, int errorCode, String message);

    void onTransSucceed(EnumCommand command, Object response);


}
