/*
 * Waits for the card by stripe swipe, chip insertion, contactless tap or a typed card number. All
 * three readers open on create and on resume, and close on pause, timeout, cancel and back. Each
 * reader callback records the entry mode and fallback flag on currentTrans and closes the readers
 * it does not use. A swiped card that reports as a chip card is rejected with a message. A typed
 * number for transaction types 13 and 8 must equal the original card number.
 */
package com.brarovik.fuyou.action.input;

import android.util.Log;

import com.brarovik.fuyou.api.EnumTransErrCode;

public class CardSwipeAction extends InputAction {
    private static final String TAG = CardSwipeAction.class.getSimpleName();

    @Override
    public void onCreate() {
        appState.cardDetected = false;
        openCardReaders();
        // List only the enabled input modes; the first separator gets a different text
        String tipMsg = appState.isFlagSet(256)?"":appState.getStringRes(or) + " " + appState.getStringRes(swip_card);
        tipMsg += " "+(appState.isFlagSet(512)?"":appState.getStringRes(or) + " " + appState.getStringRes(insert_card));
        tipMsg += " "+(appState.isFlagSet(1024)?"":appState.getStringRes(or)+" "+appState.getStringRes(tap_card));
        tipMsg += " "+appState.getStringRes(or)+" "+appState.getStringRes(input_pan);
        // replaceFirst reads the or text as a regular expression and please as a replacement
        // pattern. Only the first separator, the one before the first enabled mode, is changed.
        // Each disabled mode still leaves an extra space.
        tipMsg = tipMsg.replaceFirst(appState.getStringRes(or), appState.getStringRes(please));
        super.showPrompt(true, TAG, tipMsg, 13, 19, 16);
    }

    private void openCardReaders() {
        openMSR(true);
        openContactCard(true);
        openContactlessCard(true);
    }

    @Override
    public int msrReadCompleted(int status) {
        int result = 4;
        Log.d(TAG, "msrReadCompleted: " + status);
        switch (status) {
            case 0:
                result = 3;
                // A chip card read from the stripe has its data dropped and the message shown, and
                // the method returns 0. Any other good read closes all readers and returns 3.
                if (appState.currentTrans.isChipCard(true)) {
                    openMSR(false);
                    appState.currentTrans.clearCardData();
                    setUIDispData(appState.getStringRes(this_card_is_ic_card));
                    result = 0;
                } else
                    closeAllCards();
                break;
            default:
                openMSR(false);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        openCardReaders();
    }

    @Override
    public void onPause() {
        closeAllCards();
    }

    @Override
    public int cardInserted() {
        closeMSR(true);
        closeContactlessCard(true);
        appState.currentTrans.setFallback(false);
        appState.currentTrans.setPosEntryMode((byte) 5);
        return 3;
    }

    @Override
    public int cardTaped() {
        closeMSR(true);
        closeContactCard(true);
        appState.currentTrans.setFallback(false);
        appState.currentTrans.setPosEntryMode((byte) 7);
        return 3;
    }

    /**
     * Sets fallback and shows the error but leaves every reader as it is, returning 0 rather than
     * 3.
     */
    @Override
    public int cardPowerOnError() {
        appState.currentTrans.setFallback(true);
        setUIDispData(appState.getStringRes(error_ic_power_on));

        return 0;
    }

    @Override
    public int timerOccured() {
        closeAllCards();
        return 1;
    }

    @Override
    public int onEnter(String text) {
        appState.currentTrans.setPosEntryMode((byte) 1);
        appState.currentTrans.setPan(text);
        // Only transaction types 13 and 8 compare the typed number with the original card number.
        // On a mismatch the number has already been stored; the method sets OirCardNumMismatch and
        // returns 5.
        if ((appState.getTransType() == 13 || appState.getTransType() == 8)
                &&
                !appState.currentTrans.getPan().equals(appState.currentTrans.getOriginalCardNo())) {
            appState.setErrorCode(EnumTransErrCode.OirCardNumMismatch.getCode());
            return 5;
        }
        return 3;
    }

    @Override
    public int onCancel() {
        closeAllCards();
        return 1;
    }

    @Override
    public int onBack() {
        closeAllCards();
        return 1;
    }

}
