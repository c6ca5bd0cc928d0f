package com.brarovik.fuyou.action.confirm;

import android.os.Build;

import com.brarovik.jni.MsrInterface;

public class DeviceInfoAction extends PromptAction {
	private static final String className = DeviceInfoAction.class.getSimpleName();
	
	@Override
	public void onCreate() {
		// Settings keys 0, 2 and 1 feed the first three lines in that order.
		String tag1 = appState.getStringRes(141) 
				+ " " + appState.config.getString(0);
		String tag2 = appState.getStringRes(258) 
				+ " " + appState.config.getString(2);
		String tag3 = appState.getStringRes(143) 
				+ " " + appState.config.getString(1);
		String tag4 = appState.getStringRes(356) + appState.getStringRes(7);

		String tag5 = "应用版本号: 489946";
        String tag6 = "终端序列号: " + Build.SERIAL;
		// The whole 20-byte buffer is converted with the platform charset, including any bytes the
		// call leaves at zero.
		byte[] vers= new byte[20];
		MsrInterface.getBuildTime(vers, vers.length);
		String tag7 = appState.getStringRes(33) + new String(vers);


		super.showPrompt(true, className, new String[]{tag1, tag2, tag3, tag4, tag5, tag6, tag7});
	}
}
