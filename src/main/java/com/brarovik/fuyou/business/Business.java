/*
 * Drives one transaction as a walk over an array of action codes. startTransaction resets state
 * and checks preconditions, then processTransaction gets the codes from ActionRouter and runs the
 * first one. A code below 100 is reported through CupApi.progress; any other code becomes an
 * Action whose onCreate receives this object. UI and card messages go to the current action, and
 * the shortcut code it returns decides whether to flush, step forward or back, jump to a found
 * code, abort or finish. finishWithResult then runs a closing sequence from CodeOverrides one item
 * at a time through nextSequenceItem.
 */
package com.brarovik.fuyou.business;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.brarovik.fuyou.action.Action;
import com.brarovik.fuyou.action.ActionRegistry;
import com.brarovik.fuyou.api.CupApi;
import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.app.ByteConstants;
import com.brarovik.fuyou.app.PosApplication;
import com.brarovik.fuyou.controller.Controller;
import com.brarovik.fuyou.controller.ControllerProtocol;
import com.brarovik.fuyou.db.TransactionRecord;
import com.brarovik.fuyou.service.EMVFunction;
import com.brarovik.fuyou.service.PrinterService;
import com.brarovik.util.ActionIndexer;

public class Business implements ControllerProtocol, ByteConstants {
    protected static final PosApplication app = PosApplication.getInstance();

    private int cardType;

    /**
     * Index into actionCodes of the running action. It is -1 when an action was started by
     * restartAction, which makes stepBy go back or finish instead of indexing the array.
     */
    protected int actionPos;

    protected int[] actionCodes;

    protected Action currentAction;


    /**
     * Zero after a reset. finishWithResult sets it to 2, and callers read it through getStepIndex.
     */
    protected int stepIndex;

    private int transCode;

    /**
     * True only after UI_C_BACK on transCode 162, 164 or 166. While it holds, advance steps by -1
     * instead of +1.
     */
    private boolean backward;

    public static boolean enabled = false;

    /**
     * When true, a tryRunAction call with flag bit 4 never takes the option path.
     */
    private boolean skipCheck;


    private Bundle extras;

    /**
     * Closing codes run by nextSequenceItem, with sequenceIndex pointing at the last item run.
     */
    private int[] sequence;

    private int sequenceIndex;


    protected final int FLAG_MASK                = 0xff;

    protected final int FLAG_PREV_ALLOWED    = 0x01;

    protected final int FLAG_LAST_ALLOWED    = 0x02;


    protected final int FLAG_NO_SKIP            = 0x04;

    protected final int FLAG_RESTART            = 0x100;

    protected final int FLAG_RESET            = 0x400;

    protected final int FLAG_NEXT                = 0x1000;

    protected final int FLAG_FINISH            = 0x8000;


    /**
     * transCode -1 makes processTransaction do nothing until a new code is set. currentAction null
     * makes incoming messages drop.
     */
    protected void resetState() {
        this.cardType = 1;
        this.stepIndex = 0;
        this.transCode = -1;

        this.actionCodes = null;
        this.actionPos = 0;
        this.currentAction = null;

        this.backward = false;
        this.skipCheck = false;

        this.extras = null;
        this.sequence = null;
        this.sequenceIndex = 0;
    }

    public void startTransaction(int transCode, int menuId, boolean mustComplete) {
        Log.d("Business", "start");
        // The one transCode is used as the code, the transaction type and the record type.
        // mustComplete is stored as skipCheck.
        initTransaction(true, mustComplete, transCode, transCode, transCode);
        // On failure checkPreconditions has already stored the error code, so abort only needs to
        // finish.
        if (checkPreconditions())
            processTransaction();
        else { abort(); }
    }


    protected void initTransaction(boolean refreshDate, boolean skipCheck, int transCode, int transType, int recordType) {
        // State is reset first so nothing from the previous transaction survives. The record type is
        // set on the shared record before loadDefaults runs.
        resetState();
        // an option list resumes at pendingIndex within its transaction, a new one starts at its first option
        app.pendingIndex = 0;

        if (refreshDate) app.refreshCalendar();
        this.skipCheck = skipCheck;
        this.transCode = transCode;

        app.setTransType(transType);
        TransactionRecord txnRecord = app.currentTrans;
        txnRecord.setType(recordType);
        txnRecord.loadDefaults();
    }


    protected boolean checkPreconditions() {
        int errCode = checkTransaction(this.transCode);
        if ((0 != errCode)) {
            app.setErrorCode(errCode);
            return false;
        }
        if (!app.isFlagSet(8)) {
            notifyOutbox(C_PINPAD_OPEN);
        }

        TransactionRecord txnRecord = app.currentTrans;
        // Only transaction types 1 and 24 change the record here. Every other type keeps the
        // values set by loadDefaults.
        switch (app.getTransType()) {
            case 1:
                txnRecord.setPinChecked(true);
                break;
            case 24:
                txnRecord.setPosEntryMode((byte) -110);
                break;
        }
        EMVFunction.emv_set_fastest_qpboc_process(0);
        return true;
    }


    /**
     * A negative transCode, such as the reset value -1, runs nothing. Code 135 is the one code
     * that leaves ignoreState unset. Codes already in actionCodes are kept rather than fetched
     * again, and a null result from ActionRouter is only logged, so the transaction stays open
     * with no action.
     */
    protected void processTransaction() {
        Log.d("Business", "process:" + this.transCode);
        if (0 <= this.transCode) {
            if (this.transCode != 135) {
                app.setIgnoreState(true);
            }
            if (null == this.actionCodes) {
                this.actionCodes = ActionRouter.getCodes(this.transCode);
            }
            if (null != this.actionCodes) {
                doAction(0);
                return;
            }
            Log.d("Business", "actions=null");
        }
    }

    /**
     * Card events and cancel are handled fully here. ENTER and BACK set the direction and then
     * reach the action, and any other message goes to the action with the direction unchanged. For
     * example, BACK on transCode 164 makes the next advance step back by one.
     */
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case EMV_C_CARD_EVENT:
                onCardRead(msg.arg1);
                return;

            case UI_C_CANCEL:
                goBack();
                return;
            case UI_C_ENTER:
                this.backward = false;
                break;
            case UI_C_BACK:
                if (this.transCode == 162 || this.transCode == 164 || this.transCode == 166) {
                    this.backward = true;
                    break;
                } else {
                    this.backward = false;
                    break;
                }
        }

        dispatchToAction(msg, -1);
    }


    /**
     * The action's int result is fed straight into handleShortcut. With no current action the
     * message is dropped.
     */
    protected void dispatchToAction(Message msg, int eventCode) {
        Action action = this.currentAction;
        if (null != action)
            handleShortcut((null != msg) ? action.handleMessage(msg) : action
                    .handleMessage(eventCode));
    }


    /**
     * The result of a shortcut code depends on the current index. For code 2 at actionPos 0, the
     * index -1 fails flag bit 1, so goBack runs. Code 16 with none of 12, 3350 or 3370 in the list
     * gets -1, which takes flag bit 1 and calls advance. Code 5 aborts without setting an error
     * code. Codes not listed, such as 4, do nothing.
     */
    public void handleShortcut(int shortcutCode) {
        switch (shortcutCode) {
            case 0:
                flushAction();
                break;
            case 1:
                app.setErrorCode(EnumTransErrCode.UserCancelled.getCode());
                abort();
                break;
            case 2:
                tryRunAction(this.actionPos - 1, 1, 256);
                break;
            case 3:
                advance();
                break;
            case 5:
                abort();
                break;
            case 6:
                // Starts business 1 when config int 3 is 1, and business 4 otherwise.
                int startId = (1 == app.config.getInt(3)) ? 1 : 4;
                Controller.startBusiness(startId);
                break;
            case 7:
                Controller.startBusiness(35);
                break;
            case 19:
                tryRunAction(this.actionPos, 1, 256);
                break;
            case 16:
                tryRunAction(findFirstIndex(true), 3, 4096);
                break;


            case 8:
                Controller.showMenu(170);
                break;
            case 9:
                // The host response code is cleared before jumping to the next code 7.
                app.currentTrans.setHostResponseCode(null);
                tryRunAction(findNextIndex(7, true), 3, 4096);
                break;

            case 17:
                tryRunAction(findNextIndex(11, true), 3, 4096);
        }
    }


    /**
     * Tapped and inserted cards set pendingCode to the card type and everything else sets it to
     * -1, before the event is dispatched so the action can read it. An unknown card type under n 0
     * still dispatches event -1. Any n other than 0, 1, 9 or 10 is ignored.
     */
    public void onCardRead(int n) {
        int transEvent = -1;
        int exState = -1;
        switch (n) {
            case 0:
                int cardType = EMVFunction.get_card_type();
                switch (cardType) {
                    case 2:
                        transEvent = C_BUSINESS_CARD_TAPED;
                        exState = cardType;
                        break;
                    case 1:
                        transEvent = C_BUSINESS_CARD_INSERTED;
                        exState = cardType;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                transEvent = C_BUSINESS_CARD_REMOVED;
                break;
            case 9:
                transEvent = C_BUSINESS_CARD_POWERON_ERROR;
                break;
            case 10:
                transEvent = C_BUSINESS_MORE_CARDS_TAPED;
                break;
            default:
                return;
        }
        app.pendingCode = exState;
        dispatchToAction(null, transEvent);
    }


    /**
     * actionPos is not moved here. The current action gets C_BUSINESS_CANCEL, and the shortcut
     * code it returns decides what happens next.
     */
    protected void goBack() {
        dispatchToAction(null, C_BUSINESS_CANCEL);
    }


    /**
     * resetState clears currentAction, so messages arriving after this point are dropped until a
     * new transaction starts.
     */
    public void finish() {
        Log.d("Business", "Business.finish");
        app.led.turnOffAllLights();
        app.setIgnoreState(false);
        resetState();
        Controller.reset();
    }


    public void abortWithCode(int code) {
        app.setErrorCode(code);
        abort();
    }


    /**
     * Callers that need an error code must set it first, as abortWithCode does.
     */
    protected void abort() {
        Log.d("Business", "Business.error");
        finish();
    }


    /**
     * Runs action 1620 outside actionCodes with actionPos -1, and keeps stepIndex.
     */
    public void startNewAction() {
        restartAction(1620, false);
    }


    protected void flushAction() {
        if (null != this.currentAction) {
            this.currentAction.onFlush(this.extras);
        }
    }


    public void advance() {
        Log.d("Business", "nextAction");
        stepBy(this.backward ? -1 : 1);
    }


    /**
     * For example, with three codes and actionPos 2, a step of +1 gives 3, which fails flag bit 2,
     * so the transaction finishes. A step of -1 from 0 gives -1, which leads to goBack. When
     * actionPos is already -1, a negative step goes back and any other step finishes.
     */
    public void stepBy(int step) {
        if (this.actionPos >= 0) {
            this.actionPos += step;
            if (step < 0) {
                tryRunAction(this.actionPos, 1, 256);
            } else {
                tryRunAction(this.actionPos, 2, 32768);
            }
        } else
            if (step < 0) {
                goBack();
            } else
                finish();
    }


    /**
     * sequence must be set before this is called. The test -1 < sequenceIndex keeps sequence[-1]
     * from being read on the first call. In AIDL state 2 with batch index 1, an item of 2 exits
     * AIDL instead of moving on. The method returns false once the index passes the end.
     */
    public boolean nextSequenceItem() {
        if (app.aidlState == 2 && app.currentTrans.getBatchIndex() == 1 && -1 < this.sequenceIndex &&
                this.sequence[this.sequenceIndex] == 2) {
            Controller.exitAidl();
            return true;
        } else {
            int cnt = this.sequence.length;
            this.sequenceIndex++;
            if (cnt > this.sequenceIndex) {
                int transCode = this.sequence[this.sequenceIndex];
                runDirectAction(transCode, false);
                return true;
            }
        }
        return false;
    }

    public void finishWithResult(boolean success) {
        // 结束当前交易，执行全局的结束Actions
        setStepIndex(2);
        // A successful result uses the shared closing list under code -1. A failed result uses the
        // list for this transCode.
        int transCode = success ? -1 : this.transCode;
        int[] codes = CodeOverrides.getCodes(transCode);
        setSequence(codes);
        // Starting at -1 makes the first nextSequenceItem call run sequence[0].
        setSequenceIndex(-1);
        nextSequenceItem();
    }


    /**
     * Flag bits 1 and 2 stop at an index below 0 or past the end, either one when both are chosen,
     * and bit 4 adds skipCheck false. The options fire only if the chosen conditions hold. Options
     * 0x1000, 256 and 32768 equal FLAG_NEXT, FLAG_RESTART and FLAG_FINISH and may fire together in
     * that order.
     */
    protected void tryRunAction(int index, int flags, int options) {
        // For example, flags 2 with index 3 and three codes fails the bounds check, so option
        // 32768 finishes. Flags 3 with index 1 runs doAction(1). Flags 0 always runs doAction.
        // Flags 4 alone takes the option path whenever skipCheck is false.
        if ((0 != (flags & 255)) && ((0 == (flags & 3)) || ((0 != (flags & 1)) && (index < 0)) ||
                ((0 != (flags & 2)) && (index >= this.actionCodes.length))) &&
                ((0 == (flags & 4) || (!this.skipCheck)))) {

            if (0 != (options & 0x1000))
                advance();
            if (0 != (options & 256))
                goBack();
            if (0 != (options & 32768))
                finish();
        } else
            doAction(index);
    }


    protected void doAction(int index) {
        Log.d("Business", "doAction " + index);
        // actionPos is set before the skip check so that advance steps from this index and does
        // not rerun it.
        this.actionPos = index;
        // Codes 3850 and 3820 are skipped in the current direction when an API caller takes the
        // result. Codes below 100 go to CupApi.progress instead of an Action. index must lie
        // inside actionCodes.
        if (CupApi.hasTradeListener() && ((this.actionCodes[index] == 3850) || (this.actionCodes[index] == 3820))) {
            advance();
        } else {
            int code = this.actionCodes[index];
            if (code < 100) {
                CupApi.progress(code);
            } else {
                runDirectAction(code, false);
            }
        }
    }


    protected void restartAction(int code, boolean resetIndex) {
        // -1 marks an action outside the list, so a later stepBy goes back or finishes rather than
        // indexing actionCodes.
        this.actionPos = -1;
        if (resetIndex)
            this.stepIndex = 0;
        runDirectAction(code, false);
    }


    public void runDirectAction(int code, boolean restart) {
        Log.d("Business", "directAction " + code);
        this.currentAction = ActionRegistry.findAction(code);
        // An unknown code leaves currentAction null, so later messages are dropped until another
        // action starts.
        if (null == this.currentAction) {
            Log.e("Business", "Failed to getAction: " + code);
            return;
        }
        this.currentAction.setId(code);
        // When restart is true, onCreate runs even for codes below 100.
        if (code < 100 && !restart) {
            CupApi.progress(code);
        } else {
            this.currentAction.onCreate(this);
        }
    }


    protected int findNextIndex(int actionCode, boolean forward) {
        // forward is passed to ActionIndexer as -1 and backward as 1, together with the current
        // actionPos. Callers treat a negative result as not found.
        return ActionIndexer.find(actionCode, forward ? -1 : 1, this.actionCodes,
                this.actionPos);
    }


    protected int findFirstIndex(boolean forward) {
        // Tries 12, then 3350, then 3370, and returns the first non-negative index. If none is
        // found it returns the last search's result.
        int index = -1;
        int[] codes = {12, 3350, 3370};
        for (int code : codes) {
            index = findNextIndex(code, forward);
            if (0 <= index) {
                break;
            }
        }
        return index;
    }


    /**
     * The checks run in order and the first failure returns its code. App flags 4, 16 and 2 bypass
     * the paper, login and batch checks. For example, code 12 with one pending item returns
     * SettleFirst even when flag 2 is set.
     */
    protected int checkTransaction(int transactionCode) {
        if (!app.config.isFlagSet(transactionCode)) {
            return EnumTransErrCode.NotSupport.getCode();
        }
        if (((!app.isFlagSet(4)) && (PrinterService.isPaperOut()))) {
            return EnumTransErrCode.PrinterNoPaper.getCode();
        }
        if (!app.isFlagSet(16)) {
            if (!app.config.isSwitcherSet(0)) {
                return EnumTransErrCode.LoginFirst.getCode();
            }
        }
        if (!app.isFlagSet(2)) {
            if ((1 == app.config.getInt(27)) && (2 != app.aidlState)) {
                return EnumTransErrCode.AidlModeOnly.getCode();
            }
            if (app.getCurrentBatch().getPendingCount() >= app.config.getInt(16)) {
                return EnumTransErrCode.TransFull.getCode();
            }
            if (app.config.getInt(0) > 0) {
                return EnumTransErrCode.SettleFirst.getCode();
            }
        }
        if (((transactionCode == 12) || (transactionCode == 69))) {
            if (app.getCurrentBatch().getPendingCount() > 0) {
                return EnumTransErrCode.SettleFirst.getCode();
            }
        }
        return 0;
    }


    protected void notifyOutbox(int code) {
        Controller.notifyOutboxHandlers(code);
    }

    public int getStepIndex() {
        return this.stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public int getTransCode() {
        return this.transCode;
    }

    public void setSkipCheck(boolean val) {
        this.skipCheck = val;
    }

    public Bundle getExtras() {
        return this.extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setSequence(int[] exeSequence) {
        this.sequence = exeSequence;
    }

    public void setSequenceIndex(int n) {
        this.sequenceIndex = n;
    }
}
