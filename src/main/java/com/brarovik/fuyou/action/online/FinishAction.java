/*
 * Base prompt action whose enter, cancel and back handlers all return state 4.
 */
package com.brarovik.fuyou.action.online;

import android.os.Bundle;

import com.brarovik.fuyou.action.confirm.PromptAction;

public class FinishAction extends PromptAction {

	@Override
	public int onEnter(Bundle args) {
		return 4;
	}

	@Override
	public int onCancel() {
		return 4;
	}

	@Override
	public int onBack() {
		return 4;
	}
}
