/*
 * Pages through stored transactions one per screen, reading each record into currentTrans through
 * transDao. onCreate checks the batch, then either loads the single record linked to the old trace
 * (type 143) or opens a query over all records, and finally reports an error or draws the first
 * page. Enter and backspace move a 1-based transIndex within 1..transCount together with the
 * cursor, and buildLines turns the current record into six display lines. Cancel and back close
 * the cursor for type 144 before the base cancel.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;

import com.brarovik.util.AmountFormatter;
import com.brarovik.util.HexUtils;
import com.brarovik.fuyou.api.EnumTransErrCode;

public class TransReviewAction extends PromptAction
{
	private static final String TAG = TransReviewAction.class.getSimpleName();

    
    /**
     * transCount is the number of records available; transIndex is the 1-based position shown and
     * is kept in step with the cursor.
     */
    private int transCount;
    private int transIndex;
    
    private String titleLine;
    private String cardNoLine;
    private String amountLine;
    private String traceNoLine;
    private String authCodeLine;
    private String timeLine;
    
    @Override
    public void onCreate()
    {
        int errCode = 0;
        
        // The do/while(false) block lets each failed check break straight to the single error
        // report below, with errCode naming the first failure.
        do
        {
            // An empty pending count stops the review before any lookup, so no query is made.
            if(appState.getCurrentBatch().getPendingCount() == 0)
            {
                errCode = EnumTransErrCode.NoTransInTerminal.getCode();
                break;
            }
            // For type 143 only the record linked to the session's original transaction id is
            // looked up; it is the one and last record, so Enter pages no further.
            if(appState.getTransType() == 143)
            {
                // 只查找与当前交易关联的一笔记录
                boolean hasRecord = appState.transDao.findTrans(appState.currentTrans.getOldTrace(), (byte)-1, (byte)-1, appState.currentTrans);
                if(! hasRecord)
                {
                    errCode = EnumTransErrCode.TransNotFound.getCode();
                    break;
                }
                
                this.transCount = 1;
                this.transIndex = 1;
                
            }
            else
            {
                // currentTrans is passed to the query, and buildLines reads it for the first page;
                // the cursor count becomes the page total.
                boolean hasRecord = appState.transDao.queryAllTrans(appState.currentTrans, true);
                if(hasRecord)
                {
                    this.transCount = appState.transDao.getCursorCount();
                    this.transIndex = 1;
                }
                else
                {
                    errCode = EnumTransErrCode.TransEmpty.getCode();
                    break;
                }
            }
        } while(false);
        
        /* 错误，报告并返回 */
        if(errCode != 0)
        {
            // error() reports the code, and onCreate returns before any lines are built or shown.
            error(errCode);
            return;
        }
        
        buildLines();
        
        super.showPrompt(true, TAG, new String[] {
                this.titleLine,
                this.cardNoLine,
                this.amountLine,
                this.traceNoLine,
                this.authCodeLine,
                this.timeLine
        });

    }

    // * 向后翻动一页
    @Override
    public int onEnter(Bundle data)
    {
        // * 必须有多笔交易可供查看
        if(this.transIndex < this.transCount)
        {
            // Example: with 3 records at index 3 the check fails and 4 is returned with no cursor
            // move; at index 1 the index becomes 2 and nextRecord loads the next record.
            ++this.transIndex;
            
            // * 定位交易数据
            if(appState.transDao.nextRecord(appState.currentTrans))
            {
                buildLines();
                
                showMessage(TAG, this.titleLine, this.cardNoLine, this.amountLine
                        , this.traceNoLine, this.authCodeLine, this.timeLine);
                return 0;
            }
        }
        
        return 4;
    }
    
    // * 向前翻动一页
    @Override
    public int onBackspace()
    {
        // * 必须有多笔交易可供查看
        if(this.transIndex > 1)
        {
            // Backward mirror of onEnter: at index 1 nothing moves and 4 is returned.
            --this.transIndex;
            
            // * 定位交易数据
            if(appState.transDao.previousRecord(appState.currentTrans))
            {
                buildLines();
                
                showMessage(TAG, this.titleLine, this.cardNoLine, this.amountLine
                        , this.traceNoLine, this.authCodeLine, this.timeLine);
                return 0;
            }
        }
        
        return 4;
    }
    
    
    @Override
    public int onCancel()
    {
        /* 释放交易记录 */
        if(appState.getTransType() == 144)
        {
            // Only type 144 releases the query cursor here; type 143 loaded its record with
            // findTrans.
            appState.transDao.closeCursor();
        }
        
        return super.onCancel();
    }
    
    @Override
    public int onBack()
    {
        /* 释放交易记录 */
        if(appState.getTransType() == 144)
        {
            appState.transDao.closeCursor();
        }
        
        // Back ends through super.onCancel, the same exit that onCancel takes.
        return super.onCancel();
    }
    
    private void buildLines()
    {
        // For type 144 the screen title gets a page counter: index 2 of 5 records gives the
        // trans_details text followed by (2/5).
        if(appState.getTransType() == 144)
        {
            String transType = appState.getStringRes(trans_details);
            transType += "(" + this.transIndex + "/" + this.transCount + ")";
            
            setTransType(transType);
        }
        
        this.titleLine  = appState.currentTrans.getSpec().chineseName;
        // A voided record gets only the void label. The adjust and ext labels are added only when
        // the record is not voided, and uploadTransFlag values other than 0, 1 and 2 add nothing.
        if(appState.currentTrans.getVoidFlag() == 1)
        {
            this.titleLine += appState.getStringRes(trans_voided);
        }
        else
        {
            // The adjust and offline labels can both be appended, and an upload label applies only
            // when the offline flag is 1.
            if(appState.currentTrans.getAdjustFlag() > 0)
            {
                this.titleLine += appState.getStringRes(trans_adjusted);
            }
            if(appState.currentTrans.getOfflineFlag() == 1)
            {
                switch (appState.currentTrans.getUploadTransFlag())
                {
                    case 0:
                        this.titleLine += appState.getStringRes(trans_unupload);
                        break;
                    case 1:
                        this.titleLine += appState.getStringRes(trans_uploaded);
                        break;
                    case 2:
                        this.titleLine += appState.getStringRes(trans_upload_failed);
                        break;
                }
            }
        }
        
        
        // The card number is masked when isMasked is set.
        if(!appState.isMasked())
        {
            this.cardNoLine = appState.getStringRes(card_number) + appState.currentTrans.getPan();
        }
        else
        {
            this.cardNoLine = appState.getStringRes(card_number) + AmountFormatter.mask(appState.currentTrans.getPan());
        }
        
        this.amountLine = appState.getStringRes(amount) + AmountFormatter.format(appState.currentTrans.getTransAmount());
        // The trace number is turned into decimal text and widened to six characters by padLeft,
        // so trace 42 becomes a six-character field ending in 42.
        this.traceNoLine = appState.getStringRes(trace_number) + HexUtils.padLeft(Integer.toString(appState.currentTrans.getTrace()), 6);
        this.authCodeLine = appState.getStringRes(auth_number) + appState.currentTrans.getAuthorizationCode();
        
        // The time line is built by formatTransDate around the time label.
        this.timeLine = appState.formatTransDate(appState.getStringRes(time));
        
    }

}
