/*
 * Shows the cardholder's ID type and number for a manual check and passes the result to
 * EMVFunction. Enter passes 1 and cancel passes 0, and both return 3. Back returns 4 without
 * reporting anything.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;

import com.brarovik.fuyou.service.EMVFunction;

/**
 * 核对持卡人证件
 */

public class IdCheckAction extends PromptAction {
    private static final String TAG = IdCheckAction.class.getSimpleName();
    private String[] idTypeNames = {"身份证", "军官证", "护照", "入境证", "临时身份证", "其它",};

    @Override
    public void onCreate() {
        int type = appState.currentTrans.getIdType();
        String title = "请核对持卡人证件";
        // A type outside 0 to 5, such as -1 or 6, gives an empty type line.
        String typeStr = 0 <= type && type < idTypeNames.length ? idTypeNames[type] : "";
        String content = appState.currentTrans.getIdNumber();
        String prompt = "检查证件通过请按确认键， \n失败请按取消键";

        super.showPrompt(true, TAG, title, typeStr, content, prompt);
    }

    @Override
    public int onEnter(Bundle resp) {
        EMVFunction.emv_set_id_check_result(1);
        return 3;
    }

    @Override
    public int onCancel() {
        EMVFunction.emv_set_id_check_result(0);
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
