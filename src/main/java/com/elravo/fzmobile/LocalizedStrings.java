/*
 * Maps integer message codes to UI strings in English and Russian, keyed by language code. The
 * static block fills the table once, and get picks the table for the device's default language,
 * falling back to English.
 */
package com.elravo.fzmobile;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;

public final class LocalizedStrings {
	public static final int FUNZAY_AUTH_ERROR = 1;
	public static final int FUNZAY_HTTP_ERROR = 2;
	public static final int FUNZAY_RETRY_BUTTON = 3;
	public static final int FUNZAY_BACKTOGAME_BUTTON = 4;
	public static final int FUNZAY_SHARE_TITLE = 5;

	/**
	 * Keys are language codes as returned by Locale.getLanguage(), such as "en"; each value maps
	 * codes 1 to 5 to text.
	 */
	private static HashMap<String, SparseArray<String>> messages = new HashMap<String, SparseArray<String>>();

	static {
		SparseArray<String> english = new SparseArray<String>();
		// Strings carry <br/> tags as HTML line breaks.
		english.put(FUNZAY_AUTH_ERROR, "The request requires user authentication<br/>Please login.");
		english.put(FUNZAY_HTTP_ERROR, "The page is inaccessible.<br/>Please, check your internet connection or try again later.");
		english.put(FUNZAY_RETRY_BUTTON, "retry");
		english.put(FUNZAY_BACKTOGAME_BUTTON, "back<br/>to game");
		english.put(FUNZAY_SHARE_TITLE, "Share to ");
		messages.put(Locale.ENGLISH.getLanguage(), english);

		SparseArray<String> russian = new SparseArray<String>();
		russian.put(FUNZAY_AUTH_ERROR, "Запрос требует входа в систему.<br/>Пожалуйста, авторизуйтесь.");
		russian.put(FUNZAY_HTTP_ERROR,
				"Страница недоступна.<br/>Пожалуйста, проверьте ваше интернет соединение или повторите запрос позднее.");
		russian.put(FUNZAY_RETRY_BUTTON, "повторить");
		russian.put(FUNZAY_BACKTOGAME_BUTTON, "назад<br/>в игру");
		russian.put(FUNZAY_SHARE_TITLE, "Отправить в ");
		messages.put("ru", russian);
	}

	private LocalizedStrings() {

	}

	/**
	 * With default language "ru", code 3 yields "повторить"; a code absent from Russian falls back
	 * to English, and one absent from both (e.g. 99) returns "". Other languages, e.g. "de", go
	 * straight to English.
	 */
	public static String get(int code) {
		String locale = Locale.getDefault().getLanguage();
		if (messages.containsKey(locale)) {
			return messages.get(locale).get(code,
					messages.get(Locale.ENGLISH.getLanguage()).get(code, ""));
		}
		return messages.get(Locale.ENGLISH.getLanguage()).get(code, "");
	}

}
