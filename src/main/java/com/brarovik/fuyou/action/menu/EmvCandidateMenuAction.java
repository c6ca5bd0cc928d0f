/*
 * Builds a numbered menu of EMV application candidates from appState.buffer and passes the chosen
 * zero-based index to EMVFunction.emv_set_candidate_list_result.
 */
package com.brarovik.fuyou.action.menu;

import com.brarovik.fuyou.service.EMVFunction;

public class EmvCandidateMenuAction extends MenuAction {
    private static final String TAG = EmvCandidateMenuAction.class.getSimpleName();

    @Override
    public void onCreate() {
        String[] items = new String[appState.candidateCount];
        // Each candidate name is stored as a length byte followed by its bytes
        for (int i = 0, k = 0; i < appState.candidateCount; i++) {
            byte len = appState.buffer[k];
            // ++k steps past the length byte, then k advances by len to the next entry. For
            // example, bytes 3,'A','B','C',2 give "1. ABC", and the next entry starts at offset 4.
            items[i] = (i + 1) + ". " + (new String(appState.buffer, ++k, len));
            k += len;
        }
        super.showMenu(TAG, appState.getStringRes(select_app), "", items);

    }

    @Override
    public int onEnter(int selection) {
        if (1 <= selection && selection <= appState.candidateCount) {
            // Selections are one-based, so choosing 1 passes index 0.
            EMVFunction.emv_set_candidate_list_result(selection - 1);
            return 3;
        }
        return 4;
    }
}
