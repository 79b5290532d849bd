// Stand-in for the QQ SDK: every share is printed and reports that the user cancelled.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		System.out.println("[qq] share: " + params.getString("title") + " " + params.getString("targetUrl"));
		listener.onCancel();
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		System.out.println("[qzone] share: " + params.getString("title") + " " + params.getString("targetUrl"));
		listener.onCancel();
	}
}
