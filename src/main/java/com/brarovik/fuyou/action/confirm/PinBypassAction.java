/*
 * Asks the user to confirm PIN bypass and passes the answer to EMVFunction. Enter passes 1 and
 * cancel passes 0, and both return 3. Back returns 4 without setting anything.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;

import com.brarovik.fuyou.service.EMVFunction;

/**
 * 当无密码输入无效时用户的Yes/No回退确认
 */

public class PinBypassAction extends PromptAction {
    private static final String TAG = PinBypassAction.class.getSimpleName();

    @Override
    public void onCreate() {
        super.showPrompt(true, TAG, appState.getStringRes(confirm_by_pass));
    }

    @Override
    public int onEnter(Bundle resp) {
        EMVFunction.emv_set_pin_bypass_confirmed(1);
        return 3;
    }

    @Override
    public int onCancel() {
        EMVFunction.emv_set_pin_bypass_confirmed(0);
        return 3;
    }

    /**
     * 直接退出
     * @return
     */
    @Override
    public int onBack() {
        return 4;
    }
}
