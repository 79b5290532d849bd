// Stand-in for the Alipay SDK: every payment answers "cancelled by the user" (6001).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	/** Test hook: the answer of the next pay call only; null answers cancelled. */
	public static String nextResult;
	/** Test hook: whether an Alipay account is on the device; none by default. */
	public static boolean accountExists;

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		String result = nextResult;
		nextResult = null;
		return result != null ? result : "resultStatus={6001};memo={用户取消};result={}";
	}

	public boolean checkAccountIfExist() {
		return accountExists;
	}
}
