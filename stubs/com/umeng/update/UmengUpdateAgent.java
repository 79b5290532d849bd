// Stand-in for the Umeng update SDK: every check answers "no update" on the main thread.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	/** The SDK's status code for "no update". */
	private static final int STATUS_NO = 1;

	private static UmengUpdateListener sUpdateListener;
	private static UmengDialogButtonListener sDialogListener;

	/** Back to the default settings: no listeners. */
	public static void setDefault() {
		sUpdateListener = null;
		sDialogListener = null;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sUpdateListener = listener;
	}

	/** No update dialog is ever shown, so this listener is kept but never called. */
	public static void setDialogListener(UmengDialogButtonListener listener) {
		sDialogListener = listener;
	}

	public static void update(Context context) {
		check();
	}

	public static void forceUpdate(Context context) {
		check();
	}

	/** Posted, so a listener set right after the call still hears the answer. */
	private static void check() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (sUpdateListener != null) {
					sUpdateListener.onUpdateReturned(STATUS_NO, new UpdateResponse());
				}
			}
		});
	}
}
