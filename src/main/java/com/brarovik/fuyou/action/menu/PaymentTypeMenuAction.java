/*
 * Asks how the fee is paid and stores the zero-based index as the fee pay type: 0 for the first
 * entry and 1 for the second.
 */
package com.brarovik.fuyou.action.menu;

public class PaymentTypeMenuAction extends MenuAction {
    private static final String TAG = PaymentTypeMenuAction.class.getSimpleName();

    private String[] items = new String[]{"1.一次性支付", " 2.分期支付"};

    @Override
    public void onCreate() {
        super.showMenu(TAG, "请选择手续费支付方式:", "", items);
    }

    @Override
    public int onEnter(int selection) {
        if (1 <= selection && selection <= items.length) {
            appState.currentTrans.setFeePayType((byte) (selection - 1));
            return 3;
        }
        return 4;
    }

}
