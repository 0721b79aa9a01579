// Stand-in for com.commonlib's TextUtil, written from this project's callers: format(String) gives
// the text to show for a title from the server: HTML entities and tags rendered, blanks trimmed,
// null shown as nothing.
package com.commonlib.utils;

import android.text.Html;

public class TextUtil {

	private TextUtil() {
	}

	public static CharSequence format(String text) {
		if (text == null) {
			return "";
		}
		return Html.fromHtml(text.trim()).toString().trim();
	}
}
