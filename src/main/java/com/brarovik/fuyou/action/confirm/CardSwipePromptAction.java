/*
 * Prompts for a card with setTransferInCard(true), resetting cardProcessed and pendingCode.
 * Transaction type 40 accepts only an inserted chip card, marks stripe input as not allowed and
 * keeps the stripe reader closed; every other type accepts only a swipe and closes both chip
 * readers. A status-0 swipe, an insert or a tap returns 3, with insert and tap also recording the
 * entry mode. A chip power-on failure flags the error and redraws. Pause, timeout, cancel and back
 * close only the stripe reader, and cancel also switches the lights off.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;
import android.util.Log;

import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.service.LEDControl;

public class CardSwipePromptAction extends PromptAction
{
    private static final String TAG = CardSwipePromptAction.class.getSimpleName();
    
    private String message;
    private String detail;
    
    @Override
    public void onCreate()
    {
        super.onCreate(true);
        
        this.detail = "";
        this.message = "";

        appState.currentTrans.setTransferInCard(true);
        appState.cardProcessed = false;
        appState.pendingCode = -1;
        
        // For type 40 only the contact reader opens and setMagAllowed(false) marks stripe input as
        // not allowed; other types get the stripe reader only.
        if(appState.getTransType() == 40)
        {
            closeMSR(false);
            openContactCard(false);
            appState.currentTrans.setMagAllowed(false);
            this.message = appState.getStringRes(please_insert_card_in);
            
            if(appState.currentTrans.hasCardError())
            {
                this.detail = EnumTransErrCode.ReadIcError.getMessage();
            }
        }
        else
        {
            openMSR(false);
            
            closeContactCard(false);
            closeContactlessCard(false);
            
            this.message = appState.getStringRes(please_swip_card_in);
        }

        
        sendPrompt(TAG, new String[]
        {
            message
        });
    }

    @Override
    public int msrReadCompleted(int status)
    {
        Log.d(TAG, "msrReadCompleted: " + status);
        switch (status)
        {
            case 0:
                // Status 0 returns 3 at once; the track is not parsed here.
                return 3;
                
            default:
                openMSR(false);
        }
        
        return 4;
    }
    
    @Override
    public int cardInserted()
    {
        closeContactlessCard(false);
        appState.led.turnOffAllLights();
        
        appState.currentTrans.setCardError(false);
        
        // Entry mode 5 matches what the other card actions record for an insert.
        appState.currentTrans.setPosEntryMode((byte) 5);

        return 3;
    }

    @Override
    public int cardTaped()
    {
        closeContactCard(true);

        appState.led.turnOnOnly(LEDControl.LIGHT_BLUE);
        
        appState.currentTrans.setCardError(false);
        
        // Entry mode -104 differs from the 7 that CardReadAction records for a tap, but its
        // openReaders treats -104 and 7 alike, opening only the contact reader after an error.
        appState.currentTrans.setPosEntryMode((byte) -104);
        
        return 3;
    }
    
    @Override
    public int cardPowerOnError()
    {
        beepError();

        appState.currentTrans.setCardError(true);
        
        // Only detail changes; message keeps the prompt chosen in onCreate for the transaction
        // type.
        this.detail = EnumTransErrCode.ReadIcError.getMessage();
        showMessage(TAG, this.message, this.detail);
        
        return 0;
    }
    
    @Override
    public void onResume()
    {
        // Type 40 allows no swipe, so its stripe reader stays closed.
        if(appState.getTransType() != 40)
        {
            openMSR(false);
        }
    }
    
    @Override
    public void onPause()
    {
        // Pause closes only the stripe reader; a contact reader opened for type 40 is left as it
        // is.
        closeMSR(false);
    }


    @Override
    public int timerOccured()
    {
        closeMSR(false);
        
        return 1;
        
    }
    
    @Override
    public int onEnter(Bundle data)
    {
        return 4;
    }
    
    @Override
    public int onCancel()
    {
        closeMSR(false);
        
        appState.led.turnOffAllLights();
        
        return 1;
    }
    
    @Override
    public int onBack()
    {
        closeMSR(false);
        
        return 1;
    }

    
}
