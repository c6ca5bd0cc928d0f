package com.brarovik.fuyou.flow.emv;

public class TypeThreeAltFlow extends DispatchFlow {
    @Override
    public void doAction(int i) {
        // Same as TypeThreeFlow: the card-swipe swap applies at position 3.
        dispatchTo(i, 3);
    }
}
