package com.brarovik.fuyou.flow.emv;

import com.brarovik.fuyou.action.ActionRegistry;
import com.brarovik.fuyou.action.input.CardSwipeAction;
import com.brarovik.fuyou.api.CupApi;

public class DispatchFlow extends EmvInitFlow {

    /**
     * id is an index into actionCodes, and swipePos is the position where the card-swipe action
     * replaces the registry action. Codes below 100 are only reported, and 3850 and 3820 skip
     * straight to advance when an API caller takes the result. Step 0 creates the action, step 1
     * runs it directly, and any other step does nothing.
     */
    protected void dispatchTo(int id, int swipePos) {
        if (actionCodes[id] < 100) {
            CupApi.progress(actionCodes[id]);
            return;
        }
        if (CupApi.hasTradeListener() && (actionCodes[id] == 3850 || actionCodes[id] == 3820)) {
            advance();
            return;
        }
        switch (stepIndex) {
            case 0: {
                actionPos = id;
                if (actionPos == swipePos && app.isFlagSet(22)) {
                    try {
                        currentAction = CardSwipeAction.class.newInstance();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    currentAction = ActionRegistry.findAction(actionCodes[actionPos]);
                }

                // The registry may return null; then no action is started.
                if (null != currentAction) {
                    currentAction.onCreate(this);
                }
            }
                break;

            case 1:
                runDirectAction(actionCodes[id], false);
                break;

            default:
                break;
        }
    }
}
