/*
 * Prompts for a swipe or an insert, with the stripe and contact readers open, after first clearing
 * cardProcessed and the transfer-in-card flag. A swiped chip card is dropped and the prompt
 * changes to ask for an insert, setting trackDone; a swiped non-chip card closes all readers and
 * returns 3. An inserted card clears the card error, sets entry mode 5 and returns 3, while a
 * power-on failure only flags the error and redraws. Pause, cancel, back and timeout all close
 * every reader.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;
import android.util.Log;

import com.brarovik.fuyou.api.EnumTransErrCode;

public class CardPromptAction extends PromptAction
{
    private static final String TAG = CardPromptAction.class.getSimpleName();
    
    private String message;
    private String detail;
    
    @Override
    public void onCreate()
    {
        super.onCreate(true);
        
        openMSR(false);
        openContactCard(false);
        appState.cardProcessed = false;
        // Setting transfer-in-card to false here is the counterpart of CardSwipePromptAction,
        // which sets it to true.
        appState.currentTrans.setTransferInCard(false);
        
        this.message = appState.getStringRes(please_swip_or_insert_card_out);
        this.detail = "";
        if(appState.currentTrans.hasCardError())
        {
            this.detail = EnumTransErrCode.ReadIcError.getMessage();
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
                // isChipCard(true) picks the path: a chip card's swiped track is not kept, so its
                // data is cleared and the screen switches to asking for an insert.
                if(appState.currentTrans.isChipCard(true))
                {
                    appState.currentTrans.clearCardData();
                    // trackDone is read by CardReadAction, which keeps the stripe reader closed
                    // and builds the chip-card message while it is set.
                    appState.trackDone = true;
                    this.message = appState.getStringRes(please_insert_card_out);
                    this.detail =  appState.getStringRes(this_card_is_ic_card);
                    showMessage(TAG, this.message, this.detail);
                    return 0;
                }
                else
                {
                    closeAllCards();
                    return 3;
                }
                
            default:
                // Any non-zero status reopens the stripe reader for another swipe and ends in
                // return 4.
                openMSR(false);
        }
        
        return 4;
    }
    
    @Override
    public void onResume()
    {
        openMSR(false);
        openContactCard(false);
    }
    
    @Override
    public void onPause()
    {
        closeAllCards();
    }
    
    @Override
    public int onEnter(Bundle data)
    {
        return 4;
    }
    
    @Override
    public int onCancel()
    {
        closeAllCards();
        
        return 1;
    }

    @Override
    public int onBack()
    {
        closeAllCards();
        
        return 1;
    }

    @Override
    public int cardInserted()
    {
        // The stripe reader is closed once a chip is seated, and entry mode 5 is the same value
        // CardReadAction.cardInserted records.
        closeMSR(true);
        
        appState.currentTrans.setCardError(false);
        
        appState.currentTrans.setPosEntryMode((byte) 5);
        
        return 3;
    }

    @Override
    public int cardPowerOnError()
    {
        // Marks the error and stays on screen with error_ic_power_on. There is no beep and no reader
        // change.
        appState.currentTrans.setCardError(true);
        
        this.detail = appState.getStringRes(error_ic_power_on);
        showMessage(TAG, this.message, this.detail);
        
        return 0;
    }
    
    @Override
    public int timerOccured()
    {
        closeAllCards();
        
        return 1;
        
    }
    
}
