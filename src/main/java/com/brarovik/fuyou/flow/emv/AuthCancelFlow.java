/*
 * Routes each action index to DispatchFlow's dispatchTo, always passing the fixed position 1.
 */
package com.brarovik.fuyou.flow.emv;

public class AuthCancelFlow extends DispatchFlow {
    @Override
    public void doAction(int i) {
        // Position 1 is where dispatchTo swaps in the card-swipe action when option 22 is set.
        dispatchTo(i, 1);
    }

}
