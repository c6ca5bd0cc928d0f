package com.brarovik.fuyou.app;

import android.os.Handler;
import android.os.Looper;

public class MenuHandler extends Handler {

    public int group;
    public Handler.Callback callback;

    /**
     * Copies callback and group into public fields; Handler offers no public getter for its
     * callback.
     */
    public MenuHandler(Looper looper, Handler.Callback callback, int group) {
        super(looper, callback);
        this.group = group;
        this.callback = callback;
    }

}
