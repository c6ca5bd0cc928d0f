package com.brarovik.fuyou.app;

import android.os.Handler;
import android.os.Looper;

public class MenuHandler extends Handler {

    public int what;
    public Handler.Callback callback;

    /**
     * Copies callback and what into public fields; Handler offers no public getter for its
     * callback.
     */
    public MenuHandler(Looper looper, Handler.Callback callback, int what) {
        super(looper, callback);
        this.what = what;
        this.callback = callback;
    }

}
