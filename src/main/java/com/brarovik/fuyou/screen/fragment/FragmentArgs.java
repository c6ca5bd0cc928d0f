/*
 * Builds the argument Bundles that pages read, one static method per page shape, under fixed
 * string keys such as sTag, sTitle and sTransType.
 */
package com.brarovik.fuyou.screen.fragment;

import android.os.Bundle;

import com.brarovik.fuyou.app.MenuItem;
import com.brarovik.fuyou.controller.ControllerProtocol;

import java.util.Locale;

public class FragmentArgs implements ControllerProtocol {

	public static Bundle buildMenuArgs(MenuItem menuItem) {
		Bundle args = new Bundle();
		args.putInt("iAdroidId", menuItem.layoutId);
		args.putString("sTag", menuItem.tag);
		args.putInt("iMenuNodeId", menuItem.menuNodeId);
		args.putInt("iParentNodeId", menuItem.parentNodeId);
		// The title is the tag when the default locale's language is en, and menuItem.title
		// otherwise.
		String lang = Locale.getDefault().getLanguage();
		if (lang.equals("en"))
			args.putString("sTitle", menuItem.tag);
		else
			args.putString("sTitle", menuItem.title);
		return args;
	}

	public static Bundle buildInputArgs(String tag, String title, String transType, String prompt,
			String oldValue, String defaultValue,
			final int minLength, final int maxLength, final int inputType) {
		Bundle args = new Bundle();
		args.putString("sTag", tag);
		args.putString("sTitle", title);
		args.putString("sTransType", transType);
		args.putString("sPrompt", prompt);
		args.putString("sOldValue", oldValue);
		args.putString("sDefaultValue", defaultValue);
		args.putInt("iMinLength", minLength);
		args.putInt("iMaxLength", maxLength);
		args.putInt("iInputType", inputType);
		return args;
	}

	public static Bundle buildLinesArgs(String tag, String title, String transType, String... lines) {
		Bundle args = new Bundle();
		args.putString("sTag", tag);
		args.putString("sTitle", title);
		args.putString("sTransType", transType);
		String[] lineKeys = new String[] {
			"sLine1",
			"sLine2",
			"sLine3",
			"sLine4",
			"sLine5",
			"sLine6",
			"sLine7",
			"sLine8"
		};
		// Walks from the last usable line down to the first and stores at most eight, so ten lines
		// give sLine1 to sLine8 and drop the last two.
		for (int i = Math.min(lines.length, lineKeys.length); --i >= 0; ) {
			// A null line leaves its key out, so getString on that key returns null.
			if (lines[i] != null) {
				args.putString(lineKeys[i], lines[i]);
			}
		}
		return args;
	}

	public static Bundle buildListArgs(String tag, String title, String transType, String prompt, String defaultValue, String[] items) {
		Bundle args = new Bundle();
		args.putString("sTag", tag);
		args.putString("sTitle", title);
		args.putString("sTransType", transType);
		args.putString("sPrompt", prompt);
		args.putString("sDefaultValue", defaultValue);
		// Items are numbered from 1: three items give iListNumber 3 and sListItem1 to sListItem3.
		args.putInt("iListNumber", items.length);
		for (int i = 0; i < items.length; i++) {
			args.putString("sListItem" + (i + 1), items[i]);
		}
		return args;
	}
}
