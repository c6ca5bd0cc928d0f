/*
 * Shows the message for the stored error code with a beep and the red light, adding a remove-card
 * hint when pendingCode is 1 or 2. Enter, back and timeout all route to onCancel, which turns the
 * lights off before the base cancel.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;

import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.service.LEDControl;

public class ErrorAction extends PromptAction
{
    private static final String TAG = ErrorAction.class.getSimpleName();
    
    @Override
    public void onCreate()
    {
        // For type 11 with a non-zero aidlState the error screen is skipped and the business
        // finished.
        if((appState.getTransType() == 11)
                && (appState.aidlState != 0))
        {
            stopTimer();
        
            business.finish();
            return;
        }
        
        beepError();
        appState.led.turnOnOnly(LEDControl.LIGHT_RED);
        
        String message = EnumTransErrCode.getMessage(appState.getErrorCode());
        String hint = "";
        
        if((appState.pendingCode == 1) || (appState.pendingCode == 2))
        {
            hint = appState.getStringRes(please_remove_card);
        }

        /* 错误次数超过上限时重置参数并清零计数 */
        if ((appState.retryCount == 0) && (++appState.errorCount > appState.config.getInt(11)))
        {
            appState.config.setInt(4, 0);
            appState.errorCount = 0;
        }
        super.showPrompt(true, TAG, new String[] { message, hint });
    }
    
    @Override
    public int onEnter(Bundle data)
    {
        return onCancel();
    }

    @Override
    public int onCancel()
    {
        appState.led.turnOffAllLights();
        return super.onCancel();
    }
    
    @Override
    public int timerOccured()
    {
        return onCancel();
    }
    
    @Override
    public int onBack() 
    {
        return onCancel();
    }

}
