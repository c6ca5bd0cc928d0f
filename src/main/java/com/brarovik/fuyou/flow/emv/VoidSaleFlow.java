/*
 * Routes each action index through DispatchFlow.dispatchTo, passing 3 as the position.
 */
package com.brarovik.fuyou.flow.emv;

public class VoidSaleFlow extends DispatchFlow {
    @Override
    public void doAction(int i) {
        // Same as AuthCompleteVoidFlow: the card-swipe swap applies at position 3.
        dispatchTo(i, 3);
    }
}
