/*
 * Base flow for table downloads. advance either moves on to the next action or, at position 0,
 * asks checkResult which action to dispatch next. checkResult is driven by the current
 * transaction's type and header flag. Type 71 can clear the stored table and switch the
 * transaction to type 69, after which each type 69 packet adds one record through the subclass
 * hooks.
 */
package com.brarovik.fuyou.flow.emv;

import com.brarovik.fuyou.business.Business;

public class CardFlow extends Business {

    @Override
    protected boolean checkPreconditions() {
        return true;
    }

    @Override
    public void advance() {
        // Once past position 0, advance only steps forward one action, and checkResult is not
        // consulted.
        if (actionPos != 0) {
            tryRunAction(actionPos + 1, 2, 32768);
            return;
        }

        int i;
        // checkResult returns -1 for types other than 69 and 71, in which case nothing is
        // dispatched. Otherwise it returns 0 or 1.
        if (-1 != (i = checkResult())) {
            doAction(i);
        }
    }

    /**
     * Returns -1 when no further action is to be dispatched.
     */
    protected int checkResult() {
        int i = 0;
        switch (app.currentTrans.getType()) {
            case 69: {
                boolean writeTable = true;
                // Once the packet index reaches the payload length, a header flag of 0 ends the
                // run: nothing is written and the result is 1. Any other flag is reset to 0, and
                // the record is still written with result 0.
                if (app.currentTrans.getPacketIndex() >= app.currentTrans.getPayloadLength()) {
                    if (app.currentTrans.getHeaderFlag() == 0) {
                        writeTable = false;
                        ++i;
                    } else {
                        app.currentTrans.setHeaderFlag((byte) 0);
                    }
                }
                if (writeTable) {
                    onAddTable();
                }
            }
            break;
            case 71: {
                // Flags 49 and 51 skip this branch and lead to a clear and reload. Flag 48 gives
                // 1. Any other flag gives 0 when a MAC is included and 1 when it is not.
                if (app.currentTrans.getHeaderFlag() != 49 && app.currentTrans.getHeaderFlag() != 51) {
                    if (app.currentTrans.getHeaderFlag() != 48 && app.currentTrans.isMacIncluded()) {
                        break;
                    }
                    ++i;
                    break;
                }
                // clear the stored table and reload it
                onClearTable();
                app.currentTrans.setType(69);
            }
            break;

            default: {
                i = -1;
            }
            break;
        }

        return i;
    }

    protected void onClearTable() {
    }

    protected void onAddTable() {
    }

}
