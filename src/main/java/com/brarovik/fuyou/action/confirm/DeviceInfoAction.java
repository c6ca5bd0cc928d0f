/*
 * Builds the device information screen as seven text lines and shows it through the inherited
 * prompt. The merchant lines come from string resources joined with config slots 0, 2 and 1. The
 * remaining lines hold the app version strings, a fixed version line, the hardware serial from
 * Build.SERIAL and the native build time.
 */
package com.brarovik.fuyou.action.confirm;

import android.os.Build;

import com.brarovik.jni.MsrInterface;

public class DeviceInfoAction extends PromptAction {
	private static final String className = DeviceInfoAction.class.getSimpleName();
	
	@Override
	public void onCreate() {
		String line1 = appState.getStringRes(merchant_name) 
				+ " " + appState.config.getString(0);
		String line2 = appState.getStringRes(terminal_number) 
				+ " " + appState.config.getString(2);
		String line3 = appState.getStringRes(merchant_numner) 
				+ " " + appState.config.getString(1);
		String line4 = appState.getStringRes(version_code) + appState.getStringRes(app_version);

		String line5 = "应用版本号: 489946";
        String line6 = "终端序列号: " + Build.SERIAL;
		// The native call writes into a fixed 20-byte buffer, and all 20 bytes are turned into
		// text with the platform default charset.
		byte[] buildTime= new byte[20];
		MsrInterface.getBuildTime(buildTime, buildTime.length);
		String line7 = appState.getStringRes(compile_time) + new String(buildTime);


		super.showPrompt(true, className, new String[]{line1, line2, line3, line4, line5, line6, line7});
	}
}
