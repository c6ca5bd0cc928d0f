/*
 * Lists seven card organisation codes and stores the chosen code on the current transaction. An
 * out-of-range selection stores nothing and returns 4.
 */
package com.brarovik.fuyou.action.menu;

public class CardBrandMenuAction extends MenuAction {
    private static final String TAG = CardBrandMenuAction.class.getSimpleName();

    private String[] brandItems = new String[]{"1.CUP", "2.VIS", "3.MCC",
            "4.MAE", "5.JCB", "6.DCC", "7.AMX"};

    @Override
    public void onCreate() {
        String message = "请选择国际公司代码:";
        super.showMenu(TAG, message, "", brandItems);
    }

    @Override
    public int onEnter(int selection) {
        if (1 <= selection && selection <= brandItems.length) {
            String item = brandItems[selection - 1];
            // substring(2) drops the number and dot, so "3.MCC" gives "MCC". This relies on every
            // entry having a one-digit number.
            appState.currentTrans.setCardOrganization(item.substring(2));
            return 3;
        }
        return 4;
    }
}
