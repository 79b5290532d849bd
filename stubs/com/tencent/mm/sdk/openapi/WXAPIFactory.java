// Stand-in for the WeChat SDK: installed, but a payment comes back cancelled (-2) and a share is recorded and printed, without a reply.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

	/** Test hook: the errCode of the next pay response only; cancelled by default. */
	public static int nextPayErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;

	/** Test hook: whether WeChat counts as installed. */
	public static boolean installed = true;

	/** The share requests sent, oldest first. */
	public static final List<SendMessageToWX.Req> sentShares = new ArrayList<SendMessageToWX.Req>();

	private static final String EXTRA_TYPE = "_wxapi_command_type";
	private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApi(context.getApplicationContext());
	}

	private static class WXApi implements IWXAPI {

		private final Context mContext;

		WXApi(Context context) {
			mContext = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			return installed;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return true;
		}

		@Override
		public int getWXAppSupportAPI() {
			return 0x7fffffff;
		}

		/**
		 * A pay request comes back to the app's own wxapi.WXPayEntryActivity with the response
		 * in the intent, as WeChat does. A share is recorded and has no reply.
		 */
		@Override
		public boolean sendReq(BaseReq req) {
			if (req instanceof PayReq) {
				int errCode = nextPayErrCode;
				nextPayErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;
				String pkg = mContext.getPackageName();
				Intent intent = new Intent();
				intent.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra(EXTRA_TYPE, PayResp.TYPE);
				intent.putExtra(EXTRA_ERR_CODE, errCode);
				intent.putExtra(EXTRA_TRANSACTION, req.transaction);
				mContext.startActivity(intent);
			} else if (req instanceof SendMessageToWX.Req) {
				SendMessageToWX.Req share = (SendMessageToWX.Req) req;
				sentShares.add(share);
				System.out.println("[wechat] share to " + (share.scene == SendMessageToWX.Req.WXSceneTimeline ? "moments" : "friend")
						+ ": " + share.message.title + " " + ((WXWebpageObject) share.message.mediaObject).webpageUrl);
			}
			return true;
		}

		/** Hands a response carried by the intent to the handler; other intents are ignored. */
		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != PayResp.TYPE) {
				return false;
			}
			PayResp resp = new PayResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResp(resp);
			return true;
		}
	}
}
