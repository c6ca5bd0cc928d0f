/*
 * Business handler that resolves a code to an action through ActionRegistry, then either reports
 * the code or starts the action with this flow as owner.
 */
package com.brarovik.fuyou.flow.emv;

import android.util.Log;

import com.brarovik.fuyou.action.ActionRegistry;
import com.brarovik.fuyou.api.CupApi;
import com.brarovik.fuyou.business.Business;

public class BusinessFlow extends Business
{
    public BusinessFlow() {
        logTag = "BusinessSwitch";
        lastCode = -1;
    }

    private String logTag;
    private int lastCode;

    @Override
    public void runDirectAction(int code, boolean localFlag)
    {
        Log.d(logTag, "directAction " + code);

        currentAction = ActionRegistry.findAction(code);

        // When the registry has no action, only an error is logged and currentAction is left null.
        if (null == currentAction)
        {
            Log.e(logTag, "Failed to getAction: " + code);
        }
        else
        {
            currentAction.setId(code);
            // A code under 100 with localFlag false is only reported through CupApi.progress and
            // is never created. Example: code 50 gives progress only, while code 50 with localFlag
            // true, or code 210, gets onCreate.
            if (100 > code && !localFlag)
            {
                CupApi.progress(code);
            }
            else
            {
                currentAction.onCreate(this);
            }
        }

    }

}
