/*
 * Drives two payment flows, Alipay and WeChat, each in two steps: a prepay request through
 * PayManager, then the payment itself, with every outcome posted to the UI handler as one of the
 * MSG_ codes. Alipay payment runs inside the prepay success callback by calling PayTask directly
 * and mapping its status string to a message. WeChat prepay success hands the prepay info back to
 * PayManager.payByWeChat; of that second step, only failure is reported here. The callback fields
 * are set by field initializers before the constructor body runs init, so they exist before any
 * request can be made.
 */
package com.elnenia.xd.user.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.elnenia.xd.user.logic.ManagerCallback;
import com.elnenia.xd.user.logic.PayManager;
import com.elnenia.xd.user.logic.PayManagerFactory;
import com.elnenia.xd.user.model.AliPayResult;
import com.elnenia.xd.user.model.WeixinPrepayInfo;

public class PayController extends LogicController {
    public static final int MSG_PREPAY_PAY_BY_ALI_SUC = 900;
	public static final int MSG_PREPAY_PAY_BY_ALI_FAIL = 901;
	public static final int MSG_PAY_BY_ALI_SUC = 1000;
	public static final int MSG_PAY_BY_ALI_NO_ACCOUNT = 1001;
	public static final int MSG_PAY_BY_ALI_FAIL = 1002;
	public static final int MSG_PAY_BY_ALI_USER_CANCEL = 1003;
	public static final int MSG_PAY_BY_WX_SUC = 1010;
	public static final int MSG_PAY_BY_WX_FAIL = 1011;
	public static final int MSG_PREPAY_BY_WX_FAIL = 1012;
	public static final int MSG_PREPAY_BY_WX_SUC = 1013;
	
	private PayManager mPayManager;
	private Activity mActivity;
	
	public PayController(Context context, Handler uiHandler) {
    	super(context, uiHandler);
    	// Alipay's PayTask needs an Activity; with any other context mActivity stays null and a
    	// successful Alipay prepay ends silently, with no message sent.
    	if(context instanceof Activity) {
    		mActivity = (Activity) context;
    	}
        init();
    }
    
    private void init() {
    	mPayManager = (PayManager) PayManagerFactory.createInterface(mContext);
    }
    
    public void payByAli(String orderNo) {
    	mPayManager.prePayByAli(mAliPayManagerCallback, orderNo);
    }
    public void payByWeixin(String orderNo) {
    	mPayManager.prePayByWeChat(mWeixinPrePayManagerCallback, orderNo);
    }
    
    private ManagerCallback mAliPayManagerCallback = new ManagerCallback() {
		@Override
		public void onSucc(Object data) {
			if(mActivity != null) {
				if(mUiHandler!=null) {
	            	// Posted 2000 ms after prepay success, separately from the payment result, so
	            	// the UI can react to prepay success a short while later.
	            	mUiHandler.sendMessageDelayed(mUiHandler.obtainMessage(MSG_PREPAY_PAY_BY_ALI_SUC), 2000);
				}
				PayTask alipay = new PayTask(mActivity);
				// The prepay result is the order string passed to PayTask.pay, which returns the
				// raw result string once the Alipay flow ends.
				String payData = (String) data;
				// 调用支付宝支付
				String result = alipay.pay(payData);
				
				AliPayResult payResult = new AliPayResult(result);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				
				// Status "9000" sends MSG_PAY_BY_ALI_SUC. For any other status, a device with no
				// Alipay account gets MSG_PAY_BY_ALI_NO_ACCOUNT, "6001" gets
				// MSG_PAY_BY_ALI_USER_CANCEL, and the rest get MSG_PAY_BY_ALI_FAIL carrying the
				// status.
				if (TextUtils.equals(resultStatus, "9000")) {
					if(mUiHandler!=null) {
						mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_PAY_BY_ALI_SUC, "0"));
					}
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					if (alipay.checkAccountIfExist()) {
						if (TextUtils.equals(resultStatus, "6001")) {
							//用户主动取消
							if(mUiHandler!=null) {
								mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_PAY_BY_ALI_USER_CANCEL, resultStatus));
			            	}
						}else {
							if(mUiHandler!=null) {
								mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_PAY_BY_ALI_FAIL, resultStatus));
							}
						}
					} else if(mUiHandler!=null) {
						mUiHandler.sendEmptyMessage(MSG_PAY_BY_ALI_NO_ACCOUNT);
					}
				}
			}
			
		}

		@Override
		public void onFail(Exception e) {
			if(mUiHandler!=null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_PREPAY_PAY_BY_ALI_FAIL, e));
			}
		}
	};
	
	private ManagerCallback mWeixinPrePayManagerCallback = new ManagerCallback() {
		@Override
		public void onSucc(Object data) {
			if(mUiHandler!=null) {
				mUiHandler.sendMessageDelayed(mUiHandler.obtainMessage(MSG_PREPAY_BY_WX_SUC), 2000);
			}
			// Posts a delayed MSG_PREPAY_BY_WX_SUC, then starts the second step with the prepay
			// data.
			mPayManager.payByWeChat(mWeixinPayManagerCallback, (WeixinPrepayInfo)data);
		}

		@Override
		public void onFail(Exception e) {
			if(mUiHandler!=null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_PREPAY_BY_WX_FAIL, e));
			}
		}
	};
	/**
	 * Success is not reported from here; only a failure reaches the UI, as MSG_PAY_BY_WX_FAIL.
	 */
	private ManagerCallback mWeixinPayManagerCallback = new ManagerCallback() {
		@Override
		public void onSucc(Object data) {
		}

		@Override
		public void onFail(Exception e) {
			if(mUiHandler!=null) {
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_PAY_BY_WX_FAIL, e));
			}
		}
	};
    
}
