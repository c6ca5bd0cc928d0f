package com.brarovik.fuyou.action.menu;

public class AccountMenuAction extends MenuAction {
    private static final String TAG = AccountMenuAction.class.getSimpleName();
    private String[] items = new String[]{appState.getStringRes(confirm_lock_terminal_yes), appState.getStringRes(confirm_lock_terminal_no)};

    @Override
    public void onCreate() {
        super.showMenu(TAG, appState.getStringRes(confirm_lock_terminal), "", items);
    }

    @Override
    public int onEnter(int selection) {
        // Selections outside 1 to the item count are ignored, yet 3 is still returned. Only
        // selection 1 locks the terminal to the operator logged in.
        if (1 <= selection && selection <= items.length)
            switch (selection) {
                case 1:
                    appState.lockedBy = appState.getOperatorId();
                    appState.locked = true;
                    break;
            }
        return 3;
    }

}
