/*
 * Runs the home screen that waits for a card. onCreate clears the sign-in switcher when the stored
 * date no longer matches today, shows the version and status lines, opens the stripe and contact
 * readers through onResume, and resets app state. Reader callbacks then steer the flow: a swipe of
 * a non-chip card or an accepted tap returns 6, while an inserted card switches to the contactless
 * reader under a timer. When that timer fires, onCreate rebuilds the home screen. The cardsOpen
 * flag tracks whether the readers are open, and the enter, cancel and back keys all close them
 * through exitHome.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;
import android.util.Log;

import com.brarovik.fuyou.api.EnumTransErrCode;
import com.brarovik.fuyou.business.TransactionTypes;

import java.util.Locale;

/**
 * 显示主菜单Action.
 */

public class BankCardHomeAction extends PromptAction {
    private static final String TAG = BankCardHomeAction.class.getSimpleName();

    private String promptText;
    private String statusText;

    @Override
    public void onCreate() {
        try {
            // Builds month and day as digits, so month 3 and day 7 give "307", or 307, and
            // compares that with config string 24 parsed as an int. A mismatch clears switcher 0.
            // A stored value that is not a number throws and is caught, which leaves the switcher
            // as it was.
            if (Integer.parseInt(String.format("%d%02d",
                    appState.month,
                    appState.day)) != Integer.parseInt(appState.config.getString(24))) {
                // 日期变化后清除签到状态
                appState.config.setSwitcher(0, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        promptText = appState.getStringRes(app_version);

        // 已签到
        if (appState.config.isSwitcherSet(0)) {
            statusText = appState.getStringRes(please) + appState.getStringRes(swip_card);
        } else {
            statusText = "未签到";
        }
        super.showPrompt(false, TAG, promptText, statusText, getStatusText());
        // Opens the readers at once through onResume rather than waiting for a lifecycle call.
        this.onResume();

        appState.resetState();
    }

    /**
     * 主菜单重写了本方法。它设置了Title及可选的TransType
     */
    @Override
    public void setDefaultTitleAndTransType() {
        if (Locale.getDefault().getLanguage().equals("en")) {
            setTitleAndTransType(null, "Bank Card Pay");
        } else {
            setTitleAndTransType(null, "银行卡支付");
        }
    }


    /**
     * 离开时关闭读卡设备
     */
    @Override
    public void onPause() {
        closeCards();
    }

    /**
     * 打开刷卡及插卡设备等候输入
     */
    @Override
    public void onResume() {
        openMSR(false);
        openContactCard(false);
        appState.cardsOpen = true;
    }

    /**
     * 刷卡结果的回调.
     *
     * @param ret 0 成功；-1 出错；-2 中断
     */
    @Override
    public int msrReadCompleted(int ret) {
        Log.d(TAG, "msrReadCompleted: " + ret);
        // The default of 4 covers an interrupted read (-2) and any unknown code, and the readers
        // stay open.
        int result = 4;
        switch (ret) {
            case -2:
                // Forced closed...
                openMSR(false);
                break;
            case 0:
                // A chip card read by swipe is discarded: its card data is cleared, the stripe
                // reader is reopened and the result stays 4.
                if (appState.currentTrans.isChipCard(false) ) {
                    appState.currentTrans.clearCardData();
                    openMSR(false);
				result = 4;
                } else {
                    result = 6;
                }
                break;
            case -1:
                appState.setErrorCode(EnumTransErrCode.OpenMsrError.getCode());
                result = 5;
                break;
            default:
                break;
        }
        // On 5 or 6 only the contact reader is closed here, and cardsOpen is cleared.
        if (result == 5 || result == 6) {
            closeContactCard(false);
            appState.cardsOpen = false;
        }
        return result;
    }

    @Override
    public int cardInserted() {
        // After an insert, the stripe and contact readers close and the contactless reader opens.
        // The type label comes from code 1 when config int 3 is 1, and from code 4 otherwise.
        this.closeMSR(false);
        this.closeContactCard(false);
        this.openContactlessCard(false);
        promptText = "请挥卡,使用云闪付";
        statusText = "";
        setTransType(TransactionTypes.findByCode(appState.config.getInt(3) == 1 ? 1 : 4).chineseName);
        appState.cardsOpen = false;
        sendPrompt(TAG, promptText, statusText, "");
        // Starts the timer. timerOccured later closes the contactless reader and reruns onCreate.
        setTimer(true);
        adjustTimer();
        return 4;
    }

    @Override
    public int cardTaped() {
        // Switchers 99, 100 and 101 must all be set. If any one is clear, the IcParamNotDownload
        // error is set and the method returns 5.
        if (!appState.config.isSwitcherSet(99) || !appState.config.isSwitcherSet(100) || !appState.config.isSwitcherSet(101)) {
            appState.setErrorCode(EnumTransErrCode.IcParamNotDownload.getCode());
            return 5;
        }
        appState.trackDone = false;
        appState.currentTrans.setFallback(false);

        appState.currentTrans.setPosEntryMode((byte) 7);

        return 6;
    }

    @Override
    public int cardPowerOnError() {
        Log.d(TAG, "上电失败");
        closeContactlessCard(false);
        // Closes the contactless reader, blocks the calling thread for 500 ms and reopens it, then
        // returns 4 to keep waiting.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.openContactlessCard(false);
        return 4;
    }

    /**
     * Closes the readers before returning whatever the inherited onCancel returns; enter, cancel
     * and back all share this path.
     */
    private int exitHome() {
        closeCards();
        return super.onCancel();
    }

    @Override
    public int onEnter(Bundle arg) {
        return exitHome();
    }

    @Override
    public int onCancel() {
        return exitHome();
    }

    @Override
    public int onBack() {
        return exitHome();
    }

    @Override
    public int onKeyPressed(int code) {
        Log.d(TAG, "keyPressed:" + code);
        int result = 4;
        if (result != 4) {
            closeCards();
        }
        return result;
    }

    /**
     * 每秒钟刷新一次界面。
     */
    @Override
    public void clockTick() {
        // Resends the full page, so the date text from getStatusText is rebuilt on each tick.
        this.sendPrompt(TAG, promptText, statusText, getStatusText());
    }

    @Override
    public int timerOccured() {

        this.closeContactlessCard(false);
        setTimer(false);
        adjustTimer();

        // Rerunning onCreate repeats the date check and reopens the stripe and contact readers.
        onCreate();
        return 4;
    }

    protected void closeCards() {
        closeAllCards();
        appState.cardsOpen = false;
    }

    /**
     * 显示状态信息
     */
    protected String getStatusText() {
        return appState.buildDateFormat(null, 143);
    }
}
