/*
 * Shows points-consume choices for transaction type 20 and points-revoke choices for type 21. The
 * selection is stored as the points type on both appState and the current transaction.
 */
package com.brarovik.fuyou.action.menu;

public class PointsMenuAction extends MenuAction {
    private static final String TAG = PointsMenuAction.class.getSimpleName();

    private String[] consumeItems = new String[]{"1.发卡行积分消费",
            "2.联盟积分消费"};

    private String[] revokeItems = new String[]{"1.发卡行积分撤销",
            "2.联盟积分撤销"};

    private String[] currentItems;

    @Override
    public void onCreate() {
        String message = "";
        // Resetting here stops a list from an earlier create being reused. For any other
        // transaction type, currentItems stays null, the null list is passed to showMenu, and
        // onEnter returns 4 whatever is chosen.
        currentItems = null;
        if (appState.getTransType() == 20) {
            message = "请选择积分消费类型:";
            currentItems = consumeItems;
        } else if (appState.getTransType() == 21) {
            message = "请选择积分撤销类型:";
            currentItems = revokeItems;
        }
        super.showMenu(TAG, message, "", currentItems);
    }

    @Override
    public int onEnter(int selection) {
        if (currentItems != null && 1 <= selection
                && selection <= currentItems.length) {
            // Stored one-based, so 1 is the first entry and 2 the second, in both appState and
            // currentTrans.
            appState.pointsType = (byte) selection;
            appState.currentTrans.setBonusType(appState.pointsType);
            return 3;
        }
        return 4;
    }
}
