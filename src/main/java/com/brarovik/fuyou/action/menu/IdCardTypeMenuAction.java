/*
 * Offers seven identity document types and stores the one-based selection itself as the ID type
 * byte, so the first entry is 1. An out-of-range selection returns 4.
 */
package com.brarovik.fuyou.action.menu;

public class IdCardTypeMenuAction extends MenuAction {
    private static final String TAG = IdCardTypeMenuAction.class.getSimpleName();

    private String[] items = new String[]{"1.身份证", " 2.军官证", " 3.护照",
            " 4.回乡证", " 5.台胞证", " 6.警官证", " 7.士兵证"};

    @Override
    public void onCreate() {
        super.showMenu(TAG, "请选择证件类型:", "", items);
    }

    @Override
    public int onEnter(int selection) {
        if (1 <= selection && selection <= items.length) {
            appState.currentTrans.setIdType((byte)selection);
            return 3;
        }
        return 4;
    }
}
