/*
 * Pairs a response code with Chinese and English text; getDescription returns the English text
 * only when the default locale's language is "en".
 */
package com.brarovik.fuyou.iso8583;

import java.util.Locale;

public class ResponseCode {
	private String code;
	private String zhText;
	private String enText;

	public ResponseCode() {
	}

	public ResponseCode(String code, String zhText, String enText) {
		this.code = code;
		this.zhText = zhText;
		this.enText = enText;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		if (Locale.getDefault().getLanguage().equals("en"))
			return enText;
		else
			return zhText;
	}
}
