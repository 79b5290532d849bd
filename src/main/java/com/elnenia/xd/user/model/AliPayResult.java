package com.elnenia.xd.user.model;

import android.text.TextUtils;

/**
 * The Alipay SDK's pay() answer, "resultStatus={9000};memo={...};result={...}". A null or empty
 * answer, or a missing part, leaves that part null.
 */
public class AliPayResult {

	private static final String[] KEYS = { "resultStatus", "memo", "result" };

	private String resultStatus;
	private String result;

	public AliPayResult(String raw) {
		if (TextUtils.isEmpty(raw)) {
			return;
		}
		resultStatus = getValue(raw, "resultStatus");
		result = getValue(raw, "result");
	}

	/**
	 * The text between "key={" and the "}" that closes it: the one followed by ";" and another
	 * key, or else the last "}" of the answer. So a value may hold braces or semicolons itself.
	 */
	private static String getValue(String raw, String key) {
		String prefix = key + "={";
		int start = raw.startsWith(prefix) ? 0 : raw.indexOf(";" + prefix);
		if (start < 0) {
			return null;
		}
		start = raw.indexOf(prefix, start) + prefix.length();
		int end = -1;
		for (String other : KEYS) {
			int i = raw.indexOf("};" + other + "={", start);
			if (i >= 0 && (end < 0 || i < end)) {
				end = i;
			}
		}
		if (end < 0) {
			end = raw.lastIndexOf('}');
		}
		return end >= start ? raw.substring(start, end) : null;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
