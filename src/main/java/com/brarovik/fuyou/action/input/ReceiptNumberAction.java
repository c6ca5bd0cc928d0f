/*
 * Reads 1 to 30 characters under the goods-code hint and stores them unchanged with setGoodsCode,
 * returning 3 without validation.
 */
package com.brarovik.fuyou.action.input;

public class ReceiptNumberAction extends InputAction {
	private static final String tag = ReceiptNumberAction.class.getSimpleName();

	@Override
	public void onCreate() {
		super.showPrompt(true, tag, appState.getStringRes(input_goods_code), 1, 30, 112);
	}
	
	@Override
	public int onEnter(String value) {
		appState.currentTrans.setGoodsCode(value);
		return 3;
	}
}
