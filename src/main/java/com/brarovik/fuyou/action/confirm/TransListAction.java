/*
 * Shows the IDs of every operator in appState.operators as one prompt, five IDs per line.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Bundle;

import com.brarovik.fuyou.db.Operator;

public class TransListAction extends PromptAction {
    private static final String TAG = TransListAction.class.getSimpleName();

    @Override
    public void onCreate() {
        setTransType(appState.getStringRes(operator_list));
        super.showPrompt(true, TAG, buildOperatorList());
    }

    @Override
    public int onEnter(Bundle result) {
        return 1;
    }

    /**
     * IDs are joined by a full-width space, and every fifth one ends with a newline. With 7
     * operators, IDs 1–5 fill the first line and 6–7 the second.
     */
    private String buildOperatorList() {
        StringBuilder sb = new StringBuilder();
        int operatorCount = appState.operators.size();

        for (int i = 0; i < operatorCount; i++) {
            sb.append(((Operator) appState.operators.get(i)).getOperId()).append(
                    i % 5 == 4 ? "\n" : "　");
        }

        // Drops the separator left after the last ID; an empty operator list gives an empty
        // string.
        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
