/*
 * Runs the card-reading step: onCreate checks whether reading applies for the transaction type and
 * config switches, and otherwise skips the step. When the step runs, openReaders picks the readers
 * from the card-error state and the last entry mode, and buildMessages composes the prompt. Each
 * reader event (swipe, insert, tap, contactless kernel callback, power-on failure, several cards)
 * records the entry mode and card-error flag on currentTrans before it returns. Shared state lives
 * in appState: trackDone, pendingCode, the error code and currentTrans. buildMessages both reads
 * and clears trackDone and the error code, so these must be set before it runs.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;
import android.util.Log;

import com.brarovik.util.AmountFormatter;
import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.service.EMVFunction;
import com.brarovik.fuyou.service.LEDControl;

public class CardReadAction extends PromptAction
{
	private static final String TAG = CardReadAction.class.getSimpleName();

    
    private String message;
    private String detail;
    private String hint;
    
    @Override
    public void onCreate()
    {
        // * 特殊的前提条件
        if((appState.currentTrans.getPosEntryMode() == 0 || appState.currentTrans.getPosEntryMode() == 1 || appState.currentTrans.hasCardError())
                && ((appState.getTransType() != 8) || appState.config.isSwitcherSet(26))
                && (((appState.getTransType() != 13) 
                        && (appState.getTransType() != 18)
                        && (appState.getTransType() != 21)) 
                        || appState.config.isSwitcherSet(24))
                && ((appState.getTransType() != 1) || (appState.currentTrans.getPosEntryMode() != 5) || appState.contactlessAllowed))
        {
            // Examples of the gate: type 8 runs only with switcher 26 set; types 13, 18 and 21
            // need switcher 24; type 1 after an errored entry mode 5 needs contactlessAllowed.
            // pendingCode is reset so ErrorAction's remove-card hint for 1 or 2 cannot come from a
            // stale value.
            appState.currentTrans.setPosEntryMode((byte) 0);
            appState.pendingCode = -1;
            
            // Entry mode was just reset to 0, so with a card error no case in openReaders' switch
            // matches and only the stripe reader can open; onResume calls openReaders with
            // whatever mode is recorded by then.
            openReaders();
            appState.cardProcessed = false;
            buildMessages();
            sendPrompt(TAG, message, detail, hint);
        }
        else
        {
            skipAction();
        }
    }
    
    private void openReaders()
    {
        // Without a card error both chip readers open. After an error, mode 5 opens only
        // contactless, modes -104 and 7 open only contact, and any other mode opens neither.
        boolean openIc = false;
        boolean openRf = false;
        
        if(!appState.currentTrans.hasCardError())
        {
            openIc = true;
            openRf = true;
        }
        else
        {
            /* 读卡出错后，按上次的输入方式打开另一种读卡器 */
            switch (appState.currentTrans.getPosEntryMode())
            {
                case 5:
                    openRf = true;
                    break;
                    
                case -104:
                case 7:
                    openIc = true;
                    break;
            }
        }
        
        // The stripe reader stays closed while trackDone is set, which happens after a chip card
        // has been swiped.
        if(!appState.trackDone)
        {
            openMSR(true);
        }
        /* 支持接触式IC卡 */
        if(openIc)
        {
            openContactCard(true);
        }
        /* 支持射频卡 */
        if(openRf)
        {
            openContactlessCard(true);
        }
    }
    
    /**
     * replaceFirst swaps only the first or text for the please text, so the first listed reader
     * gets a different lead word. String.replaceFirst reads the or text as a regular expression.
     */
    private void buildMessages()
    {
        // All three strings are reset first, so a field that a branch does not set is shown empty
        // rather than with text from an earlier build.
        hint = "";
        detail = "";
        message = "";
        
        // This branch serves types 0, 1, 3 and 4 when no swipe is pending and no error is flagged;
        // an amount above zero goes on the first line and moves the reader list to the second. A
        // reader entry is dropped when its flag bit is set: 1024 for tap, 512 for insert, 256 for
        // swipe.
        if(((appState.getTransType() == 0)
                || (appState.getTransType() == 1)
                || (appState.getTransType() == 3)
                || (appState.getTransType() == 4)
                ) 
                && !appState.trackDone
                && !appState.currentTrans.hasCardError()
                )
        {
            if(appState.currentTrans.getTransAmount() > 0)
            {
                message = appState.getStringRes(amount) + "  RMB " + AmountFormatter.format(appState.currentTrans.getTransAmount());
                
                detail  = (appState.isFlagSet(1024)? "": appState.getStringRes(or) + " " + appState.getStringRes(tap_card)) + " "
                        + (appState.isFlagSet(512)? "": appState.getStringRes(or) + " " + appState.getStringRes(insert_card)) + " "
                        + (appState.isFlagSet(256)? "": appState.getStringRes(or) + " " + appState.getStringRes(swip_card)) + "";
                // Example: with only 1024 set, detail is " [or] [insert] [or] [swipe]" and
                // replaceFirst turns it into " [please] [insert] [or] [swipe]"; the leading space
                // from the empty tap entry stays.
                detail = detail.replaceFirst(appState.getStringRes(or), appState.getStringRes(please));
            }
            else
            {
                message = (appState.isFlagSet(1024)? "": appState.getStringRes(or) + " " + appState.getStringRes(tap_card)) + " "
                        + (appState.isFlagSet(512)? "": appState.getStringRes(or) + " " + appState.getStringRes(insert_card)) + " "
                        + (appState.isFlagSet(256)? "": appState.getStringRes(or) + " " + appState.getStringRes(swip_card)) + "";
                
                message = message.replaceFirst(appState.getStringRes(or), appState.getStringRes(please));
            }
        }
        else
        {
            if(appState.trackDone)
            {
                // trackDone is cleared here, so the swiped-card message is built once per swipe.
                appState.trackDone = false;
                
                // The chip-card branch lists insert before tap and never offers a swipe.
                message = appState.getStringRes(this_card_is_ic_card);
                
                detail  = (appState.isFlagSet(512)? "": appState.getStringRes(or) + " " + appState.getStringRes(insert_card)) + " "
                        + (appState.isFlagSet(1024)? "": appState.getStringRes(or) + " " + appState.getStringRes(tap_card)) + " ";
                detail = detail.replaceFirst(appState.getStringRes(or), appState.getStringRes(please));
            }
            else
            if(appState.currentTrans.hasCardError())
            {
                beepError();
                
                // An error code of zero or below falls back to the read-IC error, so a message is
                // chosen even when no code was set.
                int errCode = appState.getErrorCode();
                if(errCode <= 0)
                {
                    errCode = EnumTransErrCode.ReadIcError.getCode();
                }
                
                message = EnumTransErrCode.getMessage(errCode);
                // TryOtherCard gets no swipe line; every other code asks for a swipe.
                if(errCode != EnumTransErrCode.TryOtherCard.getCode())
                {
                    detail  = appState.getStringRes(please_swip_card);
                }
                
                hint    = appState.getStringRes(or) + appState.getStringRes(press_cancel_to_back);

                // The code is zeroed after use, so a later build with the error flag still set
                // falls back to the read-IC error unless a new code is stored.
                appState.setErrorCode(0);
            }
            else
            {
                // The default order is swipe, insert, tap, with each entry followed by a space.
                message = (appState.isFlagSet(256)? "": appState.getStringRes(or) + " " + appState.getStringRes(swip_card)) + " "
                            + (appState.isFlagSet(512)? "": appState.getStringRes(or) + " " + appState.getStringRes(insert_card)) + " "
                            + (appState.isFlagSet(1024)? "": appState.getStringRes(or) + " " + appState.getStringRes(tap_card)) + " ";
                
                message = message.replaceFirst(appState.getStringRes(or), appState.getStringRes(please));
            }
        }
        
        
    }

    @Override
    public int msrReadCompleted(int status)
    {
        Log.d(TAG, "msrReadCompleted: " + status);
        switch (status)
        {
            case 0:
                // Only status 0 is handled. A good track is committed and the screen stays (0)
                // with the chip readers left open. A bad track closes all readers and returns 3.
                if(appState.currentTrans.isChipCard(true))
                {
                    appState.currentTrans.setPosEntryMode((byte) 0);
                    appState.pendingCode = -1;

                    openMSR(false);
                    appState.trackDone = true;
                    appState.currentTrans.clearCardData();

                    // Trace: trackDone was just set, so buildMessages skips its first branch and
                    // takes the chip-card branch. That branch clears trackDone again and sets the
                    // message to this_card_is_ic_card, with insert and tap in the detail and an
                    // empty hint.
                    buildMessages();
                    
                    showMessage(TAG, message, detail, this.hint);

                    return 0;
                }
                else
                {
                    closeAllCards();
                    return 3;
                }
                
            default:
                // A non-zero status reopens the stripe reader and returns 4 without redrawing.
                openMSR(false);
        }

        return 4;
    }
    
    @Override
    public void onResume()
    {
        openReaders();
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
        closeMSR(true);
        closeContactlessCard(true);
        appState.led.turnOffAllLights();
        
        // Switchers 99, 100 and 101 must all be set before a chip card is accepted; otherwise the
        // IcParamNotDownload code is stored and 5 is returned. The stripe and contactless readers
        // and the lights are already off by then.
        if(appState.config.isSwitcherSet(99) 
                && appState.config.isSwitcherSet(100) 
                && appState.config.isSwitcherSet(101))
        {
            appState.currentTrans.setCardError(false);
            
            appState.currentTrans.setPosEntryMode((byte) 5);
        }
        else
        {
            appState.setErrorCode(EnumTransErrCode.IcParamNotDownload.getCode());
            return 5;
        }

        return 3;
    }

    @Override
    public int cardTaped()
    {
        closeMSR(true);
        closeContactCard(true);

        if(appState.config.isSwitcherSet(99) 
                && appState.config.isSwitcherSet(100) 
                && appState.config.isSwitcherSet(101))
        {
            // A tap on type 1 rewrites the type to 35 in both appState and currentTrans and sets
            // forceOnline; emvProcessCallback rewrites the type the same way but leaves
            // forceOnline unchanged.
            if(appState.getTransType() == 1)
            {
                appState.forceOnline = true;
                appState.setTransType(35);
                appState.currentTrans.setType(35);
            }
            
            appState.led.turnOnOnly(LEDControl.LIGHT_BLUE);
            appState.currentTrans.setCardError(false);
            
            // Entry mode 7 is the value openReaders reads after an error to reopen only the
            // contact reader.
            appState.currentTrans.setPosEntryMode((byte) 7);
        }
        else
        {
            appState.setErrorCode(EnumTransErrCode.IcParamNotDownload.getCode());
            return 5;
        }
        
        return 3;
    }

    @Override
    public int cardPowerOnError()
    {
        // * 在接触式读卡时出错，则重新读卡
        beepError();
        closeAllCards();
        // Flag 256 is the bit that hides the swipe option, so with it set there is no swipe
        // fallback and the step ends with the read-IC error code and 5.
        if(appState.isFlagSet(256))
        {
            appState.setErrorCode(EnumTransErrCode.ReadIcError.getCode());
            
            return 5;
        }

        this.message = EnumTransErrCode.ReadIcError.getMessage();
        this.detail  = appState.getStringRes(please_swip_card);
        this.hint = appState.getStringRes(or) + " " + appState.getStringRes(press_cancel_to_back);
        
        // Only the stripe reader is reopened; the card error set below makes the next
        // buildMessages take its error branch.
        openMSR(false);
        
        showMessage(TAG, this.message, this.detail, this.hint);

        appState.currentTrans.setCardError(true);
        
        return 0;
    }
    
    @Override
    public int moreCardsTaped()
    {
        // With several cards in the field, everything is reset and closed, the card error is
        // flagged, and MoreCard is stored where ErrorAction and buildMessages read the error code.
        appState.currentTrans.setPosEntryMode((byte) 0);
        appState.pendingCode = -1;
        closeAllCards();
        
        appState.currentTrans.setCardError(true);
        
        appState.setErrorCode(EnumTransErrCode.MoreCard.getCode());
        return 5;
        
    }

    @Override
    public int timerOccured()
    {
        closeAllCards();
        
        return 1;
        
    }
    
    @Override
    public int emvProcessCallback(byte sw1, byte sw2)
    {
        // Contactless kernel result: the other readers close, the transaction is marked
        // contactless with entry mode 7, and the kernel type and the status bytes sw1 and sw2 are
        // kept on currentTrans.
        closeMSR(true);
        closeContactCard(true);
        appState.led.turnOnOnly(LEDControl.LIGHT_BLUE);
        
        if(appState.getTransType() == 1)
        {
            appState.setTransType(35);
            appState.currentTrans.setType(35);
        }
        appState.currentTrans.setContactless(true);
        appState.currentTrans.setCardError(false);
        appState.currentTrans.setPosEntryMode((byte) 7);

        appState.currentTrans.setKernelType((byte) EMVFunction.emv_get_kernel_type());
        appState.currentTrans.setSw1(sw1);
        appState.currentTrans.setSw2(sw2);
        
        return 3;
    }
    
    
}
