/*
 * Sends the stored master key to the pinpad as soon as the action is created, then clears
 * appState.masterKey. A key entered later is sent again only when it is exactly 32 characters
 * long; a 16-character entry shows a message and returns 0. updateMasterKeyCompleted returns 3 on
 * status 0, and otherwise shows PinpadError and returns 0.
 */
package com.brarovik.fuyou.action.input;

import android.os.Bundle;

import com.brarovik.fuyou.api.EnumTransErrCode;

/**
 * 获取主密钥
 */
public class MasterKeyInputAction extends InputPromptAction {
    private static final String TAG = MasterKeyInputAction.class.getSimpleName();

    @Override
    public void onCreate() {
        Bundle bundle = new Bundle();
        bundle.putString("sValue", appState.masterKey);
        // Cleared after the key is copied into the bundle, so the key no longer stays in appState.
        appState.masterKey = "";
        sendRequestToController(C_PINPAD_UPDATE_MK, bundle);
    }

    @Override
    public int onEnter(Bundle bundle) {
        int status;
        String value = bundle.getString("sValue");
        if (value.length() != 32) {
            setUIDispData("主密钥位数必须是32");
            status = 0;
        } else {
            bundle.putString("sValue", value);
            sendRequestToController(C_PINPAD_UPDATE_MK, bundle);
            status = 4;
        }
        return status;
    }

    @Override
    public int updateMasterKeyCompleted(int statusCode) {
        if (statusCode == 0) {
            return 3;
        } else {
            setUIDispData(EnumTransErrCode.PinpadError.getCode());
            return 0;
        }
    }
}
